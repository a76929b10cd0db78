/*
 * Writes fake device backup folders on disk for ManifestTest. Every layout starts with the Info
 * and Manifest plists from TestBackups, with Last Backup Date overwritten. The iOS 10+ layout then
 * fills a Manifest.db Files table whose rows carry binary NSKeyedArchiver MBFile blobs and stores
 * each file under a subfolder named by the first two characters of its hashed name. The iOS 3
 * layout instead writes .mdinfo/.mddata pairs. Both layouts name files by
 * MBDB.Record.getBackupLocation(domain, path). damageManifestDb then corrupts a built database to
 * test rebuilding.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

/**
 * Builds the iOS 10+ (Manifest.db, two-hex-digit subfolders) and iOS 3 (.mdinfo/.mddata) backups
 * for ManifestTest, on top of TestBackups.
 */
public class ManifestBackups {

	/** Protection class and key blob (4-byte little-endian class + 40-byte wrapped key) given to every file. */
	public static final int PROTECTION_CLASS = 3;
	/**
	 * 44 bytes: a 4-byte class followed by 40 key bytes.
	 */
	public static final byte[] KEY_BLOB = new byte[44];
	static {
		// The fill sets all 44 bytes, then the first four are overwritten, leaving the 40 key
		// bytes as 0x5A.
		Arrays.fill(KEY_BLOB, (byte) 0x5A);
		KEY_BLOB[0] = PROTECTION_CLASS;
		// Little-endian class 3 is stored as bytes 03 00 00 00.
		KEY_BLOB[1] = KEY_BLOB[2] = KEY_BLOB[3] = 0;
	}

	/** Info.plist and Manifest.plist, with a fixed Last Backup Date. */
	public static void infoPlists(File dir, String udid, String name, String iosVersion, Date date) throws Exception {
		dir.mkdirs();
		TestBackups.writeInfoPlists(dir, udid, name, iosVersion);
		File infoFile = new File(dir, "Info.plist");
		// The plist TestBackups wrote is parsed again, given the date, and saved back as XML.
		NSDictionary info = (NSDictionary) PropertyListParser.parse(infoFile);
		info.put("Last Backup Date", date);
		PropertyListParser.saveAsXML(info, infoFile);
	}

