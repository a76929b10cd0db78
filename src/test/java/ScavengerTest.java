/*
 * Builds an mbdb backup holding four files, plus one camera-roll blob that has no manifest record.
 * It loads the backup through BackupLoader into a ScavengerFileFilter and a window, then drives
 * that window as a user would. The summary rows are used by index: 0 is the file tree, 1 the
 * camera roll gallery, 2 camera roll recovery, and 3 and 4 the size reports by domain and by file,
 * as the casts and page checks show. Widgets fill in through the SWT event loop, so every check
 * pumps the display until its condition holds. setUp makes a new backup and window for each test
 * and tearDown disposes it; a test that needs another backup calls tearDown itself first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SCAVENGER: a backup made here is loaded by BackupLoader into ScavengerFileFilter and browsed in
 * ScavengerUI under Xvfb.
 */
public class ScavengerTest {
	/**
	 * Its blob is written at the location its domain and path hash to, but no record names it, so
	 * only recovery can find it.
	 */
	static final String ORPHAN = "Media/DCIM/100APPLE/IMG_0003.JPG";

	Display display;
	File parent;
	ScavengerFileFilter filter;
	ScavengerUI ui;
	/**
	 * Backup id taken from the first list row's data; every filter call is keyed by it.
	 */
	Long did;

	/**
	 * Blank RGB images; the test uses different sizes so the photos' byte contents differ.
	 */
	static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Loads the backups of parent the way Main does, into a new window of the given kind whose
	 * save choosers answer saveTo.
	 */
	static ScavengerUI load(Display display, File parent, ScavengerFileFilter filter, Kind.SoftwareKind kind, File saveTo) throws Exception {
		// Kind.softwareKind is a global static that load sets and never restores; it decides the
		// window class below.
		Kind.softwareKind = kind;
		Main.reporterAlreadyRun = true;
		// Icons are static and are loaded only once for all tests.
		if (Main.icons == null) {
			Main.icons = Main.getIcons(display);
		}
		// By the time loadBackups returns, the filter already holds the backups, so the dialog's
		// window can be disposed.
		LoadingDialog dialog = new LoadingDialog(display);
		new BackupLoader(dialog).loadBackups(filter, parent.getAbsolutePath());
		dialog.myWindow.dispose();
		// Copied into a local variable so the anonymous subclass can capture it.
		String saveToPath = saveTo == null ? null : saveTo.getPath();
		// Only WHATSAPP gets a DecipherChatUI whose two save choosers return saveToPath instead of
		// asking; any other kind gets a plain ScavengerUI, and saveTo is then unused.
		ScavengerUI ui = kind != Kind.SoftwareKind.WHATSAPP ? new ScavengerUI(display) : new DecipherChatUI(display) {
			protected String getSavePath(String initialName) {
				return saveToPath;
			}

			protected String getSavePath() {
				return saveToPath;
			}
		};
		ui.updateWithDeviceInfo(filter);
		ui.refreshAllFromPDB();
		ui.show();
		ui.myBackupsList.setSelection(0);
		// The table is virtual, and getText makes it fill the row, so getData on the next line
		// returns the id instead of nothing.
		ui.myBackupsList.getItem(0).getText(); // fills the virtual row
		ui.selectLeftColumn(ui.myBackupsList.getItem(0).getData());
		return ui;
	}

