import java.io.File;

/**
 * The Manifest.db of iOS 10.2+ encrypted backups, which has no SQLite header: it is decrypted
 * with the ManifestKey from Manifest.plist and then read as a ManifestDB.
 */
public class ManifestDBLocked extends ManifestDB {

	/**
	 * Returns null, or a manifest whose record list is null, on cancel or failure.
	 */
	public static MBDB readEncryptedManifestDB(File backupDir, File manifestPlistOrNull) {
		throw new UnsupportedOperationException("ManifestDBLocked.readEncryptedManifestDB : not yet implemented");
	}

	@Override
	public boolean isEncryptedManifestDB() {
		return true;
	}
}
