/*
 * Renders one chat session from the app's ChatStorage database, either as an HTML page or through
 * a DecipherChatWriter for export. Both generateHTML and generateExport lead into generate. It
 * opens the database with the keybag and runs one joined query over messages, group members and
 * media items. Each row becomes either an event label or a message with an optional media item or
 * link. Media paths are resolved to backup records by findMedia, using the records list and domain
 * given at construction. The date filter comes from the inherited _dateRangeStart and
 * _dateRangeEnd fields.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * One WhatsApp conversation (a chat session of ChatStorage.sqlite): its messages, senders, dates,
 * media items and links, written as HTML, PDF or CSV through DecipherChatSummary.
 */
public class WhatsAppChatSummary extends DecipherChatSummary {

	// ZWAMESSAGE.ZMESSAGETYPE values read here
	private static final int TYPE_GROUP_EVENT = 6;
	private static final int TYPE_LINK = 7;

	private final MBDB.Record chatStorage;
	/**
	 * May be null; it is passed unchanged to DecipherChatFileFilter.findFile on every media
	 * lookup.
	 */
	private final HashRecordList records;
	private final String domain;
	private final long sessionId;
	/**
	 * Decides whether incoming messages get a sender name; in a one-to-one chat the sender stays
	 * null.
	 */
	private final boolean isGroup;
	private final double lastMessageDate;

	public WhatsAppChatSummary(MBDB.Record chatStorage, HashRecordList recordsOrNull, String domain, long sessionId,
			String name, String jid, boolean isGroup, double lastMessageDate, DecipherChatFileFilter.SelfInfo selfInfo) {
		super(name, jid, null, selfInfo);
		this.chatStorage = chatStorage;
		this.records = recordsOrNull;
		this.domain = domain;
		this.sessionId = sessionId;
		this.isGroup = isGroup;
		this.lastMessageDate = lastMessageDate;
		// The inherited isEnabled flag starts true for every summary built here.
		isEnabled = true;
	}

	public double getLastMessageDate() {
		return lastMessageDate;
	}

	@Override
	public String getDefaultSaveNameApp() {
		return "WhatsApp";
	}

	@Override
	public String getImageName() {
		return "whatsapp.png";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting WhatsApp conversation...";
	}

	@Override
	public boolean requiresEncryption() {
		return true;
	}

