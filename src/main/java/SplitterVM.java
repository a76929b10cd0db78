import org.eclipse.swt.widgets.Display;

/**
 * The VOICEMAIL main window. It receives the PDBVM through updateWithPDB.
 */
public class SplitterVM extends Splitter {

	public SplitterVM(Display parent) {
		super(parent);
	}
}
