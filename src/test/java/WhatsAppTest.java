/*
 * Builds a fake device backup holding WhatsApp's shared-container files, loads it into ScavengerUI
 * under the WHATSAPP kind, and checks both what is listed and what each save writes. setUp writes
 * the SQLite databases with db and packs them into an MBDB backup together with a preferences
 * plist and one photo. It then waits until three summaries are listed: two chats and one call
 * list. Tests reach those summaries through the filter, using the backup id stored on the first
 * backup list item. They drive saves either through the Save drop-down menu or directly through
 * setSaveParameters and doCustomSave, with date ranges given as Apple-epoch seconds that ms turns
 * into Unix milliseconds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dd.plist.NSDictionary;

/**
 * WHATSAPP: a backup with ChatStorage.sqlite (a chat with a photo, a group chat), ContactsV2.sqlite
 * and CallHistory.sqlite, listed and saved through DecipherChatUI.
 */
public class WhatsAppTest {
	static final String SHARED = DecipherChatFileFilter.WHATSAPP_SHARED_DOMAIN;
	static final String ALICE = "15550001111@s.whatsapp.net";
	/**
	 * Offset that ms adds to turn the Apple-epoch second counts in the REAL date columns into Unix
	 * milliseconds.
	 */
	static final long APPLE_EPOCH_MS = 978307200000L;

	Display display;
	File out;
	ScavengerFileFilter filter;
	ScavengerUI ui;

