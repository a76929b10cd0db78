/*
 * Loads, edits and writes a device backup manifest made of file records, each holding a domain, a
 * path, a link target, a content hash, a wrapped key, POSIX metadata, a size, a protection class
 * and name/value properties. readBackupManifest and createBlankManifest pick a manifest class from
 * what sits in the backup folder (a Snapshot folder, Manifest.db, Manifest.mbdb, plist version
 * fields), parseMBDB walks the binary manifest into _recordList, the find methods search that
 * list, remove and addFakeRecord edit it in place, and writeDB writes it back in the same field
 * order the parser reads. The nested Record class classifies entries by domain and path, names
 * each stored file by a SHA-1 of domain and path, checks stored files and handles keys. Static
 * switches, shared by every instance, steer parsing and what isKnownSpuriousSystemFile reports;
 * the SHA-1 digest and the MIME cache are static too, and the asset map built by getSameAssetUUID
 * stays until releaseAssetMap.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.InvalidPathException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

public class MBDB {
	public static boolean iOSBetaStepDown = false;
	/**
	 * When set, isKnownSpuriousSystemFile also reports system container and shared system
	 * container domains, camera roll media analysis paths and HomeDomain user configuration
	 * profiles.
	 */
	public static boolean betaStepDown93to92 = false;
	/**
	 * When set, isKnownSpuriousSystemFile reports every record for which requiresiOS11orHigher is
	 * true, which means InstallDomain records.
	 */
	public static boolean betaStepDown11to10 = false;
	/**
	 * Read only while betaStepDown11to10 is also set; then SMS records, as isSMSFile defines them,
	 * are reported too.
	 */
	public static boolean betaStepDown11to10_strip_sms = false;
	
	public static boolean STEP_DOWN_11_1_BETA = true;
	public static boolean STEP_DOWN_11_3_BETA = false;
	/**
	 * When set, isKnownSpuriousSystemFile reports every NetworkDomain record.
	 */
	public static boolean STEP_DOWN_15_BETA = false;
	
	public static boolean COPY_SPURIOUS = false;
	/**
	 * When set, isKnownSpuriousSystemFile reports RootDomain, InstallDomain and DatabaseDomain
	 * records, installation domains, many HomeDomain preferences and board-related files, and
	 * trust store files in keychain domains.
	 */
	public static boolean JAILBREAK_REMNANTS = false;
	/**
	 * When set, isKnownSpuriousSystemFile reports every record except those that
	 * isNeededForNoErrors, isCameraRoll, isSMSFile, isContacts or isHomeScreenLayout accept.
	 */
	public static boolean FACEBOOK_JAILBREAK_REMNANTS = false;
	/**
	 * When set, records whose path mentions wifi, radios or bluetooth, carrier and configuration
	 * profile files, and all of SystemPreferencesDomain are reported as spurious.
	 */
	public static boolean APN_REMNANTS = false;
	/**
	 * When set, any record whose domain or path contains accessibility or springboard, in any
	 * letter case, is reported as spurious.
	 */
	public static boolean STRIP_ACC_SB = false;
	public static boolean STRIP_ADDRESS_BOOK = false;
	public static boolean FIX_USER = false;
	public static boolean STRIP_ITUNES_ACCOUNTS = false;
	public static boolean STRIP_CALL_HISTORY = false;
	/**
	 * When set, every system container and shared system container domain record is reported as
	 * spurious.
	 */
	public static boolean PURGE_SYS_DOMAINS = false;
	public static boolean SHARED_WEB_CREDENTIALS = false;
	
	private static final boolean PARSE_DEBUG = false;
	private static final boolean MBDB_CONTENTS_DEBUG = false;
	
	/**
	 * Static, so one value covers every parse: each four-argument parseMBDB call sets it and
	 * readDBRecord reads it, and a pickup parse nested inside another parse sets the same value
	 * again.
	 */
	private static boolean SCAN_NULL_BYTES = false;
	
	/**
	 * When true the parser treats a record with more than 100 properties, a null property pair,
	 * name or value, or a value over 50000 bytes as damage and sends it to the recovery path.
	 * TRY_TO_PICKUP copies this value once when the class loads, so setting this later leaves
	 * TRY_TO_PICKUP unchanged.
	 */
	public static boolean CHECK_PROPS_PARSE = false;
	/**
	 * When true, a parse that fails part way tries to pick up again at the next
	 * camera roll or app domain entry.
	 */
	public static boolean TRY_TO_PICKUP = CHECK_PROPS_PARSE;
	
	/**
	 * Decodes domain and path bytes in the Record constructor; Charset.decode replaces malformed
	 * UTF-8 rather than rejecting it.
	 */
	public static Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	public static final String WHATSAPP_BID = "net.whatsapp.WhatsApp";
	
	public static final String INFO_PLIST = "Info.plist";
	public static final String MBDB_FILENAME = "Manifest.mbdb";
	
	/**
	 * Records in file order; writeDB writes them in this order and the find methods return indexes
	 * into it. It is null when parsing failed, which getRecordList hides and getRecordListWithNull
	 * does not.
	 */
	protected ArrayList<Record> _recordList;

	/**
	 * Set by readBackupManifest when the records came from the Snapshot subfolder rather than the
	 * backup root.
	 */
	public boolean isFromSnapshot = false;
	
	// actual domains
	public static final String HOMEDOMAIN = "HomeDomain";
	public static final String CAMERAROLLDOMAIN = "CameraRollDomain";
	public static final String MEDIADOMAIN = "MediaDomain";
	public static final String NOTES_APP_DOMAIN = "AppDomainGroup-group.com.apple.notes";
	public static final String KEYCHAIN_DOMAIN = "KeychainDomain";
	public static final String HEALTH_DOMAIN = "HealthDomain";
	public static final String INSTALL_DOMAIN = "InstallDomain";
	public static final String DATABASE_DOMAIN = "DatabaseDomain";
	public static final String WIRELESS_DOMAIN = "WirelessDomain";
	public static final String NETWORK_DOMAIN = "NetworkDomain";
	
	// fake domains
	public static final String DBB_ROOT = "DBBRootDomain";
	
	public static final String DOMAIN_SEPARATOR = "--";
	public static final String NOTES_BUNDLE_ID1 = "com.apple.notes";
	public static final String NOTES_BUNDLE_ID2 = "com.apple.mobilenotes";
	public static final String SMS_PATH = "Library/SMS/sms.db";
	public static final String KEYCHAIN_BACKUP_PATH = "keychain-backup.plist";
	
	public static final String APPLE_DOMAIN = "com.apple";
	
	
	/**
	 * Ten characters long, which is why getAppDomain and getBreakoutDomain cut the domain at index
	 * 10.
	 */
	public static final String APPDOMAIN = "AppDomain-";
	
	public static final String PHOTOS_DB_PATH = "Media/PhotoData/Photos.sqlite";
	
	private static final boolean READ_BOTH_MANIFESTS = false;
	
	// map of asset uuid to the records that contain it
	private TreeMap<String, ArrayList<Record>> uuidToRecords;
	
	// We recommend using "readBackupManifest" or "createBlankManifest" to 
	// get the right subclass for the version
	
	private MBDB(File backupDir) {
		_recordList = parseMBDB(backupDir);
	}
	
	/**
	 * Don't try to load an existing database, start with nothing.
	 * -- for older version of iOS
	 */
	public MBDB() {
		_recordList = new ArrayList<Record>();
	}
	
	/**
	 * Returns a new empty MBDB no matter which records this one holds.
	 */
	public MBDB newBlank() {
		return new MBDB();
	}
	
	/**
	 * Looks up the Manifest.plist with EncryptionReader and hands it to the two-argument overload.
	 */
	public static MBDB readBackupManifest(File backupDir) {
		File manifestPlist = EncryptionReader.getManifestPlist(backupDir);
		return readBackupManifest(backupDir, manifestPlist);
	}
	
	/**
	 * Order of preference: a Snapshot subfolder that yields a manifest wins; then Manifest.db,
	 * read as SQLite when it starts with the SQLite header and as an encrypted manifest otherwise;
	 * then Manifest.mbdb. The result is null when no manifest file exists or the chosen reader
	 * left a null record list.
	 */
	public static MBDB readBackupManifest(File backupDir, File manifestPlistFor10_2) {
		MBDB retVal = null;
		MBDB snapshotBackup = null;
		File snapshot = new File(backupDir, "Snapshot");
		if (snapshot.exists()) {
			if (Main.DEBUG) {
				System.out.println("have snapshot, looking at manifests in " + snapshot);
			}
			// The snapshot folder is treated as a whole backup of its own, so its Manifest.plist
			// is looked up again instead of using manifestPlistFor10_2.
			retVal = readBackupManifest(snapshot);
			if (retVal != null) {
				retVal.isFromSnapshot = true;
				return retVal; 
			}
			// don't return yet, might still have a better further manifest in the
			// root dir
		}
		File dbfile = new File(backupDir, "Manifest.db");
		File mbdbfile = new File(backupDir, MBDB.MBDB_FILENAME );
		// There are then several different possibilities here based on if the manifest 
		// is corrupt, encrypted or plain
		if (dbfile.exists()) {
			// A Manifest.db whose first bytes are not the SQLite header, an empty file included,
			// goes to the encrypted reader below.
			if (Record.isSqliteFile(dbfile)) {
				try {
					retVal = new ManifestDB(backupDir);
				} catch (ManifestDB.NeedsReconstructionException sqlitecorrupt) {
					// Before reconstruction the damaged database is copied to a dated file in
					// PDB.decipherAppDirFile; a failed copy stops the load with a
					// RuntimeException.
					if (CleanerBrowser.PRODUCE_DEC_MANIFEST) {
						try {
							File copyPlease = new File(PDB.decipherAppDirFile, "decManifest3" + Util.getDateString() + ".db");
							PDB.copyFile(dbfile, copyPlease);
						} catch (IOException ioe) {
							throw new RuntimeException(ioe);
						}
					}
					// Rebuilds the records from the damaged database file and uses the result in
					// place of a normal ManifestDB.
					ManifestDBReconstruct reconstructed = new ManifestDBReconstruct();
					reconstructed.reconstruct(dbfile, null, backupDir);
					retVal = reconstructed;
				}
			} else {
				retVal = ManifestDBLocked.readEncryptedManifestDB(backupDir, manifestPlistFor10_2);
			}
			
		} else if (mbdbfile.exists()) {
			retVal = new MBDB(backupDir);
		} else {
			if (Main.DEBUG) {
				System.out.println("no manifest");
			}
		}
		
		// A constructed manifest whose parse produced no list counts as no manifest at all.
		if (retVal != null && retVal._recordList != null) {
			return retVal;
		} else if (snapshotBackup != null) {
			return snapshotBackup;
		}
		
		return null;
	}
	
	/**
	 * Chooses between an empty ManifestDB and an empty MBDB from version evidence, tried in this
	 * order: Info.plist Product Version (snapshot copy first) compared with 10, Manifest.plist
	 * Version compared with 10, Status.plist Version compared with 3, then two-hex-digit folders.
	 * A plist that fails to parse or lacks the key moves on to the next source, and with no
	 * evidence at all the result is MBDB.
	 */
	public static MBDB createBlankManifest(File backupDir) {
		// Prefer the snapshot's Info.plist, since the top level one describes 
		// the phone that took the backup
		File snapshot = new File(backupDir, "Snapshot");
		File info = new File(snapshot, INFO_PLIST);
		// The root Info.plist is used only when the snapshot has none; a snapshot copy that fails
		// to parse moves on to Manifest.plist, not to the root copy.
		if (!info.exists()) {
			info = new File(backupDir, INFO_PLIST);
		}
		if (info.exists()) {
			try {
				NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(info);
				if (infoDict != null) {
					NSString productVersionNS = (NSString) infoDict.objectForKey("Product Version");
					if (productVersionNS != null) {
						String productVersion = productVersionNS.toString();
						if (Util.compareVersionStrings(productVersion, "10") >= 0) {
							return new ManifestDB();
						} else {
							return new MBDB();
						}
					}
				}
			} catch (Exception e) {
				// fall through to the next check
			}
		}

		// There might not be an info.plist if this is a local backup
		// instead we should check the Manifest.plist
		File manifest = EncryptionReader.getManifestPlist(backupDir);
		if (manifest != null && manifest.exists()) {
			try {
				NSDictionary manifestDict = ManifestPLReader.parseManifest(manifest);
				if (manifestDict != null) {
					NSString productVersionNS = (NSString) manifestDict.objectForKey("Version");
					if (productVersionNS != null) {
						String productVersion = productVersionNS.toString();
						if (Util.compareVersionStrings(productVersion, "10") >= 0) {
							return new ManifestDB();
						} else {
							return new MBDB();
						}
					}
				}
			} catch (Exception e) {
				// fall through to the next check
			}
		}
		
		// otherwise the Status.plist should have a version number to look at
		File status = new File(snapshot, "Status.plist");
		if (!status.exists()) {
			status = new File(backupDir, "Status.plist");
		}
		if (status.exists()) {
			try {
				NSDictionary statusDict = (NSDictionary) PropertyListParser.parse(status);
				NSString backupVerNS = (NSString) statusDict.objectForKey("Version");
				if (backupVerNS != null) {
					String backupVer = backupVerNS.toString();
					if (Util.compareVersionStrings(backupVer, "3") >= 0) {
						return new ManifestDB();
					} else {
						return new MBDB();
					}
				}
			} catch (Exception e) {
				// fall through to the next check
			}
		}

		// If we have a bunch of folders in the path we'll also guess this
		// is the iOS 10 Structure
		if (hasiOS10FolderStructure(backupDir, snapshot)) {
			return new ManifestDB();
		}
		
		
		// just default to Manifest.MBDB
		return new MBDB();
	}
	
	public static boolean hasiOS10FolderStructure(File backupDir, File snapshot) {
		// check to see if the backup's a directory
		if (backupDir == null) {
			return false;
		} else if (!backupDir.isDirectory()) {
			return false;
		}
		// walk all subdirectories
		Iterator<File> subdirs = FileUtils.iterateFilesAndDirs(backupDir, FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		while (subdirs.hasNext()) {
			File aDir = subdirs.next();
			if (!aDir.isDirectory()) {
				continue;
			}
			// only folders directly under the backup or the snapshot count
			File parent = aDir.getParentFile();
			// Only direct children of the backup or its snapshot count, so deeper folders named
			// like 0a are ignored; the first match ends the walk.
			if (parent != null && (parent.equals(backupDir) || parent.equals(snapshot))) {
				String aDirName = aDir.getName();
				if (aDirName.length() == 2 && isHexNumber(aDirName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first pass reads records strictly; when it returns null the whole file is read again
	 * with runs of zero bytes skipped between records.
	 */
	private static ArrayList<Record> parseMBDB(File backupDir) {
		ArrayList<Record> retVal = parseMBDB(backupDir, false);
		if (retVal == null) {
			if (Main.DEBUG) {
				System.out.println("Error in MBDB, trying null skipping parse");
			}
			retVal = parseMBDB(backupDir, true);
		}
		return retVal;
	}
	
	/**
	 * Lets you strictly parse the MBDB
	 */
	@Deprecated
	public static ArrayList<Record> parseMBDBStrict(File backupDir) {
		return parseMBDB(backupDir, false, 6, false);
	}
	
	private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull) {
		// Skips the 6-byte header that writeDB puts at the start of the file.
		int dbOffset = 6;
		return parseMBDB(backupDir, scanNull, dbOffset);
	}
	
	private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset) {
		return parseMBDB(backupDir, scanNull, dbOffset, TRY_TO_PICKUP);
	}
	
	/**
	 * Reads records back to back from dbOffset, each step adding the size readDBRecord measured.
	 * It returns the list so far when readDBRecord gives null, returns null when the file is
	 * missing or unreadable, and sends structural damage, seen as ArrayIndexOutOfBoundsException
	 * from reading past the buffer, to the recovery code. Any other exception is wrapped in a
	 * RuntimeException naming the folder.
	 */
	private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset, boolean recoverAfterErrors) {
		SCAN_NULL_BYTES = scanNull;
		ArrayList<Record> retVal = new ArrayList<Record>();
		try {
			PrintStream contentsOut = null;
			File mfile = new File(backupDir, MBDB_FILENAME);
			if (!mfile.exists()) {
				return null;
			}

			String filenameToRead = mfile.getAbsolutePath();
			// The whole manifest is held in memory as one array, so every offset below is an index
			// into it.
			byte[] fileContents = BackupLoader.getBytes(filenameToRead);
			if (fileContents == null) {
				return null;
			}
			// The label lets a successful pickup jump past the catch to the final return, keeping
			// the records read both before and after the damaged region.
			VERIFY_WELL_FORMED:
			try {
				while (dbOffset < fileContents.length) {
					Record record = readDBRecord(fileContents, dbOffset);
					if (record == null) {
						return retVal;
					}
					// negative values mean the record couldn't be read
					if (record.length.longValue() >= 0 && record.originalOffsetSize >= 0) {
						boolean nonsaneProps = false;
						if (CHECK_PROPS_PARSE) {
							if (record.props != null) {
								if (record.props.size() > 100) {
									nonsaneProps = true;
								}
								if (!nonsaneProps) {
									for (byte[][] prop:record.props) {
										if (prop == null || prop[0] == null || prop[1] == null || prop[1].length > 50000) {
											nonsaneProps = true;
											break;
										}
									}
								}
							}
						}
						// With dbOffset moved one byte on, the pickup searches below start past
						// this record's own domain bytes, and the thrown exception reuses the
						// ordinary recovery path.
						if (nonsaneProps) {
							dbOffset++;
							throw new ArrayIndexOutOfBoundsException("Fake exception to trigger recovery");
						}
						// originalOffsetSize includes any zero bytes readDBRecord skipped, so
						// dbOffset lands on the next record's first length byte.
						dbOffset += record.originalOffsetSize;
						retVal.add(record);
					} else {
						if (Main.DEBUG) {
							System.out.println("We ran into an issue parsing: " + record.domain + " " + record.path + ", aborting.");
						}
						
						return retVal;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				if (recoverAfterErrors) {
					// resume at the next camera roll or app domain entry
					int cameraIndex = indexOf(fileContents, new byte[] {67, 97, 109, 101, 114, 97, 82, 111, 108, 108, 68, 111, 109, 97, 105, 110}, dbOffset + 3);
					int appIndex = indexOf(fileContents, new byte[] {65, 112, 112, 68, 111, 109, 97, 105, 110}, dbOffset + 2);
					// The earlier of the two matches wins. Each domain string sits after its
					// 2-byte length, so parsing resumes 2 bytes before the match: a match at
					// offset 5000 restarts the parse at 4998. The nested call uses TRY_TO_PICKUP,
					// so it can recover again from later damage.
					int pickupIndex = -1;
					if (cameraIndex >= 0) {
						pickupIndex = cameraIndex;
					}
					if (appIndex >= 0 && (pickupIndex < 0 || appIndex < pickupIndex)) {
						pickupIndex = appIndex;
					}
					if (pickupIndex >= 0) {
						ArrayList<Record> newRecords = parseMBDB(backupDir, scanNull, pickupIndex - 2);
						if (newRecords != null) {
							retVal.addAll(newRecords);
							break VERIFY_WELL_FORMED;
						}
					}
					System.out.println("no camera roll or app domain found");
				}
				// Without a pickup, a null-skipping parse keeps its partial list only when its
				// first record has a non-empty path or domain; every other case returns null,
				// which sends a strict parse on to the null-skipping retry.
				if (scanNull && retVal.size() > 0) {
					Record r1 = retVal.get(0);
					if (r1.path != null && r1.path.length() != 0) {
						return retVal;
					}
					if (r1.domain != null && r1.domain.length() != 0) {
						return retVal;
					}
				}
				return null;
			}
		} catch (Exception e) {
			if (Main.DEBUG) {
				System.out.println(e);
				e.printStackTrace();
			}
			throw new RuntimeException("mbdb at loc: " + backupDir, e);
		}
		return retVal;
	}
	
	/**
	 * Reads a list printed by printItAll and prints each record that
	 * isn't a deletable settings file.
	 */
	public static void parseDebugFileList(File list) {
		try (FileReader fr = new FileReader(list)) {
			BufferedReader br = IOUtils.toBufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("Domain: ")) {
					// Each Domain line is taken to be followed by a path line as printItAll writes
					// it, path: <path>, sha: <hash>; the path is the text before the first , sha:
					// on that line.
					String line2 = br.readLine();
					String domain = line.substring("Domain: ".length());
					int sha = line2.indexOf(", sha:");
					String path = line2.substring("path: ".length(), sha);
						
					// make a record to test
					Record r = new Record();
					r.domain = domain;
					r.path = path;
					// A length of one makes isBackedUpFile true, so the test record is not dropped
					// as a directory before the settings rules run.
					r.length = BigInteger.ONE;
					if (!r.isDeletableSettingsFile()) {
						System.out.println("Keep: " + domain + "  " + path);
					}
				}
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * get 20 hex bytes from offset (and return as string)
	 */
	private static String hexcpy(byte[] data, int offset) {
		// Two lowercase hex digits per byte: a byte of 0xAB becomes ab, giving 40 characters for
		// 20 bytes.
		char[] arr = new char[40];
		for (int i = 0; i < 20; i++) {
			byte b = data[i + offset];
			arr[i*2] = toHex((b >> 4) & 0xF);
			arr[i*2 + 1] = toHex(b & 0xF);
		}
		return new String(arr);
	}
	
	/**
	 * Maps 0 to 9 to digits and 10 to 15 to lowercase letters; 11 gives b.
	 */
	private static char toHex(int i) {
		if (i < 10) {
			return (char) ('0' + (i));
		} else {
			return (char) ('a' + ((i) - 10));
		}
	}
	
	/**
	 * Reads a string stored as a 2-byte big-endian length followed by that many bytes: 0xFFFF
	 * stands for null and 0 for an empty array, so 00 03 61 62 63 yields three bytes and occupies
	 * five. Fewer than 2 bytes left gives null, and a length running past the array throws
	 * ArrayIndexOutOfBoundsException, which the parser treats as damage.
	 */
	private static byte[] readBinStr(byte[] dat, int ptrOffset) {
		if ((dat.length - ptrOffset) < 2) {
			return null;
		}
		int sz = readu16(dat, ptrOffset);
		ptrOffset += 2;
		if (sz == 0) {
			return new byte[0];
		} else if (sz == 0xFFFF) {
			return null;
		}
		byte[] bytes = new byte[sz];
		for (int i = 0; i < sz; i++) {
			bytes[i] = dat[ptrOffset + i];
		}
		return bytes;
	}
	
	/**
	 * Returns the number of bytes the string takes up in the MBDB
	 */
	private static long binStrOffset(byte[] binStr) {
		// A null string still has its 2 length bytes (stored as 0xFFFF).
		if (binStr == null) {
			return 2;
		}
		return 2 + binStr.length;
	}
	
	
	/**
	 * Decodes the value as UTF-8 for the debug dump; any failure prints nothing.
	 */
	public static void printBinStr(byte[] binStr, String name, PrintStream out) {
		try {
			if (binStr == null) {
				out.println(name + " is null");
			} else {
				out.println(name + ": " + new String(binStr, "utf-8"));
				out.println(name + " (" + binStr.length + ") bytes");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Masks to 0..255, so a stored byte of 0xFF reads as 255 rather than -1.
	 */
	public static short readu8(byte[] dat, int dbOffset) {
		return (short) (dat[dbOffset] & 0xFF);
	}
	
	/**
	 * Big-endian: bytes 01 02 give 258. The char cast keeps the result in 0..65535, so FF FF gives
	 * 65535, the null-string marker.
	 */
	public static int readu16(byte[] buf, int index) {
		int firstByte = (0xff & ((int)buf[index]));
		int secondByte = (0xff & ((int)buf[index+1]));
		return (char) (firstByte << 8 | secondByte);
	}	
	
	/**
	 * Big-endian; the final mask with 0xFFFFFFFFL keeps a set top bit positive, so FF FF FF FF
	 * reads as 4294967295 instead of -1.
	 */
	public static long readu32(byte[] buf, int index) {
		int firstByte = (0xff & ((int)buf[index]));
		int secondByte = (0xff & ((int)buf[index+1]));
		int thirdByte = (0xff & ((int)buf[index+2]));
		int fourthByte = (0xff & ((int)buf[index+3]));
		return (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte) & 0xFFFFFFFFL;
	}
	

	/**
	 * The leading zero byte makes the BigInteger non-negative, so eight 0xFF bytes read as
	 * 18446744073709551615.
	 */
	public static BigInteger readu64(byte[] buf, int index) {
		return new BigInteger(new byte[] {0, buf[0 + index], buf[1 + index], buf[2 + index], buf[3 + index], buf[4 + index], buf[5 + index], buf[6 + index], buf[7 + index]});
	}	
	
	/**
	 * Record layout in order: domain, path, link target, hash and key strings, a 2-byte mode,
	 * seven 4-byte fields, an 8-byte size, a 1-byte protection class, a 1-byte property count and
	 * that many name/value string pairs. The fixed part after the strings is 40 bytes, so a record
	 * with all five strings null and no properties takes 50 bytes. The size stored in the Record
	 * is measured from the starting offset, skipped zeros included.
	 */
	private static Record readDBRecord(byte[] dat, int dbOffset) {
		int originalOffset = dbOffset;
		// Null skipping only starts when ten zero bytes sit at the offset and more than ten bytes
		// remain.
		if (SCAN_NULL_BYTES) {
			// chew through null bytes if we're doing that
			if ((dbOffset + 10) < dat.length) {
				boolean skipNulls = true;
				for (int i = 0; i < 10; i++) {
					if (dat[originalOffset + i] != 0) {
						skipNulls = false;
						break;
					}
				}
				if (skipNulls) {
					// Stops one byte before the next non-zero byte so that byte is read as the low
					// half of a length. Zeros at 100 through 149 with 0x0A at 150 leave dbOffset
					// at 149, and the domain length reads as 10.
					for (int skip = 0; (dbOffset + skip + 1) < dat.length; skip++) {
						if (dat[dbOffset + skip + 1] != 0) {
							dbOffset += skip;
							break;
						}
					}
					// zeros to the end of the data: no record follows
					if (dat[dbOffset + 1] == 0) {
						return null;
					}
				}
			}
		}
		// domain
		byte[] domain = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(domain);
		// path
		byte[] path = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(path);
		// link target
		byte[] linkTarget = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(linkTarget);
		// SHA-1
		byte[] dataHash = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(dataHash);
		// encryption key
		byte[] encryptionKey = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(encryptionKey);
		// .mode (posix);
		int mode = readu16(dat, dbOffset);
		dbOffset += 2;
		
		// unknown, 32 bit
		long unknown2 = readu32(dat, dbOffset);
		dbOffset += 4;
		// .inode (fsnodeid)
		long inode = readu32(dat, dbOffset);
		dbOffset += 4;
		// .uid (posix)
		long user = readu32(dat, dbOffset);
		dbOffset += 4;
		// .gid (posix)
		long group = readu32(dat, dbOffset);
		dbOffset += 4;
		// .mtime (posix)
		long modifiedTime = readu32(dat, dbOffset);
		dbOffset += 4;
		// .ctime (posix)
		long statusChangeTime = readu32(dat, dbOffset);
		dbOffset += 4;
		// .btime (posix)
		long birthTime = readu32(dat, dbOffset);
		dbOffset += 4;
		// size (fsfilesize)
		BigInteger length = readu64(dat, dbOffset);
		dbOffset += 8;
		// flags (protection class)
		short flags = readu8(dat, dbOffset);
		dbOffset += 1;

		// number of properties (unsigned byte)
		short numProps = readu8(dat, dbOffset);
		dbOffset += 1;
	    // The capacity comes from a one-byte count, so at most 255 properties are read per record.
	    ArrayList<byte[][]> props = new ArrayList<byte[][]>(numProps);
		for (int i = 0; i < numProps; i++ ) {
			byte[] name = readBinStr(dat, dbOffset);
			dbOffset += binStrOffset(name);
			byte[] value = readBinStr(dat, dbOffset);
			dbOffset += binStrOffset(value);
			props.add(new byte[][]{name, value});
		}
		// dbOffset - originalOffset is the byte count this record used, which parseMBDB adds to
		// reach the next record.
		return new Record(domain, path, linkTarget, dataHash, encryptionKey, mode, unknown2, inode, user, group, modifiedTime, statusChangeTime, birthTime, length, flags, props, dbOffset - originalOffset);
	}
	
	/**
	 * Substring match against every non-null domain, so it is not limited to domains starting with
	 * AppDomain.
	 */
	public static boolean containsAppDomain(ArrayList<Record> mbdb, String appSubstring) {
		for (Record r:mbdb) {
			if (r.domain != null) {
				if (r.domain.contains(appSubstring)) {
					return true;
				}
			}	
		}
		return false;
	}

	/**
	 * Returns the live list, so edits through it change this manifest; when the list is null a new
	 * empty list is returned each time and additions to it are lost.
	 */
	public ArrayList<Record> getRecordList() {
		if (_recordList != null) {
			return _recordList;
		}
		return new ArrayList<Record>();
	}
	
	/**
	 * Unlike getRecordList this exposes a null list, so callers can tell a failed parse from an
	 * empty manifest.
	 */
	public ArrayList<Record> getRecordListWithNull() {
		return _recordList;
	}

	/**
	 * Starts with an empty property list so writeDB writes a property count of zero and property
	 * lookups find nothing.
	 */
	public Record newBlankRecord() {
		Record retVal = new Record();
		retVal.props = new ArrayList<byte[][]>();
		return retVal;
	}
	
	/**
	 * Builds a regular-file record with owner and group 501, all three timestamps set to now and a
	 * length of one, so isBackedUpFile is true. The record is not added to the list, its inode
	 * stays 0 until a caller assigns one, and its link target and hash stay null, which writeDB
	 * stores as 0xFFFF.
	 */
	public Record newRecord(String domain, String path) {
		try {
			Record retVal = newBlankRecord();
			retVal.domain = domain;
			retVal.path = path;
			// regular file, rw-r--r--
			retVal.mode = 0000644 | 0100000;
			retVal.encryptionKey = new byte[0];
			retVal.unknown2 = 0;
			retVal.inode = 0;
			retVal.user = 501;
			retVal.group = 501;
			// Whole seconds since the epoch, truncated: 5999 ms gives 5.
			long time = (long) (System.currentTimeMillis() / 1000.0);
			retVal.modifiedTime = time;
			retVal.statusChangeTime = time;
			retVal.birthTime = time;
			retVal.length = BigInteger.ONE;
			// 0b100 = 4
			retVal.flags = 4;
			
			// mark this as a record we inserted
			retVal.isInsertedRecord = true;
			return retVal;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Both mode constants have bit 0x4000 set and the length is zero, so the record counts as a
	 * directory: isFlaggedDirectory is true and isBackedUpFile false.
	 */
	public Record newRecord(String domain, String path, boolean isDomain) {
		Record retVal = newRecord(domain, path);
		retVal.length = BigInteger.ZERO;
		if (isDomain) {
			retVal.mode = 16841;
		} else {
			retVal.mode = 16872;
		}
		retVal.isInsertedRecord = true;
		return retVal;
	}
	
	public int getRecordCount() {
		if (_recordList == null) {
			return 0;
		} else {
			return _recordList.size();
		}
	}
	
	/**
	 * get and remove use the list directly and assume it is not null.
	 */
	public Record get(int index) {
		return _recordList.get(index);
		
	}
	
	public void remove(int index) {
		_recordList.remove(index);
	}
	
	/**
	 * Record.equals is identity, so only these exact instances are removed, not copies with the
	 * same domain and path.
	 */
	public void removeAll(ArrayList<Record> all) {
		_recordList.removeAll(all);
	}
	
	public Record findRecord(String domain, String path) {
		int idx = findRecordIndex(domain, path);
		if (idx >= 0 && idx < _recordList.size()) {
			return _recordList.get(idx);
		} else {
			return null;
		}
	}
	
	public int findRecordIndex(String domain, String path) {
		return findRecordIndexStartingAt(domain, path, 0);
	}
	
	/**
	 * Returns -1 when no list was parsed.
	 */
	public int findRecordIndexStartingAt(String domain, String path, int startingAt) {
		if (_recordList == null) {
			return -1;
		}
		return findRecordIndexStartingAt(domain, path, startingAt, _recordList);
	}
	
	/**
	 * Linear scan from startingAt for the first record whose domain and path both match, where
	 * null matches only null; -1 when none does.
	 */
	public static int findRecordIndexStartingAt(String domain, String path, int startingAt, ArrayList<Record> list) {
		int len = list.size();
		for (int i = startingAt; i < len; i++) {
			Record r = list.get(i);
			if ((domain == null && r.domain != null) || (domain != null && r.domain == null)) {
				continue;
			} else if (equalOrBothNull(domain, r.domain)) {
				if ((path == null && r.path != null) || (path != null && r.path == null)) {
					continue;
				} else if (equalOrBothNull(path, r.path)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Gives the insertion point addFakeRecord uses for a new parent folder: the index of the first
	 * record in the same domain whose path starts with the given path, or the list size when none
	 * does. Inserting Library/Caches into a list whose first Library/Caches/... record is at index
	 * 12 returns 12. With a null path the first record in the domain that has any path is chosen,
	 * and 0 is returned when there is no list.
	 */
	public int findFirstRecordPrefix(String domain, String path) {
		if (_recordList == null) {
			return 0;
		}
		int len = _recordList.size();
		for (int i = 0; i < len; i++) {
			Record r = _recordList.get(i);
			if (equalOrBothNull(domain, r.domain)) {
				if (path == null && r.path != null) {
					return i;
				} else if (path == null || r.path != null) {
					if (r.path.startsWith(path)) {
						return i;
					}
				}
			}
		}
		return len;
	}

	
	
	/**
	 * A key counts when it is non-null even if empty, so records after clearEncryptionInfo still
	 * count.
	 */
	public boolean hasEncryptedEntries() {
		ArrayList<Record> records = getRecordList();
		for (Record r:records) {
			if (r.hasEncryptionKey()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Assigns the same key array rather than a copy, so later writes into that array show up in
	 * both records.
	 */
	public static void copyEncryptionInfo(Record from, Record to) {
		to.flags = from.flags;
		to.encryptionKey = from.encryptionKey;
	}
	
	/**
	 * Finds a record carrying the same asset public UUID property as toMatch; of toMatch's domain
	 * and path only their presence is required. On first use it indexes every backed-up record
	 * whose key unwraps with the given keybag, so the keybag of that first call decides the index
	 * until releaseAssetMap.
	 */
	public Record getSameAssetUUID(Record toMatch, Keybag keybag) {
		// require the domain, the path, and the asset UUID to match on
		if (toMatch.domain == null || toMatch.path == null) {
			return null;
		}
		String toMatchPuuid = toMatch.getAssetPublicUUID();
		if (toMatchPuuid == null) {
			return null;
		}
		if (uuidToRecords == null) {
			uuidToRecords = new TreeMap<String, ArrayList<Record>>();
			for (Record r:getRecordList()) {
				if (r.domain == null || r.path == null) {
					continue;
				} else if (!r.isBackedUpFile()) {
					continue;
				}
				String puuid = r.getAssetPublicUUID();
				if (puuid == null) {
					continue;
				}
				// only keep records we can decrypt
				try {
					// verifyEncryptionKey is false for a null key or one shorter than 4 bytes, so
					// unencrypted records never enter the map.
					if (!r.verifyEncryptionKey(keybag)) {
						continue;
					}
				} catch (Keybag.InvalidPasswordException ipe) {
					// no match
					continue;
				}	
				// add
				ArrayList<Record> matches = uuidToRecords.get(puuid);
				if (matches == null) {
					matches = new ArrayList<Record>(3);
					uuidToRecords.put(puuid, matches);
				}
				matches.add(r);
			}
		}
		ArrayList<Record> matches = uuidToRecords.get(toMatchPuuid);
		if (matches == null) {
			return null;
		}
		// now we need to correlate on filesize, get the right one
		Record retVal = null;
		for (Record aMatch:matches) {
			// find first exact match
			if (aMatch.length.equals(toMatch.length)) {
				return aMatch;
			} else if (retVal != null) {
				// otherwise keep the largest
				if (retVal.length.compareTo(aMatch.length) >= 0) {
					continue;
				}
			}
			retVal = aMatch;
		}
		return retVal;
	}
	
	/**
	 * Drops the index built by getSameAssetUUID so the next call rebuilds it from the current
	 * records and keybag.
	 */
	public void releaseAssetMap() {
		uuidToRecords = null;
	}
	
	/**
	 * No creation time is kept for this manifest kind, so -1 is returned; getSourceModifiedTime
	 * does the same.
	 */
	public long getSourceCreationTime() {
		return -1L;
	}
	
	public long getSourceModifiedTime() {
		return -1L;
	}
	
	/**
	 * One manifest entry, built by readDBRecord or by the newRecord methods. Fields are public and
	 * mutable, and equality is object identity.
	 */
	public static class Record {
		/**
		 * (Optional) List of child records and paths, for the special DBB root records.
		 */
		public ArrayList<Pair<Record, String>> dbb_children;

		
		
		/**
		 * Cached stored-file size, -1 until getRealFileSize first runs.
		 */
		private long realFileSize = -1;
		
		/**
		 * Set by newRecord for records made in memory rather than read from the file.
		 */
		public boolean isInsertedRecord = false;
		
		/**
		 * A single SHA-1 digest shared by all records; every user locks on it, and each use ends
		 * with digest() or reset() so no bytes carry over into the next hash.
		 */
		private static final MessageDigest md;
		static {
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException(nsae);
			}
		}
		
		public String domain;
		public String path;
		/**
		 * Raw bytes as stored; getLinkTarget decodes them as UTF-8 and writeDB writes them back
		 * unchanged.
		 */
		private byte[] linkTarget;
		public byte[] dataHash;
		/**
		 * Null means no key and an empty array means cleared by clearEncryptionInfo; otherwise a
		 * 4-byte header followed by the wrapped key, as getDecryptionKey reads it.
		 */
		protected byte[] encryptionKey;
		/**
		 * POSIX mode bits; isBackedUpFile tests 0x4000 for directories and 0x2000 for
		 * character-special files.
		 */
		public int mode;
		public long unknown2;
		// inode
		public long inode;
		public long user;
		public long group;
		public long modifiedTime;
		public long statusChangeTime;
		public long birthTime;
		/**
		 * Stored file size; null or zero marks a directory or empty file for isDirectory and
		 * verifyBackup.
		 */
		public BigInteger length;
		/**
		 * Protection class; used to unwrap the key and written as the first byte of keys made by
		 * createKeyAndEncrypt.
		 */
		public short flags;
		/**
		 * Each entry is a two-element array of name and value bytes; entries, names and values may
		 * be null after parsing.
		 */
		private ArrayList<byte[][]> props;
		
		/**
		 * Number of bytes this record took up in the MBDB file; used to step
		 * to the next record while parsing.
		 */
		public int originalOffsetSize;
		
		/**
		 * When set, wrapDecorator passes read streams through it.
		 */
		public DecorateEncryption encryptionDecorator;
		
		/**
		 * Used to reject paths that can't be encoded as UTF-8.
		 */
		static CharsetEncoder utf8Encoder = Charset.forName("UTF-8").newEncoder();
		/**
		 * \p{Cntrl} covers only the ASCII control characters 0x00 to 0x1F and 0x7F.
		 */
		static Pattern controlChars = Pattern.compile("\\p{Cntrl}");

		/**
		 * Matches characters not assigned in Unicode.
		 */
		static Pattern unassigned = Pattern.compile("\\p{gc=Cn}");

		/**
		 * While true, requiresDataHash answers true for every record with a domain and path
		 * outside the camera roll, media and app domains, before the specific HomeDomain paths are
		 * ever checked.
		 */
		private static boolean HASH_ALWAYS = true;
		private static final boolean DO_PERMISSION_CHECK = true;
		private static final boolean DO_CAT_CHECK = false;
		private static final boolean DO_DIR_MEMBER_ADV_REPAIR = true;
		/**
		 * When set, verifyNotCorrupt also has PDB read the whole file on non-Mac systems.
		 */
		public static boolean DO_CHECKSUMS = false;
		private static final boolean DO_CONTENTS_ADV_REPAIR = false;
		public static final boolean DEBUG_NOT_BACKED_UP = false;
		/**
		 * verifyPlist reads this many bytes but compares only the first eight.
		 */
		private static final int PLIST_HEADER_BYTES = 20;
		
		private static boolean IPOD_KEYCHAIN_BUG = false;
		/**
		 * Either this or the private keychain switch above makes isKnownSpuriousSystemFile report
		 * the keychain backup plist.
		 */
		public static boolean REMOVE_KEYCHAIN = false;

		/**
		 * Strips the iTunes store cookie files.
		 */
		public static boolean ITUNES_STORE_COOKIE_BUG = false;

		
		/**
		 * Switches read by isKnownSpuriousSystemFile, each adding one rule there; the private ones
		 * are false and no method here changes them.
		 */
		private static boolean STRIP_CALENDAR = false;
		private static boolean STRIP_KEYBOARD = false;
		private static boolean STRIP_ALARMS = false;
		public static boolean STRIP_PHOTOS = false;
		private static boolean STRIP_FRONTBOARD = false;
		private static boolean STRIP_MESSAGES = false;
		// WhatsApp
		public static boolean STRIP_MESSAGES_WA_ATTACHMENTS = false;
		
		private static boolean STRIP_WIRELESS_DOMAIN = false;
		
		public static boolean STRIP_ACCOUNTS3 = false;
		
		public static boolean STRIP_BETA_PROFILE = false;
		public static boolean STRIP_CLOUD_DRIVE = false;
		public static boolean STRIP_ICLOUD_EXTENSION = false;
		
		public static boolean STRIP_CONFIGURATION_PROFILES = false;
		
		private static boolean STRIP_FMF = false;
		
		private static boolean DILIP_1152 = false;

		/**
		 * Returns the stream unchanged when no decorator is set.
		 */
		public InputStream wrapDecorator(InputStream is) {
			if (encryptionDecorator != null) {
				return encryptionDecorator.decorateStream(is);
			} else {
				return is;
			}
		}

		/**
		 * hook to subclass later
		 */
		protected Record() {
		}
		
		/**
		 * Decodes domain and path from UTF-8, replacing malformed bytes; the domain is interned so
		 * the many records of one domain share a single string, while the path is not. Byte fields
		 * are kept as given, not copied.
		 */
		public Record(byte[] domain, byte[] path, byte[] linkTarget,
				byte[] dataHash, byte[] encryptionKey, int mode, long unknown2,
				long inode, long user, long group, long modifiedTime, long statusChangeTime,
				long birthTime, BigInteger length, short flags,
				ArrayList<byte[][]> props, int originalOffsetSize) {
			
			try {
				if (domain == null) {
					this.domain = null;
				} else {
					CharBuffer original = UTF8_CHARSET.decode(ByteBuffer.wrap(domain));
					this.domain = original.toString().intern();
				}
				
				if (path == null) {
					this.path = null;
				} else {
					CharBuffer original = UTF8_CHARSET.decode(ByteBuffer.wrap(path));
					String forMBDB = original.toString();
					this.path = forMBDB;
				}
				
				this.linkTarget = linkTarget;
				this.dataHash = dataHash;
				this.encryptionKey = encryptionKey;
				this.mode = mode;
				this.unknown2 = unknown2;
				this.inode = inode;
				this.user = user;
				this.group = group;
				this.modifiedTime = modifiedTime;
				this.statusChangeTime = statusChangeTime;
				this.birthTime = birthTime;
				this.length = length;
				this.flags = flags;
				this.props = props;
				this.originalOffsetSize = originalOffsetSize;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		
		/**
		 * Copies only the domain and path and length
		 */
		public Record dummyRecordCopy() {
			// Every other field keeps its default, so the copy has no key, no properties and inode
			// 0.
			Record retVal = new Record();
			retVal.domain = this.domain;
			retVal.path = this.path;
			retVal.length = this.length;
			return retVal;
		}
		
		/**
		 * Identity comparison; hashCode is not overridden either, so lists and sets treat two
		 * records with equal fields as different.
		 */
		public boolean equals(Object o) {
			return super.equals(o);
		}
		
		/**
		 * Prints domain, path and length, for example HomeDomain, Library/a.db, 42.
		 */
		public String toString() {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(domain == null ? "null domain" : domain);
				sb.append(", ");
				sb.append(path == null ? "null path" : path);
				sb.append(", ");
				sb.append((length == null ? 0 : length.longValue()) + "");
				return sb.toString();
			} catch (Exception e) {
				return e + "";
			}
		}
		
		/**
		 * The stored time is in seconds and Date wants milliseconds.
		 */
		public Date getModificationDate() {
			return new Date(modifiedTime * 1000);
		}

		/**
		 * Prints <hash>: domain--path and flushes.
		 */
		public void printBackupLocation(PrintStream out) {
			out.print(backupLocation());
			out.print(": ");
			out.print(domain);
			out.print(DOMAIN_SEPARATOR);
			out.println(path);
			out.flush();
		}
		
		/**
		 * Prints nothing unless Main.DEBUG is set. The first two lines match what
		 * parseDebugFileList expects; messages about null properties go to System.out rather than
		 * out.
		 */
		public void printItAll(PrintStream out) {
			if (Main.DEBUG) {
				out.println("Domain: " + domain);
				out.print("path: " + path);
				out.println(", sha: " + backupLocation());
				if (linkTarget != null) {
					out.print("linkTarget: ");
					for (int i = 0; i < linkTarget.length; i++) {
						out.print(Integer.toHexString(((int) linkTarget[i])));
						out.print(" , ");
					}
					out.println("");
					// also print it as a string
					try {
						out.println("LinkTarget String: " + new String(linkTarget, "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (encryptionKey == null) {
					out.println("unknown1/key: " + "null");
				} else {
					out.println("unknown1/key: " + bytesToHex(encryptionKey));
					out.println("unknown1/length: " + encryptionKey.length);
				}
				if (dataHash == null) {
					out.println("dataHash: " + "null");
				} else {
					out.println("dataHash: " + bytesToHex(dataHash));
				}
				out.println("mode: " + mode);
				out.println("modex: " + String.format("0x%4s", Integer.toHexString(mode)).replace(' ', '0') + "   " + String.format("%16s", Integer.toBinaryString(mode)).replace(' ', '0'));
				out.println("isBackedUp: " + isBackedUpFile());
				out.println("hasInternalUploadFlags: " + hasInternalUploadFlags());
				out.println("unknown2: " + unknown2);
				out.println("inode: " + inode);
				out.println("user: " + user);
				out.println("group: " + group);
				out.println("time1 (mod   ): " + modifiedTime + (new Date(modifiedTime * 1000)));
				out.println("time2 (status): " + statusChangeTime + (new Date(statusChangeTime * 1000)));
				out.println("time3 (birth ): " + birthTime + (new Date(birthTime * 1000)));
				out.println("length: " + length);
				out.println("flags: " + flags);
				out.println("flags: " + String.format("%8s", Integer.toBinaryString(flags)).replace(' ', '0'));
				if (props != null) {
					for (byte[][] prop : props) {
						try {
							if (prop == null) {
								System.out.println("NULL PROP MEMBER IN ARRAY");
								continue;
							}
							if (prop[0] == null) {
								System.out.println("NULL PROP KEY IN ARRAY");
								continue;
							}
							String key = new String(prop[0], "UTF-8");
							out.println("prop key: " + key);
							if (prop[1] == null) {
								out.print("value bytes: null");
							} else {
								out.print("value bytes:");
								for (byte b : prop[1]) {
									out.print(" " + b);
								}
								try {
									printBinStr(prop[1], "value", out);
								} catch (Throwable t) {
									out.println("");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Wraps getBackupLocation, turning any failure into a RuntimeException.
		 */
		public String backupLocation() {
			try {
				return getBackupLocation(domain, path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		
		/**
		 * Hashes the UTF-8 bytes of domain, a hyphen and path with the shared digest and formats
		 * 40 lowercase hex digits; %040x restores leading zeros that BigInteger drops. A
		 * HomeDomain root record hashes HomeDomain- because its path is empty, and a null domain
		 * or path hashes the text null.
		 */
		public static final String getBackupLocation(String domain, String path) {
			try {
				// the backup file name is the SHA-1 of "domain-path"
				String hash;
				synchronized (md) {
					String pathToHash = domain + "-" + path;
					md.update(pathToHash.getBytes("UTF-8"));
					hash = String.format("%040x", new BigInteger(1, md.digest()));
				}
				return hash;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		

		
		/**
		 * isDirectory and isDirectoryOrEmpty use the same test: a null or zero length.
		 */
		public boolean isDirectory() {
			return length == null || length.equals(BigInteger.ZERO);
		}

		public boolean isDirectoryOrEmpty() {
			return length == null || length.equals(BigInteger.ZERO);
		}

		/**
		 * Tests the directory bit 0x4000 in mode, ignoring length.
		 */
		public boolean isFlaggedDirectory() {
			if ((mode & 0x4000) != 0) {
				return true;
			}
			return false;
		}

		/**
		 * A positive length wins over mode bits; with length zero, directories and
		 * character-special files are not backed up and anything else counts as an empty backed-up
		 * file. A record from newRecord(domain, path, true), with 0x4000 set and length 0, gives
		 * false.
		 */
		public boolean isBackedUpFile() {
			if (length.longValue() > 0) {
				return true;
			} if ((mode & 0x4000) != 0) {
				// it's a directory
				return false;
			} else if ((mode & 0x2000) != 0) {
				// character-special file, not a real file
				return false;
			} else {
				// assume this is an empty file
				return true;
			}
		}
		
		/**
		 * Always false here, and stripInternalUploadFlags does nothing.
		 */
		public boolean hasInternalUploadFlags() {
			return false;
		}
		
		public void stripInternalUploadFlags() {
			return;
		}

		public long getBirth() {
			return birthTime;
		}
		
		/**
		 * Sets all three timestamps to the date's whole seconds.
		 */
		public void setTimestamps(Date d) {
			long unixSeconds = (long) (d.getTime() / 1000.0);
			modifiedTime = unixSeconds;
			statusChangeTime = unixSeconds;
			birthTime = unixSeconds;
		}

		public String getLinkTarget() {
			if (linkTarget == null) {
				return null;
			}
			try {
				return new String(linkTarget, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				throw new RuntimeException(uee);
			}
		}
		
		/**
		 * True for a non-empty link target without an @ character.
		 */
		public boolean isAppSymlink() {
			String target = getLinkTarget();
			if (target != null && target.length() > 0) {
				if (Main.DEBUG) {
					System.out.println("link target: " + domain + "--" + path + " --> " + target);
				}
				try {
					return target.indexOf("@") < 0;
				} catch (Exception e) {
					// no worries
					return false;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * Rejects a null domain or path, paths that cannot be encoded as UTF-8, control or unassigned
		 * characters, and any component longer than 255 bytes. App domain paths must also be at
		 * most 1023 UTF-8 bytes, under 900 chars, and not start with "/".
		 */
		public boolean hasValidFilename() {
			// each path component must fit in 255 bytes
			if (domain == null || path == null) {
				return false;
			}
			try {
				// canEncode fails for strings such as one holding an unpaired surrogate.
				if (!utf8Encoder.canEncode(path)) {
					if (Main.DEBUG) {
						System.out.println("Rejecting " + domain + " " + path);
					}
					return false;
				}
			} catch (IllegalStateException missingSomeBytes) {
				return false;
			}
			Matcher m = controlChars.matcher(path);
	        if (m.find()) {
	            return false;
	        }
	        Matcher n = unassigned.matcher(path);
	        if (n.find()) {
	        	System.out.println("Found unassigned in: " + domain + " " + path);
	            return false;
	        }
	        // check the length of each path component
	        if (path != null) {
				// Each component is checked against 255 bytes both in UTF-8 and in the platform
				// default encoding.
				String[] components = path.split("/");
				for (int i = 0; i < components.length; i++) {
					String c = components[i];
					boolean winCheck = false;
					try {
						byte[] b = c.getBytes("UTF-8");
						winCheck = b.length > 255;
					} catch (Exception e) {
						// can ignore this one, but it's a little weird
					}
					if (winCheck || (c != null && c.getBytes().length > 255)) {
						return false;
					}
				}
			}
			
	        // startsWith AppDomain also covers group, plugin and placeholder domains. A
	        // 1000-character ASCII path passes the 1023-byte limit but fails the 900-character
	        // one.
	        if (domain != null && domain.startsWith("AppDomain") && path != null) {
				// app domain paths are also limited in total length
				try {
					byte[] b = path.getBytes("UTF-8");
					if (b.length > 1023) {
						return false;
					}
				} catch (Exception e) {
				}
				return (path.length() < 900) && !path.startsWith("/");
			}
	        
			return true;
		}
		
		/**
		 * An empty or null path is never relative.
		 */
		public boolean hasRelativePath() {
			if (path == null || path.length() == 0) {
				return false;
			}
			return isPathRelative(path);
		}
		
		/**
		 * FilenameUtils.normalize removes . and .. segments and doubled separators and returns
		 * null when .. climbs above the start. The path counts as relative when normalizing
		 * changes it: a/./b becomes a/b and gives true, ../x gives null and true, a/b stays the
		 * same and gives false.
		 */
		public static boolean isPathRelative(String aPath) {
			String normalized = FilenameUtils.normalize(aPath);
			if (normalized == null) {
				// the path climbs above its root
				return true;
			}
			// normalize uses the system separator, so backslashes it wrote are turned back into
			// slashes before comparing.
			if (!Util.IS_MAC) {
				normalized = normalized.replace('\\', '/');
			}
			return !normalized.equals(aPath);
		}
		
		/**
		 * Leaves the path alone and returns false when normalize gives null.
		 */
		public boolean changePathToNonRelative() {
			String newPath = FilenameUtils.normalize(path);
			if (newPath == null) {
				return false;
			}
			path = newPath;
			return true;
		}
		
		/**
		 * A null length or a missing stored file counts as matching; otherwise the record length
		 * must equal the file size.
		 */
		public boolean checkRecordLength(File backupFolder) {
			File f = new File(backupFolder, backupLocation());
			if (length == null) {
				// directory
				return true;
			}
			if (!f.exists()) {
				// nothing to compare against
				return true;
			}
			return length.longValue() == f.length();
		}
		
		/**
		 * True when any property has a null or empty name; null values are allowed.
		 */
		public boolean hasInvalidFileProperties() {
			if (props == null) {
				return false;
			}
			for (byte[][] prop:props) {
				// invalid:
				// null for key, 0 length key
				if (prop[0] == null) {
					return true;
				} else if (prop[0].length == 0) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Empties the list in place, so writeDB then writes a count of zero.
		 */
		public void removeProperties() {
			if (props != null) {
				props.clear();
			}
		}
		
		/**
		 * Scans properties for the asset public UUID name and decodes its value as UTF-8. A
		 * property with a null name fails decoding and is skipped by the catch, and a matching
		 * name with a null value moves on to later properties.
		 */
		public String getAssetPublicUUID() {
			if (props == null) {
				return null;
			}
			for (byte[][] prop:props) {
				try {
					if (prop == null) {
						continue;
					}
					
					String key = new String(prop[0], "UTF-8");
					if (key != null && key.equals("com.apple.assetsd.publicGlobalUUID")) {
						if (prop[1] == null) {
							// hm, no UUID?
							continue;
						}
						return new String(prop[1], "UTF-8");
					}
				} catch (Exception e) {
					// skip unreadable properties
				}
			}
			return null;
		}
		
		/**
		 * getAppDomain, getGroupDomain and getPluginDomain cut their prefix by length, 10, 15 and
		 * 16 characters: AppDomain-com.example.app gives com.example.app. Each returns null for
		 * the other two prefixes because their spellings differ right after AppDomain.
		 */
		public String getAppDomain() {
			if (domain != null && domain.startsWith(APPDOMAIN)) {
				return domain.substring(10);
			} else {
				return null;
			}
		}
		
		public String getGroupDomain() {
			if (domain != null && domain.startsWith("AppDomainGroup-")) {
				return domain.substring(15);
			} else {
				return null;
			}
		}
		
		public String getPluginDomain() {
			if (domain != null && domain.startsWith("AppDomainPlugin-")) {
				return domain.substring(16);
			} else {
				return null;
			}
		}
		
		/**
		 * Any domain starting with AppDomain, including group, plugin and placeholder domains.
		 */
		public boolean isAppOrGroupDomain() {
			if (domain != null && domain.startsWith("AppDomain")) {
				return true;
			}
			return false;
		}
		
		/**
		 * Tries the app, then group, then plugin prefix and returns the first remainder found.
		 */
		public String getAppOrGroupDomain() {
			String retVal = getAppDomain();
			if (retVal == null) {
				retVal = getGroupDomain();
			}
			if (retVal == null) {
				retVal = getPluginDomain();
			}
			return retVal;
		}

		/**
		 * Checks that the domain root record (empty path) and every parent folder of the path
		 * exist in mbdb. parentCheckCache holds, per domain, the parent paths already found, and a
		 * domain's key is only added once its root record was found. For Library/Caches/a.db it
		 * looks up Library/Caches and then Library, stopping early at the first cached parent.
		 */
		public boolean hasAllParents(MBDB mbdb, TreeMap<String, Set<String>> parentCheckCache) {
			if (domain == null) {
				// must be a top level domain, not part of this
				return true;
			} else if (domain != null && !parentCheckCache.containsKey(domain)) {
				// check for a record for the domain
				int index = mbdb.findRecordIndex(domain, "");
				if (index < 0) {
					return false;
				}
				parentCheckCache.put(domain, new HashSet<String>());
			}
			if (path == null) {
				// must be a top level directory, not part of this
				return true;
			}
			
			Set<String> pathCache = parentCheckCache.get(domain);
			
			File f = new File(path);
			while (true) {
				File p = f.getParentFile();
				if (p == null) {
					break;
				}
				String path = p.getPath();
				if (path == null) {
					break;
				}
				// File.getPath gives backslashes on Windows, but manifest paths use slashes.
				if (!Util.IS_MAC) {
					path = path.replace('\\', '/');
				}

				if (pathCache.contains(path)) {
					// parents already checked
					break;
				}
				// otherwise we have to check
				int index = mbdb.findRecordIndex(domain, path);	
				if (index < 0) {
					return false;
				} else {
					// add this
					pathCache.add(path);
				}
				
				// shift up the directory structure for the next look
				f = p;
			}
			return true;
		}
		
		/**
		 * A missing file throws RuntimeException rather than IOException. The file is read in
		 * 2048-byte blocks while the shared digest lock is held.
		 */
		public static byte[] shaDigestFile(File f) throws IOException {
			if (!f.exists()) {
				throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());
			}
			synchronized (md) {
				try (InputStream is = FileUtils.openInputStream(f)) {
					byte[] buffer = new byte[2048];
					int read;
					while ((read = is.read(buffer)) >= 0) {
						md.update(buffer, 0, read);
					}
					return md.digest();
				} finally {
					// a failed read leaves no partial data for the next hash
					md.reset();
				}
			}
		}
		
		/**
		 * Hashes the whole array; digest() leaves the shared digest reset for the next caller.
		 */
		public static byte[] shaDigestArray(byte[] buffer) {
			synchronized (md) {
				md.update(buffer, 0, buffer.length);
				return md.digest();
			}
		}
		
		/**
		 * Recomputes the hash from the stored file when the record already has one or
		 * requiresDataHash asks for one, and returns whether it did; the stored file must exist.
		 */
		public boolean updateDataHash(File inFolder) throws IOException {
			if (dataHash != null || requiresDataHash()) {
				File f = new File(inFolder, this.backupLocation());
				dataHash = shaDigestFile(f);
				return true;
			}
			return false;
		}
		
		/**
		 * Checks run in order: camera roll and media domains never need a hash, app and group
		 * domains need one only when they contain com.apple in any case, and everything else needs
		 * one while HASH_ALWAYS is true. The HomeDomain cases after that matter only with
		 * HASH_ALWAYS off.
		 */
		public boolean requiresDataHash() {
			if (domain == null || path == null) {
				return false;
			}
			if (domain.equals("CameraRollDomain") || domain.equals("MediaDomain")) {
				return false;
			} else if (isAppOrGroupDomain()) {
				// check for com.apple for app or group domains
				return StringUtils.containsIgnoreCase(domain, "com.apple");
			} else if (HASH_ALWAYS) {
				return true;
			} else if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Extras.db")) {
				return true;
			} else if (domain.equals("HomeDomain") && path.equals(SMS_PATH)) {
				return true;
			} else if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Calendar.sqlitedb")) {
				return true;
			} else if (domain.equals("HomeDomain") && path.startsWith("Library/CallHistoryDB/CallHistory")) {
				return true;
			}

			return false;
		}
		
		public void setInode(long inodenum) {
			this.inode = inodenum;
		}
		
		public long getInode() {
			return inode;
		}
		
		
		/**
		 * Checks that the backed up file for this record, if present, can be read through
		 */
		public final boolean verifyNotCorrupt(File inFolder, Keybag maybeKeybag, PrintStream pw) throws IOException {
			// Fails, writing a reason to the repair log, when the stored file exists for a record
			// that is not a backed-up file, cannot be read, is not found by listing, gives no
			// stream, fails the read check or fails to close. A record whose file is absent
			// passes.
			String thisFileName = backupLocation();
			if (thisFileName == null) {
				return true;
			}
			File f = new File(inFolder, thisFileName);
			if (!f.exists()) {
				return true;
			} else if (!isBackedUpFile()) {
				CleanerBrowser.writeRepairLog(pw, "exists not backed up file " + domain + DOMAIN_SEPARATOR + path);
				return false;
			} 
			if (!f.canRead()) {
				CleanerBrowser.writeRepairLog(pw, "permission failure");
				return false;
			}
			// make sure the file shows up in a listing of its folder
			String parent = FilenameUtils.getFullPathNoEndSeparator(thisFileName);
			String child = FilenameUtils.getName(thisFileName);
			Iterator<File> list = FileUtils.iterateFiles(inFolder, new NameFileFilter(child), new NameFileFilter(parent));
			if (!list.hasNext()) {
				CleanerBrowser.writeRepairLog(pw, "unable to list file in folder");
				return false;
			}
			boolean checkCriticalFiles = false; 
			InputStream fis;
			// Without a keybag the file is read as stored; with one, EncryptionReader decrypts it
			// while reading.
			if (maybeKeybag == null) {
				if (hasEncryptionKey()) {
					// without a keybag only a plain read-through is possible
					checkCriticalFiles = false;
				}
				fis = FileUtils.openInputStream(f);
			} else {
				fis = EncryptionReader.openEncryptedFileForRead(f, this, maybeKeybag);
			}
			
			if (fis == null) {
				CleanerBrowser.writeRepairLog(pw, "no stream");
				return false;
			}
			
			boolean result;
			if (checkCriticalFiles && isCriticalSqlite()) {
				result = verifySqlite(fis);
				if (!result) {
					CleanerBrowser.writeRepairLog(pw, "failed sqlite corrupt check");
				}
			} else if (checkCriticalFiles && isCriticalPlist()) {
				result = verifyPlist(fis);
				if (!result) {
					CleanerBrowser.writeRepairLog(pw, "failed plist corrupt check");
				}
			} else {
				result = verifyRegularFile(fis);
				if (!result) {
					CleanerBrowser.writeRepairLog(pw, "failed traditional corrupt check");
				}
			}

			// A failed close is reported as corruption.
			try {
				fis.close();
			} catch (IOException ioe) {
				CleanerBrowser.writeRepairLog(pw, "stream didn't close cleanly");
				return false;
			}
			if (DO_CHECKSUMS && !Util.IS_MAC) {
				if (!PDB.verifyReadEntireFile(f.getAbsolutePath())) {
					CleanerBrowser.writeRepairLog(pw, "failed system read check");
					return false;
				}
			}

			return result;
		}
		
		/**
		 * Runs dd on Mac or cmd COPY elsewhere to read the file into the null device; a zero exit
		 * gives true, and any exception is printed and also ends in true.
		 */
		private boolean testCopyDevNull(File f) {
			Map map = new TreeMap();
			map.put("FILE", f);
			try {
				CommandLine cmdl;
				if (Util.IS_MAC) {
					cmdl = new CommandLine("dd");
					cmdl.setSubstitutionMap(map);
					cmdl.addArgument("if=${FILE}", false);
					cmdl.addArgument("of=/dev/null");
					cmdl.addArgument("bs=1m");
				} else {
					String path = f.getAbsolutePath();
					cmdl = new CommandLine("cmd");
					cmdl.addArgument("/c");
					cmdl.addArgument("COPY");
					cmdl.addArgument(path);
					cmdl.addArgument("NUL");
				}
				System.out.println(cmdl);
				DefaultExecutor executor = new DefaultExecutor();
				int exitValue = executor.execute(cmdl);
				if (exitValue == 0) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				if (Main.DEBUG) {
					System.out.println("command exception");
				}
				e.printStackTrace();
			}
			
			return true;
		}
		
		/**
		 * Same as testCopyDevNull but with cat on Mac and type elsewhere.
		 */
		private boolean testCatDevNull(File f) {
			Map map = new TreeMap();
			map.put("FILE", f);
			try {
				CommandLine cmdl;
				if (Util.IS_MAC) {
					cmdl = new CommandLine("cat");
					cmdl.setSubstitutionMap(map);
					cmdl.addArgument("${FILE}", false);
				} else {
					String path = f.getAbsolutePath();
					cmdl = new CommandLine("cmd");
					cmdl.addArgument("/c");
					cmdl.addArgument("type");
					cmdl.addArgument(path);
				}
				System.out.println(cmdl);
				DefaultExecutor executor = new DefaultExecutor();
				int exitValue = executor.execute(cmdl);
				if (exitValue == 0) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				if (Main.DEBUG) {
					System.out.println("command exception");
				}
				e.printStackTrace();
			}
			
			return true;
		}
		
		/**
		 * Reads the stream to its end in 2048-byte blocks; only an IOException gives false.
		 */
		private boolean verifyRegularFile(InputStream fis) {
			try {
				byte[] buffer = new byte[2048];
				int read;
				while ((read = fis.read(buffer)) >= 0) {
				}
				return true;
			} catch (IOException ioe) {
				return false;
			}
		}
		
		/**
		 * Reads up to 20 bytes and requires the first eight to start with bplist or <?xml, then
		 * reads the rest of the stream.
		 */
		private boolean verifyPlist(InputStream fis) {
			try {
				final int min = PLIST_HEADER_BYTES;
				byte[] header = new byte[min];
				int read = fis.read(header, 0, min);
				String s = new String(header, 0, 8);
				if (s == null) {
					return false;
				} else if (!(s.startsWith("bplist") || s.startsWith("<?xml"))) {
					return false;
				}
				return verifyRegularFile(fis);
			} catch (Exception e) {
				return false;
			}
		}
		
		private static final int SQLITE_HEADER_BYTES = 16;
		
		/**
		 * Does not confirm the entire file, simply confirms the SQLITE format header.
		 * @param fis stream to check has the correct header
		 * @return true if this starts with an sqlite format header.
		 */
		private static boolean isSqliteHeader(InputStream fis) {
			try {
				byte[] header = new byte[SQLITE_HEADER_BYTES];
				int bytesRead = fis.read(header, 0, SQLITE_HEADER_BYTES);
				if (bytesRead == 0) {
					return true;
				} else if (bytesRead < 0) {
					return false;
				} else if (bytesRead < SQLITE_HEADER_BYTES) {
					// no good, it's valid file type but smaller than it should be
					return false;
				}
				// The 16 bytes read are compared with a 15-character prefix, so the sixteenth byte
				// is not checked.
				if (!(new String(header, 0, SQLITE_HEADER_BYTES).startsWith("SQLite format 3"))) {
					return false;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		private boolean verifySqlite(InputStream fis) {
			try {
				if (!isSqliteHeader(fis)) {
					return false;
				}
				return verifyRegularFile(fis);
			} catch (Exception e) {
				return false;
			}
		}
		
		/**
		 * Used by readBackupManifest to tell a plain Manifest.db from an encrypted one; any open
		 * failure gives false.
		 */
		private static boolean isSqliteFile(File f) {
			try {
				FileInputStream fis = new FileInputStream(f);
				boolean retVal = isSqliteHeader(fis);
				IOUtils.closeQuietly(fis);
				return retVal;
			} catch (Exception e) {
				return false;
			}
		}
		
		public boolean hasEncryptionKey() {
			return this.encryptionKey != null;
		}
		
		/**
		 * Unlike hasEncryptionKey, a cleared empty key gives false here.
		 */
		public boolean hasNonEmptyEncryptionKey() {
			return this.encryptionKey != null && this.encryptionKey.length > 0;
		}
		
		public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			return getDecryptionKey(keybag) != null;
		}
		
		/**
		 * Returns the stored blob itself, header included, not an unwrapped key.
		 */
		public byte[] getRawDecryptionKey() {
			return this.encryptionKey;
		}
		
		/**
		 * Keeps a non-null empty key: hasEncryptionKey stays true and writeDB writes a zero
		 * length.
		 */
		public void clearEncryptionInfo() {
			this.encryptionKey = new byte[0];
		}
		
		public void nukeMetadata() {
			// this is a hook to clear more than one field if required
		}

		/**
		 * Needs at least 4 bytes: the wrapped key starts after a 4-byte header and is unwrapped
		 * for the protection class held in flags (when flags is 0, the class in the header). A
		 * failed unwrap returns null, while
		 * InvalidPasswordException is passed on to the caller.
		 */
		public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			if (encryptionKey == null) {
				return null;
			} else if (encryptionKey.length < 4) {
				return null;
			}
			// the wrapped key follows a 4 byte header
			short protection_class = flags;
			if (protection_class == 0) {
				// no class in flags (e.g. a temp record): take it from the blob's little-endian header
				protection_class = (short) ((encryptionKey[0] & 0xFF) | (encryptionKey[1] & 0xFF) << 8);
			}
			// The bytes from index 4 onward are the wrapped key; with flags 0 and a blob starting
			// 03 00 the class used is 3.
			byte[] encryption_key = Arrays.copyOfRange(encryptionKey, 4, encryptionKey.length);
			try {
				return keybag.unwrapKeyForClass(protection_class, encryption_key);
			} catch (Keybag.KeywrapException unwrapFailed) {
				return null;
			}
		}
		
		public File createKeyAndEncrypt(InputStream unencryptedStream, Keybag keybag) {
			return createKeyAndEncrypt(keybag, unencryptedStream);
		}
		
		/**
		 * Finds this record's stored file in the backup and encrypts it; null when it is not
		 * there.
		 */
		public File createKeyAndEncrypt(File originalBackupLoc, Keybag keybag) {
			File actualFile = Util.findRecordInBackup(originalBackupLoc, this);
			if (actualFile != null && actualFile.exists()) {
				return createKeyAndEncrypt(keybag, actualFile);
			} else {
				return null;
			}
		}
		
		/**
		 * The new key blob is 44 bytes: a 4-byte header whose first byte is the protection class,
		 * then up to 40 bytes of wrapped key, with any unused tail left as zero. The encrypted
		 * temp file is deleted on exit. If the new key fails to unwrap, encryptionKey becomes null and
		 * the old key is not restored.
		 */
		public File createKeyAndEncrypt(Keybag keybag, File toEncrypt) {
			try {
				byte[] newEncryptionKey = new byte[44];
				
				// first byte holds the protection class, the wrapped key starts at 4
				newEncryptionKey[0] = (byte) this.flags;
				newEncryptionKey[1] = 0;
				newEncryptionKey[2] = 0;
				newEncryptionKey[3] = 0;
				
				// The left part is copied into the blob after the header and the right part is the
				// key given to AESEncrypt; a null pair stops before any temp file is made.
				org.apache.commons.lang3.tuple.Pair<byte[], byte[]> keys = keybag.AESWrap(flags);
				if (keys == null) {
					return null;
				}
				
				File encryptedFile = File.createTempFile("encrypted", null);
				encryptedFile.deleteOnExit();
				
				Keybag.AESEncrypt(keys.getRight(), toEncrypt, encryptedFile);
				
				System.arraycopy(keys.getLeft(), 0, newEncryptionKey, 4, Math.min(40, keys.getLeft().length));
				// The new key is stored before the check, so verifyEncryptionKey unwraps exactly
				// what writeDB will later write.
				this.encryptionKey = newEncryptionKey;
				
				if (verifyEncryptionKey(keybag)) {
					return encryptedFile;
				} else {
					// don't keep a key we can't unwrap
					this.encryptionKey = null;
					if (Main.DEBUG) {
						System.out.println("our encryption failed for the new encryption");
					}
					return null;
				}
			} catch (Exception e) {
				if (Main.DEBUG) {
					e.printStackTrace();
				}				
				return null;
			}
		}
		
		/**
		 * Same steps as the File overload, but encrypts from the given stream.
		 */
		public File createKeyAndEncrypt(Keybag keybag, InputStream toEncryptStream) {
			try {
				byte[] newEncryptionKey = new byte[44];
				
				// first byte holds the protection class, the wrapped key starts at 4
				newEncryptionKey[0] = (byte) this.flags;
				newEncryptionKey[1] = 0;
				newEncryptionKey[2] = 0;
				newEncryptionKey[3] = 0;
				
				org.apache.commons.lang3.tuple.Pair<byte[], byte[]> keys = keybag.AESWrap(flags);
				if (keys == null) {
					return null;
				}
				
				File encryptedFile = File.createTempFile("encrypted", null);
				encryptedFile.deleteOnExit();
				
				Keybag.AESEncrypt(keys.getRight(), toEncryptStream, encryptedFile);
				
				System.arraycopy(keys.getLeft(), 0, newEncryptionKey, 4, Math.min(40, keys.getLeft().length));
				this.encryptionKey = newEncryptionKey;
				
				if (verifyEncryptionKey(keybag)) {
					return encryptedFile;
				} else {
					// don't keep a key we can't unwrap
					this.encryptionKey = null;
					if (Main.DEBUG) {
						System.out.println("our encryption failed for the new encryption");
					}
					return null;
				}
			} catch (Exception e) {
				if (Main.DEBUG) {
					e.printStackTrace();
				}				
				return null;
			}
		}
		
		/**
		 * Covers app domains, the camera roll, SMS records, and HomeDomain notes or a HomeDomain
		 * record with no path.
		 */
		public boolean isStandardData() {
			if (domain == null) {
				return false;
			} else if (domain.startsWith(APPDOMAIN)) {
				return true;
			} else if (domain.startsWith("CameraRollDomain")) {
				return true;
			} else if (isSMSFile()) {
				return true;
			} else if (domain.startsWith("HomeDomain") && (path == null || path.startsWith("Library/Notes"))) {
				return true;
			} else {
				return false;
			}		
		}
		
		/**
		 * Wrapper for all the conditional spurious file checks
		 */
		public boolean isKnownSpuriousSystemFile() {
			// Rules run in order and the first match returns true. A null or empty domain is
			// always spurious, and so is an app symlink whose target changes under normalizing or
			// cannot be decoded.
			if (domain == null || domain.length() == 0) {
				return true;
			} else if (isAppSymlink()) {
				try {
					String linkTarget = getLinkTarget();
					if (isPathRelative(linkTarget)) {
						return true;		
					}
				} catch (RuntimeException encodingException) {
					return true;
				}
			}
			
			if (STRIP_FMF) {
				if (path.indexOf("findmydeviced") >= 0) {
					return true;
				}
			}
				
			if (STRIP_MESSAGES) {
				if (isSMSFile()) {
					return true;
				}
			}
			if (STRIP_MESSAGES_WA_ATTACHMENTS) {
				if (domain.equals(MEDIADOMAIN) && path != null && path.startsWith("Library/SMS")) {
					return true;
				} else if (domain.contains("group.net.whatsapp.WhatsApp") && path != null && path.startsWith("Message/Media")) {
					return true;
				}
			}
			
			if (STRIP_CALENDAR) {
				if (isCalendar()) {
					return true;	
				}
			}
			
			if (STRIP_PHOTOS) {
				if (isCameraRoll()) {
					return true;
				}
			}
			
			if (STRIP_FRONTBOARD) {
				if (domain.equals("HomeDomain") && path != null && path.startsWith("Library/FrontBoard")) {
					return true;	
				}
			}
			
			if (STRIP_ALARMS) {
				if (domain.equals("HomeDomain") && path != null && path.equals("Library/Preferences/com.apple.mobiletimer.plist")) {
					return true;
				}
			}
			
			if (STRIP_KEYBOARD) {
				if (domain != null && domain.equals("KeyboardDomain") && this.isBackedUpFile()) {
					return true;
				}
			}
			
			if (STRIP_WIRELESS_DOMAIN) {
				if (domain != null && domain.equals("WirelessDomain")) {
					return true;
				}
			}
			
			if (STRIP_ACCOUNTS3) {
				if (domain.equals("HomeDomain") && path.startsWith("Library/Accounts/Accounts3.sqlite")) {
					return true;
				}
			}
			
			if (STRIP_CLOUD_DRIVE) {
				if (domain.equals("HomeDomain") && path != null && path.startsWith("Library/Mobile Documents/com~apple~CloudDocs")) {
					return true;
				}
			}
			
			if (STRIP_ICLOUD_EXTENSION) {
				if (domain.equals("HomeDomain") && path != null && 
						path.startsWith("Library/Mobile Documents/") &&
						path.contains(".icloud")) {
					return true;
				}
			}
			
			if (STRIP_CONFIGURATION_PROFILES && domain.equals("SysSharedContainerDomain-systemgroup.com.apple.configurationprofiles")) {
				return true;
			}
			
			if (STRIP_BETA_PROFILE) {
				if (domain.equals("ManagedPreferencesDomain")) {
					if (path.startsWith("mobile/com.apple.MobileAsset") || path.startsWith("mobile/com.apple.seeding")) {
						return true;
					}
				}
			}
			
			if ((IPOD_KEYCHAIN_BUG || REMOVE_KEYCHAIN) && domain != null && domain.equals(KEYCHAIN_DOMAIN) && path != null && path.equals(KEYCHAIN_BACKUP_PATH)) {
				return true;
			}
			
			if (betaStepDown93to92) {
				if (domain != null) {
					if (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain")) {
						return true;
					}
					if (domain.equals("CameraRollDomain") && path.startsWith("Media/MediaAnalysis")) {
						return true;
					}
					if (domain.equals("HomeDomain") && path.startsWith("Library/UserConfigurationProfiles")) {
						return true;
					}
				}
			}
			
			if (betaStepDown11to10) {
				if (requiresiOS11orHigher()) {
					return true;
				} else if (betaStepDown11to10_strip_sms && isSMSFile()) {
					return true;
				}
			}
			
			// Rules not wrapped in a switch, such as these HomeDomain files, always apply.
			if (domain != null && domain.equals("HomeDomain") && path != null) {
				if (path.equals("Library/CallLog/call_history.db")) {
					System.out.println("Call history error");
					return true;
				} else if (path.equals("Library/Preferences/com.apple.icloud.findmydeviced.watch.notbackedup.plist")) {
					return true;
				} else if (path.startsWith("Library/Preferences/com.apple.operator") || 
						path.startsWith("Library/Preferences/com.apple.carrier")) {
					return true;	
				}
			}
			
			// app caches
			if (domain != null && domain.startsWith("AppDomain")) {
				if (path.equals("Library/Caches") && isDirectory()) {
					return true;
				} else if (path.startsWith("Library/Caches/")) {
					System.out.println("Cache file" + this);
					return true;
				}
			}
			
			if (domain != null && domain.equals("KeyboardDomain") && path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat")) {
				return true;	
			}
			
			if (ITUNES_STORE_COOKIE_BUG) {
				if (domain != null && domain.equals("HomeDomain") && path != null && path.startsWith("Library/Cookies/com.apple.itunesstored")) {
					return true;
				}
			}
			
			if (MBDB.iOSBetaStepDown) {
			}
			
			// Unconditional domain rules: the settings search extension plugin domain,
			// ProtectedDomain, placeholder app domains, transaction-journal paths in HomeKitDomain
			// and one HomeDomain battery state file.
			if (domain != null) {
				if (domain.equals("AppDomainPlugin-com.apple.Preferences.SettingsSpotlightIndexExtension")) {
					return true;
				} else if (domain.equals("ProtectedDomain")) {
					return true;
				} else if (MBDB.STEP_DOWN_15_BETA && domain.equals(NETWORK_DOMAIN)) {

					return true;
					
				} else if (domain.equals("HomeKitDomain") && path != null && path.contains("transaction-journal")) {
					return true;
				
				} else if (domain.startsWith("AppDomainPlaceholder")) {
					return true;
				
				} else if (domain.equals("HomeDomain") && path.equals("Library/Preferences/com.apple.coreduetd.batterysaver.state.plist")) {
					return true;
					
				}
			}
			
			if (PURGE_SYS_DOMAINS) {
				if (domain != null) {
					if (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain")) {
						return true;
					}
				}
			}
			
			// RootDomain, InstallDomain and DatabaseDomain records go entirely, as do installation
			// domains; in HomeDomain the listed springboard files, MobileInstallation and every
			// preferences file except those for the second notes bundle id are reported.
			if (JAILBREAK_REMNANTS && domain != null) {
				if (domain.equals("RootDomain")) {
					return true;
				} else if (domain.equals("HomeDomain")) {
					if (path.equals("Library/SpringBoard/OriginalLockBackground.cpbitmap")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/OriginalHomeBackground.cpbitmap")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/OriginalLockVideo.mov")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/LockBackgroundThumbnail.jpg")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/LockBackground.cpbitmap")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/IconSupportState.plist")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/HomeBackgroundThumbnail.jpg")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.equals("Library/SpringBoard/HomeBackground.cpbitmap")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.startsWith("Library/AddressBook/com.kstreich-dev.3gunrestrictor.plist")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					} else if (path.startsWith("Library/MobileInstallation")) {
						return true;
					} else if (path.startsWith("Library/Preferences/") && !path.startsWith("Library/Preferences/"+NOTES_BUNDLE_ID2)) {
						// Library/Preferences/com.apple.mobilenotes.plist survives this rule while
						// any other preferences file is reported.
						return true;
					} else if (StringUtils.containsIgnoreCase(path, "board") && (!isAppOrGroupDomain() || isAppleDomain()) && !isNeededForNoErrors() && !isHomeScreenLayout()) {
						return true;
					}
				} else if (domain.startsWith(KEYCHAIN_DOMAIN)) {
					if (path.endsWith("TrustStore.sqlite3")) {
						System.out.println("JAILBREAKKY" + domain + " " + path);
						return true;
					}
				} else if (domain.equals("InstallDomain")) {
					return true;
				} else if (StringUtils.containsIgnoreCase(domain, "com.apple.mobile.installation")) {
					return true;
				} else if (domain.equals("DatabaseDomain")) {
					return true;
				}
			}
			
			if (FACEBOOK_JAILBREAK_REMNANTS) {
				if (!isNeededForNoErrors() && !isCameraRoll() && !isSMSFile() && !isContacts() && !isHomeScreenLayout()) {
					return true;
				}
			}
			
			if (APN_REMNANTS && domain != null) {
				// StringUtils.containsIgnoreCase returns false for a null path, so the bluetooth
				// test needs no null check.
				if (path != null && (StringUtils.containsIgnoreCase(path, "wifi") || StringUtils.containsIgnoreCase(path, "radios"))) {
					return true;
				} else if (StringUtils.containsIgnoreCase(path, "bluetooth")) {
					return true;
				} else if (domain.equals("ManagedPreferencesDomain") && path != null && path.equals("mobile/com.apple.managedCarrier.plist")) {
					return true;
				} else if (domain.equals("SystemPreferencesDomain")) {
					return true;
				
				} else if (domain.equals("HomeDomain") && path != null) {
					if (path.startsWith("Library/ConfigurationProfiles")) {
						return true;
					} else if (path.indexOf("commcenter") >= 0) {
						return true;
					}
				} else if (domain.equals(WIRELESS_DOMAIN) && path != null) {
					if (StringUtils.containsIgnoreCase(path, "commcenter")) {
						return true;
					}
				}
			}
			
			if (STRIP_ADDRESS_BOOK) {
				if (isAddressBook()) {
					return true;
				}
			}
			
			if (STRIP_ITUNES_ACCOUNTS) {
				if (isiTunesKVS()) {
					return true;
				}
			}
			
			if (STRIP_CALL_HISTORY) {
				if (isCallHistory()) {
					return true;
				}
				
			}
			
			if (SHARED_WEB_CREDENTIALS) {
				if (isSharedWebCredentialsDB()) {
					return true;
				}
			}
			
			if (STRIP_ACC_SB) {
				if (domain != null && (StringUtils.containsIgnoreCase(domain, "accessibility") || StringUtils.containsIgnoreCase(domain, "springboard"))) {
					return true;
				}
				if (path != null && (StringUtils.containsIgnoreCase(path, "accessibility") || StringUtils.containsIgnoreCase(path, "springboard"))) {
					return true;
				}
			}
			
			
			
			return false;
		}
		
		/**
		 * Only backed-up files with a domain and path qualify. The domain prefix picks the rule in
		 * order: app, camera roll and media domains are kept; MobileDeviceDomain, RootDomain,
		 * DatabaseDomain, SystemPreferences, WirelessDomain, ManagedPreferences and system
		 * container domains are deletable; keychain domains only for the trust store. HomeDomain
		 * goes by path, with unlisted paths deletable.
		 */
		public boolean isDeletableSettingsFile() {
			if (domain == null || path == null) {
				return false;
			} else if (!isBackedUpFile()) {
				return false;
			}
			if (domain.startsWith("AppDomain")) {
				return false;
			} else if (domain.startsWith(CAMERAROLLDOMAIN)) {
				return false;
			} else if (domain.startsWith("MobileDeviceDomain")) {
				return true;
			} else if (domain.startsWith("RootDomain")) {
				return true;
			} else if (domain.startsWith("MediaDomain")) {
				return false;
			} else if (domain.startsWith("DatabaseDomain")) {
				return true;
			} else if (domain.startsWith("SystemPreferences")) {
				return true;
			} else if (domain.startsWith("WirelessDomain")) {
				if (path != null && path.startsWith("Library/CallHistory")) {
					return true;
				}
				return true;
			} else if (domain.startsWith("ManagedPreferences")) {
				return true;
			} else if (domain.startsWith("HomeDomain")) {
				// Checked first, so this store folder is kept although unlisted HomeDomain paths
				// default to deletable. Further down, Library/SpringBoard/IconState.plist is kept
				// while Library/SpringBoard/LockBackground.cpbitmap is deletable.
				if (path.startsWith("Library/com.apple.itunesstored/")) {
					return false;
				}
				if (path.startsWith("Library/Caches")) {
					return true;
				} else if (path.startsWith("Library/CallHistory")) {
					return true;
				} else if (path.startsWith("Library/Preferences/")) {
					return true;
				} else if (path.startsWith("Library/Keyboard")) {
					return true;
				} else if (path.startsWith("Library/ConfigurationProfiles")) {
					return true;
				} else if (path.startsWith("Library/Voicemail")) {
					return false;
				} else if (path.startsWith("Library/Calendar")) {
					return false;
				} else if (path.startsWith("Library/Notes")) {
					return false;
				} else if (path.startsWith("Library/SMS")) {
					return false;
				} else if (path.startsWith("Library/AddressBook")) {
					return false;
				} else if (path.startsWith("Library/Safari")) {
					return false;
				} else if (path.startsWith("Library/TCC/TCC.db")) {
					return true;
				} else if (path.startsWith("Library/SpringBoard/")) {
					// keep the home screen layout
					return !path.contains("IconState");
				} else if (path.startsWith("Library/BackBoard/applicationState.plist")) {
					return true;
				} else if (path.startsWith("Library/Passes/")) {
					return false;
				} else {
					return true;
				}
			} else if (domain.startsWith("KeychainDomain")) {
				if (path.endsWith("TrustStore.sqlite3")) {
					return true;
				}
			} else if (domain != null && (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain"))) {
				return true;
			}
			return false;
		}
		
		/**
		 * In Media and Home domains the root and Library folder records also count, so rules that
		 * drop SMS records drop those parent records too.
		 */
		public boolean isSMSFile() {
			if (domain == null || path == null) {
				return false;
			} else if (domain.startsWith(MEDIADOMAIN)) {
				// parent folders are included
				return path.startsWith("Library/SMS") || path.equals("Library") || path.equals("");
			} else if (domain.startsWith(HOMEDOMAIN)) {
				// parent folders are included
				return path.startsWith("Library/SMS") || path.equals("Library") || path.equals("");
			}
			return false;
		}
		
		public boolean isOldSMSFile() {
			if (domain == null || path == null) {
				return false;
			} else if (domain.equals("MediaDomain") && path.startsWith("Library/SMS/Parts/")) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Counts parent folders and the visual voicemail preferences in HomeDomain, and the
		 * commcenter preferences with their parent folders in WirelessDomain.
		 */
		public boolean isVoicemail() {
			if (domain == null || path == null) {
				return false;
			} else if (domain.equals("HomeDomain")) {
				return path.startsWith("Library/Voicemail") || path.equals("Library") || path.equals("Library/Preferences") || path.equals("Library/Preferences/com.apple.visualvoicemail.plist");
			} else if (domain.equals(WIRELESS_DOMAIN)) {
				return path.equals("Library/Preferences/com.apple.commcenter.plist") || path.equals("Library/Preferences") || path.equals("Library") ||
						path.equals("");
			} else {
				return false;
			}
		}
		
		/**
		 * Returns true for either the built-in notes or the notes app.
		 */
		public boolean isNotes() {
			if (domain != null) {
				if (domain.startsWith(HOMEDOMAIN) && (path == null || path.startsWith("Library/Notes"))) {
					return true;
				} else if (domain.contains(NOTES_BUNDLE_ID2)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean isSafari() {
			if (domain != null) {
				if (domain.contains("com.apple.SafariViewService")) {
					return true;
				} else if (domain.contains("com.apple.mobilesafari")) {
					return true;
				} else if (domain.equals(HOMEDOMAIN) && path != null) {
					return path.startsWith("Library/Preferences/com.apple.Safari") || path.startsWith("Library/Safari");
				}
			}
			return false;
		}
		
		public boolean isAddressBook() {
			if (domain.equals(HOMEDOMAIN) && path != null && path.startsWith("Library/AddressBook")) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isiTunesKVS() {
			if (domain == null || path == null) {
				return false;
			} else if (domain.equals(HOMEDOMAIN)) {
				return path.startsWith("Library/com.apple.itunesstored");
			} else {
				return false;
			}
		}
		
		/**
		 * HomeDomain matches two credential files; any domain starting with KeychainDomain matches
		 * whatever the path.
		 */
		public boolean isSharedWebCredentialsDB() {
			if (domain != null && path != null && domain.equals(HOMEDOMAIN)) {
				return path.equals("Library/Cookies/swcd.binarycookies") || path.equals("Library/Preferences/com.apple.SharedWebCredentials.plist");
			} else if (domain.startsWith(KEYCHAIN_DOMAIN)) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isCallHistory() {
			if (domain == null) {
				return false;
			} else if (path == null) {
				return false;
			} else if (domain.equals(HOMEDOMAIN)) {
				return path.startsWith("Library/CallHistory") || path.startsWith("Library/CallLog");
			} else {
				return false;
			}
		}
		
		public boolean isCalendar() {
			if (domain == null || path == null) {
				return false;
			} else if (domain.equals(HOMEDOMAIN)) {
				return path.startsWith("Library/Calendar");
			} else {
				return false;
			}
		}
		
		public boolean isCameraRoll() {
			if (domain != null && domain.equals(CAMERAROLLDOMAIN)) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isRawCameraRoll() {
			if (isCameraRoll() && path != null) {
				return path.startsWith("Media/DCIM");
			} else {
				return false;
			}
		}
		
		/**
		 * Matches HomeDomain's Library folder, Library/SpringBoard and IconState.plist; domain and
		 * path must be non-null.
		 */
		public boolean isHomeScreenLayout() {
			if (domain.equals(HOMEDOMAIN)) {
				if (path.equals("Library")) {
					return true;
				} else if (path.equals("Library/SpringBoard")) {
					return true;
				} else if (path.equals("Library/SpringBoard/IconState.plist")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * Matches the address book files and their parent folders, the HomeDomain root included.
		 */
		public boolean isContacts() {
			if (domain == null) {
				return false;
			} else if (domain.equals(HOMEDOMAIN)) {
				if (path == null) {
					return false;
				}
				return path.startsWith("Library/AddressBook/AddressBook") || path.equals("") || path.equals("Library") || 
						path.equals("Library/AddressBook");
			}
			return false;
		}
		
		public boolean isAppleDomain() {
			if (domain != null) {
				return domain.contains("com.apple");
			} else {
				return false;
			}
		}
		
		public boolean isWhatsApp() {
			if (domain != null) {
				return domain.contains(WHATSAPP_BID);
			} else {
				return false;
			}
		}
		/**
		 * Matches any domain containing "shazam".
		 */
		public boolean isShazam() {
			if (domain != null && domain.contains("shazam")) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean requiresiOS11orHigher() {
			if (domain != null && domain.equals(INSTALL_DOMAIN)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * True only for NetworkDomain, the same domain isKnownSpuriousSystemFile drops under
		 * STEP_DOWN_15_BETA.
		 */
		public boolean requiresiOS15orHigher() {
			if (domain != null && domain.equals(NETWORK_DOMAIN)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * HomeDomain store cookie and account databases plus other store sqlitedb files, and the
		 * keychain trust store.
		 */
		public boolean isCriticalSqlite() {
			if (domain != null && path != null) {
				if (domain.equals("HomeDomain")) {
					return path.equals("Library/Cookies/com.apple.itunesstored.2.sqlitedb") || path.equals("Library/Accounts/Accounts3.sqlite") ||
							path.startsWith("Library/com.apple.itunesstored") && path.endsWith(".sqlitedb");
				}
				if (domain.equals(KEYCHAIN_DOMAIN)) {
					return path.equals("TrustStore.sqlite3");
				}
			}
			return false;
		
		}
		
		/**
		 * Only the keychain backup plist.
		 */
		public boolean isCriticalPlist() {
			if (domain != null && path != null) {
				if (domain.equals(KEYCHAIN_DOMAIN)) {
					return path.equals(KEYCHAIN_BACKUP_PATH);
				}
			}
			return false;
		
		}
		
		/**
		 * Lets the file browser know what you're likely to want
		 * since some of these paths are considered massive.
		 */
		public boolean isPartOfSelectiveEdit() {
			Record r = this;
			if (r.isSMSFile()) {
				return true;
			} else if (r.domain.equals("CameraRollDomain") && r.path != null && 
					(r.path.startsWith("Media/DCIM") || r.path.equals("Media"))) {
				return true;
			} else if (r.isNotes()) {
				return true;
			} else {
				return r.isNeededForNoErrors();
			}
		}

		/**
		 * Size of the backed up file on disk, cached after the first call
		 */
		public long getRealFileSize(File backupFolder) {
			// The value is cached even when the file is missing, where File.length gives 0, and is
			// not refreshed if the file changes later.
			if (realFileSize < 0) {
				realFileSize = new File(backupFolder, backupLocation()).length();
			}
			return realFileSize;
		}
		
		
		/**
		 * HealthDomain, HomeDomain NanoBackup files, fitness preferences and shortcut files, and
		 * any domain containing com.apple.Fitness or com.apple.Health count; everything else falls
		 * back to isNeededForNoErrors.
		 */
		public boolean isNeededForHealthData() {
			if (domain == null) {
				return false;
			} else if (domain.equals(HEALTH_DOMAIN)) {
				return true;
			} else if (domain.equals(HOMEDOMAIN)) {
				if (path == null || path.startsWith("Library/NanoBackup")) {
					return true;
				} else if (path == null || 
						path.equals("Library/Preferences") ||
						path.equals("Library/Preferences/com.apple.Fitness.plist")) {
					return true;
				} else if (path.startsWith("Library/Preferences") && 
						(path.indexOf("fitnessfriends") >= 0 || 
						path.indexOf("com.apple.Fitness") >= 0)) {
					return true;
				} else if (path == null || 
						path.equals("Library/SpringBoard") ||
						path.equals("Library/SpringBoard/ApplicationShortcuts") || 
						path.equals("Library/SpringBoard/ApplicationShortcuts/com.apple.Fitness.plist")) {
					return true;
				}
			}
			if (domain.indexOf("com.apple.Fitness") >= 0 || domain.indexOf("com.apple.Health") >= 0) {
				return true;
			}
			return isNeededForNoErrors();
		}
		
		/**
		 * Only the root, Library and Library/Keyboard folder records of KeyboardDomain and
		 * HomeDomain.
		 */
		public boolean isNeededForNoErrors() {
			if (domain == null) {
				return false;
			} else if (path == null) {
				return false;
			} else if (domain.equals("KeyboardDomain")) {
				return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
			} else if (domain.equals("HomeDomain")) {
				return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
			}
			return false;
		}

		/**
		 * Detects the MIME type of this record's file in the backup folder,
		 * throwing if the file is gone.
		 */
		public String detectMimeTypeInFolder(File backupFolder) {
			File f = Util.findRecordInBackup(backupFolder, this);
			if (f == null) {
				throw new CrashReporter.BackupDeletedException();
			}
			return detectMimeTypeWithFile(f);
		}
		
		// detected types, keyed by absolute path
		private static HashMap<String, String> _cachedMimeTypes;
		public static final String XML_MIME_TYPE = "application/xml";
		public static final String BPLIST_MIME_TYPE = "application/x-bplist";
		public static final String MIME_SQLITE = "application/x-sqlite3";
		
		/**
		 * Created on first use and shared by both detection paths.
		 */
		private static TikaConfig tikaConfig;
		
		/**
		 * Detects from the file's raw bytes, without decryption, and caches the result by absolute
		 * path. A missing file, an IO error, running out of memory, an invalid path or an
		 * IllegalArgumentException caused by running out of memory give null; a TikaException is
		 * rethrown wrapped.
		 */
		public static String detectMimeTypeWithFile(File f) {
			try {
				if (_cachedMimeTypes == null) {
					_cachedMimeTypes = new HashMap<String, String>();
				}
				if (!f.exists()) {
					return null;
				}
				String path = f.getAbsolutePath();
				// The cache is never cleared, so a different file later placed at a cached path
				// keeps the old type.
				String type = _cachedMimeTypes.get(path);
				if (type != null) {
					return type;
				}
				
				if (tikaConfig == null) {
					tikaConfig = new TikaConfig();
				}
				try (TikaInputStream tis = TikaInputStream.get(f.toURI().toURL())) {
					Detector detector = tikaConfig.getDetector();
					Metadata metadata = new Metadata();
					type = detector.detect(tis, metadata).toString();
				}
				
				if (type != null) {
					type = Util.boxIntern(type);
					_cachedMimeTypes.put(path, type);
				}
				return type;
			} catch (IOException ioe) {
				return null;
			} catch (OutOfMemoryError garbageFile) {
				return null;
			} catch (InvalidPathException colonInFilename) {
				return null;
			} catch (IllegalArgumentException failedSuppressionOOM) {
				Throwable t = failedSuppressionOOM.getCause();
				if (t instanceof OutOfMemoryError) {
					return null;
				} else {
					throw failedSuppressionOOM;
				}
			} catch (TikaException te) {
				throw new RuntimeException(te);
			}
			
		}
		
		/**
		 * Checks whether the file holds unencrypted image, video or sqlite data
		 * matching its file extension.
		 */
		public boolean isUnencryptedRawWithFile(File actualFile) {
			// The name picks the expected family: image names need an image type, video names a
			// video type and SQLite names exactly application/x-sqlite3; any other name gives
			// false.
			if (Util.isImage(path) || Util.isHEIC(path)) {
				String type = detectMimeTypeWithFile(actualFile);
				// could be png or gif
				return type != null && type.startsWith("image");
			} else if (Util.isVideo(path) || Util.isHEIC(path)) {
				String type = detectMimeTypeWithFile(actualFile);
				return type != null && type.startsWith("video");
			} else if (Util.isSqlite(path)) {
				String type = detectMimeTypeWithFile(actualFile);
				return type != null && type.equals(MIME_SQLITE);
			} else {
				return false;
			}
		}
		
		public boolean isUnencryptedRaw(File backupFolder) {
			File f = Util.findRecordInBackup(backupFolder, this);
			if (f == null) {
				return false;
			}
			return isUnencryptedRawWithFile(f);
		}
		
		public boolean hasValidMimeTypeWithBackupFolder(Keybag k, File backupFolder) {
			
			File f = Util.findRecordInBackup(backupFolder, this);
			if (f == null) {
				return false;
			}
			return hasValidMimeTypeWithFile(k, f);
		}
		
		/**
		 * Opens the file through EncryptionReader with the keybag, so detection sees decrypted
		 * content; both streams are closed by the try.
		 */
		private String _validMimeGetType(Keybag k, File f) throws IOException {
			if (f == null) {
				return null;
			}
			if (tikaConfig == null) {
				try {
					tikaConfig = new TikaConfig();
				} catch (TikaException te) {
					throw new RuntimeException(te);
				}
			}
			try (InputStream fis = EncryptionReader.openEncryptedFileForRead(f, this, k); TikaInputStream tis = TikaInputStream.get(fis)) {
				Metadata metadata = new Metadata();
				Detector detector = tikaConfig.getDetector();
				return detector.detect(tis, metadata).toString();
			}
		}
		
		/**
		 * Only media-named files in the camera roll, in SMS records or in one more matched domain
		 * are checked as media.
		 */
		private boolean shouldMimeCheckImages() {
			if (!(Util.isImage(path) || Util.isVideo(path) || Util.isHEIC(path))) {
				return false;
			}
			return isCameraRoll() || isSMSFile() || isShazam();
		}
		
		/**
		 * Needs a non-null domain; hasValidMimeTypeWithFile checks that first.
		 */
		private boolean shouldMimeCheckSettings() {
			return domain.equals(HOMEDOMAIN) || domain.equals(KEYCHAIN_DOMAIN) || isAppleDomain() || isShazam();
		}
		
		/**
		 * Here "valid" is just "not corrupt checks"
		 */
		public boolean hasValidMimeTypeWithFile(Keybag k, File f) {
			try {
				if (domain == null) {
					// important...
					return true;
				} else if (shouldMimeCheckImages()) {
					String type = _validMimeGetType(k, f);
					// could be png or gif
					return type != null && (type.startsWith("image") || type.startsWith("video") || type.startsWith("audio"));
				} else if (shouldMimeCheckSettings()) {
					if (Util.isSqlite(path)) {
						String type = _validMimeGetType(k, f);
						return type != null && type.startsWith(MIME_SQLITE);
					} else if (Util.isPlist(path)) {
						String type = _validMimeGetType(k, f);
						return type != null && (type.equals(XML_MIME_TYPE) || type.equals(BPLIST_MIME_TYPE) || type.startsWith("text"));
					} else {
						return true;
					}
				} else {
					return true;
				}
			} catch (IOException tikaError) {
				if (Main.DEBUG) {
					tikaError.printStackTrace();
				}
				return false;
			}
			
		}
		
		public boolean mimeShouldTakeAnyReplacement() {
			if (domain != null && isShazam()) {
				return true;
			} else {
				return false;
			}
		}
		
		interface DecorateEncryption {
			public InputStream decorateStream(InputStream is);
		}
	}

	
	/**
	 * Groups records into display categories: AppDomain-com.example.app becomes Documents for
	 * com.example.app, camera roll DCIM paths and their V2 thumbnails become Camera Photos, SMS
	 * and recordings in MediaDomain get names of their own, and other domains are returned
	 * unchanged. A null path returns the domain before any grouping.
	 */
	public static String getBreakoutDomain(String domain, String path) {
		if (domain == null) {
			return "NullDomain";
		} else if (path == null) {
			return domain;
		} else if (domain.equals(MEDIADOMAIN)) {
			if (path.startsWith("Library/SMS")) {
				return "Text/iMessages and attachments";
			} else if (path.startsWith("Media/Recordings")) {
				return "Voice Recordings";
			}
		} 
		if (domain.startsWith(APPDOMAIN)) {
			return "Documents for " + domain.substring(10);
		} else if (domain.equals(CAMERAROLLDOMAIN)) {
			if (path != null && (path.startsWith("Media/DCIM") || path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM"))) {
				return "Camera Photos";
			} else if (path != null && path.startsWith("Media/PhotoData/Thumbnails")) {
				return "Photo Album Thumbnails";
			} else {
				return "Photo Album Data";
			}
		} else {
			return domain;
		}
	}
	
	/**
	 * The writers mirror the readers: big-endian, keeping only as many low bits as the field
	 * holds.
	 */
	public static void writeu8(OutputStream os, short anUnsignedByte) throws IOException {
		os.write(anUnsignedByte & 0xFF);
	}
	
	/**
	 * Writes the low 16 bits high byte first, so 258 becomes 01 02 and 0xFFFF writes the
	 * null-string marker.
	 */
	public static void writeu16(OutputStream os, int anUnsignedShort) throws IOException {
		os.write((anUnsignedShort & 0xFF00) >> 8);
		os.write(anUnsignedShort & 0x00FF);
		
	}
	
	/**
	 * Bits above the lowest 32 are dropped; 4294967295 writes FF FF FF FF.
	 */
	public static void writeu32(OutputStream os, long anUnsignedInt) throws IOException {
		// FF 00 00 00
		os.write((int) ((anUnsignedInt & 0xFF000000L) >> 24));
		// 00 FF 00 00
		os.write((int) ((anUnsignedInt & 0x00FF0000L) >> 16));
		// 00 00 FF 00
		os.write((int) ((anUnsignedInt & 0x0000FF00L) >> 8));
		// 00 00 00 FF
		os.write((int)  ((anUnsignedInt & 0x000000FFL)));
	}
	
	/**
	 * Each mask keeps one byte, which is shifted down to become that output byte, most significant
	 * first: 258 writes 00 00 00 00 00 00 01 02. The leading zero in each mask array keeps the
	 * mask positive.
	 */
	public static void writeu64(OutputStream os, BigInteger bi) throws IOException {
		BigInteger byte1 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0}));
		BigInteger byte2 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0}));
		BigInteger byte3 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0}));
		BigInteger byte4 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0}));
		BigInteger byte5 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0, (byte) 0x0}));
		BigInteger byte6 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0, (byte) 0x0}));
		BigInteger byte7 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0}));
		BigInteger byte8 = bi.and(new BigInteger(new byte[] {(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xFF}));

		writeu8(os, byte1.shiftRight(56).shortValue());
		writeu8(os, byte2.shiftRight(48).shortValue());
		writeu8(os, byte3.shiftRight(40).shortValue());
		writeu8(os, byte4.shiftRight(32).shortValue());
		writeu8(os, byte5.shiftRight(24).shortValue());
		writeu8(os, byte6.shiftRight(16).shortValue());
		writeu8(os, byte7.shiftRight(8).shortValue());
		writeu8(os, byte8.shortValue());
	}
	
	/**
	 * Mirror of readBinStr: null writes 0xFFFF with no bytes, otherwise a 2-byte length and then
	 * the bytes.
	 */
	private static void writeBinStr(OutputStream os, byte[] bytes) throws IOException {
		if (bytes == null) {
			writeu16(os, 0xFFFF);
		} else {
			int length = bytes.length;
			writeu16(os, length);
			os.write(bytes, 0, bytes.length);
		}
	}
	
	/**
	 * Encodes the string as UTF-8 before writing, so the stored length counts bytes, not
	 * characters.
	 */
	private static void writeBinStr(OutputStream os, String aString) throws IOException {
		if (aString == null) {
			writeBinStr(os, (byte[]) null);
		} else {
			writeBinStr(os, aString.getBytes("UTF-8"));
		}
	}
	
	/**
	 * Manifest.mbdb, the name parseMBDB reads from a backup folder.
	 */
	public String getProperFilename() {
		return MBDB_FILENAME;
	}
	
	/**
	 * Writes the 6-byte header that parseMBDB skips, then each record's fields in exactly the
	 * order readDBRecord reads them, so a change on one side needs the same change on the other.
	 * The property count is one byte, so a record must hold at most 255 properties to read back; a
	 * null list writes 0. Write and close failures become the exception CrashReporter chooses.
	 */
	public void writeDB(File toWriteFile, PrintStream repairLogPW) {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toWriteFile))) {
			// write header
			byte[] header = {'m', 'b', 'd', 'b', 0x5, 0x0};
			bos.write(header, 0, 6);
			// write records
			for (int i = 0; i < _recordList.size(); i++) {
				Record r = _recordList.get(i);
				
				writeBinStr(bos, r.domain);
				writeBinStr(bos, r.path);
				writeBinStr(bos, r.linkTarget);
				writeBinStr(bos, r.dataHash);
				writeBinStr(bos, r.encryptionKey);
				writeu16(bos, r.mode);
				writeu32(bos, r.unknown2);
				writeu32(bos, r.inode);
				writeu32(bos, r.user);
				writeu32(bos, r.group);
				writeu32(bos, r.modifiedTime);
				writeu32(bos, r.statusChangeTime);
				writeu32(bos, r.birthTime);
				writeu64(bos, r.length);
				writeu8(bos, r.flags);
				writeu8(bos, (short) (r.props == null ? 0 : r.props.size()));
				if (r.props != null) {
					for (int j = 0; j < r.props.size(); j++) {
						byte[][] prop = r.props.get(j);
						writeBinStr(bos, prop[0]);
						writeBinStr(bos, prop[1]);
					}
				}
			}
		} catch (IOException ioe) {
			// most probably out of space
			throw CrashReporter.getSpaceOrDeletedException(ioe, toWriteFile.getParentFile());
		}
	}
	
	/**
	 * Compares for equality, but returns true if both are null
	 */
	public static boolean equalOrBothNull(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null && s2 == null;
		}
		return s1.equals(s2);
	}
	
	/**
	 * Returns false if a file for any non-empty record is missing
	 */
	public boolean verifyBackup(File backupFolder) {
		if (_recordList == null) {
			return true;
		}
		for (Record record:_recordList) {
			if (record.isDirectoryOrEmpty()) {
				// no file is stored for directories or empty files
				continue;
			}
			File loc = new File(backupFolder, record.backupLocation());
			if (!loc.exists()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * False for this manifest kind.
	 */
	public boolean isEncryptedManifestDB() {
		return false;
	}
	
	/**
	 * Keeps r's own hash, while addFakeRecord gives r a 5-byte zero placeholder.
	 */
	public void addRealRecord(Record r, HashSet<Long> idents) {
		addFakeRecord(r, idents, false);
	}
	
	public void addFakeRecord(Record r, HashSet<Long> idents) {
		addFakeRecord(r, idents, true);
	}

	/**
	 * This can be used for a single file in an app directory because it 
	 * automatically adds all the enclosing paths as empty directories.
	 */
	public void addFakeRecord(Record r, HashSet<Long> idents, boolean dummyData) {
		if (dummyData) {
			r.dataHash = new byte[5];
		}
		// make sure the domain record exists
		if (r.domain != null && findRecordIndex(r.domain, "") < 0) {
			Record domainRec = newRecord(r.domain, "", true);
			domainRec.inode = getUnusedIdent(idents);
			// The domain root record goes at the very front of the list.
			_recordList.add(0, domainRec);
			if (Main.DEBUG) {
				System.out.println("Adding new domain record: " + r.domain);
			}
		}
		// Parents are visited from the nearest upward; each missing one is inserted before the
		// first record of its domain whose path starts with it. For Documents/a/b.txt, Documents/a
		// goes in first and Documents is then placed ahead of it, so the folders end up in
		// top-down order.
		ArrayList<Record> createPaths = new ArrayList<Record>();
		// enumerate to the top of that thing and add it all up
		File f = new File(r.path);
		while (true) {
			File p = f.getParentFile();
			if (p == null) {
				break;
			}
			String path = p.getPath();
			if (path == null) {
				break;
			}
			if (Main.DEBUG) {
				System.out.print("Checking path: ");
				System.out.println(path);
			}
			if (!Util.IS_MAC) {
				path = path.replace('\\', '/');
			}
			if (findRecordIndex(r.domain, path) < 0) {
				Record aParent = newRecord(r.domain, path, false);
				aParent.inode = getUnusedIdent(idents);
				
				int insertionAt = findFirstRecordPrefix(aParent.domain, aParent.path);
				_recordList.add(insertionAt, aParent);
			}
			// shift up the directory structure for the next look
			f = p;
		}
		// r is appended only when no record has its domain and path yet; an existing one is kept
		// and r's inode is left alone.
		if (findRecordIndex(r.domain, r.path) < 0) {
			r.inode = getUnusedIdent(idents);
			_recordList.add(r);
			if (Main.DEBUG) {
				System.out.println("Adding new record [end]: " + r.domain + " -- " + r.path + " key? " + r.encryptionKey);
			}
		}
	}
	
	/**
	 * Collects the inode of every record, for use with getUnusedIdent.
	 */
	public HashSet<Long> getUsedIdents() {
		HashSet<Long> idents = new HashSet<Long>();
		for (Record r:getRecordList()) {
			idents.add(r.inode);
		}
		return idents;
	}
	
	/**
	 * Returns the lowest value at or above 10169 not in idents and adds it, so back-to-back calls
	 * never repeat: with 10169 and 10170 taken the result is 10171.
	 */
	public static long getUnusedIdent(HashSet<Long> idents) {
		long l = 10169;
		while (true) {
			if (idents.contains(l)) {
				l++;
			} else {
				idents.add(l);
				break;
			}
		}
		return l;
	}
	
	/**
	 * Uppercase digits, unlike the lowercase ones hexcpy and getBackupLocation produce.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Two uppercase digits per byte: bytes 0x0A and 0xFF give 0AFF.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	public static byte[] hexToBytes(String hex) {
		return hexToBytes(hex.toCharArray());
	}
	
	/**
	 * Odd lengths are rejected; each pair becomes one byte, high digit first, so 0aFF gives 10 and
	 * -1. Upper and lower case digits are both accepted.
	 */
	public static byte[] hexToBytes(char[] hex) {
		if (hex.length % 2 != 0) {
			throw new IllegalArgumentException("Must pass an even number of characters.");
		}
		int length = hex.length >> 1;
		byte[] raw = new byte[length];
		int i = 0;
		for (int o = 0; o < length; o++) {
			raw[o] = (byte) (getHexCharValue(hex[i++]) << 4 | getHexCharValue(hex[i++]));
		}
		return raw;
	}
	
	public static byte getHexCharValue(char c) {
		if (c >= '0' && c <= '9') {
			return (byte) (c - '0');
		} else if (c >= 'A' && c <= 'F') {
			return (byte) (10 + c - 'A');
		} else if (c >= 'a' && c <= 'f') {
			return (byte) (10 + c - 'a');
		} else {
			throw new IllegalArgumentException("Invalid hex character");
		}
	}
	
	/**
	 * True when the text parses as a base-16 long.
	 */
	private static boolean isHexNumber(String maybeHex) {
		try {
			Long.parseLong(maybeHex, 16);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	/**
	 * Compares every record with all later ones, so the cost grows with the square of the list;
	 * true at the first domain and path seen twice.
	 */
	public boolean hasDuplicates() {
		for (int i = 0; i < _recordList.size(); i++) {
			Record r = _recordList.get(i);
			if (findRecordIndexStartingAt(r.domain, r.path, i + 1) >= 0) {
				if (Main.DEBUG) {
					System.out.println("Found duplicate:\n\t" + r.domain + "\n\t" + r.path);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True at the first shared inode that isOKDuplicateIdents does not excuse.
	 */
	public boolean hasDuplicateIdentifiers() {
		for (int i = 0; i < _recordList.size(); i++) {
			Record r = _recordList.get(i);
			if (hasDuplicateIdentifiers(r, i + 1)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Domains in which two folder records may share an inode.
	 */
	private static String[] duplicateDomainsOK = new String[] {
		MEDIADOMAIN, HOMEDOMAIN, "KeyboardDomain", CAMERAROLLDOMAIN, HEALTH_DOMAIN,
		"HomeKitDomain"
	};
	
	/**
	 * A shared inode is excused only when both records are in the listed domains and neither is a
	 * backed-up file.
	 */
	private static boolean isOKDuplicateIdents(Record r1, Record r2) {
		if (r1.domain == null || r2.domain == null) {
			return false;
		} else if (!ArrayUtils.contains(duplicateDomainsOK, r1.domain)) {
			return false;
		} else if (!ArrayUtils.contains(duplicateDomainsOK, r2.domain)) {
			return false;
		}
		
		if (r1.isBackedUpFile()) {
			return false;
		}
		
		if (r2.isBackedUpFile()) {
			return false;
		}
		
		return true;
	}
	
	public boolean hasDuplicateIdentifiers(Record record, int startAt) {
		for (int i = startAt; i < _recordList.size(); i++) {
			Record other = _recordList.get(i);
			if (record.inode == other.inode) {
				// Every shared inode is printed, even one that is then excused.
				System.out.print("duplicate ids:\n\t" + record + "\n\t" + other);
				if (!isOKDuplicateIdents(record, other)) {
					if (Main.DEBUG) {
						System.out.println(": is not ok");
						System.out.println("r1: " + record.backupLocation());
						System.out.println("r2: " + other.backupLocation());
					}
					return true;
				}
				if (Main.DEBUG) {
					System.out.println(": is ok");
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks for the keyboard directories at both of the important paths, returns true if found
	 */
	public boolean hasNeededKeyboardDirectories() {
		Record iOS8 = findRecord("KeyboardDomain", "Library/Keyboard");
		if (iOS8 != null) {
			return true;
		}
		Record iOS7 = findRecord(HOMEDOMAIN, "Library/Keyboard");
		if (iOS7 != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Chooses KeyboardDomain when the manifest has a KeyboardDomain or HealthDomain root record,
	 * else HomeDomain, and returns a new Library/Keyboard folder record when none exists there,
	 * null otherwise. The record is not added to the list.
	 */
	public Record computeNeededKeyboardDirectories() {
		boolean hasiOS8Domains = false;
		String[] domains = new String[] {
			"KeyboardDomain", HEALTH_DOMAIN,	
		};
		for (String d:domains) {
			if (findRecord(d, "") != null) {
				hasiOS8Domains = true;
				break;
			}
		}
		Record retVal;
		if (hasiOS8Domains) {
			retVal = newRecord("KeyboardDomain", "Library/Keyboard", false);
		} else {
			retVal = newRecord(HOMEDOMAIN, "Library/Keyboard", false);
		}
		if (findRecord(retVal.domain, retVal.path) == null) {
			return retVal;
		}
		return null;
		
	}
	
	public Record findOrMakePurplebuddy() {
		String purpleBuddy = "Library/Preferences/com.apple.purplebuddy.plist";
		return findOrMake(HOMEDOMAIN, purpleBuddy);
	}
	
	public Record findOrMakeStoreAcctCache() {
		return findOrMake(HOMEDOMAIN, "Library/Cookies/com.apple.itunesstored.2.sqlitedb");
	}
	
	/**
	 * Returns the existing record, or a new one from newRecord that is not added to the list.
	 */
	public Record findOrMake(String domain, String path) {
		Record record = findRecord(domain, path);
		if (record == null) {
			record = newRecord(domain, path);
		}
		return record;
		
	}
	
	/**
	 * Plain search for the first index at or after from where smallerArray occurs in full; -1 when
	 * from is past the last possible start.
	 */
	public static int indexOf(byte[] outerArray, byte[] smallerArray, int from) {
		for (int i = from; i <= outerArray.length - smallerArray.length; i++) {
			boolean found = true;
			for (int j = 0; j < smallerArray.length; j++) {
				if (outerArray[i + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) {
				return i;
			}
		}
		return -1;
    }
	
	/**
	 * Sorts newest birth time first; a null record counts as time 0 and times are cast to int
	 * before comparing. Births 200 and 100 give -1, so 200 comes first.
	 */
	public static class MBDBDateNewestComparator implements Comparator<Record> {
		public int compare(Record r1, Record r2) {
			int b1 = 0;
			int b2 = 0;
			if (r1 != null) {
				b1 = (int) r1.getBirth();
			}
			if (r2 != null) {
				b2 = (int) r2.getBirth();
			}
			int result;
			if (b1 == b2) {
				result = 0;
			} else if (b1 > b2) {
				result = -1;
			} else {
				result = 1;
			}
			return result;
		}
	}
	
	/**
	 * Newest modification first: r1 at 100 and r2 at 300 give 200, so r2 sorts ahead. The long
	 * difference is cast to int.
	 */
	public static class ReverseModifiedComparator implements Comparator<Record> {
		public int compare(Record r1, Record r2) {
			if (r1 == null && r2 == null) {
				return 0;
			}
			return (int) (r2.modifiedTime - r1.modifiedTime);
		}
	}
}
