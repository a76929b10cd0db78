/*
 * STAND-IN: this project holds none of the code of the Screen Time viewer, so this window only
 * shows one local page (res/screentime.html) naming the product. It exists so that CleanerMain can start
 * the SCREEN (Screen Time) product.
 */
import org.eclipse.swt.widgets.Display;

public class ScreenTime extends BrowserUI
{
	public ScreenTime(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/screentime.html");
	}
}
