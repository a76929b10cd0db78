/*
 * Sorts a failure into a kind by walking its cause chain and checking exception types and
 * localized OS message text. It then builds an SWT window whose intro text depends on that kind,
 * followed by a report of the environment, memory, class path and every stack trace in the chain.
 * getErrorKind is static and shared by the constructor, by isDiskSpaceCrash and isAvastCrash, and
 * by callers that only want formatError's text. The wrapper exceptions declared here are matched
 * by type before any message check on the same throwable, so throwing them, for instance through
 * getSpaceOrDeletedException, sets the kind directly. A separate static entry point,
 * reportVMCrashes, finds recent JVM fatal error logs, posts each one and deletes it.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * All this does is display a nice message and concat a crash report to it. It just happens to use SWT instead
 * of being a console application :-)
 * 
 */
public final class CrashReporter {
    /**
     * The shell built in the constructor; isDisposed, show and getShell all act on it, and nothing
     * appears until show is called.
     */
    private Shell myWindow;
    /**
     * Assigned after the Contact Us listener is created; that listener reads it only on click, by
     * which time the report has already been appended.
     */
    private final Text myTextArea;
    /**
     * Localized bundle for the title and intro text; the two row button labels are fixed English.
     */
    private ResourceBundle res;

    /**
     * Result of getErrorKind; only DISK_SPACE, PERMISSIONS and the access-denied kind change the
     * intro, and only DISK_SPACE, PERMISSIONS and NON_CURRENT_BACKUP change the report body.
     */
    public static enum DTErrorKind {
        UNKNOWN,
        DISK_SPACE,
        AVAST,
        LOCATION_DISAPPEARED,
        PERMISSIONS,
        NO_HANDLES,
        NON_CURRENT_BACKUP,
        FILE_LOCKED,
        CRC_ERROR;
    }
    
