/*
 * Turns the keybag blob and a backup password into AES class keys, then uses those keys for
 * per-file work. Each constructor parses the tag-length-value records into top-level attributes
 * and per-class wrapped keys, derives or accepts the passcode key, and calls unlock. unlock
 * unwraps every passcode-wrapped class key; a wrong key fails the unwrap integrity check and
 * becomes InvalidPasswordException. Afterwards unwrapKeyForClass and AESWrap convert per-file keys
 * between wrapped and raw form, and the static AESDecrypt and AESEncrypt stream file contents with
 * AES-CBC. The maps are filled only during construction.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.dd.plist.NSData;

/**
 * The iOS backup keybag: parses the BackupKeyBag TLV blob from Manifest.plist, derives the
 * passcode key from the backup password, unwraps the per-class keys, and provides the AES file
 * primitives. Built on worker threads, then shared read-only.
 */
public class Keybag {

	// a class key wrapped with the passcode key
	private static final int WRAP_PASSCODE = 2;

	// top-level records (SALT, ITER, DPSL, DPIC, ...), the first UUID and WRAP
	private final Map<String, byte[]> attrs = new HashMap<String, byte[]>();
	// protection class -> unwrapped class key
	private final Map<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();
	// protection class -> its CLAS/WRAP/KTYP/WPKY records
	private final Map<Integer, Map<String, byte[]>> wrappedClassKeys = new HashMap<Integer, Map<String, byte[]>>();
	/**
	 * Set by either constructor before unlock; it is 32 bytes when derived from a password.
	 */
	private byte[] derivedKey;

	/**
	 * Derives the passcode key from the password and unwraps the class keys. Throws on a wrong
	 * password.
	 */
	public Keybag(NSData backupKeyBag, String password) throws InvalidPasswordException {
		parse(backupKeyBag.bytes());
		// The password is encoded as UTF-8, so the same password in another encoding would give a
		// different key.
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		try {
			// iOS 10.2 and later first run PBKDF2-SHA256 with DPSL/DPIC
			if (attrs.containsKey("DPSL") && attrs.containsKey("DPIC")) {
				// The 32-byte output, not the typed password, becomes the password of the SHA-1
				// round below.
				pw = pbkdf2("HmacSHA256", pw, attrs.get("DPSL"), toInt(attrs.get("DPIC")), 32);
			}
			// The 32-byte result is the AES-256 key-encryption key for the class keys.
			derivedKey = pbkdf2("HmacSHA1", pw, attrs.get("SALT"), toInt(attrs.get("ITER")), 32);
		} catch (GeneralSecurityException e) {
			// Reached only on a provider problem, such as a missing HMAC algorithm; a wrong
			// password is detected later, in unlock.
			throw new RuntimeException(e);
		}
		unlock();
	}

	/**
	 * The same, with an already derived passcode key. Throws if the key does not unlock the class
	 * keys.
	 */
	public Keybag(NSData backupKeyBag, byte[] derivedKey) throws InvalidPasswordException {
		parse(backupKeyBag.bytes());
		// The caller's array is stored as is, without a copy.
		this.derivedKey = derivedKey;
		unlock();
	}

