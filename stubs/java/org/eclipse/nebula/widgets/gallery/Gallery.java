/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no package
 * registry serves. Written from its callers in ScavengerUI, with only the members they use; not
 * taken from the library's sources.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A thumbnail gallery: top-level items (groups) holding child items. With SWT.VIRTUAL the items
 * are filled on demand through SWT.SetData.
 */
public class Gallery extends Canvas {

	private AbstractGalleryGroupRenderer groupRenderer;
	private AbstractGalleryItemRenderer itemRenderer;
	private boolean virtualGroups = false;

	private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
	private GalleryItem[] selection = new GalleryItem[0];

	public Gallery(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				disposeItems();
			}
		});
	}

	public void setGroupRenderer(AbstractGalleryGroupRenderer renderer) {
		checkWidget();
		groupRenderer = renderer;
	}

	public void setItemRenderer(AbstractGalleryItemRenderer renderer) {
		checkWidget();
		itemRenderer = renderer;
	}

	public void setVirtualGroups(boolean virtual) {
		checkWidget();
		virtualGroups = virtual;
	}

	/**
	 * Sets the number of top-level items (groups).
	 */
	public void setItemCount(int count) {
		checkWidget();
		if (count < 0) {
			count = 0;
		}
		while (items.size() > count) {
			GalleryItem last = items.remove(items.size() - 1);
			deselect(last);
			last.dispose();
		}
		while (items.size() < count) {
			items.add(new GalleryItem(this, SWT.NONE));
		}
	}

	public GalleryItem[] getSelection() {
		checkWidget();
		GalleryItem[] copy = new GalleryItem[selection.length];
		System.arraycopy(selection, 0, copy, 0, selection.length);
		return copy;
	}

	public void setSelection(GalleryItem[] newSelection) {
		checkWidget();
		if (newSelection == null) {
			newSelection = new GalleryItem[0];
		}
		GalleryItem[] copy = new GalleryItem[newSelection.length];
		System.arraycopy(newSelection, 0, copy, 0, newSelection.length);
		selection = copy;
	}

	public int getSelectionCount() {
		checkWidget();
		return selection.length;
	}

	/**
	 * The item at a point of the client area, or null.
	 */
	public GalleryItem getItem(Point coords) {
		checkWidget();
		return null;
	}

	/**
	 * The index of a top-level item, or -1.
	 */
	public int indexOf(GalleryItem item) {
		checkWidget();
		return items.indexOf(item);
	}

	public void removeAll() {
		checkWidget();
		disposeItems();
	}

	public void addSelectionListener(final SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				listener.widgetSelected(new SelectionEvent(event));
			}
		});
		addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				listener.widgetDefaultSelected(new SelectionEvent(event));
			}
		});
	}

	private void deselect(GalleryItem item) {
		ArrayList<GalleryItem> kept = new ArrayList<GalleryItem>();
		for (GalleryItem s : selection) {
			if (s != item && s.getParentItem() != item) {
				kept.add(s);
			}
		}
		selection = kept.toArray(new GalleryItem[kept.size()]);
	}

	private void disposeItems() {
		selection = new GalleryItem[0];
		ArrayList<GalleryItem> old = items;
		items = new ArrayList<GalleryItem>();
		for (GalleryItem item : old) {
			if (!item.isDisposed()) {
				item.dispose();
			}
		}
	}
}
