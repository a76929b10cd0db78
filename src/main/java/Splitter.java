/*
 * Builds a resizable window with a tool bar above a horizontal SashForm of virtual-table columns.
 * In the TEXTMESSAGE kind it fills them with devices, conversations and a Browser message pane
 * read from a PDB. The constructor calls setupToolbar and then setupForm before any subclass
 * constructor body or field initializer runs, so fields a subclass sets in those hooks must have
 * no initializer of their own. Worker threads hand data in through updateWithPDB or
 * updateWithDeviceInfo. The UI thread shows it through refreshAllFromPDB, whose item-count reset
 * makes the tables' SetData listeners redraw rows from deviceInfoTable, sortedDevices and the
 * conversation lists.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The TEXTMESSAGE main window and the base of the table-based browser windows (ScavengerUI,
 * DecipherChatUI, SplitterVM, BatteryUI): a Shell with a ToolBar over a SashForm of columns. The
 * constructor calls the hooks setupToolbar and setupForm, which subclasses override to fill their
 * own fields. It also hosts the shared utilities: PDF rendering, file-name sanitizing, model names.
 */
public class Splitter implements SplitterI, Reloadable {

	/**
	 * Returned by mapTypeToName for null or unknown product types, and so shown in the parentheses
	 * of device rows whose type is not in MODEL_NAMES.
	 */
	public static final String DEFAULT_MODEL_TYPE_NAME = "iOS Device";

	/**
	 * Opened by the Help tool button.
	 */
	private static final String HELP_URL = "https://vendor.example/support.html";

	/**
	 * Set by the first window's constructor, on the UI thread.
	 */
	protected static Color WHITE_BACKGROUND_COLOR;

	/**
	 * Parent of every dialog; reload and jumpToConversation do nothing once it is disposed.
	 */
	protected Shell myWindow;
	/**
	 * The left, virtual device column; row i shows sortedDevices.get(i), and each item's data is
	 * that device key.
	 */
	protected Table myBackupsList;
	protected ResourceBundle res = Resources.getLocalizedStringsBundle();
	/**
	 * Kept so that triggerPreferences can open the same drop-down; its data is the Menu set by
	 * addToolbarButtonWithMenu.
	 */
	protected ToolItem myPrefButton;

	/**
	 * Device key -> info map ("name", "type", "udid", "datelong", ...). The keys are the did as a
	 * String for TEXTMESSAGE and a Long in the ScavengerUI family.
	 */
	@SuppressWarnings("rawtypes")
	protected HashMap deviceInfoTable = new HashMap();
	/**
	 * The device keys in display order.
	 */
	@SuppressWarnings("rawtypes")
	protected List sortedDevices = new ArrayList();

	/**
	 * Null until updateWithPDB runs; refreshAllFromPDB, showConversation and
	 * recoverDeletedMessages all check it first.
	 */
	protected PDB myPDB;

	/**
	 * The display used by the thread helpers to reach the UI thread.
	 */
	private final Display myDisplay;
	/**
	 * The tables made by addColumn, left to right. The second one is the list whose selection the
	 * drop-down menus pass to shouldBeEnabled.
	 */
	private final ArrayList<Table> myColumns = new ArrayList<Table>();

