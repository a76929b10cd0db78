/*
 * Exercises the support features shared by the products against real SWT windows on the default
 * Display and throwaway HTTP servers bound to 127.0.0.1. server() takes its reply from a
 * one-element array, so a test can change the answer between requests, and it queues each request
 * as method, URI and body for the test to poll. find() and labels() walk the widget tree to reach
 * the text of a window. waitForShell() pumps the event loop until a dialog opened by the code
 * under test becomes visible. setUp loads Main.icons once before the tests build windows, and
 * tearDown disposes whatever shells are left open.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The shared jobs of every product: crash report (window and upload), the licence dialog with the
 * refusing licence stand-in, and the update check through the proxy preference. Every server is
 * a local one on 127.0.0.1.
 */
public class SupportTest {
	/**
	 * This field is not a compile-time constant, so reading it initializes TestBackups: its static
	 * block redirects the app directory and points the proxy at a closed port before any test here
	 * runs.
	 */
	static final File APP_DIR = TestBackups.APP_DIR;
	static Display display;

	@BeforeAll
	static void setUp() {
		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
	}

	@AfterAll
	static void tearDown() {
		// Every shell still open, including ones a failed test leaves behind, is disposed so none
		// lingers on the shared default Display.
		for (Shell s : display.getShells()) {
			s.dispose();
		}
	}

