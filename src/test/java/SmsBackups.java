/*
 * Generates the SQLite databases, PNG and typedstream bytes that the import tests load, and packs
 * them into a backup directory through TestBackups. smsDb builds a WAL-mode message database in
 * stages (checkpoint, delete, checkpoint again, then more inserts), so the main file keeps a
 * deleted row in its free space and the WAL alone holds the last writes. files adds the two
 * AddressBook databases and the attachment, and smsBackup hands the map to TestBackups.mbdbBackup.
 * oldSmsDb builds the older single-file schema for the same three correspondents. Every database
 * is written into a fresh temp directory and read back as bytes, so no file is shared between
 * calls.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds a TEXTMESSAGE backup for the tests: an sms.db in WAL mode (the newest message only in
 * sms.db-wal, one deleted message left in the file's free space), an AddressBook pair with one
 * contact, and one image attachment.
 *
 * Conversations: ALICE (one-to-one, with the image), and a group of BOB and CAROL.
 */
public class SmsBackups {
	public static final String ALICE = "+15550100001", BOB = "bob@example.com", CAROL = "+15550100003";
	/**
	 * The tests query the group thread of BOB and CAROL under this name: chat 2 in smsDb, and
	 * group 2 in oldSmsDb.
	 */
	public static final String GROUP = CAROL + "|" + BOB;
	/**
	 * smsDb stores this path as "~/" + ATTACHMENT in attachment.filename. files stores the PNG
	 * under it only when withAttachmentFile is true.
	 */
	public static final String ATTACHMENT = "Library/SMS/Attachments/ab/01/8E5A1C3B-0001/IMG_0001.png";
	/**
	 * NEWEST is message 6, written after the last checkpoint. DELETED is message 2, removed
	 * between the two checkpoints.
	 */
	public static final String NEWEST = "Newest, only in the WAL", DELETED = "This one was deleted";
	/** Apple-epoch seconds of the first message (the deleted one is T0 + 50, the others follow 100 s apart). */
	public static final long T0 = 700000000L;

	/**
	 * The default backup has the attachment's file and no attributedBody messages.
	 */
	public static File smsBackup(File dir, String udid) throws Exception {
		return smsBackup(dir, udid, true);
	}

	/**
	 * The same, and without the attachment's file when withAttachmentFile is false; each of
	 * attributedBodies is one more incoming message to ALICE with no text and that attributedBody.
	 */
	public static File smsBackup(File dir, String udid, boolean withAttachmentFile, byte[]... attributedBodies) throws Exception {
		// Both byte arrays from smsDb go into the map. mbdbBackup then writes the whole set under
		// the device name "Sms Phone".
		return TestBackups.mbdbBackup(dir, udid, "Sms Phone", files(smsDb(attributedBodies, ATTACHMENT), withAttachmentFile));
	}

	/** The files of such a backup, with the sms.db sms[0] and its WAL sms[1] if there is one. */
	static Map<String[], byte[]> files(byte[][] sms, boolean withAttachmentFile) throws Exception {
		// This is a scratch directory for the two AddressBook databases, which are read back as
		// bytes below.
		File tmp = Files.createTempDirectory("smsdb").toFile();
		// One PNG serves as both the contact photo and the attachment, so the tests can compare
		// either one with a fresh png().
		byte[] png = png();

		File ab = new File(tmp, "AddressBook.sqlitedb"), abi = new File(tmp, "AddressBookImages.sqlitedb");
		// This creates one person with ROWID 1 and one multi-value row for record 1, whose value
		// is ALICE's number written in another format. The tests expect the import to match it to
		// ALICE and name her "Alice Archer".
		sql(ab, "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, First TEXT, Last TEXT, Organization TEXT)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, identifier INTEGER, label INTEGER, value TEXT)",
				"INSERT INTO ABPerson(First, Last, Organization) VALUES('Alice', 'Archer', 'Acme')",
				"INSERT INTO ABMultiValue(record_id, property, identifier, label, value) VALUES(1, 3, 0, 1, '(555) 010-0001')");
		// The photo belongs to record 1 and is stored through a hex blob literal. Its crop covers
		// the whole 4x4 image.
		sql(abi, "CREATE TABLE ABFullSizeImage (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, crop_x INTEGER, crop_y INTEGER, crop_width INTEGER, crop_height INTEGER, data BLOB)",
				"INSERT INTO ABFullSizeImage(record_id, crop_x, crop_y, crop_width, crop_height, data) VALUES(1, 0, 0, 4, 4, x'" + hex(png) + "')");

		// The keys are String[], and arrays hash by identity, so the maps merged by putAll never
		// overwrite each other's entries.
		Map<String[], byte[]> files = TestBackups.files("HomeDomain", "Library/SMS/sms.db", sms[0]);
		// oldSmsDb returns a one-element array, so no WAL entry is added for it.
		if (sms.length > 1) {
			files.putAll(TestBackups.files("HomeDomain", "Library/SMS/sms.db-wal", sms[1]));
		}
		// Without the attachment's file, the PNG is still stored in MediaDomain, but under another
		// path. The attachment's own path is then absent, and the tests expect the missing-file
		// placeholder.
		files.putAll(TestBackups.files(
				"HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", Files.readAllBytes(ab.toPath()),
				"HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", Files.readAllBytes(abi.toPath()),
				"MediaDomain", withAttachmentFile ? ATTACHMENT : "Library/SMS/Attachments/other.txt", png));
		return files;
	}

