/*
 * Serves as the filter BackupLoader calls while it scans backups, and later as the model the
 * scavenger window queries. During loading, handleFile keeps only iOS 3 records in the per-backup
 * map, and sync gives each backup a new did and stores its info, folder, manifest kind and those
 * records, keeping sortedDevices newest first. Later, openBackupDID reads the chosen backup's
 * manifest into an OpenBackup snapshot that holds a domain and folder tree plus the summary rows,
 * and publishes it through a volatile field. Most queries take a did and go through opened, which
 * reopens the backup when the did differs from the open one. Keybags are cached per did.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The SCAVENGER backup filter and the data model behind the SCAVENGER window (also TMATTACH,
 * ADDRESSBOOK, and WHATSAPP through DecipherChatFileFilter). During start-up it records every
 * backup that BackupLoader hands it: device info, backup folder and the kind of manifest. The
 * files of a backup are not copied at start-up (but for an iOS 3 backup's records, as it has no
 * manifest); one backup's manifest is opened on demand.
 * Device ids are Longs.
 */
public class ScavengerFileFilter implements BackupFileFilter {

	// did -> device info map (name, type, version, udid, datelong, ..., BACKUP_PATH, did)
	private HashMap<Long, HashMap> deviceInfoMap = new HashMap<Long, HashMap>();

	// did -> absolute backup folder
	private HashMap<Long, String> backupPaths = new HashMap<Long, String>();

	// did -> the blank manifest BackupLoader made for this backup; its class tells the manifest
	// format (ManifestDB for iOS 10+, MBDB before)
	private HashMap<Long, MBDB> manifestKinds = new HashMap<Long, MBDB>();

	// did -> the records of an iOS 3 backup (.mdinfo/.mddata), which has no manifest to open again
	private HashMap<Long, MBDB> ios3Records = new HashMap<Long, MBDB>();

	// Backups in display order: newest backup first
	private ArrayList<Long> sortedDevices = new ArrayList<Long>();

	/**
	 * Starts at 1, so every did handed out is positive; handleBackupLocation treats 0 and below as
	 * a backup that was never synced.
	 */
	private long nextDid = 1;

	// ---- BackupFileFilter ----

	@Override
	public boolean parseBackupMBDB() {
		return true;
	}

	@Override
	public boolean handleEncryptedBackups() {
		return true;
	}

	@Override
	public boolean handleFileWithDomain() {
		return false;
	}

	@Override
	public boolean validateAndInfo(MBDB mbdb, Keybag keybagOrNull, File backupDir, LoadingDialog dialog) {
		return true;
	}

	@Override
	public void handleFile(HashMap map, String relPath, MBDB.Record r, File backupDir, Keybag keybag, Map shaToKeys)
			throws BadPaddingException {
		// Nothing is collected per file at start-up: the manifest is read again when the backup
		// is opened (openBackupDID).
	}

	@Override
	public boolean wantsThisRecord(String domain, String path) {
		return false;
	}

	@Override
	public void handleFile(HashMap map, String originalPath, String currentPath, String domain, byte[] encKey,
			Short flags, Keybag keybag, Map shaToKeys) throws BadPaddingException {
		// Nothing is collected per file, but for an iOS 3 backup: BackupLoader hands each .mdinfo's
		// domain and path with the sibling .mddata, and sync keeps the records for openBackupDID.
		if (currentPath.endsWith(".mddata")) {
			// computeIfAbsent creates the MBDB on the first .mddata only, so a backup without any
			// leaves no "ios3Records" entry and sync stores nothing for it.
			MBDB ios3 = (MBDB) map.computeIfAbsent("ios3Records", k -> new MBDB());
			MBDB.Record r = ios3.newRecord(domain, originalPath);
			// Without a manifest, the length is taken from the size of the .mddata file on disk.
			r.length = java.math.BigInteger.valueOf(new File(currentPath).length());
			ios3.getRecordList().add(r);
		}
	}

