/*
 * STAND-IN: this project holds none of the code of the direct-message export for Twitter, so this window only
 * shows one local page (res/twitter.html) naming the product. It exists so that CleanerMain can start
 * the TWITTER (Twit-DM Export) product.
 */
import org.eclipse.swt.widgets.Display;

public class TwitterMessages extends BrowserUI
{
	public TwitterMessages(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/twitter.html");
	}
}
