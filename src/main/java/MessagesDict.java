import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * TEXTMESSAGE utilities over the product's own message database: the full-text search index,
 * contact-name lookup, the macOS Messages import, video thumbnails and debug counters.
 */
public class MessagesDict {

	/**
	 * Debug: print the number of group and one-to-one chats of each imported sms.db.
	 */
	static boolean COUNT_CHATS = false;

	public static enum FilterDirectionKind {
		BOTH, OUTGOING_ONLY, INCOMING_ONLY
	}

	/**
	 * The search text is not valid full-text query syntax (for example an unbalanced quote).
	 */
	public static class InvalidSearchQueryException extends Exception {
		public InvalidSearchQueryException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * One search hit.
	 */
	public static class SearchResult {
	}

	static void debugGroupChatCount(boolean groupChats, Connection c) {
		throw new UnsupportedOperationException("MessagesDict.debugGroupChatCount : not yet implemented");
	}

	static ArrayList<SearchResult> textSearch(String text, long startMillis, long endMillis, String deviceId,
			List<String> participantPhrases, FilterDirectionKind dir, boolean newestFirst)
			throws InvalidSearchQueryException {
		throw new UnsupportedOperationException("MessagesDict.textSearch : not yet implemented");
	}

	static void dtmReindexSearchTables() {
		throw new UnsupportedOperationException("MessagesDict.dtmReindexSearchTables : not yet implemented");
	}

	static void readMessagesOSX(LoadingDialog d) {
		throw new UnsupportedOperationException("MessagesDict.readMessagesOSX : not yet implemented");
	}

	static void readMessagesMacArchives(LoadingDialog d) {
		throw new UnsupportedOperationException("MessagesDict.readMessagesMacArchives : not yet implemented");
	}

	static String lookupNameForContact(String did, String numberOrHandle, boolean fallBackToNumber) {
		throw new UnsupportedOperationException("MessagesDict.lookupNameForContact : not yet implemented");
	}

	/**
	 * Writes the first frame of the video as an image (the format follows outImage's extension),
	 * through ffmpeg on the PATH. True if an image was written.
	 */
	static boolean generateVideoThumb(String videoPath, File outImage) throws java.io.IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", videoPath,
				"-frames:v", "1", "-update", "1", outImage.getAbsolutePath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return false;
		}
		if (Main.DEBUG)
			System.out.println("ffmpeg thumbnail of " + videoPath + ": exit " + p.exitValue());
		return p.exitValue() == 0 && outImage.length() > 0;
	}
}
