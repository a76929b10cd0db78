/*
 * Starts the desktop application: it sets up logging, shutdown hooks and VM crash reporting,
 * creates the SWT display, builds the main window that matches Kind.softwareKind, and runs the SWT
 * event loop until that window's shell is disposed. It then saves preferences and disposes the
 * display. An exception during setup or the loop goes to the crash reporter instead. secondaryMain
 * offers to close the process when another instance is running, and setup_osx_listeners hooks the
 * macOS application menu.
 */
import javax.swing.JOptionPane;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CleanerMain {

	public static void main(String[] args) {
		Main.setup_logfiles();
		if (Main.DEBUG) {
			Main.print_system_information(args);
		}

		Main.setup_shutdown_hooks();

		try {
			CrashReporter.reportVMCrashes();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		Display display = null;
		try {
			display = Display.getDefault();
		} catch (UnsatisfiedLinkError swtLibError) {			
			// Without the native SWT library no window can be shown, so the error is rethrown
			// unchecked and main ends here.
			throw new RuntimeException(swtLibError);
		}
		if (!Main.DEBUG) {
			Main.setup_log_keychord(display);
		}

		boolean shouldReportExceptionInPrefs = true;
		try {
			Main.icons = Main.getIcons(display);
			// setup from preferences
			Registration.setupProxyFromPreferences();

			BrowserUI mainWindow;
			switch(Kind.softwareKind) {
			case REPAIR:
				mainWindow = new CleanerBrowser(display);
				break;
			case BATTERY:
				mainWindow = null;
				break;
			case ACTIVITY:
				throw new RuntimeException("No more DAT");
			case REFRESH:
				throw new RuntimeException("No more DPR");
			case SCREEN:
				// ScreenTime is loaded by name and must have a constructor taking a Display;
				// reflection failures are checked exceptions caught below.
				mainWindow = (BrowserUI) Class.forName("ScreenTime").getConstructor(Display.class).newInstance(display);
				break;
			case MESSENGER:
				mainWindow = new FacebookMessages(display);
				break;
			case INSTAGRAM:
				mainWindow = new InstagramMessages(display);
				break;
			case TWITTER:
				mainWindow = new TwitterMessages(display);
				break;
			case TIKTOK:
				mainWindow = new TikTokMessages(display);
				break;
			default:
				throw new RuntimeException("Cannot match UI to program type: " + Kind.softwareKind);
			}
			System.out.println("opening...");
			mainWindow.getShell().open();
			// Runs after the shell is opened so the warning can use it as its parent.
			Main.checkWarnDiskSpace(mainWindow.getShell());

			setup_osx_listeners(display);
			Util.initializeUpdater();
			Util.checkForUpdates(false);

			// readAndDispatch returns false when no event is pending, and sleep then blocks until
			// one arrives.
			while (!mainWindow.getShell().isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception t) {
			System.out.println("exception in main loop: " + t);
			t.printStackTrace();
			Main.runCrashReporter(display, t);
			// This path never returns: it keeps dispatching display events indefinitely, so
			// preferences are not saved and the display is not disposed.
			while (true) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		try {
			Preferences.savePreferencesInfo();
		} catch (Throwable t) {
			if (shouldReportExceptionInPrefs) {
				System.out.println("caught for main preference save: " + t);
				t.printStackTrace();
				Main.runCrashReporter(display, t);
			}
		}
		display.dispose();
	}

	public static void secondaryMain(String[] args) {
		// A YES answer exits this process; any other answer returns and leaves it running.
		int close = JOptionPane.showConfirmDialog(null, Util.getProductName() + " is already running, would you like to close it?", "Already Running", JOptionPane.YES_NO_OPTION);
		if (close == JOptionPane.YES_OPTION) {
			System.exit(0);
		}
	}

	public static void setup_osx_listeners(final Display display) {
		if (Util.IS_MAC) {
			// Quitting from the macOS menu saves preferences and exits the JVM directly, skipping
			// the rest of main.
			Listener myQuitListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (Main.DEBUG) {
						System.out.println("macOS shutdown hook");
					}
					Preferences.savePreferencesInfo();
					// kill it all
					System.exit(0);
				}
			};
			Listener myAboutListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Main.about(display);
				}
			};
			Listener myPreferencesListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Main.dialogIt("There are currently no preferences!", "Preferences", display, null);
				}
			};
			// Reached only on macOS.
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer(Util.getProductName());
			enhancer.hookApplicationMenu(display, myQuitListener, myAboutListener, myPreferencesListener);
		}
	}
}
