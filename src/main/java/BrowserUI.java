/*
 * Builds one 1024×768 window whose only child is an embedded browser, listens to its location,
 * progress and title events, and loads the subclass's first page once the event loop runs. The
 * location and progress callbacks are empty hooks for subclasses to override. Work from other
 * threads goes through inMainThread2, which drops it when the display or any listed widget is
 * disposed and otherwise runs it synchronously on the UI thread.
 */
import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Base window of the embedded-HTML products: one Shell filled by one Browser. The pages under
 * res/ drive the flow; subclasses react to page loads in completed() and to navigation requests
 * in changing(). Worker threads reach the page through mainThreadBrowserExec and inMainThread2.
 */
public abstract class BrowserUI implements LocationListener, ProgressListener
{
	protected Shell myShell;
	protected Browser myBrowser;
	/**
	 * Held separately so inMainThread2 can still reach the display after myShell has been
	 * disposed.
	 */
	private final Display _display;

	public BrowserUI(Display display)
	{
		_display = display;
		myShell = new Shell(display);
		myShell.setLayout(new FillLayout());
		myShell.setSize(1024, 768);
		if(Main.icons != null)
			myShell.setImages(Main.icons);

		myBrowser = new Browser(myShell, SWT.NONE);
		myBrowser.addLocationListener(this);
		myBrowser.addProgressListener(this);
		myBrowser.addTitleListener(new TitleListener() {

			@Override
			public void changed(TitleEvent event) {
				// The title can change while the window is closing, so the shell is checked before
				// its text is set.
				if(event.title != null && !myShell.isDisposed())
					myShell.setText(event.title);
			}
		});

		// Loaded from the event loop, so no subclass callback runs before the subclass
		// constructor (and its field initializers) has finished.
		final String initialURL = getInitialURL();
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				// The window may be closed before the queued load runs.
				if(!myBrowser.isDisposed())
					myBrowser.setUrl(initialURL);
			}
		});
	}

	public Shell getShell()
	{
		return myShell;
	}

	/**
	 * The first page. Called from the constructor, so it must not use subclass fields.
	 */
	public abstract String getInitialURL();

	public void changing(LocationEvent event)
	{
	}

	public void changed(LocationEvent event)
	{
	}

	public void changed(ProgressEvent event)
	{
	}

	public void completed(ProgressEvent event)
	{
	}

	/**
	 * Runs js in the page on the UI thread (see inMainThread2). Does nothing once the browser is
	 * disposed.
	 */
	public void mainThreadBrowserExec(final String js)
	{
		// The browser is the one widget that must be alive; once it is gone the script is dropped
		// without any report.
		inMainThread2(new Runnable() {

			@Override
			public void run() {
				myBrowser.execute(js);
			}
		}, new Composite[] { myBrowser });
	}

	/**
	 * Callers clear the builder right after the call, so its text is taken here.
	 */
	public void mainThreadBrowserExec(StringBuilder js)
	{
		mainThreadBrowserExec(js.toString());
	}

	/**
	 * Runs r on the UI thread (syncExec from a worker thread), but only while every widget in
	 * mustBeAlive exists and is not disposed.
	 */
	public void inMainThread2(final Runnable r, final Composite[] mustBeAlive)
	{
		// The liveness test is repeated inside the Runnable because the widgets can be disposed
		// between the check below and the moment the UI thread runs it.
		Runnable guarded = new Runnable() {

			@Override
			public void run() {
				if(allAlive(mustBeAlive))
					r.run();
			}
		};

		// Checked before waiting as well, so a worker never waits on a window that is gone.
		if(_display.isDisposed() || !allAlive(mustBeAlive))
			return;
		// On the UI thread itself the work runs inline at once.
		if(Display.getCurrent() == _display)
		{
			guarded.run();
			return;
		}
		// Blocks the worker until the UI thread has run guarded, so its effects are visible when
		// this returns.
		_display.syncExec(guarded);
	}

	private static boolean allAlive(Composite[] widgets)
	{
		// A null array means nothing has to be alive; a null entry counts as gone.
		if(widgets == null)
			return true;
		for(Composite c : widgets)
		{
			if(c == null || c.isDisposed())
			{
				if(Main.DEBUG)
					System.out.println("inMainThread2: widget gone, skipping");
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes sure jQuery ($) is present in the page before Java calls into it; the pages normally
	 * load it themselves.
	 */
	protected void ensureJavascript()
	{
		if(myBrowser == null || myBrowser.isDisposed())
			return;
		String jqueryURL = Util.getHTMLResURL("res/lib/jquery.min.js");
		// The URL is escaped for a single-quoted script string, backslashes first so the added
		// quote escapes are not doubled; the script tag is added only when $ is undefined, and it
		// loads asynchronously, so $ is not usable within the same call.
		myBrowser.execute("if (typeof $ === 'undefined') {"
				+ " var s = document.createElement('script');"
				+ " s.src = '" + jqueryURL.replace("\\", "\\\\").replace("'", "\\'") + "';"
				+ " (document.head || document.documentElement).appendChild(s); }");
	}

	/**
	 * Reveals the "my licence" link (element id mylicense) when a licence code is stored.
	 */
	protected void showMyLicenseButton()
	{
		if(myBrowser == null || myBrowser.isDisposed())
			return;
		// Shown only outside the per-device trial; a page without the element is left alone.
		if(!Registration.isPerDeviceTrial())
		{
			myBrowser.execute("var ml = document.getElementById('mylicense');"
					+ " if (ml) { ml.classList.remove('hidden'); ml.style.display = ''; }");
		}
	}

	/**
	 * Tells the user that folder cannot be written, then returns to resPageToReturnTo. May be
	 * called from any thread.
	 */
	protected void showPermissionsErrorDialog(File folder, final String resPageToReturnTo)
	{
		// A null folder is reported with an empty path.
		final String folderPath = (folder == null) ? "" : folder.getAbsolutePath();
		if(Main.DEBUG)
			System.out.println("Cannot write to folder: " + folderPath);

		inMainThread2(new Runnable() {

			@Override
			public void run() {
				MessageBox box = new MessageBox(myShell, SWT.ICON_ERROR | SWT.OK);
				box.setText("Cannot Write to Folder");
				box.setMessage("The folder \"" + folderPath + "\" cannot be written to.\n\n"
						+ "On macOS, allow this program access to the folder in System Settings > Privacy & Security "
						+ "(Files and Folders or Full Disk Access).\n"
						+ "Antivirus software may also be denying access to the folder; allow this program in its settings.\n"
						+ "If the folder or drive is read-only, choose another location.");
				box.open();
				// Checked again because the modal box spins the event loop, during which the
				// window can be closed.
				if(!myBrowser.isDisposed())
					myBrowser.setUrl(Util.getHTMLResURL(resPageToReturnTo));
			}
		}, new Composite[] { myShell, myBrowser });
	}
}
