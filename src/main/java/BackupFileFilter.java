/*
 * Declares the callbacks a backup reader drives: switches that choose what is read, a validation
 * step that can reject the backup, two per-file handlers (one given a manifest record, one given
 * domain and path and screened by wantsThisRecord), then sync to import what was collected and
 * handleBackupLocation to report where each backup lives.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * BackupLoader hands every file of every backup it reads to the product's filter, then asks the
 * filter to import the result. All methods are called on the start-up worker thread.
 */
public interface BackupFileFilter {
	boolean parseBackupMBDB();

	boolean handleEncryptedBackups();

	boolean handleFileWithDomain();

	/** A false result rejects the backup. */
	boolean validateAndInfo(MBDB mbdb, Keybag keybagOrNull, File backupDir, LoadingDialog dialog);

	void handleFile(HashMap map, String relPath, MBDB.Record r, File backupDir, Keybag keybag, Map shaToKeys)
			throws BadPaddingException;

	boolean wantsThisRecord(String domain, String path);

	void handleFile(HashMap map, String originalPath, String currentPath, String domain, byte[] encKey,
			Short flags, Keybag keybag, Map shaToKeys) throws BadPaddingException;

	/**
	 * Imports the collected files. Returns the device id: &gt;0 imported, 0 nothing to import,
	 * &lt;0 database error, -16000 iOS version too new.
	 */
	long sync(Map files, Map deviceInfo, MBDB dummyManifest) throws PDBException;

	void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummyOrNull)
			throws BadPaddingException;

	void reconstructMBDB(MBDB toFill, File backupDir);
}
