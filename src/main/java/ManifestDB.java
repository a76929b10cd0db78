/*
 * Reads and writes the SQLite manifest of newer backups as MBDB records. Reading queries every
 * Files row and turns each row's NSKeyedArchiver blob into record fields. When the blob cannot be
 * used, it falls back to values taken from the flags column. Writing rebuilds the database from
 * the record list, packing each record into such a blob with mbFile. The nested Record places each
 * backup file under a two-character subfolder of its hash name, and the source file's times are
 * reported as the manifest's creation and modification times.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

/**
 * The manifest of iOS 10+ backups: Manifest.db, a SQLite database with the table
 * Files(fileID, domain, relativePath, flags, file). Files are stored at
 * &lt;backup&gt;/&lt;fileID[0..1]&gt;/&lt;fileID&gt;.
 */
public class ManifestDB extends MBDB {

	/**
	 * The binary plist magic, "bplist00".
	 */
	public static final byte[] FIRST_BYTES_BPLIST = {'b', 'p', 'l', 'i', 's', 't', '0', '0'};

	/**
	 * The Manifest.db whose file times getSourceCreationTime/getSourceModifiedTime report; null for
	 * a blank manifest.
	 */
	protected File sourceManifest;

	/**
	 * An empty iOS 10+ manifest; also a dummy so that new records use the hashed-subfolder layout.
	 */
	public ManifestDB() {
		super();
	}

	/**
	 * Opens &lt;backupDir&gt;/Manifest.db and fills the record list.
	 */
	public ManifestDB(File backupDir) throws NeedsReconstructionException {
		super();
		// The name comes from getProperFilename, so a subclass that overrides it reads its own
		// file here.
		sourceManifest = new File(backupDir, getProperFilename());
		readManifestDB(sourceManifest);
	}

