/*
 * Builds a three-pane voicemail browser on the inherited Splitter frame and fills it from a PDBVM.
 * updateWithPDB runs off the UI thread and only loads and sorts the devices into the inherited
 * deviceInfoTable and sortedDevices fields. refreshAllFromPDB later sizes the virtual device list
 * from those fields and, when nothing is selected, selects the newest device. Choosing a device
 * runs loadVoicemails, which queries that device into myVoicemails and rebuilds the table, each
 * row carrying its VMMessage as data. Selecting a row fills the transcript pane. The save,
 * delete-caller and restore actions read that selection or reload the current device afterwards.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The VOICEMAIL main window. It receives the PDBVM through updateWithPDB: the devices of
 * vm.sqlite on the left, the chosen device's voicemails (caller, date, length) in the middle,
 * and the selected voicemail's transcript with a button that saves its audio (an MP3 when
 * PDBVM.willConvertToMP3()).
 */
public class SplitterVM extends Splitter {

	// Assigned in setupForm, which the Splitter constructor calls before a field initialiser
	// of this class would run, so none of them has one.
	private Table myVoicemailList;
	/**
	 * Read-only transcript of the selected voicemail; showVoicemail is the only method that writes
	 * it.
	 */
	private Text myTranscript;
	/**
	 * Enabled only while showVoicemail was last given a voicemail; saveSelected still rechecks the
	 * table selection.
	 */
	private Button mySaveButton;
	/**
	 * The same object as the inherited myPDB, kept with its PDBVM type; it is null until
	 * updateWithPDB runs, which loadVoicemails and restoreDeleted check.
	 */
	private PDBVM myVM;
	/**
	 * Replaced by each loadVoicemails call; the query callback appends to whichever list is
	 * current, in delivery order.
	 */
	private ArrayList<PDBVM.VMMessage> myVoicemails;

	public SplitterVM(Display parent) {
		super(parent);
	}

