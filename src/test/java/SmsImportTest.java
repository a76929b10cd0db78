/*
 * Runs the TEXTMESSAGE import end to end and checks what PDB returns afterwards. importBackup
 * builds and loads one backup into a static PDB that every test shares, and two tests rely on that
 * first import of UDID. Other tests build their own backups under distinct UDIDs, so their devices
 * stay apart. load follows the startup path through the cbSingleBak preference, LoadingDialog and
 * BackupLoader, then drains the display queue and returns the dialog's log text. thread collects
 * PDB.Message rows through a callback. The Mac test points user.home at a temp directory and calls
 * the two Mac readers directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

/**
 * TEXTMESSAGE import (issue 11): a backup goes through BackupLoader into PDB and the native
 * library, and comes back through PDB's queries.
 */
public class SmsImportTest {
	private static final String UDID = "5115000000000000000000000000000000000011";
	/**
	 * The tests count the entries in this directory to check that a reload copies no attachment
	 * twice.
	 */
	private static final File APP_DIR = TestBackups.APP_DIR; // before PDB loads
	private static Display display;
	private static File backups;
	private static PDB pdb;
	/**
	 * This holds the dialog text from the first import, which importsMessagesContactsAndAttachment
	 * checks for the finish line.
	 */
	private static String log;

	@BeforeAll
	static void importBackup() throws Exception {
		// The software kind is set before the Display, PDB and any dialog are created.
		Kind.softwareKind = Kind.SoftwareKind.TEXTMESSAGE;
		display = Display.getDefault();
		backups = Files.createTempDirectory("smsbackups").toFile();
		SmsBackups.smsBackup(new File(backups, UDID), UDID);
		pdb = new PDB();
		log = load(new File(backups, UDID), false);
	}

	@AfterAll
	static void close() {
		// load leaves this preference set, so it is cleared for the test classes that run later.
		Preferences.clearPreferenceItem("cbSingleBak");
	}

	/** Main's start path for one backup: the loading dialog, BackupLoader, PDB as the filter. */
	private static String load(File backup, boolean closedDialog) throws Exception {
		// With closedDialog set, the window is disposed before BackupLoader runs, and no log text
		// is read afterwards.
		LoadingDialog dialog = new LoadingDialog(display);
		if (closedDialog) {
			dialog.myWindow.dispose();
		}
		// BackupLoader takes the backup to load from this one-path preference.
		Preferences.setPreferenceItem("cbSingleBak", new ArrayList<String>(List.of(backup.getPath())));
		new BackupLoader(dialog).loadBackups(pdb);
		// This drains pending UI events, so text posted to the dialog is in place before it is
		// read.
		while (display.readAndDispatch()) {
		}
		String text = "";
		if (!closedDialog) {
			// If the window has several Text children, the last one's text is returned.
			for (Control c : dialog.myWindow.getChildren()) {
				if (c instanceof Text) {
					text = ((Text) c).getText();
				}
			}
			dialog.myWindow.dispose();
		}
		return text;
	}

	/**
	 * Returns -1 when no device has this udid, and newerSmsDbIsNotImported relies on that.
	 */
	private static long did(String udid) {
		for (Object d : pdb.loadDeviceInfo().values()) {
			if (udid.equals(((Map) d).get("udid"))) {
				return (Long) ((Map) d).get("did");
			}
		}
		return -1;
	}

	private static List<PDB.Message> thread(String name, long did, boolean newestFirst) throws PDBException {
		List<PDB.Message> msgs = new ArrayList<PDB.Message>();
		// For a null name the did is not passed either. The tests use the size of that result only
		// as a total to compare before and after a reload.
		pdb.queryFor(name, name == null ? null : String.valueOf(did), newestFirst, msgs::add);
		pdb.completeProcess();
		return msgs;
	}

	@Test
	public void importsMessagesContactsAndAttachment() throws Exception {
		assertTrue(log.contains("Finished reading the backup."), log);
		long did = did(UDID);
		assertTrue(did > 0);
		assertEquals("Sms Phone", ((Map) pdb.loadDeviceInfo().get(String.valueOf(did))).get("name"));

		// The phone book is keyed by the number followed by the did.
		PDB.AddressBookEntry alice = (PDB.AddressBookEntry) pdb.loadPhoneBook().get(SmsBackups.ALICE + did);
		assertEquals("Alice Archer", alice.name);
		assertArrayEquals(SmsBackups.png(), alice.img);

		List<PDB.Message> one = thread(SmsBackups.ALICE, did, false);
		// Messages come oldest first. Message 2 is absent because it was deleted, and message 5
		// carries the replacement character.
		assertEquals(List.of("Hi, are you there?", "Yes, here.", "\uFFFC"), one.stream().map(m -> m.message).toList());
		// incoming is the opposite of is_from_me for messages 1, 3 and 5, which have is_from_me 0,
		// 1 and 0.
		assertEquals(List.of(true, false, true), one.stream().map(m -> m.incoming).toList());
		assertEquals(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 100), one.get(1).date);
		// The attachment is copied into APP_DIR as attach*.png with unchanged bytes.
		File pic = new File(one.get(2).picture);
		assertEquals(APP_DIR.getAbsoluteFile(), pic.getParentFile().getAbsoluteFile());
		assertTrue(pic.getName().startsWith("attach") && pic.getName().endsWith(".png"), pic.getName());
		assertArrayEquals(SmsBackups.png(), Files.readAllBytes(pic.toPath()));

