import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.widgets.Display;

/**
 * The REPAIR main window. It rebuilds a damaged backup into a new folder (MBDB, CopyCache,
 * RepairUtil, ManifestDBReconstruct) and keeps a repair log next to the new backup.
 */
public class CleanerBrowser extends BrowserUI
{
	/** Debug switch: when set, a corrupt Manifest.db is copied to the app folder (MBDB). */
	static boolean PRODUCE_DEC_MANIFEST = false;

	public CleanerBrowser(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/repair.html");
	}

	/**
	 * Appends one time-stamped line to the repair log. A null log is ignored.
	 */
	static void writeRepairLog(PrintStream log, String line)
	{
		if(log == null)
			return;
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		log.println(stamp + " " + line);
		log.flush();
	}
}
