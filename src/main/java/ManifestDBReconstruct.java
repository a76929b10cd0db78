/*
 * Salvages manifest records from a damaged Manifest.db by scanning its raw bytes instead of
 * opening it as a database. reconstruct looks for every run of 40 lowercase hex characters. For
 * each one, readRowAt tries to read the SQLite record header just before it and the domain, path,
 * flags and file columns after it. A row is kept only when getBackupLocation of that domain and
 * path gives back the same ID. scanFor is a separate helper that advances an InputStream past a
 * byte pattern.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.apache.commons.io.FileUtils;

/**
 * A manifest salvaged from a corrupt Manifest.db, keeping the intact Files rows and their
 * per-file keys.
 */
public class ManifestDBReconstruct extends ManifestDB {

	public ManifestDBReconstruct() {
		super();
	}

	/**
	 * Scans the damaged file for intact Files rows and fills the record list, which stays non-null
	 * even when nothing is found.
	 */
	public void reconstruct(File manifestDb, Keybag keybagOrNull, File backupDir) {
		sourceManifest = manifestDb;
		// The list is set before the file is read, so even an unreadable file leaves an empty,
		// non-null list and sourceManifest pointing at it.
		_recordList = new ArrayList<MBDB.Record>();
		byte[] dat;
		try {
			dat = FileUtils.readFileToByteArray(manifestDb);
		} catch (IOException e) {
			if (Main.DEBUG) {
				e.printStackTrace();
			}
			return;
		}
		// a row is kept once per fileID, the first intact copy wins
		LinkedHashMap<String, MBDB.Record> found = new LinkedHashMap<String, MBDB.Record>();
		// Every byte offset is tried, overlapping ones included; the bound keeps the 40-byte hex
		// check inside the array.
		for (int i = 0; i + 40 <= dat.length; i++) {
			if (!isHexRun(dat, i, 40)) {
				continue;
			}
			String fileID = new String(dat, i, 40, StandardCharsets.US_ASCII);
			if (found.containsKey(fileID)) {
				continue;
			}
			MBDB.Record r = readRowAt(dat, i, fileID);
			if (r != null) {
				found.put(fileID, r);
				// Directories, and calls without a backupDir, keep length 0.
				if (r.length.signum() == 0 && !r.isFlaggedDirectory() && backupDir != null) {
					// no MBFile: take the size of the stored file
					File blob = Util.findRecordInBackup(backupDir, r);
					if (blob != null) {
						r.length = BigInteger.valueOf(blob.length());
					}
				}
			}
		}
		// LinkedHashMap keeps the rows in the order they appear in the file.
		_recordList.addAll(found.values());
		if (Main.DEBUG) {
			System.out.println("Rebuilt " + _recordList.size() + " records from " + manifestDb);
		}
	}

