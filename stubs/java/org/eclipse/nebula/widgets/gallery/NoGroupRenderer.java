/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

/**
 * Group renderer that shows the items of the groups as one grid, without group headers.
 */
public class NoGroupRenderer extends AbstractGalleryGroupRenderer {

	private int itemWidth = 64;
	private int itemHeight = 64;

	public NoGroupRenderer() {
	}

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}
}
