import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import com.dd.plist.NSData;

/**
 * The iOS backup keybag: parses the BackupKeyBag TLV blob from Manifest.plist, derives the
 * passcode key from the backup password, unwraps the per-class keys, and provides the AES file
 * primitives. Built on worker threads, then shared read-only.
 */
public class Keybag {

	/**
	 * Derives the passcode key from the password and unwraps the class keys. Throws on a wrong
	 * password.
	 */
	public Keybag(NSData backupKeyBag, String password) throws InvalidPasswordException {
		throw new UnsupportedOperationException("Keybag(NSData, String) : not yet implemented");
	}

	/**
	 * The same, with an already derived passcode key. Throws if the key does not unlock the class
	 * keys.
	 */
	public Keybag(NSData backupKeyBag, byte[] derivedKey) throws InvalidPasswordException {
		throw new UnsupportedOperationException("Keybag(NSData, byte[]) : not yet implemented");
	}

	/**
	 * The derived passcode key, reusable with the byte[] constructor. May be null.
	 */
	public byte[] getDerivedKey() {
		throw new UnsupportedOperationException("Keybag.getDerivedKey : not yet implemented");
	}

	/**
	 * Unwraps a 40-byte wrapped file key to 32 bytes with the class key. Throws KeywrapException
	 * when the RFC 3394 integrity check fails.
	 */
	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		throw new UnsupportedOperationException("Keybag.unwrapKeyForClass : not yet implemented");
	}

	/**
	 * Makes a fresh random 32-byte file key. Left is the wrapped key (40 bytes), right the raw key.
	 * Null on failure.
	 */
	public org.apache.commons.lang3.tuple.Pair<byte[], byte[]> AESWrap(short protectionClass) {
		throw new UnsupportedOperationException("Keybag.AESWrap : not yet implemented");
	}

	/**
	 * A stream decrypting AES-256-CBC, zero IV, PKCS#7 padding. A padding failure surfaces as an
	 * IOException whose cause chain holds the BadPaddingException.
	 */
	public static InputStream AESDecrypt(byte[] fileKey, File encrypted) throws IOException {
		throw new UnsupportedOperationException("Keybag.AESDecrypt : not yet implemented");
	}

	public static void AESEncrypt(byte[] fileKey, File plain, File outEncrypted) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException("Keybag.AESEncrypt(File) : not yet implemented");
	}

	public static void AESEncrypt(byte[] fileKey, InputStream plain, File outEncrypted) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException("Keybag.AESEncrypt(InputStream) : not yet implemented");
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
