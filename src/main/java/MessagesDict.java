/*
 * Works on the app's own message database, reached through PDB. A separate FTS4 index file holds
 * only the message texts, keyed by mid. dtmReindexSearchTables brings that index up to date
 * incrementally, and textSearch joins it back to sms.message to filter and order hits; both are
 * synchronized on the class, so they run one at a time. The macOS readers feed PDB:
 * readMessagesOSX hands chat.db and its attachments to PDB.sync, and readMessagesMacArchives
 * inserts .ichat messages under the device row from macDid. lookupNameForContact and
 * generateVideoThumb are standalone helpers.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

/**
 * TEXTMESSAGE utilities over the product's own message database: the full-text search index,
 * contact-name lookup, the macOS Messages import, video thumbnails and debug counters.
 */
public class MessagesDict {

	/**
	 * Debug: print the number of group and one-to-one chats of each imported sms.db.
	 */
	static boolean COUNT_CHATS = false;

	public static enum FilterDirectionKind {
		BOTH, OUTGOING_ONLY, INCOMING_ONLY
	}

	/**
	 * The search text is not valid full-text query syntax (for example an unbalanced quote).
	 */
	public static class InvalidSearchQueryException extends Exception {
		public InvalidSearchQueryException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * One search hit: a message of the app database.
	 */
	public static class SearchResult {
		/** the device key (did as a decimal String) */
		String did;
		/** the conversation: a handle, or a group key with "|" */
		String name;
		/** the sender of an incoming group message, else null */
		String chatSender;
		Date date;
		boolean incoming;
		String text;
		/** the message's uid (mid) in the app database */
		long uid;
	}

	/**
	 * Debug: prints how many chats of an sms.db are group chats (more than one member) or
	 * one-to-one chats.
	 */
	static void debugGroupChatCount(boolean groupChats, Connection c) throws SQLException {
		// Counts chats by member count in chat_handle_join. The appended condition also closes the
		// subquery, so groupChats true runs HAVING COUNT(*) > 1).
		try (Statement stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM (SELECT chat_id FROM chat_handle_join GROUP BY chat_id HAVING COUNT(*) "
						+ (groupChats ? "> 1)" : "= 1)"))) {
			System.out.println((groupChats ? "Group chats: " : "One-to-one chats: ") + (rs.next() ? rs.getLong(1) : 0));
		}
	}

	/**
	 * The full-text index of the message texts: an FTS4 table in its own database beside
	 * sms.sqlite (which is only read), with the message's mid as docid.
	 */
	private static File searchIndexFile() {
		return new File(PDB.decipherAppDirFile, "dtmsearch.sqlite");
	}

	/**
	 * A connection to the search index with sms.sqlite attached read-only as "sms". The caller
	 * closes it.
	 */
	private static Connection openSearchIndex() throws SQLException {
		// busy_timeout makes statements wait up to 10 seconds for a lock instead of failing at
		// once.
		Connection c = SqliteJDBC.connectToDB(searchIndexFile().getAbsolutePath());
		try {
			try (Statement s = c.createStatement()) {
				s.execute("PRAGMA busy_timeout = 10000");
			}
			try (PreparedStatement attach = c.prepareStatement("ATTACH DATABASE ? AS sms")) {
				attach.setString(1, PDB.dbFile().toURI().toString().replaceFirst("^file:/*", "file:///") + "?mode=ro");
				attach.execute();
			}
			try (Statement s = c.createStatement()) {
				// content='' makes the table contentless: it stores only the index, so texts are
				// read back from sms.message through the join on docid = mid.
				s.execute("CREATE VIRTUAL TABLE IF NOT EXISTS main.msgtext USING fts4(content='', text)");
				// Holds one bookkeeping row: the highest mid indexed and how many messages existed
				// then. It is created empty on first use.
				s.execute("CREATE TABLE IF NOT EXISTS main.indexed(maxmid INTEGER NOT NULL, count INTEGER NOT NULL)");
			}
		} catch (SQLException e) {
			// The caller never receives a connection that failed setup, so it is closed here.
			c.close();
			throw e;
		}
		return c;
	}

