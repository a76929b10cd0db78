/*
 * Builds two backups of one phone a day apart, the later one missing one message, loads both once
 * for the whole class, and drives the resulting window through conversations, search, calendar and
 * deleted-message recovery. importBackups switches the software kind, points the cbLocations
 * preference at the temporary folder and hands the filled PDB to the Splitter before any test
 * runs; did is then the device key whose UDID matches. The tests share that window, so
 * closeDialogs disposes every other shell after each test, and pump() runs the event loop until a
 * condition holds or 20 s pass.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.vafada.swtcalendar.SWTCalendar;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * TEXTMESSAGE window (issue 12): the import issue's backup and a later backup of the same phone
 * from which one message was deleted go through BackupLoader into PDB and then into Splitter, as
 * Main joins them; the conversations, the search, the calendar and the recovery run from there.
 */
public class TextMessageTest {
	/**
	 * Both backups carry this UDID, so the loader joins them under one device key.
	 */
	private static final String UDID = "5120000000000000000000000000000000000012";
	/**
	 * This text is spliced into SQL as a quoted literal, so it must not contain a single quote.
	 */
	private static final String GONE = "Yes, here.";
	private static Display display;
	private static Splitter window;
	private static String did;

	@BeforeAll
	static void importBackups() throws Exception {
		Kind.softwareKind = Kind.SoftwareKind.TEXTMESSAGE;
		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		File backups = Files.createTempDirectory("tmbackups").toFile();
		File first = SmsBackups.smsBackup(new File(backups, "first"), UDID);
		// The first backup is dated one day (86 400 000 ms) back, so the later one, written with
		// the current date, is the newer.
		setBackupDate(first, new Date(System.currentTimeMillis() - 86400000L));
		laterBackupWithout(new File(backups, "later"), GONE);
		PDB pdb = new PDB();
		// The preference names the parent folder, so the loader finds both backups inside it.
		Preferences.setPreferenceItem("cbLocations", new ArrayList<String>(List.of(backups.getPath())));
		LoadingDialog dialog = new LoadingDialog(display);
		new BackupLoader(dialog).loadBackups(pdb);
		// Only the loader's window is disposed; the PDB it filled stays in use.
		dialog.myWindow.dispose();
		window = new Splitter(display);
		window.updateWithPDB(pdb);
		window.refreshAllFromPDB();
		window.show();
		// did stays null if no device key matches; the first test asserts it is set.
		for (Object key : window.sortedDevices) {
			if (UDID.equals(window.getUDID(key))) {
				did = (String) key;
			}
		}
	}

	@AfterAll
	static void close() {
		Preferences.clearPreferenceItem("cbLocations");
		window.getShell().dispose();
	}

	@AfterEach
	void closeDialogs() {
		for (Shell s : display.getShells()) {
			if (s != window.getShell()) {
				s.dispose();
			}
		}
	}

	/** The later backup: the same phone a day on, with one message deleted (left in the free space), and an old one deleted twice. */
	private static void laterBackupWithout(File dir, String text) throws Exception {
		// Starts from a full copy of the same fixture, edits its messages database in a scratch
		// folder, then rewrites the backup with the edited file.
		File b = SmsBackups.smsBackup(dir, UDID);
		File tmp = Files.createTempDirectory("later").toFile();
		File db = new File(tmp, "sms.db");
		FileUtils.copyFile(blob(b, "HomeDomain", "Library/SMS/sms.db"), db);
		// The WAL is copied beside the database so SQLite sees the messages that live only in it.
		FileUtils.copyFile(blob(b, "HomeDomain", "Library/SMS/sms.db-wal"), new File(tmp, "sms.db-wal"));
		// With secure_delete off, deleted rows stay in free pages; the join rows are removed
		// before the message because their subquery finds it by text; the TRUNCATE checkpoint
		// folds the WAL into the file and journal_mode=DELETE leaves a single file to copy.
		SmsBackups.sql(db, "PRAGMA secure_delete=OFF",
				// the same message twice with a date before 2006, both deleted
				"INSERT INTO message(guid, text, handle_id, service, date) VALUES('OLD-GUID-1', 'Zebra crossing, long ago', 1, 'SMS', 1), ('OLD-GUID-2', 'Zebra crossing, long ago', 1, 'SMS', 1)",
				"DELETE FROM message WHERE guid LIKE 'OLD-GUID-%'",
				"DELETE FROM chat_message_join WHERE message_id IN (SELECT ROWID FROM message WHERE text = '" + text + "')",
				"DELETE FROM message WHERE text = '" + text + "'", "PRAGMA wal_checkpoint(TRUNCATE)", "PRAGMA journal_mode=DELETE");
		// The rewritten Manifest.mbdb lists no WAL, so the old WAL blob left in the folder is no
		// longer part of the backup.
		TestBackups.mbdbBackup(dir, UDID, "Sms Phone", TestBackups.files(
				"HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(db.toPath()),
				"HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", bytes(b, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb"),
				"HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", bytes(b, "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb"),
				"MediaDomain", SmsBackups.ATTACHMENT, bytes(b, "MediaDomain", SmsBackups.ATTACHMENT)));
	}

	/**
	 * Blobs live under MBDB.Record.getBackupLocation, the name mbdbBackup wrote them under.
	 */
	private static File blob(File backup, String domain, String path) {
		return new File(backup, MBDB.Record.getBackupLocation(domain, path));
	}

	private static byte[] bytes(File backup, String domain, String path) throws Exception {
		return Files.readAllBytes(blob(backup, domain, path).toPath());
	}

	private static void setBackupDate(File backup, Date when) throws Exception {
		File plist = new File(backup, "Info.plist");
		NSDictionary info = (NSDictionary) PropertyListParser.parse(plist);
		info.put("Last Backup Date", when);
		PropertyListParser.saveAsXML(info, plist);
	}

	/**
	 * Returns as soon as the condition holds; otherwise dispatches one event or sleeps until a 50
	 * ms timer wakes the display, and fails once 20 s have passed.
	 */
	private static void pump(BooleanSupplier until) {
		long end = System.currentTimeMillis() + 20000;
		while (!until.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	/**
	 * Returns the first match in depth-first order, or null; a matching subtree is searched a
	 * second time to return its result.
	 */
	private static <T> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Composite && find((Composite) c, type) != null) {
				return find((Composite) c, type);
			}
		}
		return null;
	}

