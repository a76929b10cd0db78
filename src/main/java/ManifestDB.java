import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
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
		config.setReadOnly(true);
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath(), config.toProperties());
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files")) {
			while (rs.next()) {
				records.add(recordFromRow(rs.getString(2), rs.getString(3), rs.getInt(4), rs.getBytes(5)));
			}
		} catch (SQLException e) {
			throw new NeedsReconstructionException("Manifest.db could not be read: " + dbFile, e);
		}
		_recordList = records;
	}

	/**
	 * One Files row as a record. The file column is the NSKeyedArchiver MBFile; when it is missing
	 * or unreadable the record keeps only what the flags column tells (1 file, 2 folder, 4 link).
	 */
	static Record recordFromRow(String domain, String relativePath, int rowFlags, byte[] fileBlob) {
		Record r = new Record();
		r.domain = domain == null ? null : domain.intern();
		r.path = relativePath;
		r.mode = rowFlags == 2 ? 040755 : (rowFlags == 4 ? 0120755 : 0100644);
		r.user = 501;
		r.group = 501;
		r.length = BigInteger.ZERO;
		NSDictionary mbFile = null;
		NSArray objects = null;
		try {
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
			r.length = BigInteger.valueOf(number(mbFile, "Size", 0));
			r.mode = (int) number(mbFile, "Mode", r.mode);
			r.unknown3 = number(mbFile, "InodeNumber", 0);
			r.user = number(mbFile, "UserID", 501);
			r.group = number(mbFile, "GroupID", 501);
			r.time1 = number(mbFile, "LastModified", 0);
			r.time2 = number(mbFile, "LastStatusChange", 0);
			r.time3 = number(mbFile, "Birth", 0);
			r.flags = (short) number(mbFile, "ProtectionClass", 0);
			NSObject key = archivedObject(objects, mbFile.objectForKey("EncryptionKey"));
			if (key instanceof NSDictionary) {
				key = ((NSDictionary) key).objectForKey("NS.data");
			}
			if (key instanceof NSData) {
				r.unknown1 = ((NSData) key).bytes();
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
				if (ManifestDBLocked.class.getName().equals(ste.getClassName())) {
					return true;
				}
			}
			if (t.getCause() == t) {
				break;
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

	@Override
	public void writeDB(File toWriteFile, PrintStream repairLogPW) {
		throw new UnsupportedOperationException("ManifestDB.writeDB : not yet implemented");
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
			return sha.substring(0, 2) + "/" + sha;
		}
	}
}
