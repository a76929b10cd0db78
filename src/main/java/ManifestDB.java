import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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
		// minimal reader (issue 5, for ManifestDBLocked): the Files rows with their MBFile
		File db = new File(backupDir, "Manifest.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT domain, relativePath, file FROM Files")) {
			while (rs.next()) {
				Record r = (Record) newBlankRecord();
				r.domain = rs.getString(1);
				r.path = rs.getString(2);
				NSDictionary archive = (NSDictionary) PropertyListParser.parse(rs.getBytes(3));
				NSArray objects = (NSArray) archive.objectForKey("$objects");
				NSDictionary file = (NSDictionary) archiveObject(objects, ((NSDictionary) archive.objectForKey("$top")).objectForKey("root"));
				r.mode = ((NSNumber) file.objectForKey("Mode")).intValue();
				r.length = BigInteger.valueOf(((NSNumber) file.objectForKey("Size")).longValue());
				r.flags = (short) ((NSNumber) file.objectForKey("ProtectionClass")).intValue();
				NSObject key = archiveObject(objects, file.objectForKey("EncryptionKey"));
				if (key instanceof NSDictionary) {
					r.unknown1 = ((NSData) ((NSDictionary) key).objectForKey("NS.data")).bytes();
				}
				_recordList.add(r);
			}
		} catch (Exception e) {
			throw new NeedsReconstructionException("Cannot read " + db, e);
		}
	}

	private static NSObject archiveObject(NSArray objects, NSObject uidOrNull) {
		if (!(uidOrNull instanceof UID)) {
			return uidOrNull;
		}
		return objects.objectAtIndex(new BigInteger(1, ((UID) uidOrNull).getBytes()).intValue());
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
		throw new UnsupportedOperationException("ManifestDB.getSourceCreationTime : not yet implemented");
	}

	@Override
	public long getSourceModifiedTime() {
		throw new UnsupportedOperationException("ManifestDB.getSourceModifiedTime : not yet implemented");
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
