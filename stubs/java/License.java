/*
 * STAND-IN: the client of the vendor's licence server. The server cannot be had, so this stand-in
 * ALWAYS REFUSES: no code passes the offline check, no code is looked up, registered or verified,
 * and the server lists no activations. Licence and trial checks therefore stay in force.
 */
import java.io.IOException;
import java.util.ArrayList;

public class License {

	/** Result of the offline code check; anything but OK means "not a licence code". */
	public static enum CodeCheckResult {
		OK, PRODUCT_CODE_MISMATCH, INVALID
	}

	/** Offline check of a code against the product letter: always INVALID here. */
	public static CodeCheckResult check(String code, byte productCode) {
		return CodeCheckResult.INVALID;
	}

	/** The product letter encoded in a code: never known here. */
	public static Byte getProductCode(String code) {
		return null;
	}

	/** Whether the code is well formed for some product: never here. */
	public static boolean validate(String code) {
		return false;
	}

	/** The latest version available to this licence, or null when refused: always null here. */
	public static String lookup(String host, String code, byte productCode) throws IOException {
		return null;
	}

	/** Activates a device and returns the server signature: no signature here. */
	public static byte[] register(String host, String code, byte productCode, String udid, String commonName)
			throws IOException {
		return null;
	}

	/** Whether signature is valid for (code, product, udid): never here; false for null or empty. */
	public static boolean verify(String code, byte productCode, String udidLower, byte[] signature) {
		return false;
	}

	/** Unused seats: none here. */
	public static int remainingActivations(String host, String code, byte productCode) {
		return 0;
	}

	/** The server's activated devices, each {udid, notes}: none here. */
	public static ArrayList<String[]> getActivations(String host, String code, byte productCode) {
		return new ArrayList<String[]>();
	}
}
