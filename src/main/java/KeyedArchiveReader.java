/*
 * Reads NSKeyedArchiver property lists by following references into the flat $objects array.
 * readArchive starts from the root entry of $top, and objectsWithKeys scans $objects for
 * dictionaries that carry given keys. Both return ArchivedObject wrappers that keep the whole
 * $objects array, so their fields are resolved on demand through the same resolve step.
 */
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

/**
 * Reads NSKeyedArchiver plists (binary or XML) and resolves their $objects references.
 */
public class KeyedArchiveReader {

	/**
	 * A decoded archived object.
	 */
	public static class ArchivedObject {
		private final NSDictionary fields;
		/**
		 * Shared by every ArchivedObject from one archive; references inside fields are indices
		 * into this array.
		 */
		private final NSObject[] objects;

		ArchivedObject(NSDictionary fields, NSObject[] objects) {
			this.fields = fields;
			this.objects = objects;
		}

		/**
		 * The string value for the key, or null.
		 */
		public String stringForKey(String key) {
			Object value = resolve(fields.get(key), objects);
			// NSMutableString is archived as an object holding its text under NS.string.
			if (value instanceof ArchivedObject)
				value = resolve(((ArchivedObject) value).fields.get("NS.string"), objects);
			// Any value that is not a string, such as a number, gives null.
			return value instanceof String ? (String) value : null;
		}

		/**
		 * The value for the key, resolved as the root is: an ArchivedObject, a String, a plain Java
		 * value (a number as Integer, Long or Double), or null.
		 */
		public Object objectForKey(String key) {
			return resolve(fields.get(key), objects);
		}
	}

	/**
	 * The archived objects of $objects that have all the keys, in archive order.
	 */
	static List<ArchivedObject> objectsWithKeys(InputStream in, String... keys) throws Exception {
		// The input must be a dictionary with an $objects array; otherwise a runtime exception is
		// thrown.
		NSObject[] objects = ((NSArray) ((NSDictionary) PropertyListParser.parse(in)).objectForKey("$objects")).getArray();
		List<ArchivedObject> found = new ArrayList<ArchivedObject>();
		// Keys are matched as raw dictionary keys, without resolving references; for example,
		// objectsWithKeys(in, "NS.string") finds archived mutable strings.
		for (NSObject o : objects)
			if (o instanceof NSDictionary && ((NSDictionary) o).keySet().containsAll(Arrays.asList(keys)))
				found.add(new ArchivedObject((NSDictionary) o, objects));
		return found;
	}

	/**
	 * The root object of the archive.
	 */
	static Object readArchive(InputStream in) throws Exception {
		NSDictionary archive = (NSDictionary) PropertyListParser.parse(in);
		NSObject[] objects = ((NSArray) archive.objectForKey("$objects")).getArray();
		NSDictionary top = (NSDictionary) archive.objectForKey("$top");
		NSObject root = top.objectForKey("root");
		// Without a root key, the first key of $top is used, in the order the parser reports its
		// keys.
		if (root == null && top.count() > 0)
			root = top.objectForKey(top.allKeys()[0]);
		return resolve(root, objects);
	}

	/**
	 * Follows a reference into $objects: strings come back as String ("$null" as null),
	 * dictionaries as ArchivedObject, anything else as its plain Java value.
	 */
	private static Object resolve(NSObject o, NSObject[] objects) {
		Integer ref = null;
		if (o instanceof UID)
			ref = new BigInteger(1, ((UID) o).getBytes()).intValue();
		else if (o instanceof NSDictionary && ((NSDictionary) o).count() == 1
				&& ((NSDictionary) o).objectForKey("CF$UID") instanceof NSNumber)
			ref = ((NSNumber) ((NSDictionary) o).objectForKey("CF$UID")).intValue(); // XML form
		if (ref != null)
			o = ref < objects.length ? objects[ref] : null;
		if (o == null)
			return null;
		if (o instanceof NSString) {
			String s = ((NSString) o).getContent();
			return "$null".equals(s) ? null : s;
		}
		if (o instanceof NSDictionary)
			return new ArchivedObject((NSDictionary) o, objects);
		// Numbers, data, dates and arrays become their plain Java values through toJavaObject;
		// references inside an array are not resolved.
		return o.toJavaObject();
	}
}
