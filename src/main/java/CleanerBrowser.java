/*
 * Lists the backups found on the machine in a page and repairs the one the user picks into a
 * sibling folder. Page calls arrive through two BrowserFunctions that post the real work to the
 * event loop; the list and each repair run on worker threads and answer by calling page functions
 * such as addBackup, setProgress, repairDone and repairFailed. repairBackup is the static core: it
 * filters and mends manifest records, links kept files into the new folder and writes a new
 * manifest, logging every change. Only one repair runs at a time.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

/**
 * The REPAIR main window. It rebuilds a damaged backup into a new folder (MBDB, CopyCache,
 * RepairUtil, ManifestDBReconstruct) and keeps a repair log next to the new backup.
 * The page res/repair.html lists the backups BackupLoader finds and calls repairBackup(index) or
 * chooseBackupFolder(); the repair runs on a worker thread and reports to the page.
 */
public class CleanerBrowser extends BrowserUI
{
	/** Debug switch: when set, a corrupt Manifest.db is copied to the app folder (MBDB). */
	static boolean PRODUCE_DEC_MANIFEST = false;

	/** The folders of the listed backups, in the page's order. */
	private final ArrayList<String> backupPaths = new ArrayList<String>();
	/**
	 * Set on the first completed load of repair.html so the list is built once, not on each
	 * reload.
	 */
	private boolean lookedForBackups;
	/**
	 * The UI thread checks and sets it, the repair thread clears it in finally; volatile makes
	 * that clear visible to the UI thread.
	 */
	private volatile boolean repairing;

