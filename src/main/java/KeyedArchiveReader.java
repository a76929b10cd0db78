import java.io.InputStream;

/**
 * Reads NSKeyedArchiver plists (binary or XML) and resolves their $objects references.
 */
public class KeyedArchiveReader {

	/**
	 * A decoded archived object.
	 */
	public static class ArchivedObject {
		/**
		 * The string value for the key, or null.
		 */
		public String stringForKey(String key) {
			throw new UnsupportedOperationException("KeyedArchiveReader.ArchivedObject.stringForKey : not yet implemented");
		}
	}

	/**
	 * The root object of the archive.
	 */
	static Object readArchive(InputStream in) {
		throw new UnsupportedOperationException("KeyedArchiveReader.readArchive : not yet implemented");
	}
}
