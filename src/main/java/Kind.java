/**
 * Holds the product this process runs as. The product is chosen at start-up with the system
 * property {@code kind}, a {@link SoftwareKind} name (for example {@code -Dkind=SCAVENGER}).
 * Without the property, or with an unknown name, it is TEXTMESSAGE.
 */
public class Kind {

	/**
	 * The constant names are the accepted property values, matched after trimming and
	 * upper-casing.
	 */
	public static enum SoftwareKind {
		TEXTMESSAGE, TMATTACH, VOICEMAIL, SCAVENGER, ADDRESSBOOK, WHATSAPP, PLTOOL, ICLOUD, SCREEN,
		REPAIR, CLEANER, ACTIVITY, REFRESH, MESSENGER, INSTAGRAM, TWITTER, TIKTOK, BATTERY
	}

	private static final SoftwareKind DEFAULT_KIND = SoftwareKind.TEXTMESSAGE;

	/**
	 * Evaluated once, when the class is initialised; the field is public and not final, so other
	 * code can still assign it.
	 */
	public static Kind.SoftwareKind softwareKind = kindFromProperty(System.getProperty("kind"));

	private static SoftwareKind kindFromProperty(String value) {
		if (value == null || value.trim().isEmpty()) {
			return DEFAULT_KIND;
		}
		try {
			// Locale.ROOT keeps upper-casing independent of the default locale, where for example
			// Turkish rules would turn "i" into a dotted capital and miss the constant.
			return SoftwareKind.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
		} catch (IllegalArgumentException e) {
			System.err.println("Unknown kind \"" + value + "\", using " + DEFAULT_KIND);
			return DEFAULT_KIND;
		}
	}
}
