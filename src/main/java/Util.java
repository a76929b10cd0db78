/*
 * Gathers static helpers that the rest of the program calls directly: product naming and dotted
 * version comparison, cached image loading and window placement, launching the desktop's open
 * commands, building file and resource URLs, extension tests and formatting, locating backup
 * blobs, and the update and crash-report paths. Most results depend on two shared inputs, the
 * product kind in Kind.softwareKind and the VERSION constant. The updater keeps one flag, so
 * initializeUpdater must run before checkForUpdates can use the native check, and
 * updaterShutdownCleanup acts only after it. Failures are logged or mapped to null, -1 or false
 * rather than thrown.
 */
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Static utilities: OS, versions, images, URLs, files, updater and crash upload. No member declares
 * a checked exception.
 */
public class Util {

	/**
	 * Read once when the class loads; the test is case-sensitive, and a missing property gives "",
	 * so false.
	 */
	public static final boolean IS_MAC = System.getProperty("os.name", "").contains("Mac");

	/** Product-generation constants; both true for the current generation. */
	public static boolean WILL_UPDATE_TO_5 = true;
	public static boolean WILL_UPDATE_TO_7 = true;

	/**
	 * Feeds the version strings, isAtLeastVersion, the native updater and the update messages; it
	 * must contain a dot for getMajorVersionString.
	 */
	private static final String VERSION = "1.0.0";

	// ---------------------------------------------------------------- versions and products

	public static String getProductName() {
		// A null kind falls back to the first product's name; kinds with no case fall to default
		// and show their enum constant name.
		Kind.SoftwareKind kind = Kind.softwareKind;
		if (kind == null) {
			return "Text Message Reader";
		}
		switch (kind) {
		case TEXTMESSAGE:
			return "Text Message Reader";
		case TMATTACH:
			return "Attachment Reader";
		case VOICEMAIL:
			return "Voicemail Reader";
		case SCAVENGER:
			return "Backup Explorer";
		case ADDRESSBOOK:
			return "Address Book Reader";
		case WHATSAPP:
			return "WhatsApp Chat Reader";
		case PLTOOL:
			return "Battery Log Reader";
		case ICLOUD:
			return "iCloud Reader";
		case SCREEN:
			return "Screen Time Reader";
		case REPAIR:
			return "Backup Repair";
		case CLEANER:
			return "Backup Cleaner";
		case ACTIVITY:
			return "Activity Reader";
		case REFRESH:
			return "Backup Refresh";
		case MESSENGER:
			return "Messenger Export Reader";
		case INSTAGRAM:
			return "Instagram Export Reader";
		case TWITTER:
			return "Twitter Export Reader";
		case TIKTOK:
			return "TikTok Export Reader";
		case BATTERY:
			return "Battery Reader";
		default:
			return kind.name();
		}
	}

	public static String getVersionString() {
		return getProductName() + " " + VERSION;
	}

	public static String getMajorVersionString() {
		// The major part is the text before the first dot, so "1.0.0" gives "1".
		return getProductName() + " " + VERSION.substring(0, VERSION.indexOf('.'));
	}

	/** Whether the running version is at least v (dotted numeric comparison). */
	public static boolean isAtLeastVersion(String v) {
		return compareVersionStrings(VERSION, v) >= 0;
	}