	/** A server on 127.0.0.1 that answers every request with body and queues "METHOD URI\nbody". */
	static HttpServer server(final String[] body, final LinkedBlockingQueue<String> seen) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back with
		// getAddress().getPort(); a backlog of 0 takes the system default.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			// The request is queued before the response is sent, so once the client has its answer
			// the entry is already there to poll.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// body[0] is read on every request, so assigning a new value to the array element
			// changes the next reply.
			byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		srv.start();
		return srv;
	}

	/**
	 * Depth-first collection of every descendant of the given type in child order, so an index
	 * such as get(1) depends on the window's layout order. A Composite that matches is added and
	 * then searched as well.
	 */
	static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Composite) {
				out.addAll(find((Composite) child, type));
			}
		}
		return out;
	}

	/** Dispatches until a shell with this title is open (or 20 s pass). */
	static Shell waitForShell(String title) {
		// The 20 000 ms deadline makes a dialog that never appears fail the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Shell s : display.getShells()) {
				// Both the exact title and visibility must match, so a shell created but not yet
				// opened is not returned.
				if (!s.isDisposed() && title.equals(s.getText()) && s.isVisible()) {
					return s;
				}
			}
			// With no event pending, a 50 ms empty timer wakes display.sleep(), so the deadline
			// and the shell list are rechecked even when nothing else happens.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no window \"" + title + "\"");
		return null;
	}

	/**
	 * Joins the text of every Label under the shell, one per line, so assertions can use contains
	 * without knowing the layout.
	 */
	static String labels(Shell s) {
		StringBuilder sb = new StringBuilder();
		for (Label l : find(s, Label.class)) {
			sb.append(l.getText()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A crash is both reported and shown: the formatted report is posted to the URL in the
	 * crashReportURL property while the crash window displays the same error text and module list.
	 */
	@Test
	public void crashWindowAndReportUpload() throws Exception {
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		HttpServer srv = server(new String[] {"ok"}, seen);
		try {
			// The upload takes its address from this system property; the finally block clears it
			// so it does not carry over into other tests.
			System.setProperty("crashReportURL", "http://127.0.0.1:" + srv.getAddress().getPort() + "/crash");
			Throwable t = new IllegalStateException("boom in the summary list");
			// as Main.runCrashReporter: post the report, then open the crash window
			Thread upload = Util.postCrashReport(CrashReporter.formatError(t, CrashReporter.getErrorKind(t)).toString());
			CrashReporter cr = new CrashReporter(display, t);
			cr.show();
			// The text is gathered from every Text widget of the window, since the message and the
			// module list may sit in different fields.
			String windowText = "";
			for (Text text : find(cr.getShell(), Text.class)) {
				windowText += text.getText();
			}
			assertEquals(Resources.getLocalizedStringsBundle().getString("CRASH_REPORTER_TITLE"), cr.getShell().getText());
			assertTrue(windowText.contains("boom in the summary list") && windowText.contains("Modules: java.base"), windowText);
			cr.getShell().dispose();
			// The upload runs on its own thread; joining for up to 20 s lets its request reach the
			// server before the queue is polled.
			upload.join(20000);
			// poll gives null after 5 s without a request, which assertNotNull turns into a
			// failure.
			String got = seen.poll(5, TimeUnit.SECONDS);
			assertNotNull(got);
			assertTrue(got.startsWith("POST /crash\n") && got.contains("boom in the summary list"), got);

			// the silent reports of the products go the same way
			Util.postCrashReport(new IOException("quiet failure"), true).join(20000);
			assertTrue(seen.poll(5, TimeUnit.SECONDS).contains("quiet failure"));

			// no address: only logged
			System.clearProperty("crashReportURL");
			// Without the property postCrashReport returns null instead of a thread, so nothing is
			// sent.
			assertNull(Util.postCrashReport(new IOException("not sent"), true));
		} finally {
			System.clearProperty("crashReportURL");
			srv.stop(0);
		}
	}

	/**
	 * A typed code is refused: after Register the field shows it upper-cased, the trial stays per
	 * device, the licence code reads "none", and no info file appears in the app directory.
	 */
	@Test
	public void licenceCodeIsRefused() {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		Shell main = new Shell(display);
		try {
			Registration.dialogForLicenseCode(main, true, null);
			Shell codeWindow = waitForShell("Unlock the Full " + Util.getProductName() + "!");
			// Index 1 is the second Text in depth-first order, so this depends on the field order
			// of the unlock window.
			Text code = find(codeWindow, Text.class).get(1);
			code.setText("abcd-efgh-1234-5678");
			final String[] refusal = new String[1];
			// The assertions right after notifyListeners expect refusal[0] to be set, so the
			// refusal dialog is shown while the Register handler still runs; this timer,
			// rescheduled every 100 ms until a shell with the refusal title exists, copies its
			// labels and closes it.
			Runnable answer = new Runnable() {
				public void run() {
					for (Shell s : display.getShells()) {
						if (s.getText().equals(res.getString("REGISTER_NOT_A_CODE_TITLE"))) {
							refusal[0] = labels(s);
							s.close();
							return;
						}
					}
					// Not found yet: the runnable schedules itself again.
					display.timerExec(100, this);
				}
			};
			display.timerExec(100, answer);
			for (Button b : find(codeWindow, Button.class)) {
				if (b.getText().equals(res.getString("REGISTER"))) {
					// Selection is sent straight to the button's listeners on this thread, with no
					// real click.
					b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				}
			}
			assertNotNull(refusal[0]);
			assertTrue(refusal[0].contains(res.getString("REGISTER_NOT_A_CODE")), refusal[0]);
			assertEquals("ABCD-EFGH-1234-5678", code.getText());
			assertTrue(Registration.isPerDeviceTrial());
			assertTrue(Registration.isTrialForUDID("0123456789abcdef0123456789abcdef01234567"));
			assertEquals("none", Registration.getLicenseCode());
			// The file name is built from the product code character; it must be absent because a
			// refused code stores nothing.
			assertFalse(new File(APP_DIR, "dm" + (char) Registration.getProductCode() + "info.dat").exists());
		} finally {
			main.dispose();
		}
	}

	/**
	 * The proxy dialog is pointed at a local server that stands in as proxy, then the update check
	 * is run three times: a newer version, an older one, and no answer once the server stops.
	 */
	@Test
	public void updateCheckThroughProxySetting() throws Exception {
		String[] latest = {"9.9.9"};
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		HttpServer proxy = server(latest, seen);
		Shell main = new Shell(display);
		try {
			// the proxy dialog from the Preferences menu stores and applies the setting
			Registration.setupProxy(main);
			Shell dialog = waitForShell("Proxy setup");
			List<Text> fields = find(dialog, Text.class);
			// The first two Text fields in depth-first order take host and port.
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("" + proxy.getAddress().getPort());
			for (Button b : find(dialog, Button.class)) {
				if (b.getText().startsWith("Save")) {
					b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				}
			}
			assertEquals("127.0.0.1", Preferences.getPreferenceItem("proxyHost", null));
			// Saving both stores the preference and sets the JVM's http.proxyHost, which is what
			// routes the check's request to the local server.
			assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));

			Util.checkForUpdates(true);
			Shell answer = waitForShell("Update Available");
			assertTrue(labels(answer).contains("9.9.9"), labels(answer));
			answer.dispose();
			// Through a proxy the request line carries the absolute URL, so the queued entry shows
			// the full address of the product's update page.
			assertEquals("GET http://vendor.example/updates/" + (char) Registration.getProductCode() + ".html", seen.poll(5, TimeUnit.SECONDS).trim());

			// Changing the array element changes the next reply; 1.0.0 must give the no-update
			// window.
			latest[0] = "1.0.0";
			Util.checkForUpdates(true);
			waitForShell("No Update Available").dispose();

			// nobody answers on the proxy port: not "up to date" but "no answer"
			proxy.stop(0);
			Util.checkForUpdates(true);
			assertTrue(labels(waitForShell("Update Check Failed")).contains("Could not reach the update server"));
		} finally {
			// noNetwork points the proxy back at the closed port so HTTP from later tests cannot
			// reach this server.
			proxy.stop(0);
			TestBackups.noNetwork();
			for (Shell s : display.getShells()) {
				s.dispose();
			}
		}
	}

	/**
	 * getErrorKind sorts exceptions by message text and cause: a missing backup file, a program
	 * that cannot start, an access-denied cause wrapped in another exception and a full disk are
	 * told apart.
	 */
	@Test
	public void crashKindsChooseTheWindowText() {
		assertEquals(CrashReporter.DTErrorKind.LOCATION_DISAPPEARED, CrashReporter.getErrorKind(new FileNotFoundException("/backup/Manifest.db (No such file or directory)")));
		// a program that cannot be started is not a vanished backup folder
		assertNotEquals(CrashReporter.DTErrorKind.LOCATION_DISAPPEARED,
				CrashReporter.getErrorKind(new FileNotFoundException("Cannot run program \"sqlite3\": CreateProcess error=2, The system cannot find the file specified")));
		assertEquals(CrashReporter.DTErrorKind.AVAST, CrashReporter.getErrorKind(new RuntimeException(new FileNotFoundException("C:\\x (Access is denied)"))));
		assertEquals(CrashReporter.DTErrorKind.DISK_SPACE, CrashReporter.getErrorKind(new IOException("No space left on device")));
	}
}
