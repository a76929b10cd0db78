/*
 * Writes one voicemail backup into the app directory, loads it once as the application would, and
 * checks listing, transcripts, MP3 export, delete and restore, re-reading, and the keyed-archive
 * transcript reader. importBackup runs the loader on a worker thread while the test thread keeps
 * dispatching SWT events, so the display stays responsive during the load; any exception is
 * carried back and rethrown as an AssertionError. The static fields share the loaded PDBVM and
 * window with every test, and close() puts back the software kind saved at the start. writeBackup
 * builds the SQLite, audio and plist inputs the loader reads.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.UID;

/**
 * VOICEMAIL: a backup with voicemail.db (the second voicemail only in its WAL), two AMR
 * voicemails, one transcript, a greeting and an address book naming the first caller, read as
 * Main does (PDBVM, BackupLoader, SplitterVM).
 */
public class VoicemailTest {
	static final String UDID = "00008030001A2B3C4D5E6F70";
	static Kind.SoftwareKind oldKind;
	static Display display;
	static LoadingDialog loading;
	static PDBVM pdbvm;
	static SplitterVM window;
	static File backup;

	@BeforeAll
	static void importBackup() throws Exception {
		File appDir = TestBackups.APP_DIR;
		oldKind = Kind.softwareKind;
		Kind.softwareKind = Kind.SoftwareKind.VOICEMAIL;
		// The earlier voicemail database and copied backups are removed so the load starts from
		// this backup alone.
		new File(appDir, "vm.sqlite").delete();
		FileUtils.deleteDirectory(new File(appDir, "VMBackups"));
		backup = new File(appDir, "VMBackups/" + UDID);
		writeBackup(backup);

		display = Display.getDefault();
		window = new SplitterVM(display);
		loading = new LoadingDialog(display);
		final Throwable[] failure = new Throwable[1];
		// A Runnable cannot throw checked exceptions out, so any failure is stored in a
		// one-element array.
		Thread work = new Thread(() -> {
			try {
				pdbvm = new PDBVM();
				new BackupLoader(loading).loadBackups(pdbvm);
				window.updateWithPDB(pdbvm);
				window.updateWithDeviceInfo(pdbvm);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		work.start();
		while (work.isAlive()) {
			if (!display.readAndDispatch()) {
				// When no event is waiting, join(10) waits for the worker and returns to
				// dispatching within 10 ms.
				work.join(10);
			}
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		// Runs on the UI thread only after the worker has finished filling the PDB.
		window.refreshAllFromPDB();
	}

	@AfterAll
	static void close() {
		window.getShell().dispose();
		loading.myWindow.dispose();
		Kind.softwareKind = oldKind;
	}

	@Test
	public void importsAndListsVoicemailsWithTranscript() {
		Table list = voicemailList();
		// Three rows: two voicemails and the greeting.
		assertEquals(3, list.getItemCount());
		// newest first: the greeting (dated by the backup), the WAL-only voicemail, the transcribed one
		assertEquals("Outgoing Greeting", list.getItem(0).getText(0));
		assertEquals("0:01", list.getItem(0).getText(2));
		assertEquals("+15551230002", list.getItem(1).getText(0));
		assertEquals("0:01", list.getItem(1).getText(2));
		assertEquals("Alice Archer", list.getItem(2).getText(0));
		assertEquals("0:02", list.getItem(2).getText(2));
		select(list, 2);
		assertEquals("Please call me back about the invoice.", findAll(window.getShell(), Text.class).get(0).getText());
		select(list, 1);
		assertEquals("(No transcript)", findAll(window.getShell(), Text.class).get(0).getText());
	}

	@Test
	public void savesVoicemailAsTaggedMp3() throws Exception {
		// The row data is the VMMessage itself; row 2 is the transcribed two-second voicemail from
		// the caller named in the address book.
		PDBVM.VMMessage m = (PDBVM.VMMessage) voicemailList().getItem(2).getData();
		File saved = window.saveVoicemail(m, Files.createTempDirectory("vmsave").toFile());
		assertTrue(saved.getName().endsWith(".mp3"), saved.getName());
		// ffprobe must be on the PATH; it prints duration, the artist and album tags and each
		// stream's type, one per line.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"format=duration:format_tags=artist,album:stream=codec_type", "-of", "default=nw=1", saved.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("TAG:artist=Alice Archer"), out);
		assertTrue(out.contains("TAG:album=Voice Mail"), out);
		// A video stream in an MP3 is its embedded picture.
		assertTrue(out.contains("codec_type=video"), "artwork: " + out);
		// The regex keeps only the number after duration=, which must be 2.0 s within 0.3,
		// matching amr(2).
		double seconds = Double.parseDouble(out.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
		assertEquals(2.0, seconds, 0.3);
	}

	@Test
	public void deletesAndRestoresCallerVoicemails() {
		Table list = voicemailList();
		select(list, 1);
		// Item 0 of the list's context menu on the unnamed caller's row removes that row; item 4
		// of the preferences button menu brings it back.
		clickMenu(list.getMenu(), 0);
		assertEquals(2, list.getItemCount());
		assertEquals("Alice Archer", list.getItem(1).getText(0));
		clickMenu((Menu) window.myPrefButton.getData(), 4);
		assertEquals(3, list.getItemCount());
	}

	@Test
	public void readingTheBackupAgainKeepsOneCopyOfEach() throws Exception {
		// Audio copies in the app directory are counted before and after; reading again must add
		// none.
		File[] audioBefore = TestBackups.APP_DIR.listFiles((d, n) -> n.startsWith("voicemail") || n.startsWith("greeting"));
		new File(backup, Util.getBackupTag()).delete();
		new BackupLoader(loading).loadBackupsFromDirectories(pdbvm, new File[] {backup});
		List<PDB.Message> all = new ArrayList<PDB.Message>();
		pdbvm.query(all::add);
		assertEquals(3, all.size());
		File[] audioAfter = TestBackups.APP_DIR.listFiles((d, n) -> n.startsWith("voicemail") || n.startsWith("greeting"));
		assertEquals(audioBefore.length, audioAfter.length);
		for (PDB.Message m : all) {
			// Every message's first associated file must still exist after the reload.
			assertTrue(((PDBVM.VMMessage) m).associatedFiles().get(0).exists(), m.toString());
		}
	}

	@Test
	public void transcriptReaderFollowsReferences() throws Exception {
		// XML form (CF$UID dictionaries), the text inside an NSMutableString, and $null
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>$archiver</key><string>NSKeyedArchiver</string>"
				+ "<key>$top</key><dict><key>root</key><dict><key>CF$UID</key><integer>1</integer></dict></dict>"
				+ "<key>$objects</key><array><string>$null</string>"
				+ "<dict><key>transcriptionString</key><dict><key>CF$UID</key><integer>2</integer></dict>"
				+ "<key>other</key><dict><key>CF$UID</key><integer>0</integer></dict></dict>"
				+ "<dict><key>NS.string</key><string>Hello there</string></dict></array></dict></plist>";
		KeyedArchiveReader.ArchivedObject o = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader
				.readArchive(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Hello there", o.stringForKey("transcriptionString"));
		assertNull(o.stringForKey("other"));
		assertNull(o.stringForKey("missing"));
	}

	// ------------------------------------------------------------------ helpers

	static Table voicemailList() {
		// Index 1 is the second Table in depth-first order.
		return findAll(window.getShell(), Table.class).get(1);
	}

	static void select(Table t, int i) {
		t.setSelection(i);
		Event e = new Event();
		// The event carries the item, as a real selection would, for listeners that read e.item.
		e.item = t.getItem(i);
		t.notifyListeners(SWT.Selection, e);
	}

	static void clickMenu(Menu menu, int index) {
		menu.getItem(index).notifyListeners(SWT.Selection, new Event());
	}

	static <T> List<T> findAll(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(findAll((Composite) c, type));
			}
		}
		return found;
	}

	static void writeBackup(File dir) throws Exception {
		File db = File.createTempFile("vmsrc", ".db");
		// createTempFile leaves an empty file; deleting it lets SQLite create a fresh database at
		// that path.
		db.delete();
		byte[] dbBytes, walBytes;
		long now = System.currentTimeMillis() / 1000;
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			s.execute("PRAGMA journal_mode=WAL");
			// With automatic checkpoints off, the first row is checkpointed into the main file and
			// the second stays only in the WAL; both files are read while the connection is open,
			// before closing can fold the WAL back in.
			s.execute("PRAGMA wal_autocheckpoint=0");
			s.execute("CREATE TABLE voicemail (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, remote_uid INTEGER, date INTEGER,"
					+ " token TEXT, sender TEXT, callback_num TEXT, duration INTEGER, expiration INTEGER,"
					+ " trashed_date INTEGER, flags INTEGER)");
			s.execute("INSERT INTO voicemail VALUES (1, 100, " + (now - 7200) + ", 'Complete', '+15551230001', '+15551230001', 2, 0, 0, 3)");
			s.execute("PRAGMA wal_checkpoint(TRUNCATE)");
			s.execute("INSERT INTO voicemail VALUES (2, 101, " + (now - 3600) + ", 'Complete', '+15551230002', '+15551230002', 1, 0, 0, 2)");
			dbBytes = Files.readAllBytes(db.toPath());
			walBytes = Files.readAllBytes(new File(db + "-wal").toPath());
		}
		File ab = File.createTempFile("vmab", ".db"), abi = File.createTempFile("vmabi", ".db");
		ab.delete();
		abi.delete();
		// The address book links the first caller's number, in a formatted form, to a named
		// person; the images database holds only an empty table.
		SmsBackups.sql(ab, "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, First TEXT, Last TEXT, Organization TEXT)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, identifier INTEGER, label INTEGER, value TEXT)",
				"INSERT INTO ABPerson(First, Last) VALUES('Alice', 'Archer')",
				"INSERT INTO ABMultiValue(record_id, property, identifier, label, value) VALUES(1, 3, 0, 1, '(555) 123-0001')");
		SmsBackups.sql(abi, "CREATE TABLE ABFullSizeImage (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, crop_x INTEGER,"
				+ " crop_y INTEGER, crop_width INTEGER, crop_height INTEGER, data BLOB)");
		TestBackups.mbdbBackup(dir, UDID, "Voice Phone", TestBackups.files(
				"HomeDomain", "Library/Voicemail/voicemail.db", dbBytes,
				"HomeDomain", "Library/Voicemail/voicemail.db-wal", walBytes,
				"HomeDomain", "Library/Voicemail/1.amr", amr(2),
				"HomeDomain", "Library/Voicemail/1.transcript", transcript("Please call me back about the invoice."),
				"HomeDomain", "Library/Voicemail/2.amr", amr(1),
				"HomeDomain", "Library/Voicemail/Greeting.amr", amr(1),
				"HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", Files.readAllBytes(ab.toPath()),
				"HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", Files.readAllBytes(abi.toPath())));
	}

	/** AMR-NB, 12.2 kbit/s frames (20 ms each) with arbitrary speech bits. */
	static byte[] amr(int seconds) {
		// Seeding with the length gives the same bytes on every run.
		Random r = new Random(seconds);
		// Six header bytes plus 50 frames a second of 32 bytes each, so amr(2) is 6 + 2·50·32 =
		// 3206 bytes.
		byte[] b = new byte[6 + seconds * 50 * 32];
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
		for (int i = 6; i < b.length; i += 32) {
			// Each frame starts with the frame header byte, followed by 31 random bytes.
			b[i] = 0x3C;
			for (int j = 1; j < 32; j++) {
				b[i + j] = (byte) r.nextInt(256);
			}
		}
		return b;
	}

	/** A binary NSKeyedArchiver plist whose root object holds transcriptionString. */
	static byte[] transcript(String text) throws Exception {
		// Objects are referred to by index: root at 1 points transcriptionString to UID 2, the
		// text, and $class to UID 3, the class info, while index 0 holds the $null placeholder.
		NSDictionary classInfo = new NSDictionary();
		classInfo.put("$classname", "VMTranscript");
		classInfo.put("$classes", new NSArray(new com.dd.plist.NSString("VMTranscript"), new com.dd.plist.NSString("NSObject")));
		NSDictionary root = new NSDictionary();
		root.put("transcriptionString", new UID("t", BigInteger.valueOf(2)));
		root.put("$class", new UID("c", BigInteger.valueOf(3)));
		NSDictionary top = new NSDictionary();
		top.put("root", new UID("r", BigInteger.ONE));
		NSDictionary archive = new NSDictionary();
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$version", 100000);
		archive.put("$top", top);
		archive.put("$objects", new NSArray(new com.dd.plist.NSString("$null"), root,
				new com.dd.plist.NSString(text), classInfo));
		return BinaryPropertyListWriter.writeToArray(archive);
	}
}
