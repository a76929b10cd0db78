/*
 * Checks that backups built by EncryptedBackups load through BackupLoader while a background
 * thread answers the password prompt. It also checks that Keybag and EncryptionReader decrypt with
 * the right keys and refuse the wrong ones. Each loading test builds a backup in a temp folder,
 * queues prompt answers, loads it into a ScavengerFileFilter, and inspects the prompt texts, the
 * loader's log lines and the filter's devices. The remaining tests use keybags and key blobs
 * directly, without a window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dd.plist.NSData;

/**
 * Encrypted backups: password prompt, keybag, encrypted Manifest.db and files, loaded as the
 * SCAVENGER program loads them (BackupLoader, ScavengerFileFilter).
 */
public class EncryptionTest {
	static Display display;
	static boolean ownDisplay;

	@BeforeAll
	static void setUp() {
		Kind.softwareKind = Kind.SoftwareKind.SCAVENGER;
		// A display already running on this thread is reused and left alone; only a display
		// created here is disposed in tearDown.
		ownDisplay = Display.getCurrent() == null;
		display = Display.getDefault();
	}

	@AfterAll
	static void tearDown() {
		if (ownDisplay) {
			display.dispose();
		}
	}

	/** The loading window, keeping its log lines. */
	static class Log extends LoadingDialog {
		/**
		 * Collects every appendText call in order; the assertions expect each line to end with
		 * "\n".
		 */
		final List<String> lines = new ArrayList<String>();

		Log() {
			super(display);
		}

		@Override
		public void appendText(String text) {
			// Records the text instead of handing it to the superclass.
			lines.add(text);
		}
	}

	static List<String> load(File dir, ScavengerFileFilter filter) {
		Log log = new Log();
		new BackupLoader(log).loadBackupsFromDirectories(filter, new File[] {dir});
		// The loading window is disposed so no test leaves it open.
		log.myWindow.dispose();
		return log.lines;
	}

	static Map<String[], byte[]> files() {
		byte[] photo = new byte[5000];
		// Random contents give a 5000-byte photo that differs from the short text file.
		EncryptedBackups.RND.nextBytes(photo);
		return TestBackups.files("HomeDomain", "Library/SMS/sms.db", "plain sms bytes", "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", photo);
	}

	@Test
	public void wrongPasswordIsAskedAgainThenRightOneOpensFiles() throws Exception {
		Map<String[], byte[]> files = files();
		// The wrong password is queued first and the right one second, so the loader must ask
		// twice.
		File dir = EncryptedBackups.build(Files.createTempDirectory("enc").toFile(), "aaaa00000000000000000000000000000000aaaa", "s3cret pw", files);
		List<String> prompts = EncryptedBackups.answerPrompts("wrong", "s3cret pw");
		ScavengerFileFilter filter = new ScavengerFileFilter();
		List<String> log = load(dir, filter);

		assertEquals(2, prompts.size(), log.toString());
		assertTrue(prompts.get(0).contains("Please enter your password for Locked Phone"), prompts.get(0));
		assertTrue(prompts.get(0).contains("(Backup password is from Locked Phone)"), prompts.get(0));
		assertTrue(prompts.get(1).contains("Incorrect backup password, please try again."), prompts.get(1));
		assertTrue(log.contains("Password correct for encrypted backup.\n"), log.toString());
		assertFalse(log.contains("Error reading iOS 10-12 backup."), log.toString());
		// The keybag opened during loading is stored in the device info map under "keybag" and
		// reused below.
		Long did = (Long) filter.getDevices().get(0);
		Keybag keybag = (Keybag) ((HashMap) filter.getDeviceInfoMap().get(did)).get("keybag");
		assertNotNull(keybag);

		// reopening uses the remembered key, with no prompt
		MBDB manifest = MBDB.readBackupManifest(dir);
		assertTrue(manifest.isEncryptedManifestDB());
		assertEquals(2, manifest.getRecordCount());
		for (Map.Entry<String[], byte[]> e : files.entrySet()) {
			MBDB.Record r = manifest.findRecord(e.getKey()[0], e.getKey()[1]);
			File blob = Util.findRecordInBackup(dir, r);
			// Each stored file decrypts back to its original bytes with its record and that
			// keybag.
			assertArrayEquals(e.getValue(), IOUtils.toByteArray(EncryptionReader.openEncryptedFileForRead(blob, r, keybag)));
			// the backup folder is found above the two-hex subfolder
			assertArrayEquals(e.getValue(), IOUtils.toByteArray(EncryptionReader.openEncryptedFileForRead(blob, r.domain, r.path, null)));
		}
		assertEquals(2, prompts.size());
	}