    /**
     * Checks t, then its cause, and so on, returning the first kind matched. Within one throwable
     * the checks run in source order and a miss falls through, so a FileNotFoundException whose
     * text matches nothing in its own block is still tested by the IOException block. A null t or
     * a chain with no match gives UNKNOWN. Example: a RuntimeException wrapping an IOException
     * whose message contains "No space left on device" yields DISK_SPACE on the second step.
     */
    public static DTErrorKind getErrorKind(Throwable t) {
        for (Throwable curr = t; curr != null; curr = curr.getCause()) {
            if (curr instanceof DiskSpaceException) {
                return DTErrorKind.DISK_SPACE;
            }
            if (curr instanceof BackupDeletedException) {
                return DTErrorKind.LOCATION_DISAPPEARED;
            }
            if (curr instanceof NonCurrentBackupException) {
                return DTErrorKind.NON_CURRENT_BACKUP;
            }
            if (curr instanceof FileNotFoundException) {
                String msg = curr.getMessage();//messages might not be in the current locale
                if (msg != null) {
                    // Most phrases are compared after lower-casing, but some test the original
                    // msg, so their case must match, and the equals tests need the whole message
                    // to be exactly that text.
                    String caseMsg = msg.toLowerCase();
                    if (caseMsg.contains("access is denied") || msg.contains("Acc\u00E8s refus\u00E9") ||
                        caseMsg.contains("dost\u0119pu") || caseMsg.contains("dostpu") ||//polish
                        caseMsg.contains("odepren") || caseMsg.contains("pstup byl odepen") || //czech
                        msg.contains("Accesso negato") || msg.contains("Acesso negado") || //italian/portuguese
                        msg.contains("Odmowa dost\u0119pu") || msg.contains("Zugriff verweigert") ||//polish & german
                        msg.contains("Acceso denegado") || msg.contains("Toegang geweigerd")) //spanish & dutch
                    {
                        return DTErrorKind.AVAST;
                    }else if (caseMsg.contains("no such file or directory") ||
                        caseMsg.contains("the system cannot find the path specified") ||//win eng
                        caseMsg.contains("the system cannot find the file specified") || //win eng
                        caseMsg.contains("device not configured") ||
                        msg.equals("Das System kann den angegebenen Pfad nicht finden") || //ger
                        msg.equals("Le fichier sp\u00E9cifi\u00E9 est introuvable") || //fre
                        msg.equals("Le chemin d\u2019acc\u00E8s sp\u00E9cifi\u00E9 est introuvable")) //fre
                    {
                        // A not-found message that also mentions createprocess is not treated as a
                        // vanished location; it falls through to the IOException checks on the
                        // same throwable.
                        if(!caseMsg.contains("createprocess")) {
                            return DTErrorKind.LOCATION_DISAPPEARED;
                        }
                    }else if (caseMsg.contains("user-mapped section open") || //english
                        msg.contains("used by another process") || //english
                        msg.contains("von einem anderen Prozess verwendet wird") ||//german
                        caseMsg.contains("une section mappe utilisateur ouverte") || //french
                        caseMsg.contains("koska se on toisen prosessin kytss") ||//finnish
                        caseMsg.contains("anvnds av en annan process") || //swedish
                        msg.contains("uywany przez inny proces") || //poland
                        msg.contains("da den bruges af en anden proces")) //danish
                    {
                        return DTErrorKind.FILE_LOCKED;
                    }else if(caseMsg.contains("cyclic redundancy check")) {
                        return DTErrorKind.CRC_ERROR;
                    }
                }
            }
            // Also reached by FileNotFoundException and FileSystemException, since both are
            // IOException subtypes.
            if (curr instanceof IOException) {
                IOException ioe = (IOException) curr;
                String msg = ioe.getMessage();
                if (msg != null) {
                    String caseMsg = msg.toLowerCase();
                    // In the grouped line near the end, && binds tighter than ||, so it needs one
                    // of the two words together with "disken".
                    if (caseMsg.contains("not enough space on the disk") ||
                        caseMsg.contains("unable to create directory") ||
                        caseMsg.contains("no space left on device") || //unix/mac
                        caseMsg.contains("disco insufficiente") || //win italian
                        caseMsg.contains("spazio su disco insufficiente") || //win italian
                        caseMsg.contains("espa\u00e7o insuficiente no disco") || //win portuguese
                        caseMsg.contains("espace insuffisant sur le disque") || //win french
                        caseMsg.contains("espacio en disco insuficiente") || //win spanish
                        msg.contains("\ub514\uc2a4\ud06c \uacf5\uac04\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4") || //win korean
                        caseMsg.contains("es steht nicht genug speicherplatz auf dem datentr") || //win german
                        (caseMsg.contains("utrymme") || caseMsg.contains("tilstrkkelig")) && caseMsg.contains("disken") || //win swedish & danish
                        msg.equals("Det finns inte tillr\u00E4ckligt med utrymme p\u00E5 disken") || //win swedish
                        msg.equals("Za ma\u0142o miejsca na dysku") || //win polish
                        msg.equals("Nedostatok miesta nadisku") || //win slovak
                        msg.contains("Det er ikke nok plass") || //win norwegian
                        msg.equals("Na disku ni dovolj prostora") || //win slovenian
                        msg.equals("\u041D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u043C\u0435\u0441\u0442\u0430 \u043D\u0430 \u0434\u0438\u0441\u043a\u0435") || //win russian
                        msg.equals("Nincs el\u00E9g hely a lemezen")) //win hungarian
                        return DTErrorKind.DISK_SPACE;
                     else if (caseMsg.contains("cannot be read") || //mac
                              caseMsg.contains("operation not permitted")) { //mac/unix general
                        return DTErrorKind.PERMISSIONS;
                    }
                }
            }
            if (curr instanceof FileSystemException) {
                String msg = curr.getMessage();//messages might not be in the current locale
                if (msg != null) {
                    String caseMsg = msg.toLowerCase();
                    if (caseMsg.contains("no space left on device")) {
                        return DTErrorKind.DISK_SPACE;
                    }
                }
            }
            // Any other error code leaves the SQLException unclassified and the loop moves on to
            // its cause.
            if (curr instanceof SQLException) {
                SQLException sqle = (SQLException) curr;
                switch (sqle.getErrorCode()) {
                case 13:
                    // SQLITE_FULL error that's the database or disk is full
                    return DTErrorKind.DISK_SPACE;
                }
            }
            // Only the message text is checked, not the SWT error code.
            if (curr instanceof SWTError) {
                SWTError swte = (SWTError) curr;
                String message = swte.getMessage();
                if (message != null) {
                    String caseMsg = message.toLowerCase();
                    if (caseMsg.contains("no more handles")) {
                        return DTErrorKind.NO_HANDLES;
                    }
                }
            }
        }
        return DTErrorKind.UNKNOWN;
    }
    
