/*
 * Reads files from an iOS backup that may be encrypted. It finds Manifest.plist in a backup folder
 * and reads its IsEncrypted flag and BackupKeyBag. It then builds a Keybag by trying remembered
 * derived keys first, then remembered passwords, then prompting until a password works or the user
 * cancels. With a Keybag, per-file streams are opened through MBDB records, decrypting only when
 * the record yields a key, and the result can be copied to a file or parsed as a plist. Four
 * static maps, keyed by backup folder path or lowercase device ID, keep passwords across calls and
 * are filled only by rememberPassword.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static, so the remembered passwords are shared by every caller in the process.
 */
public class EncryptionReader {

	/**
	 * When set, files that look like raw unencrypted data are rejected before decryption is attempted.
	 */
	public static boolean DO_AGGRESSIVE_RAW_CHECK = false;
	/**
	 * Plain passwords for each lowercase device ID, kept in the order they were added; nothing
	 * removes duplicates, so a password that works again is appended again.
	 */
	private static final Map<String,ArrayList<String>> knownPasswords = new TreeMap<String,ArrayList<String>>();
	/**
	 * One password per backup folder absolute path; a later put replaces the earlier one.
	 */
	private static final Map<String,String> passwordsForBackups = new TreeMap<String,String>();
	/**
	 * For each backup folder path, a password paired with the key derived from it.
	 * getKeybagFromFile tries these before any plain password or prompt.
	 */
	private static final Map<String,Pair<String,byte[]>> derivedPasswordForBackups = new TreeMap<String,Pair<String,byte[]>>();
	/**
	 * For each lowercase device ID, a list of password and derived-key pairs, appended to like
	 * knownPasswords.
	 */
	private static final Map<String,ArrayList<Pair<String,byte[]>>> knownDerivedPasswords = new TreeMap<String,ArrayList<Pair<String,byte[]>>>();

	/**
	 * The key goes into the record's encryptionKey field.
	 */
	static public MBDB.Record makeTempRecord(String domain, String path, byte[] key, short flags, MBDB dummyForCreation) {
		// The MBDB passed in is used here only to create the record.
		MBDB.Record r = dummyForCreation.newRecord(domain, path);
		r.encryptionKey = key;
		r.flags = flags;
		return r;
	}