	/**
	 * readAndDispatch returns false when no event is waiting; only then does the loop sleep, so a
	 * busy queue is drained quickly. The 30 s deadline turns a hang into a failure.
	 */
	static void waitFor(Display display, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Depth-first in child order, returning the first control of the type, or null when there is
	 * none; with one widget of each kind shown this is enough.
	 */
	static <T> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Selects a row of the summary list as a click does. */
	static void selectSummary(Display display, ScavengerUI ui, int index) throws Exception {
		// Summary rows appear during loading, so the wait lasts until index exists.
		waitFor(display, () -> ui.mySummaryList.getItemCount() > index);
		ui.mySummaryList.setSelection(index);
		ui.mySummaryList.getItem(index).getText(); // fills the virtual row
		// setSelection alone fires no listener, so a Selection event naming the item is sent to
		// run the same handler a click would.
		Event e = new Event();
		e.item = ui.mySummaryList.getItem(index);
		ui.mySummaryList.notifyListeners(SWT.Selection, e);
	}

	@BeforeEach
	void setUp() throws Exception {
		display = Display.getDefault();
		parent = Files.createTempDirectory("scav").toFile();
		Map<String[], byte[]> files = TestBackups.files(
				"HomeDomain", "Library/Preferences/com.example.plist", "<plist>12345</plist>",
				"AppDomain-com.example.app", "Documents/readme.txt", "hello from the app",
				"CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", jpeg(64, 48),
				"CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", jpeg(48, 64));
		File backup = TestBackups.mbdbBackup(new File(parent, "backup1"), "00008030-0011223344556677", "Test Phone", files);
		// Written after the manifest is built, so the file has a blob but no record.
		FileUtils.writeByteArrayToFile(new File(backup, MBDB.Record.getBackupLocation("CameraRollDomain", ORPHAN)), jpeg(32, 32));
		filter = new ScavengerFileFilter();
		ui = load(display, parent, filter, Kind.SoftwareKind.SCAVENGER, null);
		did = (Long) ui.myBackupsList.getItem(0).getData();
	}

	@AfterEach
	void tearDown() {
		while (display.readAndDispatch()) {
		}
		ui.getShell().dispose();
	}

	@Test
	void fileTreeShowsDomainsSizesAndFilters() throws Exception {
		selectSummary(display, ui, 0);
		// The tree is rebuilt as the event loop runs; the test waits for all five top-level items
		// before it reads any of them.
		waitFor(display, () -> find(ui.getShell(), Tree.class) != null && find(ui.getShell(), Tree.class).getItemCount() == 5);
		Tree tree = find(ui.getShell(), Tree.class);
		assertEquals("AppDomain-com.example.app", tree.getItem(0).getText());
		assertEquals("Decipher VoiceMail", tree.getItem(4).getText());
		TreeItem home = tree.getItem(2);
		assertEquals("HomeDomain", home.getText());
		// Each path part is one tree level: Library, then Preferences, then the file.
		TreeItem plist = home.getItem(0).getItem(0).getItem(0);
		assertEquals("com.example.plist", plist.getText(0));
		// "<plist>12345</plist>" is 20 bytes, and the size column shows it formatted by
		// Util.formatAsSize.
		assertEquals(Util.formatAsSize(20), plist.getText(1));

		Text filterBox = find(ui.getShell(), Text.class);
		// The filter is applied on DefaultSelection, the Enter key. The upper-case "README" still
		// matches readme.txt, and only the domain holding it remains.
		filterBox.setText("README");
		filterBox.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(1, tree.getItemCount());
		assertEquals("readme.txt", tree.getItem(0).getItem(0).getItem(0).getText());
	}

	@Test
	void backupSizeReportsShowTablesWithLocalJQuery() throws Exception {
		for (int row = 3; row <= 4; row++) {
			final int r = row;
			selectSummary(display, ui, r);
			waitFor(display, () -> {
				Browser b = find(ui.getShell(), Browser.class);
				// Ready means the browser is on the space_sum page and jQuery has loaded from the
				// local res/lib folder.
				return b != null && b.getUrl().contains("space_sum") && "function".equals(b.evaluate("return typeof jQuery;"));
			});
			Browser b = find(ui.getShell(), Browser.class);
			String html = FileUtils.readFileToString(new File(new URI(b.getUrl())), StandardCharsets.UTF_8);
			assertTrue(html.contains("res/lib/bootstrap.min.css"));
			if (r == 3) {
				assertTrue(html.contains(">CameraRollDomain</td>"));
				// One table row per domain in the backup; evaluate returns JavaScript numbers as a
				// Number, hence doubleValue.
				assertEquals(3.0, ((Number) b.evaluate("return $('tbody tr').length;")).doubleValue());
			} else {
				assertTrue(html.contains(">HomeDomain--Library/Preferences/com.example.plist</td>"));
				// myFunction filters the rows by #filtertext and writes how many are left into
				// #count.
				b.execute("$('#filtertext').val('readme'); myFunction();");
				assertEquals("1", b.evaluate("return $('#count').text();"));
			}
		}
	}

	@Test
	void cameraRollGalleryShowsThumbnails() throws Exception {
		selectSummary(display, ui, 1);
		waitFor(display, () -> find(ui.getShell(), Gallery.class) != null);
		Gallery gallery = find(ui.getShell(), Gallery.class);
		GalleryItem group = gallery.getItem(0);
		assertEquals(2, group.getItemCount());
		// Thumbnails load later; the test waits until the image is wider than 16 pixels before it
		// checks the item.
		waitFor(display, () -> group.getItem(1).getImage() != null && group.getItem(1).getImage().getBounds().width > 16);
		assertEquals("IMG_0002", group.getItem(1).getText());
	}

	@Test
	void cameraRollRecoveryFindsOrphanedJpeg() throws Exception {
		selectSummary(display, ui, 2);
		waitFor(display, () -> find(ui.getShell(), Gallery.class) != null);
		GalleryItem group = find(ui.getShell(), Gallery.class).getItem(0);
		// The group holds only the orphaned blob, not the two photos that have records.
		assertEquals(1, group.getItemCount());
		waitFor(display, () -> group.getItem(0).getText().equals("IMG_0003"));
	}

	@Test
	void cancelledRecoveryIsNotKeptAsComplete() throws Exception {
		CameraRecoverySummary recovery = (CameraRecoverySummary) filter.getSummaryItemsForDid(did).get(2);
		File folder = new File(filter.getBackupPath(did));
		// With the interrupt flag set, the run must stop and return false. Thread.interrupted then
		// confirms the flag is still set and clears it. A second run must succeed, which shows the
		// stopped run did not mark itself complete.
		Thread.currentThread().interrupt();
		assertFalse(recovery.filterSortAndPrepare(null, folder, null));
		assertTrue(Thread.interrupted());
		assertTrue(recovery.filterSortAndPrepare(null, folder, null));
		assertEquals(ORPHAN, recovery.photoFiles.get(0).path);
	}

	@Test
	void savesTreeItemsPhotosAndSizeReport() throws Exception {
		File out = Files.createTempDirectory("saved").toFile();
		// Each pair is a top-level record and its name; the first three are domains, and their
		// names become the save folders.
		ArrayList<Pair<MBDB.Record, String>> roots = filter.computeChildrenFor(
				((ScavengerFileTreeSummary) filter.getSummaryItemsForDid(did).get(0)).getRoot(), did);
		// one file
		MBDB.Record readme = filter.findRecordInBackup(did, "AppDomain-com.example.app", "Documents/readme.txt");
		// saveFile returns how many files it wrote, here one.
		assertEquals(1, filter.saveFile(readme, new File(out, "one.txt").getPath(), did, null));
		assertEquals("hello from the app", FileUtils.readFileToString(new File(out, "one.txt"), StandardCharsets.UTF_8));
		// several items, a folder recursively
		for (Pair<MBDB.Record, String> root : roots.subList(0, 3)) {
			filter.saveFile(root.getFirst(), new File(out, root.getSecond()).getPath(), did, null);
		}
		assertTrue(new File(out, "CameraRollDomain/Media/DCIM/100APPLE/IMG_0002.JPG").isFile());
		assertTrue(new File(out, "HomeDomain/Library/Preferences/com.example.plist").isFile());
		// photos, with a taken name numbered
		PhotoGallerySummary roll = (PhotoGallerySummary) filter.getSummaryItemsForDid(did).get(1);
		assertTrue(roll.filterSortAndPrepare(null, new File(filter.getBackupPath(did)), null));
		File photos = new File(out, roll.getDefaultSaveName());
		// The expected listing is the same photo saved twice, so the second copy is numbered "
		// (2)" instead of overwriting the first.
		assertTrue(roll.doCustomSave(photos.getPath(), null, false, new File(filter.getBackupPath(did)), null, new int[] { 1, 1 }, null));
		String[] names = photos.list();
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] { "IMG_0002 (2).JPG", "IMG_0002.JPG" }, names);
		// the size report: no custom save, the shown page is copied
		DomainSpaceSummary sizes = (DomainSpaceSummary) filter.getSummaryItemsForDid(did).get(3);
		// The size report has no custom save and returns false, so the test copies its generated
		// page instead.
		assertFalse(sizes.doCustomSave(out.getPath(), null, false, null, null));
		File page = sizes.getHTMLForSummary(null, false, new File(filter.getBackupPath(did)), null);
		PDB.copyFile(page.getPath(), new File(out, sizes.getDefaultSaveName()).getPath());
		assertTrue(FileUtils.readFileToString(new File(out, "backup_loc.html"), StandardCharsets.UTF_8).contains("AppDomain-com.example.app"));
	}

	@Test
	void ios3BackupShowsItsFilesInTheSummaries() throws Exception {
		// setUp's window is disposed here; the window made below is disposed by the tearDown that
		// runs after the test.
		tearDown(); // the window of setUp
		byte[] photo = jpeg(64, 48);
		File old = Files.createTempDirectory("scav3").toFile();
		ManifestBackups.ios3Backup(new File(old, "backup3"), "0123456789abcdef0123456789abcdef76543210", "Old Phone", new java.util.Date(),
				TestBackups.files("HomeDomain", MBDB.SMS_PATH, "sms bytes", "MediaDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", photo));
		filter = new ScavengerFileFilter();
		ui = load(display, old, filter, Kind.SoftwareKind.SCAVENGER, null);
		did = (Long) ui.myBackupsList.getItem(0).getData();
		// the file tree: both domains, each file with its size
		selectSummary(display, ui, 0);
		// Four top-level items in this iOS 3 backup, against five in the mbdb backup of setUp.
		waitFor(display, () -> find(ui.getShell(), Tree.class) != null && find(ui.getShell(), Tree.class).getItemCount() == 4);
		Tree tree = find(ui.getShell(), Tree.class);
		TreeItem sms = tree.getItem(0).getItem(0).getItem(0).getItem(0);
		assertEquals("sms.db", sms.getText(0));
		// "sms bytes" is 9 bytes long.
		assertEquals(Util.formatAsSize(9), sms.getText(1));
		TreeItem img = tree.getItem(1).getItem(0).getItem(0).getItem(0).getItem(0);
		assertEquals("IMG_0001.JPG", img.getText(0));
		assertEquals(Util.formatAsSize(photo.length), img.getText(1));
		// the camera roll and the sizes by domain and by file
		File folder = new File(filter.getBackupPath(did));
		ArrayList<ScavengerSummary> summaries = filter.getSummaryItemsForDid(did);
		PhotoGallerySummary roll = (PhotoGallerySummary) summaries.get(1);
		assertTrue(roll.filterSortAndPrepare(null, folder, null));
		assertEquals("Media/DCIM/100APPLE/IMG_0001.JPG", roll.photoFiles.get(0).path);
		String byDomain = FileUtils.readFileToString(((DomainSpaceSummary) summaries.get(3)).getHTMLForSummary(null, false, folder, null), StandardCharsets.UTF_8);
		assertTrue(byDomain.contains("<td>9 bytes</td><td>HomeDomain</td>"));
		// The by-domain report lists MediaDomain camera files in one line with their folder and
		// file type.
		assertTrue(byDomain.contains("<td>" + FileUtils.byteCountToDisplaySize(photo.length) + "</td><td>MediaDomain, MediaDCIM100APPLE: jpg</td>"));
		String byFile = FileUtils.readFileToString(((DomainSpaceSummary) summaries.get(4)).getHTMLForSummary(null, false, folder, null), StandardCharsets.UTF_8);
		assertTrue(byFile.contains("<td>9 bytes</td><td>HomeDomain--Library/SMS/sms.db</td>"));
	}

	@Test
	void opensFileThroughInterpretFile() throws Exception {
		// the default application for text/plain is a script that copies the file it is given
		File opened = new File("target/opened").getAbsoluteFile();
		FileUtils.deleteQuietly(opened);
		opened.mkdirs();
		// The desktop entry and mimeapps.list under XDG_DATA_HOME make the script the default
		// opener for text/plain, so opening the file can be seen as a copy in target/opened.
		File apps = new File(System.getenv("XDG_DATA_HOME"), "applications");
		File script = new File(apps, "dbbtest-open.sh");
		FileUtils.writeStringToFile(script, "#!/bin/sh\ncp \"$1\" " + opened + "/\n", StandardCharsets.UTF_8);
		script.setExecutable(true);
		FileUtils.writeStringToFile(new File(apps, "dbbtest.desktop"), "[Desktop Entry]\nType=Application\nName=Opener\nExec="
				+ script + " %f\nMimeType=text/plain;\nNoDisplay=true\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(apps, "mimeapps.list"), "[Default Applications]\ntext/plain=dbbtest.desktop\n", StandardCharsets.UTF_8);

		MBDB.Record readme = filter.findRecordInBackup(did, "AppDomain-com.example.app", "Documents/readme.txt");
		// Returns 0 for a file; the opener runs on its own, so the copy is polled for below.
		assertEquals(0, filter.interpretFile(readme, did, null, ui.getShell()));
		File copy = new File(opened, "readme.txt");
		waitFor(display, () -> copy.length() > 0);
		assertEquals("hello from the app", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
		MBDB.Record folder = filter.computeChildrenFor(
				((ScavengerFileTreeSummary) filter.getSummaryItemsForDid(did).get(0)).getRoot(), did).get(2).getFirst();
		// A folder record is not opened, and the call returns -500.
		assertEquals(-500, filter.interpretFile(folder, did, null, ui.getShell()));
	}
}