    /**
     * Picks between two kinds by whether backupFolder still exists: present means the write is
     * treated as out of space, absent as the location being gone. Both wrap e, so the original
     * exception stays in the cause chain; backupFolder must not be null.
     */
    public static RuntimeException getSpaceOrDeletedException(Exception e, File backupFolder) {
        if (backupFolder.exists()) {
            return new DiskSpaceException(e);
        } else {
            return new BackupDeletedException(e);
        }
    }

    /**
     * Has no cause constructor and no case in getErrorKind, so on its own it classifies as
     * UNKNOWN.
     */
    public static class DataFolderMissingException extends Exception {
        public DataFolderMissingException(String message) {
            super(message);
        }
    }

    /**
     * Matched by type as LOCATION_DISAPPEARED wherever it sits in the chain, before any message
     * check on that throwable.
     */
    public static class BackupDeletedException extends RuntimeException {
        public BackupDeletedException() {
            super();
        }

        public BackupDeletedException(Throwable cause) {
            super(cause);
        }

        public BackupDeletedException(String s) {
            super(s);
        }
    }

    /**
     * Matched as NON_CURRENT_BACKUP, which makes formatError add the previous summary class and
     * every live thread's stack.
     */
    public static class NonCurrentBackupException extends RuntimeException {
        public NonCurrentBackupException() {
            super();
        }

        public NonCurrentBackupException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Matched as DISK_SPACE by type, so wrapping any cause in it forces the disk space intro and
     * the extra help button.
     */
    public static class DiskSpaceException extends RuntimeException {
        public DiskSpaceException() {
            super();
        }

        public DiskSpaceException(Throwable cause) {
            super(cause);
        }

        public DiskSpaceException(String message) {
            super(message);
        }

        /**
         * Uses the full chain classification; true only when the first match is DISK_SPACE, so an
         * earlier access-denied match in the chain makes it false.
         */
        public static boolean isDiskSpaceCrash(Throwable t) {
            return getErrorKind(t) == DTErrorKind.DISK_SPACE;
        }

        public static boolean isAvastCrash(Throwable t) {
            return getErrorKind(t) == DTErrorKind.AVAST;
        }
    }

    /**
     * Builds the whole window but does not open it; the caller must call show. The kind is
     * computed once and used for both the intro and the report.
     */
    public CrashReporter(Display parent, Throwable t) {
        if (Main.DEBUG) {
            System.out.println("creating crash reporter with message: " + t);
            t.printStackTrace();
        }
        
        DTErrorKind errorKind = getErrorKind(t);
        
        // CLOSE gives the title bar close button, which the listener below turns into a process
        // exit.
        myWindow = new Shell(parent, SWT.ON_TOP | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        res = Resources.getLocalizedStringsBundle();
        myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
        myWindow.setImages(Main.icons);
        myWindow.setLayout(new GridLayout());

        myWindow.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                if (Main.DEBUG)
                    System.out.println("exiting from crash reporter x button...");
                // Closing ends the JVM with status 0 rather than only disposing the shell.
                System.exit(0);
            }
        });

