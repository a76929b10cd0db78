/*
 * Builds encrypted backup folders on disk for tests and answers the password dialog for them.
 * keybag derives a passcode key from the password and wraps four random class keys with it. build
 * uses those class keys to wrap a fresh key for each file and one for Manifest.db. It writes each
 * file encrypted under its hashed name and stores the keybag and the wrapped manifest key in
 * Manifest.plist. answerPrompts runs on its own thread and clicks through each password dialog
 * while the code under test waits.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Builds encrypted iOS backups by the published format (keybag TLV records, PBKDF2, RFC 3394 key
 * wrap, AES-256-CBC files), with its own JDK crypto, and answers the Swing password prompt.
 */
public class EncryptedBackups {
	/**
	 * One shared source for every key, salt, UUID and payload.
	 */
	static final SecureRandom RND = new SecureRandom();
	/**
	 * Both are indexes into the classKeys array that keybag fills for classes 1 to 4.
	 */
	static final int FILE_CLASS = ManifestBackups.PROTECTION_CLASS, MANIFEST_CLASS = 4;

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		return b;
	}

	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		// AESWrap is the RFC 3394 key wrap: a 32-byte key becomes 40 bytes, and the extra 8 carry
		// the check that unwrapping verifies.
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is all zero bytes. PKCS5 padding rounds up to the next whole block, so 12 bytes
		// encrypt to 16 and 5000 to 5008.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(plain);
	}

	static void tlv(ByteArrayOutputStream out, String tag, byte[] value) {
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		// The length is 4 bytes big-endian (ByteBuffer's default order), so tlv(out, "ITER",
		// int4(5)) adds 12 bytes.
		out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
		out.writeBytes(value);
	}

	static byte[] int4(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/** A wrapped key blob: 4-byte little-endian class, then the 40-byte wrapped key. */
	static byte[] keyBlob(int cls, byte[] classKey, byte[] key) throws Exception {
		// 4 + 40 = 44 bytes; unlike the TLV lengths, the class is little-endian.
		return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(cls).put(wrap(classKey, key)).array();
	}

	/** A backup keybag; classKeys[c] receives the key of class c (1..4). iOS 10.2+ adds DPSL/DPIC. */
	static byte[] keybag(String password, boolean ios102, byte[][] classKeys) throws Exception {
		// salt feeds the SHA-1 round and dpsl the SHA-256 round. Both are written into the keybag
		// so a reader can repeat the derivation.
		byte[] salt = random(20), dpsl = random(20);
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		if (ios102) {
			// The SHA-256 round's 32-byte output replaces the password bytes as input to the
			// second round.
			pw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), dpsl, 7, 256)).getEncoded();
		}
		// the second round runs on binary bytes, which PBEKeySpec cannot take
		byte[] passcodeKey = Keybag.pbkdf2("HmacSHA1", pw, salt, 5, 32);
		ByteArrayOutputStream kb = new ByteArrayOutputStream();
		// The ITER and DPIC records below match the 5 and 7 rounds used above, which is what lets
		// a reader derive the same passcode key.
		tlv(kb, "VERS", int4(ios102 ? 4 : 3));
		tlv(kb, "TYPE", int4(1));
		tlv(kb, "UUID", random(16));
		tlv(kb, "HMCK", random(40));
		tlv(kb, "WRAP", int4(0));
		tlv(kb, "SALT", salt);
		tlv(kb, "ITER", int4(5));
		if (ios102) {
			tlv(kb, "DPWT", int4(1));
			tlv(kb, "DPIC", int4(7));
			tlv(kb, "DPSL", dpsl);
		}
		// Each class block starts with its own UUID. classKeys needs room for index 4, and index 0
		// stays unused.
		for (int cls = 1; cls <= 4; cls++) {
			classKeys[cls] = random(32);
			tlv(kb, "UUID", random(16));
			tlv(kb, "CLAS", int4(cls));
			tlv(kb, "WRAP", int4(2));
			tlv(kb, "KTYP", int4(0));
			// Because every class key is wrapped with the passcode key, a wrong password makes the
			// unwrap check fail.
			tlv(kb, "WPKY", wrap(passcodeKey, classKeys[cls]));
		}
		return kb.toByteArray();
	}

	/** An encrypted iOS 14 backup: encrypted Manifest.db and files in hashed subfolders. */
	public static File build(File dir, String udid, String password, Map<String[], byte[]> files) throws Exception {
		dir.mkdirs();
		TestBackups.writeInfoPlists(dir, udid, "Locked Phone", "14.2");
		byte[][] classKeys = new byte[5][];
		byte[] keybag = keybag(password, true, classKeys);
		File plainDb = File.createTempFile("plainManifest", ".db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + plainDb)) {
			// Each map key is {domain, relativePath}. The file ID comes from those two and names
			// the stored file, inside a folder named by its first two characters.
			c.createStatement().execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, 1, ?)");
			for (Map.Entry<String[], byte[]> e : files.entrySet()) {
				String sha = MBDB.Record.getBackupLocation(e.getKey()[0], e.getKey()[1]);
				// A fresh key per file, kept only inside the wrapped key blob of its Files row.
				byte[] fileKey = random(32);
				FileUtils.writeByteArrayToFile(new File(dir, sha.substring(0, 2) + "/" + sha), encrypt(fileKey, e.getValue()));
				ps.setString(1, sha);
				ps.setString(2, e.getKey()[0]);
				ps.setString(3, e.getKey()[1]);
				// 0100644 is an octal Unix mode: a regular file with rw-r--r--.
				ps.setBytes(4, ManifestBackups.mbFile(e.getKey()[1], e.getValue().length, 0100644, new Date(0), keyBlob(FILE_CLASS, classKeys[FILE_CLASS], fileKey)));
				ps.executeUpdate();
			}
		}
		byte[] manifestKey = random(32);
		// The plain database is read only after the try block has closed the connection, so all
		// its writes are on disk.
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.db"), encrypt(manifestKey, FileUtils.readFileToByteArray(plainDb)));
		plainDb.delete();
		File plist = new File(dir, "Manifest.plist");
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(plist);
		manifest.put("IsEncrypted", true);
		manifest.put("BackupKeyBag", new NSData(keybag));
		manifest.put("ManifestKey", new NSData(keyBlob(MANIFEST_CLASS, classKeys[MANIFEST_CLASS], manifestKey)));
		PropertyListParser.saveAsBinary(manifest, plist);
		return dir;
	}

	/**
	 * Answers the next "Backup Password" prompts in turn, as a person would: types the password
	 * and presses OK, or presses Cancel for null. Returns the texts each prompt showed.
	 */
	public static List<String> answerPrompts(final String... answers) {
		// Filled from the background thread while the caller's code runs, hence the synchronized
		// list.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(() -> {
			try {
				for (final String answer : answers) {
					JDialog d = null;
					// Polls every 50 ms, for up to a minute, for a showing dialog with this exact
					// title. If none appears, the thread ends and the remaining answers go unused.
					for (long end = System.currentTimeMillis() + 60000; d == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing() && "Backup Password".equals(((JDialog) w).getTitle())) {
								d = (JDialog) w;
							}
						}
					}
					if (d == null) {
						return;
					}
					final JDialog dialog = d;
					// The Swing components are read and clicked on the event thread; invokeAndWait
					// holds this thread until the click is done.
					SwingUtilities.invokeAndWait(() -> {
						StringBuilder text = new StringBuilder();
						// Because labels is given, every JLabel is collected and never returned,
						// so this walks the whole dialog and only gathers text.
						find(dialog, JLabel.class, null, text);
						seen.add(text.toString());
						if (answer != null) {
							find(dialog, JPasswordField.class, null, null).setText(answer);
						}
						find(dialog, AbstractButton.class, answer == null ? "Cancel" : "OK", null).doClick();
					});
					// Waiting for the dialog to hide keeps the next pass from answering the same
					// dialog twice.
					while (dialog.isShowing()) {
						Thread.sleep(20);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if a prompt never comes.
		t.setDaemon(true);
		t.start();
		return seen;
	}

	/** The first component of the type (with the button text); collects label texts into labels. */
	static <T extends Component> T find(Container c, Class<T> type, String text, StringBuilder labels) {
		for (Component child : c.getComponents()) {
			// When labels is non-null, JLabels are only collected, never matched. A non-null text
			// assumes a button type, since the child is cast to AbstractButton.
			if (child instanceof JLabel && labels != null) {
				labels.append(((JLabel) child).getText()).append('\n');
			} else if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			// The search is depth-first, so a match inside a child container is returned before
			// later siblings are checked.
			if (child instanceof Container) {
				T found = find((Container) child, type, text, labels);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
