/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Item renderer: the item image scaled into the cell, with its text as a label below when labels
 * are shown; a selected item gets the selection background.
 */
public class DefaultGalleryItemRenderer extends AbstractGalleryItemRenderer {

	private boolean showLabels = true;

	public DefaultGalleryItemRenderer() {
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	protected void draw(GC gc, GalleryItem item, int x, int y, int width, int height, boolean selected) {
		if (selected) {
			gc.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			gc.fillRectangle(x, y, width, height);
		}
		int labelHeight = 0;
		String text = item.getText();
		if (showLabels && text != null && text.length() > 0) {
			labelHeight = gc.getFontMetrics().getHeight() + 2;
		}
		Image image = item.getImage();
		if (image != null && !image.isDisposed()) {
			Rectangle b = image.getBounds();
			int room = Math.max(1, height - labelHeight - 4);
			double scale = Math.min(1.0, Math.min((width - 4) / (double) b.width, room / (double) b.height));
			int w = Math.max(1, (int) (b.width * scale));
			int h = Math.max(1, (int) (b.height * scale));
			gc.drawImage(image, 0, 0, b.width, b.height, x + (width - w) / 2, y + 2 + (room - h) / 2, w, h);
		}
		if (labelHeight > 0) {
			gc.setForeground(item.getDisplay().getSystemColor(
					selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
			Point extent = gc.textExtent(text);
			if (extent.x > width) {
				while (text.length() > 1 && gc.textExtent(text + "...").x > width) {
					text = text.substring(0, text.length() - 1);
				}
				text = text + "...";
				extent = gc.textExtent(text);
			}
			gc.drawText(text, x + Math.max(0, (width - extent.x) / 2), y + height - labelHeight, true);
		}
	}
}