        Text introLabel = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);

        // A read-only wrapping Text serves as the label; this background makes it match the shell.
        introLabel.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        switch (errorKind) {
        case DISK_SPACE:
            introLabel.append(res.getString("CRASH_REPORTER_DISK"));
            break;
        case PERMISSIONS:
        case AVAST:
            introLabel.append(res.getString("CRASH_REPORTER_PERMISSION"));
            break;
        default:
            introLabel.append(res.getString("CRASH_REPORTER_INTRO"));
            break;
        }
        
        // Only DISK_SPACE adds the help button, placed between the intro and the button row.
        switch (errorKind) {
        case DISK_SPACE:
            Button copy = new Button(myWindow, SWT.PUSH);
            copy.setText(res.getString("CRASH_REPORTER_DISK_BUTTON"));
            copy.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Util.openURLInBrowser("https://vendor.example/support/knowledge-base/free-up-space-mac-windows/");
                }
            });
            break;
        }
        
        Composite buttonRow = new Composite(myWindow, SWT.NONE);
        // Two equal-width columns, so the two buttons below share one row.
        GridLayout buttonRowGridLayout = new GridLayout(2, true);
        buttonRow.setLayout(buttonRowGridLayout);
        
        Button checkUpdates = new Button(buttonRow, SWT.PUSH);
        checkUpdates.setText("Check for Updates");
        checkUpdates.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
              // The updater is initialized again on every click, before the check runs.
              Util.initializeUpdater();
              Util.checkForUpdates(true);  
            }
        });
        Button email = new Button(buttonRow, SWT.PUSH);
        email.setText("Contact Us!");
        email.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The prefix pieces are already percent-encoded; only the report text is
                    // encoded here.
                    StringBuilder sb = new StringBuilder();
                    sb.append("https://vendor.example/support.html?dbr=");
                    sb.append("%0A%0A%3D%3DCRASH%20REPORT%20");
                    // Trial users send a fixed marker instead of a license code, and the license
                    // code is appended without encoding.
                    if(Registration.isPerDeviceTrial()) {
                        sb.append("trial");
                    } else {
                        sb.append(Registration.getLicenseCode());
                    }
                    sb.append("%3D%3D%0A%0A");
                    
                    String crashInfo = myTextArea.getText();
                    if(crashInfo != null) {
                        // Cut to 1000 characters before encoding, so the encoded part can be
                        // longer; each newline, for instance, becomes three characters.
                        if (crashInfo.length() > 1000)
                            crashInfo = crashInfo.substring(0, 1000);
                        sb.append(URLEncoder.encode(crashInfo, "UTF-8"));
                    }
                    Util.openURLInBrowser(sb.toString());
                } 
                catch (Exception ioe) {
                    // Any failure, including a browser launch error, disables the button for the
                    // rest of the window's life.
                    email.setEnabled(false);
                }
            }
        });

        // Fills the remaining space in both directions so the report grows with the window.
        myTextArea = new Text(myWindow, SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        myTextArea.setLayoutData(gridData);
        // Must run after myTextArea is assigned, since setupWithError appends to it.
        setupWithError(t, errorKind);

        // Pack sizes the shell to the full report text, which can be very tall, so the height is
        // capped next.
        myWindow.pack();

        Point p = myWindow.getSize();

        int height = p.y;
        // Example: a packed size of 700x950 asks calculateWindowLocation for 700x600; the width
        // passes through unchanged.
        if (p.y > 600) {
            height = 600;
        }

        Rectangle clientConstraints = Util.calculateWindowLocation(null, parent, p.x, height);

        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);
    }

    /**
     * Same as the three-argument form with no extra text.
     */
    public static StringBuilder formatError(Throwable t, DTErrorKind errorKind) {
        return formatError(t, errorKind, null);
    }

    /**
     * Appends an optional kind header, an environment block, the optional additionalText, then
     * each message and trace. The environment block sits inside one catch-all, so if any call
     * there throws, the rest of that block is skipped but the traces are still written.
     */
    public static StringBuilder formatError(Throwable t, DTErrorKind errorKind, String additionalText) {
        StringBuilder sb = new StringBuilder(1000);
        if (errorKind == DTErrorKind.DISK_SPACE)
            sb.append("Low disk space crash!\n");
        else if (errorKind == DTErrorKind.PERMISSIONS)
            sb.append("Permissions crash!\n");

        try {
            sb.append(System.getProperty("os.name"));
            sb.append(" ").append(System.getProperty("os.version")).append("\n");
            sb.append(System.getProperty("java.home")).append("\n");
            sb.append(System.getProperty("java.version")).append(System.getProperty("os.arch")).append("\n");
            sb.append(Locale.getDefault()).append("\n\n");

            sb.append(Util.getVersionString()).append(" ").append(Registration.isPerDeviceTrial()? "Trial" : Registration.getLicenseCode()).append("\n\n");

            sb.append("Free memory: ").append(Runtime.getRuntime().freeMemory()).append("\n");
            long maxMemory = Runtime.getRuntime().maxMemory();
            // maxMemory returns Long.MAX_VALUE when the JVM has no limit.
            sb.append("Maximum memory: ").append(maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory).append("\n");
            sb.append("Total memory: ").append(Runtime.getRuntime().totalMemory()).append("\n");

            sb.append("appdir space: ").append(Util.getAppDirCapacity()).append("\n");
            sb.append("appdata space: ").append(Util.getAppdataCapacity()).append("\n");
            
            Util.JCFactory.create().debugPrintModules(sb);
            
            sb.append("\n");
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            // When the system class loader is not a URLClassLoader, as on newer runtimes, only its
            // class name is written and no class path appears.
            if (cl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) cl).getURLs();

                for (URL url : urls) {
                    sb.append(url).append(", ");
                }
            } else {
                sb.append(cl.getClass());
            }
            sb.append("\n");

            if (additionalText != null) {
                sb.append(additionalText).append("\n");
            }
        } catch (Throwable noYou) {
            //suppress and collect as much information as possible
            if (Main.DEBUG) {
                System.out.println("Throwing exception while formatting exception...");
                noYou.printStackTrace();
            }
        }

        // Runs outside the try, so an exception here reaches the caller.
        if (errorKind == DTErrorKind.NON_CURRENT_BACKUP) {
            sb.append(ScavengerUI._prevSummaryClass == null ? "null prev summary" : ScavengerUI._prevSummaryClass).append("\n");
            printAllStackTraces(sb);
        }

        // Writes each throwable in the chain as its message followed by its full trace.
        // printStackTrace already includes Caused by sections, so for A caused by B, B's frames
        // appear once inside A's trace and again on their own.
        while (t != null) {
            String msg = t.getMessage();
            sb.append(msg == null ? "No message from Java VM" : msg).append("\n\n");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            sb.append(sw.toString());

            // The separator goes only between entries, never after the last one.
            t = t.getCause();
            if (t != null)
                sb.append("\n\n");
        }

        return sb;
    }

    private void setupWithError(Throwable t, DTErrorKind errorKind) {
        // Appends rather than replaces, so a second call would add a second report.
        myTextArea.append(formatError(t, errorKind).toString());
    }

    public boolean isDisposed() {
        return myWindow.isDisposed();
    }

    public void show() {
        myWindow.open();
    }

    public Shell getShell() {
        return myWindow;
    }

    /**
     * Takes a snapshot of every live thread at call time, writing each name followed by one "at"
     * line per frame; thread order follows the map's key iteration and is not fixed.
     */
    private static void printAllStackTraces(StringBuilder sb) {
        Map liveThreads = Thread.getAllStackTraces();
        for (Iterator i = liveThreads.keySet().iterator(); i.hasNext();) {
            Thread key = (Thread) i.next();
            sb.append("\n\nThread ").append(key.getName());

            StackTraceElement[] trace = (StackTraceElement[]) liveThreads.get(key);
            for (int j = 0; j < trace.length; j++) {
                sb.append("\nat ").append(trace[j]);
            }
        }
    }
    
    /**
     * Searches a few directories one level deep for HotSpot fatal error logs and posts each recent
     * one as a crash report before deleting it. On macOS only the home directory is searched;
     * elsewhere the working directory and the temp directory.
     */
    public static void reportVMCrashes() throws Throwable {
      ArrayList<Path> cwds = new ArrayList<Path>();
      if (Util.IS_MAC) {
        cwds.add(Paths.get(System.getProperty("user.home")));
      } else {
        // The path "." resolves against the process working directory.
        cwds.add(FileSystems.getDefault().getPath(FilenameUtils.EXTENSION_SEPARATOR_STR));
        cwds.add(Paths.get(System.getProperty("java.io.tmpdir")));
      }

      // Matched against the file name only, not the full path.
      final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:hs_err_pid*.log");
      // Captured once so every file is compared with the same cutoff.
      final long now = System.currentTimeMillis();

      for (Path cwd : cwds) {
        if (Main.DEBUG) {
          System.out.println("Walking : " + cwd);
        }
        // An empty option set means symbolic links are not followed; depth 1 visits only the
        // direct entries of cwd.
        Files.walkFileTree(cwd, new TreeSet<FileVisitOption>(), 1, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            try {
              if (matcher.matches(file.getFileName())) {
                final File crashCandidateFile = file.toFile();
                // only JVM crash logs from the last ten minutes, unless debugging
                if (Main.DEBUG || crashCandidateFile.lastModified() >= now - 600000L) {
                  String stuff = FileUtils.readFileToString(crashCandidateFile);
                  // Posted before deletion, so a file that cannot be deleted stays and is posted
                  // again on a later run while it is still inside the time window.
                  Util.postCrashReport(stuff, true);
                  try {
                    Files.delete(file);
                  } catch (Throwable t) {
                    return FileVisitResult.CONTINUE;
                  }
                }
              }
              return FileVisitResult.CONTINUE;
            } catch (Exception e) {
              // Any read or post failure skips that file and the walk continues.
              return FileVisitResult.CONTINUE;
            }
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
            if (e == null)
              return FileVisitResult.CONTINUE;
            return FileVisitResult.TERMINATE;
          }
        });
      }
    }
}
