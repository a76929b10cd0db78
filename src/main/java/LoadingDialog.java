/*
 * Shows loading progress in an SWT window with a status line, a device line, a progress bar and a
 * growing log, and refuses to close until setClosable has run. The constructor builds the window
 * and registers itself in theLoadingDialog, so the static methods can reach it without a
 * reference. Every update goes through inUI, which queues the work with asyncExec and skips it
 * once the window or display is gone. Progress and its maximum are changed only inside those
 * queued runnables, so they apply in the order they were posted.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The start-up progress and log window shown while backups are read. The newest instance is "the"
 * dialog that the static members act on. Every member is called from the loader thread, so each
 * posts its work to the UI thread with asyncExec and does nothing once the window is disposed.
 */
public class LoadingDialog {

	/**
	 * volatile so a loader thread sees the instance stored by the constructor; each new
	 * construction replaces it.
	 */
	private static volatile LoadingDialog theLoadingDialog = null;

	/**
	 * Minimum time between two UI updates of setStatusAndAppendPiggybackProgress.
	 */
	private static final long PIGGYBACK_INTERVAL_MS = 150;
	/**
	 * Read and written only inside the block synchronized on LoadingDialog.class.
	 */
	private static long lastPiggybackUpdate = 0;

	public Shell myWindow;

	private final Display myDisplay;
	private final Label statusLabel;
	private final Label deviceLabel;
	private final ProgressBar progressBar;
	private final Text logText;
	private final Button closeButton;

	// Only touched on the UI thread
	private boolean closable = false;
	private int progress = 0;
	private int maxProgress = 100;

	public LoadingDialog(Display display) {
		myDisplay = display;
		myWindow = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		myWindow.setText(Util.getVersionString());
		if (Main.icons != null) {
			myWindow.setImages(Main.icons);
		}
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 12;
		layout.marginHeight = 12;
		myWindow.setLayout(layout);

		statusLabel = new Label(myWindow, SWT.LEFT);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deviceLabel = new Label(myWindow, SWT.LEFT);
		deviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		progressBar = new ProgressBar(myWindow, SWT.HORIZONTAL | SWT.SMOOTH);
		progressBar.setMinimum(0);
		progressBar.setMaximum(maxProgress);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		logText = new Text(myWindow, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData logData = new GridData(SWT.FILL, SWT.FILL, true, true);
		logData.heightHint = 220;
		logText.setLayoutData(logData);

		closeButton = new Button(myWindow, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.setEnabled(false);
		closeButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				myWindow.close();
			}
		});