	public CleanerBrowser(Display display)
	{
		super(display);
		new BrowserFunction(myBrowser, "repairBackup") {
			@Override
			public Object function(Object[] arguments) {
				// A page number arrives as a Number, hence intValue; an index outside the list is
				// ignored.
				final int index = ((Number) arguments[0]).intValue();
				// started after the page's call has returned: the page cannot be called back
				// from inside it
				myShell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if(index >= 0 && index < backupPaths.size())
							startRepair(new File(backupPaths.get(index)));
					}
				});
				return null;
			}
		};
		new BrowserFunction(myBrowser, "chooseBackupFolder") {
			@Override
			public Object function(Object[] arguments) {
				myShell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if(myShell.isDisposed())
							return;
						DirectoryDialog dialog = new DirectoryDialog(myShell);
						dialog.setMessage("Choose the backup folder to repair");
						String chosen = dialog.open();
						if(chosen != null)
							startRepair(new File(chosen));
					}
				});
				return null;
			}
		};
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/repair.html");
	}

	@Override
	public void completed(ProgressEvent event)
	{
		// completed fires for every load; the flag and the URL test limit the search to the first
		// load of the list page.
		if(!lookedForBackups && myBrowser.getUrl().endsWith("repair.html"))
		{
			lookedForBackups = true;
			findBackups();
		}
	}

	/**
	 * Lists the backups BackupLoader finds (its log window stays hidden) on the page.
	 */
	private void findBackups()
	{
		// BackupLoader gets the dialog for its progress; it is disposed on the UI thread once the
		// list has been sent.
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay());
		new Thread(new Runnable() {
			@Override
			public void run() {
				BackupList found = new BackupList();
				// A failure while looking is printed only in debug; whatever was found before it
				// is still listed.
				try {
					new BackupLoader(loading).loadBackups(found);
				} catch(Exception e) {
					if(Main.DEBUG)
						e.printStackTrace();
				}
				StringBuilder js = new StringBuilder();
				for(Map info : found.backups)
				{
					String path = (String) info.get("BACKUP_PATH");
					Object date = info.get("datelong");
					// A backup's page index is its position in backupPaths, so the size is
					// appended before the path is added; name and path are escaped for
					// single-quoted script strings, and a missing date gives an empty string.
					js.append("addBackup(").append(backupPaths.size()).append(", '")
						.append(StringEscapeUtils.escapeEcmaScript((String) info.get("name"))).append("', '")
						.append(date instanceof Long ? new Date((Long) date).toString() : "").append("', '")
						.append(StringEscapeUtils.escapeEcmaScript(path)).append("');");
					backupPaths.add(path);
				}
				js.append("backupsListed();");
				// One script call carries the whole list and ends with backupsListed, so the page
				// learns the list is complete even when it is empty.
				mainThreadBrowserExec(js);
				inMainThread2(new Runnable() {
					@Override
					public void run() {
						loading.myWindow.dispose();
					}
				}, new Composite[] { loading.myWindow });
			}
		}, "repair backup list").start();
	}

	/**
	 * Repairs the backup on a worker thread, asking for its password if it is encrypted; the page
	 * shows the progress and ends on the new folder's path.
	 */
	private void startRepair(final File original)
	{
		// Both check and set run on the UI thread, from the posted runnables, so a request made
		// while a repair runs is dropped.
		if(repairing)
			return;
		repairing = true;
		mainThreadBrowserExec("repairStarted('" + StringEscapeUtils.escapeEcmaScript(original.getAbsolutePath()) + "');");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Pair<Keybag, Boolean> key = EncryptionReader.getKeybag(original, "Please enter the password for the backup to repair",
							"Press cancel to stop the repair.");
					Keybag keybag = key.getLeft();
					// As the thrown message says, a null keybag with a true flag is an encrypted
					// backup with no password; a null keybag with a false flag is repaired without
					// one.
					if(keybag == null && key.getRight())
						throw new IOException("The backup is encrypted and no password was entered.");
					File repaired = repairBackup(original, keybag, new TextProgressCallback() {
						// max is kept at least 1 so the percentage never divides by zero, and the
						// page is updated only when the whole percent changes; with max 400, done
						// 3 gives 0% and done 4 gives 1%.
						private int max = 1, done, shownPercent = -1;

						public void setMax(int m) {
							max = Math.max(1, m);
						}

						public void incrementProgress(int by) {
							done += by;
							int percent = Math.min(100, done * 100 / max);
							if(percent != shownPercent)
							{
								shownPercent = percent;
								mainThreadBrowserExec("setProgress(" + percent + ");");
							}
						}

						public void resetProgress() {
							done = 0;
							shownPercent = -1;
						}

						public void setText(String text) {
							mainThreadBrowserExec("setStatus('" + StringEscapeUtils.escapeEcmaScript(text) + "');");
						}
					});
					mainThreadBrowserExec("repairDone('" + StringEscapeUtils.escapeEcmaScript(repaired.getAbsolutePath()) + "');");
				} catch(Throwable t) {
					if(Main.DEBUG)
						t.printStackTrace();
					// Every failure, Errors included, ends as repairFailed with the exception's
					// messages, and finally resets the flag so another repair can start.
					mainThreadBrowserExec("repairFailed('" + StringEscapeUtils.escapeEcmaScript(Util.getExceptionMessages(t)) + "');");
				} finally {
					repairing = false;
				}
			}
		}, "repair").start();
	}

	/**
	 * Repairs original into a new folder beside it (original-repaired) and returns that folder.
	 * The original is only read. Records MBDB's checks reject are left out (invalid names,
	 * spurious system files, missing or corrupt files, duplicates); the rest are mended where
	 * they can be (invalid properties removed, relative paths changed, missing parent folders
	 * added, sizes and data hashes updated). Their files are hard-linked through CopyCache, the plists
	 * copied, and the manifest written in the backup's own format. DBRLOG.txt names each change.
	 */
	static File repairBackup(File original, Keybag keybag, TextProgressCallback progress) throws Exception
	{
		MBDB mbdb = MBDB.readBackupManifest(original);
		if(mbdb == null)
			throw new IOException("No readable file list (manifest) in " + original);
		// For a folder abc this gives abc-repaired beside it, or abc-repaired- plus the date
		// string when that already exists.
		File newBackup = new File(original.getParentFile(), original.getName() + "-repaired");
		if(newBackup.exists())
			newBackup = new File(original.getParentFile(), original.getName() + "-repaired-" + Util.getDateString());
		// Plists and record files are read from the Snapshot subfolder when the manifest came from
		// there.
		File readFolder = mbdb.isFromSnapshot ? new File(original, "Snapshot") : original;
		CopyCache cache = new CopyCache(original, newBackup);
		// The stream may be System.err, which is why it is closed at the end only when it is not.
		PrintStream log = cache.openLoggingWriter();
		writeRepairLog(log, "Repairing " + original + " (" + mbdb.getProperFilename() + ", " + mbdb.getRecordCount() + " records) into " + newBackup);
		if(progress != null)
		{
			progress.setMax(mbdb.getRecordCount());
			progress.setText("Checking the files of the backup...");
		}
		for(String plist : new String[] { "Info.plist", "Manifest.plist", "Status.plist" })
			cache.copyForWriteIfNeeded(plist, new File(readFolder, plist));

		// the records MBDB's checks reject, and the backup file of each kept record
		ArrayList<MBDB.Record> removed = new ArrayList<MBDB.Record>();
		IdentityHashMap<MBDB.Record, File> sources = new IdentityHashMap<MBDB.Record, File>();
		for(MBDB.Record r : mbdb.getRecordList())
		{
			// A record stops at its first failing check: name, spurious file, then, for files
			// only, existence and integrity; folders and empty records skip the file checks.
			String name = r.domain + MBDB.DOMAIN_SEPARATOR + r.path;
			String reason = null;
			if(!r.hasValidFilename())
				reason = "invalid name";
			else if(r.isKnownSpuriousSystemFile())
				reason = "spurious system file";
			else if(!r.isDirectoryOrEmpty())
			{
				File source = new File(readFolder, r.backupLocation());
				if(!source.exists())
					reason = "file missing";
				else if(!r.verifyNotCorrupt(readFolder, keybag, log))
					reason = "corrupt file";
				else
				{
					// encrypted files are padded, so only a plain file must hold its record's size
					if(!r.hasNonEmptyEncryptionKey() && !r.checkRecordLength(readFolder))
					{
						writeRepairLog(log, "Changed size: " + name + " from " + r.length + " to " + source.length() + " bytes (the file's)");
						r.length = BigInteger.valueOf(source.length());
					}
					// Only files that pass every check get an entry; a kept record without one is
					// later written with no linked file.
					sources.put(r, source);
				}
			}
			// Properties and relative paths are mended only on records still kept, and a relative
			// path that cannot be made absolute within its domain drops the record.
			if(reason == null && r.hasInvalidFileProperties())
			{
				r.removeProperties();
				writeRepairLog(log, "Removed invalid properties: " + name);
			}
			if(reason == null && r.hasRelativePath())
			{
				if(r.changePathToNonRelative())
					writeRepairLog(log, "Changed relative path: " + name + " to " + r.path);
				else
					reason = "relative path outside its domain";
			}
			if(reason != null)
			{
				removed.add(r);
				writeRepairLog(log, "Removed record (" + reason + "): " + name);
			}
			if(progress != null)
				progress.incrementProgress(1);
		}
		// Removed after the loop so the list is not changed while it is iterated.
		mbdb.removeAll(removed);

		if(mbdb.hasDuplicates())
		{
			removed.clear();
			for(int i = 0; i < mbdb.getRecordCount(); i++)
			{
				MBDB.Record r = mbdb.get(i);
				// A record whose name is found at a lower index is a later copy and is removed;
				// with the same name at 2 and 7, the lookup returns 2 when i is 7, so record 7
				// goes.
				if(mbdb.findRecordIndex(r.domain, r.path) < i)
				{
					removed.add(r);
					writeRepairLog(log, "Removed record (duplicate): " + r.domain + MBDB.DOMAIN_SEPARATOR + r.path);
				}
			}
			mbdb.removeAll(removed);
		}

		// addRealRecord adds the domain and folder records a kept record lacks
		HashSet<Long> idents = mbdb.getUsedIdents();
		TreeMap<String, Set<String>> parentCheckCache = new TreeMap<String, Set<String>>();
		// Iterates over a copy because addRealRecord adds to the list; idents and parentCheckCache
		// carry their state from one call to the next.
		for(MBDB.Record r : new ArrayList<MBDB.Record>(mbdb.getRecordList()))
		{
			if(!r.hasAllParents(mbdb, parentCheckCache))
				mbdb.addRealRecord(r, idents);
		}

		if(progress != null)
		{
			progress.resetProgress();
			// One extra step counts the manifest write, finished by the last incrementProgress.
			progress.setMax(mbdb.getRecordCount() + 1);
			progress.setText("Linking the files into the new backup...");
		}
		for(MBDB.Record r : mbdb.getRecordList())
		{
			if(progress != null)
				progress.incrementProgress(1);
			if(r.isInsertedRecord)
				writeRepairLog(log, "Added missing folder record: " + r.domain + MBDB.DOMAIN_SEPARATOR + r.path);
			File source = sources.get(r);
			if(source == null)
				continue;
			// A failed link aborts the whole repair; the partly built new folder stays where it
			// is.
			if(!cache.linkExternal(r.backupLocation(), source))
				throw new IOException("Could not link " + source + " into " + newBackup);
			// Manifest.db keeps no data hash
			byte[] oldHash = r.dataHash;
			// The hash is recomputed from the linked copy and logged only when it really changed.
			if(!(mbdb instanceof ManifestDB) && r.updateDataHash(newBackup) && !Arrays.equals(oldHash, r.dataHash))
				writeRepairLog(log, "Updated data hash: " + r.domain + MBDB.DOMAIN_SEPARATOR + r.path);
		}

		if(progress != null)
			progress.setText("Writing the new file list...");
		File manifest = new File(newBackup, mbdb.getProperFilename());
		if(mbdb.isEncryptedManifestDB())
		{
			// written plain, then encrypted with the backup's manifest key as ManifestDBLocked reads it
			File plain = File.createTempFile("Manifest", ".db");
			mbdb.writeDB(plain, log);
			// The key is derived from keybag and the original backup's Manifest.plist, not from
			// the new folder.
			Keybag.AESEncrypt(ManifestDBLocked.manifestDbKey(keybag, new File(original, EncryptionReader.MANIFEST_PLIST)), plain, manifest);
			plain.delete();
		}
		else
			mbdb.writeDB(manifest, log);
		writeRepairLog(log, "Wrote " + manifest.getName() + " with " + mbdb.getRecordCount() + " records; "
				+ (mbdb.verifyBackup(newBackup) ? "every file is present." : "some files are missing!"));
		if(log != System.err)
			log.close();
		if(progress != null)
			progress.incrementProgress(1);
		return newBackup;
	}

	/**
	 * Appends one time-stamped line to the repair log. A null log is ignored.
	 */
	static void writeRepairLog(PrintStream log, String line)
	{
		if(log == null)
			return;
		// A fresh SimpleDateFormat per call, so no formatter instance is shared between threads.
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		log.println(stamp + " " + line);
		// Flushed per line, so the log holds every step up to a later failure.
		log.flush();
	}

	/**
	 * The BackupLoader filter of the backup list: it reads no manifest (a damaged one must not
	 * keep a backup off the list) and keeps the device information of each backup.
	 */
	private static class BackupList implements BackupFileFilter
	{
		final ArrayList<Map> backups = new ArrayList<Map>();

		/**
		 * Every file callback is empty and sync imports nothing; only the backup locations are
		 * collected.
		 */
		public boolean parseBackupMBDB() { return false; }
		public boolean handleEncryptedBackups() { return true; }
		public boolean handleFileWithDomain() { return false; }
		public boolean validateAndInfo(MBDB mbdb, Keybag keybagOrNull, File backupDir, LoadingDialog dialog) { return true; }
		public void handleFile(HashMap map, String relPath, MBDB.Record r, File backupDir, Keybag keybag, Map shaToKeys) { }
		public boolean wantsThisRecord(String domain, String path) { return false; }
		public void handleFile(HashMap map, String originalPath, String currentPath, String domain, byte[] encKey,
				Short flags, Keybag keybag, Map shaToKeys) { }
		public long sync(Map files, Map deviceInfo, MBDB dummyManifest) { return 0; }
		public void reconstructMBDB(MBDB toFill, File backupDir) { }

		public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummyOrNull)
		{
			// The device info map itself is kept, with the folder added under BACKUP_PATH, which
			// findBackups reads along with name and datelong.
			deviceInfo.put("BACKUP_PATH", backupPath);
			backups.add(deviceInfo);
		}
	}
}