	protected void setupToolbar(Shell shell, ToolBar bar) {
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		MenuItemDesc restore = new MenuItemDesc("Restore Deleted Voicemails", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				restoreDeleted();
			}
		}, null);
		// Preferences menu entries in order: custom backups, proxy, then restore, with a separator
		// between each.
		MenuItemDesc[] prefs = new MenuItemDesc[] { setupCustomBackupsMenuItem(), new MenuItemSeparator(),
				setupProxyMenuItem(), new MenuItemSeparator(), restore };
		myPrefButton = addToolbarButtonWithMenu(res.getString("TOOLBAR_PREFERENCES_TEXT"),
				res.getString("TOOLBAR_PREFERENCES_IMAGE"), bar, false, prefs);
		addToolbarUpdateButton(bar, res);
	}

	/**
	 * super.setupForm must run first: SashForm places its children in creation order, so the
	 * inherited pane sits to the left of the voicemail table.
	 */
	protected void setupForm(SashForm form) {
		super.setupForm(form);

		// SINGLE selection lets getSelectedVoicemail read only selection[0].
		myVoicemailList = new Table(form, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		myVoicemailList.setHeaderVisible(true);
		String[] headers = { "From", "Date", "Length" };
		int[] widths = { 170, 150, 60 };
		for (int i = 0; i < headers.length; i++) {
			// Only the third column, Length, is right-aligned, so the m:ss values line up.
			TableColumn column = new TableColumn(myVoicemailList, i == 2 ? SWT.RIGHT : SWT.LEFT);
			column.setText(headers[i]);
			column.setWidth(widths[i]);
		}
		// Each selection change redraws the transcript and save button for the newly selected row.
		myVoicemailList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showVoicemail(getSelectedVoicemail());
			}
		});
		// The context menu acts on the selected row; with no selection, deleteCaller receives null
		// and returns without doing anything.
		Menu menu = new Menu(myVoicemailList);
		MenuItem delete = new MenuItem(menu, SWT.PUSH);
		delete.setText("Delete Voicemails from This Caller");
		delete.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteCaller(getSelectedVoicemail());
			}
		});
		myVoicemailList.setMenu(menu);

		Composite right = new Composite(form, SWT.NONE);
		right.setLayout(new GridLayout(1, false));
		Label label = new Label(right, SWT.NONE);
		label.setText("Transcript");
		myTranscript = new Text(right, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		myTranscript.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mySaveButton = new Button(right, SWT.PUSH);
		mySaveButton.setText("Save Voicemail...");
		mySaveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveSelected();
			}
		});
		// SashForm needs one weight per child and throws IllegalArgumentException when the counts
		// differ, so super.setupForm must add exactly one child. The three panes get 25, 40 and 35
		// parts of 100.
		form.setWeights(new int[] { 25, 40, 35 });
	}

	/**
	 * Worker thread: the devices and contacts stored in vm.sqlite, newest backup first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateWithPDB(PDB pdb) {
		myPDB = pdb;
		// pdb must be a PDBVM; any other PDB fails this cast with ClassCastException before any
		// device is loaded.
		myVM = (PDBVM) pdb;
		final HashMap devices = pdb.loadDeviceInfo();
		myPhoneBook = pdb.loadPhoneBook();
		ArrayList keys = new ArrayList(devices.keySet());
		// Sorts descending by datelong: the comparator puts b before a, so a device dated 200
		// precedes one dated 100. A device without a numeric datelong counts as 0 and sorts after
		// every positive date.
		Collections.sort(keys, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.compare(dateOf(devices.get(b)), dateOf(devices.get(a)));
			}
		});
		// Both shared fields are assigned only after sorting, and refreshAllFromPDB reads
		// sortedDevices to size and fill the device list.
		deviceInfoTable = devices;
		sortedDevices = keys;
	}

	@SuppressWarnings("rawtypes")
	private static long dateOf(Object info) {
		// Anything other than a Map, or a datelong that is missing or not a Number, yields 0.
		Object d = info instanceof Map ? ((Map) info).get("datelong") : null;
		return d instanceof Number ? ((Number) d).longValue() : 0;
	}

	/**
	 * The devices come from vm.sqlite (updateWithPDB), not from the filter.
	 */
	public void updateWithDeviceInfo(BackupFileFilter f) {
	}

	public void refreshAllFromPDB() {
		// There is nothing to refresh before setupForm has built the list or after the window is
		// disposed.
		if (myBackupsList == null || myBackupsList.isDisposed()) {
			return;
		}
		// Setting the item count and calling clearAll make the virtual list re-request every row
		// from the current sortedDevices.
		myBackupsList.setItemCount(sortedDevices.size());
		myBackupsList.clearAll();
		// An existing selection is left alone and its voicemails are not reloaded; only an empty
		// selection picks row 0, the newest device after updateWithPDB's sort.
		if (myBackupsList.getSelectionCount() == 0 && !sortedDevices.isEmpty()) {
			myBackupsList.select(0);
			selectLeftColumn(sortedDevices.get(0));
		}
	}

	protected void selectLeftColumn(Object deviceKey) {
		// A null key goes through to loadVoicemails, which clears the table and stops.
		loadVoicemails(deviceKey == null ? null : deviceKey.toString());
	}

	protected void unselectEverything() {
		super.unselectEverything();
		if (myVoicemailList != null && !myVoicemailList.isDisposed()) {
			myVoicemailList.removeAll();
		}
	}

	protected void showStartScreen() {
		showVoicemail(null);
	}

	/**
	 * Lists the voicemails of device did, newest first.
	 */
	private void loadVoicemails(String did) {
		// The list, table and transcript are cleared before the early return, so a null device or
		// a missing PDBVM leaves an empty view rather than the previous device's voicemails.
		myVoicemails = new ArrayList<PDBVM.VMMessage>();
		myVoicemailList.removeAll();
		showVoicemail(null);
		if (myVM == null || did == null) {
			return;
		}
		try {
			// No sorting happens here; rows follow the order in which the query delivers messages.
			myVM.queryFor(null, did, true, new PDB.I() {
				public void processMessage(PDB.Message m) {
					myVoicemails.add((PDBVM.VMMessage) m);
				}
			});
		} catch (PDBException e) {
			// After a failure, the messages gathered before it are still listed below.
			Main.dialogIt("Could not read the voicemails: " + e.getMessage(), "Voicemail", myWindow.getDisplay(), myWindow);
		} finally {
			// completeProcess runs whether the query succeeded or failed.
			myVM.completeProcess();
		}
		for (PDBVM.VMMessage m : myVoicemails) {
			TableItem item = new TableItem(myVoicemailList, SWT.NONE);
			// Length is shown as m:ss from the duration, e.g. 125 gives 2:05; a null date leaves
			// the Date cell empty.
			item.setText(new String[] { callerName(m),
					m.date == null ? "" : Util.getDateFormatDateTimeShort().format(m.date),
					String.format("%d:%02d", m.duration / 60, m.duration % 60) });
			// The row keeps its VMMessage, so the selection handlers never map table indices back
			// to the list.
			item.setData(m);
		}
	}

	/**
	 * The contact's name for the caller's number on that device, else the number itself.
	 */
	String callerName(PDBVM.VMMessage m) {
		if (m.name == null || m.name.isEmpty()) {
			return "Unknown Caller";
		}
		return contactNameFor(m.device, m.name);
	}

	private PDBVM.VMMessage getSelectedVoicemail() {
		TableItem[] selection = myVoicemailList.getSelection();
		// Null when nothing is selected; every caller checks for it or passes it on to
		// showVoicemail.
		return selection.length == 0 ? null : (PDBVM.VMMessage) selection[0].getData();
	}

	private void showVoicemail(PDBVM.VMMessage m) {
		if (myTranscript == null || myTranscript.isDisposed()) {
			return;
		}
		// Null clears the pane, while a voicemail without text shows (No transcript).
		myTranscript.setText(m == null ? "" : (m.message == null ? "(No transcript)" : m.message));
		mySaveButton.setEnabled(m != null);
	}

	private void saveSelected() {
		PDBVM.VMMessage m = getSelectedVoicemail();
		if (m == null) {
			return;
		}
		String folder = getSavePath();
		if (folder == null) {
			return;
		}
		// The wait cursor is reset in finally, even when saving fails.
		myWindow.setCursor(myWindow.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		try {
			File saved = saveVoicemail(m, new File(folder));
			Main.dialogIt("The voicemail was saved as\n" + saved, "Voicemail Saved", myWindow.getDisplay(), myWindow);
		} catch (IOException e) {
			// The FileNotFoundException from saveVoicemail is an IOException, so a missing audio
			// file lands here too.
			Main.dialogIt("The voicemail could not be saved: " + e.getMessage(), "Voicemail", myWindow.getDisplay(), myWindow);
		} finally {
			myWindow.setCursor(null);
		}
	}

	/**
	 * Copies the voicemail's audio (converted to MP3 when enabled) into folder as
	 * "<caller> <date>.<ext>" and returns the new file.
	 */
	File saveVoicemail(PDBVM.VMMessage m, File folder) throws IOException {
		String from = callerName(m);
		// getAudio receives the caller name; a null result, or a path that does not exist, aborts
		// before any file is created.
		String audio = m.getAudio(from);
		if (audio == null || !new File(audio).exists()) {
			throw new FileNotFoundException("the audio of this voicemail is missing");
		}
		// The time uses dots instead of colons, and a null date adds no suffix, leaving just the
		// caller as the name.
		String when = m.date == null ? "" : " " + new SimpleDateFormat("yyyy-MM-dd HH.mm").format(m.date);
		String base = sanitizeForFileName(from + when);
		// The extension is taken from the audio file, so the saved type is whatever getAudio
		// produced.
		String ext = "." + FilenameUtils.getExtension(audio);
		File dest = new File(folder, base + ext);
		// Never overwrites: if base.ext exists it tries base (2).ext, then base (3).ext, and so on
		// until a name is free.
		for (int i = 2; dest.exists(); i++) {
			dest = new File(folder, base + " (" + i + ")" + ext);
		}
		FileUtils.copyFile(new File(audio), dest);
		return dest;
	}

	private void deleteCaller(PDBVM.VMMessage m) {
		if (m == null) {
			return;
		}
		try {
			// m.device must parse as a decimal long for deleteThread; every voicemail from m.name
			// on that device is targeted.
			myVM.deleteThread(Long.parseLong(m.device), m.name);
		} catch (PDBException e) {
			Main.dialogIt("Could not delete: " + e.getMessage(), "Voicemail", myWindow.getDisplay(), myWindow);
		}
		// The list reloads even after a failed delete, so the table reflects whatever the database
		// now holds.
		loadVoicemails(m.device);
	}

	private void restoreDeleted() {
		if (myVM == null) {
			return;
		}
		try {
			// A failure shows a dialog, but the current device is still reloaded below.
			myVM.undeleteDeleted();
		} catch (PDBException e) {
			Main.dialogIt("Could not restore: " + e.getMessage(), "Voicemail", myWindow.getDisplay(), myWindow);
		}
		// By index: the rows of the virtual device list get their data only once painted.
		int index = myBackupsList.getSelectionIndex();
		if (index >= 0 && index < sortedDevices.size()) {
			selectLeftColumn(sortedDevices.get(index));
		}
	}
}