	/**
	 * The Files row whose fileID text starts at idStart: a SQLite record header (header length,
	 * then the serial types of fileID, domain, relativePath, flags and file) lies just before the
	 * fileID. The row counts only when the fileID is the SHA-1 of its domain and path.
	 */
	private static MBDB.Record readRowAt(byte[] dat, int idStart, String fileID) {
		// The header starts with its own length as a one-byte varint and ends right where the
		// fileID's bytes begin. So each plausible length is tried, from 6 (the length byte plus
		// five one-byte types) up to 16.
		for (int hdrLen = 6; hdrLen <= 16 && hdrLen <= idStart; hdrLen++) {
			int p = idStart - hdrLen;
			if ((dat[p] & 0xFF) != hdrLen) {
				continue;
			}
			long[] types = new long[5];
			int q = p + 1;
			int n = 0;
			while (n < 5 && q < idStart) {
				long v = 0;
				int b;
				int used = 0;
				// Big-endian varint: each byte adds its low 7 bits, and a set high bit means
				// another byte follows, so 0x81 0x05 gives 133. Reading never crosses into the
				// fileID.
				do {
					b = dat[q++] & 0xFF;
					v = (v << 7) | (b & 0x7F);
					used++;
				} while ((b & 0x80) != 0 && used < 9 && q < idStart);
				types[n++] = v;
			}
			// the fileID is TEXT of 40 bytes: serial type 13 + 2 * 40
			if (n != 5 || q != idStart || types[0] != 93 || !isText(types[1]) || !isText(types[2])) {
				continue;
			}
			// A text serial type N holds (N - 13) / 2 bytes, so 39 means a 13-byte domain.
			int domainLen = (int) ((types[1] - 13) / 2);
			int pathLen = (int) ((types[2] - 13) / 2);
			int pos = idStart + 40;
			if (pos + domainLen + pathLen > dat.length) {
				continue;
			}
			String domain = new String(dat, pos, domainLen, StandardCharsets.UTF_8);
			pos += domainLen;
			String path = new String(dat, pos, pathLen, StandardCharsets.UTF_8);
			pos += pathLen;
			if (!fileID.equals(MBDB.Record.getBackupLocation(domain, path))) {
				continue;
			}
			int flagsLen = intLength(types[3]);
			int rowFlags = 0;
			// Serial types 8 and 9 are the constants 0 and 1 with no body bytes, so the flags come
			// from the type itself.
			if (types[3] == 8 || types[3] == 9) {
				rowFlags = (int) (types[3] - 8);
			} else if (flagsLen > 0 && pos + flagsLen <= dat.length) {
				// SQLite stores integers big-endian and signed, which is how BigInteger reads
				// them: a single byte 0x02 gives flags 2.
				rowFlags = (int) new BigInteger(Arrays.copyOfRange(dat, pos, pos + flagsLen)).longValue();
			}
			pos += Math.max(flagsLen, 0);
			byte[] fileBlob = null;
			// A BLOB has an even serial type of at least 12 holding (N - 12) / 2 bytes, so 212
			// means 100 bytes. Any other type, or a blob running past the data, leaves fileBlob
			// null.
			if (types[4] >= 12 && types[4] % 2 == 0) {
				int blobLen = (int) ((types[4] - 12) / 2);
				if (pos + blobLen <= dat.length) {
					fileBlob = Arrays.copyOfRange(dat, pos, pos + blobLen);
				}
			}
			return recordFromRow(domain, path, rowFlags, fileBlob);
		}
		return null;
	}

	private static boolean isText(long serialType) {
		return serialType >= 13 && serialType % 2 == 1;
	}

	/**
	 * Bytes of an integer serial type; 0 for NULL and the constants 0 and 1.
	 */
	private static int intLength(long serialType) {
		switch ((int) serialType) {
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		case 4: return 4;
		case 5: return 6;
		case 6: return 8;
		default: return 0;
		}
	}

	private static boolean isHexDigit(byte b) {
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f');
	}

	private static boolean isHexRun(byte[] dat, int from, int len) {
		for (int i = from; i < from + len; i++) {
			if (!isHexDigit(dat[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads forward until the whole pattern has been read and returns true, leaving the stream
	 * just after it; returns false at the end of the stream.
	 */
	public static boolean scanFor(InputStream in, byte[] pattern) throws IOException {
		// An empty pattern matches at once without consuming anything.
		if (pattern.length == 0) {
			return true;
		}
		// failure table (KMP), so overlapping partial matches are not lost
		int[] fail = new int[pattern.length];
		// fail[i] is the length of the longest proper prefix of the pattern that also ends at i;
		// for "aab" it is 0, 1, 0.
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k]) {
				k = fail[k - 1];
			}
			if (pattern[i] == pattern[k]) {
				k++;
			}
			fail[i] = k;
		}
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			byte c = (byte) b;
			// On a mismatch the match falls back through the table instead of to zero. With
			// pattern "aab", input "aaab" goes 1, 2, back to 1 and then 2 on the third a, then 3
			// on b, and returns true.
			while (matched > 0 && c != pattern[matched]) {
				matched = fail[matched - 1];
			}
			if (c == pattern[matched]) {
				matched++;
			}
			if (matched == pattern.length) {
				return true;
			}
		}
		return false;
	}
}
