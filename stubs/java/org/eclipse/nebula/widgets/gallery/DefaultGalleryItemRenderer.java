/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

/**
 * Item renderer: the item image, with its text as a label below when labels are shown.
 */
public class DefaultGalleryItemRenderer extends AbstractGalleryItemRenderer {

	private boolean showLabels = true;

	public DefaultGalleryItemRenderer() {
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}
}
