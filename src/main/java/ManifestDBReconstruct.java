import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A manifest salvaged from a corrupt Manifest.db, keeping the intact Files rows and their
 * per-file keys.
 */
public class ManifestDBReconstruct extends ManifestDB {

	public ManifestDBReconstruct() {
		super();
	}

	/**
	 * Scans the damaged file for intact Files rows and fills the record list, which stays non-null
	 * even when nothing is found.
	 */
	public void reconstruct2(File manifestDb, Keybag keybagOrNull, File backupDir) {
		throw new UnsupportedOperationException("ManifestDBReconstruct.reconstruct2 : not yet implemented");
	}

	/**
	 * Reads forward until the whole pattern has been read and returns true, leaving the stream
	 * just after it; returns false at the end of the stream.
	 */
	public static boolean scanFor(InputStream in, byte[] pattern) throws IOException {
		if (pattern.length == 0) {
			return true;
		}
		// failure table (KMP), so overlapping partial matches are not lost
		int[] fail = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k]) {
				k = fail[k - 1];
			}
			if (pattern[i] == pattern[k]) {
				k++;
			}
			fail[i] = k;
		}
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			byte c = (byte) b;
			while (matched > 0 && c != pattern[matched]) {
				matched = fail[matched - 1];
			}
			if (c == pattern[matched]) {
				matched++;
			}
			if (matched == pattern.length) {
				return true;
			}
		}
		return false;
	}
}
