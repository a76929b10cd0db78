import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * REPAIR: damaged backups of both manifest formats are rebuilt into a new folder beside them.
 * Each holds good files, a record whose file is missing, one whose file is shorter than it says,
 * one with an invalid name, a spurious system file and no parent folder records.
 */
public class RepairTest {
	static final String GOOD = "Library/Preferences/good.plist";
	static final String MISSING = "Library/Preferences/missing.plist";
	static final String INVALID = "Library/Preferences/bad\u0001name.plist";
	static final String SPURIOUS = "Library/Preferences/com.apple.operator.plist";
	static final String NOTES = "Library/Notes/notes.sqlite";
	static final String SHORT = "Library/Preferences/short.plist";

	Kind.SoftwareKind kindBefore;

	@BeforeEach
	void repairKind() {
		kindBefore = Kind.softwareKind;
		Kind.softwareKind = Kind.SoftwareKind.REPAIR;
	}

	@AfterEach
	void restoreKind() {
		Kind.softwareKind = kindBefore;
	}

	static Map<String[], byte[]> damagedFiles(Object... more) {
		ArrayList<Object> all = new ArrayList<Object>(java.util.List.of("HomeDomain", GOOD, "good", "HomeDomain", MISSING, "gone",
				"HomeDomain", INVALID, "bad", "HomeDomain", SPURIOUS, "carrier", "HomeDomain", NOTES, "notes", "HomeDomain", SHORT, new byte[4096]));
		all.addAll(java.util.List.of(more));
		return TestBackups.files(all.toArray());
	}

	/** Deletes MISSING's file and cuts SHORT's to 48 of its record's 4096 bytes. */
	static void damageBlobs(File backup, boolean subfolder) throws Exception {
		String missing = MBDB.Record.getBackupLocation("HomeDomain", MISSING), shortened = MBDB.Record.getBackupLocation("HomeDomain", SHORT);
		assertTrue(new File(backup, subfolder ? missing.substring(0, 2) + "/" + missing : missing).delete());
		FileUtils.writeByteArrayToFile(new File(backup, subfolder ? shortened.substring(0, 2) + "/" + shortened : shortened), new byte[48]);
	}

	/** The repaired manifest loads and holds the good records and their folders; the log names each change. */
	static String assertRepaired(File original, File repaired, Class<?> format) throws Exception {
		assertEquals(new File(original.getParentFile(), original.getName() + "-repaired"), repaired);
		MBDB m = MBDB.readBackupManifest(repaired);
		assertEquals(format, m.getClass());
		for (String path : new String[] {GOOD, NOTES, SHORT, "Library/Preferences", "Library/Notes", "Library", ""}) {
			assertNotNull(m.findRecord("HomeDomain", path), path);
		}
		for (String path : new String[] {MISSING, INVALID, SPURIOUS}) {
			assertNull(m.findRecord("HomeDomain", path), path);
		}
		assertTrue(m.verifyBackup(repaired));
		assertEquals(48, m.findRecord("HomeDomain", SHORT).length.longValue());
		assertEquals("good", FileUtils.readFileToString(new File(repaired, m.findRecord("HomeDomain", GOOD).backupLocation()), StandardCharsets.UTF_8));
		assertTrue(new File(repaired, "Info.plist").exists() && new File(repaired, "Manifest.plist").exists());
		String log = FileUtils.readFileToString(new File(repaired, "DBRLOG.txt"), StandardCharsets.UTF_8);
		for (String change : new String[] {"Removed record (file missing): HomeDomain--" + MISSING, "Removed record (invalid name): HomeDomain--" + INVALID,
				"Removed record (spurious system file): HomeDomain--" + SPURIOUS, "Changed size: HomeDomain--" + SHORT + " from 4096 to 48 bytes",
				"Added missing folder record: HomeDomain--Library/Preferences",
				"Added missing folder record: HomeDomain--Library\n", "with " + m.getRecordCount() + " records; every file is present."}) {
			assertTrue(log.contains(change), change + " in\n" + log);
		}
		return log;
	}

