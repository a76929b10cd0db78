/*
 * Contract for a main window: it exposes its Shell, receives the PDB and device filter on a worker
 * thread, refreshes on the UI thread, and shows itself and its preferences.
 */
import org.eclipse.swt.widgets.Shell;

/**
 * A main window hosted by Main.
 */
public interface SplitterI {
	Shell getShell();

	/** Called on the start-up worker thread. */
	void updateWithPDB(PDB pdb);

	/** Called on the start-up worker thread. */
	void updateWithDeviceInfo(BackupFileFilter f);

	/** Called on the UI thread. */
	void refreshAllFromPDB() throws Exception;

	void show();

	/** Shows the preferences UI; returns whether it did. */
	boolean triggerPreferences();
}
