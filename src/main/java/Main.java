/*
 * Starts the desktop application and owns its whole lifetime. main sets up optional file logging,
 * a shutdown hook and VM crash reporting, then constructs Main, whose constructor runs the entire
 * session. The constructor picks a main window and loaders by Kind.softwareKind and shows a
 * loading dialog. It then starts a worker thread that loads backups and hands UI work back through
 * display.asyncExec, while the constructor itself runs the SWT event loop until the main shell
 * closes. Failures funnel into runCrashReporter, which posts a report on every call but shows its
 * window only once and then exits; dialogIt builds the small message and progress dialogs used
 * everywhere, relying on the static icons array.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Main {

    /**
     * The SWT display shared by the constructor's event loop, the worker thread's asyncExec calls
     * and the crash reporter.
     */
    Display display;
    /**
     * Chosen by software kind in the constructor; the worker thread sets it to null after an
     * OutOfMemoryError.
     */
    SplitterI mainWindow;
    /**
     * Window icons for the current kind, loaded once in the constructor and applied to every
     * dialog built by dialogIt; null before that.
     */
    static Image icons[];

    /**
     * Not final: it becomes true at run time when the logging key chord is pressed, after which
     * setup_logfiles redirects output and the many DEBUG checks start printing.
     */
    public static boolean DEBUG = false;
    public static final boolean DEMO_MODE = false;
    public static final boolean REMOVALS_FOR_EL_CAP = true;
    public static final boolean CLEAR_DATA = false;
    public static final boolean SYNC_MOTION = false; 
    public static final boolean DEBUG_APPDIR = false;
    public static final boolean SCAN_BROKEN_ATTACHMENTS = false;
    /**
     * Kept in a field so the listener can remove itself from the display filter after its first
     * match.
     */
    private static Listener keychordListener;

	public static void setup_log_keychord(final Display display) {
		// When logging is already on there is nothing to enable, so no filter is installed.
		if (DEBUG) return;
		// set up a Java "shortcut" to start logging
		keychordListener = new Listener() {
			public void handleEvent(Event event) {
				if (DEBUG) return;
				// Only presses made while both Alt and Control are held count; Ctrl+Alt plus any
				// key enables logging, while Ctrl or Alt alone is ignored.
				boolean alt = (event.stateMask & SWT.ALT) != 0;
				boolean ctrl = (event.stateMask & SWT.CONTROL) != 0;
				if (alt && ctrl) {
					// Removing the filter first makes the chord work once per run, so repeated
					// presses do not reopen the log files or stack up dialogs.
					display.removeFilter(SWT.KeyDown, keychordListener);
					// DEBUG must be true before setup_logfiles runs, because that method does
					// nothing otherwise.
					DEBUG = true;
					setup_logfiles();
					System.out.println("Logging enabled!");
					
					// With no responder the dialog gets a plain OK button, and dialogIt returns
					// without blocking, so the timer below can close it.
					final Shell dialog = dialogIt("Diagnostic logging has been turned on. Two files will be created on your Desktop for you to send to our customer support.", "Diagnostic Logging Enabled", display, null);
					Runnable timer = new Runnable(){

						@Override
						public void run() {
							try {
							// When the timer fires, the user may already have closed the dialog or
							// the display may be gone, so both are checked and any remaining error
							// is swallowed.
							if (!display.isDisposed() && dialog != null && !dialog.isDisposed()){
								dialog.close();
							}
							} catch (Throwable t){
								
							}
						}
					};
					// Runs the close on the UI thread after 5000 ms, that is five seconds.
					display.timerExec(5000, timer);
				}
			}
		};

		// A display filter sees every key press in any window of the application before the
		// widgets do.
		display.addFilter(SWT.KeyDown, keychordListener);
	}
	
    /**
     * Redirects standard output and error to a timestamped log file when DEBUG is on, and has the
     * database layer open its own log beside it; with DEBUG off it does nothing.
     */
    public static void setup_logfiles() {
		// Set up debugging
		if (DEBUG) {
			String output;
			try {
				String debugPrefix = System.getProperty("user.home") + File.separator + "Desktop" + File.separator;
				// Falls back to the application data directory when the home folder has no Desktop
				// folder.
				if(!new File(debugPrefix).exists()){
					// then we can't find the desktop, log to the app dir
					debugPrefix = PDB.getDecipherAppDir() + File.separator;
				}
				output = debugPrefix + "Decipher.log.txt";
				// Autoflush true writes each println through at once, so log lines are not held in
				// a buffer when the process ends.
				PrintStream out = new DatePrintStream(new FileOutputStream(output),
						true);
				System.setOut(out);
				// Both streams share one file, so errors and normal output appear interleaved in
				// the order they happen.
				System.setErr(out);
				PDB.remapOut(debugPrefix + "DecipherDB.log.txt");
			} catch (IOException ioe) {
				// If the file cannot be opened, setOut was never reached, so this still prints to
				// the original console.
				System.out.println(ioe);
				ioe.printStackTrace();
			}
		}
    }
    /**
     * Prints the runtime environment, Java and SWT details, the command line arguments and memory
     * limits; main calls it only when logging is already on at start.
     */
    public static void print_system_information(String[] args) {
		System.out.println("Running on " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + " -- Java version "
				+ System.getProperty("java.version"));
		System.out.println(System.getProperty("java.home"));
		System.out.print("Class path: ");
		System.out.println(System.getProperty("java.class.path"));
		Thread t = Thread.currentThread();
		System.out.println("mainthread: " + t.getName() + " " + t.getId() + " "
				+ t);
		for (String arg : args) {
			System.out.println(arg);
		}
		System.out.println("Total JVM memory upon launch: "
				+ Runtime.getRuntime().totalMemory()
				+ "\nMaximum JVM memory: " + Runtime.getRuntime().maxMemory());
		System.out.println(Util.getVersionString());
		System.out.println("java.library.path: "
				+ System.getProperty("java.library.path"));
		System.out.println("sun.arch.data.model: "
				+ System.getProperty("sun.arch.data.model"));
		System.out.println("swt platform: " + SWT.getPlatform());
		System.out.println("swt version: " + SWT.getVersion());
		System.out.println("Ext dirs: " + System.getProperty("java.ext.dirs"));
		System.out.println("browser version: "
				+ System.getProperty("org.eclipse.swt.browser.IEVersion"));
		// Locale, time zone and the full environment are printed only on platforms other than Mac.
		if (!Util.IS_MAC) {
			System.out.println("Time Zone: " + TimeZone.getDefault());
			System.out.println("Locale: " + Locale.getDefault());
			System.out.println("Time Zone: " + TimeZone.getDefault());
			Map<String, String> env = System.getenv();
			for (Map.Entry<String, String> entry : env.entrySet()) {
				System.out.println(entry.getKey() + " : " + entry.getValue());
			}
		}
    }

	/**
	 * Registers a JVM shutdown hook, which also runs when System.exit is called from the quit
	 * handlers or the crash reporter, so updater cleanup happens on those exit paths too.
	 */
	public static void setup_shutdown_hooks() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Util.updaterShutdownCleanup();
				// When logging is on, flushes both the main log and the database log before the
				// process ends.
				if (DEBUG) {
					System.out.println("Shut down hook");
					System.out.flush();
					PDB.flushOut();
				}
			}
		});
		System.out.println("Shutdown hook attached");
    }

    /**
     * Shell of the loading dialog, published statically once the constructor has shown it.
     */
    public static Shell backupsLoaded = null;
    /**
     * Asks through a Swing dialog, not SWT, whether to exit; Yes exits with status 0 and any other
     * answer returns to the caller.
     */
    public static void secondaryMain(String[] args) {
    	int close = JOptionPane.showConfirmDialog(null, Util.getProductName() + " is already running, would you like to close it?","Already Running", JOptionPane.YES_NO_OPTION);
    	if (close == JOptionPane.YES_OPTION) {
    		System.exit(0);
    	}
    }

 	/**
 	 * Builds the database and backup file filter pair for the current kind. The left side is null
 	 * for kinds with no database, and for the voicemail and default kinds one object serves as
 	 * both sides. A missing data folder is rethrown as is, so the caller can show a specific
 	 * dialog; any other failure is wrapped in RuntimeException.
 	 */
 	private static Pair<PDB, BackupFileFilter> loadLoaders(
 			Display display) throws CrashReporter.DataFolderMissingException {
		try {
			switch (Kind.softwareKind) {
			case VOICEMAIL:
				PDBVM pdbvm = new PDBVM();
				return Pair.of(pdbvm, pdbvm);
			case TMATTACH:
			case SCAVENGER:
			case ADDRESSBOOK:
				ScavengerFileFilter sff = new ScavengerFileFilter();
				return Pair.of((PDB) null, sff);
			case WHATSAPP:
				return Pair.of((PDB) null, new DecipherChatFileFilter());
			case PLTOOL:
				return Pair.of((PDB) null, new PowerlogFileFilter());
			default:
				PDB pdb = new PDB();
				return Pair.of(pdb, pdb);
			}

		} catch (Throwable t) {
			// Catching Throwable would otherwise wrap this checked exception and hide it from the
			// caller's dedicated handler.
			if (t instanceof CrashReporter.DataFolderMissingException) {
				throw (CrashReporter.DataFolderMissingException) t;
			}
			// any other setup failure is rethrown unchecked
			throw new RuntimeException(t);
		}

    }

    /**
     * Logging is set up first so everything printed afterwards goes to the log file, then the
     * shutdown hook; the constructor returns only when the session ends.
     */
    public static void main(final String args[]) {
		setup_logfiles();
		if (DEBUG) {
			print_system_information(args);
		}

		setup_shutdown_hooks();
		try {
			// A failure while reporting earlier VM crashes must not stop start-up, so it is
			// ignored.
			CrashReporter.reportVMCrashes();
		} catch (Throwable t) {
		}

		// Start creating the display
		try {
			new Main();
		} catch (Throwable t) {
    	  System.out.println("crash during main construction " +t);
    	  t.printStackTrace();
    	  // Display.getDefault is called again because construction may have failed before the
    	  // display field was set.
    	  runCrashReporter(Display.getDefault(), t);
		}
    }

    /**
     * Runs the full session on the calling thread, which becomes the SWT UI thread. It builds the
     * main window and starts the worker thread that loads backups. It then dispatches events until
     * the main shell is disposed, saves preferences and disposes the display.
     */
    public Main() {
    	try {
    		display = Display.getDefault();
    		if(!DEBUG){
    			setup_log_keychord(display);
    		}
    	} catch (java.lang.UnsatisfiedLinkError swtLibError){
    		// the SWT native libs aren't present
    		// just report that and exit
    		System.out.println("unsatisfied link error: ");
    		swtLibError.printStackTrace();
    		// Without native libraries no SWT dialog can be shown, so the report is posted
    		// directly and the process exits.
    		Util.postCrashReport(CrashReporter.formatError(swtLibError, CrashReporter.getErrorKind(swtLibError)).toString());
			System.exit(0);
    	}
	    // Loaded before any dialog is built, since dialogIt applies these icons; an unknown kind
	    // throws here, outside the try below, and reaches main's catch.
	    icons = getIcons(display);

        // Set up the proxy from preferences, if any
		Registration.setupProxyFromPreferences();

		try {
			switch (Kind.softwareKind) {
				case VOICEMAIL:
					mainWindow = new SplitterVM(display);
					break;
				case TMATTACH:
				case ADDRESSBOOK:
					// These kinds have no main window; the exception is caught by the catch at the
					// end of this try, which runs the crash reporter.
					throw new RuntimeException(
							"Should not be making ADDRESSBOOK or TMATTACH");
				case TEXTMESSAGE:
					mainWindow = new Splitter(display);
					break;
				case SCAVENGER:
					mainWindow = new ScavengerUI(display);
					break;
				case WHATSAPP:
					mainWindow = new DecipherChatUI(display);
					break;
				case PLTOOL :
					mainWindow = new BatteryUI(display);
					break;
				// Kinds with no case here leave mainWindow null.
				default:
					break;
			}

			if (DEBUG) {
				System.out.println("Main thread is: " + Thread.currentThread().getId());
			}
			final LoadingDialog loadedBackups = new LoadingDialog(display);
			loadedBackups.show();
			// The warning box is created with the loading dialog's shell as its parent.
			checkWarnDiskSpace(loadedBackups.myWindow);
			backupsLoaded = loadedBackups.myWindow;
			final BackupLoader loader = new BackupLoader(loadedBackups);
			final Shell shell = mainWindow.getShell();
			setup_osx_listeners(display, mainWindow);
			// The slow loading runs on this thread so the UI thread stays free to dispatch events;
			// work that must run on the UI thread is queued through display.asyncExec.
			Thread workThread = new Thread(new Runnable() {
				public void run() {
					boolean loadedLib = false;
	                try {
		                if (DEBUG) System.out.println("main run starting in thread: " + Thread.currentThread());
		                loadedBackups.setStatusLabel("Initializing databases and backup readers...");
	            		// Progress advances in steps of 3; the four calls in this method add 12
	            		// before jumpToDone.
	            		loadedBackups.appendProgress(3);
	            		Pair<PDB, BackupFileFilter> pdbBFF = loadLoaders(display);
		                loadedBackups.appendProgress(3);
		                PDB pdb = pdbBFF.getLeft();
		                BackupFileFilter fileFilter = pdbBFF.getRight();

		                // When runCrashReporter shows its window, it blocks this thread through
		                // syncExec until that window's loop ends in System.exit.
		                if(fileFilter == null){
		                	runCrashReporter(display, new Exception("Unexpected null file filter"));
		                }
		                loader.loadBackups(fileFilter);
		                loadedLib = true;
		                if (pdb != null) {
		                	mainWindow.updateWithPDB(pdb);
		                }
		                mainWindow.updateWithDeviceInfo(fileFilter);
						loadedBackups.appendProgress(3);

						loadedBackups.appendProgress(3);
	                    // asyncExec on a disposed display throws, so the thread stops here
	                    // instead.
	                    if(display.isDisposed()) return;
	   					// Queued before the show request below, and asyncExec runnables run in the
	   					// order posted, so the data is refreshed before the window appears.
	   					display.asyncExec(new Runnable() {
	   						public void run() {
			                try {
			                	mainWindow.refreshAllFromPDB();
			                    } catch(Exception e){
			                    	// Rethrown unchecked, so the failure escapes readAndDispatch
			                    	// into the constructor's outer catch, which runs the crash
			                    	// reporter.
			                    	throw new RuntimeException(e);
			                    }
	   						}
	   					});
			            loadedBackups.appendText("Finished importing backups into " + Util.getVersionString() + ".");
			            loadedBackups.jumpToDone();

			            // Temporary files are cleared only after the import has finished.
			            PDB.cleanTempFiles();
		                if(display.isDisposed()) return;
			            display.asyncExec(new Runnable() {
		                    public void run() {
								try {
			                    mainWindow.show();
								shell.forceActive();
			                    // The updater is started only once the main window has been shown.
			                    Util.initializeUpdater();
			                    BackupLoader.dialogMojavePermissions(mainWindow.getShell());
								} catch (Throwable t){
				                   runCrashReporter(display, t);
				                }
			                }
			            });
	                } catch(CrashReporter.DataFolderMissingException t) {
	                	display.asyncExec(new Runnable() {
		                    public void run() {
		                    	// Only an OK button is shown. dialogIt's OK handler closes the
		                    	// dialog and then calls buttonPressed, which exits with status 1;
		                    	// getShouldCloseDialog is read only for a help button.
		                    	Main.dialogIt(t.getMessage(), "External/Network Drive Not Available",
		                    			display, new MessageDialogs.DialogResponder() {
		        					@Override
		        					public void buttonPressed() {
		        						System.exit(1);
		        					}
		        					@Override
		        					public String getButtonTitle() {
		        						return "OK";
		        					}
		        					@Override
		        					public boolean getShouldCloseDialog() {
		        						return false;
		        					}
		        				}, null);
		                    }});
	                } catch (Throwable t) {
	                    if (t instanceof OutOfMemoryError) {
	                    	// Drops this reference to the main window so its memory can be
	                    	// reclaimed before the crash reporter builds its own window.
	                    	mainWindow = null;
	                    	if (DEBUG) System.out.println("JVM upon crash: " + Runtime.getRuntime().totalMemory());
	                    }
	                    runCrashReporter(display, t);
	                }
            }});
            workThread.start();

            // Standard SWT loop: dispatch pending events and sleep when there are none, until the
            // main window or the display is gone.
            while (!shell.isDisposed() && !display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
            }

            if (DEBUG) { System.out.println("Main loop done"); }
        }
        catch (Throwable t) {
            t.printStackTrace();
            runCrashReporter(display, t);
            while (!display.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        //Save preferences here
		try {
    		// Preferences are saved after the event loop ends, whether it ended normally or
    		// through the catch above.
    		Preferences.savePreferencesInfo();
		} catch(Throwable t) {
			System.out.println("caught for main preference save: " + t);
			t.printStackTrace();
			runCrashReporter(display, t);
		}

		// The display may already have been disposed during the session, so it is disposed only if
		// still live.
		if (!display.isDisposed()) {
			display.dispose();
		}
    }
	
	/**
	 * Set on the first call, so later failures only post a report and never open a second reporter
	 * window.
	 */
	static boolean reporterAlreadyRun = false;
	 
	/**
	 * Posts a crash report on every call, then, the first time only, shows the crash reporter
	 * window on the UI thread and exits when it closes. syncExec makes a worker thread wait until
	 * the reporter finishes; on the UI thread it runs directly. With a null or disposed display,
	 * only the report is posted.
	 */
	public static void runCrashReporter(Display display, Throwable t){
		final Thread crashReportSubmission = Util.postCrashReport(CrashReporter.formatError(t, CrashReporter.getErrorKind(t)).toString());
		if(reporterAlreadyRun){
			return;
		}
		reporterAlreadyRun = true;
		if(DEBUG){
			System.out.println("Crash reporter");
			t.printStackTrace();
		}
		if(display != null && !display.isDisposed()){
			final Display theDisplay = display;
			Runnable r = new Runnable(){

				@Override
				public void run() {
					CrashReporter cr = new CrashReporter(theDisplay,t);
					cr.show();
					Shell newShell = cr.getShell();
					// A nested event loop keeps the reporter window responsive, including when
					// this runs inside the constructor's own loop.
					while(!newShell.isDisposed() && !theDisplay.isDisposed()){
						try {
							if (!theDisplay.readAndDispatch()) {
								theDisplay.sleep();
							}
						} catch (Throwable thr){
							// If dispatching fails and there is no submission thread, the loop
							// keeps going. Otherwise it waits for the report submission thread to
							// finish and leaves the loop.
							if(crashReportSubmission == null) {
								continue;
							}
							try {
								crashReportSubmission.join();
							} catch (InterruptedException e) {
								// okay to close
							}
							break;
						}
					}
					// Every way out of the loop ends the process with status 0.
					System.exit(0);
				}	
			};
			theDisplay.syncExec(r);
		} else {
			if (DEBUG){
				System.out.println("no crash reporter, display is disposed");
			}
		}
	}
    /**
     * On Mac only, hooks the application menu's Quit, About and Preferences items. Quit saves
     * preferences itself because System.exit skips the save that follows the constructor's event
     * loop.
     */
    public static void setup_osx_listeners(final Display display, final SplitterI mainWindow) {
    	if (Util.IS_MAC) {
    		Listener myQuitListener = new Listener() {
    			@Override
    			public void handleEvent(Event event) {
    				if (DEBUG) System.out.println("macOS shutdown hook");
            		Preferences.savePreferencesInfo();
    				System.exit(0);
    			}};
    		Listener  myAboutListener = new Listener() {
    			@Override
    			public void handleEvent(Event event) {
    				about(display);
    			}};
    		Listener  myPreferencesListener = new Listener() {
    			@Override
    			public void handleEvent(Event event) {
    				preferences(display, mainWindow);
    			}};
    		CocoaUIEnhancer enhancer = new CocoaUIEnhancer(Util.getProductName());
    		enhancer.hookApplicationMenu(display, myQuitListener, myAboutListener, myPreferencesListener);
    	}
    }
    /**
     * System.exit never returns, so the return value is never delivered.
     */
    public boolean quit() {
        System.exit(0);
        return true;
    }

    /**
     * Falls back to a notice dialog when there is no main window or the window did not show a
     * preferences dialog of its own.
     */
    public static void preferences(Display display, SplitterI mainWindow) {
    	// Show a dialog with SplitterI's triggerPreferences
    	// triggerPreferences is responsible for raising a dialog box
    	// and returns whether it showed one

    	boolean didPref = false;
    	if (mainWindow != null) {
    		didPref = mainWindow.triggerPreferences();
    	}
    	if (!didPref) {
    		dialogIt("There are currently no preferences!", "Preferences", display, null);
    	}
    }

    /**
     * Returns the first direct ProgressBar child of a shell, such as the one dialogIt adds when
     * loading is true, or null if there is none.
     */
    public static ProgressBar fetchPBFromLoading(Shell loading) {
    	Control[] children = loading.getChildren();
    	for (int i=0;i<children.length;i++) {
    		if (children[i] instanceof ProgressBar) {
    			return (ProgressBar)children[i];
    		}
    	}
    	return null;
    }

    /**
     * Returns the first direct Label child with non-empty text. In dialogIt's layout the separator
     * label has no text and the icon label has only an image, so the message label is the one
     * found; returns null when no label has text.
     */
    public static Label fetchTextFromLoading(Shell loading) {
    	Control[] children = loading.getChildren();
    	for (int i=0;i<children.length;i++) {
    		if (children[i] instanceof Label) {
    			Label label = (Label)children[i];
    			if (label.getText() != null && label.getText().length() > 0) {
    				return label;
    			}
    		}
    	}
    	return null;
    }

    /**
     * The dialogIt overloads fill in defaults and all reach the full version below: no responder
     * means an OK button, and the other defaults are loading false, size hints 0, no help button
     * and PRIMARY_MODAL.
     */
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, Shell parent) {
    	return dialogIt(msgtext, title, theDisplay, null, parent);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr, Shell parent) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, false, false);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder okResponder,
    		MessageDialogs.DialogResponder helpResponder, Shell parent) {
    	return dialogIt(msgtext, title, theDisplay, okResponder, parent, false, false, 0, 0, helpResponder);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr,
    		Shell parent, boolean loading, boolean indeterminateLoading, boolean APPMODAL) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, 0, 0, APPMODAL);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr, Shell parent, boolean loading, boolean indeterminateLoading) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, 0, 0);
    }
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr,
    		Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint, boolean APPMODAL) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, widthHint, heightHint, null, APPMODAL);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr,
    		Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, widthHint, heightHint, null);
    }
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr,
    		Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint, MessageDialogs.DialogResponder helpButton) {
    	return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, widthHint, heightHint, helpButton, false);
    }

    /**
     * Builds and opens a dialog without waiting for it to close, and returns its shell; the
     * caller's event loop runs it. The message sits beside the product icon, above either a
     * progress bar when loading or a button row with OK and an optional help button.
     */
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, MessageDialogs.DialogResponder dr,
    		Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint,
    		MessageDialogs.DialogResponder helpButton, boolean APPMODAL) {
            
            // Either a display or a parent must be given; when both are null, parent.getDisplay
            // throws NullPointerException.
            if (theDisplay == null)
                theDisplay = parent.getDisplay();
            if(theDisplay == null){
                System.out.println("display is null! " + parent);
                throw new RuntimeException("theDisplay is still null! parent:" + parent);
            }
    	// The default size is 450 wide by 200 high on Mac and 250 high elsewhere, placed relative
    	// to the parent.
    	Rectangle clientConstraints = Util.calculateWindowLocation(parent, theDisplay, 450, Util.IS_MAC ? 200 : 250);
    	// APPMODAL blocks input to every window of the application; otherwise only the parent is
    	// blocked.
    	int modalStyle = APPMODAL ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL;
    	final Shell prefWindow;
        if (parent == null){
            prefWindow = new Shell(theDisplay, SWT.TITLE | SWT.BORDER | modalStyle);
        } else {
    		prefWindow = new Shell(parent, SWT.TITLE | SWT.BORDER | modalStyle);
    	}
        prefWindow.setText(title);
        prefWindow.setSize(clientConstraints.width, clientConstraints.height);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        prefWindow.setLayout(gridLayout);
        prefWindow.setImages(icons);

        int justification = SWT.LEFT;
    	// An empty label spanning both columns forms the top row.
    	Label separator = new Label(prefWindow, SWT.NONE);
    	GridData gridData = new GridData();
    	gridData.horizontalSpan = 2;
    	separator.setLayoutData(gridData);

    	// The icon sits in column one and the message in column two, each spanning two rows.
    	Label label = new Label(prefWindow, SWT.NONE);
    	label.setImage(Util.loadImage(theDisplay, getDialogIcon()));
    	gridData = new GridData();
    	gridData.verticalAlignment = GridData.BEGINNING;
    	gridData.grabExcessVerticalSpace = true;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = GridData.CENTER;
    	gridData.horizontalSpan = 1;
    	gridData.verticalSpan = 2;
    	label.setLayoutData(gridData);
    	Label text = new Label(prefWindow, SWT.WRAP | justification);
    	text.setText(msgtext);
        // The body font is created once and kept in a shared static field for all later dialogs,
        // so it must not be disposed with any single dialog; it is 14 points on Mac and 12
        // elsewhere.
        if(MessageDialogs.dialogBodyFont == null){
            if (Util.IS_MAC) {
                Font initialFont = text.getFont();
                FontData[] fontData = initialFont.getFontData();
                for (int i = 0; i < fontData.length; ++i) {
                    fontData[i].setHeight(14);
                }
                MessageDialogs.dialogBodyFont = new Font(theDisplay, fontData);
            } else {
                Font initialFont = text.getFont();
                FontData[] fontData = initialFont.getFontData();
                for (int i = 0; i < fontData.length; ++i) {
                    fontData[i].setHeight(12);
                }
                MessageDialogs.dialogBodyFont = new Font(theDisplay, fontData);
            }
        }
        text.setFont(MessageDialogs.dialogBodyFont);
        gridData = new GridData();
       	gridData.verticalAlignment = GridData.BEGINNING;
       	gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
    	gridData.horizontalSpan = 1;
    	gridData.verticalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        // A width hint of 0 leaves the text width to the layout.
        if (widthHint != 0) {
            gridData.widthHint = widthHint;
        }
    	text.setLayoutData(gridData);
		text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        if (loading) {
        	// A loading dialog gets no buttons, so the caller must close it; SWT.INDETERMINATE
        	// animates the bar without a value.
        	ProgressBar pb = new ProgressBar(prefWindow, indeterminateLoading ? SWT.INDETERMINATE : SWT.NONE);
			GridData gridDataPB = new GridData();
            gridDataPB.grabExcessHorizontalSpace = true;
            gridDataPB.horizontalAlignment = GridData.FILL;
    		gridDataPB.horizontalSpan = 2;
    		pb.setLayoutData(gridDataPB);
    		pb.forceFocus();
    	} else {
			Composite buttonsRow = new Composite(prefWindow, SWT.NONE);
			GridData buttonsRowGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			buttonsRowGridData.horizontalSpan = 2;
			buttonsRowGridData.horizontalAlignment = GridData.FILL;
			buttonsRowGridData.grabExcessHorizontalSpace = true;
			buttonsRowGridData.verticalIndent = 10;
			buttonsRow.setLayoutData(buttonsRowGridData);
			// One column for OK alone, and two equal-width columns when a help button is added.
			GridLayout buttonsRowLayout = new GridLayout(helpButton == null ? 1 : 2,
														 true);
			buttonsRow.setLayout( buttonsRowLayout );
    		Button b = new Button(buttonsRow, SWT.PUSH);
    		b.setText((dr != null) ? dr.getButtonTitle() : "OK");
			b.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// OK always closes the window before running its responder, whatever that
						// responder's getShouldCloseDialog returns.
						prefWindow.close();
						if (dr != null) {
							dr.buttonPressed();
						}
					}
				});
			b.setFocus();
			GridData gridDataB = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridDataB.horizontalSpan = 1;
			gridDataB.minimumWidth = 50;
			b.setLayoutData(gridDataB);
			if (helpButton != null) {
				Button cancel = new Button(buttonsRow, SWT.PUSH);
				cancel.setText(helpButton.getButtonTitle());
				cancel.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Unlike OK, the help button closes the window only when its responder
							// asks, so its action can run while the message stays open.
							if(helpButton.getShouldCloseDialog()){
								prefWindow.close();
							}
							helpButton.buttonPressed();
						}
					});
				GridData gridDataH = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				gridDataH.horizontalSpan = 1;
				gridDataH.minimumWidth = 50;
				cancel.setLayoutData(gridDataH);
			}
        }
		// pack lays out the children, then the explicit size replaces the packed size. With
		// widthHint 0 the default 450 by 200 or 250 is used; otherwise widthHint by heightHint is
		// used as given.
		prefWindow.pack();
        if (widthHint == 0) {
            prefWindow.setSize(clientConstraints.width, clientConstraints.height);
        } else {
            prefWindow.setSize(widthHint, heightHint);
        }
    	prefWindow.setLocation(clientConstraints.x, clientConstraints.y);
    	// An SWTException from open is printed, and the shell is still returned.
    	try {
        	prefWindow.open();
        } catch (SWTException swte) {
        	System.out.println(swte);
        	swte.printStackTrace();
        }
        if (DEBUG) {
        	System.out.println("finished with window" + prefWindow);
        }
    	return prefWindow;
    }
    
    /**
     * Maps the current kind to its dialog icon resource path; a kind with no entry throws, which
     * makes every dialogIt call fail.
     */
    public static String getDialogIcon() {
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			return "res/dialog_icon.png";
		case VOICEMAIL:
			return "res/dialog_icon_vm.png";
		case SCAVENGER:
			return "res/dialog_icon_bb.png";
		case ADDRESSBOOK:
			return "res/dialog_icon_cb.png";
		case TMATTACH:
			return "res/dialog_icon.png";
		case WHATSAPP:
			return "res/dialog_icon_wa.png";
		case REPAIR:
		case BATTERY:
			return "res/dialog_icon_br.png";
		case CLEANER:
			return "res/dialog_icon_pr.png";
		case ACTIVITY:
			return "res/dialog_icon_at.png";
		case REFRESH:
			return "res/dialog_icon_pr.png";
		case SCREEN:
		case PLTOOL:
		case ICLOUD:
			return "res/dialog_icon_st.png";
		case MESSENGER:
			return "res/dialog_icon_me.png";
		case INSTAGRAM:
			return "res/dialog_icon_ig.png";
		case TWITTER:
			return "res/dialog_icon_te.png";
		case TIKTOK:
			return "res/dialog_icon_tt.png";
		default:
			throw new RuntimeException("Missing dialog icon for " + Kind.softwareKind);
		}
    }

    public static void about(Display display) {
		StringBuilder sb = new StringBuilder(150);
		sb.append(Util.getVersionString());
		sb.append("\nCopyright ");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		sb.append("" + year);
		sb.append(" Example Vendor Inc.\nhttps://vendor.example\ninfo@vendor.example");
    	String text = sb.toString();
    	sb = null;
    	dialogIt(text, "About", display, null);
    }
    /**
     * For text message kinds only, and only when a database file exists, it first copies the
     * database to a backup file in the app directory. It then writes the current time in
     * milliseconds to a marker file and runs the database cleanup. The marker is written before
     * the cleanup, and any failure in these steps is swallowed.
     */
    public void nastyDBCleanup40Runner(LoadingDialog loadedBackups, PDB pdb) {
    	switch (Kind.softwareKind) {
    	case TEXTMESSAGE:
            try {
            	File file = new File(PDB.decipherAppDir + File.separator + "cleanupdtm.dat");
            	File dbFile = PDB.dbFile();
    			if (dbFile.exists()) {
    				loadedBackups.appendText("Updating database... this will only happen once.");
    		    		// extra backup here
    		       	PDB.copyFile(dbFile, new File(PDB.decipherAppDir + File.separator + "db_backup.sqlite"));
    		       	loadedBackups.appendText("Wrote db backup file.");
    		       	PrintWriter pw = new PrintWriter(file);
    		       	Date now = new Date();
    		       	pw.println(""+now.getTime());
    		       	pw.close();
    		       	pdb.nastyDBCleanup40();
    	       	}
    		} catch (Throwable t) {
    			// failures here are ignored
    		}
    	default:
    		break;
    	}
    }
	/**
	 * Returns the window icon set for the current kind: five sizes for the text message kinds,
	 * three for the others; kinds with no case throw.
	 */
	public static Image[] getIcons(Display theDisplay) {
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			return new Image[] { Util.loadImage(theDisplay, "res/vm_icon16.png"),
								 Util.loadImage(theDisplay, "res/vm_icon32.png"),
								 Util.loadImage(theDisplay, "res/vm_icon128.png")
			};
		case TMATTACH:
		case TEXTMESSAGE:
			return new Image[] { Util.loadImage(theDisplay, "res/icon16.png"),
					 Util.loadImage(theDisplay, "res/icon24.png"),
								 Util.loadImage(theDisplay, "res/icon32.png"),
								 Util.loadImage(theDisplay, "res/icon64.png"),
								 Util.loadImage(theDisplay, "res/icon128.png")
			};
		case SCAVENGER:
			return new Image[] { Util.loadImage(theDisplay, "res/bb_icon16.png"),
								 Util.loadImage(theDisplay, "res/bb_icon32.png"),
								 Util.loadImage(theDisplay, "res/bb_icon128.png")
			};
		case ADDRESSBOOK:
			return new Image[] { Util.loadImage(theDisplay, "res/cb_icon16.png"),
								 Util.loadImage(theDisplay, "res/cb_icon32.png"),
								 Util.loadImage(theDisplay, "res/cb_icon128.png")
			};
		case WHATSAPP:
			return new Image[] { Util.loadImage(theDisplay, "res/wa_icon16.png"),
								 Util.loadImage(theDisplay, "res/wa_icon32.png"),
								 Util.loadImage(theDisplay, "res/wa_icon128.png")
			};
		case PLTOOL:
		case ICLOUD:
		case SCREEN:
			return new Image[] { Util.loadImage(theDisplay, "res/pv_icon16.png"),
								 Util.loadImage(theDisplay, "res/pv_icon32.png"),
								 Util.loadImage(theDisplay, "res/pv_icon128.png")
			};

		case REPAIR:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
				Util.loadImage(theDisplay, "res/br_icon32.png"),
				Util.loadImage(theDisplay, "res/br_icon128.png")
			};
		case ACTIVITY:
			return new Image[] { Util.loadImage(theDisplay, "res/at_icon16.png"),
				Util.loadImage(theDisplay, "res/at_icon32.png"),
				Util.loadImage(theDisplay, "res/at_icon128.png")
			};
		case REFRESH:
			return new Image[] { Util.loadImage(theDisplay, "res/pr_icon16.png"),
				Util.loadImage(theDisplay, "res/pr_icon32.png"),
				Util.loadImage(theDisplay, "res/pr_icon128.png")
			};
		case MESSENGER:
			return new Image[] { Util.loadImage(theDisplay, "res/me_icon16.png"),
				Util.loadImage(theDisplay, "res/me_icon32.png"),
				Util.loadImage(theDisplay, "res/me_icon128.png")
			};
		case INSTAGRAM:
			return new Image[] { Util.loadImage(theDisplay, "res/ig_icon16.png"),
				Util.loadImage(theDisplay, "res/ig_icon32.png"),
				Util.loadImage(theDisplay, "res/ig_icon128.png")
			};
		case TWITTER:
			return new Image[] { Util.loadImage(theDisplay, "res/te_icon16.png"),
				Util.loadImage(theDisplay, "res/te_icon32.png"),
				Util.loadImage(theDisplay, "res/te_icon128.png")
			};
		case TIKTOK:
			return new Image[] { Util.loadImage(theDisplay, "res/tt_icon16.png"),
				Util.loadImage(theDisplay, "res/tt_icon32.png"),
				Util.loadImage(theDisplay, "res/tt_icon128.png")
			};
		case BATTERY:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
				Util.loadImage(theDisplay, "res/br_icon32.png"),
				Util.loadImage(theDisplay, "res/br_icon128.png")
			};
		default:
			throw new RuntimeException("No icons for program!");
		}
	}
	/**
	 * Warns when the application directory's capacity is below 1024*1024*1024 bytes, that is
	 * 1,073,741,824. A negative capacity skips the check. A value of 500,000,000 would warn, while
	 * 2,000,000,000 would not.
	 */
	public static void checkWarnDiskSpace(Shell parent) {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		long capacity = Util.getAppDirCapacity();
		if (capacity < 0) {
			return;
		}
		// The product is 2^30 and fits in an int.
		if (capacity < (1024*1024*1024) && !parent.isDisposed()) {
			MessageBox mb = new MessageBox(parent, SWT.ICON_WARNING);
			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				mb.setMessage(res.getString("DISK_SPACE_WARNING_DTM"));
				break;
			default:
				mb.setMessage(res.getString("DISK_SPACE_WARNING"));
				break;
			}
			if (!parent.isDisposed()) {
				mb.open();
			}
		}
	}
    /**
     * Prefixes each line written through println(String) with the current Date.toString() in
     * brackets; the other print and println overloads are not overridden and stay unprefixed.
     */
    public static class DatePrintStream extends PrintStream {
        public DatePrintStream(OutputStream out, boolean autoflush) {
            super(out, autoflush);
        }
        public void println(String string) {
            Date date = new Date();
            super.println("[" + date.toString() + "] " + string);
        }
    }

}
