/*
 * Builds the search dialog's controls and turns their state into a MessagesDict.textSearch call.
 * addDateControls creates each filter as a checkbox followed by a hidden, layout-excluded area.
 * One listener per checkbox toggles that area's visibility and exclude flag and lays the dialog
 * out again. Pressing Enter in a search field, or clicking Search, calls doSearch, which starts a
 * ReindexAndSearch thread. That thread locks the dialog through the splitter, reindexes, then
 * unlocks the dialog, runs computeSearchResults and hands the results to the splitter for the
 * browser. computeSearchResults reads every widget, so it runs inside the unlock step, and it also
 * saves the chosen date range to Preferences.
 */
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Search dialog definition: text search plus optional date, device, participant and direction
 * filters. Each filter's controls stay disabled or excluded until its checkbox is ticked, and
 * computeSearchResults applies only filters whose checkbox is on.
 */
class TextSearchUIDef implements Splitter.SearchUIDef {

  /**
   * Only stored here; read and written through getNeedsRefresh and setNeedsRefresh.
   */
  private boolean textSearchNeedsRefresh = false;
  
  /**
   * True only when the constructor was given a warning label.
   */
  @Override
  public boolean shouldAddIdeaButton() {
    return this.warningLabel != null;
  }

  @Override
  public boolean shouldAddExportButton() {
    return true;
  }

  /**
   * Null means no warning above the search field and no idea button.
   */
  final String warningLabel;
  
  @Override
  public boolean getNeedsRefresh() {
    return textSearchNeedsRefresh;
  }

  @Override
  public void setNeedsRefresh(boolean needs) {
    textSearchNeedsRefresh = needs;
  }

  /**
   * Main search field, set by makeSearchControl; computeSearchResults returns an empty list until
   * it exists.
   */
  Text text;
  /**
   * Date pickers; their enabled state, set by EnableDateListener, is tested alongside the checkbox
   * before a range is applied or saved.
   */
  DateTime calStart;
  DateTime calEnd;
  /**
   * Read-only, so getSelectionIndex returns either -1 or a valid index into deviceFilterIDs.
   */
  Combo deviceFilterCombo;
  /**
   * Parallel to the combo items: combo index i maps to deviceFilterIDs[i].
   */
  private String[] deviceFilterIDs;
  private Button enableParticpantFiltering;
  private Text participantFilterText;
  private Button enableDateButton;
  private Button enableDeviceFiltering;
  
  /**
   * Starts ticked, so results come newest first unless the user clears it.
   */
  private Button enableSortDescending;
  
  /**
   * Status line under the Search button; LockDialog and UnlockAndShowResults also reach the dialog
   * shell through it.
   */
  Label searchInfoLabel;
  
  private Button buttonOutgoingOnly;
  private Button buttonIncomingOnly;
  
  /**
   * Set in addSearchControlSelectionListener; computeSearchResults returns nothing while it is
   * null, and error dialogs are anchored on it.
   */
  Browser resultsBrowser;
  
  final Display parent;
  /**
   * Null shows a hint in the empty field; any other value prefills the field.
   */
  final String initialSearch;
  final Splitter splitter;
  /**
   * Only stores references; no widget exists until makeSearchControl and addDateControls run.
   */
  TextSearchUIDef(Splitter splitter, String warningLabel, Display parent, String initialSearch) {
    this.splitter = splitter;
    this.warningLabel = warningLabel;
    this.parent = parent;
    this.initialSearch = initialSearch;
    this.textSearchNeedsRefresh = false;
  }
  
