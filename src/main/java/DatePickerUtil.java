import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * A utility for prompting the user for date ranges and performing an action at the end of prompting.
 */
public class DatePickerUtil {
    /**
     * Define the interactions between the {@link DatePickerUtil} and the operating application.
     */
    public interface DualRangePickerHandler {
        /**
         * Whether the user should be asked for a starting PDF page number.
         *
         * @return true if should prompt the user for a starting PDF page number.
         */
        boolean shouldShowPageNumberPrompt();

        /**
         * The number to start the page numbering at.
         *
         * @param pageStartNumber what number to start the page numbering at.
         */
        void setPageStartNumber(int pageStartNumber);

        /**
         * The user has selected the dates- apply in whatever manner is needed.
         *
         * @param start the start date selected.
         * @param end   the end date selected.
         */
        void datesSelected(Calendar start, Calendar end);
    }

    /**
     * Start the dual date range picker dialog.
     *
     * @param drph     what to do when we are done prompting the user.
     * @param theShell the root shell to use to show the modal dialog.
     */
    public static void presentDualRangePicker(DualRangePickerHandler drph, Shell theShell) {
        ResourceBundle res = Resources.getLocalizedStringsBundle();

        //Build the dialog and it's layout manager
        final Shell datePickDialog = new Shell(theShell.getDisplay(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        RowLayout entireWindowLayout = new RowLayout();
        entireWindowLayout.type = SWT.VERTICAL;
        datePickDialog.setLayout(entireWindowLayout);

        //Add instruction line to user
        Text instructions = new Text(datePickDialog, SWT.LEFT | SWT.READ_ONLY | SWT.WRAP);
        instructions.setText("Select the start and end dates (inclusive) for your message export.");
        instructions.setBackground(datePickDialog.getBackground());

        //Add a composite to hold the two range calendars
        Composite calendars = new Composite(datePickDialog, SWT.NONE);
        calendars.setLayout(new RowLayout());

        //Add the two figures for the start and end dates
        Composite startComposite = new Composite(calendars, SWT.NONE);
        startComposite.setLayout(new RowLayout(SWT.VERTICAL));
        Composite endComposite = new Composite(calendars, SWT.NONE);
        endComposite.setLayout(new RowLayout(SWT.VERTICAL));

        //Set the date/time pickers locale
        System.setProperty("swt.datetime.locale", Locale.getDefault().toLanguageTag());

        //The date/time pickers
        final DateTime calStart = new DateTime(startComposite, SWT.DATE | SWT.DROP_DOWN);
        final DateTime calEnd = new DateTime(endComposite, SWT.DATE | SWT.DROP_DOWN);
        final DateTime timeStart = new DateTime(startComposite, SWT.SHORT | SWT.TIME);
        // The defaults span the whole day, from 00:00 at the start to 23:59 at the end. Only the
        // dates are restored from preferences, never the times.
        timeStart.setTime(0, 0, 0);
        final DateTime timeEnd = new DateTime(endComposite, SWT.SHORT | SWT.TIME);
        timeEnd.setTime(23, 59, 59);

        //Set the date pickers to the previous values if we have them
        Object previousDateStart = Preferences.getPreferenceItem("dmDateRangeStart", null);
        if (previousDateStart != null) {
            // This cast assumes the stored item is the Calendar written by the Done handler under
            // the same key.
            Calendar prevStartCal = (Calendar) previousDateStart;
            // Calendar and DateTime both use zero-based months, so the month passes through
            // without adjustment.
            calStart.setDate(prevStartCal.get(Calendar.YEAR), prevStartCal.get(Calendar.MONTH), prevStartCal.get(Calendar.DAY_OF_MONTH));
        }
        Object previousDateEnd = Preferences.getPreferenceItem("dmDateRangeEnd", null);
        if (previousDateEnd != null) {
            Calendar prevEndCal = (Calendar) previousDateEnd;
            calEnd.setDate(prevEndCal.get(Calendar.YEAR), prevEndCal.get(Calendar.MONTH), prevEndCal.get(Calendar.DAY_OF_MONTH));
        }

        //The message showing what has been selected
        Label selectedDatesTitle = new Label(datePickDialog, SWT.LEFT | SWT.WRAP);
        selectedDatesTitle.setText("Will export messages between:");
        final Label selectedDatesLabel = new Label(datePickDialog, SWT.LEFT | SWT.WRAP);

        //Ask for a starting number if needed
        Spinner pdfPageNumberTextNotFinal = null;
        if (drph.shouldShowPageNumberPrompt()) {
            //Build a label and a spinner in a composite.
            Composite pageNumberPromptComposite = new Composite(datePickDialog, SWT.NONE);
            GridLayout pageNumberPromptLayout = new GridLayout(2, false);
            pageNumberPromptLayout.marginWidth = 0;
            pageNumberPromptComposite.setLayout(pageNumberPromptLayout);
            Label startPDFPageNumberingAtLabel = new Label(pageNumberPromptComposite, SWT.LEFT | SWT.WRAP);
            startPDFPageNumberingAtLabel.setText("Start numbering PDF pages at: ");
            pdfPageNumberTextNotFinal = new Spinner(pageNumberPromptComposite, SWT.NONE);
            // The allowed range is 0 to Integer.MAX_VALUE, and the spinner starts at 1.
            pdfPageNumberTextNotFinal.setSelection(1);
            pdfPageNumberTextNotFinal.setMaximum(Integer.MAX_VALUE);
            pdfPageNumberTextNotFinal.setMinimum(0);
            GridData labelData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
            pdfPageNumberTextNotFinal.setLayoutData(labelData);
            GridData pageNumberWidth = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
            pageNumberWidth.minimumWidth = 45;
            pageNumberWidth.widthHint = 45;
            pdfPageNumberTextNotFinal.setLayoutData(pageNumberWidth);
        }
        // This is a final copy so the Done listener can capture it. It is null when the handler
        // did not ask for a page number.
        final Spinner pdfPageNumberText = pdfPageNumberTextNotFinal;
        //The listener to update the date range text label
        final SelectionListener infoUpdateListener = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                doSelection(e);
            }

            public void widgetSelected(SelectionEvent e) {
                doSelection(e);
            }

            private void doSelection(SelectionEvent e) {
                // A year below 100 is taken as typed in two digits and moved into the 2000s, so 24
                // becomes 2024. The widget itself is rewritten, so the Done handler later reads
                // the corrected year.
                if (calStart.getYear() < 100) {
                    calStart.setYear(2000 + calStart.getYear());
                }
                if (calEnd.getYear() < 100) {
                    calEnd.setYear(2000 + calEnd.getYear());
                }
                Calendar startDate = Calendar.getInstance(Locale.getDefault());
                // Seconds are forced to 0 so the start minute is included from its beginning.
                startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), timeStart.getHours(), timeStart.getMinutes(), 0);
                Calendar endDate = Calendar.getInstance(Locale.getDefault());
                // The time pickers show only hours and minutes, so seconds are forced to 59 to
                // make the end minute inclusive. For example, 23:59 becomes 23:59:59.
                endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), timeEnd.getHours(), timeEnd.getMinutes(), 59);

                //Make sure the start date is before the end date
                if (startDate.compareTo(endDate) > 0) {
                    Calendar temp = startDate;
                    startDate = endDate;
                    endDate = temp;
                }

                //Update the prompt text
                DateFormat formatter = Util.getDateFormatDateTimeMedium();
                selectedDatesLabel.setText(formatter.format(startDate.getTime()) + " and " + formatter.format(endDate.getTime()));

                // A null event means the initial call made before the dialog is packed. The
                // relayout is skipped then and runs only after a real change.
                if (e != null) {
                    //Resize
                    datePickDialog.layout(true, true);
                }
            }
        };
        //Run the listener now
        infoUpdateListener.widgetSelected(null);

        //Set the listener to run whenever the calendar or time are changed
        calStart.addSelectionListener(infoUpdateListener);
        calEnd.addSelectionListener(infoUpdateListener);
        timeStart.addSelectionListener(infoUpdateListener);
        timeEnd.addSelectionListener(infoUpdateListener);

        Composite buttons = new Composite(datePickDialog, SWT.NONE);
        buttons.setLayout(new RowLayout());
        Button doneButton = new Button(buttons, SWT.PUSH);
        doneButton.setText(res.getString("TOOLBAR_SAVE_TEXT"));
        Button cancelButton = new Button(buttons, SWT.PUSH);
        cancelButton.setText(res.getString("CANCEL"));
        buttons.pack();

        cancelButton.addSelectionListener(new SelectionAdapter() {
            // Cancel neither saves preferences nor calls the handler.
            public void widgetSelected(SelectionEvent event) {
                datePickDialog.close();
                datePickDialog.dispose();
            }
        });

        doneButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                //Build the dates
                Calendar startDate = Calendar.getInstance(Locale.getDefault());
                // The dates are rebuilt from the widgets at press time, not taken from the label,
                // so they reflect the final widget state.
                startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), timeStart.getHours(), timeStart.getMinutes(), 0);
                startDate.set(Calendar.MILLISECOND, 0);
                Calendar endDate = Calendar.getInstance(Locale.getDefault());
                endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), timeEnd.getHours(), timeEnd.getMinutes(), 59);
                endDate.set(Calendar.MILLISECOND, 999);

                //Make sure the start date is before the end date
                if (startDate.compareTo(endDate) > 0) {
                    Calendar temp = startDate;
                    startDate = endDate;
                    endDate = temp;
                }

                //Remember the dates for next time we use this utility
                Calendar prefStart = Calendar.getInstance(Locale.getDefault());
                // Only year, month and day are set, and the remaining fields keep the current time
                // of day. The stored value is used for its date only, because only those three
                // fields are read back when the dialog opens.
                prefStart.set(calStart.getYear(), calStart.getMonth(), calStart.getDay());
                Preferences.setPreferenceItem("dmDateRangeStart", prefStart);
                Calendar prefEnd = Calendar.getInstance(Locale.getDefault());
                prefEnd.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay());
                Preferences.setPreferenceItem("dmDateRangeEnd", prefEnd);
                // The page start number is only reported when the prompt was shown. The number is
                // set before datesSelected is called.
                if (pdfPageNumberText != null) {
                    try {
                        drph.setPageStartNumber(pdfPageNumberText.getSelection());
                    } catch (NumberFormatException nfe) {
                    }
                }

                //Do whatever to the dates with whatever is needed.
                drph.datesSelected(startDate, endDate);

                //Close the dialog
                datePickDialog.close();
                datePickDialog.dispose();
            }
        });
        // Packing happens after every child and the initial label text exist, so the first size
        // fits the content.
        datePickDialog.pack();
        //Show the modal dialog
        datePickDialog.open();
    }
}
