/*
 * Parses Manifest.plist with PropertyListParser and returns its top-level dictionary; parse errors
 * reach the caller as exceptions.
 */
import java.io.File;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Reads Manifest.plist.
 */
public class ManifestPLReader {

	/**
	 * Parses Manifest.plist, binary or XML, and returns the root dictionary, or null when the root
	 * is not a dictionary.
	 */
	public static NSDictionary parseManifest(File manifestPlist) throws Exception {
		NSObject root = PropertyListParser.parse(manifestPlist);
		if (root instanceof NSDictionary) {
			return (NSDictionary) root;
		}
		return null;
	}
}
