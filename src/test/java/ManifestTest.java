/*
 * Builds each backup layout in a fresh temp folder and loads it through BackupLoader under the
 * SCAVENGER kind, with the cbSingleBak preference naming that one backup. Every file the loader
 * passes to the filter is recorded in handed. The backup's own manifest is then read to check
 * hashes, lengths, protection class, key blob and dates. Further tests cover rebuilding a damaged
 * Manifest.db, searching raw hashed files, and querying a WAL database through SqliteJDBC without
 * changing the stored file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Backups of each manifest format, loaded under SCAVENGER through BackupLoader as Main does (the
 * preference cbSingleBak names the backup).
 */
public class ManifestTest {
	/**
	 * 1700000000000 ms is a whole second, so it survives mbFile's conversion to seconds unchanged.
	 */
	static final Date DATE = new Date(1700000000000L);
	static final String SMS = "Library/SMS/sms.db";
	/**
	 * The é in the file name checks that hashing and lookup handle a non-ASCII path.
	 */
	static final String PHOTO = "Media/DCIM/100APPLE/Café_0001.JPG";

	static Map<String[], byte[]> files() {
		// "sms bytes" is 9 bytes and "jpeg bytes" is 10, the lengths asserted later.
		return TestBackups.files("HomeDomain", SMS, "sms bytes", "CameraRollDomain", PHOTO, "jpeg bytes");
	}

	/** What BackupLoader handed the filter: "domain|path" → the stored file. */
	final Map<String, File> handed = new HashMap<String, File>();

	/** Loads the backup and returns its device info, as listed by the filter. */
	HashMap load(File backup) {
		// The global kind is saved here and restored in finally so other tests see it unchanged.
		Kind.SoftwareKind kindBefore = Kind.softwareKind;
		Kind.softwareKind = Kind.SoftwareKind.SCAVENGER;
		ArrayList<String> single = new ArrayList<String>();
		single.add(backup.getAbsolutePath());
		Preferences.setPreferenceItem("cbSingleBak", single);
		Display display = Display.getDefault();
		LoadingDialog dialog = new LoadingDialog(display);
		try {
			// Both overloads fill handed under the same "domain|path" key, one from a manifest
			// record and one from a raw path.
			ScavengerFileFilter filter = new ScavengerFileFilter() {
				public void handleFile(HashMap map, String relPath, MBDB.Record r, File backupDir, Keybag k, Map shaToKeys) {
					// The stored file is located from the record, so the test reads exactly what
					// the loader would open.
					handed.put(r.domain + "|" + r.path, Util.findRecordInBackup(backupDir, r));
				}

				public void handleFile(HashMap map, String path, String currentPath, String domain, byte[] key, Short flags, Keybag k, Map shaToKeys) {
					handed.put(domain + "|" + path, new File(currentPath));
				}
			};
			new BackupLoader(dialog).loadBackups(filter);
			// The loader may list several devices; the matching one has a BACKUP_PATH equal to the
			// absolute path.
			for (Object did : filter.getDevices()) {
				HashMap info = (HashMap) filter.getDeviceInfoMap().get(did);
				if (backup.getAbsolutePath().equals(info.get("BACKUP_PATH"))) {
					return info;
				}
			}
			// fail throws, so the null return is never reached.
			fail("backup not listed: " + backup);
			return null;
		} catch (PDBException e) {
			throw new RuntimeException(e);
		} finally {
			// Preference, kind and dialog are reset even when loading throws.
			Preferences.clearPreferenceItem("cbSingleBak");
			Kind.softwareKind = kindBefore;
			// Pending SWT events are drained until readAndDispatch returns false, before the
			// dialog window is disposed.
			while (display.readAndDispatch()) {
			}
			dialog.myWindow.dispose();
		}
	}

	static void assertDevice(HashMap info, String name, String version) {
		assertEquals(name, info.get("name"));
		assertEquals(version, info.get("version"));
		// datelong must equal DATE in milliseconds, taken from the Last Backup Date that
		// infoPlists wrote.
		assertEquals(DATE.getTime(), info.get("datelong"));
	}