	/**
	 * Full-text search of the imported messages. An empty text matches every message (the date,
	 * device, participant and direction filters still apply). -1 leaves a date bound open; the
	 * bounds are epoch ms and inclusive. Participant phrases match the conversation's handles or
	 * the group sender by substring.
	 */
	static synchronized ArrayList<SearchResult> textSearch(String text, long startMillis, long endMillis, String deviceId,
			List<String> participantPhrases, FilterDirectionKind dir, boolean newestFirst)
			throws InvalidSearchQueryException {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		if (!PDB.dbExists()) {
			return results;
		}
		// Whitespace-only text counts as no text: there is no index join and every message is a
		// candidate.
		boolean match = text != null && text.trim().length() > 0;
		// message.date is Apple-epoch seconds; PDB.setDate also accepts Unix seconds
		String unixDate = "(CASE WHEN m.date < 947096960 THEN m.date + 978307200 ELSE m.date END)";
		// unixDate is used in the SELECT and in both date bounds, so they all compare in Unix
		// seconds. For example, m.date 600000000 is below the cutoff and becomes 1578307200, while
		// 1600000000 is kept as is.
		StringBuilder sql = new StringBuilder("SELECT m.mid, m.did, m.name, m.chat_sender, m.incoming, " + unixDate
				+ ", m.text FROM ");
		sql.append(match ? "msgtext JOIN sms.message m ON m.mid = msgtext.docid WHERE msgtext MATCH ? AND " : "sms.message m WHERE ");
		sql.append("m.deleted = 0");
		ArrayList<Object> params = new ArrayList<Object>();
		if (match) {
			params.add(text.trim());
		}
		if (startMillis != -1) {
			sql.append(" AND " + unixDate + " >= ?");
			// Milliseconds become whole seconds, rounding toward minus infinity (1999 becomes 1,
			// -1500 becomes -2). So a message at second 1 still passes an end bound of 1999 ms.
			params.add(Long.valueOf(Math.floorDiv(startMillis, 1000L)));
		}
		if (endMillis != -1) {
			sql.append(" AND " + unixDate + " <= ?");
			params.add(Long.valueOf(Math.floorDiv(endMillis, 1000L)));
		}
		if (deviceId != null) {
			sql.append(" AND m.did = ?");
			// A deviceId that is not a decimal number throws NumberFormatException here, outside
			// the SQLException handling.
			params.add(Long.valueOf(deviceId));
		}
		if (participantPhrases != null && !participantPhrases.isEmpty()) {
			sql.append(" AND (");
			for (int i = 0; i < participantPhrases.size(); i++) {
				if (i > 0) {
					sql.append(" OR ");
				}
				sql.append("m.name LIKE ? ESCAPE '\\' OR m.chat_sender LIKE ? ESCAPE '\\'");
				// Backslash is escaped first so that the escapes added for % and _ are not
				// doubled. "50%_off" becomes %50\%\_off%, a literal substring match. Each phrase
				// binds twice, once per column.
				String like = "%" + participantPhrases.get(i).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
				params.add(like);
				params.add(like);
			}
			sql.append(")");
		}
		if (dir == FilterDirectionKind.INCOMING_ONLY) {
			sql.append(" AND m.incoming <> 0");
		} else if (dir == FilterDirectionKind.OUTGOING_ONLY) {
			sql.append(" AND m.incoming = 0");
		}
		// mid breaks ties between messages with the same date, keeping the order the same across
		// calls.
		sql.append(newestFirst ? " ORDER BY m.date DESC, m.mid DESC" : " ORDER BY m.date, m.mid");
		try (Connection c = openSearchIndex(); PreparedStatement stmt = c.prepareStatement(sql.toString())) {
			// Parameters were collected in the same order as their placeholders were appended.
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SearchResult r = new SearchResult();
					r.uid = rs.getLong(1);
					r.did = String.valueOf(rs.getLong(2));
					r.name = SqliteJDBC.getEmojiSafeString(rs, 3);
					r.chatSender = SqliteJDBC.getEmojiSafeString(rs, 4);
					r.incoming = rs.getInt(5) != 0;
					// Column 6 is the unixDate expression, so it is already in Unix seconds.
					r.date = new Date(rs.getLong(6) * 1000L);
					r.text = SqliteJDBC.getEmojiSafeString(rs, 7);
					results.add(r);
				}
			}
		} catch (SQLException e) {
			// Only a malformed MATCH from real search text becomes the checked exception; any
			// other database error is rethrown unchecked.
			if (match && e.getMessage() != null && e.getMessage().contains("malformed MATCH expression")) {
				throw new InvalidSearchQueryException(e.getMessage(), e);
			}
			throw new RuntimeException(e);
		}
		return results;
	}

	/**
	 * Brings the search index up to date with sms.sqlite: adds the messages imported since the
	 * last call, or rebuilds the index when messages it holds are gone (a new database).
	 */
	static synchronized void dtmReindexSearchTables() {
		if (!PDB.dbExists()) {
			return;
		}
		try (Connection c = openSearchIndex()) {
			// One transaction, so the index contents and the indexed row are committed together.
			c.setAutoCommit(false);
			long maxMid = 0;
			long count = 0;
			// With no row yet, maxMid and count stay 0, so the first call indexes every message.
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT maxmid, count FROM indexed")) {
				if (rs.next()) {
					maxMid = rs.getLong(1);
					count = rs.getLong(2);
				}
			}
			long stillThere;
			try (PreparedStatement stmt = c.prepareStatement("SELECT COUNT(*) FROM sms.message WHERE mid <= ?")) {
				stmt.setLong(1, maxMid);
				try (ResultSet rs = stmt.executeQuery()) {
					stillThere = rs.next() ? rs.getLong(1) : 0;
				}
			}
			// If messages up to maxMid were removed or the database was replaced, the count no
			// longer matches. For example, indexed says maxmid 500 and count 480, but only 470
			// such rows remain, so the index is rebuilt from scratch.
			if (stillThere != count) {
				if (Main.DEBUG) {
					System.out.println("Rebuilding the message search index");
				}
				try (Statement s = c.createStatement()) {
					// A contentless FTS4 table does not support deleting single rows, so stale
					// entries are removed by dropping and re-creating the whole table.
					s.execute("DROP TABLE msgtext");
					s.execute("CREATE VIRTUAL TABLE msgtext USING fts4(content='', text)");
				}
				maxMid = 0;
			}
			try (PreparedStatement stmt = c.prepareStatement(
					"INSERT INTO msgtext(docid, text) SELECT mid, text FROM sms.message WHERE mid > ? AND text IS NOT NULL")) {
				stmt.setLong(1, maxMid);
				stmt.executeUpdate();
			}
			try (Statement s = c.createStatement()) {
				s.execute("DELETE FROM indexed");
				// These figures cover all of sms.message, with or without text, because the next
				// call compares them with COUNT(*) over the same table.
				s.execute("INSERT INTO indexed(maxmid, count) SELECT IFNULL(MAX(mid), 0), COUNT(*) FROM sms.message");
			}
			c.commit();
		} catch (SQLException e) {
			System.out.println("Could not refresh the search index: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * This Mac as one device of the app database, in the form of a backup's device info.
	 */
	private static HashMap<String, Object> macDevice() {
		// The udid is fixed, so every import from this Mac maps to the same udid, which macDid
		// looks up.
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("udid", "MACOS-MESSAGES");
		try {
			info.put("name", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			info.put("name", "This Mac");
		}
		info.put("type", "Mac");
		info.put("version", System.getProperty("os.version"));
		info.put("datelong", System.currentTimeMillis());
		return info;
	}

	private static File macMessagesFolder() {
		return new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages");
	}

	/**
	 * Imports this Mac's ~/Library/Messages/chat.db (an sms.db) as one device, through PDB's sync
	 * as a backup's sms.db takes: a copy of it with its WAL, and the attachments that chat.db names
	 * under ~/Library/Messages, keyed from "Library/Messages" on.
	 */
	static void readMessagesOSX(LoadingDialog d) {
		File messages = macMessagesFolder();
		try {
			// chat.db is copied to a temporary file that is removed at JVM exit, while the WAL is
			// passed by its original path.
			File copy = File.createTempFile("chat", ".db");
			copy.deleteOnExit();
			PDB.copyFile(new File(messages, "chat.db"), copy);
			HashMap<String, Object> files = new HashMap<String, Object>();
			files.put("sms.db", copy.getPath());
			files.put("sms.db-wal", new File(messages, "chat.db-wal").getPath());
			File attachments = new File(messages, "Attachments");
			if (attachments.isDirectory()) {
				for (File f : FileUtils.listFiles(attachments, null, true)) {
					// Keys keep the path below ~/Library/Messages, so Attachments/ab/x.jpg is
					// keyed Library/Messages/Attachments/ab/x.jpg.
					files.put("Library/Messages/" + messages.toPath().relativize(f.toPath()), f.getPath());
				}
			}
			// A negative result from sync is the only case reported as a database problem;
			// exceptions are reported below.
			if (new PDB().sync(files, macDevice(), new MBDB()) < 0) {
				d.appendText("We encountered a database problem while reading Messages from this Mac.");
			}
		} catch (Exception e) {
			d.appendText("Failure message " + Util.getExceptionMessages(e));
		}
	}

	/**
	 * Imports the saved conversations, ~/Library/Messages/Archive/<date>/*.ichat, into this Mac's
	 * device. An .ichat is a keyed archive whose messages are the objects with Sender (a Presentity
	 * with its ID), Time (an NSDate) and MessageText (an attributed string). A conversation is
	 * named for the senders of its messages that were not sent from this Mac.
	 */
	static void readMessagesMacArchives(LoadingDialog d) {
		File archive = new File(macMessagesFolder(), "Archive");
		if (!archive.isDirectory()) {
			d.appendText("No Messages archive files found");
			return;
		}
		try {
			PDB pdb = new PDB();
			// The device row is resolved once, before any archive is read.
			String did = String.valueOf(macDid());
			for (File f : FileUtils.listFiles(archive, new String[] {"ichat"}, true)) {
				LoadingDialog.setStatusLabel("Reading " + f.getName());
				try (InputStream in = new FileInputStream(f)) {
					List<KeyedArchiveReader.ArchivedObject> msgs = KeyedArchiveReader.objectsWithKeys(in, "Sender", "Time", "MessageText");
					// The set is sorted and unique, so the name is the same whatever the message
					// order. Senders b@x and a@x give "a@x|b@x", the "|" form used for group
					// names.
					TreeSet<String> senders = new TreeSet<String>();
					for (KeyedArchiveReader.ArchivedObject m : msgs) {
						if (archivedSender(m) != null) {
							senders.add(archivedSender(m));
						}
					}
					String name = senders.isEmpty() ? "Unknown" : String.join("|", senders);
					for (KeyedArchiveReader.ArchivedObject m : msgs) {
						Object textObject = m.objectForKey("MessageText"), timeObject = m.objectForKey("Time");
						if (!(textObject instanceof KeyedArchiveReader.ArchivedObject) || !(timeObject instanceof KeyedArchiveReader.ArchivedObject)) {
							continue; // $null text or time: passed over like a message without text
						}
						String text = ((KeyedArchiveReader.ArchivedObject) textObject).stringForKey("NSString");
						// NS.time is NSDate's seconds since 2001; longValue drops the fraction
						// before the value is stored.
						Number time = (Number) ((KeyedArchiveReader.ArchivedObject) timeObject).objectForKey("NS.time");
						if (text != null) {
							// The last argument is 1 when the message has another sender, and 0
							// when it was sent from this Mac.
							pdb.insertMessage(did, name, text, String.valueOf(time.longValue()), archivedSender(m) != null ? 1 : 0);
						}
					}
				} catch (Exception e) {
					d.appendText("Could not read " + f + ": " + Util.getExceptionMessages(e));
				}
			}
		} catch (Exception e) {
			d.appendText("Failure message " + Util.getExceptionMessages(e));
		}
	}

	/**
	 * The sender's ID of an archived message, or null for one sent from this Mac (Flags bit 4, or
	 * no Sender).
	 */
	private static String archivedSender(KeyedArchiveReader.ArchivedObject message) {
		Object flags = message.objectForKey("Flags"), sender = message.objectForKey("Sender");
		// && binds tighter than ||, so the result is null when Flags is a number with bit value 4
		// set (Flags 5 qualifies, since 5 & 4 = 4) or when Sender is not an archived object.
		if (flags instanceof Number && (((Number) flags).intValue() & 4) != 0 || !(sender instanceof KeyedArchiveReader.ArchivedObject)) {
			return null;
		}
		return ((KeyedArchiveReader.ArchivedObject) sender).stringForKey("ID");
	}

	/**
	 * The did of this Mac's device, whose row is added if no import made it yet.
	 */
	private static long macDid() throws SQLException {
		HashMap<String, Object> info = macDevice();
		try (Connection c = SqliteJDBC.connectToDB(PDB.dbFile().getAbsolutePath());
				PreparedStatement add = c.prepareStatement("INSERT OR IGNORE INTO devices(udid, name, type, version, datelong) VALUES(?, ?, ?, ?, ?)");
				PreparedStatement get = c.prepareStatement("SELECT did FROM devices WHERE udid = ?")) {
			String[] columns = {"udid", "name", "type", "version", "datelong"};
			for (int i = 0; i < columns.length; i++) {
				// Values are bound in the same order as the column list of the INSERT.
				add.setObject(i + 1, info.get(columns[i]));
			}
			add.executeUpdate();
			get.setObject(1, info.get("udid"));
			try (ResultSet rs = get.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * The address-book name that the import stored for this address on that device (table
	 * contact of sms.sqlite); the members of a group name ("a|b") are looked up one by one and
	 * joined with ", ". Without a name: the address itself when fallBackToNumber, else null.
	 */
	static String lookupNameForContact(String did, String numberOrHandle, boolean fallBackToNumber) {
		if (numberOrHandle == null) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		boolean foundAny = false;
		try (Connection c = SqliteJDBC.connectToDB(PDB.dbFile().getAbsolutePath());
				PreparedStatement stmt = c.prepareStatement("SELECT name FROM contact WHERE did = ? AND number = ?")) {
			// split takes a regex, so the bar is escaped; "a|b" gives the addresses a and b.
			for (String address : numberOrHandle.split("\\|")) {
				stmt.setString(1, did);
				stmt.setString(2, address);
				String name = null;
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						name = rs.getString(1);
					}
				}
				// One found name is enough to return the joined list, with unfound members shown
				// by address. If only a is named Ann, "a|b" gives "Ann, b".
				foundAny |= name != null;
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(name != null ? name : address);
			}
		} catch (SQLException e) {
			// no contact table yet (no address book imported): no names
			if (Main.DEBUG) {
				e.printStackTrace();
			}
		}
		if (foundAny) {
			return names.toString();
		}
		// With no name found, the original string comes back unchanged, bars included.
		return fallBackToNumber ? numberOrHandle : null;
	}

	/**
	 * Writes the first frame of the video as an image (the format follows outImage's extension),
	 * through ffmpeg on the PATH. True if an image was written.
	 */
	static boolean generateVideoThumb(String videoPath, File outImage) throws java.io.IOException, InterruptedException {
		// -nostdin keeps ffmpeg from reading the console, and -y overwrites an existing image.
		// -frames:v 1 with -update 1 writes one frame to a plain file name.
		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", videoPath,
				"-frames:v", "1", "-update", "1", outImage.getAbsolutePath());
		pb.redirectErrorStream(true);
		// stderr is merged into stdout and both are discarded, so ffmpeg can never block on a full
		// output pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		// After 60 seconds the process is killed and no thumbnail is reported.
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return false;
		}
		if (Main.DEBUG)
			System.out.println("ffmpeg thumbnail of " + videoPath + ": exit " + p.exitValue());
		// Exit code 0 alone is not enough: the file must exist with content, and length() is 0 for
		// a missing file.
		return p.exitValue() == 0 && outImage.length() > 0;
	}
}
