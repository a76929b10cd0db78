/*
 * Handles product licensing: it works out the product letter for the running kind, keeps a
 * per-user license map on disk, registers devices against the license host and shows the SWT
 * dialogs for entering a code, buying one and setting a proxy. The map holds the license code
 * under one key and a server-issued signature byte array under each lowercase device UDID.
 * getLicenseInfo loads it once into a static cache, checks the code against the host and syncs it
 * with the server's activation list; later reads come from the cache. Writers change the cached
 * map and then call saveLicenseInfo to serialize it back. Server work started from the code dialog
 * runs on a background thread, and its UI steps go back through Display.syncExec.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Registration {

    /**
     * Host passed to every License network call in this class (register, lookup, activation lists
     * and counts), and shown in the connection-error dialogs.
     */
    private static final String host = "l2.vendor.example";
    /**
     * Map key for the license code; every other key in the license map is a device UDID whose
     * value is that device's signature bytes.
     */
    private static final String LICENSE_CODE_KEY = "license";
    private static final String SIGNATURE_KEY = "signature";
    public static final String MISSING_UDID = "missing_udid";
    public static final String ABOUT_ACTIVATIONS = "More about Activations";

    /**
     * Time of the last write to the license cache file. File.lastModified gives 0 when the file
     * does not exist, so callers see 0 before any code has been saved.
     */
    public static long getLicenseFileLastModified() {
        File liCodeFile = getLicenseCacheFile();
        long modified = liCodeFile.lastModified();
        return modified;
    }

    /**
     * The cache file sits in PDB.decipherAppDir and its name depends on the product letter, so
     * each product kind keeps its own license file.
     */
    private static File getLicenseCacheFile() {
        File liCodeFile = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
        return liCodeFile;
    }

    /**
     * The product letter is cast to char and placed in the name, so for 'T' the file is
     * "dmTinfo.dat".
     */
    private static String getLicenseFile() {
        return "dm" + (char)getProductCode() + "info.dat";
    }

    /**
     * Maps Kind.softwareKind, plus the Util.WILL_UPDATE_TO_7 and WILL_UPDATE_TO_5 flags, to the
     * one-byte product letter that License checks codes against. The flag order matters:
     * WILL_UPDATE_TO_7 is tested first, so with both flags set a TEXTMESSAGE build gets 'E', not
     * 'A'. ADDRESSBOOK and any unlisted kind throw, so every license path in this class fails with
     * a RuntimeException for them.
     */
    public static byte getProductCode()  {
        switch (Kind.softwareKind)
        {
        case TEXTMESSAGE:
        case TMATTACH:
            if (Util.WILL_UPDATE_TO_7) {
                return 'E';
            } else if (Util.WILL_UPDATE_TO_5) {
                return 'A';
            }
            else {
                return 'T';
            }
        case VOICEMAIL:
            if (Util.WILL_UPDATE_TO_7) {
                return 'F';
            } else if (Util.WILL_UPDATE_TO_5) {
                return 'B';
            }
            else {
                return 'V';
            }
        case SCAVENGER:
            if (Util.WILL_UPDATE_TO_7) {
                return 'G';
            }
            else {
                return 'C';
            }
        case ADDRESSBOOK:
            throw new RuntimeException("No DAB");
        case REPAIR:
            return 'K';
        case ACTIVITY:
            return 'M';
        case REFRESH:
            return 'J';
        case SCREEN:
        case PLTOOL:
        	return 'H';
        case ICLOUD:
            return 'D';
        case MESSENGER:
            return 'P';
        case WHATSAPP:
            return 'L';
        case INSTAGRAM:
            return 'Q';
        case TIKTOK:
            return 'S';
        case TWITTER:
            return 'R';
        case BATTERY:
            return 'N';
        	default:
        		throw new RuntimeException("No valid product code for this product.");
        }
    }
    
    /**
     * Reverse lookup from a product letter to the display name used in the wrong-product dialog
     * and its support message. Any letter not listed, such as 'N' from BATTERY or 'M' from
     * ACTIVITY, gives null.
     */
    private static String getNameForProductCode(byte pc) {
        switch (pc) {
        case 'V': return "Decipher VoiceMail4";
        case 'B': return "Decipher VoiceMail5";
        case 'T': return "Decipher TextMessage4";
        case 'A': return "Decipher TextMessage5";
        case 'C': return "Decipher Backup Browser5";
        case 'G': return "Decipher Backup Browser";
        case 'F': return "Decipher VoiceMail";
        case 'E': return "Decipher TextMessage";
        case 'D': return "Decipher Contact Browser";
        case 'J': return "Decipher Phone Refresh";
        case 'K': return "Decipher Backup Repair";
        case 'L': return "Decipher Chat";
        case 'M': return "Decipher Activity Transfer";
        case 'P': return "Decipher Messenger Export";
        case 'Q': return "Decipher Insta Export";
        case 'R': return "Decipher Twit-DM Export";
        case 'S': return "Decipher TIK Export";
        case 'H': return "Decipher Screen Time";
        default:
            return null;
        }
    }

    /**
     * True when there is no usable license map (no file, unreadable file, or a code that failed
     * its version check) or the map has no code. In that state no device can be treated as
     * licensed.
     */
    public static boolean isPerDeviceTrial() {
        HashMap info = getLicenseInfo();
        if (info == null) {
            return true;
        }
        String license = (String) info.get(LICENSE_CODE_KEY);
        return (license == null);
    }

    /**
     * A device counts as licensed only when a license code is stored, a signature is stored under
     * its lowercase UDID and License.verify accepts that code, product letter, UDID and signature
     * together. Any missing piece means trial.
     */
    public static boolean isTrialForUDID(String udid) {
        if (isPerDeviceTrial()) {
            return true;
        }
        HashMap info = getLicenseInfo();
        if (info == null) {
            return true;
        }
        if (udid == null) {
            return true;
        }

        udid = udid.toLowerCase();

        // For the REPAIR kind this one UDID is treated as licensed before any signature lookup.
        if (Kind.softwareKind == Kind.softwareKind.REPAIR &&
                udid.equals("7b870f23a1a24f446b7e2b8a049885133b473ad5"))
            return false;

        // For TEXTMESSAGE an archive id ends with "archive" and shares the device's activation:
        // "abc123archive" is trimmed at the last "archive" to "abc123" and checked again through
        // the same method, so the same lowercase and signature rules apply.
        if (Kind.softwareKind == Kind.softwareKind.TEXTMESSAGE &&
                udid.endsWith("archive"))
        {
            int archiveStr = udid.lastIndexOf("archive");
            return isTrialForUDID(udid.substring(0,archiveStr));
        }	
        byte[] signature = (byte[]) info.get(udid);
        if (signature == null) {
            return true; 
        }
        //have licenseInfo                
        String license = (String) info.get(LICENSE_CODE_KEY);
        if (license == null) {
            return true; //don't have license code            
        } else {
            byte pc = getProductCode();
            try {
                // verify returning true means the device is licensed, so the result is negated to
                // answer "is trial". Any exception from verify is rethrown unchecked, which ends
                // the caller rather than falling back to trial.
                return !License.verify(license, pc, udid, signature);
            } catch (Exception ike) {
                throw new RuntimeException(ike); //this should never occur
            }
        }
    }

    /**
     * Stores the code in the cached map and creates an empty map when none exists. Nothing is
     * written to disk here, so callers must follow with saveLicenseInfo, as the background
     * registration does. Reading the map first may load and check the old file.
     */
    public static void setLicenseInfo(String code) {
        HashMap info = getLicenseInfo();
        if (info == null) {
            info = cachedLicenseInfo = new HashMap();
        }
        info.put(LICENSE_CODE_KEY, code);
    }
    
    /**
     * Asks the host how many activations are left for the stored code. Each call is a network
     * round trip, and any failure, including a missing code, gives 0 rather than an error.
     */
    public static int remainingActivations() {
        try {
            System.out.println("calling remaining activations");
            return License.remainingActivations(host, getLicenseCode(), getProductCode());
        } catch (Exception e) {
            System.out.println("remainingActivations:" + e);
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Counts local activations as every map entry except the license code. For example, {license,
     * udid1, udid2} gives 2. With no map the count is 0.
     */
    public static int usedActivations() {
        HashMap info = getLicenseInfo();
        if (info == null)
            return 0;
        return info.size()-1;
    }

    /**
     * Returns true only when the device was registered and verified in this call. In trial state
     * it opens the license-code dialog, passing the device along so a successful code entry comes
     * back here, and returns false at once because that flow finishes later on another thread.
     */
    public static boolean registerUDID(String udid, String commonName, Shell parentShell, Reloadable splitter) {
        if (isPerDeviceTrial()) {
            if (Main.DEBUG) {
                System.out.println("registerUDID: per device trial");
                System.out.println("udid is: " + udid);
                System.out.println("common name is: " + commonName);
                System.out.println("prod code is:" + getProductCode());
            }
            
            
            
            dialogForLicenseCode(parentShell, true, splitter, udid, commonName);
            return false;
        }
        System.out.println("registerUDID not per device trial");
        // Past the trial check the map and its code are known to exist, since isPerDeviceTrial
        // returned false on the same cached map.
        HashMap info = getLicenseInfo();
        String code = (String) info.get(LICENSE_CODE_KEY);
        if (commonName == null) {
            commonName = "Your device";
        }
        if (udid == null) {
            return false;
        }
        // UDIDs are lowercased, and TEXTMESSAGE archive suffixes are stripped in the same way
        // isTrialForUDID does, so the key stored here is the one that method later looks up.
        udid = udid.toLowerCase();
        if (Kind.softwareKind == Kind.softwareKind.TEXTMESSAGE &&
            udid.endsWith("archive"))
        {
            int archiveStr = udid.lastIndexOf("archive");
            udid = udid.substring(0,archiveStr);
        }
        try {
            if (Main.DEBUG)
                System.out.println("Registering with " + host);
            // The server returns a signature for this code, product and UDID. Verifying it locally
            // before storing means only a signature that verify accepts is ever added to the map.
            byte[] signature = License.register(host, code, getProductCode(), udid, commonName);
            if (Main.DEBUG)
                System.out.println("What did we get back? " + signature);
            boolean ok = License.verify(code, getProductCode(), udid, signature);
            if (!ok)
                Util.pingFailed(udid, commonName, code);
            if (ok) {
                // The new signature is written to disk before the remaining-activation count is
                // fetched, so a failure in the count or the dialog cannot lose the activation.
                info.put(udid, signature);
                saveLicenseInfo();

                int remaining = remainingActivations();

                String displayPhoneName = null;
                // REPAIR, ACTIVITY and REFRESH show the device name as given. Other kinds pass it
                // through translateModelNameIn, which can replace a trailing model token with a
                // readable model name.
                switch (Kind.softwareKind) {
                case REPAIR:
                case ACTIVITY:
                case REFRESH:
                    displayPhoneName = commonName;
                    break;
                default:
                    displayPhoneName = translateModelNameIn(commonName);
                }
                
                
                Main.dialogIt(displayPhoneName + " is successfully activated. You have " + remaining +
                              (remaining == 1 ? " activation remaining after this one." :
                               " activations remaining after this one."),
                              "Success!", parentShell.getDisplay(), null,
                              new MessageDialogs.DialogResponder() {
                                  public boolean getShouldCloseDialog() {
                                      return false;
                                  }
                                  public void buttonPressed() {
                                      Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated-with-decipher-textmessage/");
                                  }
                                  public String getButtonTitle() {
                                      return ABOUT_ACTIVATIONS;
                                  }
                              }, parentShell);
                return true;
            }
            else {
                // Verification failed, which this dialog presents as running out of activations.
                // Its OK button opens the license management page for the stored code.
                int used = usedActivations();
                int remaining = remainingActivations();
                Main.dialogIt("According to our records, you have activated "  + used +
                         ((used == 1) ? " device" : " devices") + " and have " +
                         remaining + " activations remaining. A web browser window will open with your license and activation information now.", 
                        "Need More Devices?", parentShell.getDisplay(),
                        new MessageDialogs.DialogResponder() {
                    public void buttonPressed() {
                        openLicenseManagement();
                    }

                    public String getButtonTitle() {
                        return "OK";
                    }

                    @Override
                    public boolean getShouldCloseDialog() {
                        return true;
                    }
                }, parentShell);
                return false;
            }
        } catch (UnknownHostException uhe) {
            Main.dialogIt("Could not connect to " + host, "Contact us", parentShell.getDisplay(), parentShell);
        }
        catch (SocketTimeoutException ste) {
            Main.dialogIt("Timeout while trying to register with " + host, "Contact us", parentShell.getDisplay(), parentShell);          
        }
        catch (Exception ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
            Main.dialogIt("Unknown registration error", "Contact us", parentShell.getDisplay(), parentShell);
            
        }
        return false;
    }
    
    /**
     * Syncs the local map with the server's activation list of [udid, notes] pairs. UDIDs the
     * server lists but the map lacks are registered here to get their signatures, using the notes
     * as the device name. Map entries the server no longer lists are removed. The file is saved
     * only when something changed.
     */
    private static void updateActivations()  {
        try {
            HashMap info = getLicenseInfo();
            String code = (String) info.get(LICENSE_CODE_KEY);
            boolean needsSaved = false;
            ArrayList<String> validUDIDs = new ArrayList<String>();
            // With no code, validUDIDs stays empty, so the pruning loop below removes every device
            // entry from the map.
            if (code != null)  {
                ArrayList<String[]> activated = License.getActivations(host, code, getProductCode());
                System.out.println("Activated is: " +activated);
                
                // A null list stops before pruning. Without this return, an empty valid list would
                // remove every stored device.
                if (activated == null) {
                    System.out.println("Aborting due to null response from server.");
                    return;
                    
                }
                
                for (String[] pair : activated) {
                    String udid = pair[0];
                    String notes = pair[1];
                    validUDIDs.add(udid);
                    
                    if (!info.containsKey(udid)) {
                        byte[] signature = License.register(host, code, getProductCode(), udid, notes);
                        info.put(udid, signature);
                        needsSaved = true;
                    }
                }
            }
            
            ArrayList<String> invalidUDIDs = new ArrayList<String>();
            // The keys to drop are collected first and removed in a second loop, because removing
            // from a HashMap while iterating its keySet throws ConcurrentModificationException.
            for (Object oudid : info.keySet()) {
                String udid = (String) oudid;
                if (udid.equals(LICENSE_CODE_KEY))
                    continue;
                if (!validUDIDs.contains(udid)) {
                    invalidUDIDs.add(udid);
                }
            }
            for (String udid : invalidUDIDs) {
                info.remove(udid);
                needsSaved = true;
            }
            
            if (needsSaved)
                saveLicenseInfo();
            
        }
        catch (Exception e) { }
        
        
    }

    private static String getDeviceSpecificInfo() {
        return PDB.decipherAppDir;
    }

    private static Boolean trial = null;
    /**
     * In-memory copy of the license map, shared by every static method here. It is null until
     * getLicenseInfo has loaded a file or setLicenseInfo has made a new map, and clearLicenseInfo
     * resets it.
     */
    private static HashMap<String, String> cachedLicenseInfo;

    /**
     * Returns "none" when there is no map at all, but null when a map exists without a code, so
     * callers may see either.
     */
    public static String getLicenseCode() {
        HashMap info = getLicenseInfo();
        if (info == null)
            return "none";
        else
            return (String) info.get(LICENSE_CODE_KEY);
    }

    /**
     * Drops both the cache and the file, so the next getLicenseInfo finds no file and reports no
     * license.
     */
    private static void clearLicenseInfo() {
        cachedLicenseInfo = null;
        File liCodeFile = getLicenseCacheFile();
        FileUtils.deleteQuietly(liCodeFile);
    }

    /*
     * @return the cached license info, or null if there was no valid info
     */
    private static HashMap getLicenseInfo() {
        try {
            // Only the first call per run, or the first after clearLicenseInfo, reads the disk and
            // contacts the server. Later calls return the same map object, so changes made through
            // it are visible everywhere until saved.
            if (cachedLicenseInfo != null) {
                return cachedLicenseInfo;
            } else {
                File liCodeFile = getLicenseCacheFile();
                if (!liCodeFile.exists()) {
                    return null;
                }
                FileInputStream fis = new FileInputStream(liCodeFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                HashMap info = (HashMap) ois.readObject();
                // The cache is set before the version check and updateActivations, because
                // updateActivations calls back into this method. Seeing the cache then, it gets
                // the same map instead of reading the file again.
                cachedLicenseInfo = info;
                ois.close();

                if (Main.DEBUG) {
                    System.out.println("cached license info:");
                    for (Object name : info.keySet()) {
                        String key = name.toString();
                        String value = info.get(name).toString();
                        System.out.println(key + " -> " + value);
                    }
                }
                String code = (String) info.get(LICENSE_CODE_KEY);
                // The stored code is rechecked against the host on every load. A missing code, or
                // one the host does not know, wipes the file and cache, so the product falls back
                // to trial.
                if (code == null || !versionCheck(code)) {
                    clearLicenseInfo();
                    return null;
                }

                updateActivations();

                return info;
            }
        } catch (IOException ioe) {
            return null;
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Saves only when a map is cached, so calling this with no license loaded writes nothing.
     */
    public static void saveLicenseInfo() {
        if (cachedLicenseInfo != null) {
            saveLicenseInfo(cachedLicenseInfo);
        }
    }
    
    /**
     * Overwrites the cache file with a Java-serialized copy of the given map. Write failures are
     * not thrown: they are printed in debug builds and sent through Util.postCrashReport.
     */
    public static void saveLicenseInfo(HashMap info) {
        try {
            File liCodeFile = getLicenseCacheFile();
            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(liCodeFile));
            oos.writeObject(info);
            oos.close();
        } catch (IOException ioe) {
            if (Main.DEBUG)
                ioe.printStackTrace();
            Util.postCrashReport(ioe, true);
        }
    }
    
    /**
     * Short form with no pending device and no cancel callback.
     */
    public static void dialogForLicenseCode(Shell parentShell, final boolean pressed,
            final Reloadable s)
    {
        dialogForLicenseCode(parentShell, pressed, s, null, null);
    }
    
    /**
     * Keeps the pending device, but passes null for the cancel callback, so cancel, purchase and
     * the failure paths reload nothing.
     */
    public static void dialogForLicenseCode(Shell parentShell, final boolean pressed, final Reloadable s, String udid, String commonName) {
        dialogForLicenseCode(parentShell, pressed, s, null, udid, commonName);
    }

    /**
     * Builds and opens the modal code-entry window; the method returns once it is open. pressed
     * picks the wording (user asked to register, or trial reminder). s is reloaded after a
     * successful registration, and cancelReloadable after cancel, purchase, a wrong-product code
     * or a failed server check. A non-null udid makes a successful registration go on to activate
     * that device.
     */
    public static void dialogForLicenseCode(Shell parentShell, final boolean pressed,
            final Reloadable s, final Reloadable cancelReloadable, String udid, String commonName) {
        final ResourceBundle res = Resources.getLocalizedStringsBundle();
        final Display theDisplay = parentShell.getDisplay();
        final Shell codeWindow = new Shell(parentShell, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        codeWindow.setText("Unlock the Full " + Util.getProductName() + "!");
        int gridColumns = 2;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = gridColumns;
        gridLayout.marginWidth = 10;
        gridLayout.marginTop = 10;
        codeWindow.setLayout(gridLayout);
        codeWindow.setImages(Main.icons);
        
        Text text = new Text(codeWindow, SWT.READ_ONLY | SWT.WRAP);
        if (pressed) {
            text.append("Thank you for registering your copy of " + Util.getProductName() + ". Please paste/enter your license code below.");
            text.append(text.getLineDelimiter());
            text.append("License codes are case sensitive.");
            text.append(text.getLineDelimiter());
            text.append("If you do not have a license code, you can purchase one from our website.");
        } else {
            text.append("Thank you for using the ");
            text.append(Util.getProductName());
            text.append(" trial. We hope you'll consider ");
            text.append(text.getLineDelimiter());
            text.append("registering the software.");
            text.append(" You can purchase a license code from our website.");
        }
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalSpan = gridColumns;
        gridData.grabExcessHorizontalSpace = true;
        text.setLayoutData(gridData);
        text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        Label codeLabel = new Label(codeWindow, SWT.NONE);
        codeLabel.setText("License Code:");
        gridData = new GridData();
        gridData.verticalIndent = 10;
        codeLabel.setLayoutData(gridData);

        final Text codeText = new Text(codeWindow, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = gridColumns - 1;
        gridData.verticalIndent = 10;
        // Cleans pasted codes as the user types: surrounding blanks and line breaks are removed,
        // and the field is rewritten only when that changed something. setText can leave the caret
        // past the new end, so it is moved to the end. Rewriting fires this listener again, but
        // the second pass finds nothing to change, which ends the loop.
        codeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                String enteredCode = codeText.getText();
                if (enteredCode == null) return;
                String originalEnteredCode = enteredCode;
                enteredCode = enteredCode.trim();
                enteredCode = enteredCode.replaceAll(Text.DELIMITER, "");
                enteredCode = enteredCode.replaceAll("\n", "");
                if (!enteredCode.equals(originalEnteredCode)) {
                    Point selectionIndex = codeText.getSelection();
                    codeText.setText(enteredCode);
                    if (selectionIndex.x > enteredCode.length()) {
                        codeText.setSelection(enteredCode.length());
                    }
                }
            }
        });
        codeText.setLayoutData(gridData);
        codeText.setText(""); 
        codeText.setFocus();

        Composite buttonGroup = new Composite(codeWindow, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        buttonGroup.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = gridColumns;
        buttonGroup.setLayoutData(gridData);
        Button b = new Button(buttonGroup, SWT.PUSH);
        b.setText(res.getString("REGISTER"));
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        b.setLayoutData(gridData);
        // One handler serves both the Register button and the Enter key in the single-line field
        // (widgetDefaultSelected), so both start the same checks.
        SelectionAdapter registerOrEnter = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRegister();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                doRegister();
            }

            public void doRegister() {
                String codeX = codeText.getText();
                if (codeX != null) codeX = codeX.trim();
                if (codeX.length() == 0) {
                    codeText.setMessage("Please enter a non-empty license code.");
                    return;
                }
                final String code = codeX;
                // License.check is a local check of the code against this product letter. Only an
                // OK result leads to any server contact.
                License.CodeCheckResult checkResult = License.check(code, getProductCode());
                if (checkResult == License.CodeCheckResult.OK) {
                    // The progress dialog opens before the code window is disposed, so the user
                    // always sees a window while the server work runs on the background thread.
                    final Shell loading = Main.dialogIt("Registering and Getting License Info...", "Registering", theDisplay,
                            null, parentShell, true, true);
                    codeWindow.close();
                    codeWindow.dispose();

                    Thread background = new Thread(new Runnable() {
                        public void run() {
                            if (Main.DEBUG) {
                                System.out.println("Code ok, registering: " + code);
                            }
                            // The server check runs on the background thread, and every widget
                            // call after it is wrapped in syncExec, because SWT widgets may only
                            // be touched on the display thread. If the host does not confirm the
                            // code, nothing is stored and the user gets a connection-help dialog
                            // with support and FAQ buttons.
                            if (!versionCheck(code)) {
                                final String finalCode = code;
                                theDisplay.syncExec(new Runnable() {
                                    public void run() {
                                        MessageDialogs.showPackedModalButtons("Unable to establish a connection to our license server" +
                                        		" to register your code. Usually this is solved by changing Wi-Fi networks." +
                                        		" If you have a firewall or security software, please allow " +
                                                Util.getProductName() + " internet access.",
                                                "Unable to Register License Code", theDisplay, parentShell, new MessageDialogs.DialogResponder[]{ 
                                                MessageDialogs.OK_DIALOG_RESPONDER,
                                                        new MessageDialogs.DialogResponder() {
                                                            public void buttonPressed() {
                                                                Util.openURLInBrowser("http://vendor.example/support.html?dbr=Unable%20to%20establish%20a%20connection%20to%20license%20server%20to%20register%20code%20" + finalCode);
                                                            }
                                                            public String getButtonTitle() {
                                                                return "Contact Support";
                                                            }
                                                            @Override
                                                            public boolean getShouldCloseDialog() {
                                                                return false;
                                                            }
                                                        },
                                                        new MessageDialogs.DialogResponder() {
                                                            @Override
                                                            public void buttonPressed() {
                                                                Util.openURLInBrowser("https://vendor.example/support/knowledge-base/i-just-paid-for-a-decipher-tools-program-and-my-license-code-doesnt-work/");
                                                            }
                                                            @Override
                                                            public String getButtonTitle() {
                                                                return "FAQ";
                                                            }
                                                            @Override
                                                            public boolean getShouldCloseDialog() {
                                                                return false;
                                                            }
                                                        }
                                                }, 350, false);
                                        loading.close();
                                        loading.dispose();
                                        if (cancelReloadable != null)
                                            cancelReloadable.reload();
                                    }
                                });
                                return;
                            }
                            // The order matters: store the code, write it to disk, then sync
                            // activations, so the server's device list lands in a map that already
                            // holds the new code.
                            setLicenseInfo(code);
                            saveLicenseInfo();
                            updateActivations();
                            // When the dialog was opened from registerUDID, the pending device is
                            // registered right away on the display thread. That call makes its own
                            // server requests and shows its own result dialog.
                            if (udid != null) {
                                theDisplay.syncExec(new Runnable() {
                                    public void run() {
                                        registerUDID(udid, commonName, parentShell, s);
                                        loading.close();
                                        loading.dispose();
                                        if (s != null) s.reload();
                                    }
                                });
                            } else {
                                theDisplay.syncExec(new Runnable() {
                                    public void run() {
                                        // Worked example: with 2 used and 3 remaining the text
                                        // reads "We've applied your license with its 2 active
                                        // devices. Your license has 3 unused device
                                        // seats/activations ready to apply."; with nothing
                                        // remaining it ends in a plain period. Each
                                        // remainingActivations call here is a separate server
                                        // request.
                                        StringBuilder message = new StringBuilder();
                                        message.append("We've applied your license");
                                        if (usedActivations() > 0) {
                                        	message.append(" with its ");
                                        	message.append(usedActivations() + "");
                                        	message.append(" active devices");
                                        }
                                        if (remainingActivations() > 0) {
                                            message.append(". Your license has ");
                                            message.append(remainingActivations() + "");
                                            message.append(" unused device seats/activations ready to apply.");
                                        } else {
                                        	message.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
                                        }
                                        Main.dialogIt(message.toString(), "Thank You for Registering!", theDisplay,
                                                null, new MessageDialogs.DialogResponder() {
                                            public void buttonPressed() {
                                                Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated-with-decipher-textmessage/");
                                            }

                                            public String getButtonTitle() {
                                                return Registration.ABOUT_ACTIVATIONS;
                                            }
                                            @Override
                                            public boolean getShouldCloseDialog() {
                                                return false;
                                            }
                                        }, parentShell);
                                        if (s != null) s.reload();
                                        loading.close();
                                        loading.dispose();
                                    }
                                });
                            }
                        }
                    });
                    background.start();
                } else {
                    // A code that fails only because it belongs to another product, and still
                    // validates, gets its own dialog naming that product. The user can send the
                    // code and both product names to support.
                    Byte codePC = License.getProductCode(code);
                    if (checkResult == License.CodeCheckResult.PRODUCT_CODE_MISMATCH
                        && codePC != null && License.validate(code))
                    {
                        final byte pc = codePC, thisPC = getProductCode();
                        String codeAppName = getNameForProductCode(pc);
                        String dialogText = "This license code is for " + codeAppName + " and this program is " + Util.getMajorVersionString() + ". Please contact us so that we can assist you.";
                        Main.dialogIt(dialogText, "License is For Another Program", theDisplay, new MessageDialogs.DialogResponder() {
                            public void buttonPressed() {
                                StringBuilder supportMessage = new StringBuilder(100);
                                supportMessage.append("Wrong code dialog: entered code for ");
                                supportMessage.append(getNameForProductCode(pc));
                                supportMessage.append(" but software is ");
                                supportMessage.append(getNameForProductCode(thisPC));
                                supportMessage.append(". Code was: ");
                                supportMessage.append(code);
                                supportMessage.append(".");
                                try {
                                    // URLEncoder encodes spaces as '+', and these are turned into
                                    // "%20" so the support form gets real spaces. If UTF-8
                                    // encoding fails, a shorter link with only the two product
                                    // letters is used.
                                    Util.openURLInBrowser("http://vendor.example/support.html?dbr=" + URLEncoder.encode(supportMessage.toString(), "UTF-8").replaceAll("\\+", "%20"));
                                } catch (UnsupportedEncodingException uee) {
                                    Util.openURLInBrowser("http://vendor.example/support.html?dbr=Wrong%20code%20dialog%20ref" + pc + "%20ref" + thisPC);
                                }
                                
                            }

                            public String getButtonTitle() {
                                return "Contact Support";
                            }

                            @Override
                            public boolean getShouldCloseDialog() {
                                return true;
                            }
                        }, parentShell);
                        codeWindow.close();
                        if (cancelReloadable != null)
                            cancelReloadable.reload();
                        return;
                    }
                    // Codes are case sensitive. A failing code with lowercase letters is retried
                    // once in upper case, for example "abc-12" becomes "ABC-12". On the second
                    // pass the code equals its upper-case form, so this branch is skipped and the
                    // retry cannot loop.
                    String upperCased = code.toUpperCase();
                    if (!code.equals(upperCased)) {
                        codeText.setText(upperCased);
                        doRegister();
                        return;
                    }

                    // Last resort for a code that failed every check: a not-a-code dialog over the
                    // code window, whose support button sends the typed code URL-encoded.
                    MessageDialogs.showPackedModalButtons(res.getString("REGISTER_NOT_A_CODE"),
                            res.getString("REGISTER_NOT_A_CODE_TITLE"), theDisplay, codeWindow,
                            new MessageDialogs.DialogResponder[]{
                            MessageDialogs.OK_DIALOG_RESPONDER,
                            new MessageDialogs.DialogResponder() {
                                public String getButtonTitle() {
                                    return "Contact Support";
                                }

                                public void buttonPressed() {
                                    try {
                                        String message = URLEncoder.encode("I entered my license code and it is saying it is invalid. The license code I entered is "  + code + ".", "UTF-8");
                                        message = message.replaceAll("\\+", "%20");
                                        Util.openURLInBrowser("http://vendor.example/support.html?dbr=" + message);
                                    } catch (UnsupportedEncodingException uee) {
                                        Util.openURLInBrowser("http://vendor.example/support.html");
                                    }
                                }
                                @Override
                                public boolean getShouldCloseDialog() {
                                    return true;
                                }
                            }
                            }, 350, false);
                }
            }
        };
        b.addSelectionListener(registerOrEnter);
        codeText.addSelectionListener(registerOrEnter);

        b = new Button(buttonGroup, SWT.PUSH | SWT.CENTER);
        b.setText(res.getString("PURCHASE_CODE"));
        // Buying closes the code window, opens the purchase page for the current kind and runs the
        // cancel callback, the same way Cancel does.
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                codeWindow.close();
                openPurchasePage();
                if (cancelReloadable != null) {
                    cancelReloadable.reload();
                }
            }
        });
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        b.setLayoutData(gridData);

        b = new Button(buttonGroup, SWT.PUSH);
        b.setText(res.getString("CANCEL"));
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                codeWindow.close();
                if (cancelReloadable != null) {
                    cancelReloadable.reload();
                }
            }
        });
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        b.setLayoutData(gridData);
        // The computed size is replaced by pack() below, so only the computed location takes
        // effect.
        Rectangle clientConstraints = Util.calculateWindowLocation(parentShell,
                theDisplay, 500, 150);
        codeWindow.setSize(clientConstraints.width, clientConstraints.height);
        codeWindow.setLocation(clientConstraints.x, clientConstraints.y);
        if (Main.DEBUG)
            System.out.println("codeWindow before open" + codeWindow);
        codeWindow.pack();
        codeWindow.open();
    }

    private static String getUpgradeLink() {
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        switch (Kind.softwareKind) {
        case VOICEMAIL:
            return res.getString("PURCHASE_VOICEMAIL");

        case SCAVENGER:
            return res.getString("PURCHASE_SCAVENGER");

        case ADDRESSBOOK:
            return res.getString("PURCHASE_ADDRESSBOOK");

        default:
            return res.getString("PURCHASE_TEXTMESSAGE");
        }
    }

    /**
     * Purchase page for the running kind. Kinds not listed throw in debug builds so the missing
     * page shows up in testing; release builds fall back to the site's home page.
     */
    public static String getPurchaseUrl() {
        switch (Kind.softwareKind) {
        case TEXTMESSAGE:
            return "https://vendor.example/purchase-decipher-text-message.html";
        case VOICEMAIL:
            return "https://vendor.example/purchase-decipher-voicemail.html";
        case SCAVENGER:
        case ADDRESSBOOK:
            return "https://vendor.example/purchase-decipher-backup-browser.html";
        case REPAIR:
            return "https://vendor.example/purchase-decipher-backup-repair.html";
        case WHATSAPP:
            return "https://vendor.example/purchase-decipher-chat.html";
        case SCREEN:
            return "https://vendor.example/purchase-decipher-screen-time.html";
        case MESSENGER:
            return "https://vendor.example/purchase-decipher-messenger-export.html";
        case INSTAGRAM:
            return "https://vendor.example/purchase-decipher-insta-export.html";
        case TWITTER:
            return "https://vendor.example/purchase-decipher-twit-dm-export.html";
        case TIKTOK:
            return "https://vendor.example/purchase-decipher-tk-export.html";
        default:
            if (Main.DEBUG)
                throw new RuntimeException("Need purchase url");
            return "https://vendor.example/";
        }
    }

    public static void openPurchasePage() {
        String url = getPurchaseUrl();
        Util.openURLInBrowser(url);
    }

    /**
     * Confirms a code with the host. Null, or a code that fails the local check, gives false, and
     * so does a lookup that returns no version. A network error gives true, so being offline never
     * wipes a stored license in getLicenseInfo.
     */
    public static boolean versionCheck(String license) {
        if (license == null) {
            if (Main.DEBUG)
                System.out.println("License is null******");
            return false;
        }
        if (Main.DEBUG) {
            System.out.println("License code is: " + license);
        }
        byte pc = getProductCode();
                
        String version = null;
        if (License.check(license, pc) == License.CodeCheckResult.OK) {
            try {
                version = License.lookup(host, license, pc);
            }
            catch (IOException ioe) {
                if (Main.DEBUG) {
                    ioe.printStackTrace();
                }
                return true;
            }
        }
        if (Main.DEBUG) {
            System.out.println("version is [" + version + "]");
            if (version != null) {
                System.out.println("version.length() is [" + version.length() + "]");
            }
        }
        return version != null;
    }

    /**
     * Returns the host's version string for the stored code, trimmed, or null when there is no
     * map, no code or a network error. If the host does not know the code, the license is wiped,
     * the given shell is disabled and a dialog whose OK exits the process is shown. "0.0.0" is
     * returned in the meantime.
     */
    public static String getLatestVersionNumber(Shell toErrorInto) {
        HashMap info = getLicenseInfo();
        if (info == null) {
            System.out.println("INFO IS NULL");
            return null;
        }
        String license = (String) info.get(LICENSE_CODE_KEY);
        if (license == null) {
            if (Main.DEBUG)
                System.out.println("License is null******");
            return null;
        }
        if (Main.DEBUG) {
            System.out.println("License code is: " + license);
        }
        byte pc = getProductCode();
        
        
        
        String version = null;
        if (License.check(license, pc) == License.CodeCheckResult.OK) {
            try {
                version = License.lookup(host, license, pc);
            }
            catch (IOException ioe) {
                return null;
            }
        }
        if (version == null) {
            final ResourceBundle res = Resources.getLocalizedStringsBundle();
            if (Main.DEBUG)
                System.out.println("exiting from invalid license...");
            clearLicenseInfo();
            toErrorInto.setEnabled(false);
            Main.dialogIt(res.getString("LICENSE_NOT_VALID"),
                    res.getString("REGISTER_CODE_INVALID_TITLE"),
                    toErrorInto.getDisplay(),
                    new MessageDialogs.DialogResponder() {

                public void buttonPressed() {
                    System.exit(0);
                }

                public String getButtonTitle() {
                    return "OK";
                }
                @Override
                public boolean getShouldCloseDialog() {
                    return true;
                }
            }, toErrorInto);
            return "0.0.0";
        }
        return version.trim();
    }
    
    /**
     * The version string the update server gave at the last isLatestVersionUnregistered(), or
     * null when it gave no answer (which that method counts as up to date).
     */
    static volatile String lastUpdateAnswer = null;

    public static boolean isLatestVersionUnregistered() {
        lastUpdateAnswer = null;
        try {
            String out;
            // The "\\A" delimiter makes next() return the whole response body as one token. The
            // page is picked by product letter, and its trimmed text is compared with
            // Util.isAtLeastVersion.
            out = new Scanner(new URL("http://vendor.example/updates/" + Character.toString((char) getProductCode()) + ".html").openStream(), "UTF-8").useDelimiter("\\A").next();
            lastUpdateAnswer = out;
            if (out == null) {
                return true;
            }
            return Util.isAtLeastVersion(out.trim());
        } catch (Exception e) {
            if (Main.DEBUG) {
                System.out.println(e);
                e.printStackTrace();
            }
            // Any failure, including no network, counts as up to date, so update prompts never
            // appear offline.
            return true;
        }
    } 
    
    public static void openLicenseManagement() {
        openLicenseManagement(getLicenseCode());
    }
    
    public static void openLicenseManagement(String licenseCode) {
        // The code goes into the query as given, without URL encoding, next to the product letter.
        Util.openURLInBrowser("http://vendor.example/license-management/info.php?licensecode=" + licenseCode + "&product=" + (char) getProductCode());
    }
    
    /**
     * Opens a proxy settings window, filled in from the saved proxyHost and proxyPort preferences.
     * Both buttons apply the result to the JVM proxy properties at once through
     * setupProxyFromPreferences.
     */
    public static void setupProxy(Shell parent) {
        Shell proxySetupWindow = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.PRIMARY_MODAL);
        proxySetupWindow.setText("Proxy setup");
        proxySetupWindow.setImages(Main.icons);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        proxySetupWindow.setLayout(gridLayout);
        Label l = new Label(proxySetupWindow, SWT.READ_ONLY | SWT.WRAP);
        l.setText("Enter proxy settings told to you by a network adminstrator.");
        Label l2 = new Label(proxySetupWindow, SWT.READ_ONLY | SWT.WRAP);
        l2.setText("If you're unsure whether you use a proxy, leave these blank.");
        
        Composite hostGroup = new Composite(proxySetupWindow, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        hostGroup.setLayout(gridLayout);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 1;
        hostGroup.setLayoutData(gridData);
        Label hostLabel = new Label(hostGroup, SWT.READ_ONLY | SWT.WRAP);
        hostLabel.setText("HTTP Proxy host:");
        final Text hostText = new Text(hostGroup, SWT.BORDER);
        hostText.setText((String)Preferences.getPreferenceItem("proxyHost", ""));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        hostText.setLayoutData(gridData);
        
        Composite portGroup = new Composite(proxySetupWindow, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        portGroup.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 1;
        portGroup.setLayoutData(gridData);
        Label portLabel = new Label(portGroup, SWT.READ_ONLY | SWT.WRAP);
        portLabel.setText("HTTP Proxy port:");
        final Text portText = new Text(portGroup, SWT.BORDER);
        portText.setText((String)Preferences.getPreferenceItem("proxyPort", ""));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        portText.setLayoutData(gridData);
        
        Composite buttonGroup = new Composite(proxySetupWindow, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        buttonGroup.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 1;
        buttonGroup.setLayoutData(gridData);
        
        Button clearClose = new Button(buttonGroup, SWT.PUSH);
        clearClose.setText("Clear Proxy Settings and Close");
        
        Button saveClose = new Button(buttonGroup, SWT.PUSH);
        saveClose.setText("Save Proxy Settings and Close");
        saveClose.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e) {
                // Blank fields are skipped, not cleared, so saving with an empty field keeps the
                // earlier value. Only the clear button removes a stored host or port.
                String host = hostText.getText().trim();
                String port = portText.getText().trim();
                if (host.length() > 0)
                    Preferences.setPreferenceItem("proxyHost", host);
                if (port.length() > 0)
                    Preferences.setPreferenceItem("proxyPort", port);
                setupProxyFromPreferences();
                proxySetupWindow.close();
            }
        });
        clearClose.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e) {
                Preferences.clearPreferenceItem("proxyHost");
                Preferences.clearPreferenceItem("proxyPort");
                setupProxyFromPreferences();
                proxySetupWindow.close();
            }
        });
        // Packing first gives the window its preferred size, which is then used to work out a
        // centered location.
        proxySetupWindow.pack();
        Point size = proxySetupWindow.getSize();
        Display display = parent.getDisplay();
        Rectangle r = Util.calculateWindowLocation(parent, display, size.x, size.y);
        
        proxySetupWindow.setLocation(new Point(r.x, r.y));
        proxySetupWindow.open();
    }
    
    /**
     * A non-empty value sets the system property. A null or empty value removes it, so the JVM
     * goes back to a direct connection.
     */
    private static void setClearProperty(String key, String value) {
        if (value != null && value.length() > 0)
            System.setProperty(key, value);
        else
            System.clearProperty(key);
        
    }
    
    /**
     * The same host and port are used for both http and https, and they affect every URL
     * connection opened later in this JVM, including the License calls.
     */
    public static void setupProxyFromPreferences() {
        String host = (String)Preferences.getPreferenceItem("proxyHost", null);
        setClearProperty("http.proxyHost", host);
        setClearProperty("https.proxyHost", host);
        String port = (String)Preferences.getPreferenceItem("proxyPort", null);
        setClearProperty("http.proxyPort", port);
        setClearProperty("https.proxyPort", port);
        if (Main.DEBUG)
            System.out.println("Setup proxy to: " + host + ":" + port);
    }
    
    /**
     * Replaces the last whitespace-separated token of a device name with its readable model name
     * in parentheses. For example, if Splitter.mapTypeToName("X1") gives "Model Y", then "My Phone
     * X1" becomes "My Phone (Model Y)". An unknown token, or one that maps to the default model
     * name, leaves the trimmed name unchanged.
     */
    public static String translateModelNameIn(String commonName) {
        if (commonName == null)
            return null;
        commonName = commonName.trim();
        String[] pieces = commonName.split("\\s");
        if (pieces.length == 0)
            return commonName;
        String maybeModel = pieces[pieces.length-1];
        String maybeTranslate = Splitter.mapTypeToName(maybeModel);
        if (maybeTranslate == null || maybeTranslate.equals(Splitter.DEFAULT_MODEL_TYPE_NAME))
            return commonName;
        else {
            StringBuilder sb = new StringBuilder(100);
            for (int i = 0; i < pieces.length-1; i++) {
                sb.append(pieces[i]);
                sb.append(" ");
            }
            sb.append("(");
            sb.append(maybeTranslate);
            sb.append(")");
            return sb.toString();
        }
        
    }

    
    /**
     * Debug-only report of the stored proxy settings and, when not on a Mac, the system proxy
     * printed by "netsh winhttp show proxy".
     */
    public static void debugPrintProxySettings() {
        if (Main.DEBUG) {
            String host = (String)Preferences.getPreferenceItem("proxyHost", null);
            String port = (String)Preferences.getPreferenceItem("proxyPort", null);
            System.out.println("Stored proxy info is: " + host + ":" + port);

            if (!Util.IS_MAC)
            try {
                OutputStream os = null;
                InputStream is = null;
                Runtime runtime = java.lang.Runtime.getRuntime();
                java.lang.Process process = null;
                process = runtime.exec(
                        new String[] { "netsh", "winhttp", "show", "proxy" });


                os = process.getOutputStream();
                is = process.getInputStream();
                // The child's stdin is closed before its output is read, so the command cannot sit
                // waiting for input while this thread blocks on readLine.
                os.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }
                is.close();
                
                // openConnection only builds the connection object and does not connect, so this
                // prints the URL without any network traffic.
                URL url = new URL("https://www.google.com");
                url.openConnection();
                
                System.out.println(url);
            } catch(Throwable t) {
               t.printStackTrace();
            }
        }
    }
}
