/*
 * Test helper that opens a browser-based wizard window under a chosen product kind and drives it
 * with injected keystrokes and script calls. waitFor pumps the SWT event loop until a condition
 * holds or a minute passes, and waitPage and exportFolder build on it. choose types a path into
 * the native file dialog from a timer. Static helpers create input files, zips and media, and read
 * exported PDFs with external tools. close() must be called to dispose the shell and restore the
 * global product kind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Drives a res/dig wizard window (InstagramMessages, FacebookMessages) as a user would: clicks in
 * the page, types the path into the file dialog, and reads what the export wrote.
 */
class DigWizard {
	static {
		TestBackups.APP_DIR.getPath(); // the app dir redirect, before PDB loads
	}

	final Display display = Display.getDefault();
	/**
	 * Field initializers run before the constructor body, so this captures the kind in force
	 * before the constructor overwrites it.
	 */
	final Kind.SoftwareKind kindBefore = Kind.softwareKind;
	final BrowserUI ui;

	/** Opens the window of this product; close() restores the product kind. */
	DigWizard(Kind.SoftwareKind kind, Function<Display, BrowserUI> window) {
		Kind.softwareKind = kind;
		ui = window.apply(display);
		ui.getShell().open();
	}

	void close() {
		ui.getShell().dispose();
		Kind.softwareKind = kindBefore;
	}

	void js(String script) {
		ui.myBrowser.execute(script);
	}

	void waitFor(String what, BooleanSupplier condition) {
		// The deadline is one minute, and the failed assertion reports the current URL so the
		// stuck page is visible.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + " at " + ui.myBrowser.getUrl());
			// When no event is pending, the 50 ms timer makes sure sleep wakes, so the condition
			// is rechecked even if nothing else happens.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}

	/** Waits until res/dig/page is loaded (with jQuery) and the JS condition holds. */
	void waitPage(String page, String jsCondition) {
		waitFor(page + " with " + jsCondition, () -> {
			String url = ui.myBrowser.getUrl();
			// evaluate may return null or a non-Boolean, so only an exact TRUE counts. The jQuery
			// and readyState checks keep the condition from running on a half-loaded page.
			return url != null && url.contains("res/dig/" + page) && Boolean.TRUE.equals(ui.myBrowser.evaluate(
					"return typeof $ !== 'undefined' && document.readyState === 'complete' && (" + jsCondition + ");"));
		});
	}

	/** Clicks "Choose your download…" and types path into the file dialog (retried while the dialog stays open). */
	void choose(String path) {
		String page = ui.myBrowser.getUrl();
		// A one-element array lets the anonymous Runnable count its own attempts.
		int[] tries = {0};
		display.timerExec(2500, new Runnable() {
			public void run() {
				// Attempts run while tries is 0, 1 or 2, so at most three, 4 s apart. Once the URL
				// has changed, the dialog is taken as done and the retries stop.
				if (tries[0]++ >= 3 || !page.equals(ui.myBrowser.getUrl())) {
					return;
				}
				// Ctrl+L then Ctrl+A select the field, so the typed path replaces whatever it
				// held.
				key(SWT.CTRL, 'l');
				key(SWT.CTRL, 'a');
				for (char c : path.toCharArray()) {
					// Uppercase letters and the listed symbols are sent with Shift held. So 'A' or
					// '_' is wrapped in Shift down/up, while '/' is not.
					key(Character.isUpperCase(c) || "_~!@#$%^&*()+{}|:\"<>?".indexOf(c) >= 0 ? SWT.SHIFT : 0, c);
				}
				key(0, '\r');
				display.timerExec(4000, this);
			}
		});
		// The timer is scheduled before the click, so it is already pending when the dialog opens.
		js("document.getElementById('choose').click();");
	}

	private void key(int modifier, char c) {
		if (modifier != 0) {
			post(SWT.KeyDown, modifier, '\0');
		}
		// Only Enter gets a key code; every other key is sent by its character alone.
		int code = c == '\r' ? SWT.CR : 0;
		post(SWT.KeyDown, code, c);
		post(SWT.KeyUp, code, c);
		if (modifier != 0) {
			post(SWT.KeyUp, modifier, '\0');
		}
	}

	private void post(int type, int keyCode, char c) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = c;
		// Display.post puts the event into the platform input queue, so it reaches whichever
		// window has focus, including a native dialog.
		display.post(e);
	}

	/** The one "...-Export" folder the export makes in target. */
	File exportFolder(File target) {
		File[][] folders = {null};
		// Polls until at least one matching folder appears, then requires exactly one.
		waitFor("export folder in " + target, () -> (folders[0] = target.listFiles((dir, name) -> name.endsWith("-Export"))).length > 0);
		assertEquals(1, folders[0].length);
		return folders[0][0];
	}

	/** The text of an exported conversation's PDF, once the export has written it. */
	String exported(File pdf) throws Exception {
		// The PDF can exist before the export ends, so leaving export.html is also required.
		// pdftotext writes the layout text to standard output ("-").
		waitFor(pdf.getName(), () -> pdf.exists() && !ui.myBrowser.getUrl().contains("res/dig/export.html"));
		return PdfExportTest.run("pdftotext", "-layout", pdf.getPath(), "-");
	}

	/** Pictures drawn in the PDF. */
	static int pictures(File pdf) throws Exception {
		// pdfimages -list prints two header lines and then one line per image, so 5 lines mean 3
		// pictures.
		return PdfExportTest.run("pdfimages", "-list", pdf.getPath()).trim().split("\n").length - 2;
	}

	/** Writes files (path → text, or bytes) below root. */
	static void write(File root, Map<String, Object> files) throws IOException {
		for (Map.Entry<String, Object> e : files.entrySet()) {
			Object v = e.getValue();
			// byte[] values are written as they are; anything else is written as its toString in
			// UTF-8.
			FileUtils.writeByteArrayToFile(new File(root, e.getKey()), v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A zip of every file below root, plus the given extra entries. */
	static byte[] zip(File root, String... extraEntries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : FileUtils.listFiles(root, null, true)) {
				zip.putNextEntry(new ZipEntry(root.toPath().relativize(f.toPath()).toString()));
				zip.write(FileUtils.readFileToByteArray(f));
			}
			for (String name : extraEntries) {
				zip.putNextEntry(new ZipEntry(name));
				// Each extra entry holds the single byte 1.
				zip.write(1);
			}
		}
		return bytes.toByteArray();
	}

	/** A small picture (png) or, through ffmpeg, a one-second video (mp4). */
	static byte[] media(File tmp, String name) throws Exception {
		File f = new File(tmp, name);
		if (name.endsWith(".mp4")) {
			// A 64x48 test pattern at 5 frames per second for one second; -y overwrites any
			// existing file.
			PdfExportTest.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-t", "1", "-pix_fmt", "yuv420p", f.getPath());
		} else {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			javax.imageio.ImageIO.write(img, "png", f);
		}
		byte[] b = FileUtils.readFileToByteArray(f);
		f.delete();
		return b;
	}
}