	/**
	 * Runs each statement against a fresh SQLite file and returns the whole file as bytes for
	 * TestBackups. The temp file is deleted first so the driver creates the database itself. The
	 * bytes are read only after try-with-resources has closed the connection, so every statement
	 * is in the file.
	 */
	static byte[] db(String... sql) throws Exception {
		File f = File.createTempFile("wadb", ".sqlite");
		f.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.executeUpdate(q);
			}
		}
		return Files.readAllBytes(f.toPath());
	}

	@BeforeEach
	void setUp() throws Exception {
		// Set before the UI loads, because summary(0..2) relies on a fixed order: Alice's chat,
		// Book Club, then the call list.
		Preferences.setPreferenceItem("convoSortMethod", "TOOLBAR_ALPHABETICAL");
		display = Display.getDefault();
		out = Files.createTempDirectory("wasaved").toFile();
		File parent = Files.createTempDirectory("wa").toFile();
		NSDictionary prefs = new NSDictionary();
		prefs.put("OwnJabberID", "15559990000@s.whatsapp.net");
		prefs.put("FullUserName", "Owner");
		// Chat 1 (Alice) holds message 1 at 700000000 (incoming text), message 2 at 700000100
		// (outgoing text) and message 3 at 700000200, the one ZWAMEDIAITEM refers to; its path
		// Media/... matches the photo stored under Message/. Chat 2 is a group whose message 4
		// names group member 1, Bob. Aggregate call 1 is an incoming, unmissed video call linked
		// to one 90-second call event created by ALICE, whom ContactsV2 names Alice Smith.
		TestBackups.mbdbBackup(new File(parent, "backup1"), "00008030-00AABBCCDDEEFF00", "WA Phone", TestBackups.files(
				SHARED, "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist", prefs.toXMLPropertyList(),
				SHARED, "Message/Media/" + ALICE + "/a/b/photo.jpg", ScavengerTest.jpeg(40, 30),
				SHARED, "ChatStorage.sqlite", db(
						"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER, ZCONTACTJID TEXT, ZPARTNERNAME TEXT, ZLASTMESSAGEDATE REAL, ZSESSIONTYPE INTEGER)",
						"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER, ZCHATSESSION INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZTEXT TEXT, ZFROMJID TEXT, ZMESSAGETYPE INTEGER, ZGROUPMEMBER INTEGER)",
						"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER, ZMESSAGE INTEGER, ZMEDIALOCALPATH TEXT, ZTHUMBNAILLOCALPATH TEXT, ZTITLE TEXT, ZMEDIAURL TEXT)",
						"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER, ZCHATSESSION INTEGER, ZMEMBERJID TEXT, ZCONTACTNAME TEXT)",
						"INSERT INTO ZWACHATSESSION VALUES (1, '" + ALICE + "', 'Alice', 700000300, 0), (2, '120363@g.us', 'Book Club', 700000500, 1)",
						"INSERT INTO ZWAMESSAGE VALUES (1, 1, 0, 700000000, 'Hi from Alice', NULL, 0, NULL), (2, 1, 1, 700000100, 'Hello Alice', NULL, 0, NULL),"
								+ " (3, 1, 0, 700000200, NULL, NULL, 1, NULL), (4, 2, 0, 700000400, 'Bob says hi', NULL, 0, 1), (5, 2, 1, 700000500, 'Welcome Bob', NULL, 0, NULL)",
						"INSERT INTO ZWAMEDIAITEM VALUES (1, 3, 'Media/" + ALICE + "/a/b/photo.jpg', NULL, NULL, NULL)",
						"INSERT INTO ZWAGROUPMEMBER VALUES (1, 2, '15550002222@s.whatsapp.net', 'Bob')"),
				SHARED, "ContactsV2.sqlite", db("CREATE TABLE ZWAADDRESSBOOKCONTACT (ZFULLNAME TEXT, ZWHATSAPPID TEXT)",
						"INSERT INTO ZWAADDRESSBOOKCONTACT VALUES ('Alice Smith', '" + ALICE + "')"),
				SHARED, "CallHistory.sqlite", db(
						"CREATE TABLE ZWAAGGREGATECALLEVENT (Z_PK INTEGER, ZINCOMING INTEGER, ZMISSED INTEGER, ZVIDEO INTEGER, ZFIRSTDATE REAL, ZLINKTOKEN TEXT)",
						"CREATE TABLE ZWACDCALLEVENT (Z_PK INTEGER, ZDATE REAL, ZDURATION REAL, ZGROUPCALLCREATORUSERJIDSTRING TEXT, ZGROUPJIDSTRING TEXT, Z1CALLEVENTS INTEGER)",
						"CREATE TABLE ZWACDCALLEVENTPARTICIPANT (Z1PARTICIPANTS INTEGER, ZJIDSTRING TEXT)",
						"INSERT INTO ZWAAGGREGATECALLEVENT VALUES (0, 0, 1, 0, 700000550, NULL), (1, 1, 0, 1, 700000600, NULL)", // 0: no participants
						"INSERT INTO ZWACDCALLEVENT VALUES (1, 700000600, 90, '" + ALICE + "', NULL, 1)",
						"INSERT INTO ZWACDCALLEVENTPARTICIPANT VALUES (1, '" + ALICE + "')")));
		filter = new DecipherChatFileFilter();
		ui = ScavengerTest.load(display, parent, filter, Kind.SoftwareKind.WHATSAPP, out);
		ScavengerTest.waitFor(display, () -> ui.mySummaryList.getItemCount() == 3);
	}

	@AfterEach
	void tearDown() {
		// Drains pending events before the shell is disposed, so runnables queued by the last test
		// step run while the widgets still exist.
		while (display.readAndDispatch()) {
		}
		ui.getShell().dispose();
	}

	DecipherChatSummary summary(int index) {
		// The only backup is item 0; its data is the id the filter indexes summaries by.
		return (DecipherChatSummary) filter.getSummaryItemsForDid((Long) ui.myBackupsList.getItem(0).getData()).get(index);
	}

	File backupFolder() {
		return new File(filter.getBackupPath((Long) ui.myBackupsList.getItem(0).getData()));
	}

	/** The Save drop-down item with this text, enabled as when the menu opens. */
	MenuItem saveMenuItem(String text) {
		// The drop-down menu hangs off the save button's data; sending SWT.Show runs its show
		// listeners, which set the enabled states.
		Menu menu = (Menu) ui.saveButton.getData();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		throw new AssertionError(text);
	}

	/** Waits for the n-th "Success!" dialog, the last thing a save does. */
	void waitForSuccess(int n) throws Exception {
		// Earlier Success! dialogs stay open, so shells are counted: a test's second save waits
		// for two.
		ScavengerTest.waitFor(display, () -> java.util.Arrays.stream(display.getShells()).filter(sh -> "Success!".equals(sh.getText())).count() >= n);
	}

	/** Unix ms of an Apple-epoch second. */
	static long ms(long appleSeconds) {
		// Example: ms(700000050) = 700000050000 + 978307200000 = 1678307250000.
		return appleSeconds * 1000 + APPLE_EPOCH_MS;
	}

	@Test
	void listsChatsAndCallsAndShowsMessages() throws Exception {
		assertEquals("Alice", summary(0).getTitle());
		assertEquals("Book Club", summary(1).getTitle());
		assertEquals("Alice Smith", summary(2).getTitle());
		assertTrue(summary(2) instanceof WhatsAppCallSummary);
		// Save All is reachable with only the backup selected
		assertTrue(ui.saveButton.getEnabled());
		assertTrue(saveMenuItem("Save all as HTML with Attachments").getEnabled());
		// No conversation is selected yet, so the single-conversation save is expected to be off.
		assertFalse(saveMenuItem("Save as PDF").getEnabled());

		ScavengerTest.selectSummary(display, ui, 1);
		ScavengerTest.waitFor(display, () -> {
			Browser b = ScavengerTest.find(ui.getShell(), Browser.class);
			return b != null && b.getUrl().contains("dechat");
		});
		String html = FileUtils.readFileToString(new File(new java.net.URI(ScavengerTest.find(ui.getShell(), Browser.class).getUrl())), StandardCharsets.UTF_8);
		// Bob comes from the ZWAGROUPMEMBER row that message 4 points to; the owner label comes
		// from the plist's OwnJabberID and FullUserName.
		assertTrue(html.contains("Bob says hi") && html.contains("Welcome Bob") && html.contains("Bob"));
		assertTrue(html.contains("Owner (15559990000)"));

		// the call database gone from the backup: the moved-or-deleted page
		new File(backupFolder(), MBDB.Record.getBackupLocation(SHARED, "CallHistory.sqlite")).delete();
		File page = summary(2).generateHTML(File.createTempFile("calls", ".html"), false, null, false, backupFolder(), null);
		assertTrue(FileUtils.readFileToString(page, StandardCharsets.UTF_8).contains("has been moved or deleted"));
	}

	@Test
	void savesHtmlFolderWithAttachment() throws Exception {
		ScavengerTest.selectSummary(display, ui, 0);
		// Saving needs both the enabled button and the loaded chat page, so both are awaited.
		ScavengerTest.waitFor(display, () -> ui.saveButton.getEnabled() && ScavengerTest.find(ui.getShell(), Browser.class).getUrl().contains("dechat"));
		saveMenuItem("Save as HTML with Attachments").notifyListeners(SWT.Selection, new Event());
		File page = new File(out, "Alice.html");
		waitForSuccess(1);
		String html = FileUtils.readFileToString(page, StandardCharsets.UTF_8);
		assertTrue(html.contains("Hi from Alice") && html.contains("src=\"photo.jpg\"") && new File(out, "photo.jpg").isFile());

		// the date-range picker hands its dates on the same way
		summary(0).setSaveParameters(DecipherChatSummary.DCSaveType.HTML, ms(700000050), ms(700000300));
		// A null event is passed; the save is driven by the parameters set just above.
		ui.saveIt.handleEvent(null);
		// Alice.html is taken by the first save, so the next free name, Alice2.html, is expected.
		File second = new File(out, "Alice2.html");
		waitForSuccess(2);
		html = FileUtils.readFileToString(second, StandardCharsets.UTF_8);
		// The range 700000050 to 700000300 drops message 1 (700000000) and keeps message 2
		// (700000100).
		assertTrue(html.contains("Hello Alice") && !html.contains("Hi from Alice"));

		// a save that fails (a CSV onto the folder) still closes its Formatting dialog
		summary(0).setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
		ui.saveIt.handleEvent(null);
		ScavengerTest.waitFor(display, () -> java.util.Arrays.stream(display.getShells()).noneMatch(sh -> "Formatting".equals(sh.getText())));
	}

	@Test
	void savesPdf() throws Exception {
		DecipherChatSummary alice = summary(0);
		alice.setSaveParameters(DecipherChatSummary.DCSaveType.PDF, ms(700000050), ms(700000300));
		File pdf = new File(out, alice.getDefaultSaveName());
		assertTrue(alice.doCustomSave(pdf.getPath(), null, true, backupFolder(), null));
		// Extracts the PDF's text with the pdftotext tool; "-" sends it to standard output.
		String text = PdfExportTest.run("pdftotext", pdf.getPath(), "-");
		assertTrue(text.contains("Hello Alice") && !text.contains("Hi from Alice"), text);
		// The count 2 covers messages 2 and 3, the only ones in the range.
		assertTrue(text.contains("Trial version") && text.contains("Messages: 2"), text);
		// The one picture is the photo of message 3.
		assertEquals(1, DigWizard.pictures(pdf));
	}

	@Test
	void savesCsvOfChatAndCalls() throws Exception {
		DecipherChatSummary alice = summary(0);
		alice.setSaveParameters(DecipherChatSummary.DCSaveType.CSV, ms(700000050), ms(700000300));
		File csv = new File(out, alice.getDefaultSaveName());
		assertTrue(alice.doCustomSave(csv.getPath(), null, false, backupFolder(), null));
		String text = FileUtils.readFileToString(csv, StandardCharsets.UTF_8);
		// A UTF-8 byte order mark comes before the header row.
		assertTrue(text.startsWith("\ufeffdate,incoming/outgoing,sender,message"));
		// Rows end with CRLF; after trim, the header plus messages 2 and 3 give 3 lines.
		assertEquals(3, text.trim().split("\r\n").length);
		assertTrue(text.contains(",outgoing,Owner (15559990000),Hello Alice,"));

		DecipherChatSummary calls = summary(2);
		calls.setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
		File callCsv = new File(out, "calls.csv");
		assertTrue(calls.doCustomSave(callCsv.getPath(), null, false, backupFolder(), null));
		// The 90-second ZDURATION reads as 1 minute 30 seconds, and the creator is named from
		// ContactsV2 with the JID in brackets.
		assertTrue(FileUtils.readFileToString(callCsv, StandardCharsets.UTF_8).contains("Video Call Initiated By Alice Smith (" + ALICE + ") Lasting 1 minute 30 seconds"));
	}

	@Test
	void saveAllWritesOneFilePerConversation() throws Exception {
		saveMenuItem("Save all as CSV").notifyListeners(SWT.Selection, new Event());
		waitForSuccess(1);
		// One CSV per summary: Alice's chat, Book Club and the call list.
		assertEquals(3, out.list().length);
		// A name joins the title, WhatsApp and the chat JID; the call list adds Calls.
		assertTrue(new File(out, "Book Club WhatsApp 120363@g.us.csv").isFile());
		assertTrue(new File(out, "Alice Smith WhatsApp Calls " + ALICE + ".csv").isFile());
	}

	@Test
	void saveAllThatFailsClosesItsDialogAndClaimsNoSuccess() throws Exception {
		// the chosen folder is gone: the error ends the save
		FileUtils.deleteDirectory(out);
		assertFalse(saveAllAsCsv().contains("Success!"));
		// the backup is gone: the user is told so, and nothing else
		out.mkdirs();
		FileUtils.deleteDirectory(backupFolder());
		java.util.List<String> dialogs = saveAllAsCsv();
		assertTrue(dialogs.contains("Cannot Save") && !dialogs.contains("Success!"), dialogs.toString());
	}

	/** Saves all as CSV until the "Save All" dialog closes; the titles of the windows then open. */
	java.util.List<String> saveAllAsCsv() throws Exception {
		saveMenuItem("Save all as CSV").notifyListeners(SWT.Selection, new Event());
		// The Save All dialog closes whether the save succeeds or fails, so the wait is on its
		// closing and not on Success!.
		ScavengerTest.waitFor(display, () -> java.util.Arrays.stream(display.getShells()).noneMatch(sh -> "Save All".equals(sh.getText())));
		// Titles of all shells still open, including dialogs left over from earlier steps of the
		// same test.
		return java.util.Arrays.stream(display.getShells()).map(sh -> sh.getText()).toList();
	}
}
