/*
 * Recovers Camera Roll photos and videos that the backup's own records do not list, by building
 * the standard DCIM paths and checking whether the name that MBDB.Record.getBackupLocation derives
 * for each one exists in the backup folder. filterSortAndPrepare collects every filename under the
 * folder and the CameraRollDomain records already known, picks a record database, and then calls
 * searchForPhotosInRoll for roll folders 100, 101 and onward. Each new path that exists and passes
 * MIME validation becomes a record in the inherited photoFiles list. A finished run sets isSorted
 * so later calls return at once, and an interrupted thread makes it return false at several
 * checkpoints.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class CameraRecoverySummary extends PhotoGallerySummary {
	/**
	 * Records already known in CameraRollDomain; a match here counts as found but is never added
	 * to photoFiles again.
	 */
	private ArrayList<MBDB.Record> photoFilesWeKnewAlready = new ArrayList<MBDB.Record>();
	/**
	 * May be null, in which case no path counts as already known.
	 */
	private HashRecordList hmbdb;
	
	
	/**
	 * Only this exact uppercase spelling triggers the Live Photo check below; ".mov" files are
	 * always added.
	 */
	private static final String MOV_OR_LIVE_EXTENSION = ".MOV";
	
	public CameraRecoverySummary(HashRecordList toIdentifyKnown) {
		super(new PhotoGallerySummary.PhotoFileNamer(new PhotoGallerySummary.CameraRollFileNamer()));
		hmbdb = toIdentifyKnown;
		isEnabled = true;
		myTitle = "Camera Roll Recovery";
	}

	public String getLoadingMessage() {
		return "Searching for photos/videos. This takes a while...Please be patient!";
	}
	
	public boolean hasPhotoValidation() {
		return false;
	}
	
	public String getImageName() {
		return "camera_red.png";
	}
	
	/**
	 * Throws BackupDeletedException if backupFolder is missing; otherwise returns isSorted, which
	 * is false only after an interruption.
	 */
	public boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback progressCallback) {
		if(!isSorted) {
			photoFiles.clear();
			MBDB toUse = null;
			MBDB mbdb = new MBDB();
			ManifestDB manifestDB = new ManifestDB();
						
			if(Thread.currentThread().isInterrupted()) { return false; }
			
			if(hmbdb != null) {
				for(MBDB.Record knownInMBDBRecord : hmbdb.getIterableDomainRecords("CameraRollDomain")) {
					photoFilesWeKnewAlready.add(knownInMBDBRecord);
				}
			}
			
			
			if(Thread.currentThread().isInterrupted()) { return false; }
			
			
			// toUse is still null here, so the choice rests on the folder layout: ManifestDB for
			// an iOS 10 style backup, otherwise MBDB; it is used only to create new records.
			if(toUse == null) {
				if(MBDB.hasiOS10FolderStructure(backupFolder, new File(backupFolder, "Snapshot"))) {
					toUse = manifestDB;
				} else {
					toUse = mbdb;
				}
			}
						
			// Initial progress max is 140-100+2 = 42: one step per roll 100..139 plus the populate
			// and find steps.
			final int ROLL_MAX = 140;
			int i = 100;
			
			if(Thread.currentThread().isInterrupted()) { return false; }
			if(progressCallback != null) {
				progressCallback.setMax(ROLL_MAX-100 + 2); // for populating and for finding
				progressCallback.incrementProgress(1);
				if(progressCallback instanceof TextProgressCallback) {
					((TextProgressCallback)progressCallback).setText("Populating known backup file set...");
				}
			}
			
			// Used as a set of base file names only, so a name matches wherever it sits under
			// backupFolder; the large capacity and 0.25 load factor presize it for very many
			// files.
			HashMap<String,String> filePathList = new HashMap<String,String>(1000000, 0.25f);
			
			if(!backupFolder.exists()) {
				throw new CrashReporter.BackupDeletedException(backupFolder.getAbsolutePath());
			}
			Iterator<File> allFiles = FileUtils.iterateFiles(backupFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			while(allFiles.hasNext()) {
				File aFileInBackup = allFiles.next();
				String name = aFileInBackup.getName();
				filePathList.put(name, name);
			}
			if(Thread.currentThread().isInterrupted()) { return false; }
			if(progressCallback != null) {
				progressCallback.incrementProgress(1);
			}
			
			
			boolean foundInPrevRun = false;
			// Always scans rolls 100..139, and past 139 only while the previous roll had a hit: a
			// hit in roll 139 scans 140, and if 140 is empty the loop ends with i = 141.
			while(i < ROLL_MAX || foundInPrevRun) {
				if(progressCallback != null) {
					if(progressCallback instanceof TextProgressCallback) {
						((TextProgressCallback)progressCallback).setText("Looking for possible camera roll images (roll " + i + "). This takes a while, please be patient!");
					}
				}
				foundInPrevRun = searchForPhotosInRoll(i, toUse, filePathList, backupFolder, keybag);
				i++;
				if(Thread.currentThread().isInterrupted()) { return false; }
				if(progressCallback != null) {
					progressCallback.incrementProgress(1);
				}
			}
			
			
			// Scans at least one more roll and stops at the first roll with no hit; the progress
			// max is rescaled to the rolls seen so far.
			while(true) {
				if(progressCallback != null) {
					progressCallback.setMax(i-100 + 2); // now we have a max that isn't just a shot in the dark
					if(progressCallback instanceof TextProgressCallback) {
						((TextProgressCallback)progressCallback).setText("Looking for possible camera roll images (roll " + i + "). This takes a while, please be patient!");
					}
				}
				if(!searchForPhotosInRoll(i, toUse, filePathList, backupFolder, keybag)) {
					break;
				}
				i++;
				if(Thread.currentThread().isInterrupted()) { return false; }
				if(progressCallback != null) {
					progressCallback.incrementProgress(1);
				}
			}
			if(Thread.currentThread().isInterrupted()) { return false; }
			isSorted = true;
			if(progressCallback != null) {
				progressCallback.resetProgress();
			}
		}
		return isSorted;
	}
	
	/**
	 * True when MBDB.findRecordIndexStartingAt finds this domain and path in the known records,
	 * searching from index 0.
	 */
	private boolean knowAlready(String domain, String path) {
		return (MBDB.findRecordIndexStartingAt(domain, path, 0, photoFilesWeKnewAlready) >= 0);
	}
	
	/**
	 * Returns true if any candidate path in this roll exists in fileList, even one already known
	 * or skipped as a Live Photo, so known files alone keep the caller scanning.
	 */
	protected boolean searchForPhotosInRoll(int rollfolder, MBDB mbdb, HashMap<String, String> fileList, File backupFolder, Keybag keybag) {
		final String domain = "CameraRollDomain";
		
		String[] extensions = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov", ".HEIC"};
		String[] stillExtensions = {".JPG", ".PNG", ".HEIC", ".jpg", ".png", ".heic"};
		
		String prefix = "Media/DCIM/" + rollfolder + "APPLE/";
		boolean foundAny = false;
		
		StringBuilder filename = new StringBuilder(40);
		filename.append(prefix);
		filename.append("IMG_");
		int prefixLength = filename.length();
		
		// Each roll covers 1000 numbers chosen by its last digit: roll 103 gives
		// IMG_3000..IMG_3999, roll 110 gives IMG_0000..IMG_0999.
		int rollFileStart = (rollfolder % 10 * 1000);
		int rollFileEnd = rollFileStart + 1000;
		
		for(int i = rollFileStart; i < rollFileEnd; i++) {
			// The builder is reused: trimming back to "Media/DCIM/<roll>APPLE/IMG_" before each
			// number, and to the number before each extension, avoids rebuilding the prefix.
			filename.delete(prefixLength, filename.length());
			filename.append(String.format("%04d", i));
			int allButExtension = filename.length();
			
			for(int j = 0; j < extensions.length; j++) {
				if(Thread.currentThread().isInterrupted()) { return foundAny; }
				String extension = extensions[j];
				
				filename.delete(allButExtension, filename.length());
				filename.append(extension);
				MBDB.Record newRecord;
				
				String filenameString = filename.toString();
				
				// Existence is tested by the derived backup name against the base names in
				// fileList, not by the plain path.
				String rawName = MBDB.Record.getBackupLocation(domain, filenameString);
				if(fileList.containsKey(rawName)) {
					if(knowAlready(domain, filename.toString())) {
						foundAny = true;
					} else {
						
						// an IMG_####.MOV may be the video half of a Live Photo;
						// skip it when a still image with the same number is already known
						if(extension.equals(MOV_OR_LIVE_EXTENSION)) {
							boolean found = false;
							for(String stillExt : stillExtensions) {
								// The still list also has ".heic", which is not in extensions, so
								// a known lowercase HEIC still suppresses its video.
								String test = String.format("%sIMG_%04d%s", prefix, i, stillExt);
								if(knowAlready(domain, test)) {
									found = true;
									break;
								}
							}
							if(found) {
								foundAny = true;
								continue;
							}
						}
						foundAny = true;
						
						// Records whose MIME type does not validate with the keybag are only
						// counted in mimeFailureCount, not added.
						newRecord = mbdb.newRecord(domain, filenameString);
						if(newRecord.hasValidMimeTypeWithBackupFolder(keybag, backupFolder)) {
							photoFiles.add(newRecord);
						} else {
							mimeFailureCount++;
						}
					}
				}
			}
		}
		return foundAny;
	}
}
