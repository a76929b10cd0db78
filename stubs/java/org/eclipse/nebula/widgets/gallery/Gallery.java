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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A thumbnail gallery: top-level items (groups) holding child items, laid out and painted by the
 * group renderer, each item painted by the item renderer. With SWT.VIRTUAL the items are filled on
 * demand through SWT.SetData. A click selects (Ctrl/Shift add to the selection) and sends
 * SWT.Selection; a double click sends SWT.DefaultSelection.
 */
public class Gallery extends Canvas {

	private AbstractGalleryGroupRenderer groupRenderer = new NoGroupRenderer();
	private AbstractGalleryItemRenderer itemRenderer = new DefaultGalleryItemRenderer();
	private boolean virtualGroups = false;
	private final boolean virtual;

	private GalleryItem[] items = new GalleryItem[0];
	private int itemCount = 0;
	private ArrayList<GalleryItem> selection = new ArrayList<GalleryItem>();
	private int scrollY = 0;
	private boolean painting = false;
	private boolean disposing = false;

	public Gallery(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		virtual = (style & SWT.VIRTUAL) != 0;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		groupRenderer.setGallery(this);
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Paint:
					paint(event.gc, new Rectangle(event.x, event.y, event.width, event.height));
					break;
				case SWT.Resize:
					updateLayout();
					break;
				case SWT.MouseDown:
					if (event.button == 1) {
						click(event);
					}
					break;
				case SWT.MouseDoubleClick:
					GalleryItem item = getItem(new Point(event.x, event.y));
					if (item != null) {
						Event e = new Event();
						e.item = item;
						notifyListeners(SWT.DefaultSelection, e);
					}
					break;
				case SWT.Dispose:
					disposing = true;
					disposeItems();
					break;
				default:
					break;
				}
			}
		};
		addListener(SWT.Paint, listener);
		addListener(SWT.Resize, listener);
		addListener(SWT.MouseDown, listener);
		addListener(SWT.MouseDoubleClick, listener);
		addListener(SWT.Dispose, listener);
		// Only the vertical bar is wired, and groups are always stacked top to bottom; Nebula's
		// Gallery also lays groups out side by side and scrolls horizontally when made with
		// SWT.H_SCROLL, which this stub ignores.
		ScrollBar bar = getVerticalBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					scrollY = getVerticalBar().getSelection();
					redraw();
				}
			});
		}
	}

	public void setGroupRenderer(AbstractGalleryGroupRenderer renderer) {
		checkWidget();
		groupRenderer = renderer;
		renderer.setGallery(this);
		updateLayout();
	}

	public void setItemRenderer(AbstractGalleryItemRenderer renderer) {
		checkWidget();
		itemRenderer = renderer;
		redraw();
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
		updateLayout();
	}

	public int getItemCount() {
		checkWidget();
		return itemCount;
	}

	/**
	 * The top-level item at index, made (and in a virtual gallery filled) on first use.
	 */
	public GalleryItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if (items[index] == null) {
			items[index] = new GalleryItem(this, SWT.NONE, index);
			fill(items[index]);
		}
		return items[index];
	}

	public GalleryItem[] getSelection() {
		checkWidget();
		return selection.toArray(new GalleryItem[selection.size()]);
	}

	public void setSelection(GalleryItem[] newSelection) {
		checkWidget();
		selection = new ArrayList<GalleryItem>();
		if (newSelection != null) {
			for (GalleryItem item : newSelection) {
				if (item != null && !item.isDisposed() && !selection.contains(item)) {
					selection.add(item);
				}
			}
		}
		redraw();
	}

	public int getSelectionCount() {
		checkWidget();
		return selection.size();
	}

	/**
	 * The item at a point of the client area, or null.
	 */
	public GalleryItem getItem(Point coords) {
		checkWidget();
		int width = getClientArea().width;
		int y = coords.y + scrollY;
		for (int i = 0; i < itemCount; i++) {
			GalleryItem group = getItem(i);
			int height = groupRenderer.getGroupHeight(group, width);
			if (y < height) {
				return groupRenderer.getItem(group, width, coords.x, y);
			}
			y -= height;
		}
		return null;
	}

	/**
	 * The index of a top-level item, or -1.
	 */
	public int indexOf(GalleryItem item) {
		checkWidget();
		if (item == null || item.getParentItem() != null || item.index >= itemCount || items[item.index] != item) {
			return -1;
		}
		return item.index;
	}

	public void removeAll() {
		checkWidget();
		disposeItems();
		if (!disposing) {
			updateLayout();
		}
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

	// ---- for the items and renderers

	void fill(GalleryItem item) {
		if (virtual) {
			Event event = new Event();
			event.item = item;
			event.index = item.index;
			notifyListeners(SWT.SetData, event);
		}
	}

	void itemChanged() {
		if (!painting && !disposing && !isDisposed()) {
			redraw();
		}
	}

	void forget(GalleryItem item) {
		selection.remove(item);
	}

	void drawItem(GC gc, GalleryItem item, int x, int y, int width, int height) {
		itemRenderer.draw(gc, item, x, y, width, height, selection.contains(item));
	}

	/**
	 * Recomputes the scroll range after a change of size or item count.
	 */
	void updateLayout() {
		if (disposing || isDisposed()) {
			return;
		}
		Rectangle area = getClientArea();
		int total = 0;
		for (int i = 0; i < itemCount; i++) {
			total += groupRenderer.getGroupHeight(getItem(i), area.width);
		}
		ScrollBar bar = getVerticalBar();
		if (bar != null) {
			bar.setMaximum(Math.max(1, total));
			bar.setThumb(Math.max(1, Math.min(total, area.height)));
			bar.setPageIncrement(Math.max(1, area.height));
			bar.setIncrement(32);
			scrollY = Math.max(0, Math.min(scrollY, total - area.height));
			bar.setSelection(scrollY);
		}
		redraw();
	}

	private void paint(GC gc, Rectangle clip) {
		painting = true;
		try {
			gc.setBackground(getBackground());
			gc.fillRectangle(clip);
			int width = getClientArea().width;
			int y = -scrollY;
			Rectangle groupClip = new Rectangle(clip.x, clip.y, clip.width, clip.height);
			for (int i = 0; i < itemCount && y < clip.y + clip.height; i++) {
				GalleryItem group = getItem(i);
				int height = groupRenderer.getGroupHeight(group, width);
				if (y + height > clip.y) {
					groupRenderer.draw(gc, group, y, width, groupClip);
				}
				y += height;
			}
		} finally {
			painting = false;
		}
	}

	private void click(Event event) {
		GalleryItem item = getItem(new Point(event.x, event.y));
		if ((event.stateMask & (SWT.MOD1 | SWT.MOD2)) != 0 && (getStyle() & SWT.MULTI) != 0) {
			if (item != null && !selection.remove(item)) {
				selection.add(item);
			}
		} else {
			selection.clear();
			if (item != null) {
				selection.add(item);
			}
		}
		redraw();
		Event e = new Event();
		e.item = item;
		notifyListeners(SWT.Selection, e);
	}

	private void disposeItems() {
		selection = new ArrayList<GalleryItem>();
		GalleryItem[] old = items;
		items = new GalleryItem[0];
		itemCount = 0;
		for (GalleryItem item : old) {
			if (item != null && !item.isDisposed()) {
				item.dispose();
			}
		}
	}
}