	/**
	 * Records are a 4-byte tag, a 4-byte big-endian length and the value. A UUID after the first
	 * starts a class key.
	 */
	private void parse(byte[] data) {
		Map<String, byte[]> current = null;
		ByteBuffer bb = ByteBuffer.wrap(data);
		// A trailing run of fewer than 8 bytes cannot hold a header and is ignored.
		while (bb.remaining() >= 8) {
			byte[] tagBytes = new byte[4];
			bb.get(tagBytes);
			String tag = new String(tagBytes, StandardCharsets.US_ASCII);
			int len = bb.getInt();
			// For example, a header announcing 40 bytes with only 20 left stops parsing here
			// instead of reading past the end.
			if (len < 0 || len > bb.remaining()) {
				throw new IllegalArgumentException("Truncated keybag record " + tag);
			}
			byte[] value = new byte[len];
			bb.get(value);
			// The first UUID and the first WRAP belong to the keybag itself. Each later UUID opens
			// a class-key entry, and later class tags go into that entry. For example, UUID, WRAP,
			// SALT, UUID, CLAS, WRAP, WPKY puts SALT into attrs and CLAS, WRAP, WPKY into the
			// second UUID's map.
			if (tag.equals("UUID") && !attrs.containsKey("UUID")) {
				attrs.put(tag, value);
			} else if (tag.equals("WRAP") && !attrs.containsKey("WRAP")) {
				attrs.put(tag, value);
			} else if (tag.equals("UUID")) {
				// The previous entry is stored before a new one starts; the last entry is stored
				// after the loop.
				addClassKey(current);
				current = new HashMap<String, byte[]>();
				current.put(tag, value);
			} else if (current != null && (tag.equals("CLAS") || tag.equals("WRAP") || tag.equals("WPKY") || tag.equals("KTYP") || tag.equals("PBKY"))) {
				current.put(tag, value);
			} else {
				// Unknown tags, and class tags seen before any class UUID, go to attrs; a repeated
				// tag overwrites its earlier value.
				attrs.put(tag, value);
			}
		}
		addClassKey(current);
	}

	private void addClassKey(Map<String, byte[]> classKey) {
		// An entry without CLAS has no key and is dropped; a repeated class number replaces the
		// earlier entry.
		if (classKey != null && classKey.containsKey("CLAS")) {
			wrappedClassKeys.put(toInt(classKey.get("CLAS")), classKey);
		}
	}

	private void unlock() throws InvalidPasswordException {
		if (derivedKey == null) {
			throw new InvalidPasswordException("No key");
		}
		for (Map.Entry<Integer, Map<String, byte[]>> e : wrappedClassKeys.entrySet()) {
			byte[] wpky = e.getValue().get("WPKY");
			byte[] wrap = e.getValue().get("WRAP");
			if (wpky == null) {
				continue;
			}
			// Only keys flagged as wrapped with the passcode key are unwrapped; other classes stay
			// absent from classKeys.
			if (wrap != null && (toInt(wrap) & WRAP_PASSCODE) != 0) {
				try {
					classKeys.put(e.getKey(), unwrap(derivedKey, wpky));
				} catch (KeywrapException kwe) {
					// A failed RFC 3394 integrity check is how a wrong derived key shows, so it is
					// reported as a wrong password.
					throw new InvalidPasswordException("Wrong backup password");
				}
			}
		}
		// This also fails when no entry carries the passcode flag, even if the key itself was
		// right.
		if (classKeys.isEmpty()) {
			throw new InvalidPasswordException("No class key could be unlocked");
		}
	}