	@Override
	public long sync(Map files, Map deviceInfo, MBDB dummyManifest) throws PDBException {
		// Every call takes a new did, so the same backup synced twice is listed twice.
		long did = nextDid++;
		Long key = Long.valueOf(did);
		// The did is written back into the caller's map as a Long, so code that later reads
		// deviceInfo finds it.
		deviceInfo.put("did", key);

		// A HashMap is kept as the same object, so the did put just above is in the stored info;
		// any other Map type is copied after that put.
		HashMap info = deviceInfo instanceof HashMap ? (HashMap) deviceInfo : new HashMap(deviceInfo);
		deviceInfoMap.put(key, info);
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath != null) {
			backupPaths.put(key, backupPath);
		}
		if (dummyManifest != null) {
			manifestKinds.put(key, dummyManifest);
		}
		if (files != null && files.get("ios3Records") != null) {
			ios3Records.put(key, (MBDB) files.get("ios3Records"));
		}

		sortedDevices.add(key);
		// Sorts the whole list again on each sync: a larger datelong comes first, and ties or
		// missing dates (counted as 0) go by ascending did. For example, dids 1 (date 100), 2
		// (date 300) and 3 (no date) sort as 2, 1, 3.
		Collections.sort(sortedDevices, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				long da = dateOf(a);
				long db = dateOf(b);
				if (da != db) {
					return da > db ? -1 : 1;
				}
				return a.compareTo(b);
			}
		});

		if (Main.DEBUG) {
			System.out.println("ScavengerFileFilter sync: did " + did + " for " + deviceInfo.get("name") + " at "
					+ backupPath);
		}
		return did;
	}

	/**
	 * A missing info map or a datelong that is not a number counts as 0, which puts the backup
	 * after every positive date.
	 */
	private long dateOf(Long did) {
		HashMap info = deviceInfoMap.get(did);
		if (info == null) {
			return 0;
		}
		Object date = info.get("datelong");
		if (date instanceof Number) {
			return ((Number) date).longValue();
		}
		return 0;
	}

	@Override
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummyOrNull)
			throws BadPaddingException {
		// did is -1 only when sync was not run for this backup; such a backup is not listed
		if (did <= 0) {
			return;
		}
		Long key = Long.valueOf(did);
		// Replaces the folder recorded by sync with this one; the manifest kind is replaced only
		// when one is given.
		backupPaths.put(key, backupPath);
		if (dummyOrNull != null) {
			manifestKinds.put(key, dummyOrNull);
		}
	}

	/**
	 * Nothing is rebuilt, so a backup without a manifest is not listed: BackupLoader skips it, and
	 * with readIncompleteBacks set it finds no records here and skips it too.
	 */
	@Override
	public void reconstructMBDB(MBDB toFill, File backupDir) {
	}

	// ---- Backups recorded at start-up ----

	public HashMap getDeviceInfoMap() {
		// Returns the live map rather than a copy, so callers see later syncs and any change they
		// make affects this filter.
		return deviceInfoMap;
	}

	public List getDevices() {
		// The live list, already sorted newest first by sync.
		return sortedDevices;
	}

	public String getBackupPath(Long did) {
		if (did == null) {
			return null;
		}
		return backupPaths.get(did);
	}

	public String getDeviceName(Long did) {
		if (did == null) {
			return null;
		}
		// Info maps are stored without type checks, so a name that is not a String throws
		// ClassCastException here.
		HashMap info = deviceInfoMap.get(did);
		if (info == null) {
			return null;
		}
		return (String) info.get("name");
	}

	// ---- The opened backup ----

	/**
	 * The manifest of the backup opened by openBackupDID, with its indexes. Replaced as a whole,
	 * so that the UI thread always sees one consistent backup.
	 */
	private static class OpenBackup {
		Long did;
		File backupFolder;
		MBDB mbdb;
		HashRecordList records;
		/**
		 * A made-up record whose dbb_children lists the domain nodes and then the two promo
		 * entries; computeChildrenFor returns a copy of that list directly.
		 */
		MBDB.Record root;
		// domain -> parent path -> children (record, display name)
		HashMap<String, HashMap<String, ArrayList<Pair<MBDB.Record, String>>>> children = new HashMap<String, HashMap<String, ArrayList<Pair<MBDB.Record, String>>>>();
		/**
		 * Built once for each open; getSummaryItemsForDid returns this same list on every call.
		 */
		ArrayList<ScavengerSummary> summaries;
	}

	/**
	 * Replaced only as a whole, so a reader takes the reference once and uses it without locking;
	 * if two threads open different dids, the later assignment wins.
	 */
	private volatile OpenBackup openBackup = null;

	// did -> keybag (or null) and whether the backup is encrypted, once known
	private HashMap<Long, org.apache.commons.lang3.tuple.Pair<Keybag, Boolean>> keybags = new HashMap<Long, org.apache.commons.lang3.tuple.Pair<Keybag, Boolean>>();

	/**
	 * Used as both path and display name of the promo records, so shouldIncludeInFilter compares
	 * filter text against these strings.
	 */
	public static final String PROMO_TEXTMESSAGE = "Decipher TextMessage";
	public static final String PROMO_VOICEMAIL = "Decipher VoiceMail";

	public org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> parseKeybag(Long did, boolean promptUser) {
		// The lock covers only reads and writes of the cache, so the password prompt runs without
		// it; two threads that both miss the cache may each prompt, and the later put wins.
		synchronized (keybags) {
			org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> known = keybags.get(did);
			if (known != null) {
				return known;
			}
		}
		HashMap info = did == null ? null : deviceInfoMap.get(did);
		org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> result;
		// A keybag already in the device info from start-up counts as encrypted and needs no
		// prompt.
		if (info != null && info.get("keybag") instanceof Keybag) {
			// read with the password at start-up
			result = org.apache.commons.lang3.tuple.Pair.of((Keybag) info.get("keybag"), true);
		} else {
			String path = getBackupPath(did);
			if (path == null) {
				// Without a known folder the answer is no keybag and not encrypted, and it is not
				// cached.
				return org.apache.commons.lang3.tuple.Pair.of((Keybag) null, false);
			}
			String name = getDeviceName(did);
			result = EncryptionReader.getKeybag(new File(path),
					"Please enter the backup password for " + (name == null ? "this backup" : name), "or cancel.",
					!promptUser);
			// A null from getKeybag is taken to mean an unencrypted backup and is cached as such.
			if (result == null) {
				result = org.apache.commons.lang3.tuple.Pair.of((Keybag) null, false);
			}
			if (result.getRight() && result.getLeft() == null) {
				// cancelled (or not asked): ask again next time
				return result;
			}
		}
		synchronized (keybags) {
			// Every other outcome, unencrypted included, is cached for the did, so later calls for
			// it return at once without asking.
			keybags.put(did, result);
		}
		return result;
	}

	public void openBackupDID(Long didOrNull) {
		if (didOrNull == null) {
			// Null closes the open backup; later queries with a null did then get no OpenBackup.
			openBackup = null;
			return;
		}
		OpenBackup ob = new OpenBackup();
		ob.did = didOrNull;
		String path = getBackupPath(didOrNull);
		ob.backupFolder = path == null ? null : new File(path);
		// A missing folder, or one that is not a directory, skips the manifest read and leaves
		// only the iOS 3 records, if there are any.
		if (ob.backupFolder != null && ob.backupFolder.isDirectory()) {
			ob.mbdb = MBDB.readBackupManifest(ob.backupFolder);
		}
		// A null manifest also falls back to the iOS 3 records; for other backups mbdb stays null
		// and the rows are built disabled.
		if (ob.mbdb == null) {
			ob.mbdb = ios3Records.get(didOrNull);
		}
		ob.records = new HashRecordList(ob.mbdb);
		// The root and the promo records come from throwaway MBDB objects, so they are never in
		// ob.mbdb's record list or in records.
		ob.root = new MBDB().newRecord(MBDB.DBB_ROOT, "", true);
		ob.root.dbb_children = new ArrayList<Pair<MBDB.Record, String>>();
		if (ob.mbdb != null) {
			indexRecords(ob);
		}
		// The promo entries are added after indexRecords, so they always come last under the root,
		// even when there is no manifest.
		ob.root.dbb_children.add(new Pair<MBDB.Record, String>(promoRecord(PROMO_TEXTMESSAGE), PROMO_TEXTMESSAGE));
		ob.root.dbb_children.add(new Pair<MBDB.Record, String>(promoRecord(PROMO_VOICEMAIL), PROMO_VOICEMAIL));
		// made here, on the worker thread, as reading them may ask for the backup password
		ob.summaries = makeSummaries(ob.did, ob.mbdb, ob.records, ob.backupFolder, ob.root);
		// Published only once it is complete, so readers never see a half-built OpenBackup.
		openBackup = ob;
	}

	/**
	 * An empty, non-null dbb_children makes computeChildrenFor return an empty list without
	 * looking into the backup.
	 */
	private static MBDB.Record promoRecord(String name) {
		MBDB.Record r = new MBDB().newRecord(MBDB.DBB_ROOT, name);
		r.length = java.math.BigInteger.ZERO;
		r.dbb_children = new ArrayList<Pair<MBDB.Record, String>>();
		return r;
	}

	/**
	 * Builds the tree: a node per domain, then each record under its parent folder. Folders the
	 * manifest does not list are made up so that every record has a parent.
	 */
	private static void indexRecords(OpenBackup ob) {
		// Domains are sorted ignoring case, which sets the order of the domain nodes under the
		// root.
		java.util.TreeSet<String> domains = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		HashMap<String, HashMap<String, MBDB.Record>> known = new HashMap<String, HashMap<String, MBDB.Record>>();
		for (MBDB.Record r : ob.mbdb.getRecordList()) {
			// Records lacking a domain or a path are left out of the tree.
			if (r == null || r.domain == null || r.path == null) {
				continue;
			}
			domains.add(r.domain);
			HashMap<String, MBDB.Record> paths = known.get(r.domain);
			if (paths == null) {
				paths = new HashMap<String, MBDB.Record>();
				known.put(r.domain, paths);
			}
			// When a domain and path repeat, the first record in manifest order is kept.
			if (!paths.containsKey(r.path)) {
				paths.put(r.path, r);
			}
		}
		for (String domain : domains) {
			HashMap<String, MBDB.Record> paths = known.get(domain);
			// The domain's top node is the record with path ""; one is made when the manifest
			// lacks it, and that node is shown under the root with the domain as its name.
			MBDB.Record domainRoot = paths.get("");
			if (domainRoot == null) {
				domainRoot = ob.mbdb.newRecord(domain, "", true);
				paths.put("", domainRoot);
			}
			ob.root.dbb_children.add(new Pair<MBDB.Record, String>(domainRoot, domain));
			HashMap<String, ArrayList<Pair<MBDB.Record, String>>> byParent = new HashMap<String, ArrayList<Pair<MBDB.Record, String>>>();
			ob.children.put(domain, byParent);
			// Records already placed under a parent; it starts empty for each domain because each
			// domain has its own paths map.
			java.util.Set<MBDB.Record> linked = Collections
					.newSetFromMap(new java.util.IdentityHashMap<MBDB.Record, Boolean>());
			// Loops over a copy of the keys because the loop adds made-up folders to paths.
			for (String p : new ArrayList<String>(paths.keySet())) {
				String child = p;
				// link the record, then its folders up to the domain, until one is linked already
				while (child.length() > 0) {
					MBDB.Record r = paths.get(child);
					if (r == null) {
						r = ob.mbdb.newRecord(domain, child, false);
						paths.put(child, r);
					}
					// Stops at a record that is already linked, since its folders were linked with
					// it; this puts each record in one list only once. Example: a/b/c.jpg links
					// c.jpg, b and a, and then a/b/d.jpg links d.jpg and stops at a/b.
					if (!linked.add(r)) {
						break;
					}
					int slash = child.lastIndexOf('/');
					// A path with no slash has the domain's top node as its parent, so byParent
					// under that key holds the domain's top entries.
					String parent = slash < 0 ? "" : child.substring(0, slash);
					ArrayList<Pair<MBDB.Record, String>> list = byParent.get(parent);
					if (list == null) {
						list = new ArrayList<Pair<MBDB.Record, String>>();
						byParent.put(parent, list);
					}
					// The display name is the part after the last slash; with slash at -1,
					// substring(0) gives the whole path.
					list.add(new Pair<MBDB.Record, String>(r, child.substring(slash + 1)));
					child = parent;
				}
			}
			for (ArrayList<Pair<MBDB.Record, String>> list : byParent.values()) {
				// Each folder's children are sorted by display name, ignoring case.
				Collections.sort(list, new Comparator<Pair<MBDB.Record, String>>() {
					public int compare(Pair<MBDB.Record, String> a, Pair<MBDB.Record, String> b) {
						return a.getSecond().compareToIgnoreCase(b.getSecond());
					}
				});
			}
		}
	}

	/**
	 * Reads the volatile field once. A did other than the open one opens that backup on this
	 * thread, which may read a manifest and ask for a password; a null did just returns whatever
	 * is open.
	 */
	private OpenBackup opened(Long did) {
		OpenBackup ob = openBackup;
		if (did != null && (ob == null || !did.equals(ob.did))) {
			openBackupDID(did);
			ob = openBackup;
		}
		return ob;
	}

	public ArrayList<ScavengerSummary> getSummaryItemsForDid(Long did) {
		OpenBackup ob = opened(did);
		if (ob == null) {
			return new ArrayList<ScavengerSummary>();
		}
		// The cached list itself is returned, so every caller shares the same row objects.
		return ob.summaries;
	}

	/**
	 * The rows of the middle column for an opened backup; a null mbdb gives disabled rows.
	 */
	protected ArrayList<ScavengerSummary> makeSummaries(Long did, MBDB mbdb, HashRecordList records,
			File backupFolder, MBDB.Record root) {
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();
		// A null root disables the tree row when there is no manifest.
		retVal.add(new ScavengerFileTreeSummary("Backup Files", mbdb == null ? null : root));
		ArrayList<MBDB.Record> cameraRoll = new ArrayList<MBDB.Record>();
		// iOS 3 kept the camera roll in MediaDomain
		for (String domain : new String[] { MBDB.CAMERAROLLDOMAIN, MBDB.MEDIADOMAIN }) {
			// From both domains, only paths under Media/DCIM whose names are images, videos or
			// HEIC are taken.
			for (MBDB.Record r : records.getIterableDomainRecords(domain)) {
				if (r.path != null && r.path.startsWith("Media/DCIM")
						&& (Util.isImage(r.path) || Util.isVideo(r.path) || Util.isHEIC(r.path))) {
					cameraRoll.add(r);
				}
			}
		}
		PhotoGallerySummary roll = new PhotoGallerySummary(
				new PhotoGallerySummary.PhotoFileNamer(new PhotoGallerySummary.CameraRollFileNamer()), "Camera Roll",
				cameraRoll);
		// Overrides the true set by the constructor when there is no manifest.
		roll.isEnabled = mbdb != null;
		retVal.add(roll);
		retVal.add(new CameraRecoverySummary(mbdb == null ? null : records));
		retVal.add(new DomainSpaceSummary(mbdb, backupFolder, true));
		retVal.add(new DomainSpaceSummary(mbdb, backupFolder, false));
		return retVal;
	}

	public MBDB.Record findRecordInBackup(Long did, String domain, String path) {
		OpenBackup ob = opened(did);
		if (ob == null) {
			return null;
		}
		// May open the backup for did first; returns null when nothing is open.
		return ob.records.findRecord(domain, path);
	}

	public long saveFile(MBDB.Record r, String destPath, Long did, Keybag k) {
		if (r == null || destPath == null) {
			return 0;
		}
		// A record with children is treated as a folder and saved recursively, and the result is
		// the number of files written: a folder with two photos and a subfolder holding one gives
		// 3.
		ArrayList<Pair<MBDB.Record, String>> kids = computeChildrenFor(r, did);
		if (kids != null && kids.size() > 0) {
			File folder = new File(destPath);
			folder.mkdirs();
			long count = 0;
			for (Pair<MBDB.Record, String> kid : kids) {
				// Each child is written under the destination folder using its display name.
				count += saveFile(kid.getFirst(), new File(folder, kid.getSecond()).getAbsolutePath(), did, k);
			}
			return count;
		}
		// A record whose file is not found in the backup, such as a root or promo record, writes
		// nothing and counts 0.
		File real = getRealFile(did, r);
		if (real == null) {
			return 0;
		}
		try {
			File dest = new File(destPath);
			EncryptionReader.decryptFile(real, r, k, dest);
			// The modification time is set from statusChangeTime, scaled from seconds to
			// milliseconds; when it is 0 or below, the write time stays.
			if (r.statusChangeTime > 0) {
				dest.setLastModified(r.statusChangeTime * 1000L);
			}
			return 1;
		} catch (Exception e) {
			System.out.println("Could not save " + r.domain + " " + r.path + ": " + e);
			if (Main.DEBUG) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	public boolean shouldIncludeInFilter(MBDB.Record r, String filterText) {
		if (r == null) {
			return false;
		}
		if (filterText == null || filterText.length() == 0) {
			return true;
		}
		// Matching is a case-insensitive substring test under US locale rules, so the filter text
		// "dcim" matches "CameraRollDomain/Media/DCIM/IMG_0001.JPG".
		String text = filterText.toLowerCase(Locale.US);
		// Root and promo records are matched by their path alone, which is their display name.
		if (MBDB.DBB_ROOT.equals(r.domain)) {
			return r.path != null && r.path.toLowerCase(Locale.US).contains(text);
		}
		// Other records are matched on "domain/path", so text that spans the slash, such as
		// "Domain/Media", also matches.
		if (matches(r.domain, r.path, text)) {
			return true;
		}
		// a folder stays while anything below it matches
		OpenBackup ob = openBackup;
		if (ob == null || r.domain == null || r.path == null) {
			return false;
		}
		// The trailing slash keeps a folder "Media/DC" from claiming "Media/DCIM/x"; a domain's
		// top node uses no prefix and so checks every record of its domain.
		String prefix = r.path.length() == 0 ? "" : r.path + "/";
		// Scans every record of the domain for each folder asked about, so the cost grows with the
		// size of the domain.
		for (MBDB.Record other : ob.records.getIterableDomainRecords(r.domain)) {
			if (other.path != null && other.path.startsWith(prefix) && matches(other.domain, other.path, text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(String domain, String path, String lowerText) {
		return (domain + "/" + path).toLowerCase(Locale.US).contains(lowerText);
	}

	public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parentOrRoot, Long did) {
		if (parentOrRoot == null) {
			return null;
		}
		// Root and promo records carry their own children; a copy is returned so that callers
		// cannot change the tree.
		if (parentOrRoot.dbb_children != null) {
			return new ArrayList<Pair<MBDB.Record, String>>(parentOrRoot.dbb_children);
		}
		OpenBackup ob = opened(did);
		if (ob == null) {
			return null;
		}
		// Other records are looked up by domain and path in the index; once a backup is open, a
		// leaf or unknown record gets an empty list, never null.
		HashMap<String, ArrayList<Pair<MBDB.Record, String>>> byParent = ob.children.get(parentOrRoot.domain);
		ArrayList<Pair<MBDB.Record, String>> kids = byParent == null ? null : byParent.get(parentOrRoot.path);
		if (kids == null) {
			return new ArrayList<Pair<MBDB.Record, String>>();
		}
		return new ArrayList<Pair<MBDB.Record, String>>(kids);
	}

	public File getRealFile(Long did, MBDB.Record r) {
		// Root and promo records have no file; other records are found through the folder stored
		// for the did, not through the opened snapshot.
		if (r == null || MBDB.DBB_ROOT.equals(r.domain)) {
			return null;
		}
		String path = getBackupPath(did);
		if (path == null) {
			return null;
		}
		return Util.findRecordInBackup(new File(path), r);
	}

	/**
	 * The promo entries of the file tree: opens their web page.
	 */
	public static void interpretFile(String name, String url, Shell parent) {
		Util.openURLInBrowser(url);
	}

	/**
	 * Decrypts the file into a temporary folder under its own name and opens it with the default
	 * application: 0 when opened, -500 without a file in the backup, 1 when nothing could open it,
	 * -1 when it was opened as a text file.
	 */
	public int interpretFile(MBDB.Record r, Long did, Keybag k, Shell parent) {
		File real = getRealFile(did, r);
		if (real == null) {
			return -500;
		}
		final File out;
		try {
			// A new temporary folder for each call lets the file keep its own name without
			// clashing. deleteOnExit runs in reverse order of registration, so the file is removed
			// before its folder.
			File folder = Files.createTempDirectory("dbbopen").toFile();
			folder.deleteOnExit();
			String name = FilenameUtils.getName(r.path);
			out = new File(folder, name.length() == 0 ? "file" : name);
			out.deleteOnExit();
			EncryptionReader.decryptFile(real, r, k, out);
		} catch (Exception e) {
			// Temp-file or decrypt failures come out as an unchecked RuntimeException, not as one
			// of the return codes.
			throw new RuntimeException(e);
		}
		final int[] result = new int[] { 1 };
		// SWT Program calls run on the display thread through syncExec, which blocks until they
		// finish; the one-element array carries the result out of the Runnable.
		parent.getDisplay().syncExec(new Runnable() {
			public void run() {
				String extension = FilenameUtils.getExtension(out.getName());
				// First looks up a program by extension; with no extension, or no program for it,
				// the txt handler is tried (result -1), and last the system launcher.
				Program program = extension.length() == 0 ? null : Program.findProgram(extension);
				if (program != null) {
					result[0] = program.execute(out.getAbsolutePath()) ? 0 : 1;
					return;
				}
				Program text = Program.findProgram("txt");
				if (text != null && text.execute(out.getAbsolutePath())) {
					result[0] = -1;
				} else {
					result[0] = Program.launch(out.getAbsolutePath()) ? 0 : 1;
				}
			}
		});
		return result[0];
	}

	public File getTempFileForSWTThumbnailImage(Long did, MBDB.Record r) throws FileNotFoundException {
		File real = getRealFile(did, r);
		if (real == null) {
			throw new FileNotFoundException("Not in the backup: " + (r == null ? null : r.domain + "-" + r.path));
		}
		// This check comes after the file lookup, so a video that is missing still throws, while
		// one that exists returns null.
		if (r.path == null || !Util.isImage(r.path)) {
			// videos and HEIC get a placeholder
			return null;
		}
		// Passes promptUser false to parseKeybag; whatever keybag comes back, possibly null, goes
		// to the reader as is.
		Keybag k = parseKeybag(did, false).getLeft();
		InputStream in = EncryptionReader.openEncryptedFileForRead(real, r, k);
		if (in == null) {
			return null;
		}
		File thumb = null;
		try {
			thumb = File.createTempFile("thumb", ".jpg");
			thumb.deleteOnExit();
			// Scaled to fit a 200 by 200 box, keeping the aspect ratio, and written as JPEG
			// whatever the source format.
			Thumbnails.of(in).size(THUMB_SIZE, THUMB_SIZE).outputFormat("jpg").toFile(thumb);
			return thumb;
		} catch (IOException e) {
			// On failure the partial thumbnail is removed; the stream is closed in every case by
			// the finally block.
			FileUtils.deleteQuietly(thumb);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Edge length, in pixels, of the box that thumbnails are fitted into.
	 */
	private static final int THUMB_SIZE = 200;

	/**
	 * A data: URL of a thumbnail for the HTML views (JS bbGenerateThumbnail), or null.
	 */
	public Object getThumbnailImage(Long did, String domain, String path) {
		File thumb = null;
		try {
			// May open the backup for did before the lookup.
			MBDB.Record r = findRecordInBackup(did, domain, path);
			if (r == null) {
				return null;
			}
			thumb = getTempFileForSWTThumbnailImage(did, r);
			if (thumb == null) {
				return null;
			}
			// The whole JPEG is read into memory and Base64-encoded; the 200-pixel bound keeps it
			// small.
			return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(thumb));
		} catch (IOException e) {
			return null;
		} finally {
			// The temporary thumbnail is deleted in every case, after a successful encode too, so
			// nothing outlives this call.
			FileUtils.deleteQuietly(thumb);
		}
	}
}
