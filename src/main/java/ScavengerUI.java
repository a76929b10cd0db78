/*
 * Runs a three-pane SWT window for browsing device backups: the left column lists backups, the
 * middle lists the summaries of the chosen backup, and the right pane is rebuilt as a browser, a
 * lazily filled file tree or a photo gallery, depending on which summary is selected. Slow work
 * such as opening a backup, parsing the keybag, building HTML, preparing photos and saving runs on
 * plain threads, and every widget change is posted back to the display thread. The shared state is
 * the selected backup row, whose item data is the Long device id, plus the single right-pane
 * widget set and the last HTML file shown. The one save listener chooses its behaviour from the
 * type of the selected summary's data.
 */
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.sqlite.SQLiteException;

/**
 * Relies on myWindow, myBackupsList, res, deviceInfoTable and sortedDevices from Splitter, and
 * expects updateWithDeviceInfo to have set fileFilter before any backup is selected.
 */
public class ScavengerUI extends Splitter {

	private static final String loadingSpinner = "https://media.example/spinner.gif";
	/**
	 * Virtual middle column. mapSummaryToTableItem stores a ScavengerSummary as each row's data,
	 * and the save listener and SummaryListener read that data back.
	 */
	protected Table mySummaryList;
	/**
	 * Non-null only while the file-tree pane exists. tearDownFormMembers sets it to null, so every
	 * user checks for null first.
	 */
	private Tree myFileTree;
	private Browser mySpecialBrowser;

	private Gallery myGallery;

	/**
	 * Assigned only in updateWithDeviceInfo. Backup paths, keybags, summary lists, tree children
	 * and thumbnails all come from it.
	 */
	protected ScavengerFileFilter fileFilter;
	/**
	 * Set in setupForm. The right pane is always added as this form's third child.
	 */
	private SashForm theForm;

	protected ToolItem saveButton;
	/**
	 * The HTML file last loaded into the browser. The HTML save copies it when the summary has no
	 * custom save, and showing a file tree clears it.
	 */
	private File browserFile = null;

	/**
	 * Each path starts with a backup domain, followed by a path relative to that domain.
	 */
	public static final String ADDRESS_BOOK_ROOT = "HomeDomain/Library/AddressBook/AddressBook.sqlitedb";
	public static final String CALL_HISTORY_ROOT = "WirelessDomain/Library/CallHistory/call_history.db";
	public static final String SNAPCHAT_USER_ROOT = "AppDomain-com.toyopagroup.picaboo/Documents/user.plist";
	public static final String NOTES_ROOT = "Home/Library/Notes";
	public final static String CAMERA_ROLL_ROOT = "CameraRollDomain/Media/DCIM";
	public final static String CAMERA_FILES_ROOT = "CameraRollDomain/";