	static public MBDB.Record makeTempRecord(String domain, String path, byte[] key, Short flags, MBDB dummyForCreation) {
		// A null Short becomes flags 0.
		return makeTempRecord(domain, path, key, (flags == null ? 0 : flags.shortValue()), dummyForCreation);
	}
	/**
	 * Returns true when the record yields a decryption key from the keybag, and also when asking
	 * for it throws InvalidPasswordException. Without a keybag the answer is false.
	 */
	public static boolean isThisFileEncrypted(MBDB.Record r, Keybag maybeKeybag) {
		if(maybeKeybag == null) return false;
		try {
			if(r.getDecryptionKey(maybeKeybag) != null) {
				return true;
			}
		} catch (Keybag.InvalidPasswordException e) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null record, a missing file or a wrong password. When there is no keybag
	 * or no key, the raw file is returned, still passed through the record's wrapDecorator.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, MBDB.Record r, Keybag keybag) throws FileNotFoundException {
		if(r == null)  {
			return null;
		}
		if(!theFile.exists()) {
			return null;
		}
		try {
			if(keybag == null ) {
				return r.wrapDecorator(FileUtils.openInputStream(theFile));
			}
			byte[] dkey = r.getDecryptionKey(keybag);
			if(dkey == null) {
				return r.wrapDecorator(FileUtils.openInputStream(theFile));
			} else {
				return r.wrapDecorator(Keybag.AESDecrypt(dkey, theFile));
			}
		} catch (Keybag.InvalidPasswordException ipe) {
			System.out.println("encrypted with the wrong password?");
			ipe.printStackTrace();
			return null;
		} catch(FileNotFoundException fnfe) {
			// FileNotFoundException is an IOException, so it must be caught first to stay checked;
			// other IOExceptions become RuntimeExceptions.
			throw fnfe;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Unlike the record overload, a null keybag returns the plain stream with no record lookup and
	 * no decorator. With a keybag, a null mbdb gives null, and a record that findRecord does not
	 * find also gives null.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, MBDB mbdb, Keybag keybag) throws IOException {
		if(!theFile.exists()) {
			return null;
		}
		if(keybag == null) {
			return FileUtils.openInputStream(theFile);
		}
		if(mbdb == null) return null;
		MBDB.Record r = mbdb.findRecord(domain, path);
		return openEncryptedFileForRead(theFile, r, keybag);
	}

	/**
	 * May prompt for the backup password; the file's parent folder (above a two-hex-digit
	 * subfolder of iOS 10+) is taken as the backup folder.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, MBDB mbdbCanBeNull) throws IOException {
		File containingBackup = theFile.getParentFile();
		// A parent named with two hex digits, such as Backup/ab/file, is skipped so that Backup is
		// used.
		if(containingBackup.getName().matches("[0-9a-fA-F]{2}")) containingBackup = containingBackup.getParentFile();
		// This call may show the password dialog.
		Pair<Keybag,Boolean> kbpair = getKeybag(containingBackup, "Please enter the password for this backup", "or cancel.");
		// False covers both an unencrypted backup and a folder whose manifest is missing or
		// unreadable; both read the file as is.
		boolean isEncrypted = kbpair.getRight();
		if(!isEncrypted) {
			return FileUtils.openInputStream(theFile);
		}
		Keybag keybag = kbpair.getLeft();
		// Encrypted but without a keybag means the user cancelled or no keybag could be built.
		if(keybag == null) {
			return null;
		}
		if(mbdbCanBeNull == null) {
			// The manifest database is read only when the caller passed none.
			mbdbCanBeNull = MBDB.readBackupManifest(containingBackup);
		}
		return openEncryptedFileForRead(theFile, domain, path, mbdbCanBeNull, keybag);
	}

	/**
	 * Copies the decrypted contents of the backup file to destinationFile, or the plain contents
	 * when there is no key.
	 */
	public static void decryptFile(File theOriginalFile, MBDB.Record r, Keybag keybag, File destinationFile) throws IOException, BadPaddingException {
		if(!theOriginalFile.exists()) throw new FileNotFoundException("original file missing: " + theOriginalFile.getAbsolutePath());
		if(DO_AGGRESSIVE_RAW_CHECK && r.isUnencryptedRawWithFile(theOriginalFile)) {
			throw new IOException("likelyPlainFile");
		}

		InputStream is = openEncryptedFileForRead(theOriginalFile, r, keybag);
		// The output is opened before the input is checked, so a failed input still leaves an
		// empty destination file behind.
		FileOutputStream os = FileUtils.openOutputStream(destinationFile);
		if (is == null) {
			if(os != null) {
				IOUtils.closeQuietly(os);
			}
			throw new IOException("input stream not opened: " + theOriginalFile.getAbsolutePath());
		}
		if (os == null) {
			if(is != null) {
				IOUtils.closeQuietly(is);
			}
			throw new IOException("output stream not opened: " + destinationFile.getAbsolutePath());
		}

		// Both streams are closed even if the copy throws.
		try {
			PDB.copyFileStreams(is, os);
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Returns null when the record's file is not found, cannot be opened or does not parse.
	 */
	public static NSObject parsePlist(Keybag keybag, File backupFolder, MBDB.Record plistRecord) throws Exception {
		File backupFile = Util.findRecordInBackup(backupFolder, plistRecord);

		InputStream plistInputStream = null;

		// open 
		if(backupFile != null && backupFile.exists()) {
			if(keybag != null) {
				plistInputStream = EncryptionReader.openEncryptedFileForRead(backupFile, plistRecord, keybag);
			} else {
				plistInputStream = FileUtils.openInputStream(backupFile);
			}
		}
		if(plistInputStream == null) {
			return null;
		}
		// read the raw value
		NSObject rval = null;
		try {
			rval = PropertyListParser.parse(plistInputStream);
		} catch (Exception t) {
			// This fallback applies only when decryption was in use and the record has an
			// encryption key.
			if(keybag != null && plistRecord.hasEncryptionKey()) {
				// the record claims to be encrypted, but the file may be plain XML;
				// in that case retry without decryption
				String mimeType = MBDB.Record.detectMimeTypeWithFile(backupFile);
				if(Main.DEBUG) {
					System.out.println("type of plist is: " + mimeType);
				}
				if(mimeType != null && mimeType.equals("application/xml")) {
					// The retry passes a null keybag, so it opens the file unencrypted and cannot
					// recurse again.
					MBDB.Record newRecord = plistRecord.dummyRecordCopy();
					return parsePlist(null, backupFolder, newRecord);
				}
			}
			return null;
		} finally {
			IOUtils.closeQuietly(plistInputStream);
		}
		return rval;
	}

	/**
	 * NSNumber uses its boolean value; NSString is true only for yes or true, ignoring case; null
	 * is false and any other type throws. getKeybagFromFile and isBackupEncrypted repeat the same
	 * test inline.
	 */
	public static boolean isEncryptedAsBoolean(NSObject encryptedNum) {
		if(encryptedNum == null) {
			return false;
		}
		boolean isEncrypted = false;
		if (encryptedNum instanceof NSNumber) {
			isEncrypted = ((NSNumber)encryptedNum).boolValue();
		} else 			if (encryptedNum instanceof NSString) {
			String encryptedString = ((NSString)encryptedNum).toString();
			isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
		} else {
			throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
		}
		return isEncrypted;
	}

	public static final String MANIFEST_PLIST = "Manifest.plist";

	/**
	 * Snapshot/Manifest.plist wins when both copies exist; null when neither exists.
	 */
	public static File getManifestPlist(File backupFolder) {
		// look in Snapshot/ first, then in the backup folder itself
		File manifestF = new File(backupFolder, "Snapshot/" + MANIFEST_PLIST);
		if(manifestF.exists()) {
			return manifestF;
		}
		manifestF = new File(backupFolder, MANIFEST_PLIST);
		if(manifestF.exists()) {
			return manifestF;
		}
		return null;
	}

	private static final boolean GUESS_EMPTY_PASSWORD = false;


	/**
	 * Same as the five-argument form with abortEncrypted false, so an encrypted backup may prompt.
	 */
	public static Pair<Keybag,Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText) {
		return getKeybag(cleaningBackup, prompt, cancelText, false);
	}
	public static Pair<Keybag,Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText, boolean abortEncrypted) {
		// A non-folder or a folder without a manifest is reported as unencrypted with no keybag.
		if(!cleaningBackup.isDirectory()) {
			return Pair.of((Keybag)null,false);
		}
		File manifestF = getManifestPlist(cleaningBackup);
		if(manifestF == null) return Pair.of((Keybag)null,false);
		return getKeybagFromFile(manifestF, prompt, cancelText, abortEncrypted, cleaningBackup);
	}
	public static final String MANIFEST_KEY_NAME = "ManifestKey";
	/** wants the manifest plist file */
	public static Pair<Keybag,Boolean> getKeybagFromFile(File manifestF, String prompt, String cancelText, boolean abortEncrypted, File cleaningBackup) {
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			return getKeybagFromFile(manifestPlist, prompt, cancelText, abortEncrypted, null, cleaningBackup);
		} catch (Exception e) {
		}catch(OutOfMemoryError brokenPlist) {
			throw brokenPlist;
		}
		return Pair.of((Keybag)null,false);
	}
	/** Reads the keybag from a parsed manifest, trying remembered passwords before prompting the user. */
	public static Pair<Keybag,Boolean> getKeybagFromFile(NSDictionary manifestPlist, String prompt, String cancelText, boolean abortEncrypted, Date backupDate,File cleaningBackup) {
		boolean isEncrypted = false;
		try {
			NSObject encryptedNum = manifestPlist.objectForKey("IsEncrypted");
			if(Main.DEBUG) System.out.println("Manifest.db IsEncrypted: " + encryptedNum);
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber) {
					isEncrypted = ((NSNumber)encryptedNum).boolValue();
				} else 			if (encryptedNum instanceof NSString) {
					String encryptedString = ((NSString)encryptedNum).toString();
					isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
				} else {
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
				}
			}
			if(!isEncrypted) return Pair.of((Keybag)null,false);
			// With abortEncrypted the caller learns only that the backup is encrypted, and no
			// password is tried.
			if(abortEncrypted) return Pair.of((Keybag)null,true);

