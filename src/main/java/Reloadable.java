/**
 * Called after the licence state changed (a code was accepted or the dialog cancelled):
 * re-read the licence state and refresh the UI.
 */
public interface Reloadable {
	/**
	 * Declares no checked exceptions, so implementations handle their own failures.
	 */
	void reload();
}