	/**
	 * Dotted numeric comparison with compareTo sign. A missing component counts as 0; the leading
	 * digits of a component are its value.
	 */
	public static int compareVersionStrings(String a, String b) {
		// Null becomes an empty array, so null compares equal to "0" or "0.0". Numeric compare:
		// "1.10" vs "1.9" gives 10 > 9, so 1, where string order would say the opposite; "2" vs
		// "2.0.0" gives 0 because missing parts count as 0.
		String[] pa = a == null ? new String[0] : a.trim().split("\\.");
		String[] pb = b == null ? new String[0] : b.trim().split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			long va = i < pa.length ? versionComponent(pa[i]) : 0;
			long vb = i < pb.length ? versionComponent(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long versionComponent(String s) {
		int end = 0;
		// At most 18 digits are read, which always fits a long, so parseLong cannot overflow;
		// "12beta" gives 12 and "rc1" gives 0.
		while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
	}

	// ---------------------------------------------------------------- images and windows

	private static final HashMap<String, Image> imageCache = new HashMap<String, Image>();

	/**
	 * Loads res/... from the class path, or else from the working directory, and caches it per
	 * path. Never returns null: a missing image gives a transparent placeholder.
	 */
	public static Image loadImage(Display d, String resPath) {
		// The whole load runs under the cache lock, so two threads never both create an image for
		// one path.
		synchronized (imageCache) {
			Image cached = imageCache.get(resPath);
			// The cache is keyed by path alone, so an entry is reused only for the same Display
			// and while undisposed; otherwise the image is loaded again and replaces it.
			if (cached != null && !cached.isDisposed() && cached.getDevice() == d) {
				return cached;
			}
			Image img = null;
			try {
				// The class path is tried first and the working directory only when no resource is
				// found; a null path skips both and goes to the placeholder.
				InputStream in = resPath == null ? null : Util.class.getClassLoader().getResourceAsStream(resPath);
				if (in != null) {
					try {
						img = new Image(d, in);
					} finally {
						// The stream is closed even when the Image constructor throws.
						in.close();
					}
				} else if (resPath != null) {
					File f = new File(System.getProperty("user.dir"), resPath);
					if (f.isFile()) {
						img = new Image(d, f.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				// Any load failure ends here, so the method still falls through to the
				// placeholder.
				System.out.println("Could not load image " + resPath + ": " + e);
			}
			if (img == null) {
				System.out.println("Missing image " + resPath + ", using a placeholder");
				// A 16x16, 24-bit direct-palette image; the freshly allocated alpha array is all
				// zero, so every pixel is fully transparent.
				ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
				data.alphaData = new byte[16 * 16];
				img = new Image(d, data);
			}
			// The placeholder is cached too, so a missing image is reported only once per Display.
			imageCache.put(resPath, img);
			return img;
		}
	}

	/**
	 * Bounds of the given size, centred on the parent (or the primary monitor) and clamped to the
	 * client area of the monitor.
	 */
	public static Rectangle calculateWindowLocation(Shell parentOrNull, Display d, int width, int height) {
		Rectangle area;
		Rectangle centreOn;
		// With a live parent, the window centres on it and stays within the parent's monitor;
		// otherwise it centres on the primary monitor's client area.
		if (parentOrNull != null && !parentOrNull.isDisposed()) {
			centreOn = parentOrNull.getBounds();
			Monitor m = parentOrNull.getMonitor();
			area = m != null ? m.getClientArea() : d.getPrimaryMonitor().getClientArea();
		} else {
			Monitor m = d.getPrimaryMonitor();
			area = m != null ? m.getClientArea() : d.getClientArea();
			centreOn = area;
		}
		// The size is clamped first, so the clamp range for x and y below is never empty.
		int w = Math.min(width, area.width);
		int h = Math.min(height, area.height);
		// Example: area 0,0,1920x1080 and parent 100,100,800x600 with a 400x300 request give x =
		// 100 + 200 = 300 and y = 100 + 150 = 250.
		int x = centreOn.x + (centreOn.width - w) / 2;
		int y = centreOn.y + (centreOn.height - h) / 2;
		// Keeps the window inside the area: a parent near the right edge with x 1700 and w 400 is
		// pulled back to 1920 - 400 = 1520.
		x = Math.max(area.x, Math.min(x, area.x + area.width - w));
		y = Math.max(area.y, Math.min(y, area.y + area.height - h));
		return new Rectangle(x, y, w, h);
	}

	// ---------------------------------------------------------------- desktop

	private static void launch(String... command) {
		// The child is started and not waited for; a failure to start is only logged.
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			// Output is discarded so the child never blocks on a full, unread pipe.
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			pb.start();
		} catch (Exception e) {
			System.out.println("Could not run " + String.join(" ", command) + ": " + e);
			if (Main.DEBUG)
				e.printStackTrace();
		}
	}

	private static boolean isWindows() {
		// Checked after IS_MAC by the callers, which matters because "darwin" also contains "win".
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * A null target is ignored; the platform's own open command picks the default application.
	 */
	private static void openWithDesktop(String target) {
		if (target == null) {
			return;
		}
		if (IS_MAC) {
			launch("open", target);
		} else if (isWindows()) {
			// rundll32 with url.dll,FileProtocolHandler hands the target to the Windows default
			// handler.
			launch("rundll32", "url.dll,FileProtocolHandler", target);
		} else {
			launch("xdg-open", target);
		}
	}

	/** Opens the URL in the system browser. May be called off the UI thread. */
	public static void openURLInBrowser(String url) {
		if (Main.DEBUG)
			System.out.println("Opening URL " + url);
		openWithDesktop(url);
	}

	/** Opens the file with its default application. */
	public static void openFile(String path) {
		openWithDesktop(path);
	}

	/** Shows the file or folder in the file manager; on Linux opens the containing folder. */
	public static void revealFile(String path) {
		if (path == null) {
			return;
		}
		File f = new File(path);
		if (IS_MAC) {
			launch("open", "-R", f.getAbsolutePath());
		} else if (isWindows()) {
			// Explorer needs "/select," and the path as one argument to select the item.
			launch("explorer", "/select," + f.getAbsolutePath());
		} else {
			// Linux has no select: a folder is opened itself, a file opens its parent, and the
			// absolute form gives a relative name a parent; a root path falls back to itself.
			File folder = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
			launch("xdg-open", (folder != null ? folder : f).getAbsolutePath());
		}
	}

	public static void revealFile(File f) {
		if (f != null) {
			revealFile(f.getAbsolutePath());
		}
	}

	// ---------------------------------------------------------------- URLs

	/**
	 * A URL for Browser.setUrl of a res/... page: the file under the working directory, or else the
	 * class-path resource. The URL keeps the literal res/... path and has no query.
	 */
	public static String getHTMLResURL(String resRelativePath) {
		// "welcome.html" and "res/welcome.html" both become "res/welcome.html".
		String rel = resRelativePath.startsWith("res/") ? resRelativePath : "res/" + resRelativePath;
		File f = new File(System.getProperty("user.dir"), rel);
		// Unlike loadImage, a copy under the working directory wins over the class-path resource.
		if (f.exists()) {
			return f.toPath().toUri().toString();
		}
		URL u = Util.class.getClassLoader().getResource(rel);
		if (u != null) {
			return u.toExternalForm();
		}
		if (Main.DEBUG)
			System.out.println("Missing HTML resource " + rel);
		// A missing page still gets a file URI, so callers never receive null.
		return f.toPath().toUri().toString();
	}

	/** The SCAVENGER start page (local). */
	public static String getWelcomeURL(int deviceCount) {
		return getHTMLResURL("res/welcome.html");
	}

	public static boolean isWelcomeURL(String url) {
		// A substring match, so it recognises both the file: and the class-path URLs from
		// getHTMLResURL, since both keep the literal path.
		return url != null && url.contains("res/welcome.html");
	}

	/** display:// + the URI-encoded absolute path ('+' encoded as %2B). */
	public static String internalUrl(String absPath) {
		String raw = new File(absPath).toURI().getRawPath();
		return "display://" + raw.replace("+", "%2B");
	}

	/** The file: URI of a local file, for an img src. */
	public static String imgSrcUrl(String absPath) {
		return new File(absPath).toPath().toUri().toString();
	}

	/** An absolute http(s) URL that parses. */
	public static boolean isValidURL(String s) {
		if (s == null) {
			return false;
		}
		try {
			// The scheme is matched without regard to case; a missing host rejects forms such as
			// "http:foo", and toURL is a last check; any exception gives false.
			URI u = new URI(s.trim());
			String scheme = u.getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
				return false;
			}
			if (u.getHost() == null) {
				return false;
			}
			u.toURL();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- text and formats

	public static String formatAsSize(long bytes) {
		// Negative values also take this branch and print as bytes.
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = bytes;
		int unit = -1;
		// Divides by 1024 until under 1024 or at EB: 1536 gives "1.5 KB" and 1048576 gives "1.0
		// MB"; the number uses the default locale's decimal sign.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	private static String extensionOf(String nameOrPath) {
		if (nameOrPath == null) {
			return null;
		}
		// The dot must come after the last slash of either kind, so "dir.v1/file" has none, while
		// "a/.plist" gives "plist" and "file." gives "", which matches nothing.
		int slash = Math.max(nameOrPath.lastIndexOf('/'), nameOrPath.lastIndexOf('\\'));
		int dot = nameOrPath.lastIndexOf('.');
		if (dot < 0 || dot < slash) {
			return null;
		}
		return nameOrPath.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static boolean hasExtension(String nameOrPath, String... exts) {
		String ext = extensionOf(nameOrPath);
		if (ext == null) {
			return false;
		}
		// The lookup is exact against the lowercased extension, so list entries must be lowercase.
		for (String e : exts) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isImage(String nameOrPath) {
		return hasExtension(nameOrPath, "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "heic");
	}

	public static boolean isVideo(String nameOrPath) {
		return hasExtension(nameOrPath, "mov", "mp4", "m4v", "3gp");
	}

	public static boolean isHEIC(String nameOrPath) {
		return hasExtension(nameOrPath, "heic");
	}

	public static boolean isSqlite(String nameOrPath) {
		return hasExtension(nameOrPath, "sqlite", "sqlitedb", "db", "sqlite3");
	}

	public static boolean isPlist(String nameOrPath) {
		return hasExtension(nameOrPath, "plist");
	}

	public static DateFormat getDateFormatDateTimeShort() {
		// These getters build a new instance each call in the default locale; DateFormat is not
		// thread-safe, so callers should not share one across threads.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	public static DateFormat getDateFormatDateOnlyShort() {
		return DateFormat.getDateInstance(DateFormat.SHORT);
	}

	public static DateFormat getDateFormatDateTimeMedium() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	}

	/** A file-name-safe time stamp. */
	public static String getDateString() {
		// Uses the default time zone; no colons or slashes, so the result fits in a file name.
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}

	public static String boxIntern(String s) {
		// Equal strings then share one instance; null passes through.
		return s == null ? null : s.intern();
	}

	/** Escapes &amp; &lt; &gt; " ' for XML character data; null gives "". */
	public static String quoteXMLText(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The messages of the cause chain, joined. */
	public static String getExceptionMessages(Throwable t) {
		StringBuilder sb = new StringBuilder();
		// Identity, not equals, detects a cause cycle and stops it. Example: IOException "disk"
		// caused by a NullPointerException with no message gives "disk / NullPointerException".
		IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		while (t != null && !seen.containsKey(t)) {
			seen.put(t, Boolean.TRUE);
			if (sb.length() > 0) {
				sb.append(" / ");
			}
			String m = t.getMessage();
			sb.append(m != null ? m : t.getClass().getSimpleName());
			t = t.getCause();
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- backups and disk

	public static File findRecordInBackup(File backupDir, MBDB.Record r) {
		// Searches with every fallback enabled.
		return findRecordInBackup(backupDir, r, true);
	}

	/**
	 * The on-disk blob of the record, or null. Tries the record's own backup location, then the
	 * SHA-1 name flat and in its two-character subfolder; with furtherFallbacks also the .mddata
	 * name and the Snapshot folder.
	 */
	public static File findRecordInBackup(File backupDir, MBDB.Record r, boolean furtherFallbacks) {
		if (backupDir == null || r == null) {
			return null;
		}
		// Candidates are tried in the order added, and the first that is a regular file wins.
		List<File> candidates = new ArrayList<File>();
		// A failure computing the record's own location still leaves the hash-based names to try.
		try {
			candidates.add(new File(backupDir, r.backupLocation()));
		} catch (Exception e) {
			// fall through to the computed name
		}
		String sha1 = null;
		try {
			sha1 = MBDB.Record.getBackupLocation(r.domain, r.path);
		} catch (Exception e) {
			// no computed name
		}
		// Needs more than two characters so the two-character subfolder prefix exists.
		if (sha1 != null && sha1.length() > 2) {
			String sub = sha1.substring(0, 2);
			candidates.add(new File(backupDir, sha1));
			// Example: a name starting "ab" is looked for as backupDir/ab… and then
			// backupDir/ab/ab….
			candidates.add(new File(new File(backupDir, sub), sha1));
			if (furtherFallbacks) {
				candidates.add(new File(backupDir, sha1 + ".mddata"));
				File snapshot = new File(backupDir, "Snapshot");
				candidates.add(new File(snapshot, sha1));
				candidates.add(new File(new File(snapshot, sub), sha1));
			}
		}
		for (File f : candidates) {
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	/** Usable bytes on the app directory's volume; negative when unknown. */
	public static long getAppDirCapacity() {
		try {
			// Any Throwable from PDB, Errors included, maps to -1.
			return usableSpace(PDB.decipherAppDir);
		} catch (Throwable t) {
			return -1;
		}
	}

	/** Usable bytes on the OS app-data volume; negative when unknown. */
	public static long getAppdataCapacity() {
		try {
			return usableSpace(PDB.getAppDir());
		} catch (Throwable t) {
			return -1;
		}
	}

	private static long usableSpace(String dir) {
		// A null or missing folder gives -1.
		return dir == null || !new File(dir).exists() ? -1 : new File(dir).getUsableSpace();
	}

	/** File name of the per-product "already read" marker written into each backup folder. */
	public static String getBackupTag() {
		Kind.SoftwareKind kind = Kind.softwareKind;
		// Example: VOICEMAIL gives ".voicemail_read"; with no kind set it is ".backup_read".
		return "." + (kind == null ? "backup" : kind.name().toLowerCase(Locale.ROOT)) + "_read";
	}

	/** Only products whose data persists in their own database may skip already-read backups. */
	public static boolean canSkipBackups() {
		return Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE || Kind.softwareKind == Kind.SoftwareKind.VOICEMAIL;
	}

	/** Mac with os.version 13 or later. */
	public static boolean isVenturaOrHigher() {
		// os.version "13.4.1" compares equal to "13", so true; "12.6" gives false; a missing
		// property counts as "0".
		return IS_MAC && compareVersionStrings(System.getProperty("os.version", "0"), "13") >= 0;
	}

	// ---------------------------------------------------------------- updater and crash upload

	/**
	 * Posts the report (HTTP POST, text/plain UTF-8) in the background to the address in the
	 * system property crashReportURL, and returns the thread. Without that setting the report is
	 * only written to the log, and null is returned.
	 */
	public static Thread postCrashReport(final String reportText) {
		// An unset or blank property disables the upload.
		final String address = System.getProperty("crashReportURL", "").trim();
		if (address.length() == 0) {
			System.out.println("Crash report (no crashReportURL set, not sent):\n" + reportText);
			return null;
		}
		// The thread inherits daemon status from the caller, unlike the daemon update-check
		// thread.
		Thread upload = new Thread(new Runnable() {
			public void run() {
				try {
					java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(address).openConnection();
					// Connecting and reading each give up after ten seconds, which bounds how long
					// the thread can live.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					java.io.OutputStream out = conn.getOutputStream();
					// String.valueOf turns a null report into the text "null" instead of throwing.
					out.write(String.valueOf(reportText).getBytes(java.nio.charset.StandardCharsets.UTF_8));
					out.close();
					// Reading the status completes the exchange; any status, including an error
					// code, counts as sent and is only logged in debug mode.
					int status = conn.getResponseCode();
					conn.disconnect();
					if (Main.DEBUG)
						System.out.println("Crash report sent to " + address + ": HTTP " + status);
				} catch (Throwable e) {
					// On any failure the full report goes to the log instead.
					System.out.println("Crash report could not be sent to " + address + " (" + e + "):\n" + reportText);
				}
			}
		}, "crash report upload");
		upload.start();
		return upload;
	}

	/** Formats the error as the crash window does and posts it; there is never any UI. */
	public static Thread postCrashReport(Throwable t, boolean silent) {
		// The error is formatted with the kind CrashReporter assigns to it, then sent through the
		// same path as plain text; null is returned when no address is set.
		return postCrashReport(CrashReporter.formatError(t, CrashReporter.getErrorKind(t)).toString());
	}

	/** Posts ready text (JVM crash logs); there is never any UI. */
	public static Thread postCrashReport(String text, boolean silent) {
		return postCrashReport(text);
	}

	/**
	 * Set only after the native updater started; checkForUpdates and updaterShutdownCleanup read
	 * it.
	 */
	private static boolean updaterInitialized = false;

	/**
	 * Starts the native auto-updater when the native layer has one (PDB.updatesEnabled; never on
	 * Linux). Without it checkForUpdates uses the HTTP check.
	 */
	public static void initializeUpdater() {
		try {
			// The flag makes repeat calls do nothing, and a failure leaves it false so checks use
			// the HTTP path.
			if (!updaterInitialized && PDB.updatesEnabled()) {
				// The res folder is resolved against the working directory.
				PDB.initializeUpdater(new File("res").getAbsolutePath(), VERSION);
				updaterInitialized = true;
			}
		} catch (Throwable t) {
			if (Main.DEBUG)
				t.printStackTrace();
		}
	}

	/**
	 * The native updater's check when it runs, otherwise the HTTP check of Registration on a
	 * worker thread (reached through the proxy preference, if any). A newer version is always
	 * announced; "up to date" and "no answer" are told only when the user asked.
	 */
	public static void checkForUpdates(final boolean userInitiated) {
		if (updaterInitialized) {
			try {
				// If the native check throws, control falls through to the HTTP check.
				PDB.forceUpdaterCheck(userInitiated);
				return;
			} catch (Throwable t) {
				if (Main.DEBUG)
					t.printStackTrace();
			}
		}
		// Uses the calling thread's Display when on the UI thread, else the default one.
		final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Thread check = new Thread(new Runnable() {
			public void run() {
				String latest;
				boolean upToDate;
				// Per-device trials use the answer Registration already holds and need no UI
				// thread.
				if (Registration.isPerDeviceTrial()) {
					upToDate = Registration.isLatestVersionUnregistered();
					latest = Registration.lastUpdateAnswer;
				} else {
					final String[] answer = new String[1];
					// syncExec runs the lookup on the UI thread, since it needs a shell; the
					// worker blocks until it returns, using the active shell or else the first
					// open one.
					display.syncExec(new Runnable() {
						public void run() {
							answer[0] = Registration.getLatestVersionNumber(display.getActiveShell() != null ? display.getActiveShell() : display.getShells()[0]);
						}
					});
					latest = answer[0];
					// A null answer is marked up to date here, but the message below checks null
					// first and reports a failed check; "1.0.1" against VERSION "1.0.0" gives
					// false.
					upToDate = latest == null || isAtLeastVersion(latest);
				}
				final String message;
				final String title;
				if (latest == null) {
					message = "Could not reach the update server to look for a newer version of " + getProductName()
							+ ". Please check your internet connection, or the proxy settings in the Preferences menu.";
					title = "Update Check Failed";
				} else if (upToDate) {
					message = "You have the latest version (" + getVersionString() + ").";
					title = "No Update Available";
				} else {
					message = "A newer version of " + getProductName() + " (" + latest.trim() + ") is available. You have "
							+ VERSION + ". Please download the new version from our website.";
					title = "Update Available";
				}
				System.out.println("Update check: " + message);
				// A user's check always shows a dialog; an automatic one shows one only for a
				// newer version, so a failed automatic check is only logged.
				if ((userInitiated || (latest != null && !upToDate)) && !display.isDisposed()) {
					display.asyncExec(new Runnable() {
						public void run() {
							Main.dialogIt(message, title, display, display.getActiveShell());
						}
					});
				}
			}
		}, "update check");
		// Daemon, so a pending check never keeps the application running at exit.
		check.setDaemon(true);
		check.start();
	}

	/** Shuts the native updater down; never fails (it runs in the shutdown hook). */
	public static void updaterShutdownCleanup() {
		try {
			if (updaterInitialized) {
				// Only a started native updater is cleaned up.
				PDB.cleanupUpdater();
			}
		} catch (Throwable t) {
			// must never fail during shutdown
		}
	}

	/**
	 * Tells the vendor about a failed activation, in the background, through the crash report
	 * address (or the log). Never throws.
	 */
	public static void pingFailed(String udid, String commonName, String licenseCode) {
		try {
			// Uses the crash-report path, so it is sent to the same address or, without one,
			// written to the log.
			postCrashReport("Activation failed: device " + udid + " (" + commonName + "), license " + licenseCode + ", " + getVersionString());
		} catch (Throwable t) {
			if (Main.DEBUG)
				t.printStackTrace();
		}
	}

	public static class JCFactory {
		public static JCFactory create() {
			return new JCFactory();
		}

		/** Appends the loaded modules, the class path and the native library path to the crash text. */
		public void debugPrintModules(StringBuilder sb) {
			// A TreeSet sorts the module names and drops duplicates, so the list reads the same
			// each run.
			java.util.TreeSet<String> names = new java.util.TreeSet<String>();
			for (Module m : ModuleLayer.boot().modules()) {
				names.add(m.getName());
			}
			sb.append("Modules: ").append(String.join(", ", names)).append("\n");
			sb.append("Class path: ").append(System.getProperty("java.class.path")).append("\n");
			sb.append("Library path: ").append(System.getProperty("java.library.path")).append("\n");
		}
	}
}
