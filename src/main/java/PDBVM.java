/*
 * Keeps a native voicemail database built from phone backups. The constructor opens it, and when
 * that fails it moves the old voicemail files and the database into a backup folder and opens a
 * fresh one. handleFile collects voicemail, WAL and address book entries into a map from name to
 * path, decrypting the voicemail database as it goes. sync then reads that map to register the
 * backup and its contacts, and each audio file with its transcript and the greeting. Both steps
 * decrypt through EncryptionReader, using key data stored per file base name. VMMessage converts
 * stored audio to mp3 on demand through copyAmrToMp3 and the native amrToMp3.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FilenameUtils;

public class PDBVM extends PDB {
	private native void open(String path)
			throws PDBException;

	private native void close();

	/**
	 * Calls super(false), then opens vm.sqlite in the app directory; recovery below runs at most
	 * once, and a second failed open leaves this constructor with PDBException.
	 */
	public PDBVM() throws PDBException, CrashReporter.DataFolderMissingException {
		super(false);
		try {
			// Any exception, not only PDBException, sends control into the recovery path.
			open(decipherAppDir + File.separator + "vm.sqlite");
		} catch (Exception e) {
			// Failed to open vm.sqlite. (Maybe it's corrupt). Move all the
			// voicemail files aside and open a fresh database.
			final String backupFolder = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "DecipherVoiceBackup";
			File backupFolderFile = new File(backupFolder);
			if (!backupFolderFile.exists())
				backupFolderFile.mkdirs();

			// We want to move all the voicemail files to Desktop\\DecipherVoiceBackup.
			final FilenameFilter dvmFiles = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Matches names such as "voicemail12.amr" as well as the database file itself.
					return name.startsWith("voicemail") || name.equals("vm.sqlite");
				}
			};

			// Lists only the top level of the app directory; subfolders are not searched.
			File[] toMove = decipherAppDirFile.listFiles(dvmFiles);
			// listFiles returns null when the folder is unreachable, as PDB() reports it.
			if (toMove == null)
				throw new CrashReporter.DataFolderMissingException("The Decipher VoiceMail data folder\n\n"
						+ decipherAppDirFile + "\n\n"
						+ "is missing, or is on an external/network shared drive that disconnected.\n"
						+ "Please contact us (support@vendor.example) for assistance! ");
			for (File f : toMove) {
				String name = f.getName();
				final String suffix = BackupLoader.getExtension(f);
				try {
					// A successful rename keeps the original name inside the backup folder.
					boolean success = f.renameTo(new File(backupFolder + File.separator + name));
					if (!success) {
						// The name is taken in the backup folder; move it under a unique temp name instead,
						// replacing the empty file that createTempFile made there.
						java.nio.file.Files.move(f.toPath(), File.createTempFile(name, suffix, backupFolderFile).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException ioe) {
					// createTempFile and the move throw IOException here; renameTo reports
					// failure through its result.
					throw new RuntimeException("While moving old files: " + ioe);
				}
			}
			
			// Opening the same path again works because vm.sqlite was just moved out, so a new
			// database is created; a failure here is not caught.
			this.open(decipherAppDir + File.separator + "vm.sqlite");
			// Inherited flag recording that the previous database was set aside.
			wasCorrupted = true;
		}
	}

	/**
	 * Releases the native database when the object is garbage-collected.
	 */
	protected void finalize() throws Throwable {
		this.close();
	}

	/**
	 * Checks only that the file is present; it does not open the database.
	 */
	public static boolean dbExists() {
		File f = new File(decipherAppDir + File.separator + "vm.sqlite");
		return f.exists();
	}

	/**
	 * Fixed answers read by the backup-loading code: encrypted backups are handled, and MBDB is
	 * parsed.
	 */
	public boolean handleEncryptedBackups() {
		return true;
	}

	public boolean parseBackupMBDB() {
		return true;
	}

	public boolean handleFileWithDomain() {
		return false;
	}

	/**
	 * Only records from HomeDomain and MediaDomain (or without a domain)
	 * are wanted.
	 */
	public boolean wantsThisRecord(String domain, String path) {
		// A null domain is accepted; the path argument is not consulted.
		if (domain != null && !domain.equals("HomeDomain")
				&& !domain.equals("MediaDomain"))
			return false;

		return true;
	}

	/**
	 * Fills map with base-name-to-backup-path entries, except for the voicemail database and WAL,
	 * which are decrypted at once and stored under "vm.db" and "vm.db-wal"; shaToDecryptMap gets
	 * the key data that sync later looks up by the same base names.
	 */
	public void handleFile(HashMap map, String key, String file, String domain, byte[] enc_key, Short flags, Keybag keybag, Map shaToDecryptMap) throws BadPaddingException {
		if (!wantsThisRecord(domain, key))
			return;

		// Takes every file under Library/Voicemail (for example "Library/Voicemail/12.amr") and
		// whatever isAddressBookFile accepts.
		if (key.startsWith("Library/Voicemail") || isAddressBookFile(domain, key)) {
			if (Main.DEBUG) System.out.println("Map " + key + " --> " + file);

			if (key.equals("Library/Voicemail/voicemail.db") || key.equals("Library/Voicemail/voicemail.db-wal")) {
				// Decrypt the voicemail database into a temp file, and its WAL beside it as
				// "<temp db>-wal" so that SQLite applies it.
				boolean wal = key.endsWith("-wal");
				try {
					// The WAL path is built from the map's "vm.db" entry, so the database must be
					// handled before its WAL for the two to sit side by side.
					File newFile = wal ? new File(map.get("vm.db") + "-wal") : File.createTempFile("voicemail", ".db");
					newFile.deleteOnExit();
					String newFilePath = newFile.getAbsolutePath();
					MBDB.Record r = EncryptionReader.makeTempRecord(domain, key, enc_key, flags, new MBDB());
					try (InputStream vmDBDecoder = EncryptionReader.openEncryptedFileForRead(new File(file), r, keybag);
							OutputStream outStream = new FileOutputStream(newFile)) {
						copyFileStreams(vmDBDecoder, outStream);
					}
					if (Main.DEBUG) System.out.println("Using: " + newFilePath + " instead of " + file);
					file = newFilePath;
					// Renaming key makes the decrypt entry below land under "vm.db" or
					// "vm.db-wal".
					key = wal ? "vm.db-wal" : "vm.db";
					map.put(key, newFilePath);
				} catch (IOException ioe) {
					// A failed decryption is only logged, leaving no "vm.db" entry, so sync later
					// returns 0.
					if (Main.DEBUG) System.out.println(ioe);
				}
			} else {
				if (Main.DEBUG) System.out.println("Keeping " + key + " --> " + file);
				// Keys by base name: "Library/Voicemail/12.amr" becomes "12.amr", and a later path
				// with the same base name overwrites it.
				map.put(new File(key).getName(), file);
			}
			// Stores key data only when a keybag exists and the key is longer than 4 bytes;
			// otherwise sync receives null key and flags.
			if (shaToDecryptMap != null && keybag != null && enc_key != null && enc_key.length > 4) {
				// Store the info needed to decrypt this file later
				java.util.TreeMap decryptData = new java.util.TreeMap();
				if (enc_key != null) decryptData.put("key", enc_key);
				if (flags != null)   decryptData.put("flags", flags);
				if (domain != null)  decryptData.put("domain", domain);
				if (key != null)     decryptData.put("path", key);
				shaToDecryptMap.put(new File(key).getName(), decryptData);
			}
		}
	}
    
    public native void deleteThread(long did, String phone) throws PDBException;

	public native void undeleteDeleted() throws PDBException;

	public void handleBackupLocation(long did, String backupPath, Map info, MBDB dummyMBDB) {
	}

	public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
		return true;
	}

	/**
	 * Syncs the voicemail database of a backup. Return value is the did
	 * assigned to that backup.
	 */
	private native long syncDB(String dbFile,
			String udid, String name, String type, String version, long java_time)
			throws PDBException;

	private native int syncAudio(long did, long mid, String audio, String transcript)
			throws PDBException;

	/**
	 * Mutates files by removing the database, address book and greeting entries, and adds "did" to
	 * info; returns 0 without syncing when files is null or has no "vm.db".
	 */
	public long sync(Map files, Map info, MBDB dummyMBDB) throws PDBException {
		if (Main.DEBUG) System.out.println("SYNC!");
		if (files == null)
			return 0;

		// the vm.db file is stored in our map with a special key
		String db_file = (String) files.remove("vm.db");
		String ab_file = (String) files.remove("AddressBook.sqlitedb");
		String abi_file = (String) files.remove("AddressBookImages.sqlitedb");
		if (db_file == null) {
			if (Main.DEBUG) System.out.println("db file is null!~~~~~~~~~~~~");
			return 0;
		}
		// The "shaToKeys" entry itself stays in files; the audio loop skips it because its value
		// is not a String.
		HashMap shaToKeys = (HashMap) files.get("shaToKeys");
		if (shaToKeys == null)
			shaToKeys = new java.util.HashMap();

		Keybag maybeKeybag = (Keybag) info.get("keybag");

		// decrypt AddressBook files if they exist (so we can sync address book pictures).
		Map keyInfo;
		MBDB.Record r;
		// Contacts are decrypted only when both files are present; a failure on either clears
		// both, so contacts are then not synced.
		if (ab_file != null && abi_file != null) {
			try {
				File ab_fileFile = new File(ab_file);
				keyInfo = (Map) shaToKeys.get("AddressBook.sqlitedb");
				// Missing key info yields an empty map, so makeTempRecord gets a null key and null
				// flags.
				if (keyInfo == null) keyInfo = new java.util.TreeMap();
				r = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
						(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
				File tmp_ab = File.createTempFile("abdb", ".db");
				tmp_ab.deleteOnExit();
				EncryptionReader.decryptFile(ab_fileFile, r, maybeKeybag, tmp_ab);
				ab_file = tmp_ab.getAbsolutePath();

				File abi_fileFile = new File(abi_file);
				keyInfo = (Map) shaToKeys.get("AddressBookImages.sqlitedb");
				if (keyInfo == null) keyInfo = new java.util.TreeMap();
				r = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
					(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
				File tmp_abi = File.createTempFile("abi", ".db");
				tmp_abi.deleteOnExit();
				EncryptionReader.decryptFile(abi_fileFile, r, maybeKeybag, tmp_abi);
				abi_file = tmp_abi.getAbsolutePath();
			} catch (java.io.IOException e) {
				if (Main.DEBUG) e.printStackTrace();
				ab_file = null; abi_file = null;
			} catch (javax.crypto.BadPaddingException bpe) {
				if (Main.DEBUG) { System.out.println("Error decrypting file"); bpe.printStackTrace(); }
				ab_file = null; abi_file = null;
			}
		}

		if (Main.DEBUG) {
			System.out.println("db_file is: " + db_file);
			System.out.println("ab_file is: " + ab_file);
			System.out.println("abi_file is: " + abi_file);
		}

		// info must hold udid, name, type, version and a Long "datelong"; a missing entry throws
		// NullPointerException, and a non-Long date throws ClassCastException.
		long did = syncDB(db_file,
						info.get("udid").toString().toUpperCase(),
						info.get("name").toString(),
						info.get("type").toString(),
						info.get("version").toString(),
						((Long)info.get("datelong")).longValue());
		// The did is put back into info so the caller can read it.
		info.put("did", did);

		if (ab_file != null && abi_file != null) {
			LoadingDialog.setStatusLabel("Syncing contacts...");
			syncAB(did, ab_file, abi_file);
		} else {
			if (ab_file == null)
				LoadingDialog.appendText2("Address Book file missing from backup.");
			if (abi_file == null)
				LoadingDialog.appendText2("Address Book Images file missing from backup.");
		}

		{
			// Counts every remaining entry, including transcripts, non-String values and
			// non-numeric names, so the progress step is coarse: 45 entries add 4 to the maximum.
			int totalFiles = files.size();
			int currFileNum = 0;
			LoadingDialog.appendMaxProgress(totalFiles/10);

		// copy All the audio
		LoadingDialog.setStatusLabel("Copying voicemail files...");
		if (Main.DEBUG) System.out.println("Copying voicemail files..." + totalFiles);
		{
			for (Iterator it = files.entrySet().iterator(); it.hasNext();) {
				currFileNum++;
				java.util.Map.Entry entry = (java.util.Map.Entry) it.next();

				String filekey = (String) entry.getKey();
				
				// We need to convert "Library\Voicemail\xyz.> to xyz
				Object maybeFilename = entry.getValue();
				if (!(maybeFilename instanceof String)) {
					if (Main.DEBUG) System.out.println("filename is not string" + maybeFilename);
					continue;
				}
				String origFilename = (String)maybeFilename;

				String suffix = FilenameUtils.getExtension(filekey);
				// Trims a trailing ">", turning "12.amr>" into "amr".
				if (suffix.endsWith(">"))
					suffix = suffix.substring(0, suffix.length() - 1);

				// The base name must parse as a long message id: "12.amr" gives 12, while
				// "Greeting.amr" is skipped here and handled after the loop.
				String midString = FilenameUtils.getBaseName(filekey);
				long mid;
				try {
					mid = Long.parseLong(midString);
				} catch (NumberFormatException nfe) {
					if (Main.DEBUG) System.out.println("nfe" + filekey + ": " + midString);
					continue;
				}

				// Skip transcripts...
				if (suffix != null && suffix.equals("transcript"))
					continue;

				String audioPath = uniqueDecipherFile("voicemail", suffix);
				if (!new File(origFilename).exists()) {
					if (Main.DEBUG) System.out.println("Original does not exist: " + origFilename);
					continue;
				}

				// Check for a transcript for this voicemail
				String transcript = null;
				try {
					String name = mid + ".transcript";
					// For key "12.amr" the path part is empty, so recordPath is "12.transcript",
					// which matches the base-name key handleFile stored;
					// "Library/Voicemail/12.amr" would give "Library/Voicemail/12.transcript".
					String recordPath = FilenameUtils.getPath(filekey) + name;
					String backupPath = (String) files.get(recordPath);
					if (Main.DEBUG) System.out.println("recordPath" + recordPath);
						if (Main.DEBUG) System.out.println("backupPath" + backupPath);

					if (backupPath != null) {
						keyInfo = (Map) shaToKeys.get(name);
						if (keyInfo == null) keyInfo = new java.util.TreeMap();
						r = EncryptionReader.makeTempRecord("HomeDomain", recordPath,
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
						try (InputStream is = EncryptionReader.openEncryptedFileForRead(
								new File(backupPath), r, maybeKeybag)) {
							KeyedArchiveReader.ArchivedObject archive = (KeyedArchiveReader.ArchivedObject)
									KeyedArchiveReader.readArchive(is);
							// Any error while reading the transcript leaves it null, and the audio
							// is still synced.
							transcript = archive.stringForKey("transcriptionString");
						}
					}
				} catch (Exception e) {
						if (Main.DEBUG) {
						e.printStackTrace();
						System.out.println("ignoring this transcript");
					}
				}

				try {
				// copy the audio only when the sync reports an update; otherwise drop the reserved path
					int update = syncAudio(did, mid, audioPath, transcript);
					// A positive result from syncAudio triggers decryption of the audio into the
					// reserved path; otherwise the path is deleted.
					if (update > 0) {
						LoadingDialog.setStatusLabel("Copying audio files: [" + currFileNum + "/" + totalFiles + "]");
						File phoneFSFile = new File(filekey);
						// Key data is looked up by the audio file's base name, matching
						// handleFile's keys.
						keyInfo = (Map) shaToKeys.get(phoneFSFile.getName());
						if (keyInfo == null) keyInfo = new java.util.TreeMap();
						r = EncryptionReader.makeTempRecord("HomeDomain", filekey,
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
						EncryptionReader.decryptFile(new File(origFilename), r, maybeKeybag, new File(audioPath));
					}
					else {
						new File(audioPath).delete();
					}
				} catch (Exception e) {
					// Any failure, including one from syncAudio or decryption, only logs the error
					// and moves on to the next entry.
					System.out.println("Error syncing audio: " + audioPath);
					// A partial copy is dropped, so the next import copies the audio again.
					new File(audioPath).delete();
				}
			}
		}

		// bonus... copy greeting file if present so we can add it as an
		// "outgoing" message.
		try {
			// Removed after the loop, which had already skipped it because "Greeting" is not
			// numeric.
			String greeting_file = (String) files.remove("Greeting.amr");
			if (greeting_file != null) {
				String greetingPath = uniqueDecipherFile("greeting", ".amr");
				keyInfo = (Map) shaToKeys.get("Greeting.amr");
				if (keyInfo == null) keyInfo = new java.util.TreeMap();
				r = EncryptionReader.makeTempRecord("HomeDomain", "Library/Voicemail/Greeting.amr",
						(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
				EncryptionReader.decryptFile(new File(greeting_file), r, maybeKeybag, new File(greetingPath));
				// Stored as a message of this backup, with the did in decimal and the backup date
				// as its date string.
				insertMessage("" + did, "Outgoing Greeting", info.get("datelong").toString(), greetingPath);
			}
		} catch (Exception e) {
			System.out.println("Error copying greeting: " + e);
		}

		}
		return did;
	}

	public static boolean willConvertToMP3() {
		// Always false unless Util.WILL_UPDATE_TO_5 is set; otherwise the "mp3Convert" preference
		// decides, defaulting to true everywhere but on a Mac.
		if (!Util.WILL_UPDATE_TO_5)
			return false;

		Boolean b = (Boolean) Preferences.getPreferenceItem("mp3Convert", !Util.IS_MAC);
		return b.booleanValue();
	}

	protected native void _query(String query_str, String alternate, boolean jsonOutput)
			throws PDBException;

	/**
	 * A voicemail message together with the path of its audio file.
	 */
	public static class VMMessage extends Message {
		long duration;
		private String audio;

		public String toString() {
			return "Voicemail length " + duration + " from " + name;
		}

		/**
		 * Returns null when no audio is set, otherwise a one-element list.
		 */
		public ArrayList<File> associatedFiles() {
			if (audio == null)
				return null;
			ArrayList<File> retVal = new ArrayList<File>(1);
			retVal.add(new File(audio));
			return retVal;
		}

		public void setAudio(String audioToSet) {
			audio = audioToSet;
		}

		/**
		 * Returns the path of the audio, converted to mp3 when enabled.
		 * Falls back to the original file if the conversion fails.
		 */
		public String getAudio(String fromName) {
			// With conversion off, returns the stored path as is, even if the file is gone.
			if (!willConvertToMP3())
				return audio;
			if (audio == null)
				return null;

			// If the file is gone, look for it in the app directory
			File audioFile = new File(audio);
			if (!audioFile.exists()) {
				// Rewrites the field itself, so later calls use the app-directory path with the
				// same file name; if that path is also missing, it is returned unconverted.
				audio = decipherAppDir + File.separator + audioFile.getName();
				audioFile = new File(audio);
				if (!audioFile.exists()) {
					return audio;
				}
			}
			audioFile = null;

			// An existing mp3 beside the audio is reused, so each file is converted only once.
			String mp3Path = BackupLoader.changeExtension(audio, "mp3");
			File mp3File = new File(mp3Path);
			if (mp3File.exists())
				return mp3Path;

			// We don't already have an mp3 on-disk, so make one.
			DateFormat formatter =
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// date is the message date; its year becomes the mp3 year tag.
			final Calendar c = Calendar.getInstance();
			c.setTime(date);

			// The artwork is copied once from a classpath resource into the app directory; after
			// an IO error the partial file is deleted and conversion still goes ahead.
			File artworkFile = new File(decipherAppDir + File.separator + "iTunesVM.jpg");
			if (!artworkFile.exists()) {
				InputStream stream = null; FileOutputStream outStream = null;
				try {
					stream = Util.class.getResourceAsStream("res/iTunes_voicemail.jpg");
					// Without the resource, the original audio path is returned without
					// conversion.
					if (stream == null)
						return audio;
					outStream = new FileOutputStream(artworkFile);
					try {
						copyFileStreams(stream, outStream);
					} catch (javax.crypto.BadPaddingException bpe) { // Not possible
						throw new RuntimeException("Not possible", bpe);
					}
					stream.close();
					outStream.close();
				} catch (IOException ioe) {
					if (Main.DEBUG) System.out.println("Error copying album art");
					artworkFile.delete();
				}
			}

			// Passes the short date-time as the title, the caller's name as the artist, and a
			// fixed album name.
			boolean conversionWorked = copyAmrToMp3(audio, mp3Path,
				formatter.format(date), fromName, "Voice Mail",
				"" + c.get(Calendar.YEAR), artworkFile.getAbsolutePath());
			if (conversionWorked) {
				return mp3Path;
			} else {
				// Better luck next time. Send back the amr file for now
				return audio;
			}
		}
	}

	protected void process(long uid, long device, String name, long date, long duration, String audio) {
		throw new RuntimeException("???");
	}

	/**
	 * Native converter; copyAmrToMp3 treats a result of 0 as success.
	 */
	private static native int amrToMp3(String inFile, String outFile, String waveFile,
			String songTitle, String artist, String album, String year, String artPath);
	/**
	 * Converts an amr audio file to an mp3 file with the given tags and
	 * artwork, using a temporary wav file. Returns true on success.
	 */
    public static boolean copyAmrToMp3(String fileIn, String fileOut,
			String title, String artist, String album, String year, String artworkPath) {
		try {
			// Scratch wav file for the conversion, removed when the JVM exits.
			final File tempFile = File.createTempFile("vmail", ".wav");
			tempFile.deleteOnExit();
			return amrToMp3(fileIn, fileOut, tempFile.getAbsolutePath(),
				title, artist, album, year, artworkPath) == 0;
		} catch (IOException ioe) {
			// Only a failure to create the temp file lands here; a converter failure comes back as
			// a nonzero result.
			return false;
		}
	}

	/**
	 * Native insert used by sync to add the greeting as a message of backup didString.
	 */
	public native void insertMessage(String didString, String title, String dateString, String audioPath)
			throws PDBException;

	public void reconstructMBDB(MBDB toInsertMBDB, File backupDir) {}
	public void loadBackupsPostHook() {}
}
