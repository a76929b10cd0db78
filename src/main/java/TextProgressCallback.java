/**
 * A ProgressCallback that also shows a status text.
 */
public interface TextProgressCallback extends ProgressCallback {
	/**
	 * Adds a status-text setter to the inherited ProgressCallback methods.
	 */
	void setText(String text);
}
