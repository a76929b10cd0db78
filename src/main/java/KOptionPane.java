import java.awt.Component;

/**
 * Swing password prompt and "please wait" window. Usable from any thread: it never touches SWT.
 */
public class KOptionPane {

	public KOptionPane() {
	}

	/**
	 * Modal and blocking. Shows a masked field, the texts and a clickable help link. Returns the
	 * password, or null on cancel.
	 */
	public String showPasswordDialog(Component parentOrNull, String header, String prompt, String infoOrNull,
			String cancelTextOrNull, String windowTitle, String helpURL) {
		throw new UnsupportedOperationException("KOptionPane.showPasswordDialog : not yet implemented");
	}

	/**
	 * A non-modal "please wait" window, shown as soon as it is constructed.
	 */
	public static class WaitingDialog {

		public WaitingDialog(String title, String message) {
			throw new UnsupportedOperationException("KOptionPane.WaitingDialog : not yet implemented");
		}

		/**
		 * Closes the window; safe to call from any thread.
		 */
		public void dispose() {
			throw new UnsupportedOperationException("KOptionPane.WaitingDialog.dispose : not yet implemented");
		}
	}
}
