/*
 * Finds the chat database of the messaging app in a backup, first in the shared group domain and
 * then in the app's own domain, and turns each chat session row into a conversation summary. The
 * owner's name and ID come from two preference plists, and findFile lets every lookup work with or
 * without a manifest. Conversations are sorted by the convoSortMethod preference, and the
 * call-history summaries follow them.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * The WHATSAPP backup filter. It records the backups like ScavengerFileFilter (which it must
 * extend, see ScavengerUI.updateWithDeviceInfo) and, for an opened backup, builds the
 * conversation and call-history rows.
 */
public class DecipherChatFileFilter extends ScavengerFileFilter {

	public static final String WHATSAPP_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
	public static final String WHATSAPP_APP_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";

	/**
	 * The device owner's chat display name and JID (such as 15551234567@s.whatsapp.net).
	 */
	public static class SelfInfo {
		public String name;
		public String id;

		public SelfInfo(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	/**
	 * Reads the device owner's chat display name and JID from the app's preferences in domain
	 * (OwnJabberID and FullUserName), then from the app's own domain. Missing values stay null,
	 * and the name falls back to "Me".
	 */
	public static SelfInfo getSelfInfo(HashRecordList hmbdbOrNull, String domain, File backupFolder, Keybag keybag)
			throws Exception {
		SelfInfo retVal = new SelfInfo(null, null);
		// The plist in the given domain is read first, so its values win; the app-domain plist
		// only fills what is still null.
		String[][] places = { { domain, "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist" },
				{ WHATSAPP_APP_DOMAIN, "Library/Preferences/net.whatsapp.WhatsApp.plist" } };
		for (String[] place : places) {
			MBDB.Record r = findFile(hmbdbOrNull, place[0], place[1], backupFolder);
			// A missing file or a root that is not a dictionary leaves the values unset; an
			// exception from parsePlist reaches the caller.
			NSObject plist = r == null ? null : EncryptionReader.parsePlist(keybag, backupFolder, r);
			if (plist instanceof NSDictionary) {
				NSDictionary dict = (NSDictionary) plist;
				if (retVal.id == null && dict.objectForKey("OwnJabberID") != null) {
					retVal.id = dict.objectForKey("OwnJabberID").toString();
				}
				if (retVal.name == null && dict.objectForKey("FullUserName") != null) {
					retVal.name = dict.objectForKey("FullUserName").toString();
				}
			}
		}
		if (retVal.name == null) {
			retVal.name = "Me";
		}
		return retVal;
	}

	/**
	 * A file of the backup: from the manifest, or by its hashed name when there is no manifest.
	 */
	static MBDB.Record findFile(HashRecordList hmbdbOrNull, String domain, String path, File backupFolder) {
		if (hmbdbOrNull != null) {
			return hmbdbOrNull.findRecord(domain, path);
		}
		return ScavengerSummary.searchRawFiles(backupFolder, domain, path);
	}

	/**
	 * One conversation per chat session of ChatStorage.sqlite, in the order of the preference
	 * convoSortMethod, then the call-history rows.
	 */
	@Override
	protected ArrayList<ScavengerSummary> makeSummaries(Long did, MBDB mbdb, HashRecordList records,
			File backupFolder, MBDB.Record root) {
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();
		// The records are used only when a manifest exists, so findFile falls back to the raw
		// files otherwise.
		HashRecordList hmbdb = mbdb == null ? null : records;
		Keybag keybag = parseKeybag(did, true).getLeft();
		String domain = WHATSAPP_SHARED_DOMAIN;
		MBDB.Record chatStorage = findFile(hmbdb, domain, "ChatStorage.sqlite", backupFolder);
		if (chatStorage == null) {
			// When the shared domain lacks it, the app domain's Documents folder is tried, and
			// domain follows so the owner info and summaries read from the same place.
			domain = WHATSAPP_APP_DOMAIN;
			chatStorage = findFile(hmbdb, domain, "Documents/ChatStorage.sqlite", backupFolder);
		}
		ArrayList<WhatsAppChatSummary> chats = new ArrayList<WhatsAppChatSummary>();
		if (chatStorage != null) {
			try {
				SelfInfo self = getSelfInfo(hmbdb, domain, backupFolder, keybag);
				Connection conn = SqliteJDBC.connectToDB(chatStorage, backupFolder, keybag);
				try {
					Statement stmt = conn.createStatement();
					// Columns go to the constructor out of their select order: name (3) before JID
					// (2), and the session-type flag (5) before the date (4).
					ResultSet rs = stmt.executeQuery("SELECT Z_PK, ZCONTACTJID, ZPARTNERNAME, ZLASTMESSAGEDATE, ZSESSIONTYPE FROM ZWACHATSESSION");
					while (rs.next()) {
						chats.add(new WhatsAppChatSummary(chatStorage, hmbdb, domain, rs.getLong(1), SqliteJDBC.getEmojiSafeString(rs, 3),
								rs.getString(2), rs.getInt(5) == 1, rs.getDouble(4), self));
					}
					rs.close();
					stmt.close();
				} finally {
					// The connection is closed even when the query fails; any failure then only
					// skips the conversations, and the call history is still added.
					conn.close();
				}
			} catch (Exception e) {
				System.out.println("Could not read WhatsApp conversations: " + e);
				if (Main.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		// Any value other than the two date orders sorts by title, ignoring case.
		final String sort = (String) Preferences.getPreferenceItem("convoSortMethod", "TOOLBAR_ALPHABETICAL");
		Collections.sort(chats, new Comparator<WhatsAppChatSummary>() {
			public int compare(WhatsAppChatSummary a, WhatsAppChatSummary b) {
				if ("TOOLBAR_OLDEST_FIRST".equals(sort)) {
					return Double.compare(a.getLastMessageDate(), b.getLastMessageDate());
				} else if ("TOOLBAR_NEWEST_FIRST".equals(sort)) {
					return Double.compare(b.getLastMessageDate(), a.getLastMessageDate());
				}
				return a.getTitle().compareToIgnoreCase(b.getTitle());
			}
		});
		retVal.addAll(chats);
		// Call summaries always read the shared domain, even when the chat database came from the
		// app domain.
		retVal.addAll(WhatsAppCallSummary.generateWhatsAppCallSummaries(hmbdb, WHATSAPP_SHARED_DOMAIN, backupFolder, keybag));
		return retVal;
	}
}
