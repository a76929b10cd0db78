import org.eclipse.swt.widgets.Display;

/**
 * STAND-IN: the PLTOOL main window. The real window shows battery readings from a USB-connected
 * device (DeviceBattery, native library decipherdevice), which these machines do not have and
 * whose code this project does not hold, so this is a plain Splitter window that lists the
 * backups it is given through updateWithDeviceInfo.
 */
public class BatteryUI extends Splitter {

	public BatteryUI(Display parent) {
		super(parent);
	}
}
