/*
 * Drives the Messenger wizard from a Facebook download folder to PDFs, and also calls
 * FacebookMessages.exportToPDF directly with chosen options to check its rules. The message and
 * convo helpers build conversation JSON with timestamps given as whole minutes after BASE, and
 * always make Max Mustermann a participant. A DigWizard is opened before each test and closed
 * after it. Its browser also backs the ExportOptionsSelection that export fills.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MESSENGER: a Facebook download through the res/dig pages to PDFs, and the rules of the shared
 * new-format exporter (FacebookMessages.exportToPDF).
 */
public class MessengerTest {
	@TempDir
	File tmp;

	DigWizard w;

	@BeforeEach
	void open() {
		w = new DigWizard(Kind.SoftwareKind.MESSENGER, FacebookMessages::new);
	}

	@AfterEach
	void close() {
		w.close();
	}

	/**
	 * 1599999960000 divides evenly by 60000, so every minute offset lands on a minute boundary.
	 */
	static final long BASE = 1599999960000L; // a whole minute

	/**
	 * For example, minute 70 gives 1599999960000 + 4200000 = 1600004160000.
	 */
	static String message(String sender, int minute, String more) {
		return "{\"sender_name\":\"" + sender + "\",\"timestamp_ms\":" + (BASE + minute * 60000L) + "," + more + "}";
	}

	static String convo(String other, String... messages) {
		// Max Mustermann is always listed second, after the other participant.
		return "{\"participants\":[{\"name\":\"" + other + "\"},{\"name\":\"Max Mustermann\"}],\"messages\":[" + String.join(",", messages)
				+ "],\"title\":\"" + other + "\"}";
	}

	@Test
	public void facebookDownloadToPdfs() throws Exception {
		File root = new File(tmp, "facebook-max");
		String inbox = "your_activity_across_facebook/messages/inbox/";
		// The inbox sits under your_activity_across_facebook. Carol has a photo at minute 100 and
		// a reply at 200; Dave has one message.
		DigWizard.write(root, Map.of(
				inbox + "carol_10/photos/c1.png", DigWizard.media(tmp, "c1.png"),
				inbox + "carol_10/message_1.json", convo("Carol", message("Max Mustermann", 200, "\"content\":\"Nice photo, Carol\""),
						message("Carol", 100, "\"photos\":[{\"uri\":\"" + inbox + "carol_10/photos/c1.png\"}]")),
				inbox + "dave_20/message_1.json", convo("Dave", message("Dave", 50, "\"content\":\"Dave checking in\""))));

		w.waitPage("welcome.html", "true");
		// Choosing Dave's message_1.json still brings up both conversations on the next page.
		w.choose(new File(root, inbox + "dave_20/message_1.json").getPath());
		w.waitPage("convo-select.html", "$('.convo-check').length == 2 && !$('#loading_note').is(':visible')");
		w.js("$('#select_all').click(); $('#next').click();");
		// No identify page appears; Max, who is in both conversations, is filled in as the account
		// name.
		w.waitPage("customize-export.html", "$('#acctname').val() === 'Max Mustermann' && $('#need_code').is(':visible')");
		w.js("$('#shouldGetOGImages').click(); $('#export').click();");

		// The export folder is resolved from the your_activity_across_facebook folder.
		File folder = w.exportFolder(new File(root, "your_activity_across_facebook"));
		File carol = new File(folder, "carol_10.pdf");
		String text = w.exported(carol);
		assertTrue(text.contains("Nice photo, Carol") && text.contains("c1.png") && text.contains("Carol"), text);
		assertFalse(text.contains("Dave checking in"));
		assertEquals(1, DigWizard.pictures(carol));
		assertTrue(new File(folder, "carol_10-attachments/c1.png").isFile());
		assertTrue(w.exported(new File(folder, "dave_20.pdf")).contains("Dave checking in"));
		w.waitPage("done.html", "true");
	}

	@Test
	public void tiedOwnerIsChosenOnIdentifyPage() throws Exception {
		File root = new File(tmp, "facebook-sam");
		// Each name sends one message, which ties them and brings up the identify page.
		DigWizard.write(root, Map.of("messages/inbox/anna_1/message_1.json", "{\"participants\":[{\"name\":\"Anna Berg\"},{\"name\":\"Sam Taylor\"}],\"messages\":["
				+ message("Sam Taylor", 2, "\"content\":\"Sam answers\"") + "," + message("Anna Berg", 1, "\"content\":\"Anna asks\"") + "],\"title\":\"Anna Berg\"}"));

		w.waitPage("welcome.html", "true");
		w.choose(new File(root, "messages/inbox/anna_1/message_1.json").getPath());
		w.waitPage("identify.html", "$('input[name=owner]').length == 2 && !$('#loading_note').is(':visible')");
		w.js("$('input[name=owner]').filter(function() { return $(this).data('name') === 'Sam Taylor'; }).prop('checked', true); $('#next').click();");
		w.waitPage("convo-select.html", "$('.convo-check').length == 1");
		w.js("$('#select_all').click(); $('#next').click();");
		w.waitPage("customize-export.html", "$('#acctname').val() === 'Sam Taylor'");
		w.js("$('#shouldGetOGImages').click(); $('#export').click();");

		String text = w.exported(new File(w.exportFolder(root), "anna_1.pdf"));
		assertTrue(text.contains("From: Sam Taylor"), text);
		// outgoing messages are set in from the left
		String sam = text.lines().filter(l -> l.contains("Sam answers")).findFirst().orElseThrow();
		String anna = text.lines().filter(l -> l.contains("Anna asks")).findFirst().orElseThrow();
		// Sam's text must start more than ten characters further right than Anna's.
		assertTrue(sam.indexOf("Sam answers") > anna.indexOf("Anna asks") + 10, text);
	}

