/*
 * Builds two Swing windows that stay above other windows. One is a modal password prompt that
 * blocks its caller until OK, Cancel, Escape or the close box ends it. The other is a "please
 * wait" window that stays until dispose is called. Both build their widgets through onSwingThread,
 * which runs the work directly on the event dispatch thread and otherwise hands it over and waits.
 * A worker-thread caller therefore gets back a window that is already showing, or the prompt's
 * answer.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Swing password prompt and "please wait" window. Usable from any thread: it never touches SWT.
 */
public class KOptionPane {

	public KOptionPane() {
	}

	/**
	 * Runs r on the Swing thread and waits for it.
	 */
	private static void onSwingThread(Runnable r) {
		// invokeAndWait throws an Error when called from the dispatch thread itself, so that case
		// runs inline.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// Covers interruption and InvocationTargetException, so an exception thrown inside r
			// reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each line of text becomes a label.
	 */
	private static void addLines(JPanel panel, String text) {
		if (text == null) {
			return;
		}
		// split drops trailing empty strings, so "a\nb\n" gives two labels, while an empty text
		// still gives one empty label.
		for (String line : text.split("\n")) {
			JLabel l = new JLabel(line);
			l.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(l);
		}
		panel.add(Box.createVerticalStrut(8));
	}

	/**
	 * Modal and blocking. Shows a masked field, the texts and a clickable help link. Returns the
	 * password, or null on cancel.
	 */
	public String showPasswordDialog(final Component parentOrNull, final String header, final String prompt, final String infoOrNull,
			final String cancelTextOrNull, final String windowTitle, final String helpURL) {
		// A one-element array lets the Runnable hand the password out; it stays null unless OK is
		// pressed.
		final String[] result = new String[1];
		onSwingThread(new Runnable() {
			public void run() {
				Window owner = parentOrNull == null ? null : SwingUtilities.getWindowAncestor(parentOrNull);
				// For an application-modal dialog, setVisible(true) blocks inside run until the
				// dialog is disposed, which is what makes the whole method wait.
				final JDialog dialog = new JDialog(owner, windowTitle, Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

				JPanel texts = new JPanel();
				texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
				texts.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
				JLabel headerLabel = new JLabel(header);
				headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
				headerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
				texts.add(headerLabel);
				texts.add(Box.createVerticalStrut(8));
				addLines(texts, prompt);
				addLines(texts, infoOrNull);

				final JPasswordField field = new JPasswordField(24);
				field.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Capping the maximum size at the preferred size stops BoxLayout from stretching
				// the field to the panel's full width.
				field.setMaximumSize(field.getPreferredSize());
				texts.add(field);
				texts.add(Box.createVerticalStrut(8));
				addLines(texts, cancelTextOrNull);

				if (helpURL != null) {
					JLabel help = new JLabel("<html><a href=\"\">Why am I asked for a password? Forgot it?</a></html>");
					help.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					help.setAlignmentX(Component.LEFT_ALIGNMENT);
					help.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							Util.openURLInBrowser(helpURL);
						}
					});
					texts.add(help);
				}

				JButton ok = new JButton("OK");
				ok.addActionListener(e -> {
					// Set before dispose, because dispose ends the blocking setVisible call and
					// result[0] is read right after.
					result[0] = new String(field.getPassword());
					dialog.dispose();
				});
				JButton cancel = new JButton("Cancel");
				cancel.addActionListener(e -> dialog.dispose());
				// Escape, the close box and Cancel all dispose without setting the result, so all
				// three come back as null.
				dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						JComponent.WHEN_IN_FOCUSED_WINDOW);
				// Pressing Enter anywhere in the dialog triggers OK.
				dialog.getRootPane().setDefaultButton(ok);

				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				buttons.add(cancel);
				buttons.add(ok);

				dialog.getContentPane().add(texts, BorderLayout.CENTER);
				dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
				dialog.pack();
				dialog.setLocationRelativeTo(owner);
				// the SWT windows of the program must not hide it
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
			}
		});
		return result[0];
	}

	/**
	 * A non-modal "please wait" window, shown as soon as it is constructed.
	 */
	public static class WaitingDialog {

		private JDialog dialog;

		public WaitingDialog(final String title, final String message) {
			onSwingThread(new Runnable() {
				public void run() {
					// Ownerless and modeless, so setVisible returns at once and input elsewhere is
					// not blocked.
					dialog = new JDialog((Window) null, title, Dialog.ModalityType.MODELESS);
					// The user cannot close it; only dispose removes it.
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					// The fixed-width div makes a long message wrap instead of widening the
					// window.
					JLabel label = new JLabel("<html><div style=\"width:300px\">" + message + "</div></html>");
					label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
					dialog.getContentPane().add(label);
					dialog.pack();
					dialog.setLocationRelativeTo(null);
					dialog.setAlwaysOnTop(true);
					dialog.setVisible(true);
				}
			});
		}

		/**
		 * Closes the window; safe to call from any thread.
		 */
		public void dispose() {
			// Does not wait. The constructor waited for dialog to be assigned, so it is set by the
			// time this runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.dispose();
				}
			});
		}
	}
}