	/**
	 * A null text is read as empty so pump conditions can call contains before the page is filled.
	 */
	private static String text(Browser b) {
		String t = b.getText();
		return t == null ? "" : t;
	}

	private static void selectDevice() {
		// The row's text is read first, as when the row is shown, then the selection is set and
		// Selection is sent by hand, since setSelection fires no event.
		int row = window.sortedDevices.indexOf(did);
		window.myBackupsList.getItem(row).getText(); // as when the row is shown
		window.myBackupsList.setSelection(row);
		window.myBackupsList.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Both conversations of the device are listed, and the message missing from the later backup
	 * still appears because the older backup holds it.
	 */
	@Test
	public void showsConversationsAndMessagesOfTheImportedBackups() throws Exception {
		assertNotNull(did);
		selectDevice();
		Table convos = window.myConversationList;
		assertEquals(2, convos.getItemCount());
		List<String> rows = new ArrayList<String>();
		for (TableItem item : convos.getItems()) {
			rows.add(item.getText());
		}
		// newest conversation first (the group has the WAL's message), names from the address book
		assertTrue(rows.get(0).startsWith(SmsBackups.CAROL + ", " + SmsBackups.BOB), rows.toString());
		assertTrue(rows.get(1).startsWith("Alice Archer"), rows.toString());

		// Selecting the second row writes that conversation as HTML into myConversationFile.
		convos.setSelection(1);
		convos.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		String page = FileUtils.readFileToString(window.myConversationFile, "UTF-8");
		// If GONE were missing its index would be -1 and the comparison would fail, so this also
		// proves it is present.
		assertTrue(page.indexOf("Hi, are you there?") < page.indexOf(GONE), page);
		assertTrue(page.contains("<img class=\"att\" src=\"file:"), page);
		assertTrue(page.contains("Alice Archer"), page);
	}

	@Test
	public void searchFindsAWordAndRendersItsHits() {
		// Results render into the Browser as they come, so the test pumps until the removed
		// message appears; each hit links as dtmconvo: followed by the device key.
		Shell dlg = window.openSearchDialog("here");
		Browser results = find(dlg, Browser.class);
		pump(() -> text(results).contains(GONE));
		assertTrue(text(results).contains("dtmconvo:" + did + "/"), text(results));
		// trial: the device filter lists activated devices only
		assertEquals(0, find(dlg, Combo.class).getItemCount());
	}

	@Test
	public void searchFiltersAndRejectsBadQueries() throws Exception {
		MessagesDict.dtmReindexSearchTables(); // as the dialogs do before each search
		List<String> alice = List.of("5550100001");
		// A filter on the first contact's number with outgoing direction gives the one hit,
		// incoming gives none, and a filter naming another handle gives none.
		assertEquals(1, MessagesDict.textSearch("here", -1, -1, did, alice, MessagesDict.FilterDirectionKind.OUTGOING_ONLY, true).size());
		assertEquals(0, MessagesDict.textSearch("here", -1, -1, did, alice, MessagesDict.FilterDirectionKind.INCOMING_ONLY, true).size());
		assertEquals(0, MessagesDict.textSearch("here", -1, -1, did, List.of("bob@"), MessagesDict.FilterDirectionKind.BOTH, true).size());
		// sent is the message time in ms from Apple-epoch seconds; a range starting and ending at
		// it includes the hit while one starting 1000 ms later excludes it, and -1 leaves a bound
		// open.
		long sent = PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 100).getTime();
		assertEquals(1, MessagesDict.textSearch("here", sent, sent, did, null, MessagesDict.FilterDirectionKind.BOTH, true).size());
		assertEquals(0, MessagesDict.textSearch("here", sent + 1000, -1, did, null, MessagesDict.FilterDirectionKind.BOTH, true).size());
		// An unbalanced quote is rejected with InvalidSearchQueryException.
		assertThrows(MessagesDict.InvalidSearchQueryException.class,
				() -> MessagesDict.textSearch("\"here", -1, -1, null, null, MessagesDict.FilterDirectionKind.BOTH, true));

		// an empty query searches nothing and gives advice
		Shell dlg = window.openSearchDialog("  ");
		pump(() -> labelText(dlg).contains("Your search text is empty."));
	}

