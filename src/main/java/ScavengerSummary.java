/*
 * Holds what every summary row shares: the enabled flag, a title and icon, and the loading, saving
 * and custom-save texts, with defaults a subclass may override. The static searchRawFiles methods
 * find a single backup file on disk by its hashed location when there is no usable manifest. They
 * try the two-character subfolder, then the flat name, then the Snapshot folder, then the .mddata
 * name. A hit is wrapped in a record whose length and timestamps come from the file.
 */
import java.io.File;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Base of every row of the middle column (summaries) of ScavengerUI and DecipherChatUI.
 */
public abstract class ScavengerSummary {

	/**
	 * false shows the row as "Disabled ..." and blocks it.
	 */
	public boolean isEnabled;

	public boolean isEnabled() {
		return isEnabled;
	}

	public abstract String getTitle();

	/**
	 * An icon file name under res/.
	 */
	public abstract String getImageName();

	/**
	 * An image drawn for this row, or null for the icon of getImageName().
	 */
	public Image getDynamicImage(Display d) {
		return null;
	}

	public boolean allowTrialSave() {
		return false;
	}

	public String getLoadingTitle() {
		return "Loading";
	}

	public String getLoadingMessage() {
		return "Loading...";
	}

	public String getSavingMessage() {
		return "Saving...";
	}

	public String getCustomSaveMessage(String newLocation) {
		return "Saved to " + newLocation;
	}

	public String getCustomSaveOpenLocation(String newLocation) {
		return newLocation;
	}

	/**
	 * Finds a file of a backup that has no usable manifest, by its hashed name (flat, or in the
	 * two-character subfolder of iOS 10+ backups). Returns a ManifestDB.Record for a subfolder
	 * hit, an MBDB.Record for a flat hit, or null.
	 */
	public static MBDB.Record searchRawFiles(File backupDir, String domain, String relativePath) {
		// The three-argument form first tries backupDir itself; only on a miss does it fall back,
		// and only when a directory was given.
		MBDB.Record r = searchRawFiles(backupDir, domain, relativePath, false);
		if (r == null && backupDir != null) {
			// the Snapshot folder of an unfinished backup, and the iOS 3 .mddata name
			r = searchRawFiles(new File(backupDir, "Snapshot"), domain, relativePath, false);
			if (r == null) {
				// The .mddata name is looked for only in backupDir itself, not in Snapshot.
				File mddata = new File(backupDir, MBDB.Record.getBackupLocation(domain, relativePath) + ".mddata");
				if (mddata.isFile()) {
					r = rawRecord(new MBDB(), domain, relativePath, mddata);
				}
			}
		}
		return r;
	}

	/**
	 * The same as searchRawFiles(backupDir, domain, relativePath); false means no extra fallback
	 * search.
	 */
	public static MBDB.Record searchRawFiles(File backupDir, String domain, String relativePath, boolean flag) {
		// A missing or non-directory folder, including a Snapshot folder that does not exist,
		// gives null instead of an exception.
		if (backupDir == null || !backupDir.isDirectory()) {
			return null;
		}
		String sha1 = MBDB.Record.getBackupLocation(domain, relativePath);
		// The first two characters of getBackupLocation's name choose the subfolder, so that name
		// needs at least two characters. For example, name "ab12…" is looked for at
		// backupDir/ab/ab12….
		File hashed = new File(new File(backupDir, sha1.substring(0, 2)), sha1);
		if (hashed.isFile()) {
			// The subfolder layout is tried first, so when both layouts hold the file, the
			// ManifestDB record is returned.
			return rawRecord(new ManifestDB(), domain, relativePath, hashed);
		}
		File flat = new File(backupDir, sha1);
		if (flat.isFile()) {
			return rawRecord(new MBDB(), domain, relativePath, flat);
		}
		return null;
	}

	/**
	 * A record of the manifest's layout for a file found on disk, with its size and time.
	 */
	private static MBDB.Record rawRecord(MBDB layout, String domain, String relativePath, File found) {
		// The layout object decides which record type is created; the record's length and
		// timestamps are then set from the file found on disk.
		MBDB.Record r = layout.newRecord(domain, relativePath);
		r.length = java.math.BigInteger.valueOf(found.length());
		r.setTimestamps(new java.util.Date(found.lastModified()));
		return r;
	}
}