	/** Manifest.mbdb: chosen on the page from the backups BackupLoader lists, repaired on the worker thread. */
	@Test
	public void mbdbBackupIsRepairedFromThePage() throws Exception {
		File original = TestBackups.mbdbBackup(new File(Files.createTempDirectory("repair").toFile(), "0123456789abcdef0123456789abcdef01234567"),
				"0123456789abcdef0123456789abcdef01234567", "Broken Phone",
				damagedFiles("HomeDomain", "Library/Notes/../Notes/extra.txt", "relative", "HomeDomain", NOTES, "notes"));
		damageBlobs(original, false);
		byte[] manifestBefore = FileUtils.readFileToByteArray(new File(original, "Manifest.mbdb"));
		File repaired = new File(repairOnThePage(original, "Broken Phone"));
		String log = assertRepaired(original, repaired, MBDB.class);
		MBDB m = MBDB.readBackupManifest(repaired);
		assertNotNull(m.findRecord("HomeDomain", "Library/Notes/extra.txt"));
		assertEquals(1, m.getRecordList().stream().filter(r -> NOTES.equals(r.path)).count());
		assertNotNull(m.findRecord("HomeDomain", GOOD).dataHash);
		assertTrue(log.contains("Changed relative path: HomeDomain--Library/Notes/../Notes/extra.txt to Library/Notes/extra.txt"), log);
		assertTrue(log.contains("Removed record (duplicate): HomeDomain--" + NOTES), log);
		assertTrue(log.contains("Updated data hash: HomeDomain--" + GOOD), log);
		assertArrayEquals(manifestBefore, FileUtils.readFileToByteArray(new File(original, "Manifest.mbdb")));
		assertFalse(new File(original, "DBRLOG.txt").exists());
	}

	/** Chooses the one listed backup on the page and returns what the page ends on: the new folder or the failure. */
	static String repairOnThePage(File original, String name) throws InterruptedException {
		ArrayList<String> single = new ArrayList<String>();
		single.add(original.getPath());
		Preferences.setPreferenceItem("cbSingleBak", single);
		Display display = Display.getDefault();
		CleanerBrowser window = new CleanerBrowser(display);
		try {
			window.getShell().open();
			waitFor(display, window, "document.getElementById('repair0') != null");
			assertEquals(name, window.myBrowser.evaluate("return document.getElementById('backups').rows[0].cells[0].textContent"));
			window.myBrowser.execute("document.getElementById('repair0').click()");
			waitFor(display, window, "document.getElementById('newfolder').textContent != '' || document.getElementById('failed').textContent != ''");
			return (String) window.myBrowser.evaluate("return document.getElementById('newfolder').textContent + document.getElementById('failed').textContent");
		} finally {
			window.getShell().dispose();
			Preferences.clearPreferenceItem("cbSingleBak");
		}
	}

