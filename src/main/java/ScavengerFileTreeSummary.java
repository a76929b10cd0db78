/**
 * A summary shown as a virtual file tree: ScavengerFileFilter.computeChildrenFor lists the
 * children of getRoot(). A null root gives a disabled row.
 */
public class ScavengerFileTreeSummary extends ScavengerSummary {

	private final String title;
	/**
	 * Null for a disabled summary; the constructor derives isEnabled from this field alone.
	 */
	private final MBDB.Record root;

	public ScavengerFileTreeSummary(String title, MBDB.Record root) {
		this.title = title;
		this.root = root;
		// Only a null root disables the row, so an enabled summary always has a root that
		// getRoot() can pass to ScavengerFileFilter.computeChildrenFor.
		this.isEnabled = root != null;
	}

	/**
	 * The root record (a real or pseudo record) whose children make the tree.
	 */
	public MBDB.Record getRoot() {
		return root;
	}

	public String getTitle() {
		return title;
	}

	public String getImageName() {
		// A file name under res/, as ScavengerSummary.getImageName requires.
		return "filetree.png";
	}

	public String getLoadingTitle() {
		return "Loading Files";
	}

	public String getLoadingMessage() {
		return "Reading the files of the backup...";
	}

	public String getSavingMessage() {
		return "Saving files...";
	}
}