	public Splitter(Display parent) {
		myDisplay = parent;
		// The colour is static, so only the first window reads it from the display and every later
		// window reuses it.
		if (WHITE_BACKGROUND_COLOR == null) {
			WHITE_BACKGROUND_COLOR = parent.getSystemColor(SWT.COLOR_WHITE);
		}
		myWindow = new Shell(parent, SWT.SHELL_TRIM);
		myWindow.setText(Util.getVersionString());
		if (Main.icons != null) {
			myWindow.setImages(Main.icons);
		}
		GridLayout layout = new GridLayout(1, false);
		// No margins or spacing, so the tool bar and the sash sit edge to edge.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		myWindow.setLayout(layout);

		ToolBar bar = new ToolBar(myWindow, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The one-column GridLayout places children in creation order, so creating the tool bar
		// before the SashForm puts it on top.
		setupToolbar(myWindow, bar);

		SashForm form = new SashForm(myWindow, SWT.HORIZONTAL);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setupForm(form);

		// The window is sized and placed by Util.calculateWindowLocation from this requested size.
		myWindow.setBounds(Util.calculateWindowLocation(null, parent, 1100, 760));
		if (Main.DEBUG) {
			System.out.println("Splitter window built: " + getClass().getName());
		}
		// Has a visible effect only when setupForm created the message browser, which happens in
		// the TEXTMESSAGE kind.
		showStartScreen();
	}

	// ------------------------------------------------------------------ SplitterI / Reloadable

	public Shell getShell() {
		return myWindow;
	}

	public void show() {
		myWindow.open();
	}

	/**
	 * Worker thread. TEXTMESSAGE reads the devices, the phone book and the conversations of the
	 * PDB here; refreshAllFromPDB then shows them.
	 */
	public void updateWithPDB(PDB pdb) {
		// Kept for every window kind, but only the TEXTMESSAGE window reads from it here.
		myPDB = pdb;
		if (isTextMessageWindow()) {
			// Loading on the worker keeps the slow PDB reads off the UI thread; loadFromPDB is
			// synchronized against the call in refreshAllFromPDB.
			loadFromPDB();
		}
	}

	/**
	 * Worker thread. The ScavengerUI family overrides this; the plain windows take the device
	 * list of a ScavengerFileFilter.
	 */
	public void updateWithDeviceInfo(BackupFileFilter f) {
		// Filters of any other type leave deviceInfoTable and sortedDevices unchanged.
		if (f instanceof ScavengerFileFilter) {
			ScavengerFileFilter filter = (ScavengerFileFilter) f;
			deviceInfoTable = filter.getDeviceInfoMap();
			sortedDevices = filter.getDevices();
		}
	}

	public void refreshAllFromPDB() {
		if (isTextMessageWindow() && myPDB != null) {
			// Skips a second read when updateWithPDB has just loaded. Resetting the flag
			// afterwards makes the next refresh without a new updateWithPDB read the PDB again;
			// for example, update, refresh, refresh loads twice, not three times.
			if (!myLoadedFromPDB) {
				loadFromPDB();
			}
			myLoadedFromPDB = false;
			// Open search dialogs are only marked stale here; each reruns its search when its
			// dialog is next activated.
			for (SearchUIDef def : myOpenSearches) {
				def.setNeedsRefresh(true);
			}
			// Rebuilds the conversation column of the device already shown from the freshly loaded
			// data, and clears its selection.
			showConversationList(mySelectedDevice);
		}
		if (myBackupsList != null && !myBackupsList.isDisposed()) {
			// In a virtual table, setting the count and then clearAll makes SetData fire again, so
			// the rows redraw from the new sortedDevices.
			myBackupsList.setItemCount(sortedDevices.size());
			myBackupsList.clearAll();
		}
	}

	public boolean triggerPreferences() {
		// Returns false when there is no preferences drop-down (no button, a disposed one, or one
		// without a Menu), so the caller can handle the request itself.
		if (myPrefButton == null || myPrefButton.isDisposed() || !(myPrefButton.getData() instanceof Menu)) {
			return false;
		}
		showToolItemMenu(myPrefButton, (Menu) myPrefButton.getData());
		return true;
	}

	/**
	 * Re-reads the licence state (Registration reads it on every query) and refreshes the lists
	 * and the current view.
	 */
	public void reload() {
		// Registration can call reload on an owner whose window has already closed.
		if (myWindow == null || myWindow.isDisposed()) {
			return;
		}
		refreshAllFromPDB();
		if (myBackupsList != null && !myBackupsList.isDisposed()) {
			TableItem[] selection = myBackupsList.getSelection();
			// If a device row is still selected, its view is shown again; otherwise every
			// selection is cleared.
			if (selection.length > 0) {
				selectLeftColumn(selection[0].getData());
				return;
			}
		}
		unselectEverything();
	}

	// ------------------------------------------------------------------ hooks

	protected void setupToolbar(Shell shell, ToolBar bar) {
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		// Null entries and separators are handled by fillMenu; the custom-location item carries
		// its own submenu.
		MenuItemDesc[] prefs = new MenuItemDesc[] { setupCustomBackupsMenuItem(), new MenuItemSeparator(),
				setupProxyMenuItem() };
		// On a Mac, the TEXTMESSAGE window adds two check items stored under the tmImportMac and
		// tmImportMacArchive preference keys.
		if (Util.IS_MAC && isTextMessageWindow()) {
			prefs = ArrayUtils.addAll(prefs, new MenuItemSeparator(),
					DecipherChatUI.makeSimpleCheckPreference("tmImportMac", false, "Import Messages from this Mac", null),
					DecipherChatUI.makeSimpleCheckPreference("tmImportMacArchive", false, "Import Messages Archive Files from this Mac", null));
		}
		myPrefButton = addToolbarButtonWithMenu(res.getString("TOOLBAR_PREFERENCES_TEXT"),
				res.getString("TOOLBAR_PREFERENCES_IMAGE"), bar, false, prefs);
		// The tool items appear in this order: Help, Preferences, Check for Updates, then the
		// TEXTMESSAGE items.
		addToolbarUpdateButton(bar, res);
		if (isTextMessageWindow()) {
			setupTextMessageToolbar(bar);
		}
	}

	protected void setupForm(SashForm form) {
		// The device column is created first, so it sits leftmost in the SashForm and is index 0
		// of myColumns.
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				mapBackupToTableItem(item, myBackupsList.indexOf(item));
			}
		}, false);
		// The selection and menu listeners and the owner drawing need myBackupsList, so they
		// follow its creation.
		setupLeftColumnListener();
		version7BackupsList();
		if (isTextMessageWindow()) {
			// The conversation column and the message browser come after the device column, which
			// makes them the second and third sash children.
			setupTextMessageForm(form);
		}
	}

	protected void showStartScreen() {
		if (myMessageBrowser != null && !myMessageBrowser.isDisposed()) {
			// Written inline with setText; the product name is escaped.
			myMessageBrowser.setText("<html><body style=\"font-family: sans-serif; color: #666; margin: 24px;\">"
					+ "<h2>" + Util.quoteXMLText(Util.getProductName()) + "</h2>"
					+ "<p>Choose a device in the left column, then a conversation, to read its messages.</p>"
					+ "<p>Use Search to find messages by their text, Calendar to see the messages of one day, "
					+ "and Recover Deleted to look for deleted messages of the chosen device.</p></body></html>");
		}
	}

	protected void selectLeftColumn(Object data) {
		if (isTextMessageWindow()) {
			// TEXTMESSAGE device keys are did Strings, so toString gives the did, and the message
			// pane goes back to the start screen because no conversation is chosen yet.
			showConversationList(data == null ? null : data.toString());
			showStartScreen();
		}
	}

	protected void unselectEverything() {
		if (myBackupsList != null && !myBackupsList.isDisposed()) {
			myBackupsList.deselectAll();
		}
		if (isTextMessageWindow()) {
			showConversationList(null);
		}
		showStartScreen();
	}

	// ------------------------------------------------------------------ columns

	protected Table addColumn(SashForm form, String headerOrNull, Listener setDataListener, boolean flag) {
		// VIRTUAL means items are filled only through the SetData listener, and SINGLE means
		// getSelection()[0] is the one selected row.
		final Table table = new Table(form, SWT.VIRTUAL | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		final TableColumn column = new TableColumn(table, SWT.LEFT);
		if (headerOrNull != null) {
			column.setText(headerOrNull);
			table.setHeaderVisible(true);
		}
		table.addListener(SWT.SetData, setDataListener);
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// The single column follows the table's width, but never drops below 10 pixels;
				// for example, a client width of 0 gives a 10-pixel column.
				column.setWidth(Math.max(table.getClientArea().width, 10));
			}
		});
		// Columns start empty; callers set the real count once data arrives.
		table.setItemCount(0);
		// The order of this list matters: index 1 is the list whose selection the drop-down menus
		// pass to shouldBeEnabled.
		myColumns.add(table);
		return table;
	}

	@SuppressWarnings("rawtypes")
	protected void mapBackupToTableItem(TableItem item, int index) {
		// An index outside sortedDevices leaves the row blank instead of throwing.
		if (index < 0 || index >= sortedDevices.size()) {
			return;
		}
		Object key = sortedDevices.get(index);
		Map info = (Map) deviceInfoTable.get(key);
		// For example, name "Test Phone", a numeric datelong and type "iPhone10,3" give "Test
		// Phone, <short date and time> (iPhone X)". A key with no info map shows only the key's
		// string.
		StringBuilder text = new StringBuilder();
		if (info != null) {
			Object name = info.get("name");
			text.append(name == null ? "No Device Name" : name.toString());
			Object when = info.get("datelong");
			// datelong is read as milliseconds and only when it is a Number; any other value drops
			// the date part.
			if (when instanceof Number) {
				text.append(", ");
				text.append(Util.getDateFormatDateTimeShort().format(new Date(((Number) when).longValue())));
			}
			text.append(" (");
			Object type = info.get("type");
			text.append(mapTypeToName(type == null ? null : type.toString()));
			text.append(")");
		} else {
			text.append(String.valueOf(key));
		}
		item.setText(text.toString());
		if (Main.icons != null && Main.icons.length > 0) {
			item.setImage(Main.icons[0]);
		}
		// The selection listener, the context menu and handleUpgrade all read the device key back
		// from here.
		item.setData(key);
	}

	protected void setupLeftColumnListener() {
		myBackupsList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] selection = myBackupsList.getSelection();
				if (selection.length > 0) {
					selectLeftColumn(selection[0].getData());
				}
			}
		});

		// The context menu's label and enabled state are recomputed on every showing, because the
		// selection may have changed since the last one.
		final Menu menu = new Menu(myBackupsList);
		final MenuItem activate = new MenuItem(menu, SWT.PUSH);
		activate.setText("Activate License for Device");
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				TableItem[] selection = myBackupsList.getSelection();
				if (selection.length == 0) {
					activate.setEnabled(false);
					return;
				}
				Object key = selection[0].getData();
				HashMap<String, Object> info = getInfoByUDID(getUDID(key));
				Object name = info.get("name");
				activate.setText(name == null ? "Activate License for Device" : "Activate License for " + name);
				// Offered only while Registration reports that device's UDID as a trial.
				activate.setEnabled(Registration.isTrialForUDID(getUDID(key)));
			}
		});
		activate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] selection = myBackupsList.getSelection();
				if (selection.length > 0) {
					activateDevice(selection[0].getData(), Splitter.this);
				}
			}
		});
		myBackupsList.setMenu(menu);
	}

	/**
	 * Backup rows have several lines (ScavengerUI adds the folder name), which a native table row
	 * does not show, so the rows are measured and drawn here.
	 */
	protected void version7BackupsList() {
		final Table table = myBackupsList;
		if (table == null) {
			return;
		}
		// Rows are separated by the extra height added in MeasureItem, not by grid lines.
		table.setLinesVisible(false);
		Listener painter = new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				String text = item.getText(event.index);
				Image image = item.getImage(event.index);
				// With no image, a zero rectangle makes the row height depend on the text alone.
				Rectangle imageBounds = image == null ? new Rectangle(0, 0, 0, 0) : image.getBounds();
				int imageWidth = image == null ? 0 : imageBounds.width + 6;
				GC gc = event.gc;
				switch (event.type) {
				case SWT.MeasureItem: {
					Point size = gc.textExtent(text);
					// Adds a 6-pixel gap after the image and 8 pixels of padding. For example, a
					// 32x32 icon with 120x16 text measures 32+6+120+8 = 166 wide and max(16,32)+8
					// = 40 high.
					event.width = imageWidth + size.x + 8;
					event.height = Math.max(size.y, imageBounds.height) + 8;
					break;
				}
				case SWT.EraseItem:
					// Clearing FOREGROUND stops the native text from being drawn; the background
					// and selection are still painted natively under the PaintItem text.
					event.detail &= ~SWT.FOREGROUND;
					break;
				case SWT.PaintItem: {
					// Starts 4 pixels in, half of the 8 pixels added in MeasureItem.
					int x = event.x + 4;
					if (image != null) {
						// Centred vertically; Math.max keeps the image at the row top when it is
						// taller than the row.
						gc.drawImage(image, x, event.y + Math.max(0, (event.height - imageBounds.height) / 2));
						x += imageWidth;
					}
					Point size = gc.textExtent(text);
					// Drawn transparent so the selection background shows through the text.
					gc.drawText(text, x, event.y + Math.max(0, (event.height - size.y) / 2), true);
					break;
				}
				default:
					break;
				}
			}
		};
		table.addListener(SWT.MeasureItem, painter);
		table.addListener(SWT.EraseItem, painter);
		table.addListener(SWT.PaintItem, painter);
	}

	// ------------------------------------------------------------------ devices and licences

	@SuppressWarnings("rawtypes")
	public String getUDID(Object deviceKey) {
		// A null key, a key with no info map, and an entry without "udid" all give MISSING_UDID.
		if (deviceKey == null) {
			return Registration.MISSING_UDID;
		}
		Object info = deviceInfoTable.get(deviceKey);
		if (info instanceof Map) {
			Object udid = ((Map) info).get("udid");
			if (udid != null) {
				return udid.toString();
			}
		}
		return Registration.MISSING_UDID;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected HashMap<String, Object> getInfoByUDID(String udid) {
		// The UDID is matched case-insensitively, and the first match in the map's iteration order
		// wins. A copy is returned, so callers can change it freely, and an empty map means no
		// match, so callers can call get without a null check.
		if (udid != null) {
			for (Object info : deviceInfoTable.values()) {
				if (info instanceof Map) {
					Object other = ((Map) info).get("udid");
					if (other != null && udid.equalsIgnoreCase(other.toString())) {
						return new HashMap<String, Object>((Map) info);
					}
				}
			}
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Per-device trial: the licence-code dialog. Licensed: activates the device for the licence.
	 */
	private void activateDevice(Object deviceKey, Reloadable owner) {
		String udid = getUDID(deviceKey);
		HashMap<String, Object> info = getInfoByUDID(udid);
		Object name = info.get("name");
		// For example, name "Test Phone" with type "iPad2,1" gives "Test Phone iPad2,1"; a missing
		// name becomes "No Device Name".
		String regName = (name == null ? "No Device Name" : name.toString()) + " " + info.get("type");
		// The per-device trial always goes through the licence-code dialog. Otherwise reload runs
		// only when registerUDID returns true.
		if (Registration.isPerDeviceTrial()) {
			Registration.dialogForLicenseCode(myWindow, true, owner, udid, regName);
		} else if (Registration.registerUDID(udid, regName, myWindow, owner)) {
			owner.reload();
		}
	}

	/**
	 * upgrade... links of the HTML views: "purchase" in the link opens the purchase page; otherwise
	 * the selected device is activated (or, in the per-device trial, the licence dialog opens).
	 * Registration calls owner.reload() when a code is accepted.
	 */
	protected void handleUpgrade(String location, Browser browser, Reloadable owner) {
		// Matches "purchase" anywhere in the link, in any case, so no device is needed for that
		// path.
		if (location != null && location.toLowerCase().contains("purchase")) {
			Registration.openPurchasePage();
			return;
		}
		Object key = null;
		if (myBackupsList != null && !myBackupsList.isDisposed()) {
			TableItem[] selection = myBackupsList.getSelection();
			if (selection.length > 0) {
				key = selection[0].getData();
			}
		}
		// With no selected device, or in the per-device trial, the licence dialog opens without a
		// UDID.
		if (key == null || Registration.isPerDeviceTrial()) {
			Registration.dialogForLicenseCode(myWindow, true, owner);
		} else {
			activateDevice(key, owner);
		}
	}

	// ------------------------------------------------------------------ toolbar

	protected void addToolbarSpace(ToolBar bar, int width) {
		ToolItem space = new ToolItem(bar, SWT.SEPARATOR);
		// A separator with a set width serves as an empty gap between tool items.
		space.setWidth(width);
	}

	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar bar, ResourceBundle res) {
		ToolItem help = new ToolItem(bar, SWT.PUSH);
		help.setText(res.getString(textKey));
		// The image key is looked up in the bundle, and the file is loaded from res/.
		help.setImage(Util.loadImage(bar.getDisplay(), "res/" + res.getString(imageKey)));
		help.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Util.openURLInBrowser(HELP_URL);
			}
		});
	}

	protected void addToolbarUpdateButton(ToolBar bar, ResourceBundle res) {
		ToolItem update = new ToolItem(bar, SWT.PUSH);
		update.setText("Check for Updates");
		update.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Util.checkForUpdates(true);
			}
		});
	}

	/**
	 * A drop-down tool item whose menu is built from the descriptors. Each time a menu opens, its
	 * items are enabled by shouldBeEnabled(backup selection, second column selection).
	 */
	protected ToolItem addToolbarButtonWithMenu(String text, String imageValue, ToolBar bar, boolean flag,
			MenuItemDesc[] items) {
		final ToolItem item = new ToolItem(bar, SWT.DROP_DOWN);
		item.setText(text);
		item.setImage(Util.loadImage(bar.getDisplay(), "res/" + imageValue));
		// The menu belongs to the shell, not to the tool item; storing it as the item's data lets
		// triggerPreferences find it.
		final Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		fillMenu(menu, items);
		item.setData(menu);
		// Any selection of the item, arrow or body, shows the menu below it.
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				showToolItemMenu(item, menu);
			}
		});
		return item;
	}

	private void showToolItemMenu(ToolItem item, Menu menu) {
		Rectangle bounds = item.getBounds();
		// Converts the item's bottom-left corner to display coordinates, so the menu opens just
		// under the item.
		Point at = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
		menu.setLocation(at);
		menu.setVisible(true);
	}

	private void fillMenu(Menu menu, MenuItemDesc[] items) {
		for (MenuItemDesc desc : items) {
			// Null descriptors are skipped, so callers can leave a slot empty.
			if (desc == null) {
				continue;
			}
			// Checked before the style choice because MenuItemSeparator is also a MenuItemDesc;
			// separators get no data, so menuShown never changes their enabled state.
			if (desc instanceof MenuItemSeparator) {
				new MenuItem(menu, SWT.SEPARATOR);
				continue;
			}
			// When a descriptor has several flags, the precedence is submenu, then radio, then
			// check.
			int style = SWT.PUSH;
			if (desc.submenu != null) {
				style = SWT.CASCADE;
			} else if (desc.radio) {
				style = SWT.RADIO;
			} else if (desc.check) {
				style = SWT.CHECK;
			}
			MenuItem menuItem = new MenuItem(menu, style);
			menuItem.setText(desc.text == null ? "" : desc.text);
			// menuShown reads this descriptor back to call shouldBeEnabled.
			menuItem.setData(desc);
			if (style == SWT.RADIO || style == SWT.CHECK) {
				menuItem.setSelection(desc.selected);
			}
			if (desc.submenu != null) {
				Menu submenu = new Menu(menu);
				menuItem.setMenu(submenu);
				// The recursive call ends by adding its own MenuShown listener, so submenu items
				// are also re-enabled each time the submenu opens.
				fillMenu(submenu, desc.submenu);
			}
			if (desc.listener != null) {
				menuItem.addSelectionListener(desc.listener);
			}
		}
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				Menu shown = (Menu) e.widget;
				TableItem[] backups = selectionOf(myBackupsList);
				// A window with fewer than two columns passes an empty array as the second-column
				// selection.
				TableItem[] names = selectionOf(myColumns.size() > 1 ? myColumns.get(1) : null);
				for (MenuItem mi : shown.getItems()) {
					if (mi.getData() instanceof MenuItemDesc) {
						// Each menu refreshes only its own items when it is shown.
						mi.setEnabled(((MenuItemDesc) mi.getData()).shouldBeEnabled(backups, names));
					}
				}
			}
		});
	}

	private static TableItem[] selectionOf(Table table) {
		// Callers always receive an array, never null.
		if (table == null || table.isDisposed()) {
			return new TableItem[0];
		}
		return table.getSelection();
	}

	/**
	 * Adds or removes backup locations: parent folders (cbLocations) and single backups
	 * (cbSingleBak). Backups are read only at start-up, so the user is told to restart.
	 */
	protected MenuItemDesc setupCustomBackupsMenuItem() {
		// Each entry calls addCustomBackupLocation with its own preference key: cbLocations for
		// parent folders, cbSingleBak for single backups.
		MenuItemDesc addFolder = new MenuItemDesc("Add Folder Containing Backups...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addCustomBackupLocation("cbLocations");
			}
		}, null);
		MenuItemDesc addSingle = new MenuItemDesc("Add Single Backup Folder...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addCustomBackupLocation("cbSingleBak");
			}
		}, null);
		MenuItemDesc remove = new MenuItemDesc("Remove Custom Backup Locations...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeCustomBackupLocations();
			}
		}, null);
		return new MenuItemDesc("Custom Backup Locations", null, new MenuItemDesc[] { addFolder, addSingle, remove });
	}

	@SuppressWarnings("unchecked")
	private void addCustomBackupLocation(String prefKey) {
		// The chooser starts in the folder last chosen, or in the user's home folder the first
		// time.
		String filterPath = (String) Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));
		DirectoryDialog dialog = new DirectoryDialog(myWindow);
		dialog.setFilterPath(filterPath);
		dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
		String path = dialog.open();
		if (path == null) {
			return;
		}
		Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath());
		// Works on a copy of the stored list and skips a path that is already in it, so adding the
		// same folder twice stores it once.
		ArrayList<String> locations = new ArrayList<String>(
				(ArrayList<String>) Preferences.getPreferenceItem(prefKey, new ArrayList<String>()));
		if (!locations.contains(path)) {
			locations.add(path);
		}
		Preferences.setPreferenceItem(prefKey, locations);
		// Backups are read only at start-up, so this dialog tells the user to restart.
		Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE"),
				myWindow.getDisplay(), myWindow);
	}

	@SuppressWarnings("unchecked")
	private void removeCustomBackupLocations() {
		final ArrayList<String> folders = new ArrayList<String>(
				(ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>()));
		final ArrayList<String> singles = new ArrayList<String>(
				(ArrayList<String>) Preferences.getPreferenceItem("cbSingleBak", new ArrayList<String>()));
		// With nothing stored, an information dialog appears instead of an empty list.
		if (folders.isEmpty() && singles.isEmpty()) {
			Main.dialogIt("No custom backup locations have been added.", "Custom Backup Locations",
					myWindow.getDisplay(), myWindow);
			return;
		}
		final Shell dialog = new Shell(myWindow, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		dialog.setText("Remove Custom Backup Locations");
		dialog.setLayout(new GridLayout(1, false));
		Label hint = new Label(dialog, SWT.WRAP);
		hint.setText("Select the locations to remove:");
		final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(dialog,
				SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// The list shows all folders, then all singles; removal relies on this order to map a row
		// back to its source list.
		for (String folder : folders) {
			list.add(folder);
		}
		for (String single : singles) {
			list.add(single);
		}
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 150;
		listData.widthHint = 420;
		list.setLayoutData(listData);
		Button removeButton = new Button(dialog, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int[] chosen = list.getSelectionIndices();
				if (chosen.length == 0) {
					return;
				}
				ArrayList<String> keptFolders = new ArrayList<String>();
				ArrayList<String> keptSingles = new ArrayList<String>();
				for (int i = 0; i < folders.size() + singles.size(); i++) {
					if (list.isSelected(i)) {
						continue;
					}
					// Rows below folders.size() are folders; the others are singles. For example,
					// with 2 folders and 1 single, row 2 is singles.get(0).
					if (i < folders.size()) {
						keptFolders.add(folders.get(i));
					} else {
						keptSingles.add(singles.get(i - folders.size()));
					}
				}
				// Both keys are rewritten, even when only one list changed.
				Preferences.setPreferenceItem("cbLocations", keptFolders);
				Preferences.setPreferenceItem("cbSingleBak", keptSingles);
				dialog.close();
				Main.dialogIt("The backup locations were removed. Please restart " + Util.getProductName()
						+ " to reload your backups.", "Custom Backup Locations", myWindow.getDisplay(), myWindow);
			}
		});
		dialog.pack();
		dialog.open();
	}

	protected MenuItemDesc setupProxyMenuItem() {
		return new MenuItemDesc("Proxy Settings...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Registration.setupProxy(myWindow);
			}
		}, null);
	}

	/**
	 * One radio item per paper size; the chosen enum constant is stored under prefKey.
	 */
	protected MenuItemDesc makePDFPaperChoice(final String prefKey, String menuText) {
		Object stored = Preferences.getPreferenceItem(prefKey, PDFPaperSize.LETTER);
		// A stored value that is not a PDFPaperSize falls back to LETTER.
		PDFPaperSize current = stored instanceof PDFPaperSize ? (PDFPaperSize) stored : PDFPaperSize.LETTER;
		PDFPaperSize[] sizes = PDFPaperSize.values();
		MenuItemDesc[] choices = new MenuItemDesc[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			final PDFPaperSize size = sizes[i];
			choices[i] = new MenuItemDesc(size.label, new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Radio items also fire for the item being cleared
					if (((MenuItem) e.widget).getSelection()) {
						Preferences.setPreferenceItem(prefKey, size);
					}
				}
			}, null);
			choices[i].radio = true;
			// Marks the stored size as the initially selected radio item.
			choices[i].selected = size == current;
		}
		return new MenuItemDesc(menuText, null, choices);
	}

	/**
	 * Returns null when the dialog is cancelled; otherwise it stores the absolute path so the next
	 * dialog starts there.
	 */
	protected String getSavePath() {
		String filterPath = (String) Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home"));
		DirectoryDialog dialog = new DirectoryDialog(myWindow);
		dialog.setFilterPath(filterPath);
		dialog.setMessage("Choose the folder to save into");
		String path = dialog.open();
		if (path == null) {
			return null;
		}
		String absolute = new File(path).getAbsolutePath();
		Preferences.setPreferenceItem("saveLocation", absolute);
		return absolute;
	}

	// ------------------------------------------------------------------ threads

	/**
	 * Worker threads: runs r on the UI thread, waiting for it, if every composite is still alive.
	 */
	protected void inMainThread2(final Runnable r, final Composite[] mustBeAlive) {
		// syncExec blocks the worker until r has run. r is skipped when any composite in
		// mustBeAlive is null or disposed. A disposed display is ignored, and every other SWT
		// error is rethrown.
		if (myDisplay.isDisposed()) {
			return;
		}
		try {
			myDisplay.syncExec(new Runnable() {
				public void run() {
					for (Composite c : mustBeAlive) {
						if (c == null || c.isDisposed()) {
							return;
						}
					}
					r.run();
				}
			});
		} catch (SWTException e) {
			if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
				throw e;
			}
		}
	}

	private void asyncIfAlive(final Widget w, final Runnable r) {
		// Checked before queuing and again on the UI thread, because the widget can be disposed in
		// between. A null widget, such as a missing progress bar, just skips the update.
		if (w == null || w.isDisposed() || myDisplay.isDisposed()) {
			return;
		}
		try {
			myDisplay.asyncExec(new Runnable() {
				public void run() {
					if (!w.isDisposed()) {
						r.run();
					}
				}
			});
		} catch (SWTException e) {
			if (e.code != SWT.ERROR_DEVICE_DISPOSED) {
				throw e;
			}
		}
	}

	protected void updateProgressBar(final ProgressBar pb, final int value) {
		asyncIfAlive(pb, new Runnable() {
			public void run() {
				pb.setSelection(value);
			}
		});
	}

	protected void setProgressBarMax(final ProgressBar pb, final int max) {
		asyncIfAlive(pb, new Runnable() {
			public void run() {
				// Keeps the maximum at 1 or more; for example, a total of 0 becomes 1.
				pb.setMaximum(Math.max(1, max));
			}
		});
	}

	protected void incrementProgressBarProgress(final ProgressBar pb, final int by) {
		asyncIfAlive(pb, new Runnable() {
			public void run() {
				// Clamped at the maximum; for example, maximum 100, selection 95 and by 10 give
				// 100.
				pb.setSelection(Math.min(pb.getMaximum(), pb.getSelection() + by));
			}
		});
	}

	protected void updateText(final Label l, final String text) {
		asyncIfAlive(l, new Runnable() {
			public void run() {
				l.setText(text == null ? "" : text);
				// Lays the parent out again so the label can take the width of its new text.
				l.getParent().layout(true);
			}
		});
	}

	// ------------------------------------------------------------------ messages (TEXTMESSAGE)

	/**
	 * One conversation of a device: its name in the PDB (a handle, or a group key holding "|")
	 * and the date of its newest message.
	 */
	private static class Conversation {
		String name;
		Date newest;
	}

	/**
	 * Row i shows myShownConversations.get(i), and each item's data is that conversation's name.
	 */
	Table myConversationList;
	Browser myMessageBrowser;
	/**
	 * did String -> conversations of that device, newest first.
	 */
	private HashMap<String, ArrayList<Conversation>> myConversations = new HashMap<String, ArrayList<Conversation>>();
	/**
	 * The selected device's list from myConversations, in the same object, index-aligned with the
	 * conversation table's rows; an empty list when no device or conversations.
	 */
	private ArrayList<Conversation> myShownConversations = new ArrayList<Conversation>();
	/**
	 * Address-book entries keyed number + did (PDB.loadPhoneBook); SplitterVM fills it too.
	 */
	@SuppressWarnings("rawtypes")
	protected HashMap myPhoneBook = new HashMap();
	/**
	 * The did of the device whose conversations are shown, or null.
	 */
	private String mySelectedDevice;
	/**
	 * True between a load in updateWithPDB and the next refreshAllFromPDB, which then skips its
	 * own load.
	 */
	private boolean myLoadedFromPDB = false;
	/**
	 * The temporary page now in the message pane. It is replaced and deleted by each
	 * showConversation, and is the only file the pane's location listener lets load inside it.
	 */
	File myConversationFile;
	/**
	 * The open search dialogs, which refreshAllFromPDB marks as needing refresh; each dialog
	 * removes itself when disposed.
	 */
	private final ArrayList<SearchUIDef> myOpenSearches = new ArrayList<SearchUIDef>();

	/**
	 * Both the scheme of search-result links (dtmconvo:did/uid/encoded name) and the Browser data
	 * key that marks their listener as installed.
	 */
	private static final String CONVERSATION_LINK = "dtmconvo:";

	private boolean isTextMessageWindow() {
		return Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE;
	}

	/**
	 * Reads the devices, the phone book and every device's conversations from the PDB.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized void loadFromPDB() {
		final HashMap devices = myPDB.loadDeviceInfo();
		ArrayList keys = new ArrayList(devices.keySet());
		// Sorts by name ignoring case, then newest datelong first, with a missing date counted as
		// 0. For example, two devices with the same name and dates 200 and 100 put 200 first. A
		// missing name sorts as the text "null".
		Collections.sort(keys, new Comparator() {
			public int compare(Object a, Object b) {
				Map ia = (Map) devices.get(a);
				Map ib = (Map) devices.get(b);
				String na = String.valueOf(ia.get("name"));
				String nb = String.valueOf(ib.get("name"));
				int byName = na.compareToIgnoreCase(nb);
				if (byName != 0) {
					return byName;
				}
				Long da = PDB.lookupToLong(ia, "datelong");
				Long db = PDB.lookupToLong(ib, "datelong");
				return Long.compare(db == null ? 0 : db, da == null ? 0 : da);
			}
		});
		// The LinkedHashMap keeps conversations in first-seen order, which the later stable sort
		// keeps for equal dates.
		final HashMap<String, LinkedHashMap<String, Conversation>> byDevice = new HashMap<String, LinkedHashMap<String, Conversation>>();
		try {
			myPDB.query(new PDB.I() {
				public void processMessage(PDB.Message m) {
					// Messages without a conversation name are left out of every list.
					if (m.name == null) {
						return;
					}
					LinkedHashMap<String, Conversation> convos = byDevice.get(m.device);
					if (convos == null) {
						convos = new LinkedHashMap<String, Conversation>();
						byDevice.put(m.device, convos);
					}
					Conversation c = convos.get(m.name);
					if (c == null) {
						c = new Conversation();
						c.name = m.name;
						convos.put(m.name, c);
					}
					// Keeps the latest date. The first message sets it even when its date is null,
					// and a later null date never replaces a set one.
					if (c.newest == null || (m.date != null && m.date.after(c.newest))) {
						c.newest = m.date;
					}
				}
			});
		} catch (PDBException e) {
			System.out.println("Could not read the conversations: " + e);
			e.printStackTrace();
		} finally {
			// completeProcess ends the query on every path, including a failed read.
			myPDB.completeProcess();
		}
		// The new lists are built aside and assigned to the fields together at the end, so a
		// failed query leaves whatever conversations were gathered, sorted, instead of half-filled
		// maps.
		HashMap<String, ArrayList<Conversation>> conversations = new HashMap<String, ArrayList<Conversation>>();
		for (Map.Entry<String, LinkedHashMap<String, Conversation>> e : byDevice.entrySet()) {
			ArrayList<Conversation> list = new ArrayList<Conversation>(e.getValue().values());
			Collections.sort(list, new Comparator<Conversation>() {
				public int compare(Conversation a, Conversation b) {
					long ta = a.newest == null ? 0 : a.newest.getTime();
					long tb = b.newest == null ? 0 : b.newest.getTime();
					// Newest first; conversations without a date count as 0 and come last.
					return Long.compare(tb, ta);
				}
			});
			conversations.put(e.getKey(), list);
		}
		myPhoneBook = myPDB.loadPhoneBook();
		myConversations = conversations;
		// The device table and order are replaced as a pair, keyed by the did Strings of
		// loadDeviceInfo.
		deviceInfoTable = devices;
		sortedDevices = keys;
		myLoadedFromPDB = true;
	}

	private void setupTextMessageToolbar(ToolBar bar) {
		ToolItem search = new ToolItem(bar, SWT.PUSH);
		search.setText("Search");
		search.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				openSearchDialog(null);
			}
		});
		ToolItem calendar = new ToolItem(bar, SWT.PUSH);
		calendar.setText("Calendar");
		calendar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				openCalendarSearch();
			}
		});
		MenuItemDesc recover = new MenuItemDesc("Recover Deleted Messages", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				recoverDeletedMessages(false);
			}
		}, null) {
			// Enabled only with a device selected, the same condition recoverDeletedMessages
			// checks before it starts.
			public boolean shouldBeEnabled(TableItem[] backupSelection, TableItem[] nameSelection) {
				return backupSelection.length > 0;
			}
		};
		MenuItemDesc deepRecover = new MenuItemDesc("Recover Deleted Messages (Deep Scan)", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				recoverDeletedMessages(true);
			}
		}, null) {
			public boolean shouldBeEnabled(TableItem[] backupSelection, TableItem[] nameSelection) {
				return backupSelection.length > 0;
			}
		};
		addToolbarButtonWithMenu("Recover Deleted", "recover.png", bar, false, new MenuItemDesc[] { recover, deepRecover });
	}

	private void setupTextMessageForm(SashForm form) {
		myConversationList = addColumn(form, "Conversations", new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				mapConversationToTableItem(item, myConversationList.indexOf(item));
			}
		}, false);
		myConversationList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The row index maps into myShownConversations; uid -1 shows the conversation with
				// no message highlighted.
				int index = myConversationList.getSelectionIndex();
				if (index >= 0 && index < myShownConversations.size() && mySelectedDevice != null) {
					showConversation(mySelectedDevice, myShownConversations.get(index).name, -1);
				}
			}
		});
		myMessageBrowser = getBrowser(form);
		myMessageBrowser.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				// Attachment links open in the system's viewer, not in the message pane
				String location = event.location;
				// Only file: links are intercepted, and only while a conversation page is shown;
				// every other location loads normally.
				if (location == null || !location.startsWith("file:") || myConversationFile == null) {
					return;
				}
				File target;
				try {
					// The fragment is cut off first because File(URI) rejects a URI that has a
					// fragment, and pages are loaded with #m<uid>. A bad URI leaves the navigation
					// alone.
					target = new File(new URI(location.replaceFirst("#.*$", "")));
				} catch (Exception e) {
					return;
				}
				// The conversation page itself, including its anchor jumps, still loads. Any other
				// file is cancelled here and opened outside the pane.
				if (!target.getAbsoluteFile().equals(myConversationFile.getAbsoluteFile())) {
					event.doit = false;
					Util.openFile(target.getAbsolutePath());
				}
			}
		});
		// Weights for the device, conversation and message columns, in sash order.
		form.setWeights(new int[] { 25, 25, 50 });
	}

	private void showConversationList(String did) {
		// A null did, or a device with no conversations, shows an empty list; the conversation
		// selection is always cleared.
		mySelectedDevice = did;
		ArrayList<Conversation> list = did == null ? null : myConversations.get(did);
		myShownConversations = list == null ? new ArrayList<Conversation>() : list;
		if (myConversationList != null && !myConversationList.isDisposed()) {
			myConversationList.deselectAll();
			myConversationList.setItemCount(myShownConversations.size());
			myConversationList.clearAll();
		}
	}

	private void mapConversationToTableItem(TableItem item, int index) {
		if (index < 0 || index >= myShownConversations.size()) {
			return;
		}
		Conversation c = myShownConversations.get(index);
		// Only the date of the newest message is shown, in parentheses; a conversation with no
		// date shows just the name.
		String when = c.newest == null ? "" : " (" + Util.getDateFormatDateOnlyShort().format(c.newest) + ")";
		item.setText(contactNameFor(mySelectedDevice, c.name) + when);
		item.setData(c.name);
	}

	/**
	 * The address-book name of a handle on the device, the names of a group's members joined with
	 * ", ", or the handle itself when the phone book does not know it.
	 */
	String contactNameFor(String did, String handle) {
		if (handle == null) {
			return "Unknown";
		}
		// A group key is split on '|', empty members are skipped, and each member is looked up
		// alone. For example, "a|b|" gives the name of a, ", ", then the name of b.
		if (handle.indexOf('|') >= 0) {
			StringBuilder names = new StringBuilder();
			for (String member : handle.split("\\|")) {
				if (member.length() == 0) {
					continue;
				}
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(contactNameFor(did, member));
			}
			return names.toString();
		}
		// The import files each contact under every address of the device's messages that is
		// that contact's number or e-mail, keyed number + did
		Object entry = myPhoneBook.get(handle + did);
		if (entry instanceof PDB.AddressBookEntry && ((PDB.AddressBookEntry) entry).name != null) {
			return ((PDB.AddressBookEntry) entry).name;
		}
		// An entry without a name, or no entry at all, falls back to the raw handle.
		return handle;
	}

	private String deviceNameFor(String did) {
		Object info = deviceInfoTable.get(did);
		if (info instanceof Map) {
			Object name = ((Map<?, ?>) info).get("name");
			if (name != null) {
				return name.toString();
			}
		}
		// A device without a name is shown as "Device <did>".
		return "Device " + did;
	}

	/**
	 * Shows the messages of one conversation, oldest first, with their attachments. With a
	 * message uid, that message is highlighted and scrolled to.
	 */
	private void showConversation(String did, String name, long uid) {
		if (myPDB == null || myMessageBrowser == null || myMessageBrowser.isDisposed()) {
			return;
		}
		// one list per message: the query gives a message once per attachment
		final ArrayList<ArrayList<PDB.Message>> messages = new ArrayList<ArrayList<PDB.Message>>();
		try {
			myPDB.queryFor(name, did, false, new PDB.I() {
				public void processMessage(PDB.Message m) {
					ArrayList<PDB.Message> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
					// Only adjacent rows with the same uid are merged, so the grouping depends on
					// the query returning a message's rows together.
					if (last == null || last.get(0).uid != m.uid) {
						last = new ArrayList<PDB.Message>();
						messages.add(last);
					}
					last.add(m);
				}
			});
		} catch (PDBException e) {
			System.out.println("Could not read the conversation " + name + ": " + e);
			e.printStackTrace();
		} finally {
			myPDB.completeProcess();
		}
		try {
			// Written into the app directory, the same directory relative attachment paths resolve
			// against.
			File page = File.createTempFile("dtm_msgs", ".html", PDB.decipherAppDirFile);
			page.deleteOnExit();
			Writer w = getUTF8Writer(page);
			try {
				writeConversationHTML(w, did, name, messages, uid);
			} finally {
				w.close();
			}
			// The old page is deleted only after the new one is written, so a write failure leaves
			// the old page on show.
			if (myConversationFile != null) {
				myConversationFile.delete();
			}
			myConversationFile = page;
			// The #m<uid> fragment scrolls to the div id that writeConversationHTML gives each
			// message; uid -1 adds no fragment.
			myMessageBrowser.setUrl(page.toURI().toString() + (uid >= 0 ? "#m" + uid : ""));
		} catch (IOException e) {
			System.out.println("Could not write the conversation page: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Shared by conversation pages and search results: .in and .out align the bubbles, .found
	 * outlines the highlighted message, and .hit styles each search row.
	 */
	private static final String MESSAGE_CSS = "body { font-family: sans-serif; font-size: 13px; margin: 12px; }\n"
			+ ".msg { margin: 6px 0; display: flex; flex-direction: column; }\n"
			+ ".in { align-items: flex-start; } .out { align-items: flex-end; }\n"
			+ ".bubble { max-width: 70%; padding: 6px 10px; border-radius: 12px; white-space: pre-wrap; word-wrap: break-word; }\n"
			+ ".in .bubble { background: #e5e5ea; color: #000; } .out .bubble { background: #0b84ff; color: #fff; }\n"
			+ ".meta { font-size: 11px; color: #888; margin: 2px 6px; }\n"
			+ ".out a { color: #fff; }\n"
			+ "img.att { max-width: 320px; max-height: 320px; border-radius: 8px; display: block; margin-top: 4px; }\n"
			+ ".found .bubble { outline: 3px solid #f5c400; }\n"
			+ ".hit { border-bottom: 1px solid #ddd; padding: 6px 0; } .hit .text { white-space: pre-wrap; }\n";

	private void writeConversationHTML(Writer w, String did, String name, ArrayList<ArrayList<PDB.Message>> messages, long uid)
			throws IOException {
		// A name holding '|' is a group key, so incoming messages name their own chat_sender.
		boolean group = name != null && name.indexOf('|') >= 0;
		DateFormat fmt = Util.getDateFormatDateTimeMedium();
		w.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><style>\n" + MESSAGE_CSS + "</style></head><body>\n");
		w.write("<h3>" + Util.quoteXMLText(contactNameFor(did, name)) + "</h3>\n");
		for (ArrayList<PDB.Message> rows : messages) {
			PDB.Message m = rows.get(0);
			String sender;
			// Outgoing messages are "Me". Incoming group messages use chat_sender when it is set;
			// every other incoming message uses the conversation's contact.
			if (!m.incoming) {
				sender = "Me";
			} else if (group && m.chat_sender != null) {
				sender = contactNameFor(did, m.chat_sender);
			} else {
				sender = contactNameFor(did, name);
			}
			w.write("<div id=\"m" + m.uid + "\" class=\"msg " + (m.incoming ? "in" : "out") + (m.uid == uid ? " found" : "")
					+ "\"><div class=\"meta\">" + Util.quoteXMLText(sender)
					+ (m.date == null ? "" : " &middot; " + Util.quoteXMLText(fmt.format(m.date))) + "</div>");
			w.write("<div class=\"bubble\">");
			if (m.message != null) {
				// U+FFFC marks where an attachment sat in the text
				w.write(Util.quoteXMLText(m.message.replace("\uFFFC", "").trim()));
			}
			// The text comes from the first row only, but every row adds its attachment, so a
			// message with three attachments shows three.
			for (PDB.Message row : rows) {
				writeAttachmentHTML(w, row);
			}
			w.write("</div></div>\n");
		}
		if (messages.isEmpty()) {
			w.write("<p>This conversation has no messages.</p>\n");
		}
		w.write("</body></html>\n");
	}

	private static boolean isImageFile(File f) {
		// Decided by file extension alone, ignoring case.
		String n = f.getName().toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp")
				|| n.endsWith(".webp");
	}

	private static File attachmentFile(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		// Relative attachment paths resolve against the app directory.
		return f.isAbsolute() ? f : new File(PDB.decipherAppDirFile, path);
	}

	private void writeAttachmentHTML(Writer w, PDB.Message m) throws IOException {
		File picture = attachmentFile(m.picture);
		File preview = attachmentFile(m.preview);
		if (picture == null && preview == null) {
			return;
		}
		// A placeholder is shown only when the picture is missing and there is no existing
		// preview.
		if (picture != null && !picture.exists() && (preview == null || !preview.exists())) {
			w.write("<div>[attachment missing: " + Util.quoteXMLText(picture.getName()) + "]</div>");
			return;
		}
		// An existing image picture is shown itself. Otherwise an existing image preview is shown,
		// linking to the picture when it exists. Otherwise a plain file link is written.
		if (picture != null && picture.exists() && isImageFile(picture)) {
			w.write("<a href=\"" + picture.toURI() + "\"><img class=\"att\" src=\"" + picture.toURI() + "\"></a>");
		} else if (preview != null && preview.exists() && isImageFile(preview)) {
			String target = (picture != null && picture.exists() ? picture : preview).toURI().toString();
			w.write("<a href=\"" + target + "\"><img class=\"att\" src=\"" + preview.toURI() + "\"></a>");
		} else {
			File f = picture != null && picture.exists() ? picture : preview;
			w.write("<div><a href=\"" + f.toURI() + "\">" + Util.quoteXMLText(f.getName()) + "</a></div>");
		}
	}

	/**
	 * Selects the device and the conversation in the main window and shows the message.
	 */
	void jumpToConversation(String did, String name, long uid) {
		if (myWindow.isDisposed()) {
			return;
		}
		// Finds the device by did String, which matches the TEXTMESSAGE keys. An unknown did
		// leaves the device selection as it was.
		int deviceIndex = sortedDevices.indexOf(did);
		if (deviceIndex >= 0 && myBackupsList != null && !myBackupsList.isDisposed()) {
			myBackupsList.setSelection(deviceIndex);
		}
		showConversationList(did);
		for (int i = 0; i < myShownConversations.size(); i++) {
			if (myShownConversations.get(i).name.equals(name)) {
				// Conversation rows are matched by exact name.
				myConversationList.setSelection(i);
				break;
			}
		}
		showConversation(did, name, uid);
		// Brings the main window forward over the search dialog that asked for the jump.
		myWindow.setActive();
	}

	// ------------------------------------------------------------------ search (TEXTMESSAGE)

	/**
	 * The text search dialog, built around TextSearchUIDef.
	 */
	Shell openSearchDialog(String initialSearch) {
		// The search runs at once only when initial text was given.
		return buildSearchDialog(new TextSearchUIDef(this, null, myWindow.getDisplay(), initialSearch), "Search Messages",
				initialSearch != null);
	}

	/**
	 * The calendar search: the messages of the day chosen in the calendar.
	 */
	Shell openCalendarSearch() {
		return buildSearchDialog(new CalendarSearchUIDef(this), "Messages by Day", true);
	}

	Shell buildSearchDialog(final SearchUIDef def, String title, boolean searchNow) {
		final Shell dlg = new Shell(myWindow, SWT.DIALOG_TRIM | SWT.RESIZE);
		dlg.setText(title);
		if (Main.icons != null) {
			dlg.setImages(Main.icons);
		}
		dlg.setLayout(new GridLayout(1, false));
		// Creation order is layout order: the search control, then the date controls, then the
		// results browser, which the control's listener is then given.
		Widget ctl = def.makeSearchControl(dlg);
		def.addDateControls(dlg);
		Browser results = getBrowser(dlg);
		results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		def.addSearchControlSelectionListener(ctl, results);
		if (def.shouldAddIdeaButton()) {
			Button idea = new Button(dlg, SWT.PUSH);
			idea.setText("Search Tips");
			idea.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Main.dialogIt("Words are matched whole; add * for words that begin with the text (for example "
							+ "birth*). Put a phrase in double quotes, and join alternatives with OR.", "Search Tips",
							dlg.getDisplay(), dlg);
				}
			});
		}
		if (def.shouldAddExportButton()) {
			Button export = new Button(dlg, SWT.PUSH);
			export.setText("Export Results...");
			export.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			export.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					exportSearchResults(dlg, def.computeSearchResults(), def.getSearchQuerySummary());
				}
			});
		}
		// Registered so that refreshAllFromPDB can mark this search stale; the Dispose listener
		// removes it again.
		myOpenSearches.add(def);
		dlg.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event e) {
				// A stale search reruns only when its dialog is activated, and only once per
				// refresh.
				if (def.getNeedsRefresh()) {
					def.setNeedsRefresh(false);
					def.triggerSearch();
				}
			}
		});
		dlg.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				myOpenSearches.remove(def);
			}
		});
		dlg.setBounds(Util.calculateWindowLocation(myWindow, dlg.getDisplay(), 640, 720));
		dlg.open();
		// The search runs after open so the dialog is already on screen.
		if (searchNow) {
			def.triggerSearch();
		}
		return dlg;
	}

	private void exportSearchResults(Shell parent, ArrayList<MessagesDict.SearchResult> results, String summary) {
		FileDialog fd = new FileDialog(parent, SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.html" });
		fd.setOverwrite(true);
		String name = sanitizeForFileName(summary == null ? "" : summary);
		// The default file name is the sanitized summary; for example, "a/b?" gives "a_b_.html",
		// and an empty summary gives "Search Results.html".
		fd.setFileName((name.length() == 0 ? "Search Results" : name) + ".html");
		String path = fd.open();
		if (path == null) {
			return;
		}
		try {
			Writer w = getUTF8Writer(new File(path));
			try {
				// An exported file gets plain contact names, because dtmconvo: links are handled
				// only by the dialog's Browser listener.
				writeSearchResultsHTML(w, results, summary, false);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			Main.dialogIt("The search results could not be saved: " + e.getMessage(), "Export Failed", parent.getDisplay(),
					parent);
		}
	}

	private void writeSearchResultsHTML(Writer w, ArrayList<MessagesDict.SearchResult> results, String summary,
			boolean links) throws IOException {
		DateFormat fmt = Util.getDateFormatDateTimeMedium();
		w.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + Util.quoteXMLText(summary)
				+ "</title><style>\n" + MESSAGE_CSS + "</style></head><body>\n");
		if (summary != null && summary.length() > 0) {
			w.write("<h3>" + Util.quoteXMLText(summary) + "</h3>\n");
		}
		// Singular only for exactly one result: "1 message found.", but "0 messages found.".
		w.write("<p>" + results.size() + (results.size() == 1 ? " message" : " messages") + " found.</p>\n");
		for (MessagesDict.SearchResult r : results) {
			String contact = Util.quoteXMLText(contactNameFor(r.did, r.name));
			w.write("<div class=\"hit\"><div class=\"meta\">");
			if (links) {
				// The name is URL-encoded so that '/' or '|' in it cannot break the three-part
				// link; for example, did 3, uid 42, name "a|b" give dtmconvo:3/42/a%7Cb.
				w.write("<a href=\"" + CONVERSATION_LINK + r.did + "/" + r.uid + "/" + URLEncoder.encode(r.name, "UTF-8")
						+ "\">" + contact + "</a>");
			} else {
				w.write(contact);
			}
			w.write(" &middot; " + Util.quoteXMLText(deviceNameFor(r.did)));
			if (r.date != null) {
				w.write(" &middot; " + Util.quoteXMLText(fmt.format(r.date)));
			}
			// Incoming hits show chatSender when set, otherwise the conversation's contact;
			// outgoing hits show "Me".
			String from = r.incoming ? (r.chatSender != null ? contactNameFor(r.did, r.chatSender) : contactNameFor(r.did, r.name))
					: "Me";
			w.write(" &middot; " + (r.incoming ? "Received from " : "Sent by ") + Util.quoteXMLText(from) + "</div>");
			w.write("<div class=\"text\">" + Util.quoteXMLText(r.text) + "</div></div>\n");
		}
		w.write("</body></html>\n");
	}

	/**
	 * Renders the hits into the dialog's browser; a hit's link opens its conversation in the main
	 * window.
	 */
	protected void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, Splitter.SearchUIDef def,
			Browser target) throws IOException {
		if (target == null || target.isDisposed()) {
			return;
		}
		// The listener is added once per Browser, however many times results are rendered into it.
		if (target.getData(CONVERSATION_LINK) == null) {
			target.setData(CONVERSATION_LINK, Boolean.TRUE);
			target.addLocationListener(new LocationAdapter() {
				public void changing(LocationEvent event) {
					if (event.location == null || !event.location.startsWith(CONVERSATION_LINK)) {
						return;
					}
					event.doit = false;
					// A limit of 3 keeps the encoded name whole in parts[2]; links without three
					// parts are ignored.
					String[] parts = event.location.substring(CONVERSATION_LINK.length()).split("/", 3);
					if (parts.length == 3) {
						try {
							jumpToConversation(parts[0], URLDecoder.decode(parts[2], "UTF-8"), Long.parseLong(parts[1]));
						} catch (Exception e) {
							System.out.println("Bad conversation link " + event.location + ": " + e);
						}
					}
				}
			});
		}
		StringWriter html = new StringWriter();
		writeSearchResultsHTML(html, results, def.getSearchQuerySummary(), true);
		// Rendered from memory with setText; no file is written.
		target.setText(html.toString());
	}

	// ------------------------------------------------------------------ deleted messages (TEXTMESSAGE)

	/**
	 * Looks for deleted messages of the chosen device in the archived sms.db copies of its earlier
	 * imports (on a worker thread), then shows them in the recovered-messages window.
	 */
	void recoverDeletedMessages(final boolean aggressive) {
		Object key = null;
		// The device comes from the selected row's index in sortedDevices, and the PDB must
		// already be loaded.
		if (myBackupsList != null && !myBackupsList.isDisposed() && myBackupsList.getSelectionIndex() >= 0
				&& myBackupsList.getSelectionIndex() < sortedDevices.size()) {
			key = sortedDevices.get(myBackupsList.getSelectionIndex());
		}
		if (key == null || myPDB == null) {
			Main.dialogIt("Please choose a device in the left column first.", res.getString("RECOVER_DELETED_TITLE"),
					myWindow.getDisplay(), myWindow);
			return;
		}
		final String did = key.toString();
		final String udid = getUDID(did);
		final Display display = myWindow.getDisplay();
		final Shell waiting = Main.dialogIt("Looking for deleted messages of " + deviceNameFor(did) + "...",
				res.getString("RECOVER_DELETED_TITLE"), display, null, myWindow, true, false);
		ProgressBar found = null;
		// The progress bar is searched for among the dialog's children. If there is none, pb stays
		// null and the progress helpers skip every update.
		for (Control c : waiting.getChildren()) {
			if (c instanceof ProgressBar) {
				found = (ProgressBar) c;
			}
		}
		final ProgressBar pb = found;
		// The PDB scan runs on its own thread; progress and the results reach the UI thread only
		// through the asyncExec helpers.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				ArrayList[] lost;
				try {
					lost = myPDB.getLostMessagesForDevice(did, new PDB.LostMessageProgress() {
						public void progressTotal(int total) {
							setProgressBarMax(pb, total);
						}

						public void progressSelection(int current) {
							updateProgressBar(pb, current);
						}
					}, aggressive);
				} catch (final Throwable t) {
					display.asyncExec(new Runnable() {
						public void run() {
							if (!waiting.isDisposed()) {
								waiting.close();
							}
							Main.runCrashReporter(display, t);
						}
					});
					return;
				}
				final ArrayList[] result = lost;
				display.asyncExec(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						if (!waiting.isDisposed()) {
							waiting.close();
						}
						// The results window opens only if the main window still exists when the
						// scan ends.
						if (myWindow.isDisposed()) {
							return;
						}
						new DeletedMessages(myWindow, result[0], result[1], myPDB, did, udid);
					}
				});
			}
		}, "recover deleted messages");
		worker.start();
	}

	// ------------------------------------------------------------------ static utilities

	/**
	 * A Browser for the app's HTML views: JavaScript on, no context menu.
	 */
	static Browser getBrowser(Composite parent) {
		Browser browser = new Browser(parent, SWT.NONE);
		browser.setJavascriptEnabled(true);
		// Cancelling MenuDetect suppresses the native context menu.
		browser.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
			}
		});
		return browser;
	}

	static void recursiveSetEnabled(Control c, boolean enabled) {
		if (c == null || c.isDisposed()) {
			return;
		}
		if (c instanceof Composite) {
			// Children are set before their parent, so a whole subtree is enabled or disabled.
			for (Control child : ((Composite) c).getChildren()) {
				recursiveSetEnabled(child, enabled);
			}
		}
		c.setEnabled(enabled);
	}

	static List<String> getContactFilterPhrases(String raw) {
		ArrayList<String> phrases = new ArrayList<String>();
		if (raw == null) {
			return phrases;
		}
		// Splits on runs of whitespace after trimming. For example, "  ann  bob " gives [ann,
		// bob]; a blank string gives an empty list.
		for (String piece : raw.trim().split("\\s+")) {
			if (piece.length() > 0) {
				phrases.add(piece);
			}
		}
		return phrases;
	}

	static Writer getUTF8Writer(File f) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
	}

	/**
	 * Renders the dtm XML into a PDF through the XSL-FO stylesheet res/dtm.xsl and Apache FOP. The
	 * system fonts are found by FOP's auto-detection, cached in <APPDIR>/fop-fonts.cache.
	 */
	static void turnXSLtoPDF(File xmlIn, File pdfOut) throws IOException {
		// FOP is configured to auto-detect the system fonts for its PDF renderer.
		String fopConf = "<fop version=\"1.0\"><renderers><renderer mime=\"application/pdf\"><fonts><auto-detect/></fonts></renderer></renderers></fop>";
		// The output file is opened before the try, and the finally closes it on every path.
		java.io.OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(pdfOut));
		java.io.InputStream xsl = Splitter.class.getClassLoader().getResourceAsStream("res/dtm.xsl");
		try {
			if (xsl == null) {
				throw new IOException("res/dtm.xsl not found");
			}
			// The working directory is the base for relative resource URIs.
			org.apache.fop.apps.FopFactoryBuilder builder = new org.apache.fop.apps.FopFactoryBuilder(new File(System.getProperty("user.dir")).toURI());
			builder.setConfiguration(new org.apache.fop.configuration.DefaultConfigurationBuilder().build(new java.io.ByteArrayInputStream(fopConf.getBytes(StandardCharsets.UTF_8))));
			String appDir = PDB.getDecipherAppDir();
			// Without an app directory, the font cache is disabled instead of written elsewhere.
			if (appDir != null) {
				builder.getFontManager().setCacheFile(new File(appDir, "fop-fonts.cache").toURI());
			} else {
				builder.getFontManager().disableFontCache();
			}
			org.apache.fop.apps.Fop fop = builder.build().newFop(org.apache.xmlgraphics.util.MimeConstants.MIME_PDF, out);
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer(new javax.xml.transform.stream.StreamSource(xsl));
			// The stylesheet turns the dtm XML into XSL-FO, which streams straight into FOP's SAX
			// handler; FOP writes the PDF to out.
			transformer.transform(new javax.xml.transform.stream.StreamSource(xmlIn), new javax.xml.transform.sax.SAXResult(fop.getDefaultHandler()));
		} catch (org.apache.fop.configuration.ConfigurationException | org.apache.fop.apps.FOPException | javax.xml.transform.TransformerException e) {
			// The configuration, FOP and transform errors are all wrapped as an IOException that
			// keeps the cause.
			throw new IOException("PDF creation failed for " + xmlIn, e);
		} finally {
			out.close();
			if (xsl != null) {
				xsl.close();
			}
		}
	}

	/**
	 * Replaces the characters Windows and macOS do not allow in file names (and control
	 * characters) with '_', then trims.
	 */
	static String sanitizeForFileName(String name) {
		if (name == null) {
			return "";
		}
		// For example, "a/b:c?" gives "a_b_c_". Trimming runs after the replacement, so leading or
		// trailing spaces are dropped.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/**
	 * Product type to display name; several types can share one name.
	 */
	private static final HashMap<String, String> MODEL_NAMES = new HashMap<String, String>();

	private static void models(String name, String... types) {
		for (String type : types) {
			// Each type is stored separately; a type listed twice keeps the name given last.
			MODEL_NAMES.put(type, name);
		}
	}

	static {
		models("iPhone", "iPhone1,1");
		models("iPhone 3G", "iPhone1,2");
		models("iPhone 3GS", "iPhone2,1");
		models("iPhone 4", "iPhone3,1", "iPhone3,2", "iPhone3,3");
		models("iPhone 4S", "iPhone4,1");
		models("iPhone 5", "iPhone5,1", "iPhone5,2");
		models("iPhone 5c", "iPhone5,3", "iPhone5,4");
		models("iPhone 5s", "iPhone6,1", "iPhone6,2");
		models("iPhone 6", "iPhone7,2");
		models("iPhone 6 Plus", "iPhone7,1");
		models("iPhone 6s", "iPhone8,1");
		models("iPhone 6s Plus", "iPhone8,2");
		models("iPhone SE", "iPhone8,4");
		models("iPhone 7", "iPhone9,1", "iPhone9,3");
		models("iPhone 7 Plus", "iPhone9,2", "iPhone9,4");
		models("iPhone 8", "iPhone10,1", "iPhone10,4");
		models("iPhone 8 Plus", "iPhone10,2", "iPhone10,5");
		models("iPhone X", "iPhone10,3", "iPhone10,6");
		models("iPhone XS", "iPhone11,2");
		models("iPhone XS Max", "iPhone11,4", "iPhone11,6");
		models("iPhone XR", "iPhone11,8");
		models("iPhone 11", "iPhone12,1");
		models("iPhone 11 Pro", "iPhone12,3");
		models("iPhone 11 Pro Max", "iPhone12,5");
		models("iPhone SE (2nd generation)", "iPhone12,8");
		models("iPhone 12 mini", "iPhone13,1");
		models("iPhone 12", "iPhone13,2");
		models("iPhone 12 Pro", "iPhone13,3");
		models("iPhone 12 Pro Max", "iPhone13,4");
		models("iPhone 13 mini", "iPhone14,4");
		models("iPhone 13", "iPhone14,5");
		models("iPhone 13 Pro", "iPhone14,2");
		models("iPhone 13 Pro Max", "iPhone14,3");
		models("iPhone SE (3rd generation)", "iPhone14,6");
		models("iPhone 14", "iPhone14,7");
		models("iPhone 14 Plus", "iPhone14,8");
		models("iPhone 14 Pro", "iPhone15,2");
		models("iPhone 14 Pro Max", "iPhone15,3");
		models("iPhone 15", "iPhone15,4");
		models("iPhone 15 Plus", "iPhone15,5");
		models("iPhone 15 Pro", "iPhone16,1");
		models("iPhone 15 Pro Max", "iPhone16,2");
		models("iPhone 16 Pro", "iPhone17,1");
		models("iPhone 16 Pro Max", "iPhone17,2");
		models("iPhone 16", "iPhone17,3");
		models("iPhone 16 Plus", "iPhone17,4");
		models("iPhone 16e", "iPhone17,5");

		models("iPod touch", "iPod1,1");
		models("iPod touch (2nd generation)", "iPod2,1");
		models("iPod touch (3rd generation)", "iPod3,1");
		models("iPod touch (4th generation)", "iPod4,1");
		models("iPod touch (5th generation)", "iPod5,1");
		models("iPod touch (6th generation)", "iPod7,1");
		models("iPod touch (7th generation)", "iPod9,1");

		models("iPad", "iPad1,1");
		models("iPad 2", "iPad2,1", "iPad2,2", "iPad2,3", "iPad2,4");
		models("iPad mini", "iPad2,5", "iPad2,6", "iPad2,7");
		models("iPad (3rd generation)", "iPad3,1", "iPad3,2", "iPad3,3");
		models("iPad (4th generation)", "iPad3,4", "iPad3,5", "iPad3,6");
		models("iPad Air", "iPad4,1", "iPad4,2", "iPad4,3");
		models("iPad mini 2", "iPad4,4", "iPad4,5", "iPad4,6");
		models("iPad mini 3", "iPad4,7", "iPad4,8", "iPad4,9");
		models("iPad mini 4", "iPad5,1", "iPad5,2");
		models("iPad Air 2", "iPad5,3", "iPad5,4");
		models("iPad Pro (9.7-inch)", "iPad6,3", "iPad6,4");
		models("iPad Pro (12.9-inch)", "iPad6,7", "iPad6,8");
		models("iPad (5th generation)", "iPad6,11", "iPad6,12");
		models("iPad Pro (12.9-inch) (2nd generation)", "iPad7,1", "iPad7,2");
		models("iPad Pro (10.5-inch)", "iPad7,3", "iPad7,4");
		models("iPad (6th generation)", "iPad7,5", "iPad7,6");
		models("iPad (7th generation)", "iPad7,11", "iPad7,12");
		models("iPad Pro (11-inch)", "iPad8,1", "iPad8,2", "iPad8,3", "iPad8,4");
		models("iPad Pro (12.9-inch) (3rd generation)", "iPad8,5", "iPad8,6", "iPad8,7", "iPad8,8");
		models("iPad Pro (11-inch) (2nd generation)", "iPad8,9", "iPad8,10");
		models("iPad Pro (12.9-inch) (4th generation)", "iPad8,11", "iPad8,12");
		models("iPad mini (5th generation)", "iPad11,1", "iPad11,2");
		models("iPad Air (3rd generation)", "iPad11,3", "iPad11,4");
		models("iPad (8th generation)", "iPad11,6", "iPad11,7");
		models("iPad (9th generation)", "iPad12,1", "iPad12,2");
		models("iPad Air (4th generation)", "iPad13,1", "iPad13,2");
		models("iPad Air (5th generation)", "iPad13,16", "iPad13,17");
		models("iPad (10th generation)", "iPad13,18", "iPad13,19");
		models("iPad mini (6th generation)", "iPad14,1", "iPad14,2");
		models("Mac", "Mac"); // MessagesDict's import of this Mac's Messages
	}

	/**
	 * "iPhone10,3" -> "iPhone X". Unknown or null types give DEFAULT_MODEL_TYPE_NAME.
	 */
	static String mapTypeToName(String productType) {
		if (productType == null) {
			return DEFAULT_MODEL_TYPE_NAME;
		}
		// The lookup trims surrounding spaces but is case-sensitive.
		String name = MODEL_NAMES.get(productType.trim());
		return name == null ? DEFAULT_MODEL_TYPE_NAME : name;
	}

	// ------------------------------------------------------------------ nested types

	/**
	 * One item of a toolbar drop-down menu. Anonymous subclasses override shouldBeEnabled.
	 */
	public static class MenuItemDesc {
		private final String text;
		private final SelectionListener listener;
		private final MenuItemDesc[] submenu;
		private final boolean check;
		/**
		 * Public and set after construction, as makePDFPaperChoice does for radio items.
		 */
		public boolean radio;
		public boolean selected;

		public MenuItemDesc(String text, SelectionListener listenerOrNull, MenuItemDesc[] submenuOrNull) {
			this.text = text;
			this.listener = listenerOrNull;
			this.submenu = submenuOrNull;
			// The three-argument form never makes a check item; only the four-argument constructor
			// does.
			this.check = false;
		}

		/**
		 * A check item.
		 */
		public MenuItemDesc(String text, SelectionListener listener, MenuItemDesc[] submenuOrNull,
				boolean checkedInitially) {
			this.text = text;
			this.listener = listener;
			this.submenu = submenuOrNull;
			this.check = true;
			this.selected = checkedInitially;
		}

		/**
		 * Always enabled by default; anonymous subclasses narrow this, for example to "a device is
		 * selected".
		 */
		public boolean shouldBeEnabled(TableItem[] backupSelection, TableItem[] nameSelection) {
			return true;
		}
	}

	/**
	 * fillMenu recognizes a separator by its type, so its null text and listener are never used.
	 */
	public static class MenuItemSeparator extends MenuItemDesc {
		public MenuItemSeparator() {
			super(null, null, null);
		}
	}

	/**
	 * PDF paper sizes. The export pages send the constant names, and the enum object itself is
	 * stored as the PDF_SIZE preference.
	 */
	public static enum PDFPaperSize {
		/**
		 * The label names the menu item; the width, height and margin strings go unchanged into
		 * the XML.
		 */
		LETTER("Letter (8.5 x 11 in)", "8.5in", "11in", "0.5in"),
		A4("A4 (210 x 297 mm)", "210mm", "297mm", "12.7mm"),
		LEGAL("Legal (8.5 x 14 in)", "8.5in", "14in", "0.5in");

		private final String label;
		private final String width;
		private final String height;
		private final String margin;

		private PDFPaperSize(String label, String width, String height, String margin) {
			this.label = label;
			this.width = width;
			this.height = height;
			this.margin = margin;
		}

		/**
		 * The page-size elements of the dtm XML, read by the XSL-FO stylesheet.
		 */
		public void writeXMLForPaperSize(Writer w) throws IOException {
			w.write("<pagewidth>" + width + "</pagewidth>");
			w.write("<pageheight>" + height + "</pageheight>");
			// The same margin is written for all four sides.
			w.write("<margintop>" + margin + "</margintop>");
			w.write("<marginbottom>" + margin + "</marginbottom>");
			w.write("<marginleft>" + margin + "</marginleft>");
			w.write("<marginright>" + margin + "</marginright>");
		}
	}

	/**
	 * Definition of a search dialog; TextSearchUIDef and CalendarSearchUIDef implement it.
	 */
	public static interface SearchUIDef {
		boolean shouldAddIdeaButton();

		boolean shouldAddExportButton();

		/**
		 * Set by refreshAllFromPDB and cleared by the dialog's Activate listener just before it
		 * calls triggerSearch.
		 */
		boolean getNeedsRefresh();

		void setNeedsRefresh(boolean needs);

		void addDateControls(Shell searchDialog);

		Widget makeSearchControl(Shell searchDialog);

		/**
		 * Called once per dialog, after makeSearchControl and addDateControls, with the browser
		 * that shows the results.
		 */
		void addSearchControlSelectionListener(Widget control, Browser resultsBrowser);

		void triggerSearch();

		/**
		 * Used as the results page heading and, once sanitized, as the default export file name.
		 */
		String getSearchQuerySummary();

		ArrayList<MessagesDict.SearchResult> computeSearchResults();
	}
}
