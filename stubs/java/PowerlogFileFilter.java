/**
 * STAND-IN: the PLTOOL backup filter. This project does not hold the PLTOOL product's code, so
 * this records the backups exactly as the SCAVENGER filter does, for BatteryUI to list.
 */
public class PowerlogFileFilter extends ScavengerFileFilter {

	public PowerlogFileFilter() {
		super();
	}
}