	public ScavengerUI(Display parent) {
		super(parent);
		// Replaces the process-wide default handler, so the RuntimeExceptions that the worker
		// threads below rethrow end up printed and passed to the crash reporter on the window's
		// display.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("uncaught handler ScavengerUI");
				e.printStackTrace();
				Main.runCrashReporter(myWindow.getDisplay(), e);
			}
		});

	}

	/**
	 * Posts r to the display thread and checks the guard widgets only when it runs, not when it is
	 * posted. If any guard is null or disposed by then, r is skipped. An empty array never skips,
	 * which is why several callers pass one and check their dialog themselves.
	 */
	private void inMainThreadAsync(final Runnable r, final Composite[] cs) {
		myWindow.getDisplay().asyncExec(new Runnable() {
			public void run() {
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] == null || cs[i].isDisposed()) {
						return;
					}
				}
				r.run();
			}
		});
	}

	/**
	 * Same guard as inMainThreadAsync, but the calling worker blocks until r has run or been
	 * skipped. SWT runs a syncExec from the display thread at once.
	 */
	private void inMainThreadSync(final Runnable r, final Composite[] cs) {
		myWindow.getDisplay().syncExec(new Runnable() {
			public void run() {
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] == null || cs[i].isDisposed()) {
						return;
					}
				}
				r.run();
			}
		});
	}

	/**
	 * Shared by the toolbar Save button, the gallery's Save All button and the browser's "export"
	 * link. The last of these calls it with a null event, so the handler never reads its event.
	 */
	Listener saveIt;

	protected void setupToolbar(Shell shell, ToolBar bar) {
		saveIt = new Listener() {
			public void handleEvent(Event e) {
				// getSelectedUDID returns -1 and shows its own dialog when no backup row is
				// selected. A negative id therefore only disables the button.
				Long thedid = getSelectedUDID();
				if (thedid < 0) {
					saveButton.setEnabled(false);
					return;
				}
				// Check for saving in trial, which we don't support in general
				TableItem[] summaryList = mySummaryList.getSelection();
				Object summaryObj = summaryList.length > 0 ? summaryList[0].getData() : null;
				// On a trial device, saving is refused unless the selected row holds a summary
				// that permits trial saves. A row with no data also counts as refused.
				if (Registration.isTrialForUDID(getUDID(thedid))) {
					if (!(summaryObj instanceof ScavengerSummary) || !((ScavengerSummary) summaryObj).allowTrialSave()) {
						Main.dialogIt("You cannot save files in the trial. Please upgrade to the full version of "
								+ Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
						saveButton.setEnabled(false);
						return;
					}
				}

				// HTML summaries can save only after a page has been generated, because
				// browserFile is the fallback source for summaries without a custom save.
				if (browserFile != null && summaryObj != null && summaryObj instanceof ScavengerHTMLSummary) {
					// We'll support either - we first take the summary's
					// doCustomSave, else we save the browserFile (i.e.,
					// whatever JS stuff generated)
					final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) summaryObj;
					final Long did = getSelectedUDID();
					if (did == null || did < 0) {
						return;
					}
					// getSavePath returns null when the user cancels the dialog, and the save is
					// then dropped before any dialog or thread is created.
					final String newLocation = getSavePath(summary.getDefaultSaveName());
					if (newLocation == null) {
						return;
					}

					final Shell loading = Main.dialogIt(summary.getSavingMessage(), summary.getLoadingTitle(), null,
							null, myWindow, true, true);

					// The backup folder, the real UDID and the trial flag are read on the display
					// thread and captured as finals, so the worker never touches widgets to get
					// them.
					final File backupFolder = new File(fileFilter.getBackupPath(did));
					final String actualUDID = getUDID(did);
					final boolean isTrial = Registration.isTrialForUDID(actualUDID);
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								if (!summary.isEnabled) {
									System.out.println("Disabled");
								} else {
									boolean okToProceed = true;
									Keybag maybeKeybag = null;
									// The selected backup may have been moved since it was listed.
									// The failure is reported and okToProceed stops both the save
									// and the success dialog.
									if (!backupFolder.exists()) {
										okToProceed = false;
										myWindow.getDisplay().asyncExec(new Runnable() {
											public void run() {
												Main.dialogIt(
														"Save failed because backup \""
																+ backupFolder.getName()
																+ "\" has been moved or deleted.",
														"Cannot Save", myWindow.getDisplay(), myWindow);
											}
										});
									}

									else if (summary.requiresEncryption()) {
										// parseKeybag may prompt for a password. A right value of
										// true with a null keybag means the prompt was cancelled.
										// A null pair is only logged, and the save goes on with no
										// keybag.
										org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter
												.parseKeybag(did, true);
										maybeKeybag = keybagPair == null ? null : keybagPair.getLeft();

										if (keybagPair == null) {
											new Exception("aah").printStackTrace();
										} else if (keybagPair.getRight() && maybeKeybag == null) {
											System.out.println("Canceled");
											okToProceed = false;
										}
									}
									if (okToProceed) {
										try {
											// doCustomSave returns false when the summary leaves
											// saving to the caller. In that case the generated
											// HTML file is copied byte for byte to the chosen
											// location.
											final boolean didCustomSave = summary.doCustomSave(newLocation,
													maybeKeybag, isTrial, backupFolder, actualUDID);
											if (!didCustomSave) {
												PDB.copyFile(browserFile.getAbsolutePath(), newLocation);
											}
										} catch (IOException e) {
											// A locked destination is reported and the error is
											// swallowed by clearing okToProceed. Any other
											// IOException is rethrown so that it reaches the
											// uncaught-exception handler.
											CrashReporter.DTErrorKind kind = CrashReporter.getErrorKind(e);
											if (kind == CrashReporter.DTErrorKind.FILE_LOCKED) {
												okToProceed = false;
												myWindow.getDisplay().asyncExec(new Runnable() {
													public void run() {
														Main.dialogIt(
																"The destination file you selected is currently open/locked by\n"
																		+ "another program. Please select a new/different filename.",
																"Cannot Save", myWindow.getDisplay(), myWindow);
													}
												});
											}
											if (Main.DEBUG) {
												System.out.println("ioe exception" + e);
											}
											if (okToProceed) {
												throw new RuntimeException(e);
											}
										}
									}
									if (okToProceed) {
										myWindow.getDisplay().asyncExec(new Runnable() {
											public void run() {
												try {
													Main.dialogIt(summary.getCustomSaveMessage(newLocation),
															"Success!", myWindow.getDisplay(), myWindow);
													// vCard exports are shown in the file manager. Other
													// results open the location the summary chooses,
													// which may differ from the saved path.
													if (newLocation.endsWith(".vcf")) {
														Util.revealFile(newLocation);
													} else {
														String whereSave = summary.getCustomSaveOpenLocation(newLocation);
														Util.openFile(whereSave);
													}
												} catch (Exception e) {
													throw new RuntimeException(e);
												}
											}
										});
									}
								}
							} catch (Exception e) {
								throw new RuntimeException(e);
							} finally {
								// Posted from finally, so the loading dialog closes on every exit,
								// including a disabled summary, a cancelled password prompt and a
								// thrown exception.
								myWindow.getDisplay().asyncExec(new Runnable() {
									public void run() {
										try {
											loading.close();
											loading.dispose();
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});
							}
						}
					});
					t.start();

				} else if (summaryObj != null && summaryObj instanceof ScavengerFileTreeSummary) {
					ScavengerFileTreeSummary summary = (ScavengerFileTreeSummary) summaryObj;
					// The device id comes straight from the selected backup row here rather than
					// from getSelectedUDID, so no dialog appears when nothing is selected.
					TableItem[] backup = myBackupsList.getSelection();
					if (backup.length != 1) {
						return;
					}
					final Long did = (Long) backup[0].getData();
					boolean needsEncryptionPassword = false;
					if (myFileTree == null) {
						return;
					}
					TreeItem[] items = myFileTree.getSelection();
					final Object[] itemPairs = new Object[items.length];

					if (items.length <= 0) {
						return;
					}
					// For a single item the save dialog proposes the item's own name. A cancelled
					// dialog stores a null path in the pair, and the copy loop skips it.
					if (items.length == 1) {
						MBDB.Record record = (MBDB.Record) items[0].getData();
						String newLocation = getSavePath(items[0].getText());

						itemPairs[0] = org.apache.commons.lang3.tuple.Pair.of(record, newLocation);
					} else {
						// For several items one folder is asked for, and each item is written
						// under it by its tree text. Cancelling aborts the whole save.
						String newFolderLoc = getSavePath();
						if (newFolderLoc == null) {
							return;
						}
						FileTreeListener ftl = null;
						for (int itemC = 0; itemC < items.length; itemC++) {
							TreeItem item = items[itemC];
							MBDB.Record record = (MBDB.Record) item.getData();

							// Items in a virtual tree that have not been painted yet have no data.
							// The tree's FileTreeListener is found among its SetData listeners and
							// fed a synthetic event so the item gets its record and text.
							if (record == null) {
								// Initialize the lazily populated tree item
								if (ftl == null) {
									Listener[] listeners = myFileTree.getListeners(SWT.SetData);
									for (Listener aListener : listeners) {
										if (aListener instanceof FileTreeListener) {
											ftl = (FileTreeListener) aListener;
											break;
										}
									}
								}
								if (ftl == null) {
									throw new RuntimeException("Unprocessed tree node bug #1407 - ftl missing");
								}
								Event fakeEvent = new Event();
								fakeEvent.item = item;
								ftl.handleEvent(fakeEvent);
								record = (MBDB.Record) item.getData();
								if (record == null) {
									throw new RuntimeException("Unprocessed tree node bug #1407 - still null");
								}
							}

							// Example: folder "/out" and item text "Notes.sqlite" give
							// "/out/Notes.sqlite". Two selected items with the same text therefore
							// map to the same path.
							String newLocation = new File(newFolderLoc, items[itemC].getText()).getAbsolutePath();
							itemPairs[itemC] = org.apache.commons.lang3.tuple.Pair.of(record, newLocation);
						}
					}
					final boolean needsKeybag = true;
					// The dialog is created on the display thread before the worker starts. Both
					// of the worker's outcomes close it through inMainThreadAsync.
					final Shell loading = Main.dialogIt(summary.getSavingMessage(), summary.getLoadingTitle(), null,
							null, myWindow, true, true);

					Thread saveThread = new Thread(new Runnable() {

						@Override
						public void run() {
							// Tree saves always fetch the keybag, whether or not a record is
							// encrypted, and a null pair ends the worker with an exception.
							org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter
									.parseKeybag(did, true);

							if (keybagPair == null) {
								throw new RuntimeException("Null keybag pair");
							}
							Keybag maybeKeybag = keybagPair.getLeft();
							if (keybagPair.getRight() && maybeKeybag == null) {
								System.out.println("Canceled");
								// The empty guard array means this always runs, so the dialog's
								// own isDisposed check is what prevents a second close.
								inMainThreadAsync(new Runnable() {
									public void run() {
										if (loading.isDisposed()) {
											return;
										}
										loading.close();
										loading.dispose();
										Main.dialogIt("Canceled copying files.", "No Backup Password Provided",
												myWindow.getDisplay(), myWindow);

									}
								}, new Composite[] {});

							} else {

								// The total is the sum of saveFile's return values. For example,
								// two items returning 1 and 4 produce "Completing copying 5 files
								// and folders."
								long numFilesCopied = 0;
								boolean copiedAnything = false;
								for (int itemC = 0; itemC < itemPairs.length; itemC++) {
									@SuppressWarnings("unchecked")
									org.apache.commons.lang3.tuple.Pair<MBDB.Record, String> item = (org.apache.commons.lang3.tuple.Pair<MBDB.Record, String>) itemPairs[itemC];
									MBDB.Record record = item.getLeft();
									String newLocation = item.getRight();
									if (newLocation != null) {
										long success = fileFilter.saveFile(record, newLocation, did, maybeKeybag);
										numFilesCopied += success;
									}
								}
								final long total = numFilesCopied;
								inMainThreadAsync(new Runnable() {
									public void run() {
										if (loading.isDisposed()) {
											return;
										}

										loading.close();
										loading.dispose();
										Main.dialogIt("Completing copying " + total + " files and folders.",
												"File Save Complete", myWindow.getDisplay(), myWindow);
									}
								}, new Composite[] {});
							}
						}

					});
					saveThread.start();

				} else if (summaryObj != null && summaryObj instanceof ScavengerPhotoSummary) {
					final ScavengerPhotoSummary summary = (ScavengerPhotoSummary) summaryObj;
					final Long did = getSelectedUDID();
					if (did == null || did < 0) {
						return;
					}
					String selectedFolder = getSavePath(summary.getDefaultSaveName());
					if (selectedFolder == null) {
						return;
					}
					// Removes a duplicated last folder name. Choosing "/home/u/Photos/Photos"
					// becomes "/home/u/Photos", while "/home/u/Photos" stays as it is because its
					// parent is named "u".
					final String parentFolder = FilenameUtils.getFullPathNoEndSeparator(selectedFolder);
					// Strip the path if we picked a specific place
					if (FilenameUtils.getName(selectedFolder).equals(FilenameUtils.getName(parentFolder))) {
						selectedFolder = parentFolder;
					}
					final String newLocation = selectedFolder;

					// The last flag is false here, the same value the HTML path passes when it
					// wants a progress bar. The bar and its text label are then taken from the
					// dialog.
					final Shell loading = Main.dialogIt(summary.getSavingMessage(), summary.getLoadingTitle(), null,
							null, myWindow, true, false);
					ProgressBar pb = Main.fetchPBFromLoading(loading);
					final Label pbt = Main.fetchTextFromLoading(loading);
					updateProgressBar(pb, 0);

					// Passed to doCustomSave. Each callback goes through the inherited progress
					// helpers to the dialog's bar and label.
					TextProgressCallback pcb = new TextProgressCallback() {
						@Override
						public void setMax(int max) {
							setProgressBarMax(pb, max);
						}

						@Override
						public void incrementProgress(int by) {
							ScavengerUI.this.incrementProgressBarProgress(pb, by);
						}

						@Override
						public void resetProgress() {
							updateProgressBar(pb, 0);
						}

						@Override
						public void setText(String toSet) {
							updateText(pbt, toSet);
						}

					};
					final File backupFolder = new File(fileFilter.getBackupPath(did));
					final String actualUDID = getUDID(did);
					final boolean isTrial = Registration.isTrialForUDID(actualUDID);

					// Collects the index of each selected photo within its group and skips
					// selected group items. An empty array is passed when only groups or nothing
					// is selected, the case the gallery button labels "Save All".
					GalleryItem[] selection = myGallery.getSelection();
					ArrayList<Integer> childSelections = new ArrayList<Integer>();
					for (int i = 0; i < selection.length; i++) {
						GalleryItem item = selection[i];
						if (item.getParentItem() != null) {
							childSelections.add(item.getParentItem().indexOf(item));
						}
					}
					final int[] selections = new int[childSelections.size()];
					for (int i = 0; i < selections.length; i++) {
						selections[i] = childSelections.get(i);
					}

					final Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								if (!summary.isEnabled) {
									System.out.println("Disabled");
								} else {
									System.out.println("parsing keybag");
									org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter
											.parseKeybag(did, true);
									Keybag maybeKeybag = keybagPair == null ? null : keybagPair.getLeft();
									if (keybagPair == null) {
										new Exception("aah").printStackTrace();
									} else if (keybagPair.getRight() && maybeKeybag == null) {
										System.out.println("Canceled");
									} else {
										// Photo summaries must do their own saving. A false return
										// becomes an exception because there is no generated file
										// to copy instead.
										final boolean didCustomSave = summary.doCustomSave(newLocation, maybeKeybag,
												isTrial, backupFolder, actualUDID, selections, pcb);
										System.out.println("photo summary done in scavenger ui");
										if (!didCustomSave) {
											System.out.println("photo summary must custom save");
											throw new RuntimeException("Photo summary must custom save");
										}
										System.out.println("before success");

										myWindow.getDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												try {
													if (!loading.isDisposed()) {
														loading.close();
														loading.dispose();
													}
													Main.dialogIt(summary.getCustomSaveMessage(newLocation),
															"Success!", myWindow.getDisplay(), myWindow);
													// The location is revealed for every non-vCard save,
													// and on the Mac for vCard saves as well.
													if (!newLocation.endsWith(".vcf") || Util.IS_MAC) {
														String whereSave = summary.getCustomSaveOpenLocation(newLocation);
														Util.revealFile(whereSave);
													}
												} catch (Exception e) {
													throw new RuntimeException(e);
												}
											}
										});
									}
								}
								// Posted after the success runnable, so both check isDisposed.
								// Whichever runs second finds the dialog already gone.
								myWindow.getDisplay().asyncExec(new Runnable() {
									public void run() {
										try {
											if (!loading.isDisposed()) {
												loading.close();
												loading.dispose();
											}
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					// Stop only sets the worker's interrupt flag. The save ends early only where
					// doCustomSave or the progress callback checks that flag.
					final Button cancelButton = new Button(loading, SWT.PUSH);
					cancelButton.setText("Stop");
					cancelButton.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							t.interrupt();
						}
					});
					GridData gridDataB = new GridData();
					gridDataB.horizontalAlignment = SWT.END;
					cancelButton.setLayoutData(gridDataB);

					// Lays the dialog out again so the Stop button added after creation gets a
					// place.
					loading.layout(true);
					t.start();
				}
			}
		};

		// setupSaveButton creates the button disabled. Selection handlers and displayUrlInBrowser
		// turn it on later.
		this.saveButton = setupSaveButton(bar, saveIt);
		addToolbarSpace(bar, 5);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);

		ArrayList<MenuItemDesc> prefs = makePrefs();
		// The menu is built from makePrefs: the custom-backups submenu, a separator, the proxy
		// item and the photo-date toggle.
		myPrefButton = addToolbarButtonWithMenu(res.getString("TOOLBAR_PREFERENCES_TEXT"),
				res.getString("TOOLBAR_PREFERENCES_IMAGE"), bar, false,
				prefs.toArray(new MenuItemDesc[prefs.size()]));
		addToolbarUpdateButton(bar, res);
	}

	protected ToolItem setupSaveButton(ToolBar bar, Listener saveIt) {
		ToolItem saveButton = new ToolItem(bar, SWT.PUSH);
		saveButton.setText("Save...");
		// The icon file name comes from the resource bundle under TOOLBAR_SAVE_IMAGE and is loaded
		// relative to "res/".
		saveButton.setImage(Util.loadImage(bar.getDisplay(), "res/" + res.getString("TOOLBAR_SAVE_IMAGE")));
		saveButton.addListener(SWT.Selection, saveIt);
		saveButton.setEnabled(false);
		return saveButton;
	}

	protected ArrayList<MenuItemDesc> makePrefs() {
		ArrayList<MenuItemDesc> retVal = new ArrayList<MenuItemDesc>();
		// Lets the user add another folder to scan for backups. The choice is stored, not applied
		// to the current list.
		SelectionAdapter changeLocationSelection = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				String filterPath = (String) Preferences.getPreferenceItem("cbchoicestart",
						System.getProperty("user.home"));
				DirectoryDialog dialog = new DirectoryDialog(myWindow);
				dialog.setFilterPath(filterPath);
				dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
				String path = dialog.open();
				if (path == null) {
					return;
				}

				// The dialog's last folder becomes the next starting point. The new path is
				// appended to the stored list with no check for duplicates.
				Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath());
				ArrayList<String> additionalLocs = (ArrayList<String>) Preferences
						.getPreferenceItem("cbLocations", new ArrayList<String>());
				additionalLocs.add(path);
				Preferences.setPreferenceItem("cbLocations", additionalLocs);
				Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE"),
						myWindow.getDisplay(), myWindow);
			}
		};
		MenuItemDesc customBackupSubmenu = setupCustomBackupsMenuItem();
		retVal.add(customBackupSubmenu);

		retVal.add(new MenuItemSeparator());
		retVal.add(setupProxyMenuItem());
		retVal.add(makeSimpleCheckPreference("bbPhotoDates", false, "Use date for saved photo names"));
		return retVal;
	}

	/**
	 * Builds a check menu item bound to one Boolean preference. Example: key "bbPhotoDates" is
	 * absent and the default is false, so the first click stores true and ticks the item.
	 */
	private MenuItemDesc makeSimpleCheckPreference(final String preferenceKey, final boolean initialValue,
			String menuText) {
		SelectionAdapter toggleSelection = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Reads the stored value rather than the menu state, so the preference and the
				// check mark agree even if the two got out of step.
				boolean flippedValue = !(Boolean) Preferences.getPreferenceItem(preferenceKey, initialValue);
				Preferences.setPreferenceItem(preferenceKey, flippedValue);
				MenuItem skipItem = (MenuItem) e.getSource();
				if (skipItem != null) {
					skipItem.setSelection(flippedValue);
				}
			}
		};
		boolean initialState = (Boolean) Preferences.getPreferenceItem(preferenceKey, initialValue);
		return new MenuItemDesc(menuText, toggleSelection, null, initialState) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};
	}

	@Override
	protected void showStartScreen() {
		// Deferred with asyncExec so it runs after the current event. The welcome page depends on
		// how many devices are known.
		myWindow.getDisplay().asyncExec(new Runnable() {
			public void run() {
				displayUrlInBrowser(Util.getWelcomeURL(deviceInfoTable.size()), false);
			}
		});
	}

	@Override
	protected void mapBackupToTableItem(TableItem item, int index) {
		super.mapBackupToTableItem(item, index);
		StringBuilder currentText = new StringBuilder(item.getText());
		String backupPath = fileFilter.getBackupPath((Long) item.getData());
		if (backupPath != null) {
			currentText.append("\n");
			currentText.append(FilenameUtils.getName(backupPath));
		}
		item.setText(currentText.toString());
	}

	@Override
	protected void selectLeftColumn(Object o) {
		updateWithChosenDevice((Long) o);
	}

	protected void setupForm(SashForm form) {
		// The left column is virtual. Each visible row is filled on demand by index through
		// mapBackupToTableItem.
		this.myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myBackupsList.indexOf(item);
				mapBackupToTableItem(item, index);
			}
		}, false);

		setupLeftColumnListener();

		version7BackupsList();
		// Middle rows can only be filled while a backup is selected. With none selected, a
		// requested row stays blank.
		mySummaryList = addColumn(form, null, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] backup = myBackupsList.getSelection();
				if (backup != null && backup.length > 0) {
					TableItem item = (TableItem) event.item;
					int index = mySummaryList.indexOf(item);
					mapSummaryToTableItem(item, index, (Long) backup[0].getData());
				}
			}
		}, false);

		// Only two columns exist at this point. resetWeights supplies three weights once the right
		// pane is added.
		form.setWeights(new int[] { 30, 30 });
		this.theForm = form;
	}

	/**
	 * Disposes whichever right pane exists, so at most one of browser, tree or gallery lives in
	 * the form at a time. Every pane initializer calls this first.
	 */
	private void tearDownFormMembers() {
		if (Main.DEBUG) {
			System.out.println("tear down form members");
		}

		if (mySpecialBrowser != null) {
			mySpecialBrowser.dispose();
			mySpecialBrowser = null;
		}

		if (myFilterFileTreeMembers != null) {
			// myFileTree is one of the disposed members, so the reference is cleared first. Later
			// null checks then never see a disposed tree.
			myFileTree = null;
			for (Widget w : myFilterFileTreeMembers) {
				w.dispose();
			}
			myFilterFileTreeMembers = null;
		}

		if (nebulaContainer != null) {
			if (myGallery != null) {
				if (Main.DEBUG) {
					System.out.println("disposing " + myGallery.hashCode());
				}
				// Disposing the gallery fires its dispose listener, which clears the items and
				// shuts down the thumbnail executor before the container goes.
				myGallery.dispose();
				myGallery = null;
			}
			nebulaContainer.dispose();
			nebulaContainer = null;

			if (saveGalleryButton != null) {
				saveGalleryButton.dispose();
				saveGalleryButton = null;
			}
		}

	}

	/**
	 * Keeps the user's sash positions when a right pane already existed. Example: the first pane
	 * after setupForm sees weights {30, 30} and gets {30, 30, 40}.
	 */
	private void resetWeights(int[] oldWeights) {
		if (oldWeights.length == 3) {
			theForm.setWeights(oldWeights);
		} else {
			theForm.setWeights(new int[] { 30, 30, 40 });
		}
	}

	private void initializeBrowser(SashForm form) {
		// The weights are read before teardown because disposing the third child would leave only
		// two.
		int[] currWeights = form.getWeights();
		tearDownFormMembers();
		mySpecialBrowser = getBrowser(form);
		resetWeights(currWeights);
		mySpecialBrowser.setJavascriptEnabled(true);

		// Intercepts custom link schemes from generated pages and cancels navigation for them, so
		// pages can trigger upgrade, export, file-open and open-in-OS actions.
		mySpecialBrowser.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				if (Main.DEBUG) {
					System.out.println(event);
				}
				if (event.location.startsWith("upgrade")) {
					event.doit = false;
					handleUpgrade(event.location, mySpecialBrowser, ScavengerUI.this);
				} else if (event.location.startsWith("export")) {
					event.doit = false;
					// An export link runs the same save as the toolbar button, with a null event.
					saveIt.handleEvent(null);
				} else if (event.location.startsWith("vmemo") || event.location.startsWith("galry")) {
					event.doit = false;

					try {
						TableItem[] backup = myBackupsList.getSelection();
						if (backup.length == 1) {
							Long did = (Long) backup[0].getData();
							String info = event.location.substring("vmemo://".length());
							int slash = info.indexOf("/");
							// Handling Full String case first, so we can
							// "return" below
							if (slash >= 0 && info.length() != slash) {
								String domain = URLDecoder.decode(info.substring(0, slash));
								String path = URLDecoder.decode(info.substring(slash + 1));
								final MBDB.Record record = fileFilter.findRecordInBackup(did, domain, path);
								if (record != null) {
									// Opening may prompt for a password and launch a program, so
									// it runs on its own thread. An unknown record is ignored
									// silently.
									Thread t = new Thread(new Runnable() {
										public void run() {
											getKeybagAndInterpretFile(did, record);
										}
									});

									t.start();
								}
								return;
							}
							// A link without a slash opens nothing. Trial users get the matching
							// trial dialog instead, and other users see no change.
							if (Registration.isPerDeviceTrial()) {
								Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "
										+ Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(),
										myWindow);
							} else if (Registration.isTrialForUDID(getUDID(did))) {
								Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "
										+ fileFilter.getDeviceName((Long) backup[0].getData()) + " from the left column!",
										"Not Allowed in Trial", myWindow.getDisplay(), myWindow);
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else if (event.location.startsWith("display")) {
					event.doit = false;
					System.out.println("open " + event.location);
					try {
						if (Util.IS_MAC) {
							event.location = event.location.replaceFirst("display", "file");
							Runtime.getRuntime().exec(new String[] { "open", event.location });
						} else {
							String path = event.location.replace("display://", "");
							path = URLDecoder.decode(path, "UTF-8");
							Desktop.getDesktop().open(new File(path));
						}
					} catch (IOException ioe) {
						throw new RuntimeException(event.location, ioe);
					}
				} else if (event.location.startsWith("http")) {
					// Welcome pages, one fixed share-widget URL and the tree error page load
					// inside the pane. Any URL containing "doubleclick" is blocked, and every
					// other http link opens in the system browser.
					if (Util.isWelcomeURL(event.location)
							|| event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")) {
						event.doit = true;
					} else if (event.location.contains("doubleclick")) {
						event.doit = false;
					} else if (event.location.endsWith("dbb_filetree_error.html")) {
						event.doit = true;
					} else {
						event.doit = false;
						Util.openURLInBrowser(event.location);
					}
				}
			}
		});

		// After each page load the floating footer is shown and ".genthumb" elements are passed to
		// unveil. Both steps depend on scripts in the loaded page.
		mySpecialBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				showFloatingFooter();
				if (mySpecialBrowser != null) {
					mySpecialBrowser.execute("$(\".genthumb\").unveil();");
				}
			}
		});

		// Exposes bbGenerateThumbnail to page JavaScript. The registration lives as long as this
		// browser.
		new CustomFunction(mySpecialBrowser, "bbGenerateThumbnail");
	}

	/**
	 * Holds the container, the search field and the tree, in that order, so tearDownFormMembers
	 * can dispose them together.
	 */
	private Widget[] myFilterFileTreeMembers = null;

	private void initializeTree(SashForm form) {
		int[] currWeights = form.getWeights();
		tearDownFormMembers();

		myFilterFileTreeMembers = new Widget[3];

		Composite rightColumnLayout = new Composite(form, SWT.NONE);
		myFilterFileTreeMembers[0] = rightColumnLayout;
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		rightColumnLayout.setLayout(layout);

		Text text = new Text(rightColumnLayout, SWT.SEARCH);
		myFilterFileTreeMembers[1] = text;
		text.setText("");
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		text.setLayoutData(gd);

		final FileTreeListener ftl = new FileTreeListener();
		// VIRTUAL makes items exist only as counts until SetData fills them. MULTI enables the
		// multi-item folder save in saveIt.
		myFileTree = new Tree(rightColumnLayout, SWT.VIRTUAL | SWT.BORDER | SWT.MULTI);
		myFilterFileTreeMembers[2] = myFileTree;

		// The filter is applied on Enter, through the default-selection event. Blank input such as
		// "   " becomes null, which shows every root unfiltered.
		text.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				String treeFilterString = text.getText();
				if (treeFilterString != null && treeFilterString.trim().length() == 0) {
					treeFilterString = null;
				}
				ftl.setFilter(treeFilterString, myFileTree);
			}
		});

		GridData bigFileTree = new GridData(SWT.FILL, SWT.FILL, true, true);
		myFileTree.setLayoutData(bigFileTree);

		resetWeights(currWeights);
		TreeColumn nameColumn = new TreeColumn(myFileTree, SWT.LEFT);
		TreeColumn sizeColumn = new TreeColumn(myFileTree, SWT.LEFT);
		// The same FileTreeListener handles SetData, selection and expansion. Other code finds it
		// through getListeners(SWT.SetData), and it is the only SetData listener added.
		myFileTree.addListener(SWT.SetData, ftl);
		myFileTree.addSelectionListener(ftl);
		myFileTree.addTreeListener(ftl);
		// The tree starts empty. fileTreeSelectedWithRoot gives it roots through setTreeData.
		myFileTree.setItemCount(0);
		nameColumn.pack();
		sizeColumn.pack();
	}

	/**
	 * Parent of the gallery and of the info labels and buttons placed around it. It is non-null
	 * only while the photo pane exists.
	 */
	Composite nebulaContainer = null;
	Button saveGalleryButton;
	private SummaryListener _currSummaryListener;
	/**
	 * Static and shared by every instance. SummaryListener writes it and prints it, and it takes
	 * no part in any decision.
	 */
	public static String _prevSummaryClass;

	/**
	 * Builds the photo pane. Items are virtual: one group whose children are filled by the SetData
	 * listener added in fileTreeSelectedWithRoot.
	 */
	private void initializeNebulaGallery(SashForm form, ScavengerPhotoSummary photoSummary) {

		int[] currWeights = form.getWeights();
		tearDownFormMembers();

		nebulaContainer = new Composite(form, SWT.NONE);
		nebulaContainer.setBackground(WHITE_BACKGROUND_COLOR);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		nebulaContainer.setLayout(gridLayout);

		myGallery = new Gallery(nebulaContainer, SWT.V_SCROLL | SWT.MULTI | SWT.VIRTUAL | SWT.NO_BACKGROUND);

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		myGallery.setLayoutData(gridData);

		resetWeights(currWeights);

		NoGroupRenderer gr = new LazyNoGroupRenderer();
		int size = photoSummary.preferredSize;
		// A positive preferredSize gives square items of that many pixels. Zero or less keeps the
		// renderer's default size.
		if (size > 0) {
			gr.setItemSize(size, size);
		}
		DefaultGalleryItemRenderer ir = new DefaultGalleryItemRenderer();
		ir.setShowLabels(true);

		myGallery.setGroupRenderer(gr);
		myGallery.setItemRenderer(ir);
		myGallery.setVirtualGroups(true);

		setupGalleryTooltip(myGallery, photoSummary);

	}

	/**
	 * Replaces the tooltip with a small shell under the pointer, so child photos can show their
	 * backup domain and path.
	 */
	private void setupGalleryTooltip(final Gallery gallery, final ScavengerPhotoSummary photoSummary) {
		gallery.setToolTipText("");

		// Enable a tooltip over the gallery items
		final Shell shell = gallery.getShell();
		final Display display = gallery.getDisplay();

		Listener labelListener = new Listener() {
			public void handleEvent(Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) {
				case SWT.MouseDown:
					Event e = new Event();
					// A click on the tooltip is passed on as a gallery selection so that it is not
					// lost. The tooltip shell is then closed and focus returned to the gallery.
					e.item = (GalleryItem) label.getData("_TABLEITEM");
					// Set the selection as if the mouse down event went
					// through to the gallery
					gallery.setSelection(new GalleryItem[] { (GalleryItem) e.item });
					gallery.notifyListeners(SWT.Selection, e);
					shell.dispose();
					gallery.setFocus();
					break;
				case SWT.MouseExit:
					shell.dispose();
					break;
				}
			}
		};
		Listener tableListener = new Listener() {
			Shell tip = null;
			Label label = null;

			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Dispose:
				case SWT.KeyDown:
				// Any pointer move, key press or gallery disposal closes the open tooltip. The
				// fields are reset so the next hover starts fresh.
				case SWT.MouseMove: {
					if (tip == null)
						break;
					tip.dispose();
					tip = null;
					label = null;
					break;
				}
				case SWT.MouseHover: {
					GalleryItem item = gallery.getItem(new Point(event.x, event.y));
					if (item != null) {
						if (tip != null && !tip.isDisposed())
							tip.dispose();
						tip = new Shell(shell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
						tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						FillLayout layout = new FillLayout();
						layout.marginWidth = 2;
						tip.setLayout(layout);
						label = new Label(tip, SWT.NONE);
						label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						label.setData("_TABLEITEM", item);
						// For the photo summary, we make our own tooltip with
						// domain and path
						if (item.getParentItem() != null) {
							// There is only one group, so a child's index inside it is also its
							// index into photoFiles.
							int index = item.getParentItem().indexOf(item);
							MBDB.Record r = photoSummary.photoFiles.get(index);
							// Records without a domain, or with "NoDomain", show only their path.
							// Others show the domain on a first line.
							boolean fakeRecord = r.domain == null || r.domain.equals(("NoDomain"));
							StringBuilder ttSB = new StringBuilder();
							if (!fakeRecord) {
								ttSB.append(r.domain);
								ttSB.append(" \n");
							}
							ttSB.append(r.path);
							label.setText(ttSB.toString());
						} else {
							label.setText(item.getText());
						}
						label.addListener(SWT.MouseExit, labelListener);
						label.addListener(SWT.MouseDown, labelListener);
						Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						// Places the tooltip 16 pixels below the hover point, in display
						// coordinates.
						Point pt = gallery.toDisplay(event.x, event.y + 16);
						tip.setBounds(pt.x, pt.y, size.x, size.y);
						tip.setVisible(true);
					}
					break;
				}
				default:
					break;
				}
			}
		};
		gallery.addListener(SWT.Dispose, tableListener);
		gallery.addListener(SWT.KeyDown, tableListener);
		gallery.addListener(SWT.MouseMove, tableListener);
		gallery.addListener(SWT.MouseHover, tableListener);
	}

	/**
	 * Always adds to nebulaContainer. g only serves as the anchor when top is true, and otherwise
	 * the button follows the gallery in creation order.
	 */
	private Button addButtonToGallery(String text, Listener listener, Composite g, boolean top) {
		Button b = new Button(nebulaContainer, SWT.WRAP);
		b.setBackground(WHITE_BACKGROUND_COLOR);
		b.setText(text);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		b.setLayoutData(gridData);

		if (top) {
			b.moveAbove(g);
		}
		b.addListener(SWT.Selection, listener);
		return b;
	}

	/**
	 * Same placement rules as addButtonToGallery, but adds a plain label with no listener.
	 */
	private void addLabelToGallery(String text, Composite g, boolean top) {
		Label countLabel = new Label(nebulaContainer, SWT.WRAP);
		countLabel.setBackground(WHITE_BACKGROUND_COLOR);
		countLabel.setText(text);
		GridData countGridData = new GridData();
		countGridData.horizontalAlignment = GridData.FILL;
		countLabel.setLayoutData(countGridData);
		if (top) {
			countLabel.moveAbove(g);
		}
	}

	@Override
	public void refreshAllFromPDB() {
		// Resets the virtual row count. SWT then asks again for visible rows through
		// mapBackupToTableItem.
		myBackupsList.setItemCount(sortedDevices.size());
	}

	/**
	 * Clears the middle column and right pane before reading the backup. A fresh SummaryListener
	 * also keeps one selection from being handled twice.
	 */
	protected void updateWithChosenDevice(final Long udid) {
		mySummaryList.setItemCount(0);
		nothingSelected();
		rebuildSummaryListener();
		if (udid != null) {
			final Shell loading = Main.dialogIt("Reading and formatting backup contents...", "Loading Backup", null,
					null, myWindow, true, true);

			Thread background = new Thread(new Runnable() {
				public void run() {

					try {
						// If opening throws, the loading dialog is closed and the error is
						// rethrown to the uncaught handler. The summary list then stays empty.
						fileFilter.openBackupDID(udid);
					} catch (RuntimeException | Error e) {
						inMainThreadAsync(new Runnable() {
							public void run() {
								loading.close();
								loading.dispose();
							}
						}, new Composite[] { loading });
						throw e;
					}

					// Build the summary list on the UI thread once the backup is open
					inMainThreadSync(new Runnable() {
						public void run() {
							// Setting the count makes SWT request visible rows, which
							// mapSummaryToTableItem fills from the same summary list.
							mySummaryList.setItemCount(fileFilter.getSummaryItemsForDid(udid).size());
							loading.close();
							loading.dispose();
							// Recreates the browser pane removed by nothingSelected and shows a
							// blank page. The save state comes from the overridable hook below.
							displayUrlInBrowser("about:blank", saveEnabledAfterLoad());
						}
					}, new Composite[] { mySummaryList, loading });
				}
			});

			background.start();
		} else {
			// A null id is passed on without a thread or a dialog.
			fileFilter.openBackupDID(null);
		}

	}

	/**
	 * Whether the save button is on once a backup is loaded and nothing is shown yet.
	 */
	protected boolean saveEnabledAfterLoad() {
		// Returns false here. Subclasses can override it to allow saving as soon as a backup is
		// loaded.
		return false;
	}

	/**
	 * Keeps the unfiltered top-level records and the active filter. The tree's own data holds the
	 * filtered roots that virtual items are indexed against.
	 */
	private class FileTreeListener implements Listener, TreeListener, SelectionListener {
		String _filterString = null;
		ArrayList<Pair<MBDB.Record, String>> rawRoots = null;

		private ArrayList<Pair<MBDB.Record, String>> getFiltered(ArrayList<Pair<MBDB.Record, String>> orig) {
			if (_filterString == null) {
				// Without a filter the same list object is returned. With one, pairs whose record
				// is null are dropped along with the non-matching ones.
				return orig;
			}
			ArrayList<Pair<MBDB.Record, String>> retVal = new ArrayList<Pair<MBDB.Record, String>>();
			for (Pair<MBDB.Record, String> pair : orig) {
				MBDB.Record r = pair.getFirst();
				if (r != null && fileFilter.shouldIncludeInFilter(r, _filterString)) {
					retVal.add(pair);
				}

			}
			System.out.println("Filtered size: " + retVal.size());
			return retVal;
		}

		public void setTreeData(ArrayList<Pair<MBDB.Record, String>> roots, Tree tree) {
			rawRoots = roots;
			refilter(tree);
		}

		private void refilter(Tree tree) {
			ArrayList<Pair<MBDB.Record, String>> filteredRoots = getFiltered(rawRoots);
			// The count is reset to 0 first so existing items are discarded and requested again.
			// The data is set before the new count so SetData reads the new list.
			tree.setItemCount(0);
			tree.setData(filteredRoots);
			tree.setItemCount(filteredRoots.size());
		}

		public void setFilter(String filter, Tree tree) {
			_filterString = filter;
			// A filter typed before any roots exist is only stored, and setTreeData applies it
			// later.
			if (rawRoots != null) {
				refilter(tree);
			}
		}

		@SuppressWarnings("unchecked")
		public void handleEvent(Event event) {
			TreeItem item = (TreeItem) event.item;
			TreeItem parentItem = item.getParentItem();
			TableItem[] backup = myBackupsList.getSelection();
			ArrayList<Pair<MBDB.Record, String>> children;
			// Assumes a backup row is selected, because row 0 of the selection is read without a
			// length check.
			final Long did = (Long) backup[0].getData();

			int index;
			if (parentItem == null) {
				index = (item.getParent().indexOf(item));
				children = (ArrayList<Pair<MBDB.Record, String>>) myFileTree.getData();
			} else {
				index = (parentItem.indexOf(item));
				children = fileFilter.computeChildrenFor((MBDB.Record) parentItem.getData(), did);
			}
			children = getFiltered(children);
			MBDB.Record record = children.get(index).getFirst();
			String fileName = children.get(index).getSecond();
			item.setText(0, fileName);
			item.setData(record);
			ArrayList<Pair<MBDB.Record, String>> childChildren = fileFilter.computeChildrenFor(
					(MBDB.Record) item.getData(), did);
			childChildren = getFiltered(childChildren);
			int itemCount = childChildren.size();
			// The child count decides whether the item can expand. Only leaves that have a backing
			// file get a size in the second column.
			item.setItemCount(itemCount);
			File backupFile = fileFilter.getRealFile(did, record);
			if (itemCount == 0 && backupFile != null) {
				String sizeString = Util.formatAsSize(backupFile.length());
				if (Util.IS_MAC) {
					item.setText(1, "\t" + sizeString);
				} else {
					item.setText(1, sizeString);
				}
			}
			// Icons are chosen in order: special names, the Notes and Recordings folders, anything
			// with children, then existing files by extension. Example: a leaf "Photos.sqlite"
			// with an existing file gets the database icon.
			String pathI = fileName.toLowerCase(Locale.US);
			if (fileName.indexOf("Decipher TextMessage") >= 0) {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/icon16.png"));
			} else if (fileName.indexOf("Decipher VoiceMail") >= 0) {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/vm_icon16.png"));
			} else if ("HomeDomain".equals(record.domain) && "Library/Notes".equals(record.path)) {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/notes16.png"));
			} else if ("MediaDomain".equals(record.domain) && "Recordings".equals(record.path)) {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/mic16.png"));
			}
			else if (childChildren.size() > 0) {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/appdata16.png"));
			} else if (backupFile != null && backupFile.exists()) {
				if (pathI.endsWith(".plist")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/plist16.png"));
				} else if (pathI.endsWith(".sqlite") || pathI.endsWith(".db")
						|| pathI.endsWith(".sqlitedb")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/db16.png"));
				} else if (Util.isImage(pathI)) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/img16.png"));
				} else {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/file16.png"));
				}
			} else {
				item.setImage(Util.loadImage(myWindow.getDisplay(), "res/filemissing16.png"));
				item.setText(1, "");
			}

			// Many SetData events in one burst each queue a resize. The first to run resizes the
			// columns and clears the flag, so the rest do nothing.
			NEEDS_FILE_WIDTHS = true;
			myWindow.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!NEEDS_FILE_WIDTHS) {
						return;
					}

					if (!item.isDisposed()) {
						Tree tree = item.getParent();
						TreeUtil.setOptimalWidthOnColumns(tree);
						NEEDS_FILE_WIDTHS = false;
					}
				}
			});
		}

		public void treeCollapsed(TreeEvent e) {
			System.out.println("Tree collapse");

		}

		private boolean NEEDS_FILE_WIDTHS = false;

		/**
		 * Resizes only if items filled since the last resize set the flag.
		 */
		public void treeExpanded(TreeEvent e) {
			final TreeItem treeItem = (TreeItem) e.item;
			myWindow.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!NEEDS_FILE_WIDTHS) {
						return;
					}

					if (!treeItem.isDisposed()) {
						Tree tree = treeItem.getParent();
						TreeUtil.setOptimalWidthOnColumns(tree);
						NEEDS_FILE_WIDTHS = false;
					}
				}
			});
		}

		/**
		 * Default selection, from a double-click or Enter. It opens the chosen entry after the
		 * existence and trial checks.
		 */
		public void widgetDefaultSelected(SelectionEvent event) {
			System.out.println("widget default selected");
			if (event.item != null) {
				String realPath = null;
				MBDB.Record nonFinalRecord = null;
				TableItem[] backup = myBackupsList.getSelection();
				if (backup.length <= 0) {
					return;
				}
				final Long did = (Long) backup[0].getData();
				if (!(event.item instanceof Item)) {
					return;
				}
				final String name = ((Item) event.item).getText();
				// Both special names open a fixed page through the static interpretFile, bypassing
				// the record lookup and the trial checks.
				if (name != null && (name.equals("Decipher TextMessage") || name.equals("Decipher VoiceMail"))) {
					realPath = "http://vendor.example";
				} else {
					nonFinalRecord = ((MBDB.Record) event.item.getData());
					File backupFile = fileFilter.getRealFile((Long) backup[0].getData(), nonFinalRecord);
					if (backupFile == null) {
						Main.dialogIt("The file for this entry in the backup does not exist.", "File not Found",
								myWindow.getDisplay(), myWindow);
						return;
					}

				}
				if (realPath != null) {
					ScavengerFileFilter.interpretFile(name, realPath, myWindow);
				} else if (Registration.isPerDeviceTrial()) {
					Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "
							+ Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				} else if (Registration.isTrialForUDID(getUDID(did))) {
					Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "
							+ fileFilter.getDeviceName((Long) backup[0].getData()) + "!", "Not Allowed in Trial",
							myWindow.getDisplay(), myWindow);
				} else if (nonFinalRecord != null) {
					final MBDB.Record record = nonFinalRecord;
					// Parsing the keybag can prompt for a password and opening can launch
					// programs, so this runs off the display thread.
					Thread t = new Thread(new Runnable() {
						public void run() {
							getKeybagAndInterpretFile(did, record);
						}
					});

					t.start();
				}
			}

		}

		/**
		 * Save is enabled for any folder, or for a leaf whose backing file exists. Everything else
		 * disables it.
		 */
		public void widgetSelected(SelectionEvent event) {
			TableItem[] backup = myBackupsList.getSelection();
			if (backup != null && backup.length <= 0) {
				saveButton.setEnabled(false);
				return;
			}
			if (event.item == null || event.item.getData() == null) {
				saveButton.setEnabled(false);
			} else {
				if (((TreeItem) event.item).getItemCount() > 0) {
					saveButton.setEnabled(true);
				} else {
					final Long did = (Long) backup[0].getData();
					MBDB.Record record = (MBDB.Record) event.item.getData();
					File realFile = fileFilter.getRealFile(did, record);
					if (realFile != null) {
						saveButton.setEnabled(realFile.exists());
					} else {
						saveButton.setEnabled(false);
					}
				}
			}
		}

	}

	/**
	 * Opens one record. The keybag is parsed only when the record has an encryption key, and a
	 * cancelled password prompt ends quietly.
	 */
	public void getKeybagAndInterpretFile(final Long did, final MBDB.Record record) {
		Keybag maybeKeybag;
		if (record.hasEncryptionKey()) {
			org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(did, true);
			if (keybagPair == null) {
				throw new RuntimeException("null keybag");
			}
			maybeKeybag = keybagPair.getLeft();
			if (keybagPair.getRight() && maybeKeybag == null) {
				System.out.println("Canceled");
				return;
			}
		} else {
			org.apache.commons.lang3.tuple.Pair.of(null, false);
			maybeKeybag = null;
		}
		final int result;
		try {
			result = fileFilter.interpretFile(record, did, maybeKeybag, myWindow);
		} catch (Exception e) {
			// Failures that ManifestDB identifies as from encrypted iOS 10 backups become a
			// dialog. Every other failure is rethrown.
			if (ManifestDB.stackTraceHasiOS10(e)) {
				myWindow.getDisplay().asyncExec(new Runnable() {
					public void run() {
						Main.dialogIt(Util.getProductName()
								+ " does not support encrypted iOS 10 backups yet. It will as soon as possible!",
								"iOS 10 Encrypted Backup", myWindow.getDisplay(), myWindow);
					}
				});
				return;
			}
			throw new RuntimeException(e);
		}
		if (result != 0) {
			inMainThreadAsync(new Runnable() {
				public void run() {
					Shell s = myWindow;
					// Example: -500 reports a missing file, any positive code means the launch
					// failed, and other negatives such as -1 mean the file was opened as text.
					// Zero shows nothing.
					if (result == -500) {
						Main.dialogIt("There is no actual file in the backup!", "Oh no!", s.getDisplay(), s);
					} else if (result > 0) {
						Main.dialogIt(
								"Unable to open the file. Try using Save to save the file and then open it manually.",
								"Unable to launch file", s.getDisplay(), s);
					} else if (result < 0) {
						Main.dialogIt(Util.getProductName()
								+ " could not find a program to open this file. You can Save it to use the program of your choice.\n",
								"Opened as Text File", s.getDisplay(), s);
					}

				}
			}, new Composite[] { myWindow });
		}
	}

	/**
	 * Must run before the UI reads fileFilter or the device lists. Any other filter type is
	 * rejected with an exception.
	 */
	public void updateWithDeviceInfo(BackupFileFilter filterInfo) {
		if (Main.DEBUG) {
			System.out.println("UpdateWithDeviceInfo");
		}
		if (filterInfo instanceof ScavengerFileFilter) {
			ScavengerFileFilter filter = (ScavengerFileFilter) filterInfo;
			deviceInfoTable = filter.getDeviceInfoMap();
			sortedDevices = filter.getDevices();

			fileFilter = filter;
			if (Main.DEBUG) {
				System.out.println("UpdateWithDeviceInfo --> infotable: " + deviceInfoTable);
			}
		} else {
			throw new RuntimeException("Scavenger run without file filter");
		}
	}

	private void mapSummaryToTableItem(TableItem item, int index, Long did) {
		// The summary list is fetched again for each row. index must be below the count set in
		// updateWithChosenDevice.
		ArrayList<ScavengerSummary> summaries = fileFilter.getSummaryItemsForDid(did);
		ScavengerSummary summary = summaries.get(index);
		item.setText(summary.getTitle());
		item.setData(summary);
		// A summary's own image is preferred, and the named resource is used only when it returns
		// null.
		Image img = summary.getDynamicImage(item.getDisplay());
		if (img == null) {
			img = Util.loadImage(item.getDisplay(), "res/" + summary.getImageName());
		}
		item.setImage(img);
		if (!summary.isEnabled) {
			item.setText("Disabled " + summary.getTitle());
		}
	}

	/**
	 * Removes the previous listener first. Otherwise each device change would add one more, and
	 * every selection would rebuild the pane several times.
	 */
	private void rebuildSummaryListener() {
		if (_currSummaryListener != null) {
			mySummaryList.removeSelectionListener(_currSummaryListener);
			_currSummaryListener = null;
		}
		_currSummaryListener = new SummaryListener();
		mySummaryList.addSelectionListener(_currSummaryListener);
	}

	@Override
	protected void unselectEverything() {
		nothingSelected();
		myBackupsList.deselectAll();
		mySummaryList.deselectAll();
		mySummaryList.setItemCount(0);
		showStartScreen();
	}

	private void nothingSelected() {
		if (mySpecialBrowser != null) {
			mySpecialBrowser.setUrl("about:blank");
		}
		if (myFileTree != null) {
			myFileTree.setData(null);
			myFileTree.deselectAll();
			myFileTree.setItemCount(0);
		}
		// The gallery's children are disposed here, which fires its dispose listener and stops
		// thumbnail work before teardown.
		if (nebulaContainer != null) {
			Control[] children = nebulaContainer.getChildren();
			for (Control c : children) {
				c.dispose();
			}
		}
		// Nothing is selected, so saving is disabled until the next pane turns it back on.
		saveButton.setEnabled(false);
		tearDownFormMembers();
	}

	/**
	 * Shows a dialog and returns -1 when no backup is selected. Callers test for a negative value.
	 */
	protected Long getSelectedUDID() {
		TableItem[] backup = myBackupsList.getSelection();
		if (backup.length <= 0) {
			Main.dialogIt("Please ensure that you have a backup selected in the left-hand column.",
					"No Backup Selected!",
					myBackupsList.getDisplay(), null);
			return -1L;
		}
		return (Long) backup[0].getData();
	}

	private void displayUrlInBrowser(String urlString, boolean saveEnabled) {
		// Other panes tear the browser down, so it is rebuilt on first use.
		if (mySpecialBrowser == null) {
			initializeBrowser(theForm);
		}
		mySpecialBrowser.setUrl(urlString);
		saveButton.setEnabled(saveEnabled);
	}

	private class SummaryListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if (event.item == null) {
					return;
				}
				ScavengerSummary summarySelected = (ScavengerSummary) event.item.getData();

				System.out.println("Selected summary " + summarySelected);
				System.out.println("Prev summary " + _prevSummaryClass);
				// A row with no summary clears the pane. A disabled summary only vetoes the event
				// and leaves the current pane in place.
				if (summarySelected == null) {
					nothingSelected();
					_prevSummaryClass = "unset";
					return;
				}
				if (summarySelected.isEnabled()) {
					nothingSelected();
					fileTreeSelectedWithRoot(summarySelected);
					_prevSummaryClass = summarySelected.getClass().toString();
				} else {
					event.doit = false;
					_prevSummaryClass = "disabled: " + summarySelected.getClass().toString();
				}
			} catch (Exception t) {
				System.out.println("Caught at widget selected");

				Main.runCrashReporter(myWindow.getDisplay(), t);
				return;
			}
		}

		/**
		 * Records f as the file the HTML save copies. The true passed here is overwritten by the
		 * caller straight after.
		 */
		private void displayFileInBrowser(File f) throws MalformedURLException {
			if (f == null) {
				return;
			}
			URI uri = f.toURI();
			URL url = uri.toURL();
			String urlString = url.toString();
			browserFile = f;
			displayUrlInBrowser(urlString, true);
		}

		private void displayLoadingInBrowser() throws MalformedURLException {
			if (mySpecialBrowser != null) {
				mySpecialBrowser.setUrl("about:blank");
			}
		}

		/**
		 * Builds the right pane for the summary type: HTML is generated and shown in the browser,
		 * a file tree gets its computed roots, and photos get a gallery. The slow part of each
		 * runs on a worker thread.
		 */
		private void fileTreeSelectedWithRoot(final ScavengerSummary theSummary) {
			nothingSelected();
			final Long did = getSelectedUDID();
			if (did == null || did < 0) {
				return;
			}
			try {
				displayLoadingInBrowser();
				final String actualUDID = getUDID(did);
				final boolean isTrial = Registration.isTrialForUDID(actualUDID);

				if (theSummary instanceof ScavengerHTMLSummary) {
					final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) theSummary;
					// The progress bar and callback are created only when the summary supports
					// them. Otherwise fpcb is null and the dialog is created without a bar.
					boolean doPB = summary.supportsLoadingBar();
					final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null,
							null, myWindow, true, !doPB);

					ProgressCallback pcb = null;
					if (doPB) {
						final ProgressBar pb = Main.fetchPBFromLoading(loading);
						final Label pbText = Main.fetchTextFromLoading(loading);
						updateProgressBar(pb, 0);
						pcb = new TextProgressCallback() {

							@Override
							public void setMax(int max) {
								setProgressBarMax(pb, max);
							}

							@Override
							public void incrementProgress(int by) {
								ScavengerUI.this.incrementProgressBarProgress(pb, by);
							}

							@Override
							public void resetProgress() {
								updateProgressBar(pb, 0);
							}

							public void setText(String toSet) {
								updateText(pbText, toSet);
							};

						};
					}

					final ProgressCallback fpcb = pcb;

					final Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								File backupFolder = new File(fileFilter.getBackupPath(did));

								if (!summary.isEnabled) {
									if (Main.DEBUG) {
										System.out.println("Disabled");
									}
								} else {
									Keybag maybeKeybag = null;
									if (Main.DEBUG) {
										System.out.println("parsing keybag");
									}
									boolean okToProceed = true;
									if (summary.requiresEncryption()) {
										org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter
												.parseKeybag(did, true);
										maybeKeybag = keybagPair == null ? null : keybagPair.getLeft();
										if (keybagPair == null) {
											new Exception("aah").printStackTrace();
										} else if (keybagPair.getRight() && maybeKeybag == null) {
											if (Main.DEBUG) {
												System.out.println("Canceled");
											}
											okToProceed = false;
										}
									}
									// The HTML is generated off the display thread. Only showing
									// it and enabling save are posted back.
									if (okToProceed) {
										try {
											final File htmlTempFile = summary.getHTMLForSummary(maybeKeybag, isTrial,
													backupFolder, actualUDID, fpcb);

											myWindow.getDisplay().asyncExec(new Runnable() {
												public void run() {
													try {
														displayFileInBrowser(htmlTempFile);
														// Trial devices can save only from summaries that
														// allow trial saves.
														saveButton.setEnabled(!isTrial || summary.allowTrialSave());
													} catch (Exception e) {
														throw new RuntimeException(e);
													}
												}
											});
										}

										catch (Throwable t) {
											// Walks the cause chain for a SQLite error. Example: a
											// RuntimeException wrapping an IOException wrapping a
											// SQLiteException is matched on the third step and
											// reported as an unreadable database.
											SQLiteException sqliteErr = null;
											for (Throwable s = t; s != null; s = s.getCause()) {
												if (s instanceof SQLiteException) {
													sqliteErr = (SQLiteException) s;
													break;
												}
											}
											if (sqliteErr != null) {
												sqliteErr.getResultCode();
												myWindow.getDisplay().asyncExec(new Runnable() {
													public void run() {
														Main.dialogIt(
																Util.getProductName()
																		+ " was unable to read this file. Most likely it is encrypted and we don't have the correct decryption key.",
																"Broken Database File", myWindow.getDisplay(),
																myWindow);
													}
												});
												return;
											} else if (t instanceof RuntimeException) {
												throw (RuntimeException) t;
											} else {
												throw new RuntimeException(t);
											}
										}
									}
								}
							} catch (Exception e) {
								if (ManifestDB.stackTraceHasiOS10(e)) {
									myWindow.getDisplay().asyncExec(new Runnable() {
										public void run() {
											Main.dialogIt(
													Util.getProductName()
															+ " does not support encrypted iOS 10 backups yet. It will as soon as possible!",
													"iOS 10 Encrypted Backup", myWindow.getDisplay(), myWindow);
										}
									});

									return;
								}
								throw new RuntimeException(e);
							} finally {
								myWindow.getDisplay().asyncExec(new Runnable() {
									public void run() {
										try {
											if (loading != null && !loading.isDisposed()) {
												loading.close();
												loading.dispose();
											}
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});
							}
						}
					});
					t.start();
				} else if (theSummary instanceof ScavengerFileTreeSummary) {
					final ScavengerFileTreeSummary treeSummary = (ScavengerFileTreeSummary) theSummary;
					Shell loading = Main.dialogIt(treeSummary.getLoadingMessage(), treeSummary.getLoadingTitle(), null,
							null, myWindow, true, true);
					final Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								if (Main.DEBUG) {
									System.out.println("Computing children of: " + treeSummary.getRoot());
								}
								// Computed on the worker. A null result means the root could not
								// be read, and the tree error page is shown instead.
								final ArrayList<Pair<MBDB.Record, String>> roots = fileFilter.computeChildrenFor(
										treeSummary.getRoot(), did);
								if (Main.DEBUG) {
									if (roots != null) {
										System.out.println("Roots size is" + roots.size());
									}
								}
								myWindow.getDisplay().asyncExec(new Runnable() {
									public void run() {
										try {
											if (roots != null) {
												if (myFileTree == null) {
													// The tree is created on first use. Its first
													// SetData listener is the FileTreeListener that
													// initializeTree registered.
													initializeTree(theForm);
												}
												FileTreeListener ftl = (FileTreeListener) myFileTree
														.getListeners(SWT.SetData)[0];
												ftl.setTreeData(roots, myFileTree);
												myFileTree.layout(true);
												theForm.layout(true);
												browserFile = null;
												// Trial devices cannot save from a tree. Tree
												// selection then narrows this to folders and
												// existing files.
												saveButton.setEnabled(!isTrial);
											} else {
												displayUrlInBrowser("https://vendor.example/dbb_filetree_error.html",
														false);
											}
											if (!loading.isDisposed()) {
												loading.close();
												loading.dispose();
											}
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
					t.start();
				} else if (theSummary instanceof ScavengerPhotoSummary) {
					final ScavengerPhotoSummary photoSummary = (ScavengerPhotoSummary) theSummary;

					final Shell loading = Main.dialogIt(theSummary.getLoadingMessage(), theSummary.getLoadingTitle(),
							null, null, myWindow, true, false);
					ProgressBar pb = Main.fetchPBFromLoading(loading);
					final Label pbText = Main.fetchTextFromLoading(loading);
					updateProgressBar(pb, 0);

					ProgressCallback pcb = new TextProgressCallback() {

						@Override
						public void setMax(int max) {
							setProgressBarMax(pb, max);
						}

						@Override
						public void incrementProgress(int by) {
							incrementProgressBarProgress(pb, by);
						}

						@Override
						public void resetProgress() {
							updateProgressBar(pb, 0);
						}

						public void setText(String toSet) {
							updateText(pbText, toSet);
						};

					};

					// Prepares the photo list before any gallery widget exists. A cancelled
					// password prompt closes the dialog and leaves the previous pane empty.
					final Thread setupThread = new Thread(new Runnable() {
						public void run() {
							try {
								org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter
										.parseKeybag(did, true);
								if (keybagPair.getRight() && keybagPair.getLeft() == null) {
									if (Main.DEBUG) {
										System.out.println("Canceled password prompt");
									}
									inMainThreadAsync(new Runnable() {
										public void run() {
											loading.close();
										}
									}, new Composite[] { loading });
									return;
								}
								File backupFolder = new File(fileFilter.getBackupPath(did));

								boolean finished = photoSummary.filterSortAndPrepare(keybagPair.getLeft(),
										backupFolder, pcb);
								// A false return from preparation ends the worker here, and no
								// gallery is built.
								if (!finished) {
									return;
								}

								final org.apache.commons.lang3.tuple.Pair[] infoLabels = photoSummary.getInfoLabels();

								// Checked after the long preparation, so a Cancel pressed
								// meanwhile never builds the gallery.
								if (Thread.currentThread().isInterrupted()) {
									return;
								}

								myWindow.getDisplay().asyncExec(new Runnable() {
									public void run() {
										try {
											initializeNebulaGallery(theForm, photoSummary);
											myWindow.getDisplay();
											final Gallery g = myGallery;

											if (Main.DEBUG) {
												System.out.println("setting up gallery " + g.hashCode());
											}

											// Each pair with no right value becomes a label above
											// the gallery. Otherwise it becomes a button under it
											// that opens the right value in the system browser.
											for (final org.apache.commons.lang3.tuple.Pair info : infoLabels) {
												if (info.getRight() == null) {
													addLabelToGallery((String) info.getLeft(), g, true);
												} else {
													addButtonToGallery((String) info.getLeft(), new Listener() {
														public void handleEvent(Event e) {
															Util.openURLInBrowser((String) info.getRight());
														}
													}, g, false);
												}
											}
											if (isTrial) {
												final HashMap<String, Object> devInfo = getInfoByUDID(actualUDID);
												final String name = (String) devInfo.get("name");
												String activationText;
												if (Registration.isPerDeviceTrial()) {
													activationText = "Register Acme Vault Explorer";
												} else {
													if (name == null) {
														activationText = "Activate License for Device";
													} else {
														activationText = "Activate License for " + name;
													}
												}

												addButtonToGallery(activationText, new Listener() {
													public void handleEvent(Event e) {
														// Example: no stored name and type "tablet"
														// registers as "No Device Name tablet". A successful
														// device activation reloads the view.
														String regName = name;
														if (name == null) {
															regName = "No Device Name";
														}
														regName = regName + " " + devInfo.get("type");
														if (Registration.isPerDeviceTrial()) {
															Registration.dialogForLicenseCode(myWindow, true,
																	ScavengerUI.this, actualUDID, regName);
														} else {
															if (Registration.registerUDID(actualUDID, regName,
																	myWindow, ScavengerUI.this)) {
																reload();
															}
														}
													}
												}, g, false);
											} else {
												// Save All runs the shared save listener. Its label
												// changes with the gallery selection below.
												saveGalleryButton = addButtonToGallery("Save All", saveIt, g, false);
												if (isTrial) {
													saveGalleryButton.setEnabled(false);
												}
											}
											nebulaContainer.layout(false);
											// One executor per gallery. Thumbnails are made one at
											// a time, in the order items are requested, and the
											// gallery's dispose listener stops it.
											ExecutorService threadpool = Executors.newSingleThreadExecutor();
											myGallery.addListener(SWT.SetData, new Listener() {
												public void handleEvent(final Event event) {

													final GalleryItem item = (GalleryItem) event.item;

													// Child items show a loading image and their base
													// name at once. The real thumbnail arrives later
													// from the executor.
													if (item.getParentItem() != null) {
														int index = item.getParentItem().indexOf(item);

														item.setItemCount(0);
														item.setText("Item " + index);
														Image itemImage = Util.loadImage(myWindow.getDisplay(),
																"res/browser_html/loading.png");
														item.setImage(itemImage);
														MBDB.Record r = photoSummary.photoFiles.get(index);
														item.setText(FilenameUtils.getBaseName(r.path));
														threadpool.submit(new Runnable() {

															public void run() {
																File thumbFile = null;
																String placeholder = null;
																try {
																	// shutdownNow interrupts the running task and drops
																	// queued ones. These checks make an interrupted task
																	// end before posting back.
																	if (Thread.interrupted()) {
																		return;
																	}
																	thumbFile = fileFilter.getTempFileForSWTThumbnailImage(did,
																			r);
																	// A thumbnail is null when none could be made. The
																	// placeholder then depends on the path: error when
																	// it is null, otherwise video or HEIC when Util
																	// accepts it, or the default.
																	if (thumbFile == null) {
																		if (r.path == null) {
																			placeholder = "res/browser_html/error.png";
																		} else if (Util.isVideo(r.path)) {
																			placeholder = "res/browser_html/video.png";
																		} else if (Util.isHEIC(r.path)) {
																			placeholder = "res/browser_html/heic.png";
																		} else {
																			placeholder = "res/browser_html/default.png";
																		}
																	}
																} catch (FileNotFoundException fileNoExists) {
																	placeholder = "res/browser_html/error.png";
																}
																if (placeholder == null && thumbFile == null) {
																	placeholder = "res/browser_html/error.png";
																}
																final File finalThumbFile = thumbFile;
																final String finalPlaceholder = placeholder;
																if (Thread.interrupted()) {
																	return;
																}
																inMainThreadAsync(new Runnable() {
																	public void run() {
																		// A task finishing after its gallery was disposed
																		// shuts the executor, so no more thumbnails are made
																		// for a pane that is gone.
																		if (g.isDisposed()) {
																			if (Main.DEBUG) {
																				System.out.println(g.hashCode() + "gallery disposed, shut down");
																			}
																			threadpool.shutdownNow();
																		}
																		if (!myWindow.isDisposed()
																				&& !g.isDisposed()
																				&& !item.isDisposed()) {
																			Image thumbToUse;
																			if (finalThumbFile != null) {
																				// The thumbnail is loaded from its temporary file,
																				// which is deleted straight after. The image is
																				// disposed with its item to free the native handle.
																				thumbToUse = new Image(myWindow.getDisplay(),
																						finalThumbFile.getAbsolutePath());
																				FileUtils.deleteQuietly(finalThumbFile);
																			} else {
																				thumbToUse = Util.loadImage(
																						myWindow.getDisplay(),
																						finalPlaceholder);
																			}
																			item.addDisposeListener(new DisposeListener() {
																				public void widgetDisposed(
																						DisposeEvent e) {
																					if (!thumbToUse.isDisposed()) {
																						thumbToUse
																								.dispose();
																					}
																				}
																			});
																			item.setImage(thumbToUse);
																		} else {
																			if (Main.DEBUG) {
																				System.out.println("item disposed? skipping");
																			}
																		}
																	}
																}, new Composite[] { myWindow });

															}
														});
													} else {
														// The single group gets one child per photo file.
														// Those children are filled by the branch above.
														int index = myGallery.indexOf(item);
														item.setItemCount(photoSummary.photoFiles.size());
														item.setText("Gallery " + index);
													}
												}
											});
											// Clearing the items and stopping the executor here
											// means leftover thumbnail tasks end early or find the
											// gallery disposed.
											myGallery.addDisposeListener(new DisposeListener() {

												@Override
												public void widgetDisposed(DisposeEvent e) {
													Gallery g = (Gallery) e.getSource();
													g.removeAll();
													threadpool.shutdownNow();
												}
											});
											myGallery.addSelectionListener(new SelectionAdapter() {
												@Override
												public void widgetDefaultSelected(SelectionEvent e) {
													GalleryItem item = (GalleryItem) e.item;
													if (item.getParentItem() != null) {
														int index = item.getParentItem().indexOf(item);
														// Trial devices can open only the first three
														// photos, indexes 0 to 2. Index 3 and above shows
														// the upgrade dialog.
														if (index >= 3 && isTrial) {
															Main.dialogIt(
																	"You can only open the first three full-size photos in the trial. Please upgrade to the full version of "
																			+ Util.getProductName() + "!",
																	"Not Allowed in Trial", myWindow.getDisplay(),
																	myWindow);
														} else {
															MBDB.Record r = photoSummary.photoFiles.get(index);
															try {
																// Called directly on the display thread, unlike
																// opening from the tree, so any password prompt and
																// opening happen there.
																getKeybagAndInterpretFile(did, r);
															} catch (Throwable t) {
																Main.dialogIt(
																		"Error while trying to open photo: " + t.getMessage(),
																		"Cannot Open Photo", myWindow.getDisplay(),
																		myWindow);
															}
														}
													}
												}

												@Override
												public void widgetSelected(SelectionEvent e) {
													// Example: no selection shows "Save All", one shows
													// "Save 1 Item" and three show "Save 3 Items".
													if (saveGalleryButton != null) {
														int count = (myGallery.getSelectionCount());
														if (count == 0) {
															saveGalleryButton.setText("Save All");
														} else if (count == 1) {
															saveGalleryButton.setText("Save " + count + " Item");
														} else {
															saveGalleryButton.setText("Save " + count + " Items");
														}
													}
												}

											});
											// One virtual group. Its SetData sets the photo count,
											// which starts the thumbnail requests.
											myGallery.setItemCount(1);
											saveButton.setEnabled(!isTrial);

										} catch (Exception e) {
											throw new RuntimeException(e);
										}
										if (Thread.interrupted()) {
											return;
										}
										if (!loading.isDisposed()) {
											loading.close();
											loading.dispose();
										}
									}
								});

							} catch (Exception e) {
								System.out.println("Filter sort try: " + e);
								throw new RuntimeException(e);
							}
						}
					});
					final Button cancelButton = new Button(loading, SWT.PUSH);
					cancelButton.setText("Cancel");
					cancelButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Cancel interrupts the worker and closes the dialog. The worker's
							// interrupt check stops it from building the gallery afterwards.
							setupThread.interrupt();
							if (Main.DEBUG) {
								System.out.println("Cancel gallery Interrupt sent to: " + setupThread);
							}
							loading.close();
						}
					});
					GridData gridDataB = new GridData();
					gridDataB.horizontalSpan = 2;
					gridDataB.horizontalAlignment = GridData.CENTER;
					cancelButton.setLayoutData(gridDataB);

					// The extra button only tells the summary to skip its photo validation. The
					// worker keeps running.
					if (photoSummary.hasPhotoValidation()) {
						final Button declineContentsScanButton = new Button(loading, SWT.PUSH);
						declineContentsScanButton.setText("Skip Photo Validation");
						declineContentsScanButton.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								if (photoSummary != null) {
									photoSummary.skipContentsScan();
								}
							}
						});
						gridDataB = new GridData();
						gridDataB.horizontalSpan = 2;
						gridDataB.horizontalAlignment = GridData.CENTER;
						declineContentsScanButton.setLayoutData(gridDataB);
					}

					// Packs the dialog again after its buttons are added, then starts the worker.
					loading.pack();

					setupThread.start();

				}
			} catch (Exception e) {
				System.out.println("Caught at file tree selected");
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the chosen path, or null on cancel. The dialog's folder is stored for next time
	 * either way.
	 */
	protected String getSavePath(String initialName) {
		String filterPath = (String) Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home"));
		FileDialog dialog = new FileDialog(myWindow, SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setFilterPath(filterPath);
		if (initialName != null) {
			boolean multipleFilters = initialName.contains("|");
			if (multipleFilters) {
				// Format is "names|extensions|file name". Example:
				// "HTML,Text|*.html,*.txt|chat.html" sets two named filters and proposes
				// chat.html. All three parts must be present.
				String[] namesAndFilters = initialName.split("\\|");
				String[] names = namesAndFilters[0].split(",");
				String[] filters = namesAndFilters[1].split(",");
				dialog.setFilterNames(names);
				dialog.setFilterExtensions(filters);
				dialog.setFileName(namesAndFilters[2]);
			} else {
				dialog.setFileName(initialName);
				// A plain name filters on its own extension, and vCard names get a labelled
				// filter. A name without an extension gets no filter.
				String extension = FilenameUtils.getExtension(initialName);
				if (extension != null && extension.length() > 0) {
					if (extension.equals("vcf")) {
						dialog.setFilterNames(new String[] { "VCard File (*.vcf)" });
						dialog.setFilterExtensions(new String[] { "*.vcf" });
					} else {
						dialog.setFilterExtensions(new String[] {
								"*" + FilenameUtils.EXTENSION_SEPARATOR_STR + extension });
					}
				}
			}
		}
		String path = dialog.open();

		Preferences.setPreferenceItem("saveLocation", dialog.getFilterPath());
		return path;
	}

	/**
	 * Writes the head section and opens the page and content divs, so callers must close two divs,
	 * the body and the html element.
	 */
	private void writeHTMLHeaders(BufferedWriter htmlWriter, boolean jqm) throws Exception {
		writeHTMLDocHeader(htmlWriter);
		if (jqm) {
			htmlWriter.write("<link rel=\"stylesheet\" href=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />");
		}
		htmlWriter.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js\"></script>\n");
		if (jqm) {
			htmlWriter.write("<script src=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>");
		}
		writeFloatingFooterHeader(htmlWriter);
		// Copies each image's delayedsrc into src once the document is ready, so those images load
		// only after the page is built.
		htmlWriter.write("<script>$(document).ready(function() { $('img[delayedsrc]').each(function(){$(this).attr('src', $(this).attr('delayedsrc')); }); })</script>");

		htmlWriter.write("<style type=\"text/css\">  <!-- /* Credits: BitRepository.com */   /* Pagination DIV */ #pg { margin:0;  background-color: #FFFFFF;  text-align: center; font-size: 10px;  margin-bottom: 5px; border-radius:0; -webkit-border-radius:0; -moz-border-radius:0; padding: 10px; }  /* Pagination Link */  #pg a { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #dddddd; padding: 3px; -webkit-border-radius: 3px; display:inline;  width:auto;  }  #pg a:hover { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #A7A7A7; background-color: white; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Current Page */  #pg a.current { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #336699; background-color: #F5F7FA; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Disabled Page */  #pg span.disabled { font-size: 10px; text-decoration: none; color: #C6C7C7; border: 1px solid #C6C7C7; background-color: white; padding: 3px; -webkit-border-radius: 3px; // Rounds the corners; Works for Mozilla only } --> </style>");
		htmlWriter.write("<style type=\"text/css\"> body {font-family:arial, sans-serif;} </style>");
		htmlWriter.write("</head><body>");
		htmlWriter.write("<div data-role=\"page\" data-theme=\"d\" data-ajax=\"false\"><div data-role=\"content\" class=\"ui-content\" role=\"main\">");
	}

	private void writeHTMLDocHeader(BufferedWriter htmlWriter) throws IOException {
		htmlWriter.write("<!DOCTYPE html><head>");
		htmlWriter.write("<meta http-equiv=\"Content-Type\" content=\"text/html;"
				+ " charset=UTF-8\"/>");
	}

	/**
	 * The footer starts hidden. showFloatingFooter reveals it after each page load.
	 */
	private void writeFloatingFooterHeader(BufferedWriter htmlWriter) throws IOException {
		htmlWriter.write("<style type=\"text/css\">"
				+ "#footer { position:fixed;"
				+ "left:0px;"
				+ "bottom:0px;"
				+ "width:100%;"
				+ "background:#ededed;"
				+ "border-top-style: solid;"
				+ "border-top-color: darkgray;"
				+ "border-top-width: 1px;"
				+ "font-size: small; "
				+ "display:none;"
				+ "}"
				+ "/* IE 6 */"
				+ "* html #footer {"
				+ "position:absolute;"
				+ "top:expression((0-(footer.offsetHeight)+(document.documentElement.clientHeight "
				+ "? document.documentElement.clientHeight "
				+ ": document.body.clientHeight)+(ignoreMe = document.documentElement."
				+ "scrollTop ? document.documentElement.scrollTop : document.body.scrollTop))+'px');}</style>");
	}

	private void showFloatingFooter() {
		if (mySpecialBrowser != null) {
			mySpecialBrowser.execute("$('#footer').show();");
		}
	}

	/**
	 * Builds a UTF-8 temporary page holding the trial notice. The file is removed when the JVM
	 * exits.
	 */
	private File getTrialOnly() throws Exception {
		File htmlTempFile = File.createTempFile("trial", ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile),
				Charset.forName("UTF-8")));
		writeHTMLHeaders(htmlWriter, true);

		htmlWriter.write("This feature is available in the full version of Acme Vault Explorer only. Please register by pressing Register the button above!");
		htmlWriter.write("</div></div></body></html>");
		htmlWriter.close();
		return htmlTempFile;
	}

	/**
	 * Keeps at most the last six digits and marks a cut with "%". Example: "+1 (555) 123-4567"
	 * gives "%234567" and "12-3456" gives "123456". Input with an '@' is returned unchanged, null
	 * gives "", and input with no digits gives null.
	 */
	public static String getPhoneSuffix(String phone) {
		if (phone == null) {
			return "";
		}
		if (phone.indexOf('@') >= 0) {
			return phone;
		}
		String retVal = "";
		for (int i = phone.length() - 1; i >= 0; i--) {
			// The "%" is added only when a character remains after six digits are collected. A
			// number with exactly six digits comes back unmarked.
			if (retVal.length() == 6) {
				retVal = "%" + retVal;
				break;
			}
			char c = phone.charAt(i);
			if (Character.isDigit(c)) {
				retVal = c + retVal;
			}
		}
		if (retVal.length() == 0) {
			return null;
		}
		return retVal;
	}

	public static boolean isUsefulString(String toTest) {
		return toTest != null && toTest.length() > 0;
	}

	/**
	 * Examples: ("Ann", "Lee", "Org", a) gives "Ann Lee (Org)", (null, null, "Org", a) gives
	 * "Org", and all empty gives the address a.
	 */
	private String formatDisplayName(String first, String last, String org, String address) {
		String retVal = "";
		boolean modified = false;
		if (isUsefulString(first)) {
			retVal = first;
			modified = true;
		}
		if (isUsefulString(last)) {
			retVal = retVal + (modified ? " " : "") + last;
			modified = true;
		}
		if (isUsefulString(org)) {
			retVal = retVal + (modified ? " (" : "") + org + (modified ? ")" : "");
			modified = true;
		}
		return modified ? retVal : address;
	}

	class CustomFunction extends BrowserFunction {
		CustomFunction(Browser browser, String name) {
			super(browser, name);
		}

		/**
		 * Page script calls this with domain and path. The thumbnail comes from the selected
		 * backup, and getSelectedUDID shows its dialog and yields -1 when no backup row is
		 * selected.
		 */
		public Object function(Object[] arguments) {
			String domain = (String) arguments[0];
			String path = (String) arguments[1];
			Long did = getSelectedUDID();
			return fileFilter.getThumbnailImage(did, domain, path);
		}
	}

}
