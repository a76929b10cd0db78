/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.graphics.GC;

/**
 * Base of the renderers that paint the items of a Gallery (Gallery.setItemRenderer).
 */
public abstract class AbstractGalleryItemRenderer {

	protected abstract void draw(GC gc, GalleryItem item, int x, int y, int width, int height, boolean selected);
}
