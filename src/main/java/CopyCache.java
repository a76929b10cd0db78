/*
 * Builds a new backup folder from an original one name by name, tracking which relative names it
 * has hard-linked and which it has copied so that reads and writes resolve to the right folder.
 * Files needed only for reading are linked (linkIfNeeded, linkSnapshotIfNeeded, linkExternal),
 * while copyForWriteIfNeeded deletes an earlier link and writes a real copy before a file is
 * changed. The two name lists are the only shared state, and each method checks them before
 * touching the disk. copyADatabase also copies a database's -wal and -shm files under the
 * database's name. A log stream can be opened in the new folder.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

public class CopyCache {
	/**
	 * originalBackup is the read source; newBackup receives every link, copy and new file.
	 */
	private File originalBackup, newBackup;
	/**
	 * Membership is tested with ArrayList.contains, a linear scan per lookup.
	 */
	private ArrayList<String> copiedFilenames, linkedFilenames;
	
	public CopyCache(File orig, File newBack) {
		originalBackup = orig;
		newBackup = newBack;
		copiedFilenames = new ArrayList<String>();
		linkedFilenames = new ArrayList<String>();
	}

	public File getOriginalBKFolder() {
		return originalBackup;
	}
	public File getNewBKFolder() {
		return newBackup;
	}

	// files already copied or linked are read from the new backup
	public File getPathForRead(String filename) throws IOException {
		if(!copiedFilenames.contains(filename) && !linkedFilenames.contains(filename)) {
			return new File(originalBackup, filename);
		} else {
			return new File(newBackup, filename);
		}
	}
	
	/**
	 * Returns the new file if the name is tracked and still present, and null if it is tracked but
	 * gone so the caller reprocesses it. Otherwise it hard-links the original and records the
	 * name, returning null when the original is missing or the link fails.
	 */
	public File linkIfNeeded(String filename) throws IOException {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		if(linkedFilenames.contains(filename) || copiedFilenames.contains(filename)) {
			if(newFile.exists()) {
				if(Main.DEBUG) { System.out.println("We linked it already: " + newFile.length()); }
				return newFile;
			} else {
				// return null and process the file again
				if(Main.DEBUG) { System.out.println("We deleted it already..."); }
				return null;
			}
		} else {
			File oldFile = new File(originalBackup, filename);
			if(oldFile.exists()) {
				if(PDB.hardLinkFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath())) {
					linkedFilenames.add(filename);
					return newFile;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		
	}
	
	// re-organization utilities
	private void ensureBackupPath(File newFile) {
		File parent = newFile.getParentFile();
		if(!newBackup.equals(parent)) {
			try {
				FileUtils.forceMkdir(parent);
			} catch(IOException ioe) {
				// read only folder?
				throw new CrashReporter.DiskSpaceException(ioe);
			}
		}
	}
	
	public File copyForWriteIfNeeded(String filename) {
		File oldFile = new File(originalBackup, filename);
		return copyForWriteIfNeeded(filename, oldFile);
	}
	
	// from files moved outside the BK dir
	public File copyForWriteIfNeeded(String filename, File oldFile) {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		// An existing destination is returned as-is, unless it is a hard link to the original.
		if(newFile.exists() && !linkedFilenames.contains(filename)) {
			if(Main.DEBUG) {
				System.out.println("This file already exists, don't overwrite it!");
				new Exception().printStackTrace();
			}
			return newFile;
		}
		// A copied name returns its file if it still exists, and null if it has since been
		// deleted.
		if(copiedFilenames.contains(filename)) {
			if(newFile.exists()) {
				return newFile;
			} else {
				return null;
			}
		} else if(linkedFilenames.contains(filename)) {
			// The link is dropped and deleted so the copy below writes a separate file rather than
			// into the shared link.
			if(newFile.exists()) {
				linkedFilenames.remove(filename);
				newFile.delete();
			} else {
				// the linked file is gone
				return null;
			}
		}
		if(!oldFile.exists()) {
			// don't check again in a filename-based copyIfNeeded for an absent file
			copiedFilenames.add(filename);
			return null;
		}
		// On failure the partial file is deleted and the name is not recorded, so a later call
		// retries the copy.
		try {
			PDB.copyFile(oldFile, newFile);
			copiedFilenames.add(filename);
			return newFile;
		} catch(IOException ioe) {
			System.out.println(ioe);
			if(newFile.exists()) {
				// delete half copy
				newFile.delete();
			}
			return null;
		}
	}
	
	/**
	 * Creates an empty placeholder only when nothing exists at the name.
	 */
	public void touchIfNeeded(String filename) throws IOException {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		if(!newFile.exists()) {
			FileUtils.touch(newFile);
		}
	}
	
	/**
	 * Fills a new file with size zero bytes in 1024-byte blocks, shortening the last: 2500 gives
	 * 1024, 1024 and 452; 0 gives an empty file.
	 */
	public void touchWithSizeIfNeeded(String filename, long size) throws IOException {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		if(newFile.exists()) return;
		
		try(FileOutputStream fos = new FileOutputStream(newFile)) {
			byte[] zeros = new byte[1024];
			for(int i = 0; i < size; i += 1024) {
				long block = size-i;
				if(block < 1024) {
					zeros = new byte[(int) block];
				}
				fos.write(zeros);
			}
		}
	}
	
	/**
	 * The sidecar name is marked copied before the copy, so a second call returns null even when
	 * the first found no original. The copy is written as dbHashName plus the extension, beside
	 * the copied database rather than under its own name.
	 */
	private File copyWalShm(String dbHashName, String walshmExtension, String walShmHashName) throws IOException {
		if(copiedFilenames.contains(walShmHashName)) return null;
		if(linkedFilenames.contains(walShmHashName)) {
			File f = new File(newBackup, walShmHashName);
			if(f.exists()) f.delete();
		}
		File originalWal = new File(originalBackup, walShmHashName);
		copiedFilenames.add(walShmHashName);
		if(originalWal.exists()) {
			File newWal = new File(newBackup, dbHashName + walshmExtension);
			PDB.copyFile(originalWal, newWal);
			return newWal;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the database copy, the -wal copy and the -shm copy in that order; a slot stays null
	 * when the sidecar has no record in mbdb or was not copied.
	 */
	public File[] copyADatabase(String hashName, String backupDomain, String backupPath, MBDB mbdb) throws IOException {
		File[] retVal = new File[3];
		retVal[0] = copyForWriteIfNeeded(hashName);
		// check for journal
		final String journal = "-wal";
		final String shm = "-shm";
		
		MBDB.Record wal = mbdb.findRecord(backupDomain, backupPath+journal);
		if(wal != null) {
			new Exception("FOUND A WAL FILE IN BACKUP").printStackTrace();
			retVal[1] = copyWalShm(hashName, journal, wal.backupLocation());
			System.out.println("Wal file copy is" + retVal[1]);
		}
		
		MBDB.Record shmRecord = mbdb.findRecord(backupDomain, backupPath+shm);
		if(shmRecord != null) {
			new Exception("FOUND A SHM FILE IN BACKUP").printStackTrace();
			retVal[2] = copyWalShm(hashName, shm, shmRecord.backupLocation());
			System.out.println("Shm file copy is" + retVal[2]);
		}
		
		return retVal;
	}

	/**
	 * Null when the name is absent from the original's Snapshot folder.
	 */
	public File getPathForSnapshotRead(String filename) throws IOException {
		File snapshot = new File(originalBackup, "Snapshot");
		File retVal = new File(snapshot, filename);
		if(retVal.exists()) {
			return retVal;
		} else {
			return null;
		}
	}
	
	public boolean originalHasSnapshot() {
		File snapshot = new File(originalBackup, "Snapshot");
		return snapshot.exists() && snapshot.isDirectory();
	}
	
	/**
	 * Returns 0 when there is no Snapshot folder.
	 */
	public long getSnapshotModified() {
		File snapshot = new File(originalBackup, "Snapshot");
		if(!snapshot.exists()) return 0;
		return snapshot.lastModified();
	}
	
	public long getSnapshotSize() {
		File snapshot = new File(originalBackup, "Snapshot");
		if(!snapshot.exists()) return 0;
		return FileUtils.sizeOf(snapshot);
	}
	
	/**
	 * True for a name already tracked, without checking the disk, or after a successful link;
	 * false when the snapshot lacks the file or linking fails.
	 */
	public boolean linkSnapshotIfNeeded(String filename) throws IOException {
		File oldFile = getPathForSnapshotRead(filename);
		if(oldFile != null) {
			File newFile = new File(newBackup, filename);
			ensureBackupPath(newFile);
			if(linkedFilenames.contains(filename) || copiedFilenames.contains(filename)) {
				return true;
			} else {
				if(PDB.hardLinkFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath())) {
					linkedFilenames.add(filename);
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	
	/**
	 * Links only when the destination does not exist yet, so an existing file is never replaced.
	 */
	public boolean linkExternal(String filename, File otherFile) {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		if(otherFile != null && otherFile.exists() && !newFile.exists()) {
			if(PDB.hardLinkFile(otherFile.getAbsolutePath(), newFile.getAbsolutePath())) {
				linkedFilenames.add(filename);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * The name is not recorded in either list, so getPathForRead still resolves it to the original
	 * folder.
	 */
	public boolean copyExternal(String filename, File otherFile) {
		try {
			File newFile = new File(newBackup, filename);
			ensureBackupPath(newFile);
			if(otherFile != null && otherFile.exists() && !newFile.exists()) {
				PDB.copyFile(otherFile, newFile);
				return true;
			} else {
				return false;
			}
		} catch(IOException ioe) {
			return false;
		}
	}
	
	
	/**
	 * Decrypts the replacement through EncryptionReader while copying; FileNotFoundException is
	 * rethrown, while other I/O and padding errors return false.
	 */
	public boolean copyExternal(String filename, RepairUtil.ReplacementFile replacement)
			throws FileNotFoundException {
		try {
			File newFile = new File(newBackup, filename);
			ensureBackupPath(newFile);
			if(replacement.file == null || !replacement.file.exists()) {
				return false;
			}
			try(InputStream fromStream = EncryptionReader.openEncryptedFileForRead(replacement.file, replacement.record, replacement.keybag);
					FileOutputStream toStream = new FileOutputStream(newFile)) {
				PDB.copyFileStreams(fromStream, toStream);
			}
			return true;
		} catch(FileNotFoundException fnfe) {
			throw(fnfe);
		} catch(IOException ioe) {
			return false;
		} catch(BadPaddingException bpe) {
			return false;
		}
	}
	
	/**
	 * The plaintext is encrypted with the record's key unwrapped through the keybag, and the name
	 * is recorded as copied so later reads use the new backup.
	 */
	public void encryptFromExternal(MBDB.Record r, File plainToEncryptIn, Keybag keybag) throws Exception {
		String backupPath = r.backupLocation();
		byte[] unwrapped = r.getDecryptionKey(keybag);
		Keybag.AESEncrypt(unwrapped, plainToEncryptIn, new File(newBackup, backupPath));
		copiedFilenames.add(backupPath);
	}
	
	
	/**
	 * Returns false when the file already exists.
	 */
	public boolean newBlankFile(String filename) throws IOException {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		return newFile.createNewFile();
	}

	/**
	 * Overwrites any existing file; a padding error is rethrown unchecked, and true is returned
	 * whenever no exception occurs.
	 */
	public boolean forceInputStreamNewBackup(String filename, InputStream is) throws IOException {
		File newFile = new File(newBackup, filename);
		ensureBackupPath(newFile);
		try(OutputStream os = FileUtils.openOutputStream(newFile)) {
			PDB.copyFileStreams(is, os);
		} catch(BadPaddingException bpe) {
			throw new RuntimeException(bpe);
		}
		return true;
	}
	
	/**
	 * Returns false when Util.findRecordInBackup cannot locate the record in the original folder.
	 */
	public boolean copyToTemp(MBDB.Record record, File tempFile) throws IOException {
		File backupFile = Util.findRecordInBackup(originalBackup, record);
		if(backupFile == null) return false;
		
		PDB.copyFile(backupFile, tempFile);
		return true;
	}
	
	
	public boolean fileExists(MBDB.Record record) {
		return Util.findRecordInBackup(originalBackup, record) != null;
	}
	
	public File getFile(MBDB.Record record) {
		return Util.findRecordInBackup(originalBackup, record);
	}
	
	/**
	 * Checks only the new backup folder, by the record's backup location.
	 */
	public boolean fileExistsNewBackup(MBDB.Record r) {
		return new File(newBackup, r.backupLocation()).exists();
	}
	
	
	public PrintStream openLoggingWriter() {
		return openLoggingWriterFromFolder(newBackup);
	}
	
	
	/**
	 * Opens the product's log file in append mode and writes header lines for version, license, OS
	 * and default charset. If opening fails it returns System.err, so callers never receive null.
	 */
	public static PrintStream openLoggingWriterFromFolder(File newBackup) {
		String filename;
		switch(Kind.softwareKind) {
		case REPAIR:
			filename = "DBRLOG.txt";
			break;
		default:
			filename = "DECIPHER.txt";
			break;		
		}
		try {
			FileOutputStream out = FileUtils.openOutputStream(new File(newBackup, filename), true);
			PrintStream retVal = new PrintStream(out);
			CleanerBrowser.writeRepairLog(retVal, Util.getVersionString());
			String liCode = Registration.getLicenseCode();
			CleanerBrowser.writeRepairLog(retVal, "License: " + liCode);
			CleanerBrowser.writeRepairLog(retVal, "OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
			CleanerBrowser.writeRepairLog(retVal, Charset.defaultCharset().toString());
			return retVal;
		} catch(IOException ioe) {
			return System.err;
		}
	}
}
