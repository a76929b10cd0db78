/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;

/**
 * An item of a Gallery: a top-level item (group) or a child of one.
 */
public class GalleryItem extends Item {

	private GalleryItem parentItem;
	private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

	GalleryItem(Gallery parent, int style) {
		super(parent, style);
	}

	GalleryItem(GalleryItem parentItem, int style) {
		super(parentItem, style);
		this.parentItem = parentItem;
	}

	@Override
	protected void checkSubclass() {
		// subclassing Item is intended here
	}

	/**
	 * The group holding this item, or null for a top-level item.
	 */
	public GalleryItem getParentItem() {
		checkWidget();
		return parentItem;
	}

	/**
	 * The index of a child item, or -1.
	 */
	public int indexOf(GalleryItem item) {
		checkWidget();
		return items.indexOf(item);
	}

	/**
	 * Sets the number of child items.
	 */
	public void setItemCount(int count) {
		checkWidget();
		if (count < 0) {
			count = 0;
		}
		while (items.size() > count) {
			items.remove(items.size() - 1).dispose();
		}
		while (items.size() < count) {
			items.add(new GalleryItem(this, SWT.NONE));
		}
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		ArrayList<GalleryItem> old = items;
		items = new ArrayList<GalleryItem>();
		for (GalleryItem child : old) {
			if (!child.isDisposed()) {
				child.dispose();
			}
		}
		super.dispose();
	}
}