			String backupInfo = null;
			String udid = null;
			try {
				// Any failure here, such as a missing Lockdown entry, a wrong type or a null
				// device ID, leaves udid and backupInfo null, so only the per-path memory can
				// match.
				NSDictionary lockdown = (NSDictionary)manifestPlist.objectForKey("Lockdown");
				NSString udidNS = (NSString)lockdown.objectForKey("UniqueDeviceID");
				// Lowercased to match the keys that rememberPassword stores.
				udid = udidNS.toString().toLowerCase();

				NSString deviceName = (NSString)lockdown.objectForKey("DeviceName");
				if(deviceName != null) {
					StringBuilder sb = new StringBuilder(100);
					sb.append("(Backup password is from ");
					if(deviceName != null) {
						sb.append(deviceName.toString());
						System.out.println(deviceName);
						System.out.println(deviceName.toString());
					}
					sb.append(")");
					backupInfo = sb.toString();
				}
			} catch(Throwable t) {
				udid = null;
				backupInfo = null;
			}


			KOptionPane.WaitingDialog checkingPasswords = null;

			NSData keybag = (NSData)manifestPlist.objectForKey("BackupKeyBag");
			// Without a BackupKeyBag the backup counts as encrypted but no keybag can be built
			// (the else branch).
			if(keybag != null) {
				String absPath = cleaningBackup != null ? cleaningBackup.getAbsolutePath() : null;
				ArrayList<Pair<String,byte[]>> knownDerivedList = EncryptionReader.getDerivedPasswords(absPath, udid);
				// A Keybag constructor that throws means the key did not fit. A success is
				// remembered again under both path and device, which appends another copy to the
				// device lists.
				for(Pair<String,byte[]> derivedPair : knownDerivedList) {
					try {
						byte[] derived = derivedPair.getRight();
						String forPW = derivedPair.getLeft();
						Keybag k = new Keybag(keybag, derived);
						rememberPassword(absPath, udid, forPW, derived);
						return Pair.of(k,true);
					}catch(Exception e) {
						// keep working to try to find the right password
					}
				}
				// The waiting dialog appears only after every derived key has failed.
				if(backupInfo == null) {
					checkingPasswords = new KOptionPane.WaitingDialog("Trying Known Passwords", "Processing backup encryption using password(s) you've already entered.");
				} else {
					checkingPasswords = new KOptionPane.WaitingDialog("Trying Known Passwords", "Processing backup encryption using password(s) you've already entered. " + backupInfo);
				}
				if(cleaningBackup != null) {
					// A working per-path password is remembered under the device only, because
					// absPath is passed as null.
					String password = passwordsForBackups.get(cleaningBackup.getAbsolutePath());
					if(password != null) {
						try {
							Keybag k = new Keybag(keybag, password);
							if(checkingPasswords != null) {
								checkingPasswords.dispose();
								checkingPasswords = null;
							}
							EncryptionReader.rememberPassword(null, udid, password, k.getDerivedKey());
							return Pair.of(k,true);
						}catch(Exception e) {
							// keep working to try to find the right password
						}
					}
				}
				if(udid != null) {
					// A working device password is remembered under the path only, because udid is
					// passed as null.
					ArrayList<String> pwsToTry = knownPasswords.get(udid);
					if(pwsToTry != null) {
						for(String password : pwsToTry) {
							try {
								Keybag k = new Keybag(keybag, password);
								if(checkingPasswords != null) {
									checkingPasswords.dispose();
									checkingPasswords = null;
								}
								rememberPassword(absPath, null, password, k.getDerivedKey());
								return Pair.of(k,true);
							}catch(Exception e) {
								// keep working to try to find the right password
							}
						}
					}
				}

				if(checkingPasswords != null) {
					checkingPasswords.dispose();
					checkingPasswords = null;
				}
			} else {
				return Pair.of((Keybag)null,true);
			}

