/*
 * Adds a Save toolbar menu and extra preferences to the base chat viewer. Single-conversation
 * entries save the selected conversation, and Save All entries save every conversation on the
 * selected device, each as PDF, HTML or CSV and optionally limited to a date range. The
 * single-conversation listener only sets the save parameters on the selected DecipherChatSummary
 * and then hands the actual write to the listener passed in. The Save All listener optionally asks
 * for a date range, stores it in its own fields, collects the device's summaries on the UI thread,
 * and writes them on a worker thread. The worker posts every dialog back to the UI thread through
 * asyncExec and appends failures to a text log in the destination folder.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DecipherChatUI extends ScavengerUI {
	public DecipherChatUI(Display d) {
		super(d);
	}
	
	@Override
	protected ToolItem setupSaveButton(ToolBar bar,	Listener saveItDBBDefault) {
		ArrayList<Splitter.MenuItemDesc> saveOptions = new ArrayList<Splitter.MenuItemDesc>();
		
		// The arrays passed to shouldBeEnabled are ignored here; each entry reads the list's live
		// selection instead.
		saveOptions.add(new Splitter.MenuItemDesc("Save as PDF", getListener(false, DecipherChatSummary.DCSaveType.PDF, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save as PDF (Date Range)", getListener(true,  DecipherChatSummary.DCSaveType.PDF, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save as HTML with Attachments", getListener(false, DecipherChatSummary.DCSaveType.HTML, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save as HTML with Attachments (Date Range)", getListener(true,  DecipherChatSummary.DCSaveType.HTML, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save as CSV", getListener(false, DecipherChatSummary.DCSaveType.CSV, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save as CSV (Date Range)", getListener(true,  DecipherChatSummary.DCSaveType.CSV, saveItDBBDefault), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				TableItem[] summaryList = mySummaryList.getSelection();
				return summaryList != null && summaryList.length > 0;
			}
		});
		
		// Everything after this separator saves all conversations of the device, whatever
		// conversation row is selected.
		saveOptions.add(new Splitter.MenuItemSeparator());
		
		
		// The first argument is unused; only the device selection decides whether Save All is
		// available.
		saveOptions.add(new Splitter.MenuItemDesc("Save all as PDF", getAllConvosListener(DecipherChatSummary.DCSaveType.PDF, false), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();

				return backup != null && backup.length > 0; 
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save all as PDF (Date Range)", getAllConvosListener(DecipherChatSummary.DCSaveType.PDF, true), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();

				return backup != null && backup.length > 0; 
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save all as HTML with Attachments", getAllConvosListener(DecipherChatSummary.DCSaveType.HTML, false), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();
				return backup != null && backup.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save all as HTML with Attachments (Date Range)", getAllConvosListener(DecipherChatSummary.DCSaveType.HTML, true), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();
				return backup != null && backup.length > 0;
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save all as CSV", getAllConvosListener(DecipherChatSummary.DCSaveType.CSV, false), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();

				return backup != null && backup.length > 0; 
			}
		});
		
		saveOptions.add(new Splitter.MenuItemDesc("Save all as CSV (Date Range)", getAllConvosListener(DecipherChatSummary.DCSaveType.CSV, true), null) {
			@Override
			public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name) {
				TableItem[] backup = myBackupsList.getSelection();

				return backup != null && backup.length > 0; 
			}
		});

		return addToolbarButtonWithMenu("Save", res.getString("TOOLBAR_SAVE_IMAGE"), bar, false, saveOptions.toArray(new Splitter.MenuItemDesc[0]));
	}
	
	/**
	 * Selection and default selection both run doIt. withDates decides whether the save starts at
	 * once or only after a date range is picked.
	 */
	public SelectionListener getListener(boolean withDates, DecipherChatSummary.DCSaveType type, final Listener saveItDBBDefault) {
		return new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doIt();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				doIt();
			}

			public void doIt() {
	    		Long thedid = getSelectedUDID();
	    		// A negative id means no device is selected, so nothing is saved.
	    		if(thedid < 0) {
	    			return;
	    		}
	    		
	            TableItem[] summaryList = mySummaryList.getSelection();
	            
	            // Only the first selected row is used. An empty selection gives null and the
	            // method returns.
	            Object summaryObj = (summaryList.length > 0) ? summaryList[0].getData() : null;
	            
	            if(summaryObj == null) {
	            	return;
	            }
	            
	            // A row holding some other summary type goes straight to the default save, with no
	            // parameters set.
	            if(!(summaryObj instanceof DecipherChatSummary)) {
	            	saveItDBBDefault.handleEvent(null);
	            	return;
	            }
	            
	            DecipherChatSummary summary = (DecipherChatSummary)summaryObj;

				// The parameters must be set before handleEvent, because the default listener
				// performs the save using them.
				if(!withDates) {
					summary.setSaveParameters(type);

					saveItDBBDefault.handleEvent(null);
				}
				else {	
					
					// With dates, nothing is saved until datesSelected runs. The range reaches the
					// summary as epoch milliseconds.
					DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler() {
						@Override
						public void datesSelected(Calendar startDate, Calendar endDate) {
							summary.setSaveParameters(type, startDate.getTimeInMillis(), endDate.getTimeInMillis());

							saveItDBBDefault.handleEvent(null);
						}
						
						// The page-number prompt is turned off, so setPageStartNumber has nothing
						// to do.
						@Override
						public boolean shouldShowPageNumberPrompt() {
							return false;
						}

						@Override
						public void setPageStartNumber(int startFrom) {}
					}, myWindow);
				}
			}
		};
	}

	/**
	 * The argument order here (type, then withDates) is the reverse of getListener.
	 */
	public SelectionListener getAllConvosListener(DecipherChatSummary.DCSaveType type, boolean withDates) {
		return new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				setup();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				setup();
			}
			
			// These fields carry the picked range from setup into doIt and into the worker thread
			// that doIt starts. Both are non-null only after a date pick.
			Calendar _startDate;
			Calendar _endDate;
			
			private void setup() {
			
				// Clearing both fields on each run keeps the range from an earlier dated run out
				// of an undated save.
				_endDate = null;
				_startDate = null;
				
				// When dated, doIt runs from the picker callback; otherwise it runs at once.
				if(withDates) {					
					DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler() {
						@Override
						public void datesSelected(Calendar startDate, Calendar endDate) {
							_startDate = startDate;
							_endDate = endDate;
							
							doIt();
						}
						
						@Override
						public boolean shouldShowPageNumberPrompt() {
							return false;
						}

						@Override
						public void setPageStartNumber(int startFrom) {}
					}, myWindow);
				}
				else {
					doIt();
				}
			}

			public void doIt() {
	    		Long thedid = getSelectedUDID();
	    		if(thedid < 0) {
	    			return;
	    		}
	    		
	            String saveFolderLoc = getSavePath();
	            
	            // A null folder stops the save before the progress dialog or the worker thread is
	            // created.
	            if(saveFolderLoc == null) {
	            	return;
	            }
	           
	            // This progress dialog is closed in the worker's finally block, so it also goes
	            // away when the worker ends by cancel or by error.
	            final Shell loading = Main.dialogIt("Saving all conversations...", "Save All", null, null, myWindow, true, true);
					            	            
	            // The backup folder, device id and trial flag are read on the UI thread and
	            // captured as finals for the worker.
	            final File backupFolder = new File(fileFilter.getBackupPath(thedid));
	            
	            final String actualUDID = getUDID(thedid);
	            
	            final boolean isTrial = Registration.isTrialForUDID(actualUDID);
	            
	    		ArrayList<ScavengerSummary> allSummaryItems = fileFilter.getSummaryItemsForDid(thedid);
	
	    		// The capacity is sized to all summaries. This is an upper bound, since only
	    		// DecipherChatSummary items are kept.
	    		final ArrayList<DecipherChatSummary> allToSave = new ArrayList<DecipherChatSummary>(allSummaryItems.size());
	    		
	    		for(ScavengerSummary summaryObj : allSummaryItems) {
	    			if(!(summaryObj instanceof DecipherChatSummary)) {
	    				continue;
	    			}

	    			DecipherChatSummary summary = (DecipherChatSummary)summaryObj;
	    			allToSave.add(summary);
	    		}
	    		
	    		// Saving runs off the UI thread. Each dialog it shows is posted through asyncExec.
	    		Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						PrintStream loggingWriter = null;
						try {
					         // Load the backup's keybag; a missing keybag with the flag set means the user canceled
				            Pair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(thedid, true);
				            // A null result prints a trace and counts as canceled with no keybag,
				            // so the worker returns. For example, (null, true) stops the worker,
				            // while (null, false) continues with a null keybag.
				            if(keybagPair == null) {
				            	new Exception("aah").printStackTrace();
				            }
				            Keybag keybag = keybagPair == null ? null : keybagPair.getLeft();
				            boolean canceled = keybagPair == null || keybagPair.getRight();
				            
				            if(canceled && keybag == null) {
				               System.out.println("Canceled");
				               // go no farther...
				               return;
				            }
							
							// Set when the loop breaks early, so that the success dialog is not
							// shown.
							boolean stopped = false;
				            
				    		for(final DecipherChatSummary sideSummary : allToSave) {
				    			// Disabled summaries are skipped and are not written to the error
				    			// log.
				    			if(!sideSummary.isEnabled) {
				    				System.out.println("Disabled");
				    				continue;
				    			}
				    			
				    			// The folder is checked before each conversation, so one that
				    			// vanishes mid-run stops the remaining saves with a dialog.
				    			if(!backupFolder.exists()) {
				    				myWindow.getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											Main.dialogIt("Save failed because backup \"" + backupFolder.getName() + "\" has been moved or deleted.", "Cannot Save", myWindow.getDisplay(), myWindow);
										}
				    				});
				    				
				    				stopped = true;
				    				break;
				    			}
				    			
				    			// A range applies only when both dates are set; otherwise the save
				    			// uses the type alone.
				    			if(_startDate != null && _endDate != null) {
				    				sideSummary.setSaveParameters(type, _startDate.getTimeInMillis(), _endDate.getTimeInMillis());
				    			}
				    			else {
				    				sideSummary.setSaveParameters(type);
				    			}

				    			try {
				    				File filename = sideSummary.getSaveAllFilename(saveFolderLoc);
				    					
				    				boolean didSave;
				    				
				    				// A null filename counts as a failed save but is logged as
				    				// "Skipped" with the title and default name, not as an error.
				    				if(filename == null) {
				    					didSave = false;
				    				}
				    				else {			    					
				    					didSave = sideSummary.doCustomSave(filename, keybag, isTrial, backupFolder, actualUDID);
				    				}
				    				
				    				if(!didSave) {
					    				// The log opens on the first failure only, in append mode,
					    				// so entries from earlier runs are kept. When no save
					    				// fails, no log file is written.
					    				if(loggingWriter == null) {
					    					FileOutputStream out =  FileUtils.openOutputStream(new File(saveFolderLoc, "Decipher Chat Save Errors.txt"), true);
					    					loggingWriter = new PrintStream(out);
					    				}

					    				if(filename != null) {
						    				loggingWriter.print(new Date() + " Error saving: ");
						    				loggingWriter.println(filename);
					    				}
					    				else {
						    				loggingWriter.print(new Date() + " Skipped saving: ");
						    				loggingWriter.println(sideSummary.getTitle() + " " + sideSummary.getDefaultSaveNameApp());
					    				}

				    				}
				    			}
				    			catch(Throwable thrown) {
				    				// A locked destination stops the whole loop with a dialog. Any
				    				// other error is rethrown and ends the worker once the finally
				    				// block has closed the log and the progress dialog.
				    				CrashReporter.DTErrorKind kind = CrashReporter.getErrorKind(thrown);
				    				
				    				if(kind == CrashReporter.DTErrorKind.FILE_LOCKED) {
				    					myWindow.getDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												String exceptionMsg = thrown.getMessage();
												// Show only the part after the exception class name, if present
												int index = exceptionMsg.lastIndexOf("java.io.FileNotFoundException:");
												String filenameMessage = (index < 0) ? exceptionMsg : exceptionMsg.substring(index + "java.io.FileNotFoundException:".length());
												String msg = "The destination file you selected is currently open/locked by\nanother program. Please close the open file, or select a new save destination.\n" + filenameMessage;
												Main.dialogIt(msg, "File open and cannot be edited", myWindow.getDisplay(), myWindow);
											}
					    				});
				    					stopped = true;
				    					break;
				    				}
				    				else {
				    					throw thrown;
				    				}
								}
				    		}
				    		
				    		// Shown whenever the loop finishes without a break, even if some saves
				    		// failed and were only logged.
				    		if(!stopped) myWindow.getDisplay().asyncExec(new Runnable() {
								public void run() {
									try {
										Main.dialogIt("Conversations saved to " + saveFolderLoc, "Success!", myWindow.getDisplay(), myWindow);
										
										Util.revealFile(saveFolderLoc);
									} catch (Exception e) {
										throw new RuntimeException(e);
									}
								}
							});
						}
						catch(Exception e) {
							throw new RuntimeException(e);
						}
						finally {
				    		// A cancel or an error that ends the worker also closes the error log
				    		// and the loading dialog.
				    		if(loggingWriter != null) {
				    			loggingWriter.close();
				    		}
				    		
				    		// The progress dialog is closed on the UI thread. The isDisposed check
				    		// covers a dialog that was already closed.
				    		myWindow.getDisplay().asyncExec(new Runnable() {
								public void run() {
									try {
										if(!loading.isDisposed()) {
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
				
			}
		};
	}
	
	@Override
	protected ArrayList<Splitter.MenuItemDesc> makePrefs() {
		// Appends paper size, ink-saving and the skip-already-saved toggle, each stored under the
		// preference key given, after the base preferences.
		ArrayList<Splitter.MenuItemDesc> retVal = super.makePrefs();

		Splitter.MenuItemDesc pdfPaperSizeMenu = makePDFPaperChoice("PDF_SIZE", "PDF Paper Size");
		
		retVal.add(pdfPaperSizeMenu);

		retVal.add(makeSimpleCheckPreference("TM_PDF_COLORSAVE", false, "Ink-Saving Mode", null));

		retVal.add(new Splitter.MenuItemSeparator());
		retVal.add(makeSimpleCheckPreference("bbSkipSaved", false, "Save All: Skip Already Saved Files", null));
		retVal.add(new Splitter.MenuItemSeparator());
		
		return retVal;
	}
	
	@Override
	protected boolean saveEnabledAfterLoad() {
		// A loaded device turns the save button on, for Save All.
		return true;
	}

	/**
	 * The toggle reads the stored value (using initialValue when unset) and writes its negation,
	 * instead of reading the menu item's own state. It then syncs the check mark and calls the
	 * optional extra listener. For example, with the key unset and initialValue false, the first
	 * click stores true and checks the item.
	 */
	public static Splitter.MenuItemDesc makeSimpleCheckPreference(final String preferenceKey, final boolean initialValue, String menuText, final SelectionListener sl) {
		SelectionAdapter toggleSelection = new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				boolean flippedValue = !Preferences.getBooleanPreferenceItem(preferenceKey, initialValue);
				
				Preferences.setPreferenceItem(preferenceKey, flippedValue);
				
				MenuItem skipItem = (MenuItem)e.getSource();
				
				if(skipItem != null) {
					skipItem.setSelection(flippedValue);
				}
				
				if(sl != null) {
					sl.widgetSelected(e);
				}
			}};
		
			// The initial check state is read once, when the menu entry is built.
			boolean initialState = Preferences.getBooleanPreferenceItem(preferenceKey, initialValue);
			return new Splitter.MenuItemDesc(menuText, toggleSelection, null, initialState);
	}
	
	/**
	 * Builds three radio entries whose stored value is the resource key, not the display text.
	 * Alphabetical is the default when nothing is stored.
	 */
	protected Splitter.MenuItemDesc makeConvoSortMenu() {
		final String preferenceKey = "convoSortMethod";
		
		ArrayList<Splitter.MenuItemDesc> submenuChoices = new ArrayList<Splitter.MenuItemDesc>();

		String currentSort = (String)Preferences.getPreferenceItem(preferenceKey, "TOOLBAR_ALPHABETICAL");

		for(final String convoSortMethod : new String[] { "TOOLBAR_OLDEST_FIRST", "TOOLBAR_NEWEST_FIRST", "TOOLBAR_ALPHABETICAL" } ) {
			String sortMethodDisplayText = res.getString(convoSortMethod);

			SelectionAdapter toggleSelection = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					MenuItem source = (MenuItem)e.widget;

					// A radio change fires for both the item turned off and the item turned on, so
					// only the newly selected one acts.
					if(source.getSelection()) {
						String choice = source.getText();

						// The text comparison ties the event to this loop iteration's sort key
						// before it is stored.
						if(sortMethodDisplayText.equals(choice)) {
							Preferences.setPreferenceItem(preferenceKey, convoSortMethod);
							
							TableItem[] backups = myBackupsList.getSelection();
							
							// The conversation list is rebuilt for the first selected device, or
							// with null when no device is selected.
							if(backups.length > 0) {
								updateWithChosenDevice((Long)backups[0].getData());
							}
							else {
								updateWithChosenDevice(null);
							}
						}
					}
				}};

			boolean amISelectedNow = currentSort.equals(convoSortMethod);

			Splitter.MenuItemDesc radioChoice = new Splitter.MenuItemDesc(sortMethodDisplayText, toggleSelection, null) {
				@Override
				public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
					return true;
				}
				
			};

			// Radio and selected are set after construction; selected marks the currently stored
			// sort.
			radioChoice.radio = true;
			radioChoice.selected = amISelectedNow;

			submenuChoices.add(radioChoice);
		}
		
		return new Splitter.MenuItemDesc("Sort Conversations", null, submenuChoices.toArray(new Splitter.MenuItemDesc[submenuChoices.size()]));
	}
}
