/*
 * Holds the record type for a file that replaces a damaged one: the file, its manifest record and
 * an optional keybag.
 */
import java.io.File;

/**
 * REPAIR utilities.
 */
public class RepairUtil {

	/**
	 * A file that replaces a damaged one, possibly taken from another backup.
	 */
	public static class ReplacementFile {
		public File file;
		public MBDB.Record record;
		/**
		 * Null for a plain copy.
		 */
		public Keybag keybag;
	}
}
