/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Base of the renderers that lay out and paint the groups of a Gallery
 * (Gallery.setGroupRenderer). Coordinates are relative to the top of the group.
 */
public abstract class AbstractGalleryGroupRenderer {

	protected Gallery gallery;

	void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * The height the group needs at the given width.
	 */
	protected abstract int getGroupHeight(GalleryItem group, int width);

	/**
	 * Paints the items of the group that meet the clip rectangle.
	 */
	protected abstract void draw(GC gc, GalleryItem group, int y, int width, Rectangle clip);

	/**
	 * The child item at (x, y) of the group, or null.
	 */
	protected abstract GalleryItem getItem(GalleryItem group, int width, int x, int y);
}