	/** One export of the test conversation with these options (as the customize page sends them). */
	String export(File convo, String name, boolean trial, Object... options) throws Exception {
		// Each export uses its own options object name, so several can exist in the same browser.
		ThirdPartyExportUtil.ExportOptionsSelection opts = new ThirdPartyExportUtil.ExportOptionsSelection(w.ui.myBrowser, "opts" + name);
		// Previews are turned off first; later name/value pairs may add to or override it.
		opts.function(new Object[] {"shouldGetOGImages", false});
		// Options come as name/value pairs, so an odd count would read past the end of the array.
		for (int i = 0; i < options.length; i += 2) {
			opts.function(new Object[] {options[i], options[i + 1]});
		}
		Map<String, Object> profile = new HashMap<String, Object>();
		// One list holds both the identities and the emails; the key name IDENTITIY is used as it
		// stands.
		List<String> ids = new LinkedList<String>(List.of("Max Mustermann"));
		profile.put("display_name", "Max Mustermann");
		profile.put("IDENTITIY", ids);
		profile.put("emails", ids);
		File pdf = new File(tmp, name + ".pdf");
		FacebookMessages.exportToPDF(new File(convo, "message_1.json").getPath(), pdf, new File(tmp, name + "-attachments"), profile, trial, 0, 100, opts, w.ui);
		// The options object is disposed after each export.
		opts.dispose();
		return w.exported(pdf);
	}

	@Test
	public void exporterRules() throws Exception {
		File convo = new File(tmp, "messages/inbox/eve_30");
		// photos/dup.png and gifs/dup.png share a name but differ in content. message_2.json holds
		// minutes 10 to 30, and message_1.json holds minutes 40 to 70.
		DigWizard.write(convo, Map.of(
				"photos/dup.png", DigWizard.media(tmp, "a.png"),
				"gifs/dup.png", DigWizard.media(tmp, "b.png"),
				"videos/clip.mp4", DigWizard.media(tmp, "clip.mp4"),
				// message_2.json holds the older messages
				"message_2.json", convo("Eve", message("Max Mustermann", 30, "\"content\":\"Eve called you\",\"call_duration\":125"),
						message("Max Mustermann", 20, "\"content\":\"Reacted \u00e2\u009d\u00a4 to your message\""),
						message("Eve", 10, "\"content\":\"Oldest words\"")),
				"message_1.json", convo("Eve", message("Eve", 70, "\"content\":\"Newest words\""),
						message("Eve", 60, "\"videos\":[{\"uri\":\"messages/inbox/eve_30/videos/clip.mp4\"}]"),
						message("Eve", 50, "\"gifs\":[{\"uri\":\"messages/inbox/eve_30/gifs/dup.png\"}]"),
						message("Eve", 40, "\"photos\":[{\"uri\":\"messages/inbox/eve_30/photos/dup.png\"}]"))));

		String all = export(convo, "all", false);
		// Oldest first across files: minute 10 before 30 before 70.
		assertTrue(all.indexOf("Oldest words") >= 0 && all.indexOf("Oldest words") < all.indexOf("Eve called you")
				&& all.indexOf("Eve called you") < all.indexOf("Newest words"), "oldest first across message_N.json:\n" + all);
		// 125 seconds shows as 2:05.
		assertTrue(all.contains("Call duration: 2:05"), all);
		assertFalse(all.contains("Reacted"), "reaction messages are left out by default");
		// 3 pictures: the photo, the gif, and a frame from the video.
		assertEquals(3, DigWizard.pictures(new File(tmp, "all.pdf")), "two pictures and a video frame");
		// The second dup.png is saved as dup-1.png; the TreeSet sorts the listing for the
		// comparison.
		assertArrayEquals(new String[] {"clip.mp4", "dup-1.png", "dup.png"}, new java.util.TreeSet<String>(List.of(new File(tmp, "all-attachments").list())).toArray());

		String trial = export(convo, "trial", true);
		assertTrue(trial.contains("Oldest words") && trial.contains("Eve called you") && trial.contains("The trial version of"), trial);
		// With three messages kept, the minute-70 message is dropped.
		assertFalse(trial.contains("Newest words"), "trial keeps three messages");

		String calls = export(convo, "calls", false, "shouldExportOnlyCalls", true);
		// Only the message with call_duration is kept.
		assertTrue(calls.contains("Eve called you") && !calls.contains("Oldest words") && !calls.contains("Reacted"), calls);

		// Bounds are passed as doubles, minute 65 to minute 75. Only the minute-70 message is
		// inside; the video at minute 60 is not.
		String range = export(convo, "range", false, "shouldUseDateRange", true, "dateMin", (double) (BASE + 65 * 60000L), "dateMax", (double) (BASE + 75 * 60000L));
		assertTrue(range.contains("Newest words") && !range.contains("Oldest words") && !range.contains("clip.mp4"), range);
	}
}
