import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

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
	 * One search hit.
	 */
	public static class SearchResult {
	}

	/**
	 * Debug: prints how many chats of an sms.db are group chats (more than one member) or
	 * one-to-one chats.
	 */
	static void debugGroupChatCount(boolean groupChats, Connection c) throws SQLException {
		try (Statement stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM (SELECT chat_id FROM chat_handle_join GROUP BY chat_id HAVING COUNT(*) "
						+ (groupChats ? "> 1)" : "= 1)"))) {
			System.out.println((groupChats ? "Group chats: " : "One-to-one chats: ") + (rs.next() ? rs.getLong(1) : 0));
		}
	}

	static ArrayList<SearchResult> textSearch(String text, long startMillis, long endMillis, String deviceId,
			List<String> participantPhrases, FilterDirectionKind dir, boolean newestFirst)
			throws InvalidSearchQueryException {
		throw new UnsupportedOperationException("MessagesDict.textSearch : not yet implemented");
	}

	static void dtmReindexSearchTables() {
		throw new UnsupportedOperationException("MessagesDict.dtmReindexSearchTables : not yet implemented");
	}

	static void readMessagesOSX(LoadingDialog d) {
		throw new UnsupportedOperationException("MessagesDict.readMessagesOSX : not yet implemented");
	}

	static void readMessagesMacArchives(LoadingDialog d) {
		throw new UnsupportedOperationException("MessagesDict.readMessagesMacArchives : not yet implemented");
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
			for (String address : numberOrHandle.split("\\|")) {
				stmt.setString(1, did);
				stmt.setString(2, address);
				String name = null;
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						name = rs.getString(1);
					}
				}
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
		return fallBackToNumber ? numberOrHandle : null;
	}

	static boolean generateVideoThumb(String videoPath, File outImage) {
		throw new UnsupportedOperationException("MessagesDict.generateVideoThumb : not yet implemented");
	}
}
