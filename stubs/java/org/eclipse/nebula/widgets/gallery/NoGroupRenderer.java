/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Group renderer that shows the items of a group as one grid, without a group header. It fetches
 * every item of the group when painting; LazyNoGroupRenderer-style subclasses limit that to the
 * visible range (see getFirstVisible/getLastVisible).
 */
public class NoGroupRenderer extends AbstractGalleryGroupRenderer {

	protected static final int MARGIN = 6;

	protected int itemWidth = 96;
	protected int itemHeight = 96;

	public NoGroupRenderer() {
	}

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
		if (gallery != null && !gallery.isDisposed()) {
			gallery.updateLayout();
		}
	}

	protected int getColumns(int width) {
		return Math.max(1, (width - MARGIN) / (itemWidth + MARGIN));
	}

	protected int getGroupHeight(GalleryItem group, int width) {
		int rows = (group.getItemCount() + getColumns(width) - 1) / getColumns(width);
		return MARGIN + rows * (itemHeight + MARGIN);
	}

	/**
	 * The first and last item index to paint for a clip given relative to the group.
	 */
	protected int getFirstVisible(GalleryItem group, int width, int clipTop) {
		return 0;
	}

	protected int getLastVisible(GalleryItem group, int width, int clipBottom) {
		return group.getItemCount() - 1;
	}

	protected void draw(GC gc, GalleryItem group, int y, int width, Rectangle clip) {
		int columns = getColumns(width);
		int first = Math.max(0, getFirstVisible(group, width, clip.y - y));
		int last = Math.min(group.getItemCount() - 1, getLastVisible(group, width, clip.y + clip.height - y));
		for (int i = first; i <= last; i++) {
			GalleryItem item = group.getItem(i);
			int ix = MARGIN + (i % columns) * (itemWidth + MARGIN);
			int iy = y + MARGIN + (i / columns) * (itemHeight + MARGIN);
			if (iy + itemHeight < clip.y || iy > clip.y + clip.height) {
				continue;
			}
			gallery.drawItem(gc, item, ix, iy, itemWidth, itemHeight);
		}
	}

	protected GalleryItem getItem(GalleryItem group, int width, int x, int y) {
		int columns = getColumns(width);
		int col = (x - MARGIN) / (itemWidth + MARGIN);
		int row = (y - MARGIN) / (itemHeight + MARGIN);
		if (x < MARGIN || y < MARGIN || col >= columns) {
			return null;
		}
		if ((x - MARGIN) % (itemWidth + MARGIN) >= itemWidth || (y - MARGIN) % (itemHeight + MARGIN) >= itemHeight) {
			return null;
		}
		int index = row * columns + col;
		if (index >= group.getItemCount()) {
			return null;
		}
		return group.getItem(index);
	}
}
