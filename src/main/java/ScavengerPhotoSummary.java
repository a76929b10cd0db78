/*
 * Declares what a gallery summary must provide. filterSortAndPrepare runs on a worker thread and
 * fills the public photoFiles list, which the gallery then shows in list order at preferredSize
 * when that is positive. getInfoLabels supplies the text and link rows. When hasPhotoValidation
 * returns true, a button calls skipContentsScan to end the content check early. doCustomSave then
 * writes out the chosen items.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A summary shown in the photo gallery of ScavengerUI.
 */
public abstract class ScavengerPhotoSummary extends ScavengerSummary {

	/**
	 * When > 0, the gallery item size.
	 */
	public int preferredSize = 0;

	/**
	 * The gallery items, in order.
	 */
	public List<MBDB.Record> photoFiles = new ArrayList<MBDB.Record>();

	/**
	 * Fills photoFiles. Returns false when interrupted or incomplete. Worker thread.
	 */
	public abstract boolean filterSortAndPrepare(Keybag k, File backupFolder, ProgressCallback pcb);

	/**
	 * Left = label text; right = a URL String for a link button, or null for a plain label.
	 */
	public abstract org.apache.commons.lang3.tuple.Pair[] getInfoLabels();

	/**
	 * true adds a "Skip Photo Validation" button.
	 */
	public abstract boolean hasPhotoValidation();

	/**
	 * Stops the content (MIME) validation; the items found so far are used.
	 */
	public abstract void skipContentsScan();

	/**
	 * Saves the selected photos (all of them for an empty selection) to dest.
	 */
	public abstract boolean doCustomSave(String dest, Keybag k, boolean isTrial, File backupFolder, String udid,
			int[] selectedIndices, ProgressCallback pcb);

	public abstract String getDefaultSaveName();
}