	/**
	 * Only direct Label children are read, not nested ones.
	 */
	private static String labelText(Composite c) {
		StringBuilder sb = new StringBuilder();
		for (Control child : c.getChildren()) {
			if (child instanceof Label) {
				sb.append(((Label) child).getText());
			}
		}
		return sb.toString();
	}

	@Test
	public void calendarShowsTheMessagesOfTheChosenDay() {
		// Setting the calendar to the sample message's day makes the dialog list that day's
		// messages, including the deleted one and a group message.
		Shell dlg = window.openCalendarSearch();
		Browser results = find(dlg, Browser.class);
		Calendar day = Calendar.getInstance();
		day.setTime(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 100));
		find(dlg, SWTCalendar.class).setCalendar(day);
		pump(() -> text(results).contains(GONE));
		assertTrue(text(results).contains("Group hello"), text(results));
		assertTrue(labelText(dlg).startsWith("Messages on "), labelText(dlg));
	}

	/**
	 * Runs recovery for the selected device with the false option and waits for a shell with the
	 * localized recovery title; only one that already holds a Table counts.
	 */
	private static Table openRecovered() {
		selectDevice();
		window.recoverDeletedMessages(false);
		String title = Resources.getLocalizedStringsBundle().getString("RECOVER_DELETED_TITLE");
		Shell[] recovered = new Shell[1];
		pump(() -> {
			for (Shell s : display.getShells()) {
				if (title.equals(s.getText()) && find(s, Table.class) != null) {
					recovered[0] = s;
				}
			}
			return recovered[0] != null;
		});
		return find(recovered[0], Table.class);
	}

	@Test
	public void recoveryListsTheDeletedMessage() {
		Table messages = openRecovered();
		List<String> rows = new ArrayList<String>();
		for (TableItem item : messages.getItems()) {
			rows.add(item.getText(0) + "|" + item.getText(3));
		}
		// trial: five characters and the upgrade hint
		assertTrue(rows.contains("Alice Archer|Yes,  ... To see the rest of this message, upgrade to the full version of Decipher TextMessage."),
				rows.toString());
		// the message deleted twice with an out-of-range date is listed once
		assertEquals(1, rows.stream().filter(r -> r.startsWith("Alice Archer|Zebra")).count(), rows.toString());
	}

	@Test
	public void recoveredRowsKeepTheirChecksWhenSortedAndCopyAsCsv() {
		Table messages = openRecovered();
		// the older row, which the sort by date (oldest first) moves to the top
		int older = messages.getItemCount() - 1;
		messages.getItem(older).setChecked(true);
		String checked = messages.getItem(older).getText(3);
		// Sending Selection to the date column header sorts the rows; each row must then be
		// checked exactly when its message text equals the checked one.
		messages.getColumn(2).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		for (TableItem item : messages.getItems()) {
			assertEquals(item.getText(3).equals(checked), item.getChecked(), item.getText(3));
		}
		// The Copy button is a sibling of the table under the same parent.
		for (Control c : messages.getParent().getChildren()) {
			if (c instanceof Button && ((Button) c).getText().startsWith("Copy")) {
				c.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				break;
			}
		}
		Clipboard cb = new Clipboard(display);
		String csv = (String) cb.getContents(TextTransfer.getInstance());
		cb.dispose();
		assertTrue(csv.startsWith("Contact,Sent/Received,Date,Message\n"), csv);
		// The checked row appears in the CSV as its quoted message text ending a line.
		assertTrue(csv.contains(",\"" + checked + "\"\n"), csv);
	}
}