	private static int toInt(byte[] b) {
		// Reads the bytes big-endian: {0x00, 0x01, 0x86, 0xA0} gives 100000. Longer arrays keep
		// only the last four bytes.
		int v = 0;
		for (byte x : b) {
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}

	/**
	 * PBKDF2 (RFC 8018) over a binary password: the second round runs on the first round's bytes.
	 */
	static byte[] pbkdf2(String hmac, byte[] password, byte[] salt, int iterations, int length) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(hmac);
		// HMAC pads its key with zeros, so an empty password equals a single zero byte
		mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, hmac));
		byte[] out = new byte[length];
		// Each block contributes one HMAC output: 20 bytes for SHA-1, 32 for SHA-256. For length
		// 32 with SHA-1 that is two blocks, 20 bytes and then 12.
		for (int block = 1, pos = 0; pos < length; block++) {
			mac.update(salt);
			// The salt, then the 4-byte big-endian block index, gives U1. doFinal resets the Mac
			// but keeps its key, so the same Mac serves every round.
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
			byte[] t = u.clone();
			// With iterations of 1 or less, T stays equal to U1.
			for (int i = 1; i < iterations; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			int n = Math.min(t.length, length - pos);
			System.arraycopy(t, 0, out, pos, n);
			pos += n;
		}
		return out;
	}

	/** RFC 3394 AES key unwrap; a failed integrity check throws KeywrapException. */
	private static byte[] unwrap(byte[] kek, byte[] wrapped) {
		try {
			Cipher c = Cipher.getInstance("AES/KW/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"));
			return c.doFinal(wrapped);
		} catch (GeneralSecurityException e) {
			KeywrapException kwe = new KeywrapException("AES key unwrap failed");
			// Throws the unchecked type but keeps the provider's exception as its cause.
			kwe.initCause(e);
			throw kwe;
		}
	}

	/**
	 * The derived passcode key, reusable with the byte[] constructor. May be null.
	 */
	public byte[] getDerivedKey() {
		return derivedKey;
	}

	/**
	 * Unwraps a 40-byte wrapped file key to 32 bytes with the class key. Throws KeywrapException
	 * when the RFC 3394 integrity check fails.
	 */
	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		// The short is widened to match the Integer map keys; a class that was never unlocked
		// throws instead of returning null.
		byte[] classKey = classKeys.get((int) protectionClass);
		if (classKey == null) {
			throw new InvalidPasswordException("No key for protection class " + protectionClass);
		}
		return unwrap(classKey, wrappedKey);
	}

	/**
	 * Makes a fresh random 32-byte file key. Left is the wrapped key (40 bytes), right the raw key.
	 * Null on failure.
	 */
	public org.apache.commons.lang3.tuple.Pair<byte[], byte[]> AESWrap(short protectionClass) {
		byte[] classKey = classKeys.get((int) protectionClass);
		if (classKey == null) {
			return null;
		}
		try {
			byte[] fileKey = new byte[32];
			// Wrapping the 32-byte key adds an 8-byte integrity block, which gives the 40-byte
			// left value.
			new SecureRandom().nextBytes(fileKey);
			Cipher c = Cipher.getInstance("AES/KW/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(classKey, "AES"));
			return org.apache.commons.lang3.tuple.Pair.of(c.doFinal(fileKey), fileKey);
		} catch (GeneralSecurityException e) {
			if (Main.DEBUG) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private static Cipher fileCipher(int mode, byte[] fileKey) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is always 16 zero bytes; only the key changes from file to file.
		c.init(mode, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	/**
	 * A stream decrypting AES-256-CBC, zero IV, PKCS#7 padding. A padding failure surfaces as an
	 * IOException whose cause chain holds the BadPaddingException.
	 */
	public static InputStream AESDecrypt(byte[] fileKey, File encrypted) throws IOException {
		final Cipher c;
		try {
			c = fileCipher(Cipher.DECRYPT_MODE, fileKey);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		// at the end, a padding failure is raised as an IOException caused by BadPaddingException
		return new CipherInputStream(new BufferedInputStream(FileUtils.openInputStream(encrypted)), c);
	}

	public static void AESEncrypt(byte[] fileKey, File plain, File outEncrypted) throws IOException, GeneralSecurityException {
		InputStream in = FileUtils.openInputStream(plain);
		try {
			AESEncrypt(fileKey, in, outEncrypted);
		} finally {
			// This overload opened the input stream, so it also closes it; the overload below
			// leaves the caller's stream open.
			IOUtils.closeQuietly(in);
		}
	}

	public static void AESEncrypt(byte[] fileKey, InputStream plain, File outEncrypted) throws IOException, GeneralSecurityException {
		Cipher c = fileCipher(Cipher.ENCRYPT_MODE, fileKey);
		// Closing the CipherOutputStream runs doFinal, which writes the final padded block;
		// without the close the output would lack up to 16 bytes.
		OutputStream out = new CipherOutputStream(FileUtils.openOutputStream(outEncrypted), c);
		try {
			IOUtils.copy(plain, out);
		} finally {
			out.close();
		}
	}

	/**
	 * A wrong backup password, or a key that does not unlock the keybag.
	 */
	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	/**
	 * A key unwrap whose integrity check failed. Unchecked on purpose (PDB.java catches it after
	 * IOException around code that does not declare it).
	 */
	public static class KeywrapException extends RuntimeException {
		public KeywrapException(String message) {
			super(message);
		}
	}
}
