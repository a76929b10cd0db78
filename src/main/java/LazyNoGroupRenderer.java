/*
 * Replaces the two visibility calculations of the gallery's header-less group renderer, so only
 * items in the rows that cross the clip area are painted.
 */
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;

/**
 * Gallery group renderer for virtual items: one group without a header, of which only the
 * visible items are painted or created (so that thousands of photos stay fast).
 */
public class LazyNoGroupRenderer extends NoGroupRenderer {

	@Override
	protected int getFirstVisible(GalleryItem group, int width, int clipTop) {
		// Each row is itemHeight plus MARGIN tall after a top MARGIN. With itemHeight 100, MARGIN
		// 10 and clipTop 230, row is (230 - 10) / 110 = 2, and the first index is 2 × columns.
		int row = Math.max(0, (clipTop - MARGIN) / (itemHeight + MARGIN));
		return row * getColumns(width);
	}

	@Override
	protected int getLastVisible(GalleryItem group, int width, int clipBottom) {
		int row = Math.max(0, (clipBottom - MARGIN) / (itemHeight + MARGIN));
		// The last index of the row that holds clipBottom, so a partly visible last row is
		// included whole.
		return (row + 1) * getColumns(width) - 1;
	}
}
