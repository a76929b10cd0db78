/**
 * Progress sink for long summary jobs. Called from worker threads; implementations marshal to
 * the UI themselves.
 */
public interface ProgressCallback {
	/**
	 * Sets the total step count; the summaries here call it before incrementing.
	 */
	void setMax(int max);

	void incrementProgress(int by);

	void resetProgress();
}
