/*
 * Supplies the calendar form of the splitter's search window: makeSearchControl and
 * addDateControls build the widgets, addSearchControlSelectionListener stores the results browser
 * and hooks the date listener, and every search, from a date change or from triggerSearch, goes
 * through doSearch. doSearch reindexes, runs a query bounded to one calendar day and hands the
 * results to the splitter to show. Nothing is searched until the results browser has been set.
 */
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

/**
 * Calendar search definition (TEXTMESSAGE): browses messages by calendar day. DateChangeListener
 * re-runs doSearch on every date change of the SWTCalendar, which shows the messages of every
 * device sent or received on the chosen day, oldest first.
 */
class CalendarSearchUIDef implements Splitter.SearchUIDef {

	final Splitter splitter;

	SWTCalendar calendar;
	Label dayLabel;
	Browser resultsBrowser;
	/**
	 * Only read and written through the interface methods; nothing in this class sets it itself.
	 */
	private boolean needsRefresh = false;

	CalendarSearchUIDef(Splitter splitter) {
		this.splitter = splitter;
	}

	@Override
	public boolean shouldAddIdeaButton() {
		return false;
	}

	@Override
	public boolean shouldAddExportButton() {
		return true;
	}

	@Override
	public boolean getNeedsRefresh() {
		return needsRefresh;
	}

	@Override
	public void setNeedsRefresh(boolean needs) {
		needsRefresh = needs;
	}

	@Override
	public Widget makeSearchControl(Shell searchDialog) {
		calendar = new SWTCalendar(searchDialog, SWT.NONE);
		calendar.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, false));
		return calendar;
	}

	@Override
	public void addDateControls(Shell searchDialog) {
		dayLabel = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
		dayLabel.setText("Choose a day to see its messages.");
		dayLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	public void addSearchControlSelectionListener(Widget control, Browser resultsBrowser) {
		this.resultsBrowser = resultsBrowser;
		((SWTCalendar) control).addSWTCalendarListener(new DateChangeListener(this));
	}

	@Override
	public void triggerSearch() {
		try {
			doSearch();
		} catch (IOException e) {
			// The IOException from the reindex is wrapped unchecked so it reaches the caller
			// without a throws clause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getSearchQuerySummary() {
		return "Messages on " + DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getCalendar().getTime());
	}

	@Override
	public ArrayList<MessagesDict.SearchResult> computeSearchResults() {
		Calendar day = calendar.getCalendar();
		// The day runs from local midnight to one millisecond before the next midnight; adding one
		// DATE rather than 24 hours keeps daylight-saving days right, for example a 23-hour day
		// gives end minus start of 82,800,000 ms.
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, 1);
		try {
			// The upper bound is the day's last millisecond, so a message exactly at the next
			// midnight belongs to the next day.
			return MessagesDict.textSearch("", start.getTimeInMillis(), end.getTimeInMillis() - 1, null, null,
					MessagesDict.FilterDirectionKind.BOTH, false);
		} catch (MessagesDict.InvalidSearchQueryException e) {
			// an empty text is never a syntax error
			throw new RuntimeException(e);
		}
	}

	/**
	 * UI thread: refreshes the search index, then shows the chosen day's messages.
	 */
	void doSearch() throws IOException {
		// Before the listener is attached there is no browser, and after the window closes it is
		// disposed; either way nothing is searched.
		if (resultsBrowser == null || resultsBrowser.isDisposed()) {
			return;
		}
		MessagesDict.dtmReindexSearchTables();
		ArrayList<MessagesDict.SearchResult> results = computeSearchResults();
		// One result reads "Messages on <date>: 1 message", three read "...: 3 messages"; the
		// layout call re-wraps the label to its new length.
		dayLabel.setText(getSearchQuerySummary() + ": " + results.size() + (results.size() == 1 ? " message" : " messages"));
		dayLabel.getParent().layout(true, true);
		splitter.populateSearchResultsWithTextMessages(results, this, resultsBrowser);
	}

	/**
	 * Starts a new search each time the calendar's date changes.
	 */
	static class DateChangeListener implements SWTCalendarListener {

		final CalendarSearchUIDef searchUI;
		DateChangeListener(CalendarSearchUIDef searchUI) {
			this.searchUI = searchUI;
		}

		@Override
		public void dateChanged(SWTCalendarEvent event) {
			try {
				searchUI.doSearch();
			} catch (Throwable t) {
				// Any failure, checked or not, leaves the calendar's event callback as an
				// unchecked exception.
				throw new RuntimeException(t);
			}
		}
	}
}