  @Override
  public void addDateControls(Shell searchDialog) {
    // Controls are created in dialog order, each checkbox directly followed by the area it
    // reveals, because the dialog's layout places children in creation order.
    this.enableDateButton = new Button(searchDialog, SWT.CHECK);
    this.enableDateButton.setText("Restrict results to messages between dates");
    Composite calendars = new Composite(searchDialog,SWT.NONE);
    this.enableDeviceFiltering = new Button(searchDialog, SWT.CHECK);
    this.enableDeviceFiltering.setText("Restrict results to device");
    Composite deviceFilteringMaster = new Composite(searchDialog,SWT.NONE);
    
    this.enableParticpantFiltering = new Button(searchDialog, SWT.CHECK);
    this.enableParticpantFiltering.setText("Restrict results by participants");
    Composite participantFilteringMaster = new Composite(searchDialog, SWT.NONE);

    this.enableSortDescending = new Button(searchDialog, SWT.CHECK);
    this.enableSortDescending.setSelection(true);
    this.enableSortDescending.setText("Show search results newest to oldest");

    // The direction radios sit side by side, and only one of the three can be selected.
    Group isFromMeGroup = new Group(searchDialog,SWT.CHECK);
    isFromMeGroup.setLayout(new RowLayout(SWT.HORIZONTAL));
    Label describeIsFromMeGroup = new Label(isFromMeGroup,SWT.LEFT);
    describeIsFromMeGroup.setText("Show Incoming/Outgoing Messages:");
    buttonOutgoingOnly = new Button(isFromMeGroup,SWT.RADIO);
    buttonOutgoingOnly.setText("Outgoing Only");
    buttonIncomingOnly = new Button(isFromMeGroup,SWT.RADIO);
    buttonIncomingOnly.setText("Incoming Only");
    // Radio buttons in one Group exclude each other. "All Messages" starts selected, matching the
    // BOTH default in computeSearchResults.
    Button buttonBoth = new Button(isFromMeGroup,SWT.RADIO);
    buttonBoth.setSelection(true);
    buttonBoth.setText("All Messages");

    calendars.setLayout(new RowLayout());
    // excluded layout data keeps the hidden calendars from taking up space
    GridData calendarsData = new GridData();
    calendarsData.exclude = true;
    calendars.setLayoutData(calendarsData);
    Composite startComposite = new Composite(calendars,SWT.NONE);
    startComposite.setLayout(new RowLayout(SWT.VERTICAL));
    RowData startCompositeData = new RowData();
    startComposite.setLayoutData(startCompositeData);

    Composite endComposite = new Composite(calendars, SWT.NONE);
    endComposite.setLayout(new RowLayout(SWT.VERTICAL));
    RowData endCompositeData = new RowData();
    endComposite.setLayoutData(endCompositeData);

    // All three exclude flags start true to match the unticked checkbox. EnableDateListener flips them
    // together.
    startCompositeData.exclude = true;
    endCompositeData.exclude = true;
    calendars.setVisible(false);
    
    // Publishes the default locale's language tag, e.g. en-US, before the two DateTime widgets
    // below are created.
    System.setProperty("swt.datetime.locale", Locale.getDefault().toLanguageTag());
    
    // Drop-down pickers that show the date only; computeSearchResults fixes the times later.
    this.calStart = new DateTime(startComposite,SWT.DATE | SWT.DROP_DOWN);
    this.calEnd = new DateTime(endComposite,SWT.DATE | SWT.DROP_DOWN);
    {
      // Stored values must be Calendar objects, as written by computeSearchResults. Calendar
      // months are 0-based, as DateTime.setDate expects, so January (0) passes through unchanged.
      Object previousDateStart = Preferences.getPreferenceItem("dmSearchRangeStart", null);
      if (previousDateStart != null) {
        // A stored value of any other type throws ClassCastException here.
        Calendar prevStartCal = (Calendar) previousDateStart;
        this.calStart.setDate(prevStartCal.get(Calendar.YEAR), prevStartCal.get(Calendar.MONTH), prevStartCal.get(Calendar.DATE));
      }
      Object previousDateEnd = Preferences.getPreferenceItem("dmSearchRangeEnd", null);
      if (previousDateEnd != null) {
        Calendar prevEndCal = (Calendar) previousDateEnd;
        this.calEnd.setDate(prevEndCal.get(Calendar.YEAR), prevEndCal.get(Calendar.MONTH), prevEndCal.get(Calendar.DATE));
      }
    }
    
    deviceFilteringMaster.setLayout(new GridLayout(1,false));
    this.deviceFilterCombo = new Combo(deviceFilteringMaster, SWT.READ_ONLY);
    // Trial devices are left out so only activated devices appear in this combobox
    LinkedList<String> activatedDevicesIDs = new LinkedList<String>();
    // Keeps the sortedDevices entries themselves, not their UDIDs, because those entries are the
    // keys looked up in deviceInfoTable and passed to the search.
    for (Object did : splitter.sortedDevices) {
        // getUDID maps each entry to the UDID that Registration checks for trial status.
        String udid = splitter.getUDID(did);
        if(!Registration.isTrialForUDID(udid)){
            // The entries must be Strings; the cast fails otherwise.
            activatedDevicesIDs.add((String) did);
        }
    }
    
 
    // This order fixes the combo order, so index i stays aligned in both.
    this.deviceFilterIDs = activatedDevicesIDs.toArray(new String[0]);
    String[] displayNames = new String[this.deviceFilterIDs.length];
    for (int i=0; i<this.deviceFilterIDs.length; i++) {
      // Every activated device ID needs an entry in deviceInfoTable. An item reads "name (type)",
      // with the type passed through mapTypeToName.
      HashMap info = (HashMap) splitter.deviceInfoTable.get(this.deviceFilterIDs[i]);
      displayNames[i] = info.get("name") + " " + "(" + Splitter.mapTypeToName((String) info.get("type")) + ")";
    }
    // setItems replaces all items, keeping combo index i paired with deviceFilterIDs[i].
    this.deviceFilterCombo.setItems(displayNames);

  // the combo stays disabled, hidden and excluded from layout until device filtering is turned on
    deviceFilterCombo.setEnabled(false);
    deviceFilterCombo.setVisible(false);
    // The combo's layout data must be a GridData, because EnableDeviceFilterListener casts it to
    // flip exclude.
    GridData deviceFilterComboData = new GridData();
    deviceFilterComboData.exclude = true;
    deviceFilterComboData.horizontalSpan = 1;
    deviceFilterComboData.horizontalAlignment = SWT.FILL;
    deviceFilterCombo.setLayoutData(deviceFilterComboData);

    // The container starts excluded; EnableDeviceFilterListener toggles this exclude flag.
    GridData deviceFilterData = new GridData();
    deviceFilterData.exclude = true;
    deviceFilterData.horizontalSpan = 1;
    deviceFilterData.horizontalAlignment = SWT.FILL;
    deviceFilteringMaster.setLayoutData(deviceFilterData);
    
    // The vertical row layout puts the hint label above the text field.
    RowLayout pfmLayout = new RowLayout();
    pfmLayout.type = SWT.VERTICAL;
    participantFilteringMaster.setLayout(pfmLayout);

    
    // Excluded from layout until EnableParticipantFilterListener sets exclude to false.
    GridData participantFilterData = new GridData();
    participantFilterData.exclude = true;
    participantFilterData.horizontalSpan = 1;
    participantFilterData.horizontalAlignment = SWT.FILL;
    participantFilteringMaster.setLayoutData(participantFilterData);
    
    Label participantFilterLabel = new Label(participantFilteringMaster, SWT.LEFT);
    participantFilterLabel.setText("Enter whole or partial phone numbers/email addresses,"+
        " separated by spaces:");
    // When participant filtering is ticked, getContactFilterPhrases splits its text into phrases.
    participantFilterText = new Text(participantFilteringMaster, SWT.SEARCH);
    participantFilterText.setText("");
    // Gives the participant field the same Enter and cancel handling as the main search text.
    addSearchControlSelectionListener(participantFilterText,resultsBrowser);
    RowData pftData = new RowData();
    // Width hint of 300 pixels.
    pftData.width = 300;
    participantFilterText.setLayoutData(pftData);
       
    // Each listener keeps the layout data objects it must flip, because exclude is a field on
    // those objects rather than on the widgets.
    SelectionListener enableDateSL = new EnableDateListener(
            this, startCompositeData, endCompositeData, calendars, calendarsData, searchDialog);    
    SelectionListener enableDeviceFilterSL = new EnableDeviceFilterListener(this, deviceFilterData, deviceFilteringMaster, searchDialog);
    SelectionListener enableParticipantFilterSL = new EnableParticipantFilterListener(this, participantFilterData, participantFilteringMaster, searchDialog);

    // Calendars start disabled. computeSearchResults applies and saves a date range only while
    // calStart is enabled.
    this.calStart.setEnabled(false);
    this.calEnd.setEnabled(false);
    this.enableDateButton.addSelectionListener(enableDateSL);
    this.enableDeviceFiltering.addSelectionListener(enableDeviceFilterSL);
    this.enableParticpantFiltering.addSelectionListener(enableParticipantFilterSL);
    
    // Final because the listener below keeps it in order to disable and re-enable it.
    final Button refreshResultsButton = new Button(searchDialog, SWT.PUSH);
    refreshResultsButton.setText("Search");
    // The listener handles both click and default selection.
    refreshResultsButton.addSelectionListener(new SearchButtonListener(this, refreshResultsButton));
    // Right-aligned in its grid cell, not stretched.
    refreshResultsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    // WRAP lets long summaries, such as the empty-text advice, flow onto several lines.
    this.searchInfoLabel = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
    searchInfoLabel.setText("Please type your search text and click search.");
    
    GridData searchInfoLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
    searchInfoLabel.setLayoutData(searchInfoLabelData);

  }