	static void waitFor(Display display, CleanerBrowser window, String condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!Boolean.TRUE.equals(window.myBrowser.evaluate("try { return " + condition + "; } catch (e) { return false; }"))) {
			assertTrue(System.currentTimeMillis() < end, "page never showed: " + condition);
			while (display.readAndDispatch()) {
			}
			Thread.sleep(20);
		}
	}

	/** Manifest.db: written anew as a Files table with MBFiles that ManifestDB reads back. */
	@Test
	public void manifestDbBackupIsRepaired() throws Exception {
		File original = ManifestBackups.manifestDbBackup(new File(Files.createTempDirectory("repair").toFile(), "backup"),
				"fedcba9876543210fedcba9876543210fedcba98", "Broken Phone", new Date(1700000000000L), damagedFiles());
		damageBlobs(original, true);
		// ManifestBackups gives every file a key; as in a plain backup, SHORT carries none, so its size is checked
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(original, "Manifest.db").getAbsolutePath());
				PreparedStatement plain = c.prepareStatement("UPDATE Files SET file = ? WHERE fileID = ?")) {
			plain.setBytes(1, ManifestBackups.mbFile(SHORT, 4096, 0100644, new Date(1700000000000L), new byte[0]));
			plain.setString(2, MBDB.Record.getBackupLocation("HomeDomain", SHORT));
			assertEquals(1, plain.executeUpdate());
		}
		File repaired = CleanerBrowser.repairBackup(original, null, null);
		assertRepaired(original, repaired, ManifestDB.class);
		MBDB.Record good = MBDB.readBackupManifest(repaired).findRecord("HomeDomain", GOOD);
		assertEquals(4, good.length.longValue());
		assertEquals(0100644, good.mode);
		assertArrayEquals(ManifestBackups.KEY_BLOB, good.getRawDecryptionKey());
		assertEquals(ManifestBackups.PROTECTION_CLASS, good.flags);
		assertTrue(new File(repaired, good.backupLocation()).getParentFile().getName().length() == 2);
		// a second repair of the same backup goes to a new folder
		assertNotEquals(repaired, CleanerBrowser.repairBackup(original, null, null));
	}

	/**
	 * An encrypted Manifest.db: Cancel at the password prompt stops the repair before any folder is made;
	 * with the password it is written encrypted again with the backup's manifest key, the files keep theirs.
	 */
	@Test
	public void encryptedManifestDbStaysEncrypted() throws Exception {
		File original = EncryptedBackups.build(new File(Files.createTempDirectory("repair").toFile(), "locked"), "cccc00000000000000000000000000000000cccc", "pw",
				TestBackups.files("HomeDomain", GOOD, "secret", "HomeDomain", SPURIOUS, "carrier"));
		EncryptedBackups.answerPrompts((String) null);
		assertEquals("The repair did not finish: The backup is encrypted and no password was entered.", repairOnThePage(original, "Locked Phone"));
		assertEquals(List.of("locked"), List.of(original.getParentFile().list()));
		EncryptedBackups.answerPrompts("pw");
		Keybag keybag = EncryptionReader.getKeybag(original, "Password", "Cancel").getLeft();
		MBDB m = MBDB.readBackupManifest(CleanerBrowser.repairBackup(original, keybag, null));
		assertTrue(m.isEncryptedManifestDB());
		assertNull(m.findRecord("HomeDomain", SPURIOUS));
		MBDB.Record good = m.findRecord("HomeDomain", GOOD);
		// its padded file does not change its size
		assertEquals(6, good.length.longValue());
		try (InputStream in = EncryptionReader.openEncryptedFileForRead(new File(original.getPath() + "-repaired", good.backupLocation()), good, keybag)) {
			assertEquals("secret", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Rules the repair rests on (slips mended on its path). */
	@Test
	public void repairRules() throws Exception {
		MBDB blank = new MBDB();
		MBDB.Record profile = blank.newRecord("SysSharedContainerDomain-systemgroup.com.apple.configurationprofiles", "Library/x.plist");
		MBDB.Record operator = blank.newRecord("HomeDomain", SPURIOUS);
		MBDB.Record.STRIP_CONFIGURATION_PROFILES = true;
		try {
			assertTrue(profile.isKnownSpuriousSystemFile());
			// the flag no longer ends the checks for every other record
			assertTrue(operator.isKnownSpuriousSystemFile());
		} finally {
			MBDB.Record.STRIP_CONFIGURATION_PROFILES = false;
		}
		assertFalse(blank.newRecord("HomeDomain", null).hasValidFilename());
		assertEquals(0, MBDB.findRecordIndexStartingAt("HomeDomain", null, 0, new ArrayList<MBDB.Record>(List.of(blank.newRecord("HomeDomain", null)))));
		// a file linked into the new backup is copied before it is written, so the original keeps its data
		File orig = Files.createTempDirectory("cache").toFile();
		FileUtils.writeStringToFile(new File(orig, "f"), "original", StandardCharsets.UTF_8);
		CopyCache cache = new CopyCache(orig, Files.createTempDirectory("new").toFile());
		assertNotNull(cache.linkIfNeeded("f"));
		FileUtils.writeStringToFile(cache.copyForWriteIfNeeded("f"), "changed", StandardCharsets.UTF_8);
		assertEquals("original", FileUtils.readFileToString(new File(orig, "f"), StandardCharsets.UTF_8));
		assertEquals(3, MBDB.indexOf(new byte[] {1, 2, 3, 4, 5}, new byte[] {4, 5}, 0));
		assertEquals(-1, MBDB.indexOf(new byte[] {1, 2, 3, 4, 5}, new byte[] {5, 6}, 0));
	}
}
