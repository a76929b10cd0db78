/*
 * Provides the shared part of summaries that render as HTML pages: subclasses produce a page file
 * through getHTMLForSummary, and the helpers here write the common Bootstrap page head, the trial
 * notice and a moved-backup page. makeWriterAndBootstrapHeader and closeBootstrapHeadersAndWriter
 * must be used as a pair around a subclass's body HTML, because the first opens the body and a
 * container div that only the second closes. The defaults report no loading bar, no encryption
 * need and no custom save, so a plain subclass only supplies the page and a default save name.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

/**
 * A summary rendered as an HTML page in the Browser of ScavengerUI.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	public abstract String getDefaultSaveName();

	public abstract File getHTMLForSummary(Keybag k, boolean isTrial, File backupFolder, String actualUDID)
			throws IOException;

	public File getHTMLForSummary(Keybag k, boolean isTrial, File backupFolder, String actualUDID,
			ProgressCallback pcb) throws IOException {
		// The default drops pcb, so progress is reported only by subclasses that override this
		// form.
		return getHTMLForSummary(k, isTrial, backupFolder, actualUDID);
	}

	public boolean supportsLoadingBar() {
		return false;
	}

	public boolean requiresEncryption() {
		return false;
	}

	/**
	 * false lets the caller copy the displayed HTML file to newLocation.
	 */
	public boolean doCustomSave(String newLocation, Keybag k, boolean isTrial, File backupFolder,
			String actualUDID) {
		return false;
	}

	/**
	 * Opens a UTF-8 writer on htmlFile and writes the page head (title, Bootstrap 3, jQuery) and
	 * the opening body tag.
	 */
	protected BufferedWriter makeWriterAndBootstrapHeader(File htmlFile, String title) throws IOException {
		// The returned writer owns the open file; the caller must pass it to
		// closeBootstrapHeadersAndWriter, or the file stays open and the page is left without its
		// closing tags.
		BufferedWriter w = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(htmlFile), StandardCharsets.UTF_8));
		w.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
		w.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		// A null title becomes an empty title element, and any markup characters in the title are
		// escaped.
		w.write("<title>" + Util.quoteXMLText(title == null ? "" : title) + "</title>\n");
		// the local copies the build puts in res/lib, so that pages work offline
		w.write("<link rel=\"stylesheet\" href=\"" + Util.getHTMLResURL("res/lib/bootstrap.min.css") + "\">\n");
		w.write("<script src=\"" + Util.getHTMLResURL("res/lib/jquery.min.js") + "\"></script>\n");
		w.write("<script src=\"" + Util.getHTMLResURL("res/lib/bootstrap.min.js") + "\"></script>\n");
		// This container div is the one closed by closeBootstrapHeadersAndWriter.
		w.write("</head><body><div class=\"container-fluid\">\n");
		return w;
	}

	/**
	 * Closes body and html, then the writer.
	 */
	protected void closeBootstrapHeadersAndWriter(BufferedWriter w) throws IOException {
		try {
			w.write("</div></body></html>\n");
		} finally {
			// Closing in finally releases the file even when the last write fails.
			w.close();
		}
	}

	/**
	 * In the trial, when there are more than limit items, writes a notice with an upgrade link;
	 * tag names the source in that link.
	 */
	protected void writeTrialFooter(BufferedWriter w, int limit, String itemKindLabel, int total,
			String actualUDID, boolean trial, boolean forSave, String tag) throws IOException {
		// Nothing is written outside the trial or when everything fits. For example, limit 50 with
		// total 50 writes nothing; limit 50 with total 120 writes "The trial shows the first 50 of
		// 120 …".
		if (!trial || total <= limit) {
			return;
		}
		w.write("<div class=\"alert alert-info text-center\">The trial shows the first " + limit + " of " + total + " "
				+ Util.quoteXMLText(itemKindLabel) + ". ");
		// A saved page gets a plain sentence, and only the displayed page gets the clickable
		// upgrade- link.
		if (forSave) {
			w.write("Upgrade to the full version of " + Util.quoteXMLText(Util.getProductName()) + " to save them all.");
		} else {
			// ScavengerUI handles upgrade... links
			w.write("<a href=\"upgrade-" + Util.quoteXMLText(tag) + "\">Upgrade to see them all</a>");
		}
		w.write("</div>\n");
	}

	/**
	 * A temporary HTML page saying that the backup at backupPath was moved or deleted.
	 */
	protected File getHTMLForDissapeared(String backupPath) throws IOException {
		File htmlTempFile = File.createTempFile("moved", ".html");
		// The page is temporary and is removed when the JVM exits.
		htmlTempFile.deleteOnExit();
		BufferedWriter w = makeWriterAndBootstrapHeader(htmlTempFile, "Backup Not Found");
		w.write("<div class=\"alert alert-danger\">The backup at " + Util.quoteXMLText(backupPath)
				+ " has been moved or deleted. Please restart " + Util.quoteXMLText(Util.getProductName())
				+ " to read your backups again.</div>");
		closeBootstrapHeadersAndWriter(w);
		return htmlTempFile;
	}

	/**
	 * Short date and time format for message time stamps.
	 */
	protected DateFormat getShortDateFormatter() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}
}
