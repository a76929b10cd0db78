/*
 * Keeps application preferences in one static map that is loaded from a serialized file on first
 * use and written back only by savePreferencesInfo. Every public method is static synchronized on
 * the class, and each one goes through getPrefs, so the file is read at most once and changes made
 * by the setters stay in memory until a save. The file lives in the PDB app directory, or in the
 * user's home when that directory cannot be had.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * Persistent key to value store. Values are Serializable objects and come back with the type they
 * were stored with. The store is a Java-serialized HashMap in the app directory, read on first
 * access and written by savePreferencesInfo(). All members are thread-safe and throw no checked
 * exceptions.
 */
public class Preferences {

	private static final String PREFS_FILE_NAME = "prefs.ser";

	private static HashMap<String, Object> prefs = null;

	/**
	 * Catching Throwable, not Exception, lets an Error raised while PDB loads fall back to
	 * user.home instead of ending the call.
	 */
	private static File prefsFile() {
		String dir = null;
		try {
			dir = PDB.decipherAppDir;
		} catch (Throwable t) {
			// PDB could not initialise (for example its native library is missing).
			if (Main.DEBUG)
				System.out.println("Preferences: app directory unavailable: " + t);
		}
		if (dir == null) {
			dir = System.getProperty("user.home");
		}
		return new File(dir, PREFS_FILE_NAME);
	}

	/**
	 * The map is created before reading, so a missing, unreadable or non-HashMap file leaves an
	 * empty map rather than null, and the file is not read again for the life of the process.
	 */
	@SuppressWarnings("unchecked")
	private static synchronized HashMap<String, Object> getPrefs() {
		if (prefs == null) {
			prefs = new HashMap<String, Object>();
			File f = prefsFile();
			if (f.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					Object o = in.readObject();
					if (o instanceof HashMap) {
						prefs.putAll((HashMap<String, Object>) o);
					}
				} catch (Exception e) {
					System.out.println("Could not read preferences from " + f + ": " + e);
					if (Main.DEBUG)
						e.printStackTrace();
				}
			}
		}
		return prefs;
	}

	/**
	 * containsKey tells a stored null, which can only come from a loaded file, apart from an
	 * absent key; a stored null is returned as null, not as the default.
	 */
	public static synchronized Object getPreferenceItem(String key, Object defaultValue) {
		HashMap<String, Object> p = getPrefs();
		if (!p.containsKey(key)) {
			return defaultValue;
		}
		return p.get(key);
	}

	public static synchronized void setPreferenceItem(String key, Object value) {
		// Null removes the key, so getPreferenceItem afterwards returns the caller's default.
		if (value == null) {
			getPrefs().remove(key);
		} else {
			getPrefs().put(key, value);
		}
	}

	/**
	 * A stored value of any other type, such as the String "true", gives the default and is not
	 * parsed.
	 */
	public static synchronized boolean getBooleanPreferenceItem(String key, boolean defaultValue) {
		Object o = getPrefs().get(key);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return defaultValue;
	}

	public static synchronized void setBooleanPreferenceItem(String key, boolean value) {
		getPrefs().put(key, Boolean.valueOf(value));
	}

	public static synchronized void clearPreferenceItem(String key) {
		getPrefs().remove(key);
	}

	/**
	 * Writes a copy of the map to a .tmp file beside the real one and then moves it over the real
	 * file, so a failed write leaves the old file as it was; on failure the temporary file is
	 * deleted.
	 */
	public static synchronized void savePreferencesInfo() {
		HashMap<String, Object> p = getPrefs();
		File f = prefsFile();
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		try {
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(new HashMap<String, Object>(p));
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (Main.DEBUG)
				System.out.println("Saved preferences to " + f);
		} catch (Exception e) {
			System.out.println("Could not save preferences to " + f + ": " + e);
			if (Main.DEBUG)
				e.printStackTrace();
			tmp.delete();
		}
	}
}