	/**
	 * The sms.db (sms[0]) and its WAL (sms[1]), with the attributedBodies messages as above; the
	 * attachments of message 5 are at "~/" + each path.
	 */
	static byte[][] smsDb(byte[][] attributedBodies, String... attachments) throws Exception {
		// A new directory on every call keeps any -wal and -shm files from earlier runs out of the
		// way.
		File sms = new File(Files.createTempDirectory("smsdb").toFile(), "sms.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms); Statement s = c.createStatement()) {
			s.execute("PRAGMA journal_mode=WAL");
			// With automatic checkpoints off, rows move from the WAL into sms.db only at the
			// explicit checkpoints below.
			s.execute("PRAGMA wal_autocheckpoint=0");
			// With secure_delete off, the bytes of deleted rows stay in the freed space instead of
			// being overwritten, which lets the recovery test find message 2.
			s.execute("PRAGMA secure_delete=OFF");
			s.executeUpdate("CREATE TABLE _SqliteDatabaseProperties (key TEXT, value TEXT, UNIQUE(key))");
			// newerSmsDbIsNotImported raises this value to 99000 and expects the import to be
			// refused, while 17000 is accepted.
			s.executeUpdate("INSERT INTO _SqliteDatabaseProperties VALUES('_ClientVersion', '17000')");
			s.executeUpdate("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, id TEXT NOT NULL, country TEXT, service TEXT NOT NULL, uncanonicalized_id TEXT)");
			s.executeUpdate("CREATE TABLE message (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, text TEXT, handle_id INTEGER DEFAULT 0, service TEXT, date INTEGER, is_from_me INTEGER DEFAULT 0, cache_has_attachments INTEGER DEFAULT 0, attributedBody BLOB)");
			s.executeUpdate("CREATE TABLE chat (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, style INTEGER, chat_identifier TEXT, service_name TEXT)");
			s.executeUpdate("CREATE TABLE chat_handle_join (chat_id INTEGER, handle_id INTEGER, UNIQUE(chat_id, handle_id))");
			s.executeUpdate("CREATE TABLE chat_message_join (chat_id INTEGER, message_id INTEGER, message_date INTEGER DEFAULT 0, PRIMARY KEY(chat_id, message_id))");
			s.executeUpdate("CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, created_date INTEGER DEFAULT 0, filename TEXT, mime_type TEXT, transfer_name TEXT)");
			s.executeUpdate("CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER, UNIQUE(message_id, attachment_id))");
			// Handles get ROWIDs in insert order: ALICE 1, BOB 2 and CAROL 3. The handle arguments
			// of message() rely on this order.
			s.executeUpdate("INSERT INTO handle(id, service) VALUES('" + ALICE + "', 'SMS'), ('" + BOB + "', 'iMessage'), ('" + CAROL + "', 'iMessage')");
			// Chat 1 is ALICE's one-to-one chat and chat 2 is the group, and chat_handle_join
			// gives each chat its members.
			s.executeUpdate("INSERT INTO chat(guid, style, chat_identifier) VALUES('SMS;-;" + ALICE + "', 45, '" + ALICE + "'), ('iMessage;+;chat42', 43, 'chat42')");
			s.executeUpdate("INSERT INTO chat_handle_join VALUES(1, 1), (2, 2), (2, 3)");
			// dates in seconds, and (newer iOS) in nanoseconds
			message(c, 1, 1, "Hi, are you there?", 1, T0, 0);
			// Message 2 is dated between messages 1 and 3, at T0 + 50.
			message(c, 2, 1, DELETED, 1, T0 + 50, 0);
			message(c, 3, 1, "Yes, here.", 1, T0 + 100, 1);
			// (T0 + 200) * 10^9 = 700000200000000000, which is well below Long.MAX_VALUE. The test
			// expects the same date as T0 + 200 seconds.
			message(c, 4, 2, "Group hello", 2, (T0 + 200) * 1000000000L, 0);
			// The object replacement character stands in the text for message 5's attachments.
			message(c, 5, 1, "\uFFFC", 1, T0 + 300, 0);
			// The attachment table is new, so attachment i gets ROWID i, and each one is joined to
			// message 5.
			for (int i = 1; i <= attachments.length; i++) {
				s.executeUpdate("INSERT INTO attachment(guid, filename, mime_type) VALUES('8E5A1C3B-000" + i + "', '~/" + attachments[i - 1] + "', 'image/png')");
				s.executeUpdate("INSERT INTO message_attachment_join VALUES(5, " + i + ")");
			}
			// The first TRUNCATE checkpoint moves everything so far into sms.db and empties the
			// WAL. The delete and the second checkpoint then write the pages without message 2
			// into sms.db. Without the second checkpoint, sms.db would still hold message 2 as a
			// live row.
			s.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").close();
			s.executeUpdate("DELETE FROM chat_message_join WHERE message_id = 2");
			s.executeUpdate("DELETE FROM message WHERE ROWID = 2");
			s.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").close();
			// Message 6 is written after the last checkpoint with autocheckpoint off, so it lives
			// only in the WAL. Its handle is 0 and is_from_me is 1, so it has no sender.
			message(c, 6, 2, NEWEST, 0, (T0 + 500) * 1000000000L, 1);
			for (int i = 0; i < attributedBodies.length; i++) {
				// Messages 7, 8 and so on go to chat 1 with null text, dated T0 + 600 + i.
				// message() does not bind attributedBody, so a separate UPDATE sets it.
				message(c, 7 + i, 1, null, 1, T0 + 600 + i, 0);
				try (PreparedStatement p = c.prepareStatement("UPDATE message SET attributedBody = ? WHERE ROWID = ?")) {
					p.setBytes(1, attributedBodies[i]);
					p.setInt(2, 7 + i);
					p.executeUpdate();
				}
			}
			// copied while open, so that the last message is still in the WAL only
			return new byte[][] {Files.readAllBytes(sms.toPath()), Files.readAllBytes(new File(sms.getPath() + "-wal").toPath())};
		}
	}

