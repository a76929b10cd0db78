/*
 * Sizes every column of an SWT tree to fit its cells; a null or disposed tree is ignored.
 */
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Tree column sizing.
 */
public class TreeUtil {

	/**
	 * Packs every column of the tree to fit its content, or its header when that is wider.
	 */
	public static void setOptimalWidthOnColumns(Tree tree) {
		// Disposed widgets throw on access, so this guard comes first.
		if (tree == null || tree.isDisposed()) {
			return;
		}
		for (TreeColumn column : tree.getColumns()) {
			column.pack();
		}
	}
}
