/*
 * Bridges a native message database, kept as sms.sqlite in a per-user data folder, to phone
 * backups. As the backup file filter it picks out message, attachment, contact and mail-recents
 * files, and decrypts sms.db and its write-ahead log into temp copies; sync then feeds that map to
 * the native syncDB and syncAB and copies or hard-links each attachment queued for it. The static
 * initializer loads the native library and resolves the data folder, which the constructor, every
 * path helper and the placeholder code rely on. Several fields hold state for one pass only:
 * imgInfo during sync, devices and ab while their load methods run, and the recover fields while
 * getLostMessagesForDevice walks saved database copies. That recovery pass turns raw message
 * fragments into RecoveredMessage lists, naming senders from handles or from mail-recents
 * timestamps, and insertMessages can write them back.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.sqlite.SQLiteException;

public class PDB implements BackupFileFilter{
        private static final boolean TRY_RECOVER=true;
        
        private long db;

        /**
         * Deletes a file or a whole directory tree, children first, because File.delete fails on a
         * non-empty directory. The first entry that can't be deleted stops the walk with a
         * RuntimeException, and anything not yet reached stays in place.
         */
        private static void delete(File f) throws IOException {
          if (f.isDirectory()) {
            for (File c : f.listFiles())
              delete(c);
          }
          if (!f.delete())
            throw new RuntimeException("Failed to delete file: " + f);
        }
    
        /**
         * Both lookups are native. getAppDir supplies the base of the data folder on non-Mac
         * systems when no redirect settings file exists, as the static initializer shows.
         */
        public native static String getAppDir();
        public native static String getUserProfileDir();
        /**
         * Set only at the end of the constructor's fallback: the first open failed, the old files
         * were moved aside and the second open succeeded.
         */
        public boolean wasCorrupted = false; // Whether or not we needed to do rename of old items to handle errors in sqlite.
        
        /**
         * All three are filled once by the static initializer. decipherAppDir is the data folder
         * path, decipherAppDirFile is the same folder as a File (created if absent), and
         * decipherAppDirSettingsFile is the optional redirect file. uniqueDecipherFile, dbFile,
         * cleanTempFiles and the placeholder code all build their paths from these.
         */
        static String decipherAppDir = null;
        static File decipherAppDirFile = null;
        static File decipherAppDirSettingsFile = null;
        
        /**
         * Removes two kinds of leftovers from the data folder: fop-fonts.cache, and generated HTML
         * files whose names begin with dtm_msgs, such as dtm_msgs3.html. Each part sits in its own
         * try, so a failure in the first still lets the second run. Errors, including the one
         * raised when the folder can't be listed, are printed and not rethrown.
         */
        public static void cleanTempFiles() {
            try {
                File fopFontCache = new File(decipherAppDirFile, "fop-fonts.cache");
                if (fopFontCache != null && fopFontCache.exists()) {
                    boolean deleted = fopFontCache.delete();
                    if (Main.DEBUG) {
                        System.out.println("cleanTempFiles fop-fonts.cache " + deleted);
                    }
                }
                else {
                    if (Main.DEBUG) {
                        System.out.println("cleanTempFiles fop-fonts.cache did not exist");
                    }
                }
            }
            catch (Throwable ioe) {
                ioe.printStackTrace();
            }
            try {
                File[] allFiles = decipherAppDirFile.listFiles();
                for (File f : allFiles) {
                    String name = f.getName();
                    if (name.endsWith(".html") && name.startsWith("dtm_msgs")) {
                        FileUtils.deleteQuietly(f);
                    }
                }
            }
            catch (Throwable ioe) {
                ioe.printStackTrace();
            }
            
        }
        
        public native static void remapOut(String output);
        public native static void flushOut();
        public static String getDecipherAppDir() { return decipherAppDir; }
        /**
         * Prints the caller's label with the current thread's name and id, and only when
         * Main.DEBUG is on; otherwise it has no effect.
         */
        public static void printThreadInfo(String commentary) {
            Thread t = Thread.currentThread();
            if (Main.DEBUG)
                System.out.println(commentary + ": " + t.getName() + " " + t.getId());
        }
        private native void open(String path) throws PDBException;
        private native void close();

        /**
         * Builds an object without calling open, so no database file is read, created or moved.
         * The flag only tells this constructor apart from the no-argument one.
         */
        protected PDB(boolean notused) {   }
        /**
         * Opens sms.sqlite in the data folder. On any failure it moves the known data files into a
         * backup folder (names beginning attach, left, right or preview, plus sms.sqlite), then
         * calls open again on the same path and sets wasCorrupted. If that second open fails, the
         * PDBException escapes. A data folder that can't be listed raises
         * DataFolderMissingException instead.
         */
        public PDB() throws PDBException, CrashReporter.DataFolderMissingException {
          try {
              if (Main.DEBUG)
                  System.out.println("Opening db file");
              if (Main.DEBUG)
                  System.out.println("from thread id: " + Thread.currentThread().getId());
              open(decipherAppDir + File.separator + "sms.sqlite");
              if (Main.DEBUG)
                  System.out.println("Successful db file open");
          } catch (Exception e) {
                if (Main.DEBUG)
                    System.out.println("Error opening db file: "+e);
                
                //if we got here, rename all the old files out of the way!
                String backupFolder = System.getProperty("user.home")+File.separator+"Desktop"+File.separator+"DecipherTextBackup";
                // The backup path is built from the user.home property, so the desktop folder is
                // taken under the home directory on every platform. The folder is created when
                // absent.
                File backupFolderFile = new File(backupFolder);
                if(!backupFolderFile.exists()) backupFolderFile.mkdirs();
                
                FilenameFilter dtmFiles = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("attach") || name.startsWith("left") || name.startsWith("right") || name.startsWith("preview") || name.equals("sms.sqlite");
                    }
                };
                // listFiles returns null only when the folder is not a directory or can't be read.
                // That is reported as a missing or disconnected data folder, and no file is moved
                // in that case.
                File[] toMove = decipherAppDirFile.listFiles(dtmFiles);
                if (toMove == null) {
                    if (Main.DEBUG)
                        System.out.println("DecipherAppDir was invalid path, or I/O error.");
                    String linkTarget = null;
                    
                    // If the data folder is a symbolic link, its target is added to the error
                    // text. readSymbolicLink throws for a plain or missing path, and the catch
                    // leaves linkTarget null, so nothing is appended.
                    try {
                        Path dmFolderPath = decipherAppDirFile.toPath();
                        Path link = Files.readSymbolicLink(dmFolderPath);
                        if (link != null) {
                            linkTarget = link.toString();
                        }
                    }
                    catch(Throwable t) {
                        linkTarget = null;
                    }
                    
                    // Debug only: walks from the data folder up to the root, printing whether each
                    // level exists. Under a folder named Volumes, the Mac mount point, it also
                    // lists the entries, to show which drives are attached.
                    if (Main.DEBUG) {
                        if (decipherAppDirFile != null) {
                            File folder = decipherAppDirFile;
                            while (folder != null) {
                                System.out.println("folder: " + folder  + " exists? " + folder.exists());
                                if (folder.getName().equals("Volumes")) {
                                    for (File volume : folder.listFiles()) {
                                        System.out.println("volume: " + volume);
                                    }
                                }
                                folder = folder.getParentFile();
                            }
                        }
                    }
                    
                    throw new CrashReporter.DataFolderMissingException("The Decipher TextMessage data folder\n\n" 
                            + decipherAppDirFile + "\n\n" 
                            + "is missing, or is on an external/network shared drive that disconnected.\n" 
                            + "Please contact us (support@vendor.example) for assistance! " 
                            + (linkTarget == null? "" : linkTarget));
                }
                // Each file first tries a rename to the same name in the backup folder. If that
                // fails, File.createTempFile makes a fresh unique name in that folder from the
                // file's name and extension, and the rename is tried onto it. Every accepted name
                // has at least three characters, which createTempFile requires of its prefix.
                for(File f : toMove) {
                    String name = f.getName(); 
                    String suffix = BackupLoader.getExtension(f); 
                        try {
                            boolean success = f.renameTo(new File(backupFolder+File.separator+name));
                            if(!success) f.renameTo(File.createTempFile(name, suffix, backupFolderFile));    
                        } catch (IOException ioe) {
                            throw new RuntimeException("While moving old files: "+ioe);
                        }
                }
                // Runs only after the moves, so when they succeeded the old sms.sqlite is no
                // longer at this path.
                open(decipherAppDir + File.separator + "sms.sqlite");
                wasCorrupted = true;
            }
            
        }

        /**
         * close is private and this is its only caller in the class, so the native database stays
         * open until the garbage collector finalizes the object.
         */
        @Override
        protected void finalize() throws Throwable {
            if (Main.DEBUG)
                System.out.println("PDB finalizer");
            close();
        }
        /**
         * Checks the same sms.sqlite path the constructor opens; it neither opens nor creates the
         * file.
         */
        public static boolean dbExists() {
            return dbFile().exists();
        } 
        public static File dbFile() {
            return new File(decipherAppDir + File.separator + "sms.sqlite");
        }
        
        /**
         * Native import of one device's sms.db copy. sync uses the returned value as the device id
         * (did): a negative value means failure, and -16000 in particular triggers the update
         * prompt.
         */
        private native long syncDB(String dbFile, String udid, String name, String type, String version, String number, long datelong) throws PDBException;
        protected native void syncAB(long did, String abFile, String abiFile) throws PDBException;
        private int syncImage(long did, long mid, String preview, String picture) throws PDBException {
            return syncImage(did, mid, preview, picture, null);
        }
        /**
         * sync uses the returned count in its second pass: a value above zero means the file
         * copies should be made, otherwise the reserved names are deleted. handleMissingImageInfo
         * calls this with a GUID and no preview.
         */
        private native int syncImage(long did, long mid, String preview, String picture, String guid) throws PDBException;
        private native void syncReplacementImage(long dtmPk, String picturePath, String previewPath) throws PDBException;
        /**
         * Called once at the end of sync, after every attachment has been handled, with the same
         * did.
         */
        private native void finishSyncImage(long did);
        
        /**
         * Common type for imgInfo entries, so one list can carry ImageInfo (with its replacement
         * subtype) and MissingImageInfo. sync tells them apart with instanceof.
         */
        private interface TMAttachmentInfo { }
        
        //storing preliminary image info
        private static class ImageInfo implements TMAttachmentInfo {
            long mid;
            String picture;
            String preview;
            String attachmentGUID;

            public ImageInfo(long mid, String pic, String pre, String guid) {
                this.mid = mid;
                this.picture = pic;
                this.preview = pre;
                this.attachmentGUID = guid;
            }
            
            public void doSyncImage(PDB pdb, long did, String copyPreviewPath, String copyPicPath) throws PDBException {
                pdb.syncImage(did, mid, copyPreviewPath, copyPicPath);
            }
            
            /**
             * Returns null when there is no GUID, because handleMissingImageInfo refuses entries
             * without one; callers then skip the placeholder. Otherwise the result keeps this mid
             * and GUID with the given kind, for example FILE_IS_MISSING.
             */
            public MissingImageInfo convertToMissingImageInfo(int kind) {
                if (attachmentGUID == null) {
                    return null;
                }
                else {
                    if (Main.DEBUG)
                        System.out.println("Converting to MissingImageInfo kind: " + kind);
                    return new MissingImageInfo(this.mid, this.attachmentGUID, kind);
                }
            }
            
            /**
             * False here and true only in ReplacementImageInfo. handleNormalSyncImage checks it so
             * that an unusable replacement file leaves the existing placeholder in place instead
             * of storing another.
             */
            public boolean isReplacementCandidate() {
                return false;
            }
        }
    
        /**
         * sync creates this afresh just before syncDB and sets it to null at its end, so it is
         * valid only inside one sync call. Entries are removed as they are handled. ImageInfo
         * entries still present after the first loop get a second chance in the scan of remaining
         * backup files, matched by mid.
         */
        private List<TMAttachmentInfo> imgInfo;
        /**
         * Appends a pending attachment to imgInfo. A sync must be in progress, since imgInfo is
         * null outside one.
         */
        private void imageInfo(long mid, String pic, String pre, String guid) {
            imgInfo.add(new ImageInfo(mid, pic, pre, guid));
        }
       
        /**
         * An attachment that gets a placeholder image instead of its own file. The kind constants
         * 1 to 4 choose which placeholder is used.
         */
        public static class MissingImageInfo implements TMAttachmentInfo {
            long originalMID;
            String originalGUID;
            int missingImageKind;
            public final static int ICLOUD_NOT_DOWNLOADED = 1;
            public final static int FILE_IS_BROKEN = 2;
            public final static int FILE_IS_MISSING = 3;
            public final static int INVALID_ATTACHMENT_PATH = 4;
            /**
             * Built on the first call to getMissingImagePlaceholders and shared by every caller
             * after that.
             */
            private static List<String> allMissingImagePlaceholders = null;

            public MissingImageInfo(long origMID, String origGUID, int kind) {
                originalMID = origMID;
                originalGUID = origGUID;
                missingImageKind = kind;
            }
            
            @Override
            public String toString() {
                return "MissingImageInfo mid: " + originalMID + ", guid: " + originalGUID + " of kind: " + missingImageKind;
            }
            
            /**
             * Maps the kind to a placeholder file name. For example, kind 3 (FILE_IS_MISSING)
             * gives dtm_missing_file_placeholder.png. Any value outside 1 to 4, such as 0, falls
             * back to the broken-file image.
             */
            public String getAppropriatePlaceholder() {
                switch (missingImageKind) {
                    case ICLOUD_NOT_DOWNLOADED:
                        return "dtm_missing_icloud_placeholder.png";
                    case FILE_IS_BROKEN:
                        return "dtm_broken_file_placeholder.png";
                    case FILE_IS_MISSING: 
                        return "dtm_missing_file_placeholder.png";
                    case INVALID_ATTACHMENT_PATH: 
                        return "dtm_invalid_path_placeholder.png";
                    default: 
                        return "dtm_broken_file_placeholder.png";
                }
            }
            
            /**
             * Builds the list of all five placeholder names on first use, including
             * dtm_missing_placeholder.png, which getAppropriatePlaceholder never returns. Every
             * call returns the same list object, so a caller that changes it changes what later
             * callers see.
             */
            public static List<String> getMissingImagePlaceholders() {
                if (allMissingImagePlaceholders == null) {
                    allMissingImagePlaceholders = new LinkedList<>();
                    allMissingImagePlaceholders.add("dtm_broken_file_placeholder.png");
                    allMissingImagePlaceholders.add("dtm_invalid_path_placeholder.png");
                    allMissingImagePlaceholders.add("dtm_missing_file_placeholder.png");
                    allMissingImagePlaceholders.add("dtm_missing_icloud_placeholder.png");
                    allMissingImagePlaceholders.add("dtm_missing_placeholder.png");
                    
                }
                return allMissingImagePlaceholders;
            }
            
        }
        
        /**
         * Queues a placeholder entry in imgInfo for message mid. The GUID must not be null, or
         * handleMissingImageInfo throws when sync reaches the entry.
         */
        private void missingImageInfo(long mid, String originalGUID, int kind) {
            imgInfo.add(new MissingImageInfo(mid, originalGUID, kind));
        }
        
        /**
         * An ImageInfo that puts a real file in place of a placeholder already stored under
         * primary key dtm_pk. It passes mid -1 and no preview to ImageInfo. Its doSyncImage goes
         * through syncReplacementImage by dtm_pk instead of syncImage by mid.
         */
        private static class ReplacementImageInfo extends ImageInfo {
            private String targetGUID;
            private long dtm_pk;
            
            String placeholderPicturePath;
            String placeholderPreviewPath;
            
            //can't pass pre/pic because we are going to find and set those in the normal processing
            public ReplacementImageInfo(String pic, String guid, long pk, 
                    String placeholderPic, String placeholderPre) {
                super(-1, pic, null, guid);
                this.targetGUID = guid;
                this.dtm_pk = pk;
                this.placeholderPicturePath = placeholderPic;
                this.placeholderPreviewPath = placeholderPre;
            }
            
            @Override
            public void doSyncImage(PDB pdb, long did, String copyPreviewPath, String copyPicPath) throws PDBException {
                if (Main.DEBUG)
                    System.out.println("Replacement sync Image for " + targetGUID + " and picture path " 
                            + copyPicPath + " for pk " + dtm_pk);
                pdb.syncReplacementImage(dtm_pk, copyPicPath, copyPreviewPath);
            }
            
            @Override
            public String toString() {
                return "(REPLACEMENT " + dtm_pk + ") " + picture + ", " + targetGUID;
            }

            @Override
            public boolean isReplacementCandidate() {
                return true;
            }
            
        }
        
        /**
         * Queues a replacement entry. Only the picture path is passed in because
         * handleNormalSyncImage looks up the preview itself.
         */
        private void replacementImageInfo(String picPath, String guid, long dtmPk, 
                String phPicturePath, String phPreviewPath) {
            ReplacementImageInfo repInfo = new ReplacementImageInfo(picPath, guid, dtmPk, 
                    phPicturePath, phPreviewPath);
            imgInfo.add(repInfo);
            if (Main.DEBUG)
                System.out.println("replacementImageInfo: " + repInfo);
        }
        
        /**
         * Gives "unknown" when the map is null or has no value for the key, so syncDB always gets
         * a non-null string. For example, a missing "udid" becomes "UNKNOWN" once sync upper-cases
         * it. A toString that returns null is raised as an error instead of being passed on.
         */
        public static String lookupToString(Map info, String key) {
            if (info == null) {
                return "unknown";
            }
            Object value = info.get(key);
            if (value == null) {
                return "unknown";
            }
            
            String retVal = value.toString();
            if (retVal == null) {
                throw new RuntimeException("Some toString is returning null! " + value.getClass());
            }
            return retVal;
        }
        
        /**
         * Falls back to the current time in milliseconds when the map or the value is absent. Only
         * a Long is accepted; an Integer 5, for instance, throws instead of being widened.
         */
        public static Long lookupToLong(Map info, String key) {
            if (info == null) {
                return System.currentTimeMillis();
            }
            Object value = info.get(key);
            if (value == null) {
                return System.currentTimeMillis();
            }
            if (value instanceof Long) {
                return (Long)value;
            }
            else {
                throw new RuntimeException("date long of incorrect type!");
            }
        }
        
        /**
         * Newer sms.db files keep the text of many messages only in attributedBody (a typedstream
         * NSAttributedString). Sets their text in sync's copy of sms.db before syncDB reads it; a
         * blob that does not decode leaves its message as it is.
         */
        private static void textFromAttributedBody(String db_file) {
            // The three resources close in reverse order on exit: the update statement, then the
            // query statement, then the connection.
            try (Connection conn = SqliteJDBC.connectToDB(db_file);
                    Statement st = conn.createStatement();
                    PreparedStatement upd = conn.prepareStatement("UPDATE message SET text = ? WHERE ROWID = ?")) {
                // Auto-commit is off, so every row update goes into one transaction, written by
                // the commit after the loop. An SQLException raised before then skips the commit.
                conn.setAutoCommit(false);
                try (ResultSet rs = st.executeQuery("SELECT ROWID, attributedBody FROM message"
                        + " WHERE (text IS NULL OR text = '') AND attributedBody IS NOT NULL")) {
                    while (rs.next()) {
                        try {
                            // The decoded object's "String" entry holds the text; when that entry
                            // is itself a map, its own "String" entry is used. A non-string value
                            // makes the cast throw ClassCastException, which the RuntimeException
                            // catch below turns into a skipped row.
                            Object text = new TypedStreamUnarchiver(rs.getBytes(2)).unarchiveObject().get("String");
                            upd.setString(1, (String)(text instanceof Map ? ((Map)text).get("String") : text));
                            upd.setLong(2, rs.getLong(1));
                            upd.executeUpdate();
                        }
                        catch (RuntimeException e) {
                            // Only per-row decoding errors are caught here: one bad blob leaves
                            // its message unchanged and the loop goes on. SQL errors end the whole
                            // pass in the outer catch.
                            if (Main.DEBUG) System.out.println("attributedBody of message " + rs.getLong(1) + " does not decode: " + e);
                        }
                    }
                }
                conn.commit();
            }
            catch (SQLException e) {
                if (Main.DEBUG) System.out.println("No text taken from attributedBody: " + e);
            }
        }

        /**
         * A null text is ignored, so the current label stays.
         */
        private void updateLoadingStatusLabel(String updateText) {
            if (updateText != null) {
                LoadingDialog.setStatusLabel(updateText);
            }
        }
        
        /**
         * Imports one backup. It decrypts the address book files, hands sms.db to syncDB to get a
         * device id, and syncs contacts. It then copies every attachment queued in imgInfo once
         * those syncs return, storing placeholders for missing or broken files, and finally scans
         * the leftover backup files for attachments still pending. Returns the device id, 0 when
         * there is no database to read, or a negative value when the sync failed.
         */
        @Override
        public long sync(Map files, Map info, MBDB dummyMBDB) throws PDBException {
            // A null map returns 0, the same value used below when sms.db is absent, so callers
            // see "nothing imported" rather than an error.
            if (files == null) return 0;
            
            // Per-file decryption data keyed by the backup file's own name; each entry is a map
            // with "key" and "flags". A file with no entry gets an empty TreeMap, so
            // makeTempRecord receives a null key and null flags for it.
            HashMap shaToKeys = (HashMap)files.get("shaToKeys");
            if (shaToKeys == null) {
                shaToKeys = new HashMap();
            }
            
            Keybag maybeKeybag = (Keybag)info.get("keybag");
            
            // The four database entries are removed so that the final scan of remaining files
            // never takes them for attachments.
            String db_file = (String)files.remove("sms.db");
            String db_file_wal = (String)files.remove("sms.db-wal");
            String ab_file = (String)files.remove("Library/AddressBook/AddressBook.sqlitedb");
            String abi_file = (String)files.remove("Library/AddressBook/AddressBookImages.sqlitedb");
        
            // Contacts are synced only when both address book files are present. Each is decrypted
            // into a temp file. If decryption throws IOException and the record says the file is
            // stored raw, it is copied as is and the static
            // EncryptionReader.DO_AGGRESSIVE_RAW_CHECK flag is set. Any failure drops both paths,
            // which skips the contacts sync but not the messages.
            if((ab_file != null) && (abi_file != null)) {
                try {
                    File ab_fileFile = new File(ab_file);
                    Map keyInfo = (Map)shaToKeys.get(ab_fileFile.getName());
                    if (keyInfo == null) keyInfo = new TreeMap();
                    MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", 
                                "Library/AddressBook/AddressBook.sqlitedb", (byte[])keyInfo.get("key"), 
                                    (Short)keyInfo.get("flags"), dummyMBDB);
                    File tmp_ab = File.createTempFile("abdb", ".db");
                    tmp_ab.deleteOnExit();
                    try {
                        EncryptionReader.decryptFile(ab_fileFile, r, maybeKeybag, tmp_ab);
                    }
                    catch (IOException likelyPlainFile) {
                        if(r.isUnencryptedRawWithFile(ab_fileFile)) {
                            copyFile(ab_fileFile, tmp_ab);
                            EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                        }
                        else {
                            throw likelyPlainFile;
                        }
                    }
                    // From here ab_file names the decrypted temp copy, which is deleted when the
                    // JVM exits.
                    ab_file = tmp_ab.getAbsolutePath();
                    
                    File abi_fileFile = new File(abi_file);
                    keyInfo = (Map)shaToKeys.get(abi_fileFile.getName());
                    if (keyInfo == null) keyInfo = new TreeMap();
                    r = EncryptionReader.makeTempRecord("HomeDomain", 
                                "Library/AddressBook/AddressBookImages.sqlitedb", (byte[])keyInfo.get("key"), 
                                    (Short)keyInfo.get("flags"), dummyMBDB);
                    File tmp_abi = File.createTempFile("abi", ".db");
                    tmp_abi.deleteOnExit();
                    try {
                        EncryptionReader.decryptFile(abi_fileFile, r, maybeKeybag, tmp_abi);
                    }
                    catch (IOException likelyPlainFile) {
                        if(r.isUnencryptedRawWithFile(abi_fileFile)) {
                            copyFile(abi_fileFile, tmp_abi);
                            EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                        }
                        else {
                            throw likelyPlainFile;
                        }
                    }
                    abi_file = tmp_abi.getAbsolutePath();
                }
                catch (IOException e) {
                    if (Main.DEBUG) e.printStackTrace();
                    ab_file = null;
                    abi_file = null;
                }
                catch (Keybag.KeywrapException ke) {
                    if (Main.DEBUG) ke.printStackTrace();
                    ab_file = null;
                    abi_file = null;
                }
                catch (BadPaddingException bpe) {
                    if (Main.DEBUG) bpe.printStackTrace();
                    ab_file = null;
                    abi_file = null;
                }
            }
            if (Main.DEBUG)
                System.out.println("db_file is: "+db_file);
            if (Main.DEBUG)
                System.out.println("db_file_wal is: "+db_file_wal);
            if (Main.DEBUG)
                System.out.println("ab_file is: "+ab_file);
            if (Main.DEBUG)
                System.out.println("abi_file is: "+abi_file);
            // Both checks return 0 before imgInfo is created, so a backup without a messages
            // database touches no image state.
            if (db_file == null) {
                if (Main.DEBUG) System.out.println("Aborting null database");
                return 0;
            }
            if (!(new File(db_file).exists())) {
                if (Main.DEBUG)
                    System.out.println("SMS Database file not found: " + db_file);
                return 0;
            }
            imgInfo = new LinkedList<TMAttachmentInfo>();
            
            long did = 0;
            if (Main.DEBUG) System.out.println("====== SYNC DB =======");
            LoadingDialog.setStatusLabel("Opening messages database...");            
            try {
                if (Main.DEBUG) {
                    System.out.println("thread id: " + Thread.currentThread().getId());
                }
                if (db_file_wal != null) {
                    System.out.println("MBDB reporting wal file " + db_file_wal);
                    File walFile = new File(db_file_wal);
                    
                    if (walFile != null && walFile.exists()) {
                        if (Main.DEBUG)
                            System.out.println("We had a wal file in this backup, so stick it next to the db file!");
                        // The WAL copy must sit beside db_file with the "-wal" suffix before
                        // syncDB opens the database, or SQLite will not see those pages.
                        // handleFile usually wrote it there already.
                        if (!walFile.getCanonicalPath().equals(new File(db_file + "-wal").getCanonicalPath()))
                            copyFile(db_file_wal, db_file + "-wal");
                        
                    }
                    else {
                        if (Main.DEBUG)
                            System.out.println("Wal file reported, but not actually existing in backup");
                    }
                    
                } //end if we have a wal file at all.
                // Debug only: counts group chats over a separate JDBC connection, which is closed
                // again right after.
                if (MessagesDict.COUNT_CHATS && Main.DEBUG) {
                    try {
                        Connection conn = SqliteJDBC.connectToDB(db_file);
                        MessagesDict.debugGroupChatCount(true, conn);
                        MessagesDict.debugGroupChatCount(false, conn);
                        conn.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs before syncDB so that messages whose text lives only in attributedBody have
                // it filled in when the native import reads the text column.
                textFromAttributedBody(db_file);
                LoadingDialog.setStatusLabel("Syncing messages...this may take a moment.");   
                // The udid is upper-cased before it reaches native code, so ids that differ only
                // in letter case are passed the same way.
                did = syncDB(db_file, lookupToString(info, "udid").toUpperCase(), 
                             lookupToString(info, "name"), lookupToString(info, "type"), 
                             lookupToString(info, "version"), 
                             lookupToString(info, "number"), lookupToLong(info, "datelong"));
                if (Main.DEBUG) System.out.println("synced did is: " + did);
            }
            catch (Exception pdbe) {
                // A failed sync is retried only when Util.IS_MAC is false and the message says the
                // disk image is malformed. In that case the .recover output of sqlite3.exe is
                // piped into a new temp database and syncDB runs on that. Every other failure, and
                // any failure of the retry, returns -1.
                if (Main.DEBUG) {
                    System.out.println("Error in sync: " + pdbe);
                    pdbe.printStackTrace(); }
                boolean errorIsDiskMalformed = !Util.IS_MAC && pdbe.getMessage() != null && pdbe.getMessage().contains("disk image is malformed"); 
                if (errorIsDiskMalformed) {
                    try {
                        LoadingDialog.appendText2("Database is corrupted, trying recovery...");
                        if (Main.DEBUG)
                            System.out.println("RECOVERY");
                        // sqlite3.exe is looked for in the parent of the java.home folder.
                        File jreBin = new File(System.getProperty("java.home"));
                        File sqlite3Exe = new File(jreBin.getParentFile(), "sqlite3.exe");
                        
                        File new_db_file = File.createTempFile("sms", ".db");
                        new_db_file.deleteOnExit();
                        
                        // Each path is wrapped in double quotes so that spaces survive. The whole
                        // pipeline goes to cmd /C as one argument because only the shell
                        // understands the | between the two sqlite3 runs.
                        String sqliteCommand = "\"" + sqlite3Exe.getAbsolutePath() + "\" \"" + db_file + "\" .recover | \"" +
                                sqlite3Exe.getAbsolutePath() + "\" \"" + new_db_file.getAbsolutePath() + "\"";
                        if (Main.DEBUG)
                            System.out.println(sqliteCommand);
                        String[] argz = { "cmd", "/C", sqliteCommand };
                        Process p = Runtime.getRuntime().exec(argz);
                        LoadingDialog.appendText2("Recovery running...");
                        // waitFor blocks this thread until the shell exits. The exit value and the
                        // new file's size are only reported; the retried syncDB runs whatever they
                        // are.
                        p.waitFor();
                        LoadingDialog.appendText2("Recovery finished, importing messages...");
                        
                        LoadingDialog.appendText2("Exit value: " + p.exitValue());
                        
                        LoadingDialog.appendText2("new_db_file: " + new_db_file + " " + new_db_file.length());
                        
                        if (Main.DEBUG) {
                            System.out.println("Exit value: " + p.exitValue());
                            System.out.println("new_db_file: " + new_db_file + " " + new_db_file.length());
                        }
                        
                        did = syncDB(new_db_file.getAbsolutePath(), lookupToString(info, "udid").toUpperCase(), 
                                     lookupToString(info, "name"), lookupToString(info, "type"),
                                     lookupToString(info, "version"), lookupToString(info, "number"),
                                     lookupToLong(info, "datelong"));
                        if (Main.DEBUG)
                            System.out.println("recovered synced did is: " + did);
                    }
                    catch (Exception pdbeRECOVERED) {
                        if (Main.DEBUG) {
                            System.out.println("Error in recovered sync: " + pdbeRECOVERED);
                            pdbe.printStackTrace(); }
                        
                        return -1;
                    }
                    
                }
                else { //if not corrupt message
                    return -1;
                }
            }
            // A negative device id is returned unchanged, before contacts are synced or imgInfo is
            // read. For -16000 the text also goes to the loading dialog and a modal update notice
            // is shown. syncExec runs the notice on the window's UI thread and waits until it is
            // dismissed; the disposed check keeps it off a closed window.
            if (did < 0) {
                if (did == -16000) {
                    LoadingDialog.appendText2("The version of iOS you're running is newer than this version of " + 
                            Util.getProductName() + ". Please click \"Check for Updates\" in the main " + 
                            Util.getProductName() + "window to update, or contact us if no update is available.");
                    Shell loadingWindow = LoadingDialog.getTheLoadingDialog().myWindow;
                    if (!loadingWindow.isDisposed()) {
                        loadingWindow.getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialogs.showPackedModalButtons("The version of iOS you're running is newer than this version of " + 
                            Util.getProductName() + ". Please click \"Check for Updates\" in the main " + 
                            Util.getProductName() + " window to update, or contact us if no update is available.", "Please Update!", null, 
                            loadingWindow, new MessageDialogs.DialogResponder[]{MessageDialogs.OK_DIALOG_RESPONDER}, 400, false);
                            }
                        });
                    }
                }
                return did;
            }
            if (Main.DEBUG) System.out.println("====== DONE SYNC DB =======");
            // The id is stored back into the caller's info map as a Long under "did".
            info.put("did", did);
        
            // syncAB runs only after syncDB because it needs the new device id.
            if (ab_file != null && abi_file != null) {
                if (Main.DEBUG) System.out.println("====== SYNC ADDRESSBOOK "+did+" =======");
                LoadingDialog.setStatusLabel("Syncing contacts...this may take a moment.");
                syncAB(did,ab_file,abi_file);
                if (Main.DEBUG) System.out.println("====== DONE SYNC ADDRESSBOOK =======");
            } else {
                if (Main.DEBUG)
                    System.out.println("No addressbook sync, no ab/abi files.");
            }
    
            // The total is taken before the loop, so the progress maximum grows once by the full
            // queue size even though entries are removed while iterating.
            int totalImages = imgInfo.size();
            int currImageNum = 0;
            
            LoadingDialog.appendMaxProgress(totalImages);
            LoadingDialog.setStatusLabel("Looking for images...");
    
            // Progress steps are batched. Each status update offers the steps gathered so far, and
            // the counter resets only when LoadingDialog reports it used them. For example, if the
            // first two calls decline and the third accepts, the third hands over 2 and the
            // counter starts again. Whatever is left after the loop is added in one call.
            int piggybackAppendImagesProgress = 0;
            
            long beforeImage = new Date().getTime();
            String cwd = System.getProperty("user.dir");
         
            for(Iterator<TMAttachmentInfo> it = imgInfo.iterator();it.hasNext();) {
                TMAttachmentInfo attachmentInfo = it.next();
                
                String progressMessage;
                
                // ImageInfo entries, replacements included, leave the queue only when
                // handleNormalSyncImage reaches doSyncImage. MissingImageInfo entries are always
                // removed here after their placeholder is stored. Any other entry stays and only
                // advances the progress.
                if(attachmentInfo instanceof ImageInfo) {
                    ImageInfo imageInfo = (ImageInfo)attachmentInfo;
                    progressMessage = "Copying new attachments: [" + currImageNum  + 
                            "/" + totalImages + "] -- " + (imageInfo.picture != null ? FilenameUtils.getName(imageInfo.picture) : "unknown"); 
                 
                    handleNormalSyncImage(imageInfo, it, files, currImageNum, totalImages, 
                            shaToKeys, dummyMBDB, maybeKeybag, did, cwd);
                    
                }
                else if (attachmentInfo instanceof MissingImageInfo) {
                    progressMessage = "Copying new attachments: [" + currImageNum  + 
                            "/" + totalImages + "]";
                    MissingImageInfo missingAttachmentInfo = (MissingImageInfo)attachmentInfo;
                    handleMissingImageInfo(missingAttachmentInfo, cwd, did);
                    it.remove();
                }
                else { 
                    progressMessage = "Copying new attachments: [" + currImageNum  + 
                            "/" + totalImages + "]";
                }
                
                boolean progressUsed = LoadingDialog.setStatusAndAppendPiggybackProgress(
                        progressMessage, piggybackAppendImagesProgress);
                if (progressUsed) {
                    piggybackAppendImagesProgress = 0;
                }
                
                currImageNum++;
                piggybackAppendImagesProgress++;
            }
            if (piggybackAppendImagesProgress > 0) {
                LoadingDialog.appendProgress(piggybackAppendImagesProgress);
            }
            
            // Second pass over the remaining backup files. A key whose file name looks like
            // "<mid>-<rest>.<ext>" and matches an ImageInfo still queued under that mid is copied
            // into the data folder, with a "-preview" file beside it when one exists.
            LoadingDialog.setStatusLabel("Looking for more attachments...");
            //scan remaining attachment #s
            for (Iterator<Map.Entry<String, Object>> fileItr = files.entrySet().iterator();fileItr.hasNext();) {
                Map.Entry<String, Object> entry = fileItr.next();
                    
                
                Object maybeFilename = entry.getValue();
                // Only entries whose value is a path string take part; other values are skipped.
                if (maybeFilename instanceof String) {
                    String origFilename = (String)maybeFilename;
                    String wholeFileKey = entry.getKey();
                    File f = new File(wholeFileKey);
                    String filekey = f.getName();                 
                    String filedir = f.getParent();
                    f=null;
                    
                    // The suffix starts at the first dot of the file name and is cut at the first
                    // later dot or reserved character, so "12-a.jpg.tmp" gives ".jpg". Names
                    // without a dot are skipped.
                    int dotIndex = filekey.indexOf('.');
                    if (dotIndex < 0) {
                        continue;
                    }
                    String suffix = filekey.substring(dotIndex);
                    for (int s = 1; s < suffix.length(); s++) {
                        char c = suffix.charAt(s);
                        switch (c) {
                            case '\\':
                            case '.':
                            case ':':
                            case '/':
                            case '[':
                            case ']':
                            case ';':
                            case '|':
                            case '=':
                            case '<':
                            case '>':
                            case '?':
                            case '*':
                            case '+':
                            case '&':
                            case '"':
                                suffix = suffix.substring(0, s); 
                        }
                    }
                    // The message id is the text before the last dash: "12-a.jpg" gives 12.
                    // "x-a.jpg" fails to parse and is skipped, as is a name with no dash.
                    int dashIndex = filekey.lastIndexOf('-');
                    if (dashIndex < 0) {
                        continue;
                    }
                    String midString = filekey.substring(0, dashIndex);
                    long mid;
                    try {
                        mid = Long.parseLong(midString);
                    }
                    catch (NumberFormatException nfe) {
                        continue;
                    }
                    boolean shouldAdd = false;
                    // Only the first ImageInfo with this mid is taken. It is removed, so a later
                    // file with the same id is not copied again. Entries of other types are passed
                    // over.
                    for (Iterator<TMAttachmentInfo> it = imgInfo.iterator();it.hasNext();) {
                        TMAttachmentInfo attachmentInfo = it.next();
                        if (! (attachmentInfo instanceof ImageInfo)) 
                            continue;
                        ImageInfo currInfo = (ImageInfo)attachmentInfo;
                        
                        if (currInfo.mid == mid) {
                            shouldAdd = true;
                            it.remove();
                            break;
                        }
                    } 
                    if (shouldAdd) {
                        // The preview key keeps the directory and the name up to its first dot,
                        // then adds "-preview": "Library/SMS/Parts/12-a.jpg" looks up
                        // "Library/SMS/Parts/12-a-preview".
                        String previewFilekey = filedir + "/" + filekey.substring(0, dotIndex) + "-preview";
                        String previewOrigFilename = (String)files.get(previewFilekey);
                        // uniqueDecipherFile only picks unused names; nothing is written until
                        // syncImage accepts the attachment below.
                        String picturePath = uniqueDecipherFile("attach", suffix);
                        String previewPath = null;
                        if (previewOrigFilename != null) {
                            previewPath = uniqueDecipherFile("preview", ".png");
                        }
    
    
                        // The matched entry, already removed from the queue above, is dropped
                        // without a copy when its source file is gone.
                        if (!new File(origFilename).exists()) {
                            continue;
                        }
    
                        try {
                            // A positive result means the database took the new paths. The picture
                            // is then decrypted or hard-linked into place using a MediaDomain
                            // record, and the preview likewise using a HomeDomain record.
                            // Otherwise both reserved names are deleted, which does nothing if
                            // they were never written.
                            int update = syncImage(did, mid, previewPath, picturePath);
                            if (update > 0) {             //and copy it    
                                File origFile = new File(origFilename);
                                Map keyInfo = (Map)shaToKeys.get(origFile.getName());
                                if (keyInfo == null) keyInfo = new TreeMap();
                                MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain", wholeFileKey, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
                                if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
                                    EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(picturePath));
                                else
                                    hardLinkFile(origFilename, picturePath);
                                if (previewPath != null) {
                                    origFile = new File(previewOrigFilename);
                                    keyInfo = (Map)shaToKeys.get(origFile.getName());
                                    if (keyInfo == null) keyInfo = new TreeMap();
                                    r = EncryptionReader.makeTempRecord("HomeDomain", previewFilekey, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
                                    if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
                                        EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(previewPath));
                                    else
                                        hardLinkFile(previewOrigFilename, previewPath);
                                }
                            }
                            else {
                                System.out.println("Should NOT copy files");
                                new File(picturePath).delete();
                                if (previewPath != null)
                                    new File(previewPath).delete();
                            }
                        }
                        catch (Exception e) {
                            // Any failure during the copy is printed with the target path, and the
                            // scan moves on to the next file.
                            System.out.println("Error syncing image: "+picturePath);
                        }    
                      
                    }
                }
            }
                
            // Clearing imgInfo ends the sync's image state; finishSyncImage is then called once
            // for the whole device.
            imgInfo = null;
            LoadingDialog.setStatusLabel("Commiting new additions...");
            finishSyncImage(did);
            return did;
        }
            
        /**
         * Stores a placeholder picture, with no preview, for the entry's mid and GUID. The
         * placeholder file is put into the data folder once per kind, linked or copied from
         * res/dtm under the working directory. Every later missing attachment of that kind points
         * at the same file. Entries without a GUID throw.
         */
        private void handleMissingImageInfo(MissingImageInfo mii, String cwd, long did) throws PDBException {
            if (Main.DEBUG)
                System.out.println("Missing attachment: " + mii);
            if (mii.originalGUID == null) {
                throw new RuntimeException("Cannot process as missing attachment, no GUID " + mii);
            }
            String placeholderAppDirFilename = mii.getAppropriatePlaceholder();

            File placeholderAppDirFile = new File(decipherAppDirFile, placeholderAppDirFilename);
            if (!placeholderAppDirFile.exists()) {
                String placeholderFile =  cwd + File.separator 
                        + "res" + File.separator 
                        + "dtm" + File.separator 
                        + placeholderAppDirFilename;
                hardLinkFile(placeholderFile, placeholderAppDirFile.getAbsolutePath(), true);
            }
            String placeholderDest = placeholderAppDirFile.getAbsolutePath();
            syncImage(did, mii.originalMID, null, placeholderDest, mii.originalGUID);
        }
        
        /**
         * Copies one queued attachment out of the backup. The stored device path is cut down to a
         * backup key and looked up in files. The file is copied or decrypted under a new unique
         * name in the data folder, with the best matching preview alongside, and recorded through
         * doSyncImage; only then is the iterator entry removed. Unusable paths, missing files and
         * broken files get placeholders instead, except for replacements, which leave their
         * placeholder alone.
         */
        private void handleNormalSyncImage(ImageInfo imageInfo, Iterator<TMAttachmentInfo> it, 
                Map files, int currImageNum, int totalImages, HashMap shaToKeys, 
                MBDB dummyMBDB, Keybag maybeKeybag, long did, String cwd) throws PDBException {
            String previewPath = imageInfo.preview; 
            String picturePath = imageInfo.picture; 
            String realPicPath = null;
            String realPrePath = null;
            
            if (picturePath != null) {
                if (Main.DEBUG)
                    System.out.println("Evaluating attachment: " + imageInfo + " " + picturePath);
                
                // The device path is cut from its first "Library/SMS", or failing that
                // "Library/Messages", to match the keys in files. For example,
                // "~/Library/SMS/Attachments/ab/IMG_1.jpg" becomes
                // "Library/SMS/Attachments/ab/IMG_1.jpg".
                int startIndex = picturePath.indexOf("Library/SMS");
                // a Mac's chat.db: "Library/Messages", as MessagesDict.readMessagesOSX keys them
                if (startIndex < 0) startIndex = picturePath.indexOf("Library/Messages");
                // When neither prefix is found, a normal entry with a GUID becomes an
                // INVALID_ATTACHMENT_PATH placeholder and a replacement is ignored. Either way the
                // entry stays queued.
                if (startIndex < 0) {
                    if (Main.DEBUG)
                        System.out.println("This is not an attachment.");
                    if (!imageInfo.isReplacementCandidate()) {
                        MissingImageInfo borkedAttachment = imageInfo.convertToMissingImageInfo(MissingImageInfo.INVALID_ATTACHMENT_PATH);
                        if (borkedAttachment != null) {
                            handleMissingImageInfo(borkedAttachment, cwd, did);
                        }
                    }
                    else {
                        if (Main.DEBUG)
                            System.out.println("Ignoring invalid path for replacement");
                    }
                    return;
                }
                else {
                    picturePath = new String(picturePath.substring(startIndex));
                    // The lookup gives the path of the real file inside the backup, or of a
                    // decrypted temp copy. A null means the backup holds no such file.
                    realPicPath = (String)files.get(picturePath);
                    
                    if (realPicPath != null && (new File(realPicPath)).exists()) {
                        File pictureFile = new File(picturePath);
                        String suffix = BackupLoader.getExtension(pictureFile);
                        // A missing extension, or the .pluginPayloadAttachment extension, is
                        // stored as .jpg.
                        if(suffix == null || suffix.isEmpty() || suffix.equalsIgnoreCase(".pluginPayloadAttachment")) suffix = ".jpg"; 
                        if (Main.DEBUG && suffix != null && suffix.length() <= 0) {
                            System.out.println("Empty suffix for: " + picturePath);
                        }
                        String copyPicPath = null;
                        try {
                            copyPicPath = uniqueDecipherFile("attach", suffix);
                        }
                        catch (RuntimeException re) {
                            throw new RuntimeException("Unable to create unique decipher attach file from original: " + pictureFile, re);
                        }
                        // dropExtension removes everything from the last dot of the whole key, so
                        // "a/IMG_1.jpg" gives "a/IMG_1", the base for preview names.
                        int dotPos = picturePath.lastIndexOf(FilenameUtils.EXTENSION_SEPARATOR_STR);
                        String dropExtension;
                        if (dotPos < 0) {
                            dropExtension = picturePath;
                        }
                        else {
                            dropExtension = picturePath.substring(0, dotPos);
                        }
                        // Previews are searched in a fixed order: "-preview-left.jpg", then
                        // "-preview-right.jpg", then four "-preview_v2" names tried through
                        // getiOS7PreviewFor. The hint, "left" or "right", becomes the prefix of
                        // the copy's file name. For "a/IMG_1.jpg" the first candidate is
                        // "a/IMG_1-preview-left.jpg".
                        previewPath = dropExtension + "-preview-left.jpg";
                        String copyPreviewHint = "left";
                        
                        if (files.get(previewPath) == null) {
                            previewPath = dropExtension + "-preview-right.jpg";
                            copyPreviewHint = "right";
                        }
                        if (files.get(previewPath) == null) {
                            Pair<String, String> preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@2x~iphone.png", "left");
                            if (preAndHint == null)
                                preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@2x~iphone.png", "right");
                            if (preAndHint == null)
                                preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@1x~ipad.png", "right");
                            if (preAndHint == null)
                                preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@1x~ipad.png", "left");
                            
                            if (preAndHint != null) {
                                previewPath = preAndHint.getFirst();
                                copyPreviewHint = preAndHint.getSecond();
                            }
                        }
                        // If no candidate exists, both the preview and the hint are cleared, so no
                        // preview is copied.
                        if (files.get(previewPath) == null) {
                            previewPath = null;
                            copyPreviewHint = null;
                        }
                        String copyPreviewPath = null;
     
                        // The preview copy gets its own unique name, and an empty extension
                        // becomes .jpg. A hint of "right" therefore gives "right", then random
                        // characters and a millisecond count, then the extension.
                        if (previewPath != null) {
                            String preSuffix = BackupLoader.getExtension(new File(previewPath));
                            realPrePath = (String)files.get(previewPath);
                            if(realPrePath != null) {
                                preSuffix = (preSuffix == null || preSuffix.isEmpty() ? ".jpg" : preSuffix);
                                copyPreviewPath = uniqueDecipherFile(copyPreviewHint, preSuffix);
                            }
                        }
                        
                        //copy both picture and preview files
                        try {
                            File realPicFile = new File(realPicPath);
                            Map keyInfo = (Map)shaToKeys.get(realPicFile.getName());
                            if (keyInfo == null) keyInfo = new TreeMap();
                            MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain", picturePath, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
                            
                            // The picture's content type is checked before any copy. A replacement
                            // that fails the check keeps its placeholder and returns with nothing
                            // copied. A normal entry becomes a FILE_IS_BROKEN placeholder when it
                            // has a GUID, and is copied anyway when it has none.
                            if (!r.hasValidMimeTypeWithFile(maybeKeybag, realPicFile)) {
                                if (imageInfo.isReplacementCandidate()) {
                                    //do not sync the image, keep the placeholder
                                    if (Main.DEBUG)
                                        System.out.println(imageInfo + " mime type failure in replacement, do not use.");
                                    return;
                                }
                                else {
                                    MissingImageInfo borkedAttachment = imageInfo.convertToMissingImageInfo(MissingImageInfo.FILE_IS_BROKEN);
                                    if (borkedAttachment != null) {
                                        handleMissingImageInfo(borkedAttachment, cwd, did);
                                        return;
                                    }
                                    //else fall through and carry on with copy loop.
                                }
                            }

                            
                            // Encrypted files are decrypted into the copy. If that throws
                            // IOException and the record says the file is actually stored raw, it
                            // is hard-linked instead with the force flag, which first deletes any
                            // partial output the decryption left. Plain files are hard-linked
                            // without the flag, which throws if the target already exists.
                            if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
                                try {
                                    EncryptionReader.decryptFile(realPicFile, r, maybeKeybag, new File(copyPicPath));
                                } catch (IOException ie) {
                                    if (r.isUnencryptedRawWithFile(realPicFile)) {
                                        hardLinkFile(realPicPath,copyPicPath,true);
                                        EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                                    } else {
                                        throw ie;
                                    }
                                }
                            }
                            else {
                                hardLinkFile(realPicPath,copyPicPath);    
                            }
                            // The preview goes through the same decrypt-or-link steps, using its
                            // own key entry from shaToKeys.
                            if (realPrePath != null) {
                                File realPreFile = new File(realPrePath);
                                keyInfo = (Map)shaToKeys.get(realPreFile.getName());
                                if (keyInfo == null) keyInfo = new TreeMap();
                                r = EncryptionReader.makeTempRecord("MediaDomain", previewPath, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
                                if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
                                    try {
                                        EncryptionReader.decryptFile(realPreFile, r, maybeKeybag, new File(copyPreviewPath));
                                    } catch (IOException ie) {
                                        if (r.isUnencryptedRawWithFile(realPreFile)) {
                                            hardLinkFile(realPrePath, copyPreviewPath, true);
                                            EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                                        } else {
                                            throw ie;
                                        }
                                    }
                                }
                                else {
                                    hardLinkFile(realPrePath, copyPreviewPath);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Copy errors are printed and execution continues, so doSyncImage
                            // below still records both paths.
                            System.out.println("Error copying images: "+realPicPath+", "+copyPreviewPath);
                            System.out.println(e);
                        }
                        if (Main.DEBUG) {
                            System.out.println("Syncing image pre: "+copyPreviewPath);
                            System.out.println("Syncing image pic: "+copyPicPath);
                        }
                        // The entry leaves the queue only here, once its paths are recorded. Every
                        // early return above leaves it queued for the later file scan.
                        imageInfo.doSyncImage(this, did, copyPreviewPath, copyPicPath);
                        it.remove();
                    } else {   //picture file doesn't exist
                        if (!imageInfo.isReplacementCandidate()) {
                            MissingImageInfo missingFileAttachment = imageInfo.convertToMissingImageInfo(MissingImageInfo.FILE_IS_MISSING);
                            if (missingFileAttachment != null) {
                                handleMissingImageInfo(missingFileAttachment, cwd, did);
                            }
                        }
                        else {
                            if (Main.DEBUG)
                                System.out.println("ignore replacement where file did not exist");
                        }
                    }
                }
            } 
            else {  //we have a null picturepath
                
                // A null picture path is treated as ICLOUD_NOT_DOWNLOADED; without a GUID nothing
                // is stored.
                if (Main.DEBUG) 
                    System.out.println("We have a null picture path for: " + imageInfo + " is this an opportunity for #1781?");
                if (!imageInfo.isReplacementCandidate()) {
                    MissingImageInfo nullPicPath = imageInfo.convertToMissingImageInfo(MissingImageInfo.ICLOUD_NOT_DOWNLOADED);
                    if (nullPicPath != null) {
                        handleMissingImageInfo(nullPicPath, cwd, did);
                    }
                    else {
                        if (Main.DEBUG)
                            System.out.println("no guid, can't store as missing image");
                    }
                }
            }

        }
        
        /**
         * Device records keyed by the device id as a decimal string. They are filled through dinfo
         * while loadDeviceInfo runs and read by savedFileLocations, so the map is null until
         * loadDeviceInfo has been called once.
         */
        private HashMap devices = null;
        /**
         * Adds one device record, filed under the id as text, so did 3 goes under "3". "number" is
         * stored only when it is not null. devices must already exist, which loadDeviceInfo
         * ensures.
         */
        private void dinfo(long did, String udid, String name, String version, long date, String type, String number) {
                HashMap device = new HashMap();
                Long dido = new Long(did);
                device.put("did", dido);
                device.put("udid", udid);
                device.put("name", name);
                device.put("version", version);
                device.put("datelong", new Long(date));
                device.put("type", type);
                if (number != null) {
                    device.put("number", number);
                }
                
                devices.put(dido.toString(), device);
            }
            
        private native void devices();
        /**
         * Replaces any earlier device map with an empty one before the native devices() call fills
         * it, so the returned map holds only the latest load.
         */
        public HashMap loadDeviceInfo() {
                devices = new HashMap();
                devices();
                return devices;
            }
            
        public native int countDevices();
    

        /**
         * One address book contact. It holds the name and organization for a number, the raw image
         * bytes with a crop rectangle x, y, w, h, the SWT image once realImage is set, and the
         * device id. toString shows only the name when there is no image, adds "loaded image" once
         * realImage is set, and otherwise shows the byte count and rectangle.
         */
        public class AddressBookEntry {
                String number;
                String name;
                String organization;
                int x;
                int y;
                int w;
                int h;
                byte[] img;
                Image realImage;
                int did;
                
                @Override
                public String toString() {
                    if (img == null) {
                        return name;
                    }
                    else if (realImage != null) {
                        return name + " loaded image";
                    }
                    else {
                        return name + " " + img.length + 
                                        " (x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ")";
                    }
                }
            }
            
        /**
         * Contacts keyed by number and device id joined as text, so number "5550100" on device 2
         * is stored under "55501002". The map is filled through abinfo while loadPhoneBook runs.
         */
        private HashMap ab = null;
        /**
         * Receiver for the messages built by process. query and queryFor set it and
         * completeProcess clears it, so process needs one of the query calls first.
         */
        protected I cb;
            
        /**
         * Keeps the first entry seen for each key. The exception is an entry without an image,
         * which is overwritten entirely by a later one that has an image. Any exception is printed
         * and rethrown wrapped in a RuntimeException.
         */
        private void abinfo(String number, String name, String org, int x, int y, int w, int h, byte[] img, int did) {
                try {
                    AddressBookEntry e = (AddressBookEntry)ab.get(number+did);
                    boolean force = false;
                    if(e == null) {
                        e = new AddressBookEntry();
                        force = true;
                    }
                    if(force || (e.img == null && img != null)) {
                        e.number = number;
                        e.name = name;
                        e.organization = org;
                        e.x = x; e.y = y;
                        e.w = w; e.h = h;
                        e.img = img;
                        e.did = did;
                        ab.put(number+did, e);
                    }
                } catch (Exception e) {
                    System.out.println("Exception in abinfo: "+e);
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

        private native void phonebook();

        /**
         * Starts with an empty map, so each call returns only the contacts loaded by its own
         * native phonebook() run.
         */
        public HashMap loadPhoneBook() {
                if (Main.DEBUG)
                    System.out.println("Loading phonebook");
                ab = new HashMap();
                phonebook();
                return ab;
            }

        /**
         * A message found by the recovery scan. realDate holds the time in seconds on the
         * 978307200-offset scale used by dateWithAppleEpochSeconds. inMainLog records whether
         * count found the message in the main database, and unknownIncoming marks a message whose
         * direction was not known.
         */
        public static class RecoveredMessage extends Message {
            long realDate;
            boolean inMainLog;
            boolean unknownIncoming;
        }
       
        public static class Message {
            long uid;
            String device;
            String name;
            boolean incoming;
            Date date;
            String message;
            String preview;
            String picture;
            long orig_mid;
            String chat_sender;      //null if N/A
            String expressive_send_style_id;
            String balloon_bundle_id;
            Date altDate;
            String optAccount;
            int error;
            int was_downgraded;
            String subject;
            Date date_edited;
            boolean was_deleted = false;
            public enum MessageService { iMessage, SMS };
            MessageService service;
            int item_type;
            int group_action_type;
            String group_action_other = null;
            String group_title = null;
            
            
            @Override
            public String toString() {
                return message;
            }
            
            /**
             * Returns null when the message has neither file. Otherwise it returns a list with the
             * preview first and then the picture, so the size is 1 or 2.
             */
            public ArrayList<File> associatedFiles() {
                if (preview == null && picture == null) {
                    return null;
                }
                ArrayList<File> retVal = new ArrayList<File>(2);
                if (preview != null) {
                    retVal.add(new File(preview));
                }
                if (picture != null) {
                    retVal.add(new File(picture));
                }
                return retVal;
            }
            
        }
     
        public interface I {
            public void processMessage(Message m);
        }
        
        /**
         * progressTotal is called once with the number of steps, then progressSelection is called
         * with each step reached.
         */
        public static interface LostMessageProgress {
            public void progressTotal(int total);
            public void progressSelection(int current);
        }
        
        /**
         * Sets the callback and queries with no name or device filter and the descending-date flag
         * on. Both query and queryFor leave cb set afterwards until completeProcess clears it.
         */
        public void query(I i) throws PDBException {
                cb = i;
                _query(null, null, true);
            }
     
        public void queryFor(String name, String did, boolean dateDesc, I i) throws PDBException {
                cb = i;
                _query(name, did, dateDesc);
            }
        public void completeProcess()
        {
        	cb = null;
        }	
            
        // Called from native contexts
        protected void process(long uid, long device, String name, boolean incoming, long date, String msg, String pre, String pic, long orig_mid, String chat_sender) {
                // Builds a Message and hands it straight to cb; the date is converted by setDate.
                // chat_sender is kept only when name contains "|", the separator used when several
                // addresses share one name: "a|b" keeps the sender, while "a" gets null.
                Message m = new Message();
                m.uid = uid;
                m.device = String.valueOf(device);
                m.name = name;
                m.incoming = incoming;
                setDate(m, date);
                m.message = msg;
                m.preview = pre;
                m.picture = pic;
                m.orig_mid = orig_mid;
                m.chat_sender = (name == null || name.indexOf("|") < 0) ? null : chat_sender;
                cb.processMessage(m);
            }
            
            protected native void _query(String name, String did, boolean dateDesc) throws PDBException;
            protected native void cleanup() throws PDBException;
        
            public native void deleteThread(long did, String name) throws PDBException;
            
            public native void undeleteDeleted() throws PDBException;
            
            /**
             * Picks an unused absolute path in the data folder: prefix, then 16 random letters and
             * digits, then the current milliseconds, then the suffix. A prefix shorter than three
             * characters becomes "img". The suffix keeps only letters and digits behind a new dot,
             * so ".jpg" stays ".jpg", ".tar.gz" becomes ".targz" and "" becomes ".". The loop
             * repeats until no file of that name exists; the file itself is not created.
             */
            public static String uniqueDecipherFile(String prefix, String suffix) {
                if (prefix.length() < 3) {
                    prefix = "img";
                }
                File file;
                if (suffix != null) {
                    StringBuilder newSuffix = new StringBuilder(suffix.length() + 1); 
                    newSuffix.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
                    for (int i = 0; i < suffix.length(); i++) {
                        char c = suffix.charAt(i);
                        if (Character.isLetterOrDigit(c)) {
                            newSuffix.append(c);
                        }
                    }
                    suffix = newSuffix.toString();
                }
                while(true) {
                    long millis = System.currentTimeMillis();
                    String rndchars = RandomStringUtils.randomAlphanumeric(16); 
                    String resultFile = prefix + rndchars + millis;
                    if(suffix!=null) resultFile += suffix;
                    file = new File(decipherAppDirFile, resultFile);
                    if(!file.exists()) break; 
                } 
                
                return file.getAbsolutePath();
            }

            /**
             * Copies only when the source exists and is not a directory; otherwise nothing happens
             * except a debug trace. An existing destination is overwritten.
             */
            public static void copyFile(String fromPath, String toPath) throws IOException {
                copyFile(new File(fromPath), new File(toPath));
            }

            public static void copyFile(File f, File f2) throws IOException {
                if (f.exists() && (!f.isDirectory())) {
                    try (FileInputStream from = new FileInputStream(f);
                            FileOutputStream to = new FileOutputStream(f2)) {
                        copyFileStreams(from, to);
                    }
                    catch (BadPaddingException bpe) { //shouldn't happen, but maybe
                        throw new RuntimeException("encryption error with plain streams", bpe);
                    }
                    
                }
                else {
                    if (Main.DEBUG) {
                        System.out.println("Trying to copy nonexistent or directory: " + f);
                        new Exception("backtrace").printStackTrace();
                    }
                }
            }
            
            /**
             * Copies in 4096-byte blocks until read returns -1, leaving both streams open for the
             * caller. When a read fails, the cause chain is searched and the first
             * BadPaddingException found is thrown in place of the IOException, so callers can tell
             * a decryption failure from a plain I/O error.
             */
            public static void copyFileStreams(InputStream from, OutputStream to) throws IOException, BadPaddingException {
                try {
                    byte[] buffer = new byte[4096];
                    int bytesRead; 
                    while((bytesRead = from.read(buffer)) >= 0) {
                        to.write(buffer,0,bytesRead);
                    }
                }
                catch (IOException ioe) {
                    if (Main.DEBUG)
                        ioe.printStackTrace();
                    //because encryption does throw an IOException
                    Throwable curr = ioe;
                    while (curr != null) {
                        if (curr instanceof BadPaddingException) {
                            throw (BadPaddingException)curr;
                        }
                        curr = curr.getCause();
                    }
                    throw ioe;
                }
            }
            
            public native static boolean hardLinkFileC(String from, String to);
            public native static boolean verifyReadEntireFile(String path);
            
            /**
             * With this overload, a target that already exists makes the call throw.
             */
            public static boolean hardLinkFile(String from, String to) {
                return hardLinkFile(from, to, false);
            }
            /**
             * With the force flag, an existing target is deleted first; without it, an existing
             * target throws. If the native hard link fails, the file is copied instead. False is
             * returned only when that copy throws IOException.
             */
            public static boolean hardLinkFile(String from, String to, boolean migratedZOMGForceDELETE) {
                if (new File(to).exists()) {
                   if (!migratedZOMGForceDELETE) {
                        throw new RuntimeException("Creating link and dest already exists." + to);    
                   }
                   else {
                       if (Main.DEBUG)
                           System.out.println("Deleting: " + to);
                       new File(to).delete();
                   }
                }
                if (!hardLinkFileC(from, to)) {
                    try {
                    	if (Main.DEBUG) System.out.println("hard link failed, copying manually. " + from);
                        copyFile(from, to);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                
                return true;
            }
        
        public boolean shouldPreprocessFiles() { return true; }
        
        @Override
        public boolean handleFileWithDomain() { return false; }

        /**
         * Returns false in four cases: an SMS record with a key fails verification against the
         * keybag, the keybag won't unlock, no sms.db can be found, or the database can't be
         * queried. Otherwise it reports the write-ahead log and the oldest and newest message
         * times in the dialog and returns true.
         */
        @Override
        public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {

            if (maybeKeybag != null) {
                // loop through all records to see if we can verify them.
                try {
                    for (MBDB.Record r : mbdb.getRecordList()) {
                        if (!r.isSMSFile()) {             //not any important file, so NBD
                            continue;
                        }
                        if (!r.hasEncryptionKey()) {
                            continue;
                        }
                        if (!r.verifyEncryptionKey(maybeKeybag)) {
                            return false;
                        }
                    }
                }
                catch (Keybag.InvalidPasswordException ipe) {
                    dialog.appendText("Keybag unlock error.");
                    return false;
                }
            }

            // The write-ahead log record is looked up too and passed to connectToDB together with
            // sms.db.
            MBDB.Record db = mbdb.findRecord("HomeDomain",
                    "Library/SMS/sms.db");
            MBDB.Record wal = mbdb.findRecord("HomeDomain",
                    "Library/SMS/sms.db-wal");

            if (wal != null) {
                dialog.appendText("Write ahead log present.");
            }

            // An sms.db missing from the file list is searched for directly in the backup folder.
            // When found, a record is added through addFakeRecord so later steps treat it as
            // listed.
            if (db == null) {
                db = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db");
                if (Util.findRecordInBackup(backupFolder, db) == null) {
                    dialog.appendText("No sms.db record found in backup.");
                    return false;
                }
                dialog.appendText("No sms.db record in backup file list, so we found it manually.");
                mbdb.addFakeRecord(db, mbdb.getUsedIdents());
            }

            try (Connection c = SqliteJDBC.connectToDB(db, wal, backupFolder,
                        maybeKeybag)) {

                // The date column is read as BigDecimal because it may hold seconds or
                // nanoseconds; dateWithAppleEpochSeconds tells the two apart by size.
                PreparedStatement stmt = c
                        .prepareStatement("SELECT date FROM message ORDER BY date LIMIT 1");
                ResultSet aDate = stmt.executeQuery();

                if (aDate.next()) {
                    java.math.BigDecimal date = aDate.getBigDecimal(1);
                    dialog.appendText("Oldest message in backup is from "
                            + PDB.dateWithAppleEpochSeconds(date));
                } else {
                    dialog.appendText("No messages in Messages app database.");
                }

                aDate.close();
                stmt.close();
                stmt = c.prepareStatement("SELECT date FROM message ORDER BY date DESC LIMIT 1");
                aDate = stmt.executeQuery();

                if (aDate.next()) {
                    java.math.BigDecimal date = aDate.getBigDecimal(1);
                    dialog.appendText("Newest message in backup is from "
                            + PDB.dateWithAppleEpochSeconds(date));
                }

                aDate.close();
                stmt.close();

            }
            catch (Exception e) {
                if (Main.DEBUG)
                    e.printStackTrace();
                dialog.appendText("Error while trying to get info about Messages app database");
                return false;
            }
            
            return true;
        }
        
        
        /**
         * Only the two address book databases in HomeDomain count. The same path in any other
         * domain is rejected, with a debug note for the main database.
         */
        protected boolean isAddressBookFile(String domain, String path) {
            if (domain == null || path == null)
                return false;
            if (!domain.equals("HomeDomain")) {
                if (Main.DEBUG && path.equals("Library/AddressBook/AddressBook.sqlitedb")) {
                    System.out.println("Found alternate addressbook at: " + domain + " " + path);
                }
                //skip to alternate domain
                return false;
            }
            else {
                return (path.equals("Library/AddressBook/AddressBook.sqlitedb") || 
                        path.equals("Library/AddressBook/AddressBookImages.sqlitedb"));
            }
        }

        @Override
        public void handleFile(HashMap map, String key, MBDB.Record r, File backupFolder, Keybag keybag, Map shaToDecryptMap) throws BadPaddingException {
            
            String domain = r.domain;
            // Records are filtered by domain before the backup folder is searched, so an unwanted
            // record costs no file lookup.
            if (!wantsThisRecord(domain, r.path)) {
                return;
            }
            
            File actualFile = Util.findRecordInBackup(backupFolder, r, false);
            if(actualFile != null) {
                handleFile(map, key, actualFile.getAbsolutePath(), domain, r.getRawDecryptionKey(), r.flags, keybag, shaToDecryptMap);
            }
        }
        
        /**
         * Accepts a null domain, HomeDomain and MediaDomain; the path is never examined.
         */
        @Override
        public boolean wantsThisRecord(String domain, String path) { 
            return (domain == null || domain.equals("HomeDomain") || domain.equals("MediaDomain"));
        }

        /**
         * Records wanted backup files in map under their original path: SMS files except drafts,
         * the two address book databases, and paths containing the mail recents folder. sms.db and
         * sms.db-wal from HomeDomain are instead decrypted into temp files and stored under the
         * short keys "sms.db" and "sms.db-wal", which sync removes first. When a keybag and a key
         * longer than four bytes are present, the decryption data is also filed in shaToDecryptMap
         * under the backup file's name.
         */
        @Override
        public void handleFile(HashMap map, String originalPath, String currentPath, String domain, byte[] enc_key, Short flags, Keybag keybag, Map shaToDecryptMap) throws BadPaddingException {
            String key = originalPath;
            File realFile;
            
            if (!wantsThisRecord(domain, key)) {
                return;
            }
            
            if((key.startsWith("Library/SMS") && (!key.startsWith("Library/SMS/Drafts")))
                    || isAddressBookFile(domain, key) 
                    || (key.contains("Library/Mail/Recents"))) {
                    realFile = new File(currentPath);
                    //hax decryption of sms.db and sms.db-wal
                    if (domain != null && domain.equals("HomeDomain") 
                            && (key.endsWith("Library/SMS/sms.db") 
                        || key.endsWith("Library/SMS/sms.db-wal"))) {
                        if (Main.DEBUG) {
                            System.out.println("sms.db/wal candidate: " + key + ", " + currentPath);
                        }
                        //make temp images of the files and also decrypt
                        try {
                            String newKey = "sms.db";
                            if (realFile.exists()) {
                                File newFile;
                                // The wal copy is named after the sms.db temp copy plus "-wal", so
                                // SQLite finds it beside the database. This needs sms.db to have
                                // been handled first, as the comment below says.
                                if (key.endsWith("sms.db")) {
                                    newFile = File.createTempFile("sms", ".db");
                                }
                                else if (key.endsWith("sms.db-wal")) {
                                    String smsDB = (String)map.get("sms.db");
                                    //assume that MBDB will give us sms.db-wal 2nd and use
                                    //the newFile (this seems to happen in practice)
                                    newFile = new File(smsDB + "-wal");
                                    newKey = "sms.db-wal";
                                }
                                else {
                                    throw new RuntimeException("neither wal nor sms.db " + domain + "--" + key);
                                }
                                newFile.deleteOnExit();
                                
                                String newFilePath = newFile.getAbsolutePath();
                                MBDB.Record r = EncryptionReader.makeTempRecord(domain, key, enc_key, flags, new MBDB());
                                InputStream smsDBDecoder = EncryptionReader.openEncryptedFileForRead(realFile, r, keybag);
                                OutputStream outStream = new FileOutputStream(newFile);
                                try {
                                    // On a decode failure both streams are closed quietly. If the
                                    // record says the file is stored raw, it is copied as is and
                                    // the static aggressive raw check flag is set; any other
                                    // failure is rethrown.
                                    copyFileStreams(smsDBDecoder, outStream);
                                    outStream.close();
                                    smsDBDecoder.close();
                                    currentPath = newFilePath;
                                }
                                catch (IOException | BadPaddingException bpe) {
                                    IOUtils.closeQuietly(smsDBDecoder);
                                    IOUtils.closeQuietly(outStream);
                                    if (r.isUnencryptedRawWithFile(realFile)) {
                                        copyFile(realFile, newFile);
                                        EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                                        currentPath = newFilePath;
                                    } else {
                                        throw bpe;
                                    }
                                }
                            }
                            key = newKey;
                        }
                        catch (IOException ioe) {
                            if (Main.DEBUG) {
                                System.out.println("Error copy/decrypt: " + key);
                                ioe.printStackTrace();
                            }
                            // An I/O error leaves this file out of map entirely, so sync then
                            // behaves as if the backup had no such database.
                            return;
                        }
                    }
                    //if wanted file
                    map.put(key, currentPath);
                    // The entry keeps key, flags, domain and original path. It is filed under the
                    // backup file's name, the same key sync and handleBackupLocation use when they
                    // look up key and flags.
                    if (shaToDecryptMap != null) {
                        if (keybag != null && enc_key != null && enc_key.length > 4) {
                            TreeMap decryptData = new TreeMap();
                            if (enc_key != null) {
                                decryptData.put("key", enc_key);
                            }
                            if (flags != null) {
                                decryptData.put("flags", flags);
                            }
                            if (domain != null) {
                                decryptData.put("domain", domain);
                            }
                            if (originalPath != null) {
                                decryptData.put("path", originalPath);
                            }
                            shaToDecryptMap.put(realFile.getName(), decryptData);
                        }
                    }
                
            }
        }

        @Override
        public boolean handleEncryptedBackups() {
            return true;
        }

        @Override
        public boolean parseBackupMBDB() {
            return true;
        }
        
        static {
            // Runs once when the class loads: it loads the native library the native methods here
            // depend on, then picks the data folder. A redirect settings file overrides the
            // default folder; it lives under ~/Library/Preferences on a Mac and under LOCALAPPDATA
            // elsewhere. Its text is trimmed and one pair of surrounding quotes removed. Without
            // it, the default is under Application Support on a Mac and under getAppDir()
            // elsewhere. Any failure becomes a RuntimeException, which stops the class from
            // initializing.
            try {
                try {
                    if (Main.DEBUG)
                        System.out.println("Loading decipher library from " + System.getProperty("java.library.path"));
                    if (Main.DEBUG)
                        System.out.println(System.getProperty("java.version"));
                    if (Main.DEBUG)
                        System.out.println(System.getProperty("os.arch"));
                    
                    System.loadLibrary("decipher");
                    if (Main.DEBUG)
                        System.out.println("Loaded decipher library");
                }
                catch (UnsatisfiedLinkError errorLoading) {
                    throw new RuntimeException("Error loading decipher libs.", errorLoading);
                }
                
                String ourFolderName = "Decipher Media";
                String os = System.getProperty("os.name");
                
                String decipherAppDirSettingsName = "com.decipher-media.appdir.txt";
                if (os.contains("Mac") || os.contains("mac")) {
                    decipherAppDirSettingsFile = new File(System.getProperty("user.home") + 
                       File.separator + "Library" + 
                       File.separator + "Preferences" + 
                       File.separator + decipherAppDirSettingsName);
                    if (Main.DEBUG)
                        System.out.println("decipherAppDirSettingsFile: " + decipherAppDirSettingsFile);
                }
                //end mac
                else { //not mac
                    // If LOCALAPPDATA is unset, getenv returns null and the path begins with
                    // "null"; normally no such file exists, and the default folder is used.
                    String localAppData = System.getenv("LOCALAPPDATA");
                    if (Main.DEBUG)
                        System.out.println("localAppData resolution: " + localAppData);
                    decipherAppDirSettingsFile = new File(
                            localAppData + File.separator + "Decipher Media" + 
                            File.separator + "com.decipher-media.appdir.txt");
                    if (Main.DEBUG)
                        System.out.println("Resolved override file: " + decipherAppDirSettingsFile);
                }
                if (decipherAppDirSettingsFile != null && decipherAppDirSettingsFile.exists()) {
                    String newLocation = FileUtils.readFileToString(decipherAppDirSettingsFile, "UTF-8");
                    if (Main.DEBUG) System.out.println("Request to redirect appdir location to " + newLocation);
                    // For example, the text "C:\Data" in quotes, with spaces around it and a
                    // newline after, gives C:\Data.
                    newLocation = newLocation.trim();
                    if (newLocation.startsWith("\"") && newLocation.endsWith("\"")) {
                        newLocation = newLocation.substring(1, newLocation.length()-1);
                    }
                    if (Main.DEBUG) System.out.println("Final appdir redirect location is " + newLocation);
                    decipherAppDir = newLocation;
                    
                    if (Main.DEBUG) {
                        try {
                            File f = new File(decipherAppDir);
                            while (f != null) {
                                boolean exists = f.exists();
                                System.out.println(f + " exists? " + exists);
                                if (exists) {
                                    System.out.println(f + " can read? " + f.canRead());
                                    System.out.println(f + " can write? " + f.canWrite());
                                }
                                f = f.getParentFile();
                            }
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
                else {
                    if (os.contains("Mac") || os.contains("mac")) {
                        decipherAppDir = System.getProperty("user.home") + 
                                File.separator + "Library" + 
                                File.separator + "Application Support" + 
                                File.separator + ourFolderName;
                    }    
                    else {
                        decipherAppDir = getAppDir() + File.separator + ourFolderName;
                    }
                }
                // The folder is created if absent; every later path in this class is built on
                // decipherAppDirFile.
                decipherAppDirFile = new File(decipherAppDir);
                if(!decipherAppDirFile.exists()) {
                    decipherAppDirFile.mkdirs();
                }
                if (Main.DEBUG) {
                    System.out.println("Decipher AppDir: " + decipherAppDirFile);
                }
            }
            catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
        /**
         * Temp copies of sms.db for backups whose device has no udid, listed per device id.
         * savedFileLocations starts its list from these.
         */
        private HashMap<String, ArrayList<String>> backupLocationTable = new HashMap<String, ArrayList<String>>();
        
        /**
         * Keeps a copy of a backup's sms.db for later recovery. With no udid, it is decrypted to a
         * temp file listed in backupLocationTable. With a udid, it goes to <data
         * folder>/<udid>/sms<datelong>.db and mail recents to mr<datelong>.db, each made only if
         * it does not exist yet. BadPaddingException is passed through; any other failure is
         * wrapped in a RuntimeException.
         */
        @Override
        public void handleBackupLocation(long did,
                String backupFolderPath,
                Map deviceInfo,
                MBDB dummyForRecordCreation) throws BadPaddingException {
            try {
                String key = String.valueOf(did);
    
                // Both files are located by asking a throwaway record for its location inside the
                // backup folder.
                File dbPath = new File(backupFolderPath + 
                    File.separator + 
                    (dummyForRecordCreation.newRecord("HomeDomain", "Library/SMS/sms.db")).backupLocation());
                File mailRecentsPath = new File(backupFolderPath + 
                        File.separator + 
                        (dummyForRecordCreation.newRecord("HomeDomain", "Library/Mail/Recents")).backupLocation());
                // A second fixed file name is tried before giving up; without either file nothing
                // is saved.
                if (!dbPath.exists()) {
                    dbPath = new File(backupFolderPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata");
                }
                if (!dbPath.exists()) {
                    if (Main.DEBUG)
                        System.out.println("could not find db file in " + backupFolderPath);
                    return;
                }

                // copy the databases into the per udid folder
                if (backupFolderPath != null && deviceInfo != null) {
                    
                    HashMap shaToKeys = (HashMap)deviceInfo.get("shaToKeys");
                    Keybag maybeKeybag = (Keybag)deviceInfo.get("keybag");
                    if (shaToKeys == null) {
                        shaToKeys = new HashMap();
                    }
                    
                    String realUDID = (String)deviceInfo.get("udid");
                    Long dateLong = (Long)deviceInfo.get("datelong");
    
                    if (realUDID == null) {
                        ArrayList<String> locations = backupLocationTable.get(key);
                        if (locations == null) {
                            locations = new ArrayList<String>();
                            backupLocationTable.put(key, locations);
                        }
                        //decrypt the file into a temp file
                        File tempFile = File.createTempFile("sms", ".db");
    
                        tempFile.deleteOnExit();
                        Map keyInfo = (Map)shaToKeys.get(dbPath.getName());
                        // In this branch a missing key entry is an error, unlike the udid branch
                        // below, which falls back to an empty entry.
                        if (keyInfo == null) throw new RuntimeException("wait no" + dbPath.getName());
                        MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
                        EncryptionReader.decryptFile(dbPath, r, maybeKeybag, tempFile);
                        locations.add(tempFile.getAbsolutePath());
                    }
                    else {
                        File newUDIDFolder = new File(decipherAppDir + File.separator + realUDID);
                        boolean copy = true;

                        // A folder that can't be created turns off both copies, and only a debug
                        // note with the free space is printed.
                        if (!newUDIDFolder.exists()) {
                            boolean directoryMade = newUDIDFolder.mkdirs();
                            copy = directoryMade;
                            if (Main.DEBUG && !directoryMade) {
                                System.out.println("Unable to mkdirs on " + newUDIDFolder);
                                System.out.println("available space on this partition: " + newUDIDFolder.getUsableSpace());
                            }
                        }
                        
                        File recentsDest = new File(newUDIDFolder, "mr" + dateLong + ".db");
                        File dest = new File(newUDIDFolder, "sms" + dateLong + ".db");
    
                        if (copy) {
                            if (!dest.exists()) {
                                Map keyInfo = (Map)shaToKeys.get(dbPath.getName());
                                if (keyInfo == null) keyInfo = new TreeMap();
                                MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
                                // A failed decryption falls back to a plain copy when the record
                                // says the file is stored raw. Otherwise the partial output is
                                // deleted, so the exists check above won't later take it for a
                                // good copy, and the error is rethrown.
                                try {
                                    EncryptionReader.decryptFile(dbPath, r, maybeKeybag, dest);
                                } catch (Exception likelyPlainFile) {
                                    if (r.isUnencryptedRawWithFile(dbPath)) {
                                        copyFile(dbPath, dest);
                                        EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                                    } else {
                                        dest.delete();
                                        throw likelyPlainFile;
                                    }
                                }                            
                            }
                            if (!recentsDest.exists() && mailRecentsPath.exists()) { 
                                Map keyInfo = (Map)shaToKeys.get(mailRecentsPath.getName());
                                if (keyInfo == null) keyInfo = new TreeMap();
                                MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents", (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
                                try {
                                    EncryptionReader.decryptFile(mailRecentsPath, r, maybeKeybag, recentsDest);
                                } catch (Exception likelyPlainFile) {
                                    // For mail recents the fallback checks the file's content type
                                    // instead: only an SQLite file is copied as is.
                                    String mime = MBDB.Record.detectMimeTypeWithFile(mailRecentsPath);
                                    if (mime != null && mime.equals("application/x-sqlite3")) {
                                        copyFile(mailRecentsPath, recentsDest);    
                                    } else {
                                        recentsDest.delete();
                                        throw likelyPlainFile;
                                    }
                                }  
                            }
                        }
                        else {
                            if (Main.DEBUG) {
                                System.out.println("Did not copy sms database due to file errors. Exists? " + dest.exists());
                                System.out.println("available space on this partition: " + dest.getUsableSpace());
                            }
                        }
                    }
                }
            }
            catch (BadPaddingException bpe) {
                throw bpe;
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            
        }
        
        /**
         * Lists saved database copies for one device. First come the temp copies from
         * backupLocationTable, then files in <data folder>/<udid> whose names start with prefix
         * and end in "db", newest first. prefix "sms" matches "sms12.db", and "mr" matches
         * "mr12.db". devices must have been loaded. With no record or no udid for the device, or
         * no such folder, only the temp copies are returned.
         */
        private ArrayList<String> savedFileLocations(long did, String prefix) {
            ArrayList<String> unknownUDIDLocations = backupLocationTable.get(String.valueOf(did));
            if (unknownUDIDLocations == null) {
                unknownUDIDLocations = new ArrayList<String>();
            }
            HashMap device = (HashMap)devices.get(String.valueOf(did));
            if (device == null) {
                return unknownUDIDLocations;
            }
            
            String udid = (String)device.get("udid");
            if (udid == null) {
                return unknownUDIDLocations;
            }
            //look for that file
            File UDIDFolder = new File(decipherAppDir + File.separator + udid);
            File smsdbs[] = UDIDFolder.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name) {
                  return name.startsWith(prefix) && name.endsWith("db");
                }
            });
            if (smsdbs == null)
                return unknownUDIDLocations;
            // Orders by last-modified time using only the sign of the difference; it returns -1
            // when f1 is newer, so the newest file comes first.
            Arrays.sort(smsdbs, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long f1t = f1.lastModified();
                    long f2t = f2.lastModified();
                    long res = f1t - f2t;
                    if (res > 0) return -1;
                    else if (res == 0) return 0;
                    else return 1;
                }
                @Override
                public boolean equals(Object other) {
                    return other == this;
                } });

            for (File S : smsdbs) {
                unknownUDIDLocations.add(S.getAbsolutePath());
            }
            
            return unknownUDIDLocations;
        }
        
        private native void recoverOpen(String dbPath) throws PDBException;
        private native String lookupHandle(long handle) throws PDBException;
        private native void recoverClose() throws PDBException;
        public native void recoverFromFile(String backupLoc, long max_handle, boolean deepScan) throws PDBException;
        public native int count(String did, String name, String message, long date, int incoming) throws PDBException;
        
        
        /**
         * Recovery state, valid only while getLostMessagesForDevice runs. It holds the two result
         * lists and the mail-recents addresses by time. It also holds per-backup maps from handle
         * id to address and from handle id to the messages still waiting for an address.
         */
        private ArrayList<RecoveredMessage> recoverList;
        private ArrayList<RecoveredMessage> fragmentList;
        private HashMap<Long, Set<String>> recoverDatesToNumbers;
        private HashMap<Long, String> handleIDToAddress;
        private HashMap<Long, ArrayList<RecoveredMessage>> handleIDToMessages;
        private String recoverDID;
        private long recoverDBTemp;
        //Dates before 2006 or more than a day in the future are not real.
        private final static Date twoThousandSix = new Date(1136073600000L);
        /**
         * Computed once when the class loads, one day (86400000 ms) after that moment; later dates
         * count as absurd.
         */
        private final static Date nowDate = new Date((new Date()).getTime() + 86400000L);
        /**
         * True for any date before twoThousandSix or after nowDate; lostMessageCB resets such
         * dates to 0.
         */
        public static final boolean isAbsurdDate(Date d) { return d.before(twoThousandSix) || d.after(nowDate); }
        private static final boolean DEBUG_RECOVERY = false; 
        
        private native long lookupMaxHandle();
        
        /**
         * Names the sender of a recovered message and passes it on. The handle is tried against
         * the native lookup, then this backup's cache, then, for handles not above the database's
         * highest, the mail-recents addresses at the exact message time. A match is cached and
         * renames messages stored earlier under a placeholder. Unresolved handles become "Deleted
         * Contact <id>" and are remembered for renaming. For resolved or negative handles,
         * addresses found at that time replace the number; finding nothing gives "Deleted
         * Contact".
         */
        public void lostMessageCB(long handle_id, String message, long dateLong, int incomingInt) {
            
            String number = null;
            Long handle = null;
            if (handle_id >= 0) {
                String existingInfo;
                try {
                    existingInfo = lookupHandle(handle_id);
                    if (existingInfo != null) {
                        number = existingInfo;
                    }
                }
                catch (PDBException e) {
                    throw new RuntimeException(e);
                }
                if (number == null) {
                    handle = new Long(handle_id);
                    number = handleIDToAddress.get(handle);
                }
                if (number == null) {
                    long maxHandle = lookupMaxHandle();
                    if (handle_id <= maxHandle) { //if we've already seen this handle, use it
                        Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
                        if (numbers != null) {
                            String address = StringUtils.join(numbers, "|");
                            number = address;
                            handleIDToAddress.put(handle, address);
                            if (Main.DEBUG)
                                System.out.println("Matched handle " + handle + " to " + address);
                            ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
                            if (fixem != null) {
                                for (RecoveredMessage m : fixem) {
                                    m.name = address;
                                }
                                handleIDToMessages.remove(handle);
                            }
                        }
                    }
                }
            }
            if (number == null && handle != null) {
                number = "Deleted Contact " + handle_id;
                RecoveredMessage rm = lostMessageCB(number, message, dateLong, incomingInt);
                if (rm != null) {
                    ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
                    if (fixem == null) {
                        fixem = new ArrayList<RecoveredMessage>();
                        handleIDToMessages.put(handle, fixem);
                    }
                    fixem.add(rm);
                }
            }
            else {
                Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
                if (numbers != null) {
                    number = StringUtils.join(numbers, "|");
                }
                else if (number == null) {
                    number = "Deleted Contact";
                }
                lostMessageCB(number, message, dateLong, incomingInt);
            }
        }
        
        //call UTF8CharsetProvider to get string
        public void lostMessageCB(long handle_id, byte[] msg_bytes, long dateLong, int incomingInt) {
            // Decodes the raw bytes with SqliteJDBC.UTF8_CHARSET and then takes the same path as
            // the text variant.
            CharBuffer original = SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(msg_bytes));
            lostMessageCB(handle_id, original.toString(), dateLong, incomingInt);
        }
        
        /**
         * Filters and stores one recovered message, returning it only when it went into
         * recoverList. Null or blank text gives null. A negative direction marks the message
         * unsure. A message of known direction whose text contains "bplist", "Madridp" or
         * "jpgpublic" is dropped. Absurd dates become 0. Exact duplicates in either list are
         * dropped, and an unsure message is also dropped when any fragment has the same text.
         * Unsure messages go to fragmentList and return null.
         */
        public RecoveredMessage lostMessageCB(String number, String message, long dateLong, int incomingInt) {
            if (message == null)
            {
                return null;
            }
            message = message.trim();

            if (message.length() == 0) {
                return null;
            }
                
            RecoveredMessage m = new RecoveredMessage();

            setDate(m, dateLong);
            Date date = m.date;
            boolean unsure = false;
            if (incomingInt < 0) {
                m.unknownIncoming = true;
                unsure = true;
            }
            else if (message.indexOf("bplist") >= 0 ||
                    message.indexOf("Madridp") >= 0 ||
                    message.indexOf("jpgpublic") >= 0) {
                return null;
            }
            if (isAbsurdDate(date))
            {
                setDate(m, 0);
                date = m.date;
            }
            boolean incoming = (incomingInt != 0);

            for (int i=0; i<recoverList.size(); i++) {
                Message other = recoverList.get(i);
                if (other.device.equals(recoverDID) &&
                        other.date.equals(date) &&
                        other.name.equals(number) &&
                        other.incoming == incoming &&
                        other.message.equals(message)) {
                    return null;
                }
            }
            for (int i=0; i<fragmentList.size(); i++) {
                Message other = fragmentList.get(i);
                if (other.device.equals(recoverDID) &&
                        other.date.equals(date) &&
                        other.name.equals(number) &&
                        other.incoming == incoming &&
                        other.message.equals(message)) {
                    return null;
                }
                if (unsure && other.message.equals(message)) {
                    return null;
                }
            }
            try {

                // count looks the message up in the main database by its realDate, and a positive
                // count sets inMainLog. A PDBException is printed and the message dropped.
                int count = count(recoverDID, number, message, m.realDate, incomingInt);
                m.device = recoverDID;
                m.name = number;
                m.incoming = incoming;
                m.message = message;
                m.inMainLog = (count > 0);
                
                if (unsure) {
                    fragmentList.add(m);
                    return null;
                }
                recoverList.add(m);
         
                return m;
                
            } catch (PDBException e) {
                System.out.println(e);
                e.printStackTrace();
                
                return null;
            }

        }

        /**
         * Values below 947096960 are taken as seconds on the dateWithAppleEpochSeconds scale and
         * shifted by 978307200 to Unix seconds; larger values are returned as they are. For
         * example, 100 gives 978307300.
         */
        public static long normalizedTimestamp(long date) {
            if (date < 947096960) {
                return date + 978307200;
            }
            else {
                return date;
            } 
        }
        private final static BigDecimal seconds2080 = new BigDecimal("2518568965");
   
        /**
         * Values above seconds2080 are taken as nanoseconds and divided by 10^9, then longValue
         * drops the fraction. For example, 600000000000000000 gives 600000000, and 600000000.7
         * also gives 600000000.
         */
        public static long truncateDateToSeconds(BigDecimal nanoMaybeSeconds) {
            if (nanoMaybeSeconds.compareTo(seconds2080) > 0) {  
                BigDecimal bigD = nanoMaybeSeconds.movePointLeft(9);
                return bigD.longValue();
            }
            else {
                return nanoMaybeSeconds.longValue();
            }
        }
        
        public static Date dateWithAppleEpochSeconds(BigDecimal nanoMaybeSeconds) {
            long truncated = truncateDateToSeconds(nanoMaybeSeconds);
            return dateWithAppleEpochSeconds(truncated);
        }
        
        /**
         * Adds the 978307200-second offset and converts to milliseconds, so 0 gives new
         * Date(978307200000).
         */
        public static Date dateWithAppleEpochSeconds(long aeseconds) {
           
           return new Date((aeseconds + 978307200) * 1000);
        }
        /**
         * Uses the same threshold as normalizedTimestamp. Below it, the value is on the offset
         * scale and is kept as realDate. Above it, the value is Unix seconds and realDate gets it
         * minus 978307200. For example, 1000000000 gives new Date(1000000000000) and realDate
         * 21692800.
         */
        public static void setDate(Message m, long date) {
            if (date < 947096960) {
                m.date = dateWithAppleEpochSeconds(date);
                if (m instanceof RecoveredMessage) {
                    ((RecoveredMessage)m).realDate = date;
                }
            }
            else {
                m.date = new Date(date * 1000);
                if (m instanceof RecoveredMessage) {
                    ((RecoveredMessage)m).realDate = date - 978307200;
                }
            }
        }
        
        /**
         * Builds a map from message time, in seconds on the offset scale, to the addresses the
         * saved "mr" copies list for the messages app at that moment. Each copy is queried with
         * the single-table form, or on SQL error with a join through contacts. An error while
         * reading a copy returns what was gathered so far and skips the rest.
         */
        private HashMap<Long, Set<String>> getDatesToNumbers(String did) {
            ArrayList<String> mailRecentLocations = savedFileLocations(Long.parseLong(did), "mr");
            
            HashMap<Long, Set<String>> retVal = new HashMap<Long, Set<String>>();
            for (String path : mailRecentLocations) {
                if (Main.DEBUG)
                    System.out.println("opening " + path);
                try (Connection mrConn = SqliteJDBC.connectToDB(path)) {
                    PreparedStatement stmt;
                    ResultSet recents;
                    try {
                        stmt = mrConn.prepareStatement("SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'");
                        recents = stmt.executeQuery();
                    }
                    catch (SQLException sqle) {
                        stmt = mrConn.prepareStatement("SELECT contacts.address, dates FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) WHERE bundle_identifier='com.apple.MobileSMS'");
                        recents = stmt.executeQuery();
                    }
                    while (recents.next()) {
                        String addr = SqliteJDBC.getEmojiSafeString(recents, 1);
                        if (addr == null) continue;
                        String dates = recents.getString(2); 
                        if (dates == null) continue;
                        // The dates column holds Unix milliseconds separated by colons. Each value
                        // is stored under both its rounded-up and rounded-down second, so a
                        // whole-second message time matches either way: 978307201500 files the
                        // address under 2 and under 1.
                        String[] dateList = dates.split(":");
                        
                        for (int i = 0; i < dateList.length; i++) {
                            long unixMillis = Long.parseLong(dateList[i]);
                            Long time1 = new Long((long)Math.ceil(unixMillis / 1000.0) - 978307200);
                            Long time2 = new Long((long)Math.floor(unixMillis / 1000.0) - 978307200);
                            Set<String> recps1 = retVal.get(time1);
                            if (recps1 == null) {
                                recps1 = new TreeSet<String>();
                                retVal.put(time1, recps1);
                            }
                            Set<String> recps2 = retVal.get(time2);
                            if (recps2 == null) {
                                recps2 = new TreeSet<String>();
                                retVal.put(time2, recps2);
                            }
                            recps1.add(addr);
                            recps2.add(addr);
                        }
                        
                    }
                    
                }
                catch (Exception e) {
                    System.out.println(e);
                    e.printStackTrace();
                    return retVal;
                }
            }
            return retVal;
        }
        
        /**
         * Scans every saved sms.db copy of one device for lost messages and returns {recovered,
         * fragments}. The array holds the lists themselves, so they survive the fields being
         * cleared at the end. Progress has four steps per copy plus one, so three copies give a
         * total of 13. Each copy is duplicated to a temp file opened with recoverOpen, and
         * recoverFromFile is given the original path. The finally closes and deletes the temp
         * file. PDBException and IOException skip to the next copy.
         */
        public ArrayList[] getLostMessagesForDevice(String did, LostMessageProgress lmp, boolean aggressive) {
            recoverList = new ArrayList<RecoveredMessage>();
            fragmentList = new ArrayList<RecoveredMessage>();

            ArrayList[] retVal = { recoverList, fragmentList };
            recoverDID = did;
            // savedFileLocations reads devices, so the device list is loaded first if this object
            // never loaded it.
            if (devices == null) {
                loadDeviceInfo();
            }
            // Mail-recents addresses are gathered once for the device and shared by every copy,
            // while the handle maps below start empty for each copy.
            recoverDatesToNumbers = getDatesToNumbers(did);
            
            ArrayList<String> locations = savedFileLocations(Long.parseLong(did), "sms");
            if (locations == null || locations.size() == 0) {
                recoverList = null;
                recoverDatesToNumbers = null;
                return retVal;
            }
            int steps_per_backup = 4;
            lmp.progressTotal((steps_per_backup * locations.size()) + 1);
            
            for (int i=0; i<locations.size(); i++) {

                // Handle ids are meaningful only within one database, so both handle maps start
                // empty for each copy.
                handleIDToAddress = new HashMap<Long, String>();
                handleIDToMessages = new HashMap<Long, ArrayList<RecoveredMessage>>();
                
                lmp.progressSelection(steps_per_backup * i + 1);
                
                String path = locations.get(i);
                if (Main.DEBUG) {
                    System.out.println("searching in " + path);
                }
                
                try {
                    //create a temp copy
                    File dbTemp = File.createTempFile("recDBtemp", ".sqlite3");
                    if (Main.DEBUG) System.out.println("copying to temp file " + dbTemp);
                    
                    copyFile(new File(path), dbTemp);
                    if (Main.DEBUG)
                        System.out.println("copied");
                    lmp.progressSelection(steps_per_backup * i + 2);
                    
                    //always read from a writable copy
                    if (Main.DEBUG) {
                        System.out.println("calling recover open" + dbTemp.getAbsolutePath());
                    }
                    recoverOpen(dbTemp.getAbsolutePath());
                    try {
                        if (Main.DEBUG)
                            System.out.println("calling recoverFromFile");
                        recoverFromFile(path, lookupMaxHandle(), aggressive);
                        lmp.progressSelection(steps_per_backup * i + 3);
                    } finally {
                        if (Main.DEBUG)
                            System.out.println("calling recoverClose");
                        recoverClose();
                        dbTemp.delete();        //cleanup
                    }
                    dbTemp = null;
                    lmp.progressSelection(steps_per_backup * i + 4);
                } catch (PDBException e) {
                    System.out.println(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    System.out.println(e);
                    e.printStackTrace();
                }
                handleIDToAddress = null;
                handleIDToMessages = null;
            }
            recoverList = null;
            recoverDID = null;
            fragmentList = null;
            recoverDatesToNumbers = null;
            return retVal;
        }
        
        public native void insertMessage(String device, String name, String message, String dateString, int incoming) throws PDBException;
    
        /**
         * Writes each message with realDate as a decimal string and incoming as 1 or 0. The first
         * failure stops the rest with a RuntimeException, and messages already written stay.
         */
        public void insertMessages(ArrayList<RecoveredMessage> messages) {
            for (int i=0; i<messages.size(); i++) {
                try {
                    RecoveredMessage m = messages.get(i);
                    insertMessage(m.device, m.name, m.message, String.valueOf(m.realDate), m.incoming ? 1 : 0);

                } catch (PDBException e) {
                    throw new RuntimeException("Error inserting lost message ", e);
                }
            }
        }
        
        public native void nastyDBCleanup40();
        
        /**
         * Tries two spellings of a preview key: the picture's key without its extension plus
         * suffix, then the full key plus suffix. For "a/IMG_1.jpg" and
         * "-preview_v2-l@2x~iphone.png" that means "a/IMG_1-preview_v2-l@2x~iphone.png", then
         * "a/IMG_1.jpg-preview_v2-l@2x~iphone.png". Returns the key found together with the hint,
         * or null.
         */
        private Pair<String, String> getiOS7PreviewFor(Map files, String picturePath, 
                String dropExtension, String suffix, String hint) {
            String previewPath = dropExtension + suffix;
            if (files.get(previewPath) != null) {
                return new Pair<String, String>(previewPath, hint);
            }
            previewPath = picturePath + suffix;
            if (files.get(previewPath) != null) {
                return new Pair<String, String>(previewPath, hint);
            }
            return null;
        }
        
        

        public static native void genericRecovery(Object o, String downloadURI, String downloadPath, String unpackPath);       
     
        /**
         * Debug only: prints the blob with control bytes as numbers and the rest as characters,
         * then its length; otherwise it does nothing.
         */
        public void lostDTMMessageCB(byte[] msg_bytes) {      
            if (Main.DEBUG) {
                for (int i = 0; i < msg_bytes.length; i++) {
                    byte b = msg_bytes[i];
                    if (Character.isISOControl((char)b)) {
                        System.out.print((int)b);
                    }
                    else {
                        System.out.print((char)b);
                    }
                }
                System.out.println("RECOVERY ON ABOVE BLOB TIME" + msg_bytes.length);
            }
        }
        
       public static native boolean nativeGenerateVideoThumb(String inputMoviePath, String outputPath);
       public static native boolean nativeGenerateATXThumb(String inputMoviePath, String outputPath);
       
       public static native void lookupMacBackupPasswords(String sqliteFilePath, String serial);
       
       public static native boolean updatesEnabled();
       public static native void initializeUpdater(final String assetsPath, final String versionString);
       public static native void cleanupUpdater();
       public static native void forceUpdaterCheck(boolean userInvoked);
       
       public void loadBackupsPostHook() {
           if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
           }
       }

       
        
        /**
         * Adds records to toInsertMBDB for files it finds in the backup folder: sms.db, its
         * write-ahead log, and each attachment named in the database. sms.db and the log are first
         * copied to temp files so SQLite can read them. The four address book records are then
         * added without checking for their files. Any error is swallowed and printed only in debug
         * mode.
         */
        @Override
        public void reconstructMBDB(MBDB toInsertMBDB, File backupDir) {
            try {
                File tempDB = File.createTempFile("smsdb", ".sqlite");
                tempDB.deleteOnExit();

                // locate sms.db
                MBDB.Record dbRecord = toInsertMBDB.newRecord("HomeDomain", "Library/SMS/sms.db");
                File backupFile = Util.findRecordInBackup(backupDir, dbRecord);
                if (backupFile == null) {
                    return;
                }
                if (Main.DEBUG) {
                System.out.println("sms db found at: " + backupFile);
                try {
                System.out.println("sms db mime type: " + MBDB.Record.detectMimeTypeWithFile(backupFile));
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                }
                copyFile(backupFile, tempDB);

                toInsertMBDB._recordList.add(dbRecord);

                MBDB.Record walRecord = toInsertMBDB.newRecord("HomeDomain", "Library/SMS/sms.db-wal");
                File walFile = Util.findRecordInBackup(backupDir, walRecord);

                if (walFile != null) {
                    // The log copy is named after the database copy plus "-wal" so that SQLite
                    // applies it when the copy is opened.
                    File tempDB_wal = new File(tempDB.getParent(), tempDB.getName() + "-wal");
                    tempDB_wal.deleteOnExit();

                    copyFile(walFile, tempDB_wal);
                    toInsertMBDB._recordList.add(walRecord);
                }

                try (Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
                        Statement stmt = conn.createStatement()) {

                    ResultSet rs = null;
                    // The attachment table is tried first, then madrid_attachment. If neither
                    // exists, the method returns below, before the address book records are added.
                    try {
                        rs = stmt.executeQuery("select filename from attachment");
                    } catch (SQLiteException old) {
                        try {
                            rs = stmt.executeQuery("select filename from madrid_attachment where filename is not null");
                        } catch (SQLiteException e) {
                            // old table names do not exist
                        }
                    }
                
                    if (rs==null) {
                        return;
                    }
                
                    while (rs.next()) {
                        String originalFilename = rs.getString(1);
                        if (originalFilename == null) {
                            continue;
                        }
                        // Only paths under Library/SMS become MediaDomain records, cut to start at
                        // that folder; "~/Library/SMS/Attachments/x.jpg", for example, gives
                        // "Library/SMS/Attachments/x.jpg".
                        int startIndex = originalFilename.indexOf("Library/SMS");
                        if (startIndex < 0) {
                            continue;
                        }
                        String path = originalFilename.substring(startIndex);
                        MBDB.Record newRecord = toInsertMBDB.newRecord("MediaDomain", path);

                        if (Util.findRecordInBackup(backupDir, newRecord) != null) {
                            System.out.println("Add record " + newRecord);
                            toInsertMBDB._recordList.add(newRecord);
                        } else {
                            System.out.println("no add record " + newRecord);
                        }
                    }
                }

                MBDB.Record contacts = toInsertMBDB.newRecord("HomeDomain",
                        "Library/AddressBook/AddressBook.sqlitedb");
                MBDB.Record contactPhotos = toInsertMBDB.newRecord("HomeDomain",
                        "Library/AddressBook/AddressBookImages.sqlitedb");
                MBDB.Record contactsWal = toInsertMBDB.newRecord("HomeDomain",
                        "Library/AddressBook/AddressBook.sqlitedb-wal");
                MBDB.Record contactPhotosWal = toInsertMBDB.newRecord("HomeDomain",
                        "Library/AddressBook/AddressBookImages.sqlitedb-wal");

                toInsertMBDB._recordList.add(contacts);
                toInsertMBDB._recordList.add(contactPhotos);

                toInsertMBDB._recordList.add(contactsWal);
                toInsertMBDB._recordList.add(contactPhotosWal);

            } catch (Exception e) {
                if (Main.DEBUG) {
                    e.printStackTrace();
                }
            }

        }
}
