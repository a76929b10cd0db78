/*
 * Finds iOS backup folders on disk, reads each backup's device details and file manifest, and
 * feeds every backed-up file to a BackupFileFilter, writing progress and messages to a
 * LoadingDialog. loadBackups gathers folders from the per-OS default locations, folders and single
 * backups stored in preferences, and on macOS the Messages data, then passes each folder's entries
 * newest-first to loadBackup. loadBackup reads Info.plist, checks encryption, and picks a manifest
 * reader by which manifest file is present (Manifest.db, Manifest.mbdb, old .mdinfo/.mddata pairs,
 * or a rebuilt manifest). It then calls the filter's handleFile for each record, then sync, then
 * handleBackupLocation. A tag file touched after a successful load lets later runs skip backups
 * whose Manifest.plist is older than the tag. haveReadBeforeBKDate carries a date from
 * haveReadBefore to its caller, and the static postedLoadingError limits crash reports to one per
 * process.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Load a set of iOS backups from iTunes, reconstruct the iTunes directories, and run a BackupFileFilter on the files in the backups.
 *
 */
public class BackupLoader {

	/**
	 * Used as the skip flag when Util.canSkipBackups() is false; with false there, every backup
	 * directory is read again rather than skipped.
	 */
	private static final boolean FORCE_READ_BACKUPS = false;

	private static final boolean CHECK_CORRUPTED_BACKUPS = false;

	/**
	 * Receives every status line and the per-directory progress; the static LoadingDialog methods
	 * update the same dialog's labels and progress bar.
	 */
	private LoadingDialog myLoadDialog;

	/**
	 * Localized message strings looked up by key (BACKUP_LOOKING, BACKUP_ERROR and so on); set
	 * once in the constructor.
	 */
	private ResourceBundle res = null;

	public BackupLoader(LoadingDialog dialog) {
		this.myLoadDialog = dialog;
		this.res = Resources.getLocalizedStringsBundle();
	}

	/**
	 * Loads backups from iTunes and runs a filter on them.
	 */
	public BackupFileFilter loadBackups(BackupFileFilter filter) throws PDBException {

		// A missing code or the literal "none" is reported as the trial version.
		String liCode = Registration.getLicenseCode();
		if (liCode != null && !liCode.equals("none")) {
			this.myLoadDialog.appendText(Util.getVersionString() + " License code: " + liCode);
		} else {
			this.myLoadDialog.appendText(Util.getVersionString() + " Trial Version");
		}
		this.myLoadDialog.appendText("Application data stored at: " + PDB.decipherAppDirFile);

		// Free-space lookups are wrapped in a Throwable catch so a failure there only adds a line
		// to the log and loading continues.
		try {
			this.myLoadDialog.appendText("Free space: " + FileUtils.byteCountToDisplaySize(Util.getAppDirCapacity()));
			this.myLoadDialog.appendText("App support free space: " + FileUtils.byteCountToDisplaySize(Util.getAppdataCapacity()));
		} catch (Throwable t) {
			this.myLoadDialog.appendText("Error calculating free space\n");
		}

		// Default backup roots for this OS; missing folders are harmless because
		// loadBackups(filter, folder) reports them as empty.
		String[] backupFolders = getBackupPaths();

		// On macOS, a default backup folder that exists but cannot be read gets the access
		// instructions in the log.
		if (needsMojaveInstructions()) {
			this.myLoadDialog.appendText(getAccessMessage("iOS backups"));
		}

		// Every folder's entries go through the same filter, and the overload returns the filter
		// it was given, so the reassignment keeps one filter across all folders.
		for (String backupFolder : backupFolders) {
			filter = loadBackups(filter, backupFolder);
		}

		ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
		// The loop walks a shallow copy, so changes made to the stored preference list while
		// loading do not disturb the iteration.
		customPaths = (ArrayList<String>) customPaths.clone();
		for (String customFolder : customPaths) {
			filter = loadBackups(filter, customFolder);
		}

		// Each stored path here is a backup directory itself, not a folder of backups, so it is
		// wrapped in a one-element array instead of being listed.
		ArrayList<String> additionalSingleBackups = (ArrayList<String>) Preferences.getPreferenceItem("cbSingleBak", new ArrayList<String>());
		for (String singleBackupPath : additionalSingleBackups) {
			File bk = new File(singleBackupPath);
			if (bk != null && bk.exists()) {
				this.myLoadDialog.appendText("Reading single backup: " + singleBackupPath + "\n");
				filter = loadBackupsFromDirectories(filter, new File[]{bk});
			} else {
				this.myLoadDialog.appendText("Single backup: " + singleBackupPath + " does not exist.\n");
			}
		}

		try {
			// macOS Messages data is imported only for the text-message product, and only when one
			// of the two import preferences is on.
			if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE && Util.IS_MAC) {
				boolean importMainMessages = Preferences.getBooleanPreferenceItem("tmImportMac", false);
				boolean importMessagesArchive = Preferences.getBooleanPreferenceItem("tmImportMacArchive", false);

				if (importMainMessages || importMessagesArchive) {
					File messagesFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages");
					if (messagesFolder.exists()) {
						if (messagesFolder.canRead()) {

							if (importMainMessages) {
								String macos = "Reading Messages from macOS";
								this.myLoadDialog.appendText(macos);
								LoadingDialog.setStatusLabel(macos);
								LoadingDialog.setDeviceLabel(macos);
								MessagesDict.readMessagesOSX(myLoadDialog);
							}

							if (importMessagesArchive) {
								// The archive preference is cleared before reading, so the archive
								// import runs on this load only, even if the read below throws.
								Preferences.setBooleanPreferenceItem("tmImportMacArchive", false);
								String archives = "Reading macOS Messages archive files";
								this.myLoadDialog.appendText(archives);
								LoadingDialog.setStatusLabel(archives);
								LoadingDialog.setDeviceLabel(archives);
								MessagesDict.readMessagesMacArchives(myLoadDialog);
							}
						} else {
							this.myLoadDialog.appendText(getAccessMessage("macOS Messages app data"));
						}
					} else {
						this.myLoadDialog.appendText("No Messages data found from macOS");
					}
				}
			}
		} catch (Exception e) {
			// Any failure while importing macOS Messages aborts loadBackups as a RuntimeException,
			// before the finished label is set and the dialog made closable.
			throw new RuntimeException(e);
		}

		// Reached only after every default, custom and single backup source and the optional macOS
		// import have been processed.
		LoadingDialog.setStatusLabel("Finished Reading Backups.");
		this.myLoadDialog.setClosable();

