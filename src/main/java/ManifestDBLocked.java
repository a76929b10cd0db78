/*
 * Decrypts an encrypted backup's Manifest.db and reads it as an ordinary manifest.
 * readEncryptedManifestDB finds Manifest.plist and gets the keybag, prompting for the password if
 * needed. It unwraps the database key with manifestDbKey and streams the AES-decrypted file into a
 * temporary directory. It then builds the manifest from that copy and deletes the directory on
 * every exit.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The Manifest.db of iOS 10.2+ encrypted backups, which has no SQLite header: it is decrypted
 * with the ManifestKey from Manifest.plist and then read as a ManifestDB.
 */
public class ManifestDBLocked extends ManifestDB {

	/**
	 * Reads the Manifest.db in tempDir, the decrypted copy.
	 */
	private ManifestDBLocked(File tempDir) throws NeedsReconstructionException {
		super(tempDir);
	}

	/**
	 * Returns null, or a manifest whose record list is null, on cancel or failure.
	 */
	public static MBDB readEncryptedManifestDB(File backupDir, File manifestPlistOrNull) {
		File manifestPlist = manifestPlistOrNull != null ? manifestPlistOrNull : EncryptionReader.getManifestPlist(backupDir);
		if (manifestPlist == null) {
			return null;
		}
		File tempDir = null;
		try {
			// a password already entered for this backup is reused without a prompt
			Pair<Keybag, Boolean> keybagPair = EncryptionReader.getKeybagFromFile(manifestPlist, "Please enter the password for this backup", "or cancel.", false, backupDir);
			Keybag keybag = keybagPair.getLeft();
			// A null keybag and a plist without a usable ManifestKey both end here with null,
			// before any temporary file exists.
			byte[] key = keybag == null ? null : manifestDbKey(keybag, manifestPlist);
			if (key == null) {
				return null;
			}

			tempDir = Files.createTempDirectory("manifestdb").toFile();
			File decrypted = new File(tempDir, "Manifest.db");
			InputStream in = Keybag.AESDecrypt(key, new File(backupDir, "Manifest.db"));
			try {
				FileUtils.copyInputStreamToFile(in, decrypted);
			} finally {
				IOUtils.closeQuietly(in);
			}
			// A NeedsReconstructionException from the constructor falls into the catch below, so
			// the caller sees null.
			ManifestDBLocked retVal = new ManifestDBLocked(tempDir);
			// the times are those of the encrypted original
			retVal.sourceManifest = new File(backupDir, "Manifest.db");
			return retVal;
		} catch (Exception e) {
			if (Main.DEBUG) {
				e.printStackTrace();
			}
			return null;
		} finally {
			// This runs on success too, so everything the returned manifest needs from the
			// decrypted copy must be read during the constructor call above.
			if (tempDir != null) {
				FileUtils.deleteQuietly(tempDir);
			}
		}
	}

	/**
	 * The key of the encrypted Manifest.db, unwrapped from the plist's ManifestKey: a 4-byte
	 * little-endian protection class, then the wrapped key. Null when the plist has none.
	 */
	static byte[] manifestDbKey(Keybag keybag, File manifestPlist) throws Keybag.InvalidPasswordException {
		byte[] manifestKey = EncryptionReader.getManifestKeyFromFile(manifestPlist);
		if (manifestKey == null || manifestKey.length < 4) {
			return null;
		}
		// For example, leading bytes 03 00 00 00 give class 3, and bytes 01 02 00 00 give 0x0201 =
		// 513.
		int protectionClass = (manifestKey[0] & 0xFF) | (manifestKey[1] & 0xFF) << 8 | (manifestKey[2] & 0xFF) << 16 | (manifestKey[3] & 0xFF) << 24;
		// The key material is everything after the 4-byte class, so a ManifestKey of exactly 4
		// bytes passes an empty array.
		return keybag.unwrapKeyForClass((short) protectionClass, Arrays.copyOfRange(manifestKey, 4, manifestKey.length));
	}

	@Override
	public boolean isEncryptedManifestDB() {
		return true;
	}
}
