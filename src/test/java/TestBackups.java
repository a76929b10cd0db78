/*
 * Prepares the environment and fixture backups for the tests. The static block runs once, on first
 * use of the class, and writes a redirect file under LOCALAPPDATA naming target/test-appdir,
 * empties that directory and sets the proxy preference to a closed port, so tests write to neither
 * the real app directory nor the network. files() turns flat triples into an ordered map,
 * mbdbBackup() writes each entry as a blob plus a Manifest.mbdb record, and writeInfoPlists() adds
 * the device description beside them.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Builds small backups for the tests, and points the app directory at target/ before PDB loads
 * (the surefire configuration sets LOCALAPPDATA).
 */
public class TestBackups {
	/**
	 * Absolute, so the path written into the redirect file does not depend on the working
	 * directory of later readers.
	 */
	public static final File APP_DIR = new File("target/test-appdir").getAbsoluteFile();

	static {
		try {
			// If LOCALAPPDATA is unset, getenv returns null and the File is resolved from the
			// child path alone, relative to the working directory.
			File redirect = new File(System.getenv("LOCALAPPDATA"), "Decipher Media/com.decipher-media.appdir.txt");
			FileUtils.writeStringToFile(redirect, APP_DIR.getPath(), StandardCharsets.UTF_8);
			// each run starts with an empty app directory
			FileUtils.deleteDirectory(APP_DIR);
			APP_DIR.mkdirs();
		} catch (IOException e) {
			// A failure here fails class initialization, so every test that touches the class
			// errors out.
			throw new RuntimeException(e);
		}
		noNetwork();
	}

	/** Http (update checks, link previews) goes through the proxy setting, pointed at a closed port here. */
	public static void noNetwork() {
		Preferences.setPreferenceItem("proxyHost", "127.0.0.1");
		Preferences.setPreferenceItem("proxyPort", "9");
		// The two preferences take effect only once this applies them to the running JVM.
		Registration.setupProxyFromPreferences();
	}

	/** Files of a backup, in order: {domain, path} → contents. */
	public static Map<String[], byte[]> files(Object... domainPathContents) {
		// LinkedHashMap keeps insertion order, which mbdbBackup uses as record order; String[]
		// keys compare by identity, so two equal domain/path pairs are both kept.
		Map<String[], byte[]> m = new LinkedHashMap<String[], byte[]>();
		// Arguments come in threes, e.g. files("HomeDomain", "a.txt", "hi") gives one entry
		// holding the UTF-8 bytes of "hi"; a count that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException, and a content that is neither byte[] nor String throws
		// ClassCastException.
		for (int i = 0; i < domainPathContents.length; i += 3) {
			Object c = domainPathContents[i + 2];
			m.put(new String[] {(String) domainPathContents[i], (String) domainPathContents[i + 1]},
					c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
		}
		return m;
	}

	/** A plain (unencrypted) iOS 9 style backup: Info.plist, Manifest.plist, Manifest.mbdb and the blobs. */
	public static File mbdbBackup(File dir, String udid, String deviceName, Map<String[], byte[]> files) throws IOException {
		dir.mkdirs();
		// With "9.3.5" writeInfoPlists sets the manifest Version to 9.1.
		writeInfoPlists(dir, udid, deviceName, "9.3.5");
		ByteArrayOutputStream mbdb = new ByteArrayOutputStream();
		mbdb.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
		// One timestamp in whole seconds is written into all three time fields of every record.
		long t = System.currentTimeMillis() / 1000;
		for (Map.Entry<String[], byte[]> e : files.entrySet()) {
			String domain = e.getKey()[0], path = e.getKey()[1];
			// Each string is written as its UTF-8 byte length in 16 bits followed by the bytes, so
			// a two-byte character counts as two.
			for (String s : new String[] {domain, path}) {
				byte[] b = s.getBytes(StandardCharsets.UTF_8);
				MBDB.writeu16(mbdb, b.length);
				mbdb.write(b);
			}
			for (int i = 0; i < 3; i++) {
				MBDB.writeu16(mbdb, 0xFFFF);
			}
			MBDB.writeu16(mbdb, 0100644);
			MBDB.writeu64(mbdb, BigInteger.ONE);
			MBDB.writeu32(mbdb, 501);
			MBDB.writeu32(mbdb, 501);
			MBDB.writeu32(mbdb, t);
			MBDB.writeu32(mbdb, t);
			MBDB.writeu32(mbdb, t);
			// The size field is the blob length, e.g. 10 for a 10-byte content.
			MBDB.writeu64(mbdb, BigInteger.valueOf(e.getValue().length));
			MBDB.writeu8(mbdb, (short) 0);
			MBDB.writeu8(mbdb, (short) 0);
			// The blob goes to the path MBDB.Record.getBackupLocation gives for this domain and
			// path, the same place TextMessageTest.blob reads back.
			FileUtils.writeByteArrayToFile(new File(dir, MBDB.Record.getBackupLocation(domain, path)), e.getValue());
		}
		// The database file is written only after every record is in the buffer.
		FileUtils.writeByteArrayToFile(new File(dir, MBDB.MBDB_FILENAME), mbdb.toByteArray());
		return dir;
	}

	public static void writeInfoPlists(File dir, String udid, String deviceName, String iosVersion) throws IOException {
		NSDictionary info = new NSDictionary();
		info.put("Device Name", deviceName);
		info.put("Display Name", deviceName);
		info.put("Product Version", iosVersion);
		info.put("Product Type", "iPhone8,1");
		info.put("Unique Identifier", udid);
		info.put("Phone Number", "+1 555 0100");
		info.put("Last Backup Date", new Date());
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", false);
		// A version starting with "1" gets manifest Version 10.0 and anything else 9.1, so "9.3.5"
		// gives 9.1.
		manifest.put("Version", iosVersion.startsWith("1") ? "10.0" : "9.1");
		manifest.put("Date", new Date());
		NSDictionary lockdown = new NSDictionary();
		lockdown.put("UniqueDeviceID", udid);
		lockdown.put("DeviceName", deviceName);
		lockdown.put("ProductVersion", iosVersion);
		lockdown.put("ProductType", "iPhone8,1");
		manifest.put("Lockdown", lockdown);
		// Info.plist is saved as XML and Manifest.plist as binary, both through dd-plist.
		PropertyListParser.saveAsBinary(manifest, new File(dir, "Manifest.plist"));
	}
}
