/*
 * Starts each program's entry point on the default Display and checks that its first window
 * appears. whenShown reschedules itself every 200 ms on the UI thread and tests a predicate that
 * searches every shell's controls through findInShells and find. Once the predicate holds or
 * WAIT_MS has passed, it disposes every shell, which lets the blocking Main or CleanerMain.main
 * return. A timeout is recorded in the shared failure array, which the test checks after the entry
 * point returns. The poll must be scheduled before the entry point is called, because that call
 * runs the event loop.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each program starts as the README runs it and shows its window (under Xvfb). */
public class StartTest {
	static final long WAIT_MS = 60000;
	static final File APP_DIR = TestBackups.APP_DIR; // before PDB loads

	/**
	 * Searches depth first, testing a control before its children, and returns the first match or
	 * null.
	 */
	static Control find(Control c, Predicate<Control> p) {
		if (p.test(c)) {
			return c;
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Control found = find(child, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A matching control in a shown window (the main window is shown once its backups are loaded). */
	static Control findInShells(Display d, Predicate<Control> p) {
		// A match in a hidden shell is skipped, and the search goes on to the next shell.
		for (Shell s : d.getShells()) {
			Control c = find(s, p);
			if (c != null && s.isVisible()) {
				return c;
			}
		}
		return null;
	}

	/** Polls on the UI thread until done returns true, then closes every window; fails after WAIT_MS. */
	static void whenShown(Display d, long start, Predicate<Display> done, String[] failure) {
		d.timerExec(200, () -> {
			// When the time runs out, the shells are still closed, but failure records why.
			if (done.test(d) || System.currentTimeMillis() - start > WAIT_MS) {
				if (System.currentTimeMillis() - start > WAIT_MS) {
					failure[0] = "window not shown in time";
				}
				// a second later, so that the runnable that showed the window has returned
				d.timerExec(1000, () -> {
					for (Shell s : d.getShells()) {
						s.dispose();
					}
				});
			} else {
				// Each tick schedules the next one only when it has not finished, so one timer is
				// pending at a time.
				whenShown(d, start, done, failure);
			}
		});
	}

	@ParameterizedTest
	@ValueSource(strings = {"SCAVENGER", "WHATSAPP", "PLTOOL"})
	public void mainShowsLoadingDialogAndBackupList(String kind) throws Exception {
		// The backup holds a single plist file, and the test looks for its device name "Start
		// Phone" in the backup list.
		File backup = TestBackups.mbdbBackup(Files.createTempDirectory("start").toFile(), "0123456789abcdef0123456789abcdef01234567", "Start Phone",
				TestBackups.files("HomeDomain", "Library/Preferences/a.plist", "hello"));
		ArrayList<String> single = new ArrayList<String>();
		single.add(backup.getPath());
		Preferences.setPreferenceItem("cbSingleBak", single);
		Kind.softwareKind = Kind.SoftwareKind.valueOf(kind);
		String[] failure = {null};
		boolean[] logged = {false};
		whenShown(Display.getDefault(), System.currentTimeMillis(), d -> {
			Text log = (Text) findInShells(d, c -> c instanceof Text && ((Text) c).getText().contains("Finished importing"));
			if (log != null) {
				// The finished log must also name this backup's path.
				logged[0] = log.getText().contains(backup.getPath());
			}
			// The list must hold exactly one row, naming the device.
			Table list = (Table) findInShells(d, c -> c instanceof Table && ((Table) c).getItemCount() == 1
					&& ((Table) c).getItem(0).getText().contains("Start Phone"));
			return logged[0] && list != null;
		}, failure);
		// This returns only after whenShown has disposed the shells.
		new Main();
		assertNull(failure[0]);
		assertTrue(logged[0]);
	}

	@ParameterizedTest
	@ValueSource(strings = {"INSTAGRAM", "MESSENGER", "REPAIR", "TWITTER", "TIKTOK", "SCREEN"})
	public void cleanerMainLoadsFirstPage(String kind) {
		Kind.softwareKind = Kind.SoftwareKind.valueOf(kind);
		String[] failure = {null};
		whenShown(Display.getDefault(), System.currentTimeMillis(), d -> {
			Browser b = (Browser) findInShells(d, c -> c instanceof Browser);
			// The browser must show an existing local file whose HTML has loaded.
			return b != null && b.getUrl().startsWith("file:") && new File(java.net.URI.create(b.getUrl())).isFile()
					&& b.getText().contains("<body");
		}, failure);
		CleanerMain.main(new String[0]);
		assertNull(failure[0]);
	}
}
