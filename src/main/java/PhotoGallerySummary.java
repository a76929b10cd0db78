/*
 * Turns a list of candidate backup records into a gallery of photos and videos and saves chosen
 * ones to a folder. filterSortAndPrepare copies the candidates, orders them by path and keeps in
 * the inherited photoFiles those that pass the MIME check, counting the rest for getInfoLabels.
 * doCustomSave picks from photoFiles by index, so it relies on a finished preparation and on that
 * same path order. PhotoFileNamer wraps CameraRollFileNamer and may replace the name with a
 * timestamp taken from the record, and doCustomSave adds a number when a name is already taken. If
 * the calling thread is interrupted, either loop stops early and returns false.
 */
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Photo summary base: collects photoFiles for the gallery, validates them (MIME check, which can
 * be skipped) and saves them through a file namer.
 */
public class PhotoGallerySummary extends ScavengerPhotoSummary {

	/**
	 * Names saved camera-roll files by their original name (IMG_0001.JPG).
	 */
	public static class CameraRollFileNamer {
		public CameraRollFileNamer() {
		}

		/**
		 * Takes the last path segment of the record path; a null path, or one that ends in a
		 * separator, gives no usable name, so "photo" is used instead.
		 */
		public String getName(MBDB.Record r) {
			String name = FilenameUtils.getName(r.path);
			return name == null || name.length() == 0 ? "photo" : name;
		}
	}

	/**
	 * Produces the saved file name of a record: date based when the preference bbPhotoDates is
	 * true, otherwise the inner namer's name.
	 */
	public static class PhotoFileNamer {
		private CameraRollFileNamer inner;

		public PhotoFileNamer(CameraRollFileNamer inner) {
			this.inner = inner;
		}

		public String getName(MBDB.Record r) {
			String name = inner.getName(r);
			if (!Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {
				return name;
			}
			// Birth time is preferred; a birth of zero or below falls back to the status change
			// time, and both are seconds since the epoch.
			long seconds = r.getBirth() > 0 ? r.getBirth() : r.statusChangeTime;
			// When neither time is known, the plain name is kept even though date names are
			// switched on.
			if (seconds <= 0) {
				return name;
			}
			// The extension is taken from the inner name so the date name keeps the file type:
			// IMG_0001.JPG becomes a name of the form yyyy-MM-dd-HHmmss.JPG, and a name without an
			// extension becomes the bare date.
			String extension = FilenameUtils.getExtension(name);
			// Seconds are scaled to milliseconds for Date and formatted in the JVM's default time
			// zone; two shots taken in the same second get the same name, and doCustomSave then
			// numbers the second one.
			String date = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date(seconds * 1000L));
			return extension.length() == 0 ? date : date + "." + extension;
		}
	}

	private PhotoFileNamer namer;

	protected String myTitle;

	/**
	 * "Prepared": once true, filterSortAndPrepare reuses the cached photoFiles.
	 */
	protected boolean isSorted = false;

	/**
	 * Files that failed the MIME check.
	 */
	protected int mimeFailureCount = 0;

	/**
	 * The records filterSortAndPrepare validates into photoFiles.
	 */
	private List<MBDB.Record> candidates;

	/**
	 * Set by skipContentsScan; volatile so that a change made on another thread is seen by the
	 * loop in filterSortAndPrepare and applies to the records not yet checked.
	 */
	private volatile boolean skipValidation = false;

	public PhotoGallerySummary(PhotoFileNamer namer) {
		this.namer = namer;
	}

	/**
	 * Sets the inherited isEnabled flag to true; a caller may still turn it off afterwards, as
	 * makeSummaries does when the manifest is missing.
	 */
	public PhotoGallerySummary(PhotoFileNamer namer, String title, List<MBDB.Record> candidates) {
		this(namer);
		this.myTitle = title;
		this.candidates = candidates;
		this.isEnabled = true;
	}

	public String getTitle() {
		return myTitle;
	}

	public String getImageName() {
		return "camera.png";
	}

	public String getLoadingTitle() {
		return "Loading Photos";
	}

	public String getLoadingMessage() {
		return "Finding and checking the photos and videos...";
	}

	public String getSavingMessage() {
		return "Saving photos and videos...";
	}

	public boolean hasPhotoValidation() {
		return true;
	}

	/**
	 * Has an effect only on a later or still running preparation: once isSorted is true, the
	 * cached list is kept whether it was validated or not.
	 */
	public void skipContentsScan() {
		skipValidation = true;
	}

