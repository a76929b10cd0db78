/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * An item of a Gallery: a top-level item (group) or a child of one. Children are made when first
 * asked for (getItem), and in a virtual gallery then filled through SWT.SetData.
 */
public class GalleryItem extends Item {

	private final Gallery gallery;
	private GalleryItem parentItem;
	private GalleryItem[] items = new GalleryItem[0];
	private int itemCount = 0;
	int index;

	GalleryItem(Gallery parent, int style, int index) {
		super(parent, style);
		this.gallery = parent;
		this.index = index;
	}

	GalleryItem(GalleryItem parentItem, int style, int index) {
		super(parentItem, style);
		this.gallery = parentItem.gallery;
		this.parentItem = parentItem;
		this.index = index;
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
		if (item == null || item.parentItem != this || item.index >= itemCount || items[item.index] != item) {
			return -1;
		}
		return item.index;
	}

	public int getItemCount() {
		checkWidget();
		return itemCount;
	}

	/**
	 * The child at index, made (and in a virtual gallery filled) on first use.
	 */
	public GalleryItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if (items[index] == null) {
			items[index] = new GalleryItem(this, SWT.NONE, index);
			gallery.fill(items[index]);
		}
		return items[index];
	}

	/**
	 * Sets the number of child items.
	 */
	public void setItemCount(int count) {
		checkWidget();
		count = Math.max(0, count);
		for (int i = count; i < itemCount; i++) {
			if (items[i] != null && !items[i].isDisposed()) {
				items[i].dispose();
			}
		}
		GalleryItem[] resized = new GalleryItem[count];
		System.arraycopy(items, 0, resized, 0, Math.min(count, itemCount));
		items = resized;
		itemCount = count;
		gallery.updateLayout();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		gallery.itemChanged();
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		gallery.itemChanged();
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		GalleryItem[] old = items;
		items = new GalleryItem[0];
		itemCount = 0;
		for (GalleryItem child : old) {
			if (child != null && !child.isDisposed()) {
				child.dispose();
			}
		}
		gallery.forget(this);
		super.dispose();
	}
}