  @Override
  public Widget makeSearchControl(Shell searchDialog) {
        // Optional warning shown above the search field across the full width.
        if (warningLabel != null) {
          Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
          label.setText(warningLabel);
          GridData gridData = new GridData();
          gridData.grabExcessHorizontalSpace = true;
          gridData.horizontalAlignment = GridData.FILL;
          label.setLayoutData(gridData);
        }

        // ICON_CANCEL asks for a native clear icon; SearchFieldListener handles its cancel event.
        text = new Text(searchDialog, SWT.SEARCH | SWT.ICON_CANCEL);
        // platforms without a native cancel icon get a toolbar button that clears the text
        if ((text.getStyle () & SWT.ICON_CANCEL) == 0) {
          Image image = parent.getSystemImage(SWT.ICON_ERROR);
          final ToolBar toolBar = new ToolBar (searchDialog, SWT.FLAT);
          ToolItem item = new ToolItem (toolBar, SWT.PUSH);
          item.setImage(image);
          item.addSelectionListener(new ClearTextListener(this));
        }
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // With no initial search the field shows a hint; otherwise it is prefilled.
        if (initialSearch == null) {
          text.setMessage("Type your search text and press enter");
        } else {
          // The prefilled text is not searched until the user presses Enter or clicks Search.
          text.setText(initialSearch);
        }
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        text.setLayoutData(gridData);
        return text;
  }
  