		return filter;
	}

	/**
	 * Loads all backups in a directory
	 */
	public BackupFileFilter loadBackups(BackupFileFilter filter, String backupFolder) throws PDBException {
		// A null filter is rejected here because every later step calls methods on it.
		if (filter == null) {
			throw new RuntimeException("BackupFileFilter is null! ");
		}

		myLoadDialog.appendText(res.getString("BACKUP_LOOKING") + " " + backupFolder + "\n");

		BackupFileFilter retVal = filter;

		File backupDirectory = new File(backupFolder);

		// listFiles returns null when the path is missing, is not a directory or cannot be read,
		// and all those cases get the same "no backups" message.
		File[] directories = backupDirectory.listFiles();
		if (directories == null || directories.length == 0) {
			myLoadDialog.appendText("No backups were found in " + backupFolder + "\n\n");
		} else {
			retVal = loadBackupsFromDirectories(filter, directories);
		}
		return retVal;
	}

	/**
	 * Sorts the given entries newest-first in place, then for each directory either skips it as
	 * already read or calls loadBackup, logging once if nothing was imported; always returns the
	 * filter it was given.
	 */
	public BackupFileFilter loadBackupsFromDirectories(BackupFileFilter filter, File[] directories) {
		BackupFileFilter retVal = filter;

		/*
		 * Sort from newest to oldest, so the newest backups are read first.
		 */
		Arrays.sort(directories, new Comparator<File>() {

			// Caches each File's lastModified so a timestamp is read once per sort and stays
			// constant while the sort compares it repeatedly.
			private TreeMap<File, Long> mapDirectoryToModified = new TreeMap<File, Long>();

			@Override
			public int compare(File first, File second) {

				Long lm1 = mapDirectoryToModified.get(first);
				if (lm1 == null) {
					lm1 = first.lastModified();
					mapDirectoryToModified.put(first, lm1);
				}

				Long lm2 = mapDirectoryToModified.get(second);
				if (lm2 == null) {
					lm2 = second.lastModified();
					mapDirectoryToModified.put(second, lm2);
				}
				if (Main.DEBUG) {
					System.out.println("Comparing:");
					System.out.println(first + ", " + lm1);
					System.out.println(second + ", " + lm2);
				}

				// Negating the comparison puts newer entries first; with lm1 = 200 and lm2 = 100,
				// compareTo gives 1 and the result is -1, so first sorts ahead of second.
				return -1 * lm1.compareTo(lm2);
			}
		});

		// Each entry adds three progress units on most paths (non-directory, skipped, or loaded),
		// and the extra four cover the rest of the run.
		myLoadDialog.setMaxProgress(4 + directories.length);
		boolean loadedAnything = false;

		// Skipping is only possible when the platform allows it, and the stored preference
		// defaults to skipping.
		boolean skipRead = Util.canSkipBackups() ? Preferences.getBooleanPreferenceItem("skipReadBackups", true) : FORCE_READ_BACKUPS;

		for (int backupNum = 0; backupNum < directories.length; backupNum++) {

			if (!directories[backupNum].isDirectory()) {
				// Plain files are not backups but still advance progress by three, so the bar
				// stays in step with the entry count.
				LoadingDialog.appendProgress(3);
			} else if (skipRead && haveReadBefore(directories[backupNum])) {

				if (Main.DEBUG) {
					System.out.println("date: " + new Date(haveReadBeforeBKDate));
				}

				// haveReadBefore has just set haveReadBeforeBKDate to Manifest.plist's
				// modification time, and the date is shown only when that value is positive.
				String dateAppend = "";
				if (haveReadBeforeBKDate > 0) {
					dateAppend = res.getString("LOADING_DATE_PREFIX") + " " + new Date(haveReadBeforeBKDate) + "\n";
				}

				this.myLoadDialog.appendText("The backup \"" + directories[backupNum].getName() + "\" has been read-in before, skipping.\n" + dateAppend);

				LoadingDialog.appendProgress(3);
				// A skipped backup counts as loaded, so the "not imported" message below is not
				// shown for folders that were read earlier.
				loadedAnything = true;
			} else {
				boolean newLoad = loadBackup(directories[backupNum], filter);
				loadedAnything = loadedAnything || newLoad;
			}
		}

		// With no entry loaded, a multi-entry folder gets a generic message and a single entry
		// gets its own path; an empty array prints nothing.
		if (!loadedAnything) {
			if (directories.length > 1) {
				this.myLoadDialog.appendText("No backups were imported from this folder.\n\n");
			} else if (directories.length == 1) {
				this.myLoadDialog.appendText(directories[0] + " was not imported.\n\n");
			}
		}

		return retVal;
	}

	/**
	 * Set by haveReadBefore to Manifest.plist's modification time, or 0 when that file is missing;
	 * it is meaningful only right after a haveReadBefore call.
	 */
	long haveReadBeforeBKDate = 0;

	/**
	 * See if we have previously read-in this iTunes backup, so we can skip instead of requiring another decrypt
	 */
	private boolean haveReadBefore(File backupDir) {

		// Per-device trials never skip, so every backup is read again on each launch.
		if (Registration.isPerDeviceTrial()) {
			return false;
		}

		long infoModified, tagModified;

		try {
			haveReadBeforeBKDate = 0;
			File infoFile = new File(backupDir + File.separator + "Manifest.plist");
			File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());

			// A missing Manifest.plist keeps Long.MAX_VALUE, which no tag time can exceed, so such
			// a backup is never treated as already read.
			infoModified = Long.MAX_VALUE;
			tagModified = 0;

			if (infoFile.exists()) {
				infoModified = infoFile.lastModified();
				haveReadBeforeBKDate = infoModified;
			}

			if (decipherTag.exists()) {
				tagModified = decipherTag.lastModified();
			}
		} catch (Exception e) {
			return false;
		}

		// Read before means the tag is strictly newer than Manifest.plist; with the manifest at
		// 1000 and the tag at 2000 this is true, and a later backup that rewrites the manifest at
		// 3000 makes it false again.
		return infoModified < tagModified;
	}

	/**
	 * Mark an iTunes backup as read, so we don't require a re-extraction in the future.
	 */
	private void updateReadBeforeTag(File backupDir) {
		try {
			// The tag lives inside the backup folder under Util.getBackupTag(); touching or
			// creating it makes its time newer than Manifest.plist, which haveReadBefore checks.
			File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());

			if (decipherTag.exists()) {
				decipherTag.setLastModified(System.currentTimeMillis());
			} else {
				// Any failure is ignored, so the only effect is that the backup is read again on
				// the next launch.
				decipherTag.createNewFile();
			}
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * Checks to see if this is a valid backup and if so process it.
	 * 
	 * @return Returns false if this isn't a valid backup location, or if the backup was encrypted and the user skipped the password dialog
	 */
	private boolean loadBackup(File backupDir, BackupFileFilter filter) {

		// Folders whose name contains iMazing.Versions are rejected before anything is logged or
		// progress is counted.
		if (shouldSkipAsBackup(backupDir.getName())) {
			return false; //never a valid backup
		}

		this.myLoadDialog.appendText(res.getString("BACKUP_LOCATION") + " " + backupDir);

		if (new File(backupDir + File.separator + "Snapshot").exists()) {
			this.myLoadDialog.appendText("Folder has snapshot.");
		}

		// Only the presence of known backup files is checked here; incomplete backups are handled
		// later by the manifest selection.
		if (!isABackup(backupDir)) {
			this.myLoadDialog.appendText("This folder does not appear to be a complete iOS backup. Skipping.\n");
			return false;
		}

		try {

			// The returned map holds name, version, udid, datelong, type, number and optional
			// displayName; loadBackup later adds keybag, encrypted, shaToKeys and BACKUP_PATH
			// before handing it to the filter.
			HashMap device_info = this.dialogDeviceInfo(backupDir + File.separator + "Info.plist", filter);

			LoadingDialog.appendProgress(1);

			String version = null;

			if (device_info != null) {
				version = (String) device_info.get("version");
				if (Main.DEBUG) {
					System.out.println("device version is: " + version);
				}
			}

			// Stays -1 when the filter does not parse manifests, and that value is what reaches
			// handleBackupLocation.
			long did = -1;

			MBDB dummyMBDB;
			// Filters that parse the manifest get the full path below; the else branch only
			// records whether the backup is encrypted.
			if (filter.parseBackupMBDB()) {

				boolean filterHandlesEncrypted = filter.handleEncryptedBackups();
				// A Manifest.mbdx file marks the oldest indexed format, which this path does not
				// decrypt.
				boolean superOldBackup = new File(backupDir + File.separator + "Manifest.mbdx").exists();

				this.myLoadDialog.appendText("Checking to see if backup is encrypted, and prompting for a backup password if needed...");
				LoadingDialog.setStatusLabel("Checking encrypted backup password...");

				// getKeybag returns the keybag, null when no password was given, together with
				// whether the backup is encrypted; the prompt text names the device from the
				// Info.plist values.
				Pair<Keybag, Boolean> keybagPair = EncryptionReader.getKeybag(backupDir, "Please enter your password for " + device_info.get("name") + " (" + Splitter.mapTypeToName((String) device_info.get("type")) + ", " + device_info.get("version") + ")",
						"Press cancel to skip reading this backup." + (Registration.isPerDeviceTrial() ? "\nYou will not be prompted for already-read backups after registering!" : ""), !filterHandlesEncrypted || superOldBackup);

				boolean isEncrypted = keybagPair.getRight();

				// Encrypted backups either fail as unsupported, fail because the prompt was
				// cancelled, or continue with the keybag stored in device_info; each failure adds
				// two progress units, making three for the directory.
				if (isEncrypted) {
					if (superOldBackup || !filterHandlesEncrypted) {
						if (Main.DEBUG) {
							System.out.println("encryption not supported");
						}

						this.myLoadDialog.appendText("This backup is encrypted and we don't currently support encryption for this program and this version of iOS. Please contact us if you think you're getting this message in error.\n");
						LoadingDialog.appendProgress(2);
						return false;
					} else if (keybagPair.getLeft() == null) {
						if (Main.DEBUG) {
							System.out.println("encrypted and password not entered");
						}

						this.myLoadDialog.appendText("This backup is encrypted and the backup password wasn't entered. If you would like to read this backup, please enter the backup password when prompted on the next launch of the program.\n");
						LoadingDialog.appendProgress(2);
						return false;
					}

					this.myLoadDialog.appendText("Password correct for encrypted backup.\n");

					device_info.put("keybag", keybagPair.getLeft());
					device_info.put("encrypted", isEncrypted);
				} else {
					this.myLoadDialog.appendText("Not encrypted backup.\n");
				}

				if (Main.DEBUG) {
					System.out.println("Is 4/5 backup? " + new File(backupDir + File.separator + "Manifest.mbdb").exists());
				}

				HashMap retVal = null;

				LoadingDialog.setStatusLabel("Reading backup data...");
				// The manifest format is chosen by which file exists, in this order, so a folder
				// holding both Manifest.db and Manifest.mbdb is read as Manifest.db.
				if (new File(backupDir + File.separator + "Manifest.db").exists()) {
					retVal = this.loadFileData10(backupDir, filter, device_info, isEncrypted);

					if (retVal != null) {
						device_info.put("shaToKeys", retVal.get("shaToKeys"));
					}

					// An empty manifest object of the matching class tells sync and
					// handleBackupLocation which backup format was read.
					dummyMBDB = new ManifestDB();
				} else if (new File(backupDir + File.separator + "Manifest.mbdb").exists()) {
					retVal = loadFileData45(backupDir, filter, device_info, isEncrypted);

					if (retVal != null) {
						device_info.put("shaToKeys", retVal.get("shaToKeys"));
					}

					dummyMBDB = new MBDB();
				} else if (new File(backupDir + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata").exists()) {
					// The old format needs Manifest.plist; any failure to parse it or to read the
					// .mdinfo files ends this backup with false.
					try {
						File manifestFile = new File(backupDir + File.separator + "Manifest.plist");
						NSDictionary manifest = ManifestPLReader.parseManifest(manifestFile);
						retVal = loadFileData3(backupDir, filter, manifest);

						dummyMBDB = new MBDB();
					} catch (final Exception e) {
						this.myLoadDialog.appendText(res.getString("BACKUP_NO_MANIFEST"));
						this.myLoadDialog.appendText("\n");

						return false;
					}
				} else {
					// Without the readIncompleteBacks preference the backup is only reported; with
					// it, the manifest is rebuilt from the raw files.
					if (Preferences.getBooleanPreferenceItem("readIncompleteBacks", false)) {
						this.myLoadDialog.appendText("No file manifest found in backup. We'll try to reconstruct data from this incomplete backup. Please contact us for additional assistance.");
					} else {
						this.myLoadDialog.appendText("No file manifest found in backup. Please contact us for additional assistance.");
					}

					this.myLoadDialog.appendText("Snapshot? " + new File(backupDir + File.separator + "Snapshot").exists());
					this.myLoadDialog.appendText("https://vendor.example/support.html");

					if (!Preferences.getBooleanPreferenceItem("readIncompleteBacks", false)) {
						this.myLoadDialog.appendText("\n");
						return false;
					}

					Pair<HashMap, MBDB> reconstruct = this.loadFileDataIncomplete(backupDir, filter, device_info);
					retVal = reconstruct != null ? reconstruct.getLeft() : null;
					dummyMBDB = reconstruct != null ? reconstruct.getRight() : null;

					// No rebuilt manifest means no message database was found or the filter added
					// no records, and the backup is not imported.
					if (retVal == null) {
						this.myLoadDialog.appendText("\n");
						return false;
					}

					device_info.put("shaToKeys", retVal.get("shaToKeys"));
				}

				// loadFileData45 returns null for an empty Manifest.mbdb; for these three products
				// the backup then counts as loaded without sync, while other products continue
				// with a null map.
				if (retVal == null) {
					this.myLoadDialog.appendText(res.getString("BACKUP_ERROR") + "\n");

					switch (Kind.softwareKind) {
					case SCAVENGER:
					case TMATTACH:
					case ADDRESSBOOK:
						return true;
					default:
						//nothing extra
					}
				}

				LoadingDialog.appendProgress(1);

				// Info.plist is passed to the filter like a backed-up file, with no domain, key,
				// flags or keybag.
				filter.handleFile(retVal, "Info.plist", backupDir + File.separator + "Info.plist", null, null, null, null, null);

				device_info.put("BACKUP_PATH", backupDir.getAbsolutePath());

				// sync returns the device id; a negative value signals a database problem.
				did = filter.sync(retVal, device_info, dummyMBDB);

				if (Main.DEBUG) {
					System.out.println("Device id is " + did);
				}

				// A failed sync still returns true, so the folder counts as loaded, but the read
				// tag is not updated and the backup is read again next time.
				if (did < 0) {
					this.myLoadDialog.appendText("We encountered a database problem while reading this backup. You can try making a fresh backup in iTunes, or contact us at vendor.example for assistance with this error if you see it repeatedly.\n");
					LoadingDialog.appendProgress(1);
					return true;
				}
			} else {
				try {
					// Without manifest parsing only the encryption status is recorded; an
					// OutOfMemoryError from a damaged manifest is caught here and counted as
					// loaded.
					Pair<Keybag, Boolean> keybagPair = EncryptionReader.getKeybag(backupDir, null, null, true);
					device_info.put("encrypted", keybagPair.getRight());
					dummyMBDB = null;
				} catch (OutOfMemoryError borkedManifest) {
					this.myLoadDialog.appendText("We encountered a problem while reading this backup's encryption status. You can try making a fresh backup in iTunes, or contact us at vendor.example for assistance with this error if you see it repeatedly.\n");
					LoadingDialog.appendProgress(1);
					return true;
				}
			}

			try {
				filter.handleBackupLocation(did, backupDir.getAbsolutePath(), device_info, dummyMBDB);
			} catch (BadPaddingException bpe) {
				this.myLoadDialog.appendText("Error decrypting text messages database. We recommend contacting us for information about how to make a fresh backup in iTunes.\n");
				LoadingDialog.appendProgress(1);
				return false;
			}

			LoadingDialog.appendProgress(1);

			this.myLoadDialog.appendText(res.getString("BACKUP_COMPLETE") + "\n");

			// The tag is only touched after a complete load, so every failing path above leaves
			// the backup to be read again.
			updateReadBeforeTag(backupDir);
			return true;

		} catch (final Exception e) {

			// The static flag means only the first loading exception in the process is sent as a
			// crash report; later ones are only logged.
			if (!postedLoadingError) {
				Util.postCrashReport(e, true);
				postedLoadingError = true;
			}

			this.myLoadDialog.appendText(res.getString("BACKUP_ERROR"));
			this.myLoadDialog.appendText("Failure message " + Util.getExceptionMessages(e));

			if (Main.DEBUG) {
				e.printStackTrace();
			}

			return false;
		}
	}

	private static boolean postedLoadingError = false;

	/**
	 * Rebuilds a manifest for a backup without one: the type of record found for the message
	 * database decides the manifest class, the filter fills it from the folder, and a non-empty
	 * manifest is read like a Manifest.db; returns null when nothing was found.
	 */
	private Pair<HashMap, MBDB> loadFileDataIncomplete(File backupDir, BackupFileFilter filter, HashMap device_info) {

		MBDB.Record smsRecord = ScavengerSummary.searchRawFiles(backupDir, "HomeDomain", "Library/SMS/sms.db", false);

		if (smsRecord == null) {
			return null;
		}

		if (Main.DEBUG) {
			System.out.println(smsRecord);
		}

		final MBDB reconstructedManifest;

		if (smsRecord instanceof ManifestDB.Record) {
			reconstructedManifest = new ManifestDB();
		} else {
			reconstructedManifest = new MBDB();
		}

		if (Main.DEBUG) {
			System.out.println("Reconstructed manifest is: " + reconstructedManifest.getClass());
		}

		filter.reconstructMBDB(reconstructedManifest, backupDir);

		// An empty rebuilt manifest returns null, which loadBackup treats as not imported.
		if (reconstructedManifest.getRecordCount() > 0) {

			HashMap retVal;

			if (reconstructedManifest instanceof ManifestDB) {
				retVal = loadFileData10Work(reconstructedManifest, backupDir, filter, device_info);
			} else {
				retVal = loadFileData10Work(reconstructedManifest, backupDir, filter, device_info);
			}

			return Pair.of(retVal, reconstructedManifest);
		}

		return null;
	}

	/**
	 * MBDB.readBackupManifest may return null, and loadFileData10Work reports that as an error
	 * rather than failing.
	 */
	private HashMap loadFileData10(File backupDir, BackupFileFilter filter, HashMap device_info, boolean encrypted) {

		MBDB fileManifest = MBDB.readBackupManifest(backupDir);
		return loadFileData10Work(fileManifest, backupDir, filter, device_info);
	}

	/**
	 * The result map always holds a "shaToKeys" map, even when reading fails, so callers can read
	 * that key without a null check; any exception stops the record loop and the records handled
	 * so far are kept.
	 */
	private HashMap loadFileData10Work(MBDB fileManifest, File backupDir, BackupFileFilter filter, HashMap device_info) {
		HashMap retVal = new HashMap();

		HashMap shaToKeys = new HashMap();
		retVal.put("shaToKeys", shaToKeys);

		try {
			if (fileManifest == null) {
				throw new Exception("No manifest in backup");
			}

			// A ManifestDBReconstruct means the manifest was rebuilt from a damaged one, so only
			// its intact entries can be read.
			if (fileManifest instanceof ManifestDBReconstruct) {
				myLoadDialog.appendText("This encrypted backup has a damaged file list. The file list contains individual encryption keys for each file in the backup. We attempted to rebuild the file list with as many of the intact entries from the damaged file list as we can identify. The only information that will be available are for those intact entries.");
			}

			Keybag maybeKeybag = (Keybag) device_info.get("keybag");

			// validateAndInfo is called before any record is handled; false aborts through the
			// catch below with nothing handled.
			boolean ok = filter.validateAndInfo(fileManifest, maybeKeybag, backupDir, this.myLoadDialog);

			if (!ok) {
				throw new Exception("broken encryption backup");
			}

			for (MBDB.Record r : fileManifest.getRecordList()) {

				// Records lacking a domain or a path cannot be mapped to a file and are skipped.
				if (r.domain == null) {
					continue;
				} else if (r.path == null) {
					continue;
				}

				filter.handleFile(retVal, r.path, r, backupDir, maybeKeybag, shaToKeys);
			}
		} catch (Exception e) {
			if (Main.DEBUG) {
				System.out.println(e);
				e.printStackTrace();
			}

			myLoadDialog.appendText("Error reading iOS 10-12 backup.");
			myLoadDialog.appendText("Error information " + Util.getExceptionMessages(e));
			myLoadDialog.appendText("This likely means that the backup is corrupted.");
			myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
			myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
		}

		return retVal;
	}

	/**
	 * Reconstruct iOS 4/5 directories from a Manifest.mbdb
	 */
	private HashMap loadFileData45(File backupDir, BackupFileFilter filter, HashMap device_info, boolean encrypted) {
		// Returns null only for an empty Manifest.mbdb; a read error part-way through returns the
		// records handled so far.
		HashMap retVal = new HashMap();

		HashMap shaToKeys = new HashMap();
		retVal.put("shaToKeys", shaToKeys);

		try {

			String fdPath = backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb";

			if (Main.DEBUG) {
				File f = new File(fdPath);
				if (f.exists()) {
					System.out.println("Manifest.mbdb length: " + f.length());
				}
			}

			byte[] dat = getBytes(fdPath);

			if (dat.length == 0) {
				myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
				return null;
			}

			// Records start after the six-byte header of Manifest.mbdb.
			int dbOffset = 6;

			MessageDigest md = MessageDigest.getInstance("SHA-1");

			Keybag maybeKeybag = (Keybag) device_info.get("keybag");

			// readDBRecord returns null once too few bytes remain, which ends the loop normally.
			while (dbOffset < dat.length) {

				HashMap record = readDBRecord(dat, dbOffset);

				if (record == null) {
					return retVal; //done
				}

				dbOffset = (Integer) record.get("newIndex");

				String domain = (String) record.get("domain");
				String phonePath = (String) record.get("path");

				/*
				 * Backup files are named by the SHA-1 of "domain-path"
				 */
				String pathToHash = domain + "-" + phonePath;
				// digest() resets the MessageDigest, so reusing md for each record hashes each
				// domain-path string alone.
				md.update(pathToHash.getBytes("utf-8"));
				// %040x pads to 40 hex digits, keeping leading zeros that BigInteger drops; a
				// digest that starts with bytes 0x00 0x1f gives a name starting "001f".
				String hash = String.format("%040x", new BigInteger(1, md.digest()));
				String filePath = backupDir + File.separator + hash;

				if (domain == null || phonePath == null || filePath == null) {
					continue;
				}

				byte[] maybeKey = (byte[]) record.get("key");
				Short maybeFlags = (Short) record.get("flags");

				// The record's key and flags come with the keybag, so the filter can decrypt the
				// file.
				filter.handleFile(retVal, phonePath, filePath, domain, maybeKey, maybeFlags, maybeKeybag, shaToKeys);
			}
		} catch (Exception e) {
			if (Main.DEBUG) {
				System.out.println(e);
				e.printStackTrace();
			}

			myLoadDialog.appendText("Error reading iOS4 or iOS5 backup.");
			myLoadDialog.appendText("This likely means that the backup is corrupted.");
			myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
			myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
		}

		return retVal;
	}

	/**
	 * Reads a single record from an iOS 4/5 Manifest.mbdb
	 */
	private HashMap readDBRecord(byte[] dat, int dbOffset) {

		String domain = lv(dat, dbOffset);
		// Each field takes two length bytes plus its data; a domain of 10 bytes encoded as 0x00
		// 0x0A followed by the text moves the offset forward by 12.
		dbOffset += 2 + lvBytes(dat, dbOffset).length;

		String path = lv(dat, dbOffset);
		dbOffset += 2 + lvBytes(dat, dbOffset).length;

		String linkTarget = lv(dat, dbOffset);
		dbOffset += 2 + lvBytes(dat, dbOffset).length;

		String dataHash = lv(dat, dbOffset);
		dbOffset += 2 + lvBytes(dat, dbOffset).length;

		// lvBytes returns an empty array, never null, for both the 0xFFFF and 0x0000 length
		// markers.
		byte[] encryptionKey = lvBytes(dat, dbOffset);
		dbOffset += 2 + encryptionKey.length;

		dbOffset += 38; //skip fixed-size attribute fields

		// Returns null when the flags and property-count bytes would lie past the end of the data,
		// which is how the caller detects the last record.
		if (dbOffset + 1 >= dat.length) {
			return null;
		}

		byte flags = dat[dbOffset];
		dbOffset++;

		byte propCount = dat[dbOffset];
		dbOffset++;

		// Property names and values are read only to advance the offset; their contents are not
		// kept.
		for (int i = 0; i < propCount; i++) {
			String name = lv(dat, dbOffset);
			dbOffset += 2 + lvBytes(dat, dbOffset).length;
			String value = lv(dat, dbOffset);
			dbOffset += 2 + lvBytes(dat, dbOffset).length;
		}

		HashMap fields = new HashMap();
		if (domain != null) {
			fields.put("domain", domain);
		}

		if (path != null) {
			fields.put("path", path);
		}

		// flags are stored only alongside a key, since both are used together when the filter
		// decrypts the file.
		if (encryptionKey != null) {
			fields.put("key", encryptionKey);
		}

		if (encryptionKey != null) {
			fields.put("flags", (short) flags);
		}

		// newIndex is always present, and the caller continues parsing from it.
		fields.put("newIndex", dbOffset);

		return fields;
	}

	/**
	 * Reconstruct iOS 4 files from a Manifest.mbdx and Manifest.mbdb in an iTunes backup
	 */
	private HashMap loadFileData4(File backupDir, BackupFileFilter filter) {

		HashMap retVal = new HashMap();

		try {
			byte[] ndx = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdx");
			byte[] dat = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb");

			if (ndx.length == 0 || dat.length == 0) {
				myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
				return null;
			}

			int ndxOffset = 10; //skip past "mbdx" and header, this should be checked

			int datOffset = 5; //skip first 6 bytes of mbdb, we should check these

			// The bound ensures a whole 26-byte entry remains; with an index of 36 bytes, the
			// entry at 10 is read (35 < 36) and the next at 36 is not.
			while (ndxOffset + 25 < ndx.length) {
				// The 20 hash bytes become the 40-character lowercase name of the file in the
				// backup folder.
				String sha = hexcpy(ndx, ndxOffset);
				ndxOffset += 20;

				byte[] offsetBytes = new byte[4];
				System.arraycopy(ndx, ndxOffset, offsetBytes, 0, 4);
				ByteBuffer offsetBuffer = ByteBuffer.wrap(offsetBytes);
				int i = offsetBuffer.getInt();
				ndxOffset += 6;

				String fileName = backupDir + File.separator + sha;
				File file = new File(fileName);

				if (file.exists()) {
					// Index offsets count from byte six of Manifest.mbdb, so a stored offset of 0
					// points at the first record, the same position loadFileData45 starts from.
					int ptrOffset = datOffset + i + 1;

					String domain = lv(dat, ptrOffset);
					ptrOffset += 2 + lvBytes(dat, ptrOffset).length;

					String path = lv(dat, ptrOffset);

					filter.handleFile(retVal, path, fileName, domain, null, null, null, null);
				}
			}
		} catch (Exception e) {
			myLoadDialog.appendText("Error reading ios4 data in directory " + backupDir);
			System.err.println("Error reading ios4 data in directory " + backupDir + "\n" + e + ": " + e.getMessage());
			e.printStackTrace(System.err);
			return null;
		}

		return retVal;
	}

	/**
	 * Reads the pre-manifest format where each .mdinfo file describes the .mddata file next to it;
	 * when the filter handles domains, the Files dictionary inside Manifest.plist's Data blob can
	 * replace each file's domain.
	 */
	private static HashMap loadFileData3(File backupDir, BackupFileFilter filter, NSDictionary manifest) throws Exception {
		HashMap retVal = new HashMap();
		File[] files = backupDir.listFiles();

		NSDictionary filesDict = null;
		if (manifest != null && filter.handleFileWithDomain()) {
			final NSData dataDict = (NSData) manifest.objectForKey("Data");

			if (dataDict != null) {
				// The Data entry is itself a serialized property list, so it is parsed a second
				// time.
				final NSDictionary data = (NSDictionary) PropertyListParser.parse(dataDict.bytes());

				if (data != null) {
					NSDictionary apps = (NSDictionary) data.objectForKey("Applications");
					filesDict = (NSDictionary) data.objectForKey("Files");
				}
			}
		}

		for (int i = 0; i < files.length; i++) {
			try {
				final File file = files[i];

				final String extension = getExtension(file);

				// getExtension returns the extension with its period, so ".mdinfo" is compared
				// including the dot.
				if (extension != null && extension.equals(".mdinfo")) {
					String pathString;
					String domainString;

					final NSObject infoO = PropertyListParser.parse(file);
					if (infoO instanceof NSDictionary) {
						final NSDictionary info = (NSDictionary) infoO;
						if (info == null) {
							continue;
						}

						final NSData metadataNS = (NSData) info.objectForKey("Metadata");
						if (metadataNS == null) {
							continue;
						}

						// Path and Domain sit in a second property list held as bytes in the
						// Metadata entry.
						final NSDictionary metadata = (NSDictionary) PropertyListParser.parse(metadataNS.bytes());
						final NSString pathNS = (NSString) metadata.objectForKey("Path");
						if (pathNS == null) {
							continue;
						}

						pathString = pathNS.toString();

						NSString domain = (NSString) metadata.objectForKey("Domain");

						// The Files entry is keyed by the file name without extension; a match
						// replaces the Domain from Metadata.
						if (filter.handleFileWithDomain() && filesDict != null) {
							String fileName = dropPathAndExtension(file);
							NSDictionary nfo = (NSDictionary) filesDict.objectForKey(fileName);

							if (nfo != null) {
								domain = (NSString) nfo.objectForKey("Domain");
							}
						}

						domainString = (domain == null ? null : domain.toString());
					} else {
						// A .mdinfo that is not a dictionary is accepted only for this one file
						// name, which the code maps to the message database; any other name throws
						// and is skipped by the catch below.
						String name = FilenameUtils.getBaseName(file.getName());
						if (name != null && name.equals("3d0d7e5fb2ce288813306e4d4636395e047a3d28")) {
							domainString = "HomeDomain";
							pathString = "Library/SMS/sms.db";
						} else {
							throw new RuntimeException("dont know, skip");
						}
					}

					// The data file shares the .mdinfo base name with the mddata extension, built
					// from the canonical path.
					filter.handleFile(retVal, pathString, changeExtension(file, "mddata"), domainString, null, null, null, null);
				}
			} catch (Exception e) {
				// A failure on one file is printed and the loop moves to the next file.
				System.err.println(e);
				e.printStackTrace();
			}
		}

		return retVal;
	}

	/**
	 * Reads Info.plist in a backup directory to get info about the device in message.
	 * 
	 */
	private HashMap dialogDeviceInfo(String infoPath, BackupFileFilter filter) throws Exception {

		File infoFile = new File(infoPath);
		String location = infoFile.getParent();

		NSDictionary info = null;

		try {
			// Any parse failure leaves an empty dictionary, so every lookup below returns null and
			// the fallbacks apply.
			info = (NSDictionary) PropertyListParser.parse(infoFile);
			if (info == null) {
				info = new NSDictionary();
			}
		} catch (final Throwable e) {

			if (Main.DEBUG) {
				System.out.println("error reading info.plist" + e);
			}

			if (Main.DEBUG) {
				e.printStackTrace();
			}
			this.myLoadDialog.appendText(this.res.getString("BACKUP_NO_INFO"));
			info = new NSDictionary();
		}

		NSString displayName;
		NSString name, version, udid, productType;
		NSString phoneNumber;

		name = (NSString) info.objectForKey("Device Name");
		version = (NSString) info.objectForKey("Product Version");
		udid = (NSString) info.objectForKey("Unique Identifier");
		productType = (NSString) info.objectForKey("Product Type");
		phoneNumber = (NSString) info.objectForKey("Phone Number");
		displayName = (NSString) info.objectForKey("Display Name");

		long lastModified = 0;
		boolean haveDate = false;

		if (!haveDate) {
			NSObject lastBackupObj = info.objectForKey("Last Backup Date");
			if (lastBackupObj != null && lastBackupObj instanceof NSDate) {
				NSDate lastBackup = (NSDate) lastBackupObj;
				lastModified = lastBackup.getDate().getTime();
				haveDate = true;
			}
		}

		// The parsed Info.plist is no longer needed once its values are extracted.
		info = null;

		if (!haveDate) {
			try {
				File status = new File(location, "Status.plist");
				NSDictionary sPlist = (NSDictionary) PropertyListParser.parse(status);
				NSDate backupDate = (NSDate) sPlist.objectForKey("Date");
				if (backupDate != null) {
					lastModified = backupDate.getDate().getTime();
					haveDate = true;
				}
			} catch (Throwable t) {
				//just fall back to last modified date
			}
		}

		try {
			// Manifest.plist is parsed only when some value is still missing or empty.
			if (udid == null || udid.toString().length() == 0 || !haveDate || productType == null || productType.toString().length() == 0 || name == null || name.toString().length() == 0 || version == null || version.toString().length() == 0) {
				File manifest = new File(location, "Manifest.plist");
				NSDictionary mPlist = ManifestPLReader.parseManifest(manifest);

				if (!haveDate) {
					NSDate backupDate = (NSDate) mPlist.objectForKey("Date");
					if (backupDate != null) {
						lastModified = backupDate.getDate().getTime();
						haveDate = true;
					}
				}

				NSDictionary lockdown = (NSDictionary) mPlist.objectForKey("Lockdown");

				if (lockdown != null) {
					if (udid == null || udid.toString().length() == 0) {
						udid = (NSString) lockdown.objectForKey("UniqueDeviceID");
					}

					if (productType == null || productType.toString().length() == 0) {
						productType = (NSString) lockdown.objectForKey("ProductType");
					}

					if (name == null || name.toString().length() == 0) {
						name = (NSString) lockdown.objectForKey("DeviceName");
					}

					if (version == null || version.toString().length() == 0) {
						version = (NSString) lockdown.objectForKey("ProductVersion");
					}
				}
			}
		} catch (Throwable t) {
			//just fall back to last modified date
		}

		if (!haveDate) {
			if (infoFile.exists()) {
				lastModified = infoFile.lastModified();
			} else {
				lastModified = 0;
			}
		}

		/*
		 * Overwrite with Message Device Names
		 */
		switch (Kind.softwareKind) {
		case SCAVENGER:
		case WHATSAPP:
			if (displayName != null) {
				String dn = displayName.toString();
				if (dn.length() > 0) {
					name = displayName;
				}
			}
			break;
		default:
			//default behavior on everything else
		}

		if (phoneNumber == null) {
			phoneNumber = new NSString("");
		}

		if (name == null) {
			name = new NSString("Unknown Device");
		}

		if (version == null) {
			version = new NSString("Unknown Version");
		}

		// Without a udid, one is rebuilt from known files in the backup folder.
		if (udid == null || udid.toString() == null) {
			udid = new NSString(reconstructUDID(infoFile.getParentFile()));
			if (udid == null || udid.toString() == null) {
				udid = new NSString("missing_udid");
			}
		}

		if (productType == null) {
			productType = new NSString("unknown");
		}

		// A lastModified of 0 formats as the epoch start rather than failing.
		String dateString = Util.getDateFormatDateTimeMedium().format(new Date(lastModified));

		String infoString = name + ": " + dateString + " (" + Splitter.mapTypeToName(productType.toString()) + ", " + version + ")";

		this.myLoadDialog.appendText(this.res.getString("BACKUP_LOADING") + " " + infoString + "...");
		this.myLoadDialog.appendText("Device ID: " + udid);

		LoadingDialog.setDeviceLabel(this.res.getString("LOADING_LOADING") + " " + infoString);

		HashMap deviceInfo = new HashMap();
		deviceInfo.put("name", name.toString());
		deviceInfo.put("version", version.toString());
		// Upper-casing gives the udid from Info.plist, Manifest.plist or reconstructUDID one
		// common case.
		deviceInfo.put("udid", udid.toString().toUpperCase());
		deviceInfo.put("datelong", lastModified);
		deviceInfo.put("type", productType.toString());
		deviceInfo.put("number", phoneNumber.toString());

		if (displayName != null) {
			deviceInfo.put("displayName", displayName.toString());
		}

		return deviceInfo;
	}

	/**
	 * Returns potential places that backups are backed up to from iTunes.
	 */
	public static String[] getBackupPaths() {

		// Any os.name without "Mac" or "mac" is treated as Windows.
		String os = System.getProperty("os.name");

		if (!os.contains("Mac") && !os.contains("mac")) {
			return getWinBackupPaths();
		} else {
			return getMacBackupPaths();
		}
	}

	/**
	 * True only on macOS when the default backup folder exists but cannot be read, the state in
	 * which the system has not granted access.
	 */
	public static boolean needsMojaveInstructions() {//do we need privilages on Mojave to access backups

		if (Util.IS_MAC) {
			String onlyOne = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "MobileSync" + File.separator + "Backup";
			File mojaveCheckFile = new File(onlyOne);
			if (mojaveCheckFile.exists() && !mojaveCheckFile.canRead()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Raise a dialog on macOS with instructions to gain access to the MobileSync folder
	 */
	public static void dialogMojavePermissions(final Shell parent) {
		if (needsMojaveInstructions() && parent != null && !parent.isDisposed()) {
			final Display display = parent.getDisplay();
			if (display != null) {
				// The dialog is built later on the UI thread through asyncExec, so this method
				// returns at once and may be called from any thread.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						final Shell mojavePermShell = new Shell(parent);

						final Rectangle attemptedSize = Util.calculateWindowLocation(parent, display, 1052, 752);
						mojavePermShell.setSize(attemptedSize.width, attemptedSize.height);
						mojavePermShell.setImages(Main.icons);
						mojavePermShell.setText("Getting Started");

						GridLayout gridLayout = new GridLayout();
						gridLayout.numColumns = 1;
						mojavePermShell.setLayout(gridLayout);

						final Browser browser = Splitter.getBrowser(mojavePermShell);

						browser.addLocationListener(new LocationAdapter() {
							@Override
							public void changing(LocationEvent levt) {
								if (levt.location == null) {
									return;
								}

								// System settings links are cancelled in the embedded browser and
								// handed to the OS to open instead.
								if (levt.location.contains("x-apple.systempreferences")) {
									levt.doit = false;
									Util.openURLInBrowser(levt.location);
								}
							}
						});

						browser.addListener(SWT.MenuDetect, new Listener() {
							public void handleEvent(Event event) {
								// Cancelling MenuDetect suppresses the browser's context menu.
								event.doit = false;
							}
						});

						final String url;

						// The instruction page depends on the macOS version, because newer
						// releases lay out the privacy settings differently.
						if (Util.isVenturaOrHigher()) {
							url = Util.getHTMLResURL("res/col_apps/ventura_permissions.html");
						} else {
							url = Util.getHTMLResURL("res/col_apps/mojave_permissions.html");
						}

						browser.setUrl(url);

						GridData data = new GridData();
						data.grabExcessVerticalSpace = true;
						data.grabExcessHorizontalSpace = true;
						data.verticalAlignment = SWT.FILL;
						data.horizontalAlignment = SWT.FILL;
						browser.setLayoutData(data);

						mojavePermShell.layout();
						mojavePermShell.open();
					}
				});
			}
		}
	}

	/**
	 * Get a preferences folder where extra data not included in an iTunes backup,
	 * but relevant to it, is stored.
	 */
	public static File getFilteredBackupFolder() {
		// Only three products keep a folder of their own backups; the rest get null, which every
		// caller checks before use.
		switch (Kind.softwareKind) {
		case WHATSAPP:
			return new File(PDB.decipherAppDirFile, "DCBackups");
		case TEXTMESSAGE:
			return new File(PDB.decipherAppDirFile, "TextBackups");
		case VOICEMAIL:
			return new File(PDB.decipherAppDirFile, "VMBackups");
		default:
			return null;
		}
	}

	/**
	 * Order here sets the order in which folders are loaded: the product's own folder first, then
	 * the default folder only when readable, then the third-party tool folders.
	 */
	private static String[] getMacBackupPaths() {

		ArrayList<String> backupFolders = new ArrayList<String>(5);

		File ourTextOnlyBackups = getFilteredBackupFolder();
		if (ourTextOnlyBackups != null && ourTextOnlyBackups.exists()) {
			backupFolders.add(ourTextOnlyBackups.getAbsolutePath());
		}

		final String normalOne = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "MobileSync" + File.separator + "Backup";

		File mojaveCheckFile = new File(normalOne);
		if (mojaveCheckFile.exists() && mojaveCheckFile.canRead()) {
			backupFolders.add(normalOne);
		}

		final String iMazingBackups = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "iMazing" + File.separator + "Backups";

		if (new File(iMazingBackups).exists()) {
			backupFolders.add(iMazingBackups);
		}

		final Set<String> possibleAnyTransBackups = getAnyTransBackupPath();
		if (possibleAnyTransBackups != null) {
			backupFolders.addAll(possibleAnyTransBackups);
		}

		return backupFolders.toArray(new String[backupFolders.size()]);
	}

	private static String getMac16InfoPath() {
		return System.getProperty("user.home") + File.separator + "Library" + File.separator + "DecipherMedia";
	}

	/**
	 * The two default Windows locations are always returned even if absent; loadBackups reports
	 * them as holding no backups.
	 */
	private static String[] getWinBackupPaths() {
		final String normalDownloadVersion = PDB.getAppDir() + "\\Apple Computer\\MobileSync\\Backup";
		final String windowsStoreDownloadVersion = PDB.getUserProfileDir() + "\\Apple\\MobileSync\\Backup";
		final String iMazingBackups = PDB.getAppDir() + "\\iMazing\\Backups";

		final Set<String> possibleAnyTransBackups = getAnyTransBackupPath();

		ArrayList<String> backupFolders = new ArrayList<String>(5);

		File ourBackups = getFilteredBackupFolder();

		if (ourBackups != null && ourBackups.exists()) {
			backupFolders.add(ourBackups.getAbsolutePath());
		}

		backupFolders.add(normalDownloadVersion);
		backupFolders.add(windowsStoreDownloadVersion);

		if (new File(iMazingBackups).exists()) {
			backupFolders.add(iMazingBackups);
		}

		if (possibleAnyTransBackups != null) {
			for (String atBackup : possibleAnyTransBackups) {
				if (new File(atBackup).exists()) {
					backupFolders.add(atBackup);
				}
			}
		}

		return backupFolders.toArray(new String[backupFolders.size()]);
	}

	/**
	 * Gathers backup folders from a third-party tool's files: on macOS its default Backups folder
	 * plus each existing path listed in BackupRecord.plist, on Windows the ServiceBackupPath in
	 * its settings; returns null when the tool's files are absent or fail to parse, and the
	 * TreeSet drops duplicates.
	 */
	private static Set<String> getAnyTransBackupPath() {
		if (Util.IS_MAC) {

			final File iMobieFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "iMobie");

			if (iMobieFolder.exists()) {

				TreeSet<String> retVal = new TreeSet<String>();

				final File defaultBackupFolder = new File(iMobieFolder, "Backups");
				if (defaultBackupFolder.exists()) {

					retVal.add(defaultBackupFolder.getAbsolutePath());

					File anyTransBackupFile = new File(defaultBackupFolder, "BackupRecord.plist");
					if (anyTransBackupFile.exists()) {
						try {
							// A parse failure keeps the default folder already added and only
							// drops the listed ones.
							NSArray backupList = (NSArray) PropertyListParser.parse(anyTransBackupFile);

							for (NSObject backupFolder : backupList.getArray()) {
								if (backupFolder != null) {
									File backupFile = new File(backupFolder.toString());
									if (backupFile.exists()) {
										retVal.add(backupFile.getAbsolutePath());
									}
								}
							}
						} catch (Throwable t) {
							if (Main.DEBUG) {
								t.printStackTrace();
							}
						}
					}
				}

				return retVal;
			} else {
				return null;
			}
		} else {
			final File anyTransSettingsFile = new File(PDB.getAppDir(), "iMobie" + File.separator + "AnyTrans" + File.separator + "Configue" + File.separator + "Settings.plist");
			if (anyTransSettingsFile != null && anyTransSettingsFile.exists()) {
				try {
					NSDictionary atSettingsDict = (NSDictionary) PropertyListParser.parse(anyTransSettingsFile);

					NSDictionary atPathDict = (NSDictionary) atSettingsDict.objectForKey("Path");

					NSString serviceBackupPath = (NSString) atPathDict.objectForKey("ServiceBackupPath");

					TreeSet<String> retVal = new TreeSet<String>();
					retVal.add(serviceBackupPath.toString());
					return retVal;
				} catch (Throwable t) {
					if (Main.DEBUG) {
						t.printStackTrace();
					}

					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Only the folder name is checked, and a null name is never skipped.
	 */
	public static boolean shouldSkipAsBackup(String folderName) {

		//Assume that anything with iMazing.Versions is bad data
		if (folderName != null && folderName.contains("iMazing.Versions")) {
			return true;
		}

		return false;
	}

	/**
	 * Both files must exist for the folder to count.
	 */
	public static boolean isImazingBackup(File backupFolder) {
		File imazingHomeScreen = new File(backupFolder, "homeScreen.png");
		File imazingInfo = new File(backupFolder, "DDNABackup.plist");

		if (imazingHomeScreen != null && imazingHomeScreen.exists() && imazingInfo != null && imazingInfo.exists()) {
			return true;
		}

		return false;
	}

	public static boolean inImazingFolder(String path) {
		// Matches only forward-slash paths.
		return path != null && path.contains("iMazing/Backups");
	}

	/**
	 * Helper method to get the extensions from a file
	 * 
	 * @param f
	 *            file
	 * @return file extension starting with a period (i.e. .mp4) or an empty string if there is no extension
	 */
	public static String getExtension(File f) {

		String name;

		try {
			// The canonical path is used when it resolves, otherwise the path as given.
			name = f.getCanonicalPath();
		} catch (IOException e) {
			name = f.getPath();
		}

		String retVal = FilenameUtils.getExtension(name);

		if (retVal != null && retVal.length() > 0) {
			return FilenameUtils.EXTENSION_SEPARATOR_STR + retVal;
		}

		return "";
	}

	/**
	 * "dir/abc.mdinfo" gives "abc".
	 */
	public static String dropPathAndExtension(File f) {
		String name = f.getName();
		return FilenameUtils.removeExtension(name);
	}

	private static String changeExtension(File f, String newExtension) throws IOException {
		String name = f.getCanonicalPath();

		return changeExtension(name, newExtension);
	}

	/**
	 * "/b/abc.mdinfo" with "mddata" gives "/b/abc.mddata"; a name without an extension just gains
	 * one.
	 */
	public static String changeExtension(String name, String newExtension) {

		final String without = FilenameUtils.removeExtension(name);

		return without + FilenameUtils.EXTENSION_SEPARATOR_STR + newExtension;
	}

	public static byte[] getBytes(String pathname) throws IOException {

		File f = new File(pathname);

		try (FileInputStream fis = new FileInputStream(f)) {
			long fileLength = f.length();
			if (fileLength > Integer.MAX_VALUE) {
				//the whole file is read into memory at once, so it has to fit into an array
				throw new IOException("File " + pathname + " is too large to store into an array.");
			}

			byte[] retVal = new byte[(int) fileLength];

			// Reads until the array is full or read returns no data; a file that shrinks meanwhile
			// leaves zeros at the end, and an empty file gives an empty array, which the loaders
			// report as an error.
			for (int offset = 0; offset < retVal.length;) {
				int amountRead = fis.read(retVal, offset, retVal.length - offset);
				if (amountRead <= 0) {
					break;
				} else {
					offset += amountRead;
				}
			}

			return retVal;
		}
	}

	/**
	 * Turns 20 bytes starting at offset into 40 lowercase hex characters; bytes 0x0F 0xA2 give
	 * "0fa2".
	 */
	private static String hexcpy(byte[] p, int offset) {

		char[] arr = new char[40];

		for (int i = 0; i < 20; i++) {
			final byte b = p[i + offset];

			// The shift binds tighter than the mask, and the mask removes the sign bits a negative
			// byte brings in, leaving 0 to 15.
			arr[i * 2] = toHex(b >> 4 & 0xF);
			arr[i * 2 + 1] = toHex(b & 0xF);
		}

		return new String(arr);
	}

	/**
	 * Maps 0-9 to digits and 10-15 to a-f; 11 gives 'b'.
	 */
	private static char toHex(int i) {
		if (i < 10) {
			return (char) ('0' + i);
		} else {
			return (char) ('a' + i - 10);
		}
	}

	/**
	 * The bytes decoded as UTF-8. Callers advance by the byte length, 2 + lvBytes(..).length, not by
	 * length().
	 */
	private static String lv(byte[] dat, int ptrOffset) {
		// The empty array from lvBytes makes the result an empty string, never null.
		final byte[] bytes = lvBytes(dat, ptrOffset);

		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Reads a two-byte big-endian length at ptrOffset and returns that many following bytes; bytes
	 * 0x01 0x02 give 258, and the markers 0xFFFF and 0x0000 both give an empty array.
	 */
	private static byte[] lvBytes(byte[] dat, int ptrOffset) {
		byte[] lengthBytes = new byte[4];
		lengthBytes[0] = 0;
		lengthBytes[1] = 0;
		lengthBytes[2] = dat[ptrOffset];
		ptrOffset++;
		lengthBytes[3] = dat[ptrOffset];
		ptrOffset++;

		if ((lengthBytes[2] == (byte) 0xFF && lengthBytes[3] == (byte) 0xFF) || (lengthBytes[2] == 0x00 && lengthBytes[3] == 0x00)) {
			return new byte[0];
		}

		// The two length bytes fill the low half of a four-byte big-endian int, so the value stays
		// between 0 and 65535.
		ByteBuffer buff = ByteBuffer.wrap(lengthBytes);
		int sz = buff.getInt();

		byte[] bytes = new byte[sz];
		for (int i = 0; i < sz; i++) {
			bytes[i] = dat[ptrOffset + i];
		}

		return bytes;
	}

	/*
	 * Look for any of the files expected in a backup
	 */
	private static boolean isABackup(File backupDir) {
		// Any one of six manifest or info files is enough; otherwise some products search the raw
		// files for their own database.
		if (new File(backupDir, "Manifest.plist").exists()) {
			return true;
		} else if (new File(backupDir, "Status.plist").exists()) {
			return true;
		} else if (new File(backupDir, "Manifest.mbdb").exists()) {
			return true;
		} else if (new File(backupDir, "Manifest.db").exists()) {
			return true;
		} else if (new File(backupDir, "Info.plist").exists()) {
			return true;
		} else if (new File(backupDir, "Manifest.mbdx").exists()) {
			return true;
		} else {
			switch (Kind.softwareKind) {
			case SCAVENGER:
				// This product accepts any folder at all as a backup.
				return true;
			case WHATSAPP:
				if (null != ScavengerSummary.searchRawFiles(backupDir, "AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite")) {
					return true;
				} else if (null != ScavengerSummary.searchRawFiles(backupDir, "AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite")) {
					return true;
				} //if return null - > do nothing, fall out and just return false
				break;
			case TEXTMESSAGE:
				if (null != ScavengerSummary.searchRawFiles(backupDir, "HomeDomain", "Library/SMS/sms.db")) {
					return true;
				} //if return null - > do nothing, fall out and just return false
				break;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Builds the macOS access instructions shown in the log, naming what needs access and the
	 * product.
	 */
	private static String getAccessMessage(String forAccess) {
		StringBuilder sb = new StringBuilder();
		sb.append("Apple requires you to grant access to read ");
		sb.append(forAccess);
		sb.append(" in your macOS System Preferences. This is a security feature in macOS required by Apple for all apps. See instructions in the dialog window that opened, or:\n");
		sb.append(" * Click the Apple menu in the upper left corner of your screen.\n");
		sb.append(" * Go to System Preferences > Security & Privacy > Privacy.\n");
		sb.append(" * Select \"Full Disk Access\" from the list.\n");
		sb.append(" * Click the plus button at the bottom of the list and add ");
		sb.append(Util.getProductName());
		sb.append(" to the apps allowed full disk access.\n");

		return sb.toString();
	}

	/**
	 * Reconstruct the UDID from an iPhone or iPad backup, based off some known files in the backup
	 * that may have the UDID encoded into them.
	 */
	public static String reconstructUDID(File backupFolder) {
		try {
			/*
			 * Look for iCloud Backup info
			 */
			File iCloud = new File(backupFolder, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");

			// A missing first file moves on to the second source; a parse error there is caught
			// and ignored the same way.
			if (iCloud.exists()) {
				NSDictionary iCloudInfo = (NSDictionary) PropertyListParser.parse(iCloud);

				if (iCloudInfo != null) {
					NSDictionary addn = (NSDictionary) iCloudInfo.objectForKey("additionalInfo");

					if (addn != null) {
						NSString nsudid = (NSString) addn.objectForKey("udid");

						if (nsudid != null) {
							String udid = nsudid.toString();

							if (udid != null) {
								return udid.toUpperCase();
							}
						}
					}
				}
			}
		} catch (final Throwable e) {
			//continue in failure
		}

		try {
			/*
			 * Look for the Netflix device id
			 */
			File netflix = new File(backupFolder, "582d85e76ee2bc7f9741a2a25c2ffd808f4453b4");
			// A missing second file makes parsing throw, which the catch turns into null.
			NSDictionary netflixConfig = (NSDictionary) PropertyListParser.parse(netflix);

			if (netflixConfig == null) {
				return null;
			}

			NSString maybedid = (NSString) netflixConfig.objectForKey("myesn");

			if (maybedid == null) {
				return null;
			}

			String device = maybedid.toString();

			if (device == null) {
				return null; //failed to find
			}

			final int dashIndex = device.lastIndexOf("-");
			// No dash, or a dash only in first position, yields null; "abc-1f2e" gives "1F2E".
			if (dashIndex <= 0) {
				return null;
			}

			return device.substring(dashIndex + 1).toUpperCase();
		} catch (final Throwable e) {
			return null;
		}

	}

}