	/**
	 * Reads the Files table of the given (plain) SQLite file into the record list, in table order.
	 * The file is opened read-only. Any SQLite failure, including a missing table or a corrupt page
	 * met while reading, throws NeedsReconstructionException.
	 */
	protected void readManifestDB(File dbFile) throws NeedsReconstructionException {
		SQLiteConfig config = new SQLiteConfig();
		// Read-only, so reading cannot change the backup's file.
		config.setReadOnly(true);
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath(), config.toProperties());
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files")) {
			while (rs.next()) {
				// Columns are 1-based: 2 is the domain, 3 the path, 4 the flags and 5 the blob. A
				// NULL flags value reads as 0 and so gives a plain file.
				records.add(recordFromRow(rs.getString(2), rs.getString(3), rs.getInt(4), rs.getBytes(5)));
			}
		} catch (SQLException e) {
			throw new NeedsReconstructionException("Manifest.db could not be read: " + dbFile, e);
		}
		// The list is replaced only after every row was read, so a failure leaves the previous
		// list in place.
		_recordList = records;
	}

	/**
	 * One Files row as a record. The file column is the NSKeyedArchiver MBFile; when it is missing
	 * or unreadable the record keeps only what the flags column tells (1 file, 2 folder, 4 link).
	 */
	static Record recordFromRow(String domain, String relativePath, int rowFlags, byte[] fileBlob) {
		Record r = new Record();
		// intern makes equal domain strings share one instance across many rows.
		r.domain = domain == null ? null : domain.intern();
		r.path = relativePath;
		// Octal Unix modes: flags 2 gives a directory with 0755, 4 a symbolic link, and anything
		// else a regular file with 0644. The blob's Mode replaces this when present.
		r.mode = rowFlags == 2 ? 040755 : (rowFlags == 4 ? 0120755 : 0100644);
		r.user = 501;
		r.group = 501;
		r.length = BigInteger.ZERO;
		NSDictionary mbFile = null;
		NSArray objects = null;
		try {
			// A malformed blob, or one whose root is not a dictionary, throws here and leaves
			// mbFile null.
			NSDictionary archive = (NSDictionary) PropertyListParser.parse(fileBlob);
			objects = (NSArray) archive.objectForKey("$objects");
			NSDictionary top = (NSDictionary) archive.objectForKey("$top");
			mbFile = (NSDictionary) archivedObject(objects, top.objectForKey("root"));
		} catch (Exception e) {
			if (Main.DEBUG) {
				System.out.println("no MBFile for " + domain + "-" + relativePath + ": " + e);
			}
		}
		if (mbFile != null) {
			// Each number falls back to the default shown when its key is absent or not a number.
			r.length = BigInteger.valueOf(number(mbFile, "Size", 0));
			r.mode = (int) number(mbFile, "Mode", r.mode);
			r.inode = number(mbFile, "InodeNumber", 0);
			r.user = number(mbFile, "UserID", 501);
			r.group = number(mbFile, "GroupID", 501);
			r.modifiedTime = number(mbFile, "LastModified", 0);
			r.statusChangeTime = number(mbFile, "LastStatusChange", 0);
			r.birthTime = number(mbFile, "Birth", 0);
			// The protection class is kept in the record's flags field.
			r.flags = (short) number(mbFile, "ProtectionClass", 0);
			NSObject key = archivedObject(objects, mbFile.objectForKey("EncryptionKey"));
			if (key instanceof NSDictionary) {
				// The key may be archived as a dictionary holding its bytes under NS.data; plain
				// NSData is taken as it is.
				key = ((NSDictionary) key).objectForKey("NS.data");
			}
			if (key instanceof NSData) {
				r.encryptionKey = ((NSData) key).bytes();
			}
		}
		return r;
	}

	/**
	 * A UID is an index into $objects; anything else is the value itself.
	 */
	private static NSObject archivedObject(NSArray objects, NSObject o) {
		if (o instanceof UID && objects != null) {
			int index = new BigInteger(1, ((UID) o).getBytes()).intValue();
			return objects.objectAtIndex(index);
		}
		return o;
	}

	private static long number(NSDictionary d, String key, long defaultValue) {
		NSObject o = d.objectForKey(key);
		if (o instanceof NSNumber) {
			return ((NSNumber) o).longValue();
		}
		return defaultValue;
	}

	/**
	 * True when the throwable, or one of its causes, comes from the encrypted iOS 10 manifest
	 * path (ManifestDBLocked).
	 */
	public static boolean stackTraceHasiOS10(Throwable t) {
		while (t != null) {
			for (StackTraceElement ste : t.getStackTrace()) {
				// Only exact class names count, so frames of classes nested in ManifestDBLocked,
				// named with a $ suffix, do not match.
				if (ManifestDBLocked.class.getName().equals(ste.getClassName())) {
					return true;
				}
			}
			t = t.getCause();
		}
		return false;
	}

	@Override
	public MBDB newBlank() {
		return new ManifestDB();
	}

	@Override
	public Record newBlankRecord() {
		return new Record();
	}

	@Override
	public String getProperFilename() {
		return "Manifest.db";
	}

	/**
	 * Writes a new Manifest.db (an existing file is replaced): the Files table, one row per record
	 * in list order with its MBFile as readManifestDB reads it, and an empty Properties table.
	 */
	@Override
	public void writeDB(File toWriteFile, PrintStream repairLogPW) {
		// Deleting first makes the driver create a fresh database; on an old file, CREATE TABLE
		// would fail.
		toWriteFile.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + toWriteFile.getAbsolutePath())) {
			try (Statement st = c.createStatement()) {
				st.execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
				st.execute("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			}
			// Auto-commit is switched off, so all inserts are committed together by the commit
			// after the loop.
			c.setAutoCommit(false);
			try (PreparedStatement ins = c.prepareStatement("INSERT INTO Files (fileID, domain, relativePath, flags, file) VALUES (?, ?, ?, ?, ?)")) {
				for (MBDB.Record r : _recordList) {
					// the flags column: 1 file, 2 folder, 4 link
					int type = r.mode & 0170000;
					// fileID is the bare hash name from the static getBackupLocation, not the
					// subfolder path that backupLocation returns.
					ins.setString(1, MBDB.Record.getBackupLocation(r.domain, r.path));
					ins.setString(2, r.domain);
					ins.setString(3, r.path);
					ins.setInt(4, type == 040000 ? 2 : (type == 0120000 ? 4 : 1));
					ins.setBytes(5, mbFile(r));
					ins.executeUpdate();
				}
			}
			c.commit();
		} catch (SQLException | IOException e) {
			// Both SQL failures and blob-writing failures are converted by CrashReporter, given
			// the target folder.
			throw CrashReporter.getSpaceOrDeletedException(e, toWriteFile.getParentFile());
		}
	}

	/**
	 * The NSKeyedArchiver MBFile of a record: $objects holds "$null", the MBFile, and the objects
	 * its UIDs point at (path, link target, key data and the class descriptions).
	 */
	static byte[] mbFile(MBDB.Record r) throws IOException {
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		// Index 0 holds "$null", so the MBFile sits at index 1, where the root UID below points.
		objects.add(new NSString("$null"));
		NSDictionary file = new NSDictionary();
		objects.add(file);
		file.put("RelativePath", archive(objects, new NSString(r.path)));
		// A null length is written as 0.
		file.put("Size", r.length == null ? 0L : r.length.longValue());
		file.put("Mode", r.mode);
		file.put("InodeNumber", r.inode);
		file.put("UserID", r.user);
		file.put("GroupID", r.group);
		file.put("LastModified", r.modifiedTime);
		file.put("LastStatusChange", r.statusChangeTime);
		file.put("Birth", r.birthTime);
		file.put("ProtectionClass", (int) r.flags);
		file.put("Flags", 0);
		if (r.getLinkTarget() != null) {
			file.put("Target", archive(objects, new NSString(r.getLinkTarget())));
		}
		if (r.hasNonEmptyEncryptionKey()) {
			NSDictionary key = new NSDictionary();
			key.put("NS.data", new NSData(r.getRawDecryptionKey()));
			// The class description is appended before the key dictionary itself. With a path and
			// a link target already at 2 and 3, the class gets 4 and the key 5.
			key.put("$class", archive(objects, archivedClass("NSMutableData", "NSData", "NSObject")));
			file.put("EncryptionKey", archive(objects, key));
		}
		// Appended after every other object, so it takes the last index.
		file.put("$class", archive(objects, archivedClass("MBFile", "NSObject")));
		NSDictionary top = new NSDictionary();
		// Points at index 1, the MBFile.
		top.put("root", new UID("root", new byte[] {1}));
		NSDictionary archive = new NSDictionary();
		archive.put("$version", 100000);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	/**
	 * Adds o to $objects and returns the UID that points at it.
	 */
	private static UID archive(ArrayList<NSObject> objects, NSObject o) {
		objects.add(o);
		// The UID is the new last index, stored as one byte. With "$null" and the MBFile already
		// present, the path gets index 2.
		return new UID("o", new byte[] {(byte) (objects.size() - 1)});
	}

	private static NSDictionary archivedClass(String... classes) {
		NSDictionary d = new NSDictionary();
		d.put("$classname", classes[0]);
		// $classes lists the class and then its superclasses, most specific first; $classname
		// repeats the first entry.
		d.put("$classes", NSArray.fromJavaObject(classes));
		return d;
	}

	@Override
	public boolean isEncryptedManifestDB() {
		return false;
	}

	@Override
	public long getSourceCreationTime() {
		if (sourceManifest == null || !sourceManifest.exists()) {
			return super.getSourceCreationTime();
		}
		try {
			return Files.readAttributes(sourceManifest.toPath(), BasicFileAttributes.class).creationTime().toMillis();
		} catch (Exception e) {
			// Any failure reading the attributes falls back to the base class value.
			return super.getSourceCreationTime();
		}
	}

	@Override
	public long getSourceModifiedTime() {
		if (sourceManifest == null || !sourceManifest.exists()) {
			return super.getSourceModifiedTime();
		}
		return sourceManifest.lastModified();
	}

	/**
	 * A Manifest.db that is corrupt or unreadable.
	 */
	public static class NeedsReconstructionException extends Exception {
		public NeedsReconstructionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * A record of an iOS 10+ manifest, stored in the hashed-subfolder layout.
	 */
	public static class Record extends MBDB.Record {

		protected Record() {
			super();
		}

		/**
		 * &lt;sha1[0..1]&gt;/&lt;sha1&gt;; the static getBackupLocation stays the bare name.
		 */
		@Override
		public String backupLocation() {
			String sha = super.backupLocation();
			// For example, a hash beginning "ab12" becomes "ab/ab12…", with the first two
			// characters as the subfolder.
			return sha.substring(0, 2) + "/" + sha;
		}
	}
}
