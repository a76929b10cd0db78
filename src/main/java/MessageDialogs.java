/*
 * Builds and runs blocking SWT message dialogs. showPackedModalButtons lays out a wrapping label
 * above one row of equal-width buttons, one per DialogResponder. It sizes the shell to its
 * content, positions it through Util.calculateWindowLocation and spins the event loop until the
 * shell is disposed. dialogBodyFont is shared state that is read here and created elsewhere; a
 * disposed font is ignored.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal button dialogs and the dialog body font shared with Main.dialogIt.
 */
public class MessageDialogs {

	/** Created lazily by Main.dialogIt: 14 pt on Mac, 12 pt elsewhere. */
	public static Font dialogBodyFont = null;

	/**
	 * A button's behaviour: its label, whether clicking closes the dialog, and the action run on
	 * click.
	 */
	public static interface DialogResponder {
		void buttonPressed();

		String getButtonTitle();

		boolean getShouldCloseDialog();
	}

	/** An "OK" button that only closes the dialog. */
	public static final DialogResponder OK_DIALOG_RESPONDER = new DialogResponder() {
		@Override
		public void buttonPressed() {
		}

		@Override
		public String getButtonTitle() {
			return "OK";
		}

		@Override
		public boolean getShouldCloseDialog() {
			return true;
		}
	};

	/**
	 * Shows a modal dialog with the message wrapped to widthHint and one button per responder, and
	 * blocks (nested event loop) until it is closed. Must be called on the UI thread. With
	 * applicationModal false the dialog is modal to its parent only.
	 */
	public static void showPackedModalButtons(String message, String title, Display displayOrNull, Shell parent,
			DialogResponder[] buttons, int widthHint, boolean applicationModal) {
		// A disposed parent is treated like no parent: the dialog gets a top-level shell on the
		// given or default display, with no copied icons.
		boolean haveParent = parent != null && !parent.isDisposed();
		Display display = displayOrNull;
		if (display == null) {
			display = haveParent ? parent.getDisplay() : Display.getDefault();
		}
		int style = SWT.DIALOG_TRIM | (applicationModal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL);
		final Shell dialog = haveParent ? new Shell(parent, style) : new Shell(display, style);
		dialog.setText(title == null ? "" : title);
		if (haveParent && parent.getImages() != null && parent.getImages().length > 0) {
			dialog.setImages(parent.getImages());
		}
		dialog.setLayout(new GridLayout(1, false));

		Label text = new Label(dialog, SWT.WRAP | SWT.LEFT);
		text.setText(message == null ? "" : message);
		if (dialogBodyFont != null && !dialogBodyFont.isDisposed()) {
			text.setFont(dialogBodyFont);
		}
		GridData textData = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
		// A wrapping Label needs a width hint, or pack() would size it to the whole message on one
		// line; a hint of 0 or less falls back to 350 pixels.
		textData.widthHint = widthHint > 0 ? widthHint : 350;
		text.setLayoutData(textData);

		// A null array gives a single OK button; null entries inside an array are skipped.
		DialogResponder[] responders = buttons == null ? new DialogResponder[] { OK_DIALOG_RESPONDER } : buttons;
		Composite buttonRow = new Composite(dialog, SWT.NONE);
		GridLayout rowLayout = new GridLayout(Math.max(1, responders.length), true);
		rowLayout.marginWidth = 0;
		buttonRow.setLayout(rowLayout);
		buttonRow.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
		for (int i = 0; i < responders.length; i++) {
			final DialogResponder responder = responders[i];
			if (responder == null) {
				continue;
			}
			Button b = new Button(buttonRow, SWT.PUSH);
			b.setText(responder.getButtonTitle());
			b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			b.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// The shell is closed before the action runs. The action still runs before
					// this method returns, because the wait loop only checks isDisposed after the
					// event has been handled.
					if (responder.getShouldCloseDialog() && !dialog.isDisposed()) {
						dialog.close();
					}
					responder.buttonPressed();
				}
			});
			// The first button becomes the default for Enter, but only when the first entry is
			// non-null.
			if (i == 0) {
				dialog.setDefaultButton(b);
			}
		}

		// Packing first makes the measured size the one that gets positioned.
		dialog.pack();
		Point size = dialog.getSize();
		Rectangle bounds = Util.calculateWindowLocation(haveParent ? parent : null, display, size.x, size.y);
		dialog.setBounds(bounds);
		dialog.open();
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
