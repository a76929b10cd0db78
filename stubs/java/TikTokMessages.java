/*
 * STAND-IN: this project holds none of the code of the chat export for TikTok, so this window only
 * shows one local page (res/tiktok.html) naming the product. It exists so that CleanerMain can start
 * the TIKTOK (TIK Export) product.
 */
import org.eclipse.swt.widgets.Display;

public class TikTokMessages extends BrowserUI
{
	public TikTokMessages(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/tiktok.html");
	}
}
