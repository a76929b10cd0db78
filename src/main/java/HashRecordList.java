/*
 * Groups manifest records into a two-level map, domain to relative path to record, so a whole
 * domain can be listed in manifest order and one file can be found by exact key. The constructor
 * fills the map once, and the two lookup methods only read it.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * An index of manifest records, by domain and then by relative path.
 */
public class HashRecordList {

	/**
	 * The inner maps are LinkedHashMaps, so values() returns paths in the order they were first
	 * met in the record list.
	 */
	private final HashMap<String, LinkedHashMap<String, MBDB.Record>> byDomain = new HashMap<String, LinkedHashMap<String, MBDB.Record>>();

	/**
	 * Indexes every record of the manifest; the first record wins for a repeated domain and path.
	 */
	public HashRecordList(MBDB mbdb) {
		if (mbdb == null) {
			return;
		}
		for (MBDB.Record r : mbdb.getRecordList()) {
			LinkedHashMap<String, MBDB.Record> paths = byDomain.get(r.domain);
			if (paths == null) {
				paths = new LinkedHashMap<String, MBDB.Record>();
				byDomain.put(r.domain, paths);
			}
			if (!paths.containsKey(r.path)) {
				paths.put(r.path, r);
			}
		}
	}

	/**
	 * All records of the domain, in manifest order; empty if there are none.
	 */
	public Iterable<MBDB.Record> getIterableDomainRecords(String domain) {
		LinkedHashMap<String, MBDB.Record> paths = byDomain.get(domain);
		if (paths == null) {
			return Collections.<MBDB.Record>emptyList();
		}
		return paths.values();
	}

	/**
	 * Exact lookup, or null.
	 */
	public MBDB.Record findRecord(String domain, String relativePath) {
		LinkedHashMap<String, MBDB.Record> paths = byDomain.get(domain);
		if (paths == null) {
			return null;
		}
		return paths.get(relativePath);
	}
}