	/** An iOS 10+ backup: Files rows with an MBFile each (plus the domain folder rows), blobs in xx/ subfolders. */
	public static File manifestDbBackup(File dir, String udid, String name, Date date, Map<String[], byte[]> files) throws Exception {
		// Every Manifest.db backup reports iOS 17.1.
		infoPlists(dir, udid, name, "17.1", date);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "Manifest.db").getAbsolutePath())) {
			c.createStatement().execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			PreparedStatement ins = c.prepareStatement("INSERT INTO Files VALUES (?,?,?,?,?)");
			for (Map.Entry<String[], byte[]> e : files.entrySet()) {
				// Each map key is a two-element array of domain and path.
				String domain = e.getKey()[0], path = e.getKey()[1];
				String sha = MBDB.Record.getBackupLocation(domain, path);
				ins.setString(1, sha);
				ins.setString(2, domain);
				ins.setString(3, path);
				// Flag 1 marks a file row; the domain folder row below uses 2.
				ins.setInt(4, 1);
				// 0100644 is the octal mode of a regular file, 040755 below that of a directory.
				ins.setBytes(5, mbFile(path, e.getValue().length, 0100644, date, KEY_BLOB));
				ins.executeUpdate();
				// The stored name is the hash under a subfolder named by its first two characters,
				// e.g. 3d/3d0d....
				FileUtils.writeByteArrayToFile(new File(new File(dir, sha.substring(0, 2)), sha), e.getValue());
				// The folder row keeps the domain set at parameter 2 and uses an empty path.
				String root = MBDB.Record.getBackupLocation(domain, "");
				ins.setString(1, root);
				ins.setString(3, "");
				ins.setInt(4, 2);
				ins.setBytes(5, mbFile("", 0, 040755, date, KEY_BLOB));
				// A second file in the same domain gives the same folder fileID, and the PRIMARY
				// KEY rejects it. Two domains with one file each end with 2 file rows and 2 folder
				// rows, which is 4 rows.
				try {
					ins.executeUpdate();
				} catch (Exception sameDomainAgain) {
					// one folder row per domain
				}
			}
		}
		return dir;
	}

	/** Overwrites page 1 of Manifest.db after its 100-byte header, so the schema is lost and the rows stay. */
	public static void damageManifestDb(File dir) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, "Manifest.db"), "rw")) {
			// 3996 bytes of 0xFF cover offset 100 up to 4096, leaving the 100-byte SQLite header
			// as it was.
			byte[] junk = new byte[4096 - 100];
			Arrays.fill(junk, (byte) 0xFF);
			f.seek(100);
			f.write(junk);
		}
	}

	/** The NSKeyedArchiver MBFile of a Files row, with the key blob as its EncryptionKey. */
	static byte[] mbFile(String path, long size, int mode, Date date, byte[] keyBlob) throws IOException {
		// MBFile times are whole seconds, so milliseconds are dropped.
		long t = date.getTime() / 1000;
		// Objects refer to each other by UID indexes into $objects: 0 $null, 1 this file, 2 the
		// path string, 3 the key data, 4 its class, 5 the MBFile class.
		NSDictionary file = new NSDictionary();
		file.put("$class", new UID("c", new byte[] {5}));
		file.put("Size", size);
		file.put("Mode", mode);
		file.put("ProtectionClass", PROTECTION_CLASS);
		file.put("LastModified", t);
		file.put("LastStatusChange", t);
		file.put("Birth", t);
		file.put("UserID", 501);
		file.put("GroupID", 501);
		file.put("InodeNumber", 4242);
		// The path and the key are stored as separate objects and reached through UIDs 2 and 3.
		file.put("RelativePath", new UID("p", new byte[] {2}));
		file.put("EncryptionKey", new UID("k", new byte[] {3}));
		NSDictionary key = new NSDictionary();
		key.put("NS.data", keyBlob);
		key.put("$class", new UID("d", new byte[] {4}));
		NSDictionary dataClass = new NSDictionary();
		dataClass.put("$classname", "NSMutableData");
		dataClass.put("$classes", new NSArray(new NSString("NSMutableData"), new NSString("NSData"), new NSString("NSObject")));
		NSDictionary fileClass = new NSDictionary();
		fileClass.put("$classname", "MBFile");
		fileClass.put("$classes", new NSArray(new NSString("MBFile"), new NSString("NSObject")));
		NSDictionary top = new NSDictionary();
		// The archive root points at index 1, the file dictionary.
		top.put("root", new UID("r", new byte[] {1}));
		NSDictionary archive = new NSDictionary();
		archive.put("$version", 100000);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		// The order of this array fixes the UID indexes used above, so they must change together.
		archive.put("$objects", new NSArray(new NSString("$null"), file, new NSString(path), key, dataClass, fileClass));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	/** An iOS 3 backup: &lt;sha&gt;.mdinfo (Metadata: Domain, Path) beside &lt;sha&gt;.mddata. */
	public static File ios3Backup(File dir, String udid, String name, Date date, Map<String[], byte[]> files) throws Exception {
		infoPlists(dir, udid, name, "3.1.3", date);
		for (Map.Entry<String[], byte[]> e : files.entrySet()) {
			// iOS 3 uses the same hash but no subfolders: <sha>.mdinfo beside <sha>.mddata.
			String sha = MBDB.Record.getBackupLocation(e.getKey()[0], e.getKey()[1]);
			NSDictionary metadata = new NSDictionary();
			metadata.put("Domain", e.getKey()[0]);
			metadata.put("Path", e.getKey()[1]);
			NSDictionary mdinfo = new NSDictionary();
			// Metadata is a binary plist stored as data inside the outer plist.
			mdinfo.put("Metadata", BinaryPropertyListWriter.writeToArray(metadata));
			// No manifest file is written, so readers must find files by hashed name alone.
			PropertyListParser.saveAsBinary(mdinfo, new File(dir, sha + ".mdinfo"));
			FileUtils.writeByteArrayToFile(new File(dir, sha + ".mddata"), e.getValue());
		}
		return dir;
	}
}