	/**
	 * An sms.db as iOS 4 (or, with madrid, iOS 5) had it, without WAL: ALICE (group 1) received
	 * "Old hello" and was sent "Old reply", CAROL wrote "Old group hello" to the group of BOB and CAROL
	 * (group 2); on iOS 5 also an iMessage each way with BOB (group 3). Message n is dated T0 + 100 n
	 * Apple-epoch seconds (an SMS in Unix seconds).
	 */
	static byte[][] oldSmsDb(boolean madrid) throws Exception {
		File sms = new File(Files.createTempDirectory("smsdb").toFile(), "sms.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms); Statement s = c.createStatement()) {
			// The madrid columns are appended only for the iOS 5 layout.
			s.executeUpdate("CREATE TABLE message (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, text TEXT, flags INTEGER, group_id INTEGER"
					+ (madrid ? ", madrid_handle TEXT, madrid_guid TEXT, madrid_flags INTEGER, is_madrid INTEGER DEFAULT 0)" : ")"));
			s.executeUpdate("CREATE TABLE group_member (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, address TEXT, country TEXT)");
			// Group 1 holds ALICE, group 2 holds CAROL and BOB, and group 3 holds BOB, which only
			// the madrid rows use.
			insert(c, "INSERT INTO group_member(group_id, address) VALUES(?, ?)", new Object[] {1, ALICE}, new Object[] {2, CAROL}, new Object[] {2, BOB},
					new Object[] {3, BOB});
			// 978307200 is the number of seconds between the Unix and Apple epochs. For example,
			// "Old reply" is stored at unix + 200, and the test expects it at T0 + 200 Apple
			// seconds.
			long unix = T0 + 978307200;
			insert(c, "INSERT INTO message(address, date, text, flags, group_id) VALUES(?, ?, ?, ?, ?)", new Object[] {ALICE, unix + 100, "Old hello", 2, 1},
					new Object[] {ALICE, unix + 200, "Old reply", 3, 1}, new Object[] {CAROL, unix + 300, "Old group hello", 2, 2});
			if (madrid) {
				// Madrid rows keep Apple-epoch seconds (T0 + 400 and T0 + 500) and leave address
				// null, so their handle is only in madrid_handle. flags is fixed at 0, group_id at
				// 3 and is_madrid at 1.
				insert(c, "INSERT INTO message(date, text, flags, group_id, madrid_handle, madrid_guid, madrid_flags, is_madrid) VALUES(?, ?, 0, 3, ?, ?, ?, 1)",
						new Object[] {T0 + 400, "iMessage in", BOB, "A1B2C3D4-0004", 12289}, new Object[] {T0 + 500, "iMessage out", BOB, "A1B2C3D4-0005", 36869});
			}
		}
		// A one-element array tells files that there is no WAL.
		return new byte[][] {Files.readAllBytes(sms.toPath())};
	}

