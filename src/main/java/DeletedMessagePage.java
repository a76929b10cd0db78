/*
 * Produces one self-contained HTML page with inline styling. writePageStart resets the shared
 * flags and writes the head; the message and fragment tables are each opened by the entry flagged
 * isFirst, and the writeAfter methods close whichever table is open, the last one also ending the
 * document. In a trial or on an unlicensed device shownText cuts every message and fragment text
 * and appends an upgrade note.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Writes the HTML page of recovered (deleted) messages for DeletedMessages.getHTMLForRecovery: the
 * page start, one table row per recovered message, then one row per fragment. The calls come in
 * that fixed order for one page at a time, so the open tables and the trial state of the page
 * being written are kept here.
 */
public class DeletedMessagePage {

	/**
	 * In a trial only this many characters of each message are shown.
	 */
	private static final int TRIAL_VISIBLE_CHARS = 5;

	/**
	 * Static state shared by all calls, so only one page can be written at a time, and
	 * writePageStart must come first to reset it.
	 */
	private static boolean messagesOpen = false;
	private static boolean fragmentsOpen = false;
	private static boolean truncate = false;

	private static String esc(String s) {
		return Util.quoteXMLText(s);
	}

	private static String shownText(String message) {
		// A null message shows as empty; when truncating, "Hello world" shows as "Hello" plus the
		// note, and a three-letter text is shown whole but still gets the note.
		String text = message == null ? "" : message;
		if (!truncate) {
			return esc(text);
		}
		String start = text.substring(0, Math.min(text.length(), TRIAL_VISIBLE_CHARS));
		return esc(start) + " ... <span class=\"upgrade\">To see the rest of this message, upgrade to the full version of "
				+ esc(Util.getProductName()) + ".</span>";
	}

	static void writePageStart(BufferedWriter w, boolean isPerDeviceTrial, boolean deviceLicensed) throws IOException {
		messagesOpen = false;
		fragmentsOpen = false;
		// Truncation applies when the per-device trial is on or the device is not licensed.
		truncate = isPerDeviceTrial || !deviceLicensed;
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		w.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
		w.write("<title>" + esc(res.getString("RECOVER_DELETED_TITLE")) + "</title>\n");
		w.write("<style>\n");
		w.write("body { font-family: sans-serif; font-size: 13px; margin: 16px; }\n");
		w.write("table { border-collapse: collapse; width: 100%; margin-bottom: 24px; }\n");
		w.write("th, td { border: 1px solid #ccc; padding: 4px 6px; text-align: left; vertical-align: top; }\n");
		w.write("th { background: #eee; }\n");
		w.write("tr.inlog td { color: #888; }\n");
		w.write(".upgrade { color: #b00; }\n");
		w.write("</style>\n</head>\n<body>\n");
		w.write("<h1>" + esc(res.getString("RECOVER_DELETED_TITLE")) + "</h1>\n");
		if (truncate) {
			w.write("<p class=\"upgrade\">This is a trial: only the first " + TRIAL_VISIBLE_CHARS
					+ " characters of each recovered message are shown. Upgrade to the full version of "
					+ esc(Util.getProductName()) + " to see the complete messages.</p>\n");
		}
	}

	static void writeMessageEntry(BufferedWriter w, PDB.RecoveredMessage m, DateFormat fmt, ResourceBundle res,
			Date fakeDate, boolean isFirst, String contactName, boolean isPerDeviceTrial, boolean deviceLicensed)
			throws IOException {
		// The heading and table come only with the first entry, so a page with no recovered
		// messages has no empty table.
		if (isFirst) {
			w.write("<h2>Recovered Messages</h2>\n<table>\n<tr><th>" + esc(res.getString("RECOVER_DELETED_CONTACT"))
					+ "</th><th>" + esc(res.getString("RECOVER_DELETED_SR")) + "</th><th>"
					+ esc(res.getString("RECOVER_DELETED_DATE")) + "</th><th>"
					+ esc(res.getString("RECOVER_DELETED_MSG")) + "</th></tr>\n");
			messagesOpen = true;
		}
		// Missing or absurd dates are replaced by the stand-in date and shown as "???"
		Date when = (m.date == null || PDB.isAbsurdDate(m.date)) ? fakeDate : m.date;
		String dateText = when.equals(fakeDate) ? "???" : fmt.format(when);
		// Rows already in the main log get the inlog class, which the page style greys out.
		w.write(m.inMainLog ? "<tr class=\"inlog\">" : "<tr>");
		// Contact names and resource strings are escaped as XML text before they are written.
		w.write("<td>" + esc(contactName == null ? "" : contactName) + "</td>");
		w.write("<td>" + esc(res.getString(m.incoming ? "RECOVER_DELETED_RECV" : "RECOVER_DELETED_SENT")) + "</td>");
		w.write("<td>" + esc(dateText) + "</td>");
		w.write("<td>" + shownText(m.message) + "</td>");
		w.write("</tr>\n");
	}

	static void writeAfterMessages(BufferedWriter w) throws IOException {
		// The flag writes the closing tag only when a table was opened, and only once.
		if (messagesOpen) {
			w.write("</table>\n");
			messagesOpen = false;
		}
	}

	static void writeFragment(BufferedWriter w, PDB.RecoveredMessage f, boolean isFirst) throws IOException {
		if (isFirst) {
			ResourceBundle res = Resources.getLocalizedStringsBundle();
			w.write("<h2>Message Fragments</h2>\n<table>\n<tr><th>" + esc(res.getString("RECOVER_DELETED_MSG"))
					+ "</th></tr>\n");
			fragmentsOpen = true;
		}
		w.write("<tr><td>" + shownText(f.message) + "</td></tr>\n");
	}

	static void writeAfterFragments(BufferedWriter w) throws IOException {
		if (fragmentsOpen) {
			w.write("</table>\n");
			fragmentsOpen = false;
		}
		// The document is closed here whether or not any fragment was written, so this must be the
		// last call for the page.
		w.write("</body>\n</html>\n");
	}
}