	/**
	 * The range comes in Unix milliseconds; messages are dated in Apple seconds.
	 */
	@Override
	public void setSaveParameters(DCSaveType type, long start, long end) {
		setSaveParametersInAppleSeconds(type, start, end);
	}

	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder,
			String actualUDID) throws IOException {
		// A vanished backup folder yields the page from getHTMLForDissapeared, without opening the
		// database or writing the temp file.
		if (!backupFolder.exists()) {
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		}
		BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
		// generate may throw any Exception, but this method may only throw IOException. Runtime
		// and I/O failures pass through unchanged, and any other checked failure is wrapped. The
		// finally block closes the writer in every case.
		try {
			generate(htmlWriter, null, htmlTempFile, forSave, keybag, backupFolder);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			closeBootstrapHeadersAndWriter(htmlWriter);
		}
		return htmlTempFile;
	}

	@Override
	public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder)
			throws Exception {
		// A null htmlWriter makes generate send every row to dcWriter.
		generate(null, dcWriter, null, false, keybag, backupFolder);
	}

	/**
	 * Writes the messages of the session (within the date range, if one is set) to the HTML
	 * writer, or else to dcWriter.
	 */
	private void generate(BufferedWriter htmlWriter, DecipherChatWriter dcWriter, File htmlTempFile, boolean forSave,
			Keybag keybag, File backupFolder) throws Exception {
		// The keybag is passed because the database comes from an encrypted backup; a null
		// connection is reported as a deleted backup.
		Connection conn = SqliteJDBC.connectToDB(chatStorage, backupFolder, keybag);
		if (conn == null) {
			throw new CrashReporter.BackupDeletedException();
		}
		try {
			// Both bounds must be positive for the filter to apply, so a zero start exports the
			// whole session.
			boolean ranged = _dateRangeStart > 0 && _dateRangeEnd > 0;
			// The LEFT JOINs keep messages that have no group member or media item, with those
			// columns null. Ordering by Z_PK after the date fixes the order of messages that share
			// a date.
			PreparedStatement stmt = conn.prepareStatement("SELECT m.ZISFROMME, m.ZMESSAGEDATE, m.ZTEXT, m.ZMESSAGETYPE, "
					+ "gm.ZCONTACTNAME, gm.ZMEMBERJID, m.ZFROMJID, mi.ZMEDIALOCALPATH, mi.ZTHUMBNAILLOCALPATH, mi.ZTITLE, mi.ZMEDIAURL "
					+ "FROM ZWAMESSAGE m LEFT JOIN ZWAGROUPMEMBER gm ON (gm.Z_PK = m.ZGROUPMEMBER) "
					+ "LEFT JOIN ZWAMEDIAITEM mi ON (mi.ZMESSAGE = m.Z_PK) WHERE m.ZCHATSESSION = ?"
					+ (ranged ? " AND m.ZMESSAGEDATE >= ? AND m.ZMESSAGEDATE <= ?" : "") + " ORDER BY m.ZMESSAGEDATE, m.Z_PK");
			stmt.setLong(1, sessionId);
			if (ranged) {
				stmt.setLong(2, _dateRangeStart);
				stmt.setLong(3, _dateRangeEnd);
			}
			DateFormat formatter = getShortDateFormatter();
			String myShortID = trimWhatsAppAddress(selfInfo.id);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				boolean fromMe = rs.getInt(1) == 1;
				// The stored date is fractional and the cast drops the fraction, so 600000000.9
				// becomes 600000000.
				long date = (long) rs.getDouble(2);
				String text = SqliteJDBC.getEmojiSafeString(rs, 3);
				int type = rs.getInt(4);
				// A group event becomes a dated label holding its text, or "Group event" when the
				// text is null. It then skips the sender and media handling.
				if (type == TYPE_GROUP_EVENT) {
					String label = text != null ? text : "Group event";
					if (htmlWriter != null) {
						writeDecipherChatEventLabel(htmlWriter, formatter, date, label);
					} else {
						dcWriter.writeDecipherChatEventLabel(formatter, date, label);
					}
					continue;
				}
				String sender = null;
				// Only others' messages in a group carry a sender. The order is contact name, then
				// member JID, then the message's from JID. firstOf skips nulls and empty strings,
				// so (null, "", "x") gives "x".
				if (isGroup && !fromMe) {
					sender = firstOf(SqliteJDBC.getEmojiSafeString(rs, 5), rs.getString(6), rs.getString(7));
				}
				ArrayList<MediaItem> media = null;
				ArrayList<LinkedMediaItem> links = null;
				String localPath = rs.getString(8);
				String title = SqliteJDBC.getEmojiSafeString(rs, 10);
				String url = rs.getString(11);
				// A link-type row needs a URL to become a link item; without one it falls through
				// and is treated as media if it has a local path.
				if (type == TYPE_LINK && url != null) {
					links = new ArrayList<LinkedMediaItem>();
					links.add(new LinkedMediaItem(url, title));
				} else if (localPath != null) {
					media = new ArrayList<MediaItem>();
					MBDB.Record full = findMedia(localPath, backupFolder);
					// The thumbnail is looked up only when a path is stored; either record may be
					// null when findMedia finds nothing.
					MBDB.Record thumb = rs.getString(9) == null ? null : findMedia(rs.getString(9), backupFolder);
					// Without a title, the item is named by the last path segment, so
					// "Media/a/photo.jpg" shows as "photo.jpg".
					media.add(new MediaItem(title != null ? title : FilenameUtils.getName(localPath), full, thumb));
				}
				// Exactly one writer is non-null: generateHTML passes no dcWriter, and
				// generateExport passes no htmlWriter.
				if (htmlWriter != null) {
					writeDecipherChatMessage(htmlWriter, formatter, date, fromMe, sender, selfInfo.name, myShortID, null,
							text, media, links, backupFolder, htmlTempFile, forSave, keybag);
				} else {
					dcWriter.writeDecipherChatMessage(formatter, date, fromMe, sender, selfInfo.name, myShortID, null,
							text, media, links, backupFolder, keybag);
				}
			}
			rs.close();
			stmt.close();
		} finally {
			// Closed even when a row throws, before the exception reaches the caller.
			conn.close();
		}
	}

	/**
	 * Returns the first argument that is neither null nor empty, or null if there is none.
	 */
	private static String firstOf(String... values) {
		for (String v : values) {
			if (v != null && v.length() > 0) {
				return v;
			}
		}
		return null;
	}

	/**
	 * ZMEDIALOCALPATH is relative to the Message folder of the app's container.
	 */
	private MBDB.Record findMedia(String localPath, File backupFolder) {
		// The path under Message/ is tried first and the raw path second. The first record found
		// wins, and null means neither path exists in the backup.
		for (String path : new String[] { "Message/" + localPath, localPath }) {
			MBDB.Record r = DecipherChatFileFilter.findFile(records, domain, path, backupFolder);
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}
