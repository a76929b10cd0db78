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

	public ScavengerSummary() {
	}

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

	/**
	 * Finds a file of a backup that has no usable manifest, by its hashed name (flat, or in the
	 * two-character subfolder of iOS 10+ backups). Returns a ManifestDB.Record for a subfolder
	 * hit, an MBDB.Record for a flat hit, or null.
	 */
	public static MBDB.Record searchRawFiles(File backupDir, String domain, String relativePath) {
		throw new UnsupportedOperationException("ScavengerSummary.searchRawFiles : not yet implemented");
	}

	/**
	 * The same as searchRawFiles(backupDir, domain, relativePath); false means no extra fallback
	 * search.
	 */
	public static MBDB.Record searchRawFiles(File backupDir, String domain, String relativePath, boolean flag) {
		throw new UnsupportedOperationException("ScavengerSummary.searchRawFiles : not yet implemented");
	}
}
