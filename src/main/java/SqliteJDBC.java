/*
 * Opens JDBC connections to SQLite files, either by path or from a backup record. For a backup
 * record, the file is located in the backup, decrypted into a temporary copy, and its WAL is
 * decrypted beside that copy before the connection is opened. The three-argument overload derives
 * the WAL record from the database record's domain and path and passes both to the four-argument
 * one.
 */
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens SQLite databases (org.xerial sqlite-jdbc): plain ones, or ones stored, possibly
 * encrypted, inside a backup.
 */
public class SqliteJDBC {

	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public static Connection connectToDB(String path) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + path);
	}

	/**
	 * Opens a decrypted temp copy of the record's file, with the WAL beside it. Null when db is
	 * null or its file is missing.
	 */
	public static Connection connectToDB(MBDB.Record db, MBDB.Record walOrNull, File backupFolder, Keybag keybagOrNull) throws Exception {
		File original = db == null ? null : Util.findRecordInBackup(backupFolder, db);
		if (original == null) {
			return null;
		}
		// SQLite opens the copy, not the backup file; deleteOnExit removes it only when the JVM
		// exits, not when the connection closes.
		File copy = File.createTempFile("dbcopy", ".sqlite");
		copy.deleteOnExit();
		EncryptionReader.decryptFile(original, db, keybagOrNull, copy);
		File wal = walOrNull == null ? null : Util.findRecordInBackup(backupFolder, walOrNull);
		if (wal != null) {
			// SQLite looks for a database's write-ahead log at the database path plus -wal, so the
			// decrypted WAL must sit under exactly that name before the connection opens.
			File walCopy = new File(copy.getPath() + "-wal");
			walCopy.deleteOnExit();
			EncryptionReader.decryptFile(wal, walOrNull, keybagOrNull, walCopy);
		}
		return connectToDB(copy.getAbsolutePath());
	}

	/**
	 * The same, with the WAL (path + "-wal") found automatically.
	 */
	public static Connection connectToDB(MBDB.Record db, File backupFolder, Keybag keybagOrNull) throws Exception {
		if (db == null) {
			return null;
		}
		// The WAL record is built with the same record class as db, so a ManifestDB record yields
		// a ManifestDB record.
		MBDB layout = db instanceof ManifestDB.Record ? new ManifestDB() : new MBDB();
		MBDB.Record wal = layout.newRecord(db.domain, db.path + "-wal");
		// without a manifest the WAL's own key is not known; an encrypted WAL is left out
		if (keybagOrNull != null && db.hasNonEmptyEncryptionKey()) {
			wal = null;
		}
		return connectToDB(db, wal, backupFolder, keybagOrNull);
	}

	/**
	 * The column's bytes decoded as UTF-8, so characters outside the BMP survive; null for NULL.
	 */
	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException {
		byte[] bytes = rs.getBytes(column);
		if (bytes == null) {
			return null;
		}
		return new String(bytes, UTF8_CHARSET);
	}
}