	public boolean filterSortAndPrepare(Keybag k, File backupFolder, ProgressCallback pcb) {
		// Nothing here resets isSorted, so the keybag and folder passed to the first complete call
		// decide the list for every later call.
		if (isSorted) {
			return true;
		}
		// An earlier interrupted run may have left partial results, so both the list and the
		// failure count are reset before starting over.
		photoFiles.clear();
		mimeFailureCount = 0;
		// A copy is sorted so that the caller's candidate list keeps its own order.
		ArrayList<MBDB.Record> sorted = new ArrayList<MBDB.Record>();
		if (candidates != null) {
			sorted.addAll(candidates);
		}
		Collections.sort(sorted, new Comparator<MBDB.Record>() {
			public int compare(MBDB.Record a, MBDB.Record b) {
				// String.valueOf turns a null path into "null", so compare never meets null; the
				// order is case-sensitive, e.g. "Media/DCIM/100APPLE/IMG_0002.JPG" sorts before
				// "Media/DCIM/100APPLE/img_0001.jpg".
				return String.valueOf(a.path).compareTo(String.valueOf(b.path));
			}
		});
		if (pcb != null) {
			pcb.setMax(sorted.size());
		}
		for (MBDB.Record r : sorted) {
			// An interrupt returns false with isSorted still false, so the partial photoFiles is
			// rebuilt on the next call.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// With skipValidation set every record is kept; otherwise rejected records are only
			// counted, for the label in getInfoLabels.
			if (skipValidation || r.hasValidMimeTypeWithBackupFolder(k, backupFolder)) {
				photoFiles.add(r);
			} else {
				mimeFailureCount++;
			}
			if (pcb != null) {
				pcb.incrementProgress(1);
			}
		}
		isSorted = true;
		return true;
	}

	/**
	 * Uses the commons-lang3 Pair, not the project's own, and the right side is always null. With
	 * 40 kept and 3 rejected it returns two labels: "40 photos and videos" and the left-out line
	 * with 3.
	 */
	public org.apache.commons.lang3.tuple.Pair[] getInfoLabels() {
		ArrayList<org.apache.commons.lang3.tuple.Pair> labels = new ArrayList<org.apache.commons.lang3.tuple.Pair>();
		labels.add(org.apache.commons.lang3.tuple.Pair.of(photoFiles.size() + " photos and videos", null));
		if (mimeFailureCount > 0) {
			labels.add(org.apache.commons.lang3.tuple.Pair.of(
					mimeFailureCount + " files were left out because they are not readable photos or videos", null));
		}
		return labels.toArray(new org.apache.commons.lang3.tuple.Pair[labels.size()]);
	}

	/**
	 * Saves the selected photos (all for an empty selection) into the folder dest, named by the
	 * namer; a taken name gets " (2)", " (3)"... Returns false when interrupted.
	 */
	public boolean doCustomSave(String dest, Keybag k, boolean isTrial, File backupFolder, String udid,
			int[] selectedIndices, ProgressCallback pcb) {
		File folder = new File(dest);
		folder.mkdirs();
		ArrayList<MBDB.Record> toSave = new ArrayList<MBDB.Record>();
		// A null or empty selection saves everything; indices outside photoFiles are skipped
		// without notice, and a repeated index saves that photo twice under two names.
		if (selectedIndices == null || selectedIndices.length == 0) {
			toSave.addAll(photoFiles);
		} else {
			for (int index : selectedIndices) {
				if (index >= 0 && index < photoFiles.size()) {
					toSave.add(photoFiles.get(index));
				}
			}
		}
		if (pcb != null) {
			pcb.setMax(toSave.size());
		}
		// Names handed out in this run, stored in lower case so that names differing only in case
		// count as taken.
		HashSet<String> used = new HashSet<String>();
		for (MBDB.Record r : toSave) {
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// A record whose data file is not found in the backup is skipped, but it still counts
			// for progress.
			File real = Util.findRecordInBackup(backupFolder, r);
			if (real != null) {
				String name = namer.getName(r);
				String base = FilenameUtils.getBaseName(name);
				String extension = FilenameUtils.getExtension(name);
				File out = new File(folder, name);
				// Tries the namer's name first, then "base (2)", "base (3)" and so on, until a
				// name is both new to this run and absent on disk. For example, with IMG_0001.JPG
				// already in the folder, the file is saved as IMG_0001 (2).JPG. used.add runs
				// first, so a name is marked as used even when the disk check then rejects it.
				for (int i = 2; !used.add(out.getName().toLowerCase()) || out.exists(); i++) {
					out = new File(folder, base + " (" + i + ")" + (extension.length() > 0 ? "." + extension : ""));
				}
				// A failed decrypt is printed and the loop goes on; the method still returns true.
				try {
					EncryptionReader.decryptFile(real, r, k, out);
				} catch (Exception e) {
					System.out.println("Could not save " + r.path + ": " + e);
				}
			}
			if (pcb != null) {
				pcb.incrementProgress(1);
			}
		}
		return true;
	}

	/**
	 * Falls back to "Photos" when there is no title, then has Splitter make the text fit for a
	 * file name.
	 */
	public String getDefaultSaveName() {
		return Splitter.sanitizeForFileName(myTitle == null ? "Photos" : myTitle);
	}
}