		// the group, newest first: the WAL's message, then Bob's (dated in nanoseconds)
		List<PDB.Message> group = thread(SmsBackups.GROUP, did, true);
		assertEquals(List.of(SmsBackups.NEWEST, "Group hello"), group.stream().map(m -> m.message).toList());
		// NEWEST has is_from_me 1, so it has no chat_sender. Message 4 has handle 2, so its sender
		// is BOB.
		assertNull(group.get(0).chat_sender);
		assertEquals(SmsBackups.BOB, group.get(1).chat_sender);
		// The nanosecond date of message 4 must come out equal to T0 + 200 seconds.
		assertEquals(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 200), group.get(1).date);
		assertEquals("Alice Archer", MessagesDict.lookupNameForContact(String.valueOf(did), SmsBackups.ALICE, true));
	}

	@Test
	public void readingTheBackupAgainAddsNothing() throws Exception {
		long did = did(UDID);
		// Counts taken before the reload: a second load of the same backup must add neither rows
		// nor files.
		int messages = thread(null, did, true).size();
		int files = APP_DIR.list().length;
		load(new File(backups, UDID), false);
		assertEquals(messages, thread(null, did, true).size());
		assertEquals(files, APP_DIR.list().length);
	}

	@Test
	public void aMissingAttachmentIsReplacedOnceABackupHasItsFile() throws Exception {
		// Two backup directories ("a" without the attachment's file, "b" with it) share one udid,
		// so both loads go to the same device.
		String udid = "5115000000000000000000000000000000000013";
		load(SmsBackups.smsBackup(new File(backups, udid + "a"), udid, false), false);
		long did = did(udid);
		// Newest first, so get(0) is message 5, dated T0 + 300.
		String placeholder = thread(SmsBackups.ALICE, did, true).get(0).picture;
		assertEquals("dtm_missing_file_placeholder.png", new File(placeholder).getName());
		// Loading the backup that has the file must replace the placeholder with a real copy.
		load(SmsBackups.smsBackup(new File(backups, udid + "b"), udid, true), false);
		File pic = new File(thread(SmsBackups.ALICE, did, true).get(0).picture);
		assertTrue(pic.getName().startsWith("attach"), pic.getName());
		assertArrayEquals(SmsBackups.png(), Files.readAllBytes(pic.toPath()));
	}

	@Test
	public void takesTheTextFromAttributedBody() throws Exception {
		// The é checks that multibyte UTF-8 survives the decoding.
		String udid = "5115000000000000000000000000000000000014", text = "Only in the attributedBody, caf\u00e9";
		byte[] body = SmsBackups.attributedBody(text);
		// the second one is cut short: it does not decode, and the import goes on
		load(SmsBackups.smsBackup(new File(backups, udid), udid, true, body, Arrays.copyOf(body, body.length - 5)), false);
		long did = did(udid);
		List<PDB.Message> one = thread(SmsBackups.ALICE, did, false);
		// Five messages: 1, 3 and 5, then 7 with the decoded text and 8, whose cut-short body
		// leaves the text null.
		assertEquals(5, one.size());
		assertEquals(text, one.get(3).message);
		assertNull(one.get(4).message);
		// Reindexing comes before textSearch, so message 7's text can be found, and it is the only
		// match.
		MessagesDict.dtmReindexSearchTables();
		assertEquals(List.of(text), MessagesDict.textSearch("attributedBody", -1, -1, String.valueOf(did), null,
				MessagesDict.FilterDirectionKind.BOTH, true).stream().map(r -> r.text).toList());
	}

	/** Issue 28: an sms.db of iOS 4, and of iOS 5 with iMessages, imported twice. */
	@Test
	public void importsTheSmsDbOfIos4And5Once() throws Exception {
		for (int ios = 4; ios <= 5; ios++) {
			// The two runs differ only in the udid's last digit and the madrid layout.
			String udid = "511500000000000000000000000000000000002" + ios;
			// files gets a one-element array, so the backup holds sms.db without a WAL.
			File backup = TestBackups.mbdbBackup(new File(backups, udid), udid, "Old Phone", SmsBackups.files(SmsBackups.oldSmsDb(ios == 5), true));
			load(backup, true);
			long did = did(udid);
			List<PDB.Message> alice = thread(SmsBackups.ALICE, did, false), group = thread(SmsBackups.GROUP, did, false);
			assertEquals(List.of("Old hello", "Old reply"), alice.stream().map(m -> m.message).toList());
			assertEquals(List.of(true, false), alice.stream().map(m -> m.incoming).toList());
			// "Old reply" is stored in Unix seconds at unix + 200, and it must come back as T0 +
			// 200 Apple-epoch seconds.
			assertEquals(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 200), alice.get(1).date);
			assertEquals(List.of("Old group hello"), group.stream().map(m -> m.message).toList());
			assertEquals(SmsBackups.CAROL, group.get(0).chat_sender);
			List<PDB.Message> bob = thread(SmsBackups.BOB, did, false);
			// On iOS 4 BOB has no one-to-one messages, so his thread is empty.
			assertEquals(ios == 5 ? List.of("iMessage in", "iMessage out") : List.of(), bob.stream().map(m -> m.message).toList());
			if (ios == 5) {
				assertEquals(List.of(true, false), bob.stream().map(m -> m.incoming).toList());
				assertEquals(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 500), bob.get(1).date);
			}
			int messages = thread(null, did, true).size();
			// Reloading the same backup must leave the message total unchanged.
			load(backup, true);
			assertEquals(messages, thread(null, did, true).size());
		}
	}

	@Test
	public void newerSmsDbIsNotImported() throws Exception {
		String udid = "5115000000000000000000000000000000000012";
		File backup = SmsBackups.smsBackup(new File(backups, udid), udid);
		// The stored sms.db is changed in place, at its MBDB backup location inside the backup
		// directory.
		SmsBackups.sql(new File(backup, MBDB.Record.getBackupLocation("HomeDomain", "Library/SMS/sms.db")),
				"UPDATE _SqliteDatabaseProperties SET value = '99000' WHERE key = '_ClientVersion'");
		load(backup, true);
		// A refused sms.db creates no device, so did returns -1.
		assertEquals(-1, did(udid));
	}

	@Test
	public void recoversTheDeletedMessageFromTheArchivedSmsDb() {
		long did = did(UDID);
		// The progress callbacks do nothing. found[0] holds the recovered messages, and those
		// still present in the main log are filtered out.
		ArrayList[] found = pdb.getLostMessagesForDevice(String.valueOf(did), new PDB.LostMessageProgress() {
			public void progressTotal(int total) {
			}

			public void progressSelection(int current) {
			}
		}, true);
		List<PDB.RecoveredMessage> lost = new ArrayList<PDB.RecoveredMessage>();
		for (Object o : found[0]) {
			if (!((PDB.RecoveredMessage) o).inMainLog) {
				lost.add((PDB.RecoveredMessage) o);
			}
		}
		assertEquals(1, lost.size(), lost.toString());
		PDB.RecoveredMessage m = lost.get(0);
		assertEquals(SmsBackups.DELETED, m.message);
		assertEquals(SmsBackups.ALICE, m.name);
		assertTrue(m.incoming);
		// realDate is the raw Apple-epoch value of message 2, T0 + 50.
		assertEquals(SmsBackups.T0 + 50, m.realDate);
	}

	/**
	 * A Mac (issue 22): user.home holds Library/Messages with chat.db (its WAL beside it, one of
	 * its two attachments on disk) and a saved conversation with Dave (first two messages without text
	 * or time); the two imports run as BackupLoader runs them, twice.
	 */
	@Test
	public void importsThisMacsMessagesAndArchiveOnce() throws Exception {
		// This directory becomes user.home, so the Mac readers look under it.
		File home = Files.createTempDirectory("machome").toFile(), messages = new File(home, "Library/Messages");
		String onDisk = "Library/Messages/Attachments/ab/01/8E5A1C3B-0001/IMG_0001.png";
		// Of the two attachments of message 5, only the first is written to disk below, and the
		// second must show the placeholder.
		byte[][] chat = SmsBackups.smsDb(new byte[0][], onDisk, "Library/Messages/Attachments/ab/02/8E5A1C3B-0002/IMG_0002.png");
		FileUtils.writeByteArrayToFile(new File(messages, "chat.db"), chat[0]);
		FileUtils.writeByteArrayToFile(new File(messages, "chat.db-wal"), chat[1]);
		FileUtils.writeByteArrayToFile(new File(home, onDisk), SmsBackups.png());
		String dave = "dave@example.com";
		ichat(new File(messages, "Archive/2023-05-06/" + dave + " on 2023-05-06.ichat"), dave, "From the archive", "Sent from the Mac");
		String userHome = System.getProperty("user.home");
		// Changed before both passes and restored in finally, even if a reader throws.
		System.setProperty("user.home", home.getPath());
		String[] counts = new String[2];
		try {
			// Two passes, so the counts can show that the second pass adds neither messages nor
			// files.
			for (int i = 0; i < 2; i++) {
				LoadingDialog dialog = new LoadingDialog(display);
				MessagesDict.readMessagesOSX(dialog);
				MessagesDict.readMessagesMacArchives(dialog);
				while (display.readAndDispatch()) {
				}
				dialog.myWindow.dispose();
				// The Mac readers file everything under the device udid "MACOS-MESSAGES".
				counts[i] = thread(null, did("MACOS-MESSAGES"), true).size() + " messages, " + APP_DIR.list().length + " files";
			}
		} finally {
			System.setProperty("user.home", userHome);
		}
		assertArrayEquals(chat[1], Files.readAllBytes(new File(messages, "chat.db-wal").toPath())); // a copy was read
		long did = did("MACOS-MESSAGES");
		assertEquals("Mac", ((Map) pdb.loadDeviceInfo().get(String.valueOf(did))).get("type"));
		assertEquals(counts[0], counts[1]);
		List<PDB.Message> alice = thread(SmsBackups.ALICE, did, false);
		// Message 5 appears once per attachment: the first copy has the file from disk, the second
		// has the placeholder.
		assertEquals(List.of("Hi, are you there?", "Yes, here.", "\uFFFC", "\uFFFC"), alice.stream().map(m -> m.message).toList());
		assertArrayEquals(SmsBackups.png(), Files.readAllBytes(new File(alice.get(2).picture).toPath()));
		assertEquals("dtm_missing_file_placeholder.png", new File(alice.get(3).picture).getName());
		assertEquals(List.of(SmsBackups.NEWEST, "Group hello"), thread(SmsBackups.GROUP, did, true).stream().map(m -> m.message).toList());
		List<PDB.Message> archived = thread(dave, did, false);
		assertEquals(List.of("From the archive", "Sent from the Mac"), archived.stream().map(m -> m.message).toList());
		assertEquals(List.of(true, false), archived.stream().map(m -> m.incoming).toList());
		// Message i is dated T0 + 1000 + 60 (i - 2). The first with both text and time is i = 2,
		// which gives T0 + 1000.
		assertEquals(PDB.dateWithAppleEpochSeconds(SmsBackups.T0 + 1000), archived.get(0).date);
	}

	/**
	 * An .ichat as NSKeyedArchiver writes it: the messages (Sender, Time, MessageText, Flags 4 = sent) listed by the root,
	 * after two received ones whose MessageText, then Time, is $null.
	 */
	private static void ichat(File f, String sender, String received, String sent) throws Exception {
		// Index 0 of $objects is "$null", which the UID nothing points at.
		List<NSObject> objects = new ArrayList<NSObject>(List.of(new NSString("$null")));
		UID nothing = new UID("o", BigInteger.ZERO);
		NSObject[] list = new NSObject[4];
		for (int i = 0; i < 4; i++) {
			NSDictionary presentity = new NSDictionary(), time = new NSDictionary(), text = new NSDictionary(), m = new NSDictionary();
			// The first three messages come from the given sender and the fourth from another ID.
			presentity.put("ID", ref(objects, new NSString(i < 3 ? sender : "me@example.com")));
			// For i = 0 to 3 the times are T0 + 880, 940, 1000 and 1060.
			time.put("NS.time", (double) SmsBackups.T0 + 1000 + 60 * (i - 2));
			text.put("NSString", ref(objects, new NSString(i < 3 ? received : sent)));
			m.put("Sender", ref(objects, presentity));
			m.put("Time", i == 1 ? nothing : ref(objects, time));
			m.put("MessageText", i == 0 ? nothing : ref(objects, text));
			// 5 has the 4 bit set, which marks the last message as sent, while 1 marks the first
			// three as received.
			m.put("Flags", i < 3 ? 1 : 5);
			// The parts of each message dictionary are added to objects before the dictionary
			// itself, and list keeps its UID.
			list[i] = ref(objects, m);
		}
		NSDictionary root = new NSDictionary(), top = new NSDictionary(), archive = new NSDictionary();
		root.put("NS.objects", new NSArray(list));
		// The root is added last, and top.root refers to it by UID.
		top.put("root", ref(objects, root));
		archive.put("$version", 100000);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		f.getParentFile().mkdirs();
		PropertyListParser.saveAsBinary(archive, f);
	}

	/**
	 * Appends o to objects and returns a UID for its index, so the order of calls fixes every
	 * reference.
	 */
	private static UID ref(List<NSObject> objects, NSObject o) {
		objects.add(o);
		return new UID("o", BigInteger.valueOf(objects.size() - 1));
	}
}
