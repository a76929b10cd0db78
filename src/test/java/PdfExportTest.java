/*
 * Builds a one-chat backup, renders it through generatePDF, and reads the resulting PDFs back with
 * the pdftotext, pdfinfo and pdfimages command-line tools. It also feeds hand-written dtm XML
 * straight to Splitter.turnXSLtoPDF. The paper size comes from the global PDF_SIZE preference, so
 * the first test saves the old value and restores it in a finally block. The second test covers an
 * empty conversation with non-Latin names, and malformed XML that must surface as IOException.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF export: the dtm XML written by DecipherChatSummary.generatePDF becomes a PDF through
 * Splitter.turnXSLtoPDF and res/dtm.xsl; the text is read back with pdftotext.
 */
public class PdfExportTest {
	static final File APP_DIR = TestBackups.APP_DIR;

	/**
	 * JUnit gives each test a new directory and deletes it afterwards, so the backups, thumbnails
	 * and PDFs of one test never meet those of another.
	 */
	@TempDir
	File tmp;

	/** One conversation: a message with a photo from the backup and a link, then a call event. */
	static class Chat extends DecipherChatSummary {
		/**
		 * Record found in the built backup's manifest; the writer uses it with backupFolder to
		 * reach the photo's blob.
		 */
		final MBDB.Record photo;
		/**
		 * A file URI string, not a path; the test passes the URI of a 20x10 PNG.
		 */
		final String linkThumb;

		Chat(MBDB.Record photo, String linkThumb) {
			super("Bob", "15550001111@s.whatsapp.net", null, new DecipherChatFileFilter.SelfInfo("Alice", "15559998888"));
			this.photo = photo;
			this.linkThumb = linkThumb;
		}

		/**
		 * The test expects "Messages: 2" and "Attachments: 2", so the event label written last is
		 * not counted as a message, while the photo and the link both count as attachments.
		 */
		public void generateExport(DecipherChatWriter w, Keybag keybag, boolean trial, File backupFolder) throws Exception {
			DateFormat f = getShortDateFormatter();
			ArrayList<MediaItem> media = new ArrayList<MediaItem>();
			media.add(new MediaItem("Beach photo", photo, null));
			List<LinkedMediaItem> links = new ArrayList<LinkedMediaItem>();
			links.add(new LinkedMediaItem(linkThumb, "https://example.org/news", 20, 10, "Example news"));
			w.writeDecipherChatMessage(f, 600000000L, false, null, "Alice", "15559998888", "Read", "Hello from the beach", media, links, backupFolder, keybag);
			w.writeDecipherChatMessage(f, 600000100L, true, null, "Alice", "15559998888", null, "Nice picture", null, null, backupFolder, keybag);
			w.writeDecipherChatEventLabel(f, 600000200L, "a call");
		}

		public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
			return null;
		}

		public String getDefaultSaveNameApp() {
			return "Test Chat";
		}

		public String getImageName() {
			return "whatsappcall.png";
		}
	}

	/**
	 * The image is never drawn on, so it is all black; only its size matters, which lets the two
	 * pictures be told apart.
	 */
	static byte[] png(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String run(String... cmd) throws Exception {
		// Merging stderr into stdout puts a failing tool's message into the assertion text, and
		// reading all output before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	public void conversationBecomesPdfOnLetterAndA4() throws Exception {
		File backup = TestBackups.mbdbBackup(new File(tmp, "backup"), "0123456789abcdef0123456789abcdef01234567", "Phone",
				TestBackups.files("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Message/Media/a/b/photo.png", png(64, 48)));
		MBDB.Record photo = MBDB.readBackupManifest(backup).findRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Message/Media/a/b/photo.png");
		File linkThumb = new File(tmp, "og.png");
		FileUtils.writeByteArrayToFile(linkThumb, png(20, 10));
		Chat chat = new Chat(photo, linkThumb.toURI().toString());

		// LETTER is returned when the preference is unset, so the finally block always has a value
		// to put back.
		Object before = Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
		try {
			// trial is true here, and the text must contain "Trial version"; the A4 run passes
			// false and checks that this text is absent.
			File letter = chat.generatePDF(new File(tmp, "letter.pdf"), null, true, backup, null);
			String text = run("pdftotext", "-layout", letter.getPath(), "-");
			for (String s : new String[] {"Hello from the beach", "Nice picture", "Beach photo", "Example news", "https://example.org/news",
					"a call", "Read", "Alice (15559998888)", "Bob (15550001111@s.whatsapp.net)", "Trial version", "Messages: 2", "Attachments: 2"}) {
				assertTrue(text.contains(s), s + " missing in\n" + text);
			}
			String info = run("pdfinfo", letter.getPath());
			// 612 x 792 points is 8.5 x 11 inches at 72 points per inch.
			assertTrue(info.contains("612 x 792 pts (letter)"), info);
			// both pictures are drawn
			assertEquals(2, run("pdfimages", "-list", letter.getPath()).trim().split("\n").length - 2);

			Preferences.setPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.A4);
			File a4 = chat.generatePDF(new File(tmp, "a4.pdf"), null, false, backup, null);
			assertTrue(run("pdfinfo", a4.getPath()).contains("(A4)"));
			String a4Text = run("pdftotext", a4.getPath(), "-");
			assertTrue(a4Text.contains("Hello from the beach"));
			assertFalse(a4Text.contains("Trial version"));
		} finally {
			// Without this restore, a failed assertion would leave A4 set for every later test.
			Preferences.setPreferenceItem("PDF_SIZE", before);
		}
	}

	@Test
	public void emptyConversationAndBrokenXml() throws Exception {
		// no message at all (and an empty monthsplit): still one page with the header and totals
		File xml = new File(tmp, "empty.xml");
		// Writes UTF-8 to match the encoding the XML declaration names; the accented and Cyrillic
		// names are checked in the extracted text.
		java.io.Writer w = Splitter.getUTF8Writer(xml);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dtm>");
		// LEGAL's paper-size elements must come out as 612 x 1008 points, that is 8.5 x 14 inches.
		Splitter.PDFPaperSize.LEGAL.writeXMLForPaperSize(w);
		w.write("<prog>Test Chat</prog><daterange><start>1/1/20</start><end>2/1/20</end></daterange><monthsplit></monthsplit>"
				+ "<totalmsg>0</totalmsg><totalimg>0</totalimg><participants><from>Zoë Ünal</from><to>Ярослав</to></participants></dtm>");
		w.close();
		File pdf = new File(tmp, "empty.pdf");
		Splitter.turnXSLtoPDF(xml, pdf);
		String text = run("pdftotext", pdf.getPath(), "-");
		// The daterange start and end are joined with " to ", and the totals come from totalmsg
		// even when it is zero.
		assertTrue(text.contains("Zoë Ünal") && text.contains("Ярослав") && text.contains("1/1/20 to 2/1/20") && text.contains("Messages: 0"), text);
		assertTrue(run("pdfinfo", pdf.getPath()).contains("612 x 1008 pts"));

		// a broken XML file is reported as IOException, which the export callers handle
		FileUtils.writeStringToFile(xml, "<dtm><monthsplit>", StandardCharsets.UTF_8);
		// The file is cut off mid-element, so the parse fails inside turnXSLtoPDF.
		assertThrows(IOException.class, () -> Splitter.turnXSLtoPDF(xml, new File(tmp, "broken.pdf")));
		// The font cache in APP_DIR must exist after the renders above.
		assertTrue(Files.exists(new File(APP_DIR, "fop-fonts.cache").toPath()));
	}
}