	static String read(File f) throws Exception {
		// A null file means the loader or lookup never produced that file.
		assertNotNull(f);
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/** Both files were handed on by BackupLoader, and the backup's own manifest finds them by domain and path. */
	MBDB assertRecords(File dir) throws Exception {
		assertEquals("sms bytes", read(handed.get("HomeDomain|" + SMS)));
		assertEquals("jpeg bytes", read(handed.get("CameraRollDomain|" + PHOTO)));
		MBDB manifest = MBDB.readBackupManifest(dir);
		// The file lookups below go through a HashRecordList over the manifest, not through the
		// manifest itself.
		HashRecordList index = new HashRecordList(manifest);
		assertEquals("sms bytes", read(Util.findRecordInBackup(dir, index.findRecord("HomeDomain", SMS))));
		assertEquals("jpeg bytes", read(Util.findRecordInBackup(dir, index.findRecord("CameraRollDomain", PHOTO))));
		return manifest;
	}

	@Test
	public void manifestDbWithSubfolders() throws Exception {
		File dir = ManifestBackups.manifestDbBackup(Files.createTempDirectory("mdb").toFile(), "00008030-000A1B2C3D4E5F60", "Db Phone", DATE, files());
		assertDevice(load(dir), "Db Phone", "17.1");
		MBDB manifest = assertRecords(dir);
		assertEquals(ManifestDB.class, manifest.getClass());
		MBDB.Record sms = manifest.findRecord("HomeDomain", SMS);
		assertTrue(sms instanceof ManifestDB.Record);
		// The iOS 10+ location puts the first two hash characters in front as a subfolder.
		assertEquals("3d/3d0d7e5fb2ce288813306e4d4636395e047a3d28", sms.backupLocation());
		// 9 is the length of "sms bytes", taken from the MBFile Size.
		assertEquals(9, sms.length.longValue());
		// The Files row's flags column holds 1, so the 3 here comes from the archived
		// ProtectionClass.
		assertEquals(ManifestBackups.PROTECTION_CLASS, sms.flags);
		assertArrayEquals(ManifestBackups.KEY_BLOB, sms.getRawDecryptionKey());
		// LastModified was stored in seconds; DATE is a whole second, so the round trip is exact.
		assertEquals(DATE, sms.getModificationDate());
		// The domain folder row has an empty path and flag 2.
		assertTrue(manifest.findRecord("HomeDomain", "").isFlaggedDirectory());
	}

	@Test
	public void manifestMbdbFlat() throws Exception {
		// TestBackups writes a flat .mbdb backup, and infoPlists rewrites its plists with version
		// 9.3.5 and DATE.
		File dir = TestBackups.mbdbBackup(Files.createTempDirectory("mbdb").toFile(), "0123456789abcdef0123456789abcdef01234567", "Mbdb Phone", files());
		ManifestBackups.infoPlists(dir, "0123456789abcdef0123456789abcdef01234567", "Mbdb Phone", "9.3.5", DATE);
		assertDevice(load(dir), "Mbdb Phone", "9.3.5");
		MBDB manifest = assertRecords(dir);
		assertEquals(MBDB.class, manifest.getClass());
		// The flat layout uses the same hash with no subfolder in front.
		assertEquals("3d0d7e5fb2ce288813306e4d4636395e047a3d28", manifest.findRecord("HomeDomain", SMS).backupLocation());
	}

	@Test
	public void ios3MdinfoLayout() throws Exception {
		File dir = ManifestBackups.ios3Backup(Files.createTempDirectory("ios3").toFile(), "0123456789abcdef0123456789abcdef76543210", "Old Phone", DATE, files());
		assertDevice(load(dir), "Old Phone", "3.1.3");
		assertEquals("sms bytes", read(handed.get("HomeDomain|" + SMS)));
		assertEquals("jpeg bytes", read(handed.get("CameraRollDomain|" + PHOTO)));
		// no manifest to open: the files are found by their hashed names
		assertNull(MBDB.readBackupManifest(dir));
		MBDB.Record photo = ScavengerSummary.searchRawFiles(dir, "CameraRollDomain", PHOTO);
		assertEquals("jpeg bytes", read(Util.findRecordInBackup(dir, photo)));
	}

	@Test
	public void damagedManifestDbRebuilt() throws Exception {
		File dir = ManifestBackups.manifestDbBackup(Files.createTempDirectory("broken").toFile(), "00008030-000A1B2C3D4E5F61", "Broken Phone", DATE, files());
		ManifestBackups.damageManifestDb(dir);
		// Opening the damaged database directly throws, but loading it below must still succeed.
		assertThrows(ManifestDB.NeedsReconstructionException.class, () -> new ManifestDB(dir));
		assertDevice(load(dir), "Broken Phone", "17.1");
		MBDB manifest = assertRecords(dir);
		assertTrue(manifest instanceof ManifestDBReconstruct);
		// 4 records: two files plus one folder row per domain, as in manifestDbBackup.
		assertEquals(4, manifest.getRecordCount());
		MBDB.Record photo = manifest.findRecord("CameraRollDomain", PHOTO);
		// 10 is the length of "jpeg bytes", recovered from the surviving row.
		assertEquals(10, photo.length.longValue());
		assertArrayEquals(ManifestBackups.KEY_BLOB, photo.getRawDecryptionKey());
	}

	@Test
	public void rawFilesAndDatabaseCopies() throws Exception {
		File dir = Files.createTempDirectory("raw").toFile();
		// a database whose table exists only in its WAL, stored in the iOS 10+ layout
		File work = new File(dir, "work.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + work)) {
			// In WAL mode the new table lives in the -wal file while this connection is open, so
			// the copies are made inside the try, before closing could move it.
			c.createStatement().executeQuery("PRAGMA journal_mode=WAL").close();
			c.createStatement().execute("CREATE TABLE t (x)");
			c.createStatement().execute("INSERT INTO t VALUES (7)");
			// The main file and its -wal are stored under the hashes of Library/t.db and
			// Library/t.db-wal, in two-character subfolders.
			for (String suffix : new String[] {"", "-wal"}) {
				String sha = MBDB.Record.getBackupLocation("HomeDomain", "Library/t.db" + suffix);
				FileUtils.copyFile(new File(work + suffix), new File(dir, sha.substring(0, 2) + "/" + sha));
			}
		}
		// flat.txt goes straight into dir, with no subfolder.
		FileUtils.writeStringToFile(new File(dir, MBDB.Record.getBackupLocation("HomeDomain", "flat.txt")), "flat", StandardCharsets.UTF_8);

		MBDB.Record db = ScavengerSummary.searchRawFiles(dir, "HomeDomain", "Library/t.db", false);
		// The database was stored in subfolder form, so the search returns a ManifestDB record.
		assertTrue(db instanceof ManifestDB.Record);
		MBDB.Record flat = ScavengerSummary.searchRawFiles(dir, "HomeDomain", "flat.txt");
		assertFalse(flat instanceof ManifestDB.Record);
		// 4 is the length of "flat".
		assertEquals(4, flat.length.longValue());
		assertNull(ScavengerSummary.searchRawFiles(dir, "HomeDomain", "missing.db"));

		File stored = Util.findRecordInBackup(dir, db);
		byte[] before = FileUtils.readFileToByteArray(stored);
		// Reading 7 back shows the query saw the table that existed only in the stored -wal file.
		try (Connection c = SqliteJDBC.connectToDB(db, dir, null); ResultSet rs = c.createStatement().executeQuery("SELECT x FROM t")) {
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
		// The stored main file is unchanged byte for byte, and no -wal appears beside its hashed
		// name.
		assertArrayEquals(before, FileUtils.readFileToByteArray(stored));
		assertFalse(new File(stored + "-wal").exists());
		assertNull(SqliteJDBC.connectToDB(null, null, dir, null));
		// A null record or a missing file gives null instead of an exception.
		assertNull(SqliteJDBC.connectToDB(new ManifestDB().newRecord("HomeDomain", "missing.db"), dir, null));
	}
}
