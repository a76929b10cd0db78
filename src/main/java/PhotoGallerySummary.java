import java.io.File;

/**
 * Photo summary base: collects photoFiles for the gallery, validates them (MIME check, which can
 * be skipped) and saves them through a file namer.
 */
public class PhotoGallerySummary extends ScavengerPhotoSummary {

	/**
	 * Names saved camera-roll files.
	 */
	public static class CameraRollFileNamer {
		public CameraRollFileNamer() {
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

	public PhotoGallerySummary(PhotoFileNamer namer) {
		this.namer = namer;
	}

	public String getTitle() {
		return myTitle;
	}

	public String getImageName() {
		throw new UnsupportedOperationException("PhotoGallerySummary.getImageName : not yet implemented");
	}

	public boolean hasPhotoValidation() {
		return true;
	}

	public void skipContentsScan() {
		throw new UnsupportedOperationException("PhotoGallerySummary.skipContentsScan : not yet implemented");
	}

	public boolean filterSortAndPrepare(Keybag k, File backupFolder, ProgressCallback pcb) {
		throw new UnsupportedOperationException("PhotoGallerySummary.filterSortAndPrepare : not yet implemented");
	}

	public org.apache.commons.lang3.tuple.Pair[] getInfoLabels() {
		throw new UnsupportedOperationException("PhotoGallerySummary.getInfoLabels : not yet implemented");
	}

	public boolean doCustomSave(String dest, Keybag k, boolean isTrial, File backupFolder, String udid,
			int[] selectedIndices, ProgressCallback pcb) {
		throw new UnsupportedOperationException("PhotoGallerySummary.doCustomSave : not yet implemented");
	}

	public String getDefaultSaveName() {
		throw new UnsupportedOperationException("PhotoGallerySummary.getDefaultSaveName : not yet implemented");
	}
}
