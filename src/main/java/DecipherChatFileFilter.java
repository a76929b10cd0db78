import java.io.File;

/**
 * The WHATSAPP backup filter. It records the backups like ScavengerFileFilter (which it must
 * extend, see ScavengerUI.updateWithDeviceInfo) and, for an opened backup, builds the
 * conversation and call-history rows.
 */
public class DecipherChatFileFilter extends ScavengerFileFilter {

	/**
	 * The device owner's chat display name and JID (such as 15551234567@s.whatsapp.net).
	 */
	public static class SelfInfo {
		public String name;
		public String id;

		public SelfInfo(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	public DecipherChatFileFilter() {
		super();
	}

	/**
	 * Reads the device owner's chat display name and JID from the app's files in domain.
	 */
	public static SelfInfo getSelfInfo(HashRecordList hmbdbOrNull, String domain, File backupFolder, Keybag keybag) {
		throw new UnsupportedOperationException("DecipherChatFileFilter.getSelfInfo : not yet implemented");
	}
}