			// Repeats until a password builds the keybag or the dialog returns null for cancel;
			// after a failure the prompt text changes.
			while(true) {
				if(Main.DEBUG) {
					System.out.println("prompting for backup password..");
				}
				String password = getPasswordOrNull(prompt, cancelText, backupInfo);
				if(password == null) {
					return Pair.of((Keybag)null,true);
				}
				try {
					checkingPasswords = new KOptionPane.WaitingDialog("Checking Password", "Checking backup password. This will take a moment for iOS 10.2 and later backups!");
					Keybag k = new Keybag(keybag, password);
					EncryptionReader.rememberPassword(cleaningBackup == null ? null: cleaningBackup.getAbsolutePath(), udid, password, k.getDerivedKey());
					// On failure the catch below closes the dialog instead.
					checkingPasswords.dispose();
					return Pair.of(k,true);
				}catch(Exception e) {
					if(checkingPasswords != null) {
						checkingPasswords.dispose();
						checkingPasswords = null;
					}
					e.printStackTrace();
					prompt = "Incorrect backup password, please try again.";
				}
			}
		} catch (Exception e) {
			// e.g. the password dialog failed: an encrypted backup stays encrypted, without a key
			return Pair.of((Keybag)null,isEncrypted);
		}
	}
	/**
	 * Returns the ManifestKey bytes, or null when the key is absent or the manifest cannot be
	 * read.
	 */
	public static byte[] getManifestKeyFromFile(File manifestF) {
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			NSData manifestKey = ((NSData)manifestPlist.get("ManifestKey"));
			if(manifestKey == null) return null;
			return manifestKey.bytes();
		} catch (Exception e) {
			if(Main.DEBUG) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * A null path or device ID skips that side. A derived key without its password throws, and
	 * entries stored under a path before the throw stay stored.
	 */
	public static void rememberPassword(String absPath, String udid, String password, byte[] derivedKey) {
		if(udid != null) udid = udid.toLowerCase();
		if(absPath != null) {
			if(password != null) passwordsForBackups.put(absPath, password);
			if(derivedKey != null) {
				if(password == null) {
					throw new RuntimeException("Need string key for derived key");
				}
				derivedPasswordForBackups.put(absPath, Pair.of(password, derivedKey));
			}
		}
		if(udid != null) {
			if(password != null) {
				ArrayList<String> pwsToTry = knownPasswords.get(udid);
				if(pwsToTry == null) {
					pwsToTry = new ArrayList<String>();
					knownPasswords.put(udid, pwsToTry);
				}
				pwsToTry.add(password);
			}
			if(derivedKey != null) {
				if(password == null) {
					throw new RuntimeException("Need string key for derived key");
				}
				ArrayList<Pair<String, byte[]>> derivedToTry = knownDerivedPasswords.get(udid);
				if(derivedToTry == null) {
					derivedToTry = new ArrayList<Pair<String, byte[]>>();
					knownDerivedPasswords.put(udid, derivedToTry);
				}
				derivedToTry.add(Pair.of(password, derivedKey));
			}
		}
	}

	/**
	 * The per-path pair comes first, then the device pairs in the order added; duplicates are
	 * kept.
	 */
	public static ArrayList<Pair<String,byte[]>> getDerivedPasswords(String absPath, String udid) {
		if(udid != null) udid = udid.toLowerCase();
		ArrayList<Pair<String,byte[]>> retVal = new ArrayList<Pair<String,byte[]>>(2);
		if(absPath != null) {
			Pair<String,byte[]> x = derivedPasswordForBackups.get(absPath);
			if(x != null) {
				retVal.add(x);
			}
		}
		if(udid != null) {
			ArrayList<Pair<String, byte[]>> deriveds = knownDerivedPasswords.get(udid);
			if(deriveds != null) {
				for(Pair<String,byte[]> x : deriveds) {
					retVal.add(x);
				}
			}
		}
		return retVal;
	}

	/**
	 * Same order as getDerivedPasswords: the per-path password first, then every device password.
	 */
	public static ArrayList<String> getPasswords(String absPath, String udid) {
		if(udid != null) udid = udid.toLowerCase();
		ArrayList<String> retVal = new ArrayList<String>(2);
		if(absPath != null) {
			String x = passwordsForBackups.get(absPath);
			if(x != null) {
				retVal.add(x);
			}
		}
		if(udid != null) {
			ArrayList<String> pwsToTry = knownPasswords.get(udid);
			if(pwsToTry != null) {
				for(String pw : pwsToTry) {
					retVal.add(pw);
				}
			}
		}
		return retVal;
	}

	/**
	 * Every per-path password, then every device list in the TreeMap's sorted device-ID order.
	 */
	public static ArrayList<String> getAnyPasswords() {
		ArrayList<String> retVal = new ArrayList<String>(2);
		retVal.addAll(passwordsForBackups.values());
		for(String key: knownPasswords.keySet()) {
			retVal.addAll(knownPasswords.get(key));
		}
		return retVal;
	}

	private static boolean PROVIDE_PASSWORD_LOOKUP = false;

	/**
	 * A null return means cancel. Any Throwable becomes a RuntimeException, which
	 * getKeybagFromFile's outer catch turns into no keybag.
	 */
	public static String getPasswordOrNull(String prompt, String cancelText, String backupInfo) {
		try {
			return new KOptionPane().showPasswordDialog(
					null,
					"Please enter your backup password.",
					prompt,
					backupInfo,
					cancelText,
					"Backup Password",
					getPasswordHelpURLByProgram()
			);
		} catch(Throwable t) {
			throw new RuntimeException("Error showing password dialog", t);
		}
	}
	public static String getEmptyPasswordForOS() {
		// An empty string when Util.IS_MAC is set, otherwise a one-character string holding NUL.
		return Util.IS_MAC ? "" : "\0";
	}
	/**
	 * Shows a small always-on-top frame with an information dialog over it, and disposes the frame
	 * after the dialog closes.
	 */
	public static void notifyEmptyPassword() {
		JFrame frmOpt = new JFrame();
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(new JLabel("Initializing decryption libraries"));
		panel.add(new JLabel("for encrypted backup..."));

		frmOpt.add(panel);
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setSize(300,75);
		frmOpt.setAlwaysOnTop(true);

		Object[] ob = new Object[2];
		ob[0] = "We've detected that your backup password is set to blank,";
		ob[1] = "and have entered the blank password for you.";
		Object[] options = {"Ok", "What does this mean?"};
		int result = JOptionPane.showOptionDialog(frmOpt,ob,"Blank Password Detected",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null,options,options[0]);

		// Index 1 is the second button; choosing it opens the help page in the browser.
		if (result!=JOptionPane.CLOSED_OPTION && result==1) { 
			Util.openURLInBrowser("https://www.vendor.example/blog/forgotten-backup-password/");
		}
		frmOpt.dispose();
	}

	public static String getPasswordHelpURLByProgram() {
		String prefix = "https://www.vendor.example/support/knowledge-base/";
		// ACTIVITY and REFRESH share one page; any kind without a case falls back to the
		// text-message page.
		switch(Kind.softwareKind) {
		case TEXTMESSAGE:
			return prefix + "textmessage-asking-for-backup-password/";
		case SCAVENGER:
			return prefix + "backup-browser-asking-for-password/";
		case VOICEMAIL:
			return prefix + "voicemail-asking-for-backup-password/";
		case REPAIR:
			return prefix + "backup-repair-asking-for-backup-password/";
		case WHATSAPP:
			return prefix + "whatsapp-prompting-for-password/";
		case ACTIVITY:
		case REFRESH:
			return prefix + "activity-refresh-asking-for-backup-password/";
		}
		return prefix + "textmessage-asking-for-backup-password/";
	}

	public static boolean isBackupEncrypted(File cleaningBackup) {
		try {
			if(!cleaningBackup.isDirectory()) {
				// This exception is caught below, so a non-folder simply gives false after
				// printing.
				throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
			}
			File manifestF = getManifestPlist(cleaningBackup);
			if(manifestF == null) return false;
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			NSObject encryptedNum = manifestPlist.objectForKey("IsEncrypted");
			boolean isEncrypted = false;
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber) {
					isEncrypted = ((NSNumber)encryptedNum).boolValue();
				} else if (encryptedNum instanceof NSString) {
					String encryptedString = ((NSString)encryptedNum).toString();
					isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
				} else {
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
				}
			}
			return isEncrypted;
		}catch(OutOfMemoryError brokenPlist) {
			throw brokenPlist;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		return false;
	}

	/** wants the backup folder */
	public static boolean hasKeybagInManifest(File cleaningBackup) {
		// Unlike isBackupEncrypted, this check sits outside the try, so a non-folder argument
		// reaches the caller as an exception.
		if(!cleaningBackup.isDirectory()) throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
		File manifestF = getManifestPlist(cleaningBackup);
		if(manifestF == null) return false;
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			if(manifestPlist == null) return false;
			NSData keybag = (NSData)manifestPlist.objectForKey("BackupKeyBag");
			return keybag != null;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Rebuilds an embedded binary plist from a damaged file by copying bytes until the opening
	 * header and every nested header have a matching end sequence, then parses the copy.
	 */
	public static NSObject parseBrokenManifest(File fromFile) {
		int MARK_READ_LIMIT = 10*1024;
		try (FileInputStream is = FileUtils.openInputStream(fromFile)) {
			BufferedInputStream fis = new BufferedInputStream(is);
			// Returns null when the header is never found. The header bytes are written to the
			// buffer below instead of being copied from the stream.
			boolean foundPlist = ManifestDBReconstruct.scanFor(fis, ManifestDB.FIRST_BYTES_BPLIST);
			if(!foundPlist) return null;
			fis.mark(MARK_READ_LIMIT);
			// Counts bytes read so that at most MARK_READ_LIMIT, 10 KiB, are consumed; the count
			// starts at 2.
			int currReadPastMark = 2;
			ByteArrayOutputStream bigPlist = new ByteArrayOutputStream();
			byte[] currByteArr = new byte[1];
			// Counts open plists, starting with the outer one. Example: one nested header raises
			// it to 2, and two end sequences bring it back to 0 and end the loop.
			int nestedPlistStack = 1;
			int nestedStartProgress = 0;
			int nestedEndProgress = 0;
			boolean successfulScan = true;
			bigPlist.write(ManifestDB.FIRST_BYTES_BPLIST, 0, ManifestDB.FIRST_BYTES_BPLIST.length);
			while(nestedPlistStack > 0) {
				// End of stream or too many bytes read gives null.
				if(fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT) {
					System.out.println("EOF or mark limit");
					return null;
				}
				byte b = currByteArr[0];
				bigPlist.write(b);

				// track nested plists
				if(b == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
					nestedStartProgress++;
					if(nestedStartProgress == ManifestDB.FIRST_BYTES_BPLIST.length) {
						nestedStartProgress = 0;
						nestedPlistStack++;
					}
				} else {
					nestedStartProgress = 0;
					if(b == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
						nestedStartProgress++;
					}
				}

				// track plist ends with str size
				if(nestedEndProgress < 6) {
					if(b == 0x0) {
						nestedEndProgress++;
					} else {
						nestedEndProgress = 0;
					}
				} else if(nestedEndProgress == 6) {
					if(b == 0x0) {
						// Extra zeros keep the count at six, so longer zero runs still match.
						nestedEndProgress = 6;
					} else if(b == 0x1 || b == 0x2 || b == 0x3 || b == 0x4) {
						nestedEndProgress = 7;
					} else {
						nestedEndProgress = 0;
					}
				} else {
					if(b == 0x1 || b == 0x2 || b == 0x3 || b == 0x4) {
						// Header progress also resets, so bytes already in a finished plist cannot
						// start a new one.
						nestedEndProgress = nestedStartProgress = 0;
						nestedPlistStack--;
						// Copies the next 24 bytes unchanged before closing that level; end of
						// stream or the limit gives null.
						for(int i = 0; i < 24; i++) {
							if(fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT) {
								return null;
							}
							bigPlist.write(currByteArr[0]);
						}
						if(!successfulScan) {
							break;
						}
					} else if(b == 0x0) {
						// A zero after the first 1 to 4 byte starts a new zero run at count 1.
						nestedEndProgress = 1;
					} else {
						nestedEndProgress = 0;
					}
				}
			}
			if(!successfulScan) {
				return null;
			}
			byte[] toParse = bigPlist.toByteArray();
			bigPlist = null;
			// Parses the collected bytes; any failure here surfaces as a RuntimeException.
			return PropertyListParser.parse(toParse);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
