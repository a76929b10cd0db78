/**
 * Checked exception raised by the native database library (through ThrowNew) and by the
 * database layers above it.
 */
public class PDBException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDBException(String message) {
		super(message);
	}
}