	@Test
	public void cancelSkipsTheBackup() throws Exception {
		File dir = EncryptedBackups.build(Files.createTempDirectory("enc").toFile(), "bbbb00000000000000000000000000000000bbbb", "other", files());
		// The cast makes a one-element array holding null, which answerPrompts turns into a click
		// on Cancel.
		List<String> prompts = EncryptedBackups.answerPrompts((String) null);
		ScavengerFileFilter filter = new ScavengerFileFilter();
		List<String> log = load(dir, filter);

		assertEquals(1, prompts.size());
		assertTrue(log.contains("This backup is encrypted and the backup password wasn't entered. If you would like to read this backup, please enter the backup password when prompted on the next launch of the program.\n"), log.toString());
		// A cancelled backup adds no device.
		assertTrue(filter.getDevices().isEmpty());
	}

	@Test
	public void keybagRefusesWrongKeysAndOlderFormatDerives() throws Exception {
		// before iOS 10.2: PBKDF2-SHA1 only
		byte[][] classKeys = new byte[5][];
		NSData bag = new NSData(EncryptedBackups.keybag("pw", false, classKeys));
		Keybag k = new Keybag(bag, "pw");
		// Case matters: "pW" does not open the keybag.
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(bag, "pW"));
		// A 32-byte key that is not the derived one is refused as well. The derived key itself, on
		// the next line, opens the keybag without the password.
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(bag, new byte[32]));
		assertNotNull(new Keybag(bag, k.getDerivedKey()));

		byte[] fileKey = EncryptedBackups.random(32);
		byte[] blob = EncryptedBackups.keyBlob(EncryptedBackups.FILE_CLASS, classKeys[EncryptedBackups.FILE_CLASS], fileKey);
		// Bytes 4 to 44 of the blob are the 40-byte wrapped key that follows the 4-byte class.
		assertArrayEquals(fileKey, k.unwrapKeyForClass((short) EncryptedBackups.FILE_CLASS, java.util.Arrays.copyOfRange(blob, 4, 44)));
		// a damaged wrapped key fails the RFC 3394 check; MBDB reads that as "no key"
		blob[10] ^= 1;
		// Byte 10 lies inside the wrapped key, so flipping it breaks the wrap's integrity check.
		assertThrows(Keybag.KeywrapException.class, () -> k.unwrapKeyForClass((short) EncryptedBackups.FILE_CLASS, java.util.Arrays.copyOfRange(blob, 4, 44)));
		assertNull(EncryptionReader.makeTempRecord("HomeDomain", "x", blob, (short) EncryptedBackups.FILE_CLASS, new MBDB()).getDecryptionKey(k));
	}

	@Test
	public void tempRecordWithoutFlagsDecryptsAndWrongKeyFailsWithBadPadding() throws Exception {
		byte[][] classKeys = new byte[5][];
		// The iOS 10.2 form of the keybag, with the two-stage derivation.
		Keybag k = new Keybag(new NSData(EncryptedBackups.keybag("pw", true, classKeys)), "pw");
		byte[] fileKey = new byte[32];
		java.util.Arrays.fill(fileKey, (byte) 1);
		File f = File.createTempFile("enc", ".bin");
		// "message text" is 12 bytes, so it encrypts to a single 16-byte block.
		Files.write(f.toPath(), EncryptedBackups.encrypt(fileKey, "message text".getBytes()));
		// PDB and PDBVM pass a null flags value: the class comes from the key blob
		MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db",
				EncryptedBackups.keyBlob(EncryptedBackups.FILE_CLASS, classKeys[EncryptedBackups.FILE_CLASS], fileKey), (Short) null, new MBDB());
		assertEquals("message text", new String(IOUtils.toByteArray(EncryptionReader.openEncryptedFileForRead(f, r, k))));

		// PDB.copyFileStreams looks for the BadPaddingException behind the IOException
		try (InputStream in = Keybag.AESDecrypt(new byte[32], f)) {
			// The failure appears on read, as an IOException whose cause is the padding error.
			IOException e = assertThrows(IOException.class, () -> IOUtils.toByteArray(in));
			assertInstanceOf(BadPaddingException.class, e.getCause());
		}
	}
}