  @Override
  public void addSearchControlSelectionListener(Widget control, final Browser resultsBr) {
    // control must be a Text; the cast throws otherwise.
    Text text = (Text)control;
    // Overwritten on every call; the call from addDateControls passes the current field back, so
    // it leaves the field as it was.
    this.resultsBrowser = resultsBr;
    // Each call adds a new SearchFieldListener bound to that field.
    text.addSelectionListener(new SearchFieldListener(this, text));
  }
  
  @Override
  public void triggerSearch() {
        // doSearch's checked IOException is rethrown wrapped in a RuntimeException.
        try {
          doSearch();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
  }
       
  @Override
  public String getSearchQuerySummary() {
        // Only the raw search text; the active filters are not part of the summary.
        return text.getText();
  }
  
  /**
   * Must run where SWT allows widget access, because it reads and writes widgets; every early exit
   * returns a fresh empty list, never null.
   */
  @Override
  public ArrayList<MessagesDict.SearchResult> computeSearchResults() {
      try {
      // A missing search field, a missing browser or null text each mean there is nothing to
      // search.
      if (text == null) {
        return new ArrayList<MessagesDict.SearchResult>();
      }
      if (resultsBrowser == null) {
        return new ArrayList<MessagesDict.SearchResult>();
      }
      String searchText = text.getText();
      if (searchText == null) {
        return new ArrayList<MessagesDict.SearchResult>();
      }
      // Blank text is accepted only when participant filtering is ticked. Otherwise the user is
      // warned and nothing is searched.
      if (searchText != null && searchText.trim().length() == 0
          && (!enableParticpantFiltering.getSelection() || participantFilterText == null)) {
        // For example, a text of three spaces trims to empty and ends here unless participant
        // filtering is ticked.
        searchInfoLabel.setText("Your search text is empty. Rather than searching for all "+
            "messages, we recommend clicking Preferences and enabling \"Show All Contacts "+
            "Option\" to see all messages with all contacts for this iPhone/iPad.");
        // Laying out with the changed flags lets the wrapped label grow to fit the longer message.
        searchInfoLabel.getParent().layout(true,true);
        return new ArrayList<MessagesDict.SearchResult>();

      }
      // Summary shown in searchInfoLabel after the search, for example Searching for "abc" between
      // <start> and <end>.
      StringBuilder searchInfoText = new StringBuilder(100);
      // With blank text and a participant filter, the summary starts without a quoted phrase.
      if (searchText != null && searchText.trim().length() > 0) {
        searchInfoText.append("Searching for \"");
        searchInfoText.append(searchText);
        searchInfoText.append("\"");
      }
          
      // -1 means no date bound.
      long startMillis = -1;
      long endMillis = -1;
      // Both the checkbox and calStart.isEnabled() must be true; EnableDateListener keeps them in
      // step.
      if (enableDateButton.getSelection() && calStart != null && calEnd != null && calStart.isEnabled()) {
        // Calendar.getInstance uses the default time zone, so the bounds are local day boundaries.
        Calendar startDate = Calendar.getInstance(Locale.getDefault());
        // The start is set to 00:00:00 of the first chosen day and the end to 23:59:59 of the
        // last, so a single-day range covers that whole day.
        startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        Calendar endDate = Calendar.getInstance(Locale.getDefault());
        endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), 23, 59, 59);
        endDate.set(Calendar.MILLISECOND, 999);
        DateFormat formatter = Util.getDateFormatDateTimeShort();
        searchInfoText.append(" between ");
        searchInfoText.append( formatter.format(startDate.getTime()) );
        searchInfoText.append(" and ");
        searchInfoText.append( formatter.format(endDate.getTime()) );
        // Both bounds are inclusive epoch milliseconds, passed straight to textSearch.
        startMillis = startDate.getTimeInMillis();
        endMillis = endDate.getTimeInMillis();
      }
      // Null searches every device.
      String filterByDBDeviceID = null;
      if (enableDeviceFiltering.getSelection() && deviceFilterCombo != null && deviceFilterIDs != null && deviceFilterCombo.isEnabled()) {
        // -1 when nothing is chosen, which leaves the device filter off.
        int selectedIndex = deviceFilterCombo.getSelectionIndex();
        if (selectedIndex >= 0) {
          // Uses the same index into the parallel array, so combo item i yields the key stored at
          // i.
          filterByDBDeviceID = this.deviceFilterIDs[selectedIndex];
        }
      }
      
      // Null means no participant restriction.
      List<String> otherFilter = null;
      if (enableParticpantFiltering.getSelection() && participantFilterText != null) {
        String rawParticipantFilter = participantFilterText.getText();
        otherFilter = Splitter.getContactFilterPhrases(rawParticipantFilter);
      }
        

      // Stays BOTH when "All Messages" is the selected radio.
      MessagesDict.FilterDirectionKind filterByDirection = MessagesDict.FilterDirectionKind.BOTH;
      // The radios are exclusive, so at most one of these two branches applies.
      if(buttonOutgoingOnly.getSelection()) {
        filterByDirection = MessagesDict.FilterDirectionKind.OUTGOING_ONLY;
      } else if (buttonIncomingOnly.getSelection()) {
        filterByDirection = MessagesDict.FilterDirectionKind.INCOMING_ONLY;
      }
      // Unticked gives oldest-first order.
      boolean isByDescendingDate = enableSortDescending.getSelection();
      // textSearch may throw InvalidSearchQueryException for bad query syntax, which is handled
      // below.
      ArrayList<MessagesDict.SearchResult> searchResults = 
        MessagesDict.textSearch(searchText, startMillis, endMillis, filterByDBDeviceID,
            otherFilter, filterByDirection, isByDescendingDate);

      // Updated only after textSearch returns, so a syntax error leaves the previous status text
      // in place.
      if (this.searchInfoLabel != null) {
        this.searchInfoLabel.setText(searchInfoText.toString());
        this.searchInfoLabel.getParent().layout(true,true);
      }

      // remember the chosen date range for the next search dialog
      if (this.calStart != null && this.calEnd != null && this.calStart.isEnabled()) {
        Calendar prefStart = Calendar.getInstance(Locale.getDefault());
        // The three-field set keeps the current time of day. Only the date is read back when
        // restoring.
        prefStart.set(calStart.getYear(), calStart.getMonth(), calStart.getDay());
        // Stored as Calendar objects because addDateControls casts them back to Calendar.
        Preferences.setPreferenceItem("dmSearchRangeStart", prefStart);
        Calendar prefEnd = Calendar.getInstance(Locale.getDefault());
        prefEnd.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay());
        Preferences.setPreferenceItem("dmSearchRangeEnd", prefEnd);
      }

