import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.eclipse.swt.widgets.Shell;

/**
 * The SCAVENGER backup filter and the data model behind the SCAVENGER window (also TMATTACH,
 * ADDRESSBOOK, and WHATSAPP through DecipherChatFileFilter). During start-up it records every
 * backup that BackupLoader hands it: device info, backup folder and the kind of manifest. The
 * files of a backup are not copied at start-up; one backup's manifest is opened on demand.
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

	// Backups in display order: newest backup first
	private ArrayList<Long> sortedDevices = new ArrayList<Long>();

	private long nextDid = 1;

	public ScavengerFileFilter() {
	}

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
		// See the other handleFile: nothing is collected per file.
	}

	@Override
	public long sync(Map files, Map deviceInfo, MBDB dummyManifest) throws PDBException {
		long did = nextDid++;
		Long key = Long.valueOf(did);
		deviceInfo.put("did", key);

		HashMap info = deviceInfo instanceof HashMap ? (HashMap) deviceInfo : new HashMap(deviceInfo);
		deviceInfoMap.put(key, info);
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath != null) {
			backupPaths.put(key, backupPath);
		}
		if (dummyManifest != null) {
			manifestKinds.put(key, dummyManifest);
		}

		sortedDevices.add(key);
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
		backupPaths.put(key, backupPath);
		if (dummyOrNull != null) {
			manifestKinds.put(key, dummyOrNull);
		}
	}

	@Override
	public void reconstructMBDB(MBDB toFill, File backupDir) {
		throw new UnsupportedOperationException("ScavengerFileFilter.reconstructMBDB : not yet implemented");
	}

	// ---- Backups recorded at start-up ----

	public HashMap getDeviceInfoMap() {
		return deviceInfoMap;
	}

	public List getDevices() {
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
		HashMap info = deviceInfoMap.get(did);
		if (info == null) {
			return null;
		}
		return (String) info.get("name");
	}

	// ---- The opened backup ----

	public org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> parseKeybag(Long did, boolean promptUser) {
		throw new UnsupportedOperationException("ScavengerFileFilter.parseKeybag : not yet implemented");
	}

	public void openBackupDID(Long didOrNull) {
		throw new UnsupportedOperationException("ScavengerFileFilter.openBackupDID : not yet implemented");
	}

	public ArrayList<ScavengerSummary> getSummaryItemsForDid(Long did) {
		throw new UnsupportedOperationException("ScavengerFileFilter.getSummaryItemsForDid : not yet implemented");
	}

	public MBDB.Record findRecordInBackup(Long did, String domain, String path) {
		throw new UnsupportedOperationException("ScavengerFileFilter.findRecordInBackup : not yet implemented");
	}

	public long saveFile(MBDB.Record r, String destPath, Long did, Keybag k) {
		throw new UnsupportedOperationException("ScavengerFileFilter.saveFile : not yet implemented");
	}

	public boolean shouldIncludeInFilter(MBDB.Record r, String filterText) {
		throw new UnsupportedOperationException("ScavengerFileFilter.shouldIncludeInFilter : not yet implemented");
	}

	public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parentOrRoot, Long did) {
		throw new UnsupportedOperationException("ScavengerFileFilter.computeChildrenFor : not yet implemented");
	}

	public File getRealFile(Long did, MBDB.Record r) {
		throw new UnsupportedOperationException("ScavengerFileFilter.getRealFile : not yet implemented");
	}

	public static void interpretFile(String name, String url, Shell parent) {
		throw new UnsupportedOperationException("ScavengerFileFilter.interpretFile(name, url) : not yet implemented");
	}

	public int interpretFile(MBDB.Record r, Long did, Keybag k, Shell parent) {
		throw new UnsupportedOperationException("ScavengerFileFilter.interpretFile(record) : not yet implemented");
	}

	public File getTempFileForSWTThumbnailImage(Long did, MBDB.Record r) throws FileNotFoundException {
		throw new UnsupportedOperationException(
				"ScavengerFileFilter.getTempFileForSWTThumbnailImage : not yet implemented");
	}

	public Object getThumbnailImage(Long did, String domain, String path) {
		throw new UnsupportedOperationException("ScavengerFileFilter.getThumbnailImage : not yet implemented");
	}
}