	/**
	 * Each row's values are bound by position to the same prepared statement and executed once per
	 * row. Every row must supply as many values as the SQL has placeholders.
	 */
	private static void insert(Connection c, String sql, Object[]... rows) throws SQLException {
		try (PreparedStatement p = c.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					p.setObject(i + 1, row[i]);
				}
				p.executeUpdate();
			}
		}
	}

	/**
	 * The ROWID is explicit, and the guid ends in the rowid zero-padded to 12 digits: rowid 5
	 * gives "...-000000000005". Every message is also joined to its chat.
	 */
	private static void message(Connection c, int rowid, int chat, String text, int handle, long date, int fromMe) throws SQLException {
		insert(c, "INSERT INTO message(ROWID, guid, text, handle_id, service, date, is_from_me) VALUES(?, ?, ?, ?, 'iMessage', ?, ?)",
				new Object[] {rowid, String.format("5C2F1A90-0000-4000-8000-%012d", rowid), text, handle, date, fromMe});
		insert(c, "INSERT INTO chat_message_join(chat_id, message_id) VALUES(?, ?)", new Object[] {chat, rowid});
	}

	/** A typedstream NSAttributedString holding text, laid out as TypedStreamUnarchiver reads it. */
	static byte[] attributedBody(String text) {
		// Each part is written as follows: an Integer becomes one byte, a String becomes its UTF-8
		// bytes with no length prefix, and a byte[] is copied as it is.
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object part : new Object[] { 4, 11, "streamtyped", 0x81, 0xe8, 0x03, // version, header, system version
				0x84, 1, "@", 0x84, // type "@" (shared string 0), a new object (label 0)
				0x84, 0x84, 18, "NSAttributedString", 0, 0x84, 0x84, 8, "NSObject", 0, 0x85, // its class (1), superclass (2)
				0x92, 0x84, 0x84, 0x84, 8, "NSString", 1, 0x94, // its string: type "@", new object (3), class (4)
				0x84, 1, "+", utf8.length, utf8, 0x86 }) { // "+", length and bytes, end of the NSString
			// The cast unboxes and then keeps the low eight bits, so 0x84 is written as the byte
			// 0x84 (-124 as a Java byte).
			b.writeBytes(part instanceof Integer ? new byte[] { (byte) (int) part }
					: part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part);
		}
		return b.toByteArray();
	}

	/**
	 * Each call opens its own connection, which creates the file if it is absent, and runs the
	 * statements in order. newerSmsDbIsNotImported also uses it on a file already inside a backup.
	 */
	static void sql(File db, String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	static byte[] png() throws IOException {
		// The image is 4x4 RGB with one red pixel. The tests compare png() output from separate
		// calls byte for byte, so the same image must encode to the same bytes.
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Each byte becomes two lowercase hex digits. Formatter treats a negative byte as unsigned, so
	 * -1 gives "ff", as a SQLite x'' literal needs.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
