/*
 * Loads the strings bundle once and caches it in a static field; the method is synchronized, so
 * concurrent first calls read the file only once.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The localized strings bundle: res/strings.properties (UTF-8) from the class path, or from
 * res/ under the working directory.
 */
public class Resources {

	private static final String STRINGS_PATH = "res/strings.properties";

	private static ResourceBundle bundle = null;

	public static synchronized ResourceBundle getLocalizedStringsBundle() {
		if (bundle != null) {
			return bundle;
		}
		InputStream in = null;
		try {
			in = Resources.class.getClassLoader().getResourceAsStream(STRINGS_PATH);
			// The class path wins; the file under the working directory is tried only when no
			// resource is found.
			if (in == null) {
				File f = new File(System.getProperty("user.dir"), STRINGS_PATH);
				if (f.isFile()) {
					in = new FileInputStream(f);
				}
			}
			// Failure is reported as the unchecked MissingResourceException, and nothing is
			// cached, so the next call tries to load the bundle again.
			if (in == null) {
				throw new MissingResourceException("Cannot find " + STRINGS_PATH, Resources.class.getName(), "");
			}
			// Reading through a UTF-8 Reader rather than the raw stream keeps non-Latin text
			// intact, and closing the reader also closes the stream.
			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				bundle = new PropertyResourceBundle(r);
			}
			return bundle;
		} catch (java.io.IOException e) {
			throw new MissingResourceException("Cannot read " + STRINGS_PATH + ": " + e, Resources.class.getName(), "");
		}
	}
}
