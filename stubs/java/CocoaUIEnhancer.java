/*
 * STAND-IN: the macOS application-menu hook. A full hook reaches Cocoa directly, which cannot be
 * compiled on other platforms; this stand-in uses only SWT's portable system-menu API
 * (Display.getSystemMenu(), null outside macOS), with no Cocoa classes, so it compiles everywhere.
 * On a non-Mac system it does nothing.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CocoaUIEnhancer {

	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	/**
	 * Wires the Quit, About and Preferences items of the macOS application menu to the listeners.
	 */
	public void hookApplicationMenu(Display d, Listener quit, Listener about, Listener prefs) {
		if (!Util.IS_MAC || d == null || d.isDisposed()) {
			return;
		}
		try {
			Menu systemMenu = d.getSystemMenu();
			if (systemMenu == null) {
				return;
			}
			for (MenuItem item : systemMenu.getItems()) {
				switch (item.getID()) {
				case SWT.ID_QUIT:
					if (quit != null)
						item.addListener(SWT.Selection, quit);
					break;
				case SWT.ID_ABOUT:
					if (about != null) {
						item.addListener(SWT.Selection, about);
						if (appName != null)
							item.setText("About " + appName);
					}
					break;
				case SWT.ID_PREFERENCES:
					if (prefs != null)
						item.addListener(SWT.Selection, prefs);
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			if (Main.DEBUG) {
				System.out.println("Could not hook the application menu: " + t);
			}
		}
	}
}
