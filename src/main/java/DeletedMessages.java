/*
 * Shows recovered deleted text messages and message fragments in a resizable window with two
 * checkable tables, and can also write the same data as a temporary HTML page. The constructor
 * builds the window from top to bottom in a five-column grid. It calls createMessageTable once for
 * complete messages and once for fragments, and each call adds the table plus its own Select All,
 * copy and FAQ buttons. Column sorters come from getSorter as SortListener instances whose asc
 * flag flips on each click. Trial status for the device UDID decides whether message text is cut
 * short in the tables, and it is also passed to the HTML page writer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DeletedMessages {
    public static final String NO_CONTACT = "Deleted Contact"; 

    private Shell myWindow;
    private ResourceBundle res;

    PDB myPDB;

    /**
     * Tables for complete messages and for fragments, built by createMessageTable in that order;
     * each row's data holds its PDB.RecoveredMessage.
     */
    Table confidentTable;
    Table fragmentTable;

    /**
     * System gray, shared by both tables for rows whose message is still in the main log; system
     * colors belong to the display and are not disposed here.
     */
    Color grayColor;
    
    /**
     * Grid width: full-width controls span all five cells, and each table's three buttons plus one
     * filler label take four cells of the row below it.
     */
    private static final int NUM_COLUMNS = 5;

    public DeletedMessages(Shell parentShell, ArrayList<PDB.RecoveredMessage> msgs, 
            ArrayList<PDB.RecoveredMessage> fragments, PDB pdb, final String did, final String udid) { 
        myPDB = pdb;

        final Display parent = parentShell.getDisplay();
        grayColor = parent.getSystemColor(SWT.COLOR_GRAY); 
        // A new top-level shell on the same display rather than a child of parentShell, with its
        // own close, resize and title decorations.
        myWindow = new Shell(parent, SWT.CLOSE | SWT.RESIZE | SWT.TITLE);

        res = Resources.getLocalizedStringsBundle();

        int count = msgs.size() + fragments.size();

        myWindow.setText(res.getString("RECOVER_DELETED_TITLE"));
        myWindow.setImages(Main.icons);
        // Util works out a position and size relative to the parent for a requested 725 by 715
        // window, and the returned bounds are applied as they are.
        Rectangle clientConstraints = Util.calculateWindowLocation(parentShell, parent, 725, 715);

        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = NUM_COLUMNS;
        myWindow.setLayout(gridLayout);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = GridData.BEGINNING;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;

        Label headerLabel = new Label(myWindow, SWT.LEFT);
        headerLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recoverimage.png"));
        headerLabel.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = NUM_COLUMNS;
        data.horizontalAlignment = GridData.BEGINNING;
        Label lr = new Label(myWindow, SWT.LEFT | SWT.WRAP); 
        lr.setImage(Util.loadImage(myWindow.getDisplay(), "res/recovered.png"));
        lr.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;

        // Read-only wrapping text on the widget background color, so the explanation reads like a
        // label.
        Text textArea = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
        textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        
        textArea.append("The box below contains recovered iPhone text messages. With iOS6, the contact name is often " + 
                "unavailable while the while the messages and dates are fairly accurate. We recommend that you scroll to " +
                "the bottom of the list since some messages may have incorrect dates. Also, check the Recovered " +
                "Fragments section below. If you don't see your deleted messages we recommend that your \"force\" a " +
                "new backup and try running recover again. See our F.A.Q. for how to \"force\" a backup.");
        textArea.setLayoutData(data);

        // Building the complete-message table also sorts msgs in place, so the caller's list ends
        // up newest first.
        confidentTable = createMessageTable(msgs, did, true, false, udid);
        
        data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = NUM_COLUMNS;
        data.horizontalAlignment = GridData.BEGINNING;
        Label lf = new Label(myWindow, SWT.LEFT | SWT.WRAP); 
        lf.setImage(Util.loadImage(myWindow.getDisplay(), "res/fragments.png"));
        lf.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;

        textArea = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
        textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        
        textArea.append("This box contains recovered fragments of deleted iPhone text messages. " +
                "When complete messages are unable to be recovered, there are often still " + 
                "fragments of the deleted messages remaining and that is what you see below.");
        textArea.setLayoutData(data);

        // Fragments keep their given order, because createMessageTable sorts only when its
        // fragments flag is false.
        fragmentTable = createMessageTable(fragments, did, false, true, udid);
        // The cast holds because createMessageTable always sets a GridData on its table. Lowering
        // minimumHeight from 200 to 150 before layout() lets the fragment table be shorter than
        // the message table.
        final GridData fragData = (GridData) fragmentTable.getLayoutData();
        fragData.minimumHeight = 150;

        myWindow.layout();
        myWindow.open();

        // start the listen loop.  This is a bit hairy in that we
        // open our window, *then* exec this async, but it works.
        // Since the exec() will not run until the current block has
        // finished ...
        parent.asyncExec(new Runnable() {
            @Override
            public void run() {
                while (!myWindow.isDisposed ()) {                        
                    if (!parent.readAndDispatch ()) {
                        parent.sleep ();
                    }
                }
            }
        });
    }

    /**
     * Adds a checkable table for one list, plus the buttons that act on it, in the window's grid
     * order, and returns the table. A message table gets contact, sent/received, date and message
     * columns. A fragment table gets only the message column, so its message text goes to index 0
     * instead of 3.
     */
    private Table createMessageTable(ArrayList<PDB.RecoveredMessage> msgs, String did, boolean grab, boolean fragments, String udid) {
        if (!fragments) {
            // Sorts the caller's list in place, newest first; messages without a date go last.
            Collections.sort(msgs, new Comparator<PDB.RecoveredMessage>() {
                @Override
                public int compare(PDB.RecoveredMessage m1, PDB.RecoveredMessage m2) {
                    // Null dates are handled before compareTo, so it never sees null. Two nulls
                    // tie, and a single null sorts after the other message. Example: dates of day
                    // 5, none and day 9 come out as day 9, day 5, none.
                    if (m1.date == null || m2.date == null) {
                        return m1.date == null ? (m2.date == null ? 0 : 1) : -1;
                    }
                    return -1 * m1.date.compareTo(m2.date);
                }
                @Override
                public boolean equals(Object other) {
                    // Identity equality: this comparator equals only itself.
                    return other == this;
                }
            });
        }

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;
        // Both tables start at 200 pixels high and share the leftover vertical space; the
        // constructor lowers this value for the fragment table.
        data.minimumHeight = 200;

        // CHECK puts a check box on each row, which the copy button reads; MULTI allows multi-row
        // selection, separate from those check boxes.
        Table tmpTable = new Table(myWindow, SWT.BORDER | SWT.CHECK | SWT.MULTI);
        tmpTable.setLinesVisible(true);
        tmpTable.setHeaderVisible(true);

        tmpTable.setLayoutData(data);

        String[] titles;
        if (fragments) {
            titles = new String[]{res.getString("RECOVER_DELETED_MSG")};
        } else {
            titles = new String[]{res.getString("RECOVER_DELETED_CONTACT"), res.getString("RECOVER_DELETED_SR"), res.getString("RECOVER_DELETED_DATE"), res.getString("RECOVER_DELETED_MSG")};
        }
        
        for(int i=0; i<titles.length; i++) {
            TableColumn column = new TableColumn(tmpTable, SWT.NONE);
            column.setText(titles[i]);
            final int index = i;
            // Only the date column, index 2, gets a date-based sorter; a fragment table has a
            // single column, so its only sorter compares text.
            if (i == 2) {
                column.addListener (SWT.Selection, getSorter(i, tmpTable, true));
                if (!fragments) {
                    // The sorter just added is the column's only selection listener, so element 0
                    // is that SortListener. Setting asc to false together with the DOWN indicator
                    // records that the rows are already newest first. The first click then
                    // reverses them to oldest first instead of sorting them into the same order
                    // again.
                    SortListener s = (SortListener) column.getListeners(SWT.Selection)[0];
                    s.asc = false;
                    tmpTable.setSortColumn(column);
                    tmpTable.setSortDirection(SWT.DOWN);
                }
            }
            else {
                column.addListener (SWT.Selection, getSorter(i, tmpTable, false));
            }
        }

        final int count = msgs.size();
        
        // Populate the table
        final DateFormat formatter = 
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for(int i=0; i<count; i++) {
            TableItem item = new TableItem(tmpTable, SWT.NONE);
            PDB.RecoveredMessage m = msgs.get(i);
            // Rows still present in the main log are drawn gray, and Select All never checks them.
            if (m.inMainLog) item.setForeground(grayColor);
            int msgIdx;
            if (!fragments) {
                item.setText(0, nameLookup(did, m.name));
                item.setText(1, m.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT"));
                // Implausible dates show as ??? instead of a formatted value, but the row's data
                // still holds the real Date, and the date sorter uses that.
                item.setText(2, PDB.isAbsurdDate(m.date) ? "???" : formatter.format(m.date));
                msgIdx = 3;
            } else {
                msgIdx = 0;
            }
            // In trial mode only the first five characters are kept, followed by an ellipsis and
            // an upgrade notice. Text shorter than five characters is kept whole, and a null
            // message becomes empty. Example: a message starting "Hello there" shows as "Hello"
            // followed by the notice.
            if(Registration.isTrialForUDID(udid)) {
		String text = m.message == null ? "" : m.message;
		String sub = text.substring(0, Math.min(text.length(), 5));
		item.setText(msgIdx, (sub + " ... " + "To see the rest of this message, upgrade to the full version of Decipher TextMessage."));
	    }
	    else {
		item.setText(msgIdx, m.message == null ? "" : m.message);
	    }
	    // The message object is attached to the row so that the sorters and Select All can read
	    // its date and inMainLog flag.
	    item.setData(m);    
        }

        // Each column is packed to its content, then every column except the last is capped at 200
        // pixels, which leaves the message column at its full packed width.
        for (int i=0; i<titles.length; i++) {
            TableColumn tc = tmpTable.getColumn(i);
            tc.pack();
            if (i != titles.length-1) {
                if (tc.getWidth() > 200) 
                    tc.setWidth(200);
            }
        }
        tmpTable.layout();
        final Button selectAll = new Button(myWindow, SWT.PUSH);
        selectAll.setText("Select All");
        selectAll.addSelectionListener(new SelectionAdapter() {
            // Toggle for this button only: true means the next press checks rows, and the button
            // label is switched to match after each press.
            boolean all = true;
            public void widgetSelected(SelectionEvent e) {
                // toggle every check box, leaving messages that are still in the main log unchecked
                int itemCount = tmpTable.getItemCount();
                for (int i=0; i<itemCount; i++) {
                    TableItem item = tmpTable.getItem(i);
                    PDB.RecoveredMessage m = (PDB.RecoveredMessage) item.getData();
                    if (m.inMainLog) {
                        item.setChecked(false);
                    }
                    else {
                        item.setChecked(all);
                    }
                }

                all = !all;
                selectAll.setText(all ? "Select All" : "Deselect");
            }
        });
        // The button is disabled when the table has no rows.
        selectAll.setEnabled(count > 0);

        
        final Button add = new Button(myWindow, SWT.PUSH);
        GridData addData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        add.setLayoutData(addData);
        add.setText("Copy Checked to Clipboard");

        // An empty label takes up a grid cell between the copy button and the FAQ button.
        new Label(myWindow, SWT.NONE).setText(""); // filler
        
        // Listener to copy the checked messages to the clipboard as CSV
        add.addSelectionListener (new SelectionAdapter () {
            public void widgetSelected (SelectionEvent e) {
                TableItem items[] = tmpTable.getItems();

                ArrayList<PDB.RecoveredMessage> messages =  new ArrayList<PDB.RecoveredMessage>(items.length);
                StringBuilder sb = new StringBuilder();
                // Rows are copied from their displayed text, so trial truncation and "???" dates
                // also appear in the copied output. Only checked rows follow the header line.
                // Fields are quoted as CSV needs, so commas, quotes and line breaks in a message
                // stay inside their column.
                try {
                    // Records are written into the in-memory StringBuilder and end with a bare
                    // line feed instead of the default CSV format's carriage return plus line
                    // feed.
                    CSVPrinter csv = new CSVPrinter(sb, CSVFormat.DEFAULT.builder().setRecordSeparator("\n").get());
                    if (fragments) csv.printRecord("Message");
                    else csv.printRecord("Contact", "Sent/Received", "Date", "Message");
                    for (int i=0; i<items.length; i++) {
                        if (items[i].getChecked()) {
                            if (!fragments) {
                                csv.printRecord(items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3));
                            } else {
                                csv.printRecord(items[i].getText(0));
                            }
                        }
                    }
                    csv.flush();
                } catch (IOException ioe) {
                    // An IOException from the printer is rethrown unchecked, which ends the
                    // handler before the clipboard is touched.
                    throw new RuntimeException(ioe);
                }
                
                boolean copied = true;
                Clipboard clipboard = null;
                try {
                    // A Clipboard is created for each click and disposed in finally whether or not
                    // setContents succeeded, so no clipboard handle outlives the handler.
                    clipboard = new Clipboard(myWindow.getDisplay());
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    Transfer[] transfers = new Transfer[]{ textTransfer };
                    Object[] data = new Object[]{ sb.toString() };
                    clipboard.setContents(data, transfers);
                } catch (SWTError copyFail) {
                    // the clipboard could not be used; report the failure below
                    copied = false;
                } finally {
                    if (clipboard != null) clipboard.dispose();
                }

                if (copied) {
                    Main.dialogIt("Your recovered messages have now been copied, you can paste them into any text editor like Word or Notepad.",
                            "Recovered Messages Copied",
                            myWindow.getDisplay(), myWindow);
                } else {
                    Main.dialogIt("Copy failed. If you're running a\nclipboard manager program, please\nclose it and try again!",
                            "Copy Failed!",
                            null,
                            myWindow);
                }

            }
        });

        final Button faq = new Button(myWindow, SWT.PUSH);
        faq.setText("See our FAQ");

        faq.addSelectionListener (new SelectionAdapter () {
            public void widgetSelected (SelectionEvent e) {
                // Opens the FAQ in the default browser.
                Util.openURLInBrowser("https://support.example/articles/textmessage/");
            }
        });

        return tmpTable;
    }

    
    public class SortListener implements Listener {
        /**
         * True makes the next sort put the largest value first and show the DOWN indicator; every
         * sort flips this flag.
         */
        public boolean asc = true;
        @Override
        public void handleEvent(Event e) {
            // This base type exists so the initial sort direction (for the date)
            // can be set on the table.  The actual sorting is done by the
            // subclasses created in getSorter.
            throw new UnsupportedOperationException(e.toString());
        }
    }
    
    /**
     * Returns a listener that reorders the table's rows by column index. It compares either the
     * Date in each row's data or the column text, using a Collator for the default locale.
     */
    private  Listener getSorter(final int index, final Table tmpTable,final boolean doDate) {
        return new SortListener() {
            @Override
            public void handleEvent(Event e) {
                // insertion sort: move each out-of-order item up to its place
                TableItem[] items = tmpTable.getItems();
                Collator collator = doDate ? null : Collator.getInstance(Locale
                        .getDefault());
                TableColumn column = (TableColumn) e.widget;
                // For each row i, rows 0 to i-1 are already in order. At the first j where row i
                // belongs in front (comp above zero when asc is true, below zero when it is
                // false), row i is copied to j and the original is disposed. Example with asc true
                // and dates 1, 3, 2: 3 moves in front of 1, then 2 moves in front of 1, giving 3,
                // 2, 1.
                for (int i = 1; i < items.length; i++) {
                    String value1 = doDate ? null : items[i].getText(index);
                    Date data1 = doDate ? ((PDB.RecoveredMessage)items[i].getData()).date : null;
                    for (int j = 0; j < i; j++) {
                        String value2 = doDate ? null : items[j].getText(index);
                        Date data2 = doDate ? ((PDB.RecoveredMessage)items[j].getData()).date : null;
                        int comp = doDate ? data1.compareTo(data2) : collator
                                .compare(value1, value2);
                        if (!asc && comp < 0 || asc && comp > 0) {
                            // The row is moved by inserting a new item at j that carries the text
                            // of four columns, the row data, the check state and the color, and
                            // then disposing the old item.
                            String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3) };
                            TableItem item = new TableItem(tmpTable, SWT.NONE,j);
                            item.setText(values);
                            item.setData(items[i].getData());
                            item.setChecked(items[i].getChecked());
                            item.setForeground(items[i].getForeground());
                            items[i].dispose();
                            // Disposing shifts positions, so the array is read again before moving
                            // on to the next i.
                            items = tmpTable.getItems();
                            break;
                        }
                    }
                }
                tmpTable.setSortColumn(column);
                // The indicator matches the order just produced, and asc then flips so the next
                // click reverses that order.
                tmpTable.setSortDirection(asc ? SWT.DOWN : SWT.UP);
                asc = !asc;
            }
        };
    }

    /**
     * Null and the literal "Deleted" are returned unchanged; any other value goes to MessagesDict
     * with the device id, and the result is shown as the contact.
     */
    private static String nameLookup(String did, String number) {
        if(number == null || number.equals("Deleted")) {
            return number;
        }
        else {
            return MessagesDict.lookupNameForContact(did, number, true);
        }
    }

    /**
     * Writes recovered messages and fragments as one HTML page into a temporary file under the app
     * directory, removed when the JVM exits, and returns that file. Entries are written in each
     * list's current order. DeletedMessagePage gets an isFirst flag that is true only for the
     * first entry of each section.
     */
    public static File getHTMLForRecovery(ArrayList<PDB.RecoveredMessage> msgs, ArrayList<PDB.RecoveredMessage> fragments, String did, String udid) {
        try {
            File retVal = File.createTempFile("recover", ".html", PDB.decipherAppDirFile);
            retVal.deleteOnExit();
            // Two trial checks are passed along: a per-device trial flag, and whether this UDID is
            // in trial, with the second one inverted.
            boolean isTrial = Registration.isPerDeviceTrial();
            boolean deviceTrial = Registration.isTrialForUDID(udid);
            // UTF-8 is set explicitly, so the file's encoding does not depend on the platform
            // default.
            BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(retVal),Charset.forName("UTF-8")));
            
            DeletedMessagePage.writePageStart(htmlWriter, isTrial, !deviceTrial);
            ResourceBundle res = Resources.getLocalizedStringsBundle();
	    final DateFormat formatter = 
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // The epoch as a Date, the same object for every message entry.
            final Date fakeDate = new Date(0);
            boolean isFirst = true;
            for(PDB.RecoveredMessage m : msgs) {
                DeletedMessagePage.writeMessageEntry(htmlWriter, m, formatter, res, fakeDate, isFirst, nameLookup(did, m.name),isTrial, !deviceTrial);
                isFirst = false;
            }

            DeletedMessagePage.writeAfterMessages(htmlWriter);

            isFirst = true;
            for(PDB.RecoveredMessage f : fragments) {
                DeletedMessagePage.writeFragment(htmlWriter, f, isFirst);
                isFirst = false;
            }

            DeletedMessagePage.writeAfterFragments(htmlWriter);

            // Closing flushes the buffered page to disk before the file is returned; an
            // IOException anywhere in the method is rethrown unchecked.
            htmlWriter.close();
            return retVal;
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        
    }
}
