/**
 * A summary shown as a virtual file tree: ScavengerFileFilter.computeChildrenFor lists the
 * children of getRoot().
 */
public abstract class ScavengerFileTreeSummary extends ScavengerSummary {

	/**
	 * The root record (a real or pseudo record) whose children make the tree.
	 */
	public abstract MBDB.Record getRoot();
}