      return searchResults;
    } catch (MessagesDict.InvalidSearchQueryException e) {
      Main.dialogIt("Syntax error in sqlite style search query.", "Search Text Error", resultsBrowser.getDisplay(), resultsBrowser.getShell());
      return new ArrayList<MessagesDict.SearchResult>();
    }
  }

  /**
   * Returns as soon as the thread starts; results arrive later through ReindexAndSearch. Reindexing
   * always runs before the search.
   */
  public void doSearch() throws IOException {
    // The same instance is passed twice: as the widget owner, and as the SearchUIDef later handed
    // to populateSearchResultsWithTextMessages.
    Thread stickInNewThread = new Thread(
        new ReindexAndSearch(this, this));
    stickInNewThread.start();
  }

  /**
   * Toggles the date-range calendars with the date checkbox. Each exclude flag is paired with
   * visibility so that hidden controls take no layout space.
   */
  static class EnableDateListener extends SelectionAdapter {
    final RowData startCompositeData;
    final RowData endCompositeData;
    final Composite calendars;
    final GridData calendarsData;
    final Shell searchDialog;

    final TextSearchUIDef searchUI;

    EnableDateListener(TextSearchUIDef searchUI, RowData startCompositeData, RowData endCompositeData, Composite calendars,
        GridData calendarsData, Shell searchDialog) {
      this.searchUI = searchUI;
      this.startCompositeData = startCompositeData;
      this.endCompositeData = endCompositeData;
      this.calendars = calendars;
      this.calendarsData = calendarsData;
      this.searchDialog = searchDialog;
      super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The source must be the date checkbox this listener was added to.
      Button enableDate = (Button) e.getSource();
      boolean enabled = enableDate.getSelection();
      // Enabling the pickers is what lets computeSearchResults apply and save the range.
      this.searchUI.calStart.setEnabled(enabled);
      this.searchUI.calEnd.setEnabled(enabled);
      // The exclude flags and the visibility always move together; exclude is true when the box is
      // unticked.
      this.startCompositeData.exclude = !enabled;
      this.endCompositeData.exclude = !enabled;
      this.calendars.setVisible(enabled);
      this.calendarsData.exclude = !enabled;
      // The inner composite is laid out first, flushing cached sizes down its tree, so that the
      // dialog then sees its new size.
      this.calendars.layout(true, true);
      this.searchDialog.layout(true, true);
    }
  }

  /**
   * Shows or hides the device combo and its container together with the device-filter checkbox.
   */
  static class EnableDeviceFilterListener extends SelectionAdapter {
    final GridData deviceFilterData;
    final Composite deviceFilteringMaster;
    final Shell searchDialog;

    final TextSearchUIDef searchUI;

    EnableDeviceFilterListener(TextSearchUIDef searchUI, GridData deviceFilterData, Composite deviceFilteringMaster, Shell searchDialog) {
      this.searchUI = searchUI;
      this.deviceFilterData = deviceFilterData;
      this.deviceFilteringMaster = deviceFilteringMaster;
      this.searchDialog = searchDialog;
      super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      Button enableDeviceFiltering = (Button) e.getSource();
      boolean enabled = enableDeviceFiltering.getSelection();
      // Enabling the combo satisfies the isEnabled test in computeSearchResults.
      this.searchUI.deviceFilterCombo.setEnabled(enabled);
      // Assumes the combo's layout data is a GridData, as set when the combo was created. Any other
      // type fails this cast.
      GridData deviceFilterComboData = (GridData) this.searchUI.deviceFilterCombo.getLayoutData();
      // The combo and its container are shown and un-excluded together, or excluded and hidden
      // together.
      deviceFilterComboData.exclude = !enabled;
      this.deviceFilterData.exclude = !enabled;
      this.searchUI.deviceFilterCombo.setVisible(enabled);
      this.deviceFilteringMaster.setVisible(enabled);
      // The inner container is laid out first, then the dialog, so the new size is picked up.
      this.deviceFilteringMaster.layout();
      this.searchDialog.layout();
    }
  }

  /**
   * Shows or hides the participant filter area with its checkbox. The text field itself stays
   * enabled, so computeSearchResults goes by the checkbox state, not by the field.
   */
  static class EnableParticipantFilterListener extends SelectionAdapter {
    final GridData participantFilterData;
    final Composite participantFilteringMaster;
    final Shell searchDialog;

    final TextSearchUIDef searchUI;

    EnableParticipantFilterListener(TextSearchUIDef searchUI, GridData participantFilterData, Composite participantFilteringMaster,
        Shell searchDialog) {
      this.searchUI = searchUI;
      this.participantFilterData = participantFilterData;
      this.participantFilteringMaster = participantFilteringMaster;
      this.searchDialog = searchDialog;
      super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      Button enableParticpantFiltering = (Button) e.getSource();
      boolean enabled = enableParticpantFiltering.getSelection();
      // Only layout space and visibility change; computeSearchResults reads the checkbox.
      this.participantFilterData.exclude = !enabled;
      this.participantFilteringMaster.setVisible(enabled);
      this.participantFilteringMaster.layout();
      this.searchDialog.layout();
    }
  }

  /**
   * Search button handler. doSearch only starts a thread, so the button is re-enabled once that
   * thread has started, not when results arrive.
   */
  static class SearchButtonListener extends SelectionAdapter {
    final Button refreshResultsButton;

    final TextSearchUIDef searchUI;

    SearchButtonListener(TextSearchUIDef searchUI, Button refreshResultsButton) {
      this.searchUI = searchUI;
      this.refreshResultsButton = refreshResultsButton;
      super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      refresh();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
      refresh();
    }

    private void refresh() {
      try {
        // If doSearch throws, the enable below is skipped and the button stays disabled while the
        // wrapped error propagates.
        this.refreshResultsButton.setEnabled(false);
        this.searchUI.doSearch();
        this.refreshResultsButton.setEnabled(true);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * Clears the search text from the fallback toolbar button.
   */
  static class ClearTextListener extends SelectionAdapter {
    final TextSearchUIDef searchUI;

    ClearTextListener(TextSearchUIDef searchUI) {
      this.searchUI = searchUI;
      super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      // Only clears the text; no search is started.
      this.searchUI.text.setText("");
    }
  }

  /**
   * Enter starts a search and the cancel icon clears this field. The listener is also attached to
   * the participant filter field.
   */
  static class SearchFieldListener extends SelectionAdapter {

    final Text text;
    final TextSearchUIDef searchUI;
    SearchFieldListener(TextSearchUIDef searchUI, Text text) {
      this.searchUI = searchUI;
      this.text = text;
      super();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
      try {
        // SWT.ICON_CANCEL is the cancel-icon detail of a search field
        if (e.detail == SWT.ICON_CANCEL) {
          // Cancel clears this listener's own field, which may be the participant field.
          text.setText("");
        } else {
          // Any other default selection, such as Enter, starts a search.
          this.searchUI.doSearch();
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * Reindexing runs on this runnable's own thread, between the two inMainThread2 calls that lock and
   * unlock the dialog.
   */
  static class ReindexAndSearch implements java.lang.Runnable {
    /**
     * The same object as searchUI when created by doSearch.
     */
    final Splitter.SearchUIDef thisDef;
    final TextSearchUIDef searchUI;
    ReindexAndSearch(TextSearchUIDef searchUI, Splitter.SearchUIDef thisDef) {
      this.searchUI = searchUI;
      this.thisDef = thisDef;
    }

    @Override
    public void run() {
      // The steps run strictly in order: lock through inMainThread2, reindex directly on this
      // thread, then unlock and search through inMainThread2.
      searchUI.splitter.inMainThread2(new LockDialog(this), new Composite[]{searchUI.resultsBrowser});
      // Runs on the thread doSearch started, not inside an inMainThread2 call.
      MessagesDict.dtmReindexSearchTables();
      searchUI.splitter.inMainThread2(new UnlockAndShowResults(this), new Composite[]{searchUI.resultsBrowser});
    }

    /**
     * Shows a wait message and disables the whole dialog while reindexing.
     */
    static class LockDialog implements java.lang.Runnable {
      final ReindexAndSearch task;
      LockDialog(ReindexAndSearch task) {
        this.task = task;
      }
      @Override
      public void run() {
        // The wait text is set first; then the label's shell, the whole dialog, is disabled.
        task.searchUI.searchInfoLabel.setText("Refreshing search index, please wait...");
        Splitter.recursiveSetEnabled(task.searchUI.searchInfoLabel.getShell(), false);
      }
    }

    /**
     * Re-enables the dialog, then reads the filters through computeSearchResults, which touches
     * widgets and so must run where SWT allows widget access.
     */
    static class UnlockAndShowResults implements java.lang.Runnable {
      final ReindexAndSearch task;
      UnlockAndShowResults(ReindexAndSearch task) {
        this.task = task;
      }
      @Override
      public void run() {
        // Called with true before computeSearchResults, which tests isEnabled on calStart and
        // deviceFilterCombo alongside their checkboxes.
        Splitter.recursiveSetEnabled(task.searchUI.searchInfoLabel.getShell(), true);
        ArrayList<MessagesDict.SearchResult> searchResults = task.searchUI.computeSearchResults();
        try {
          // Results are rendered into the same browser the search was started from; an IOException
          // is rethrown unchecked.
          task.searchUI.splitter.populateSearchResultsWithTextMessages(searchResults, task.thisDef, task.searchUI.resultsBrowser);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }
      }
    }
  }
}