		// The window stays until loading is finished
		myWindow.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				// Both the close box and the Close button end up here; the close is refused until
				// setClosable has run.
				e.doit = closable;
			}
		});

		myWindow.setBounds(Util.calculateWindowLocation(null, display, 620, 420));
		theLoadingDialog = this;
	}

	public void show() {
		myWindow.open();
	}

	/**
	 * Runs r on the UI thread if the window is still there.
	 */
	private void inUI(final Runnable r) {
		// The early check avoids posting to a dead display; the check inside run covers a window
		// that was closed between posting and running.
		if (myDisplay.isDisposed() || myWindow.isDisposed()) {
			return;
		}
		try {
			myDisplay.asyncExec(new Runnable() {
				public void run() {
					if (!myWindow.isDisposed()) {
						r.run();
					}
				}
			});
		} catch (SWTException e) {
			// The display can be disposed between the check and asyncExec; that case is swallowed,
			// and any other SWT error is rethrown.
			if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
				throw e;
			}
		}
	}

	private static String escapeMnemonics(String s) {
		// SWT labels treat & as a mnemonic marker, so each literal & is doubled to show as text;
		// null shows as empty.
		return s == null ? "" : s.replace("&", "&&");
	}

	public void appendText(final String text) {
		if (Main.DEBUG) {
			System.out.println("Loading: " + text);
		}
		inUI(new Runnable() {
			public void run() {
				// A null text adds an empty line.
				logText.append((text == null ? "" : text) + Text.DELIMITER);
			}
		});
	}

	public void setClosable() {
		inUI(new Runnable() {
			public void run() {
				closable = true;
				closeButton.setEnabled(true);
			}
		});
	}

	/**
	 * The bar never goes past the maximum: the callers add more steps than they announce.
	 */
	public void setMaxProgress(final int max) {
		inUI(new Runnable() {
			public void run() {
				showMax(max);
			}
		});
	}

	public void jumpToDone() {
		inUI(new Runnable() {
			public void run() {
				progress = maxProgress;
				progressBar.setSelection(progress);
			}
		});
	}

	private void addProgress(final int steps) {
		inUI(new Runnable() {
			public void run() {
				// Computed in long and clamped to the range 0 to maxProgress. With max 100 and
				// progress 95, adding 10 gives 100, and adding -200 gives 0.
				progress = (int) Math.max(0, Math.min((long) maxProgress, (long) progress + steps));
				progressBar.setSelection(progress);
			}
		});
	}

	private void addMaxProgress(final int steps) {
		inUI(new Runnable() {
			public void run() {
				// Adding in long keeps a large step from overflowing before showMax clamps it.
				showMax((long) maxProgress + steps);
			}
		});
	}

	/**
	 * UI thread: the new maximum (at least 1), with the bar clamped to it.
	 */
	private void showMax(long max) {
		// A maximum of 0 or below becomes 1, so the bar always has a range; a value past
		// Integer.MAX_VALUE is capped.
		maxProgress = (int) Math.max(1, Math.min(Integer.MAX_VALUE, max));
		// Lowering the maximum below the current progress pulls the progress down with it.
		progress = Math.min(progress, maxProgress);
		progressBar.setMaximum(maxProgress);
		progressBar.setSelection(progress);
	}

	private void setLabel(final Label label, final String text) {
		inUI(new Runnable() {
			public void run() {
				label.setText(escapeMnemonics(text));
			}
		});
	}

	public static void setStatusLabel(String status) {
		LoadingDialog d = theLoadingDialog;
		if (d != null) {
			d.setLabel(d.statusLabel, status);
		}
	}

	public static void setDeviceLabel(String device) {
		LoadingDialog d = theLoadingDialog;
		if (d != null) {
			d.setLabel(d.deviceLabel, device);
		}
	}

	public static void appendProgress(int steps) {
		LoadingDialog d = theLoadingDialog;
		if (d != null) {
			d.addProgress(steps);
		}
	}

	public static void appendText2(String text) {
		LoadingDialog d = theLoadingDialog;
		if (d != null) {
			d.appendText(text);
		}
	}

	public static void appendMaxProgress(int steps) {
		LoadingDialog d = theLoadingDialog;
		if (d != null) {
			d.addMaxProgress(steps);
		}
	}

	/**
	 * Throttled: returns true (after setting the status and adding pendingSteps) only when enough
	 * time has passed since the last update; otherwise the caller keeps accumulating.
	 */
	public static boolean setStatusAndAppendPiggybackProgress(String status, int pendingSteps) {
		LoadingDialog d = theLoadingDialog;
		if (d == null) {
			return false;
		}
		synchronized (LoadingDialog.class) {
			// The check and the update run under one lock, so when threads arrive together only
			// one gets the slot. With the last update at 1000 ms, a call at 1100 returns false and
			// one at 1150 goes ahead.
			long now = System.currentTimeMillis();
			if (now - lastPiggybackUpdate < PIGGYBACK_INTERVAL_MS) {
				return false;
			}
			lastPiggybackUpdate = now;
		}
		// Runs outside the lock; both changes are only queued onto the UI thread here.
		d.setLabel(d.statusLabel, status);
		d.addProgress(pendingSteps);
		// true tells the caller its pendingSteps were applied and can be reset.
		return true;
	}

	public static LoadingDialog getTheLoadingDialog() {
		return theLoadingDialog;
	}
}
