/*
 * Drives the Instagram export wizard end to end. Each test writes a fake export into a JUnit temp
 * folder, as loose files or as a zip. It then steps the DigWizard page by page: welcome, identify
 * if shown, conversation select, customize, and sometimes done. Every step waits on a jQuery
 * condition before it injects clicks, so each waitPage must come before the js that acts on that
 * page. The exported PDF's text, picture count and attachments are then checked. The last test
 * calls the zip helpers directly, without the browser.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INSTAGRAM: the export wizard driven through its pages, for the old (messages.json) and the new
 * (messages/inbox/.../message_1.json) export format. Trial mode: three messages a conversation.
 */
public class InstagramTest {
	/**
	 * JUnit creates this folder for each test, and every fixture, zip and export lives under it.
	 */
	@TempDir
	File tmp;

	/**
	 * Replaced in open before every test, so no wizard state carries over from one test to the
	 * next.
	 */
	DigWizard w;

	@BeforeEach
	void open() {
		// InstagramMessages::new is the exporter factory handed to the wizard.
		w = new DigWizard(Kind.SoftwareKind.INSTAGRAM, InstagramMessages::new);
	}

	@AfterEach
	void close() {
		// AfterEach runs even after a failed assertion, so a failing test still closes the wizard.
		w.close();
	}

	/** Customize: no link previews (offline), then export. */
	void customizeAndExport() {
		// A visible #need_code means the customize page has loaded in its unlicensed state, which
		// the clicks below rely on.
		w.waitPage("customize-export.html", "$('#need_code').is(':visible')");
		// The link-preview toggle is clicked before export so the export runs with previews off
		// and fetches no pages.
		w.js("$('#shouldGetOGImages').click(); $('#export').click();");
	}

	/** Chooses root's messages.json (old format, count conversations) and the first conversation. */
	void chooseFirstOldConversation(File root, int count) {
		// The condition "true" waits only for the page itself to load.
		w.waitPage("welcome.html", "true");
		w.choose(new File(root, "messages.json").getPath());
		// Waits until exactly count conversation boxes exist and the loading note is hidden; a
		// wrong count keeps the wait going instead of clicking a half-built list.
		w.waitPage("convo-select.html", "$('.convo-check').length == " + count + " && !$('#loading_note').is(':visible')");
		// #digconvo0 is the first listed conversation, which these tests expect to be the one with
		// alice.
		w.js("$('#digconvo0 input').click(); $('#next').click();");
	}

	@Test
	public void oldFormatFolderToPdf() throws Exception {
		File root = new File(tmp, "janedoe");
		// alice's conversation has four messages, and media.json lists one direct picture whose
		// taken_at matches the 19:16:19 jdoe message; bob's conversation is the second entry.
		DigWizard.write(root, Map.of(
				"profile.json", "{\"name\":\"Jane Doe\",\"username\":\"jdoe\",\"email\":\"jane@example.com\"}",
				"media.json", "{\"direct\":[{\"taken_at\":\"2018-05-28T19:16:19.000000+00:00\",\"path\":\"direct/pic.png\"}]}",
				"direct/pic.png", DigWizard.media(tmp, "pic.png"),
				"messages.json", "[{\"participants\":[\"jdoe\",\"alice\"],\"conversation\":["
						+ "{\"sender\":\"alice\",\"created_at\":\"2018-05-28T19:16:17.123456+00:00\",\"text\":\"Hello from Alice\"},"
						+ "{\"sender\":\"jdoe\",\"created_at\":\"2018-05-28T19:16:18.000000+00:00\",\"text\":\"See this link\",\"link\":\"https://example.com/page\"},"
						+ "{\"sender\":\"jdoe\",\"created_at\":\"2018-05-28T19:16:19.000000+00:00\",\"media\":\"https://scontent.cdninstagram.com/x.jpg\"},"
						+ "{\"sender\":\"alice\",\"created_at\":\"2018-05-28T19:17:00.000000+00:00\",\"text\":\"Fourth message\"}]},"
						+ "{\"participants\":[\"jdoe\",\"bob\"],\"conversation\":[{\"sender\":\"bob\",\"created_at\":\"2018-06-01T10:00:00.000000+00:00\",\"text\":\"Bob says hi\"}]}]"));

		// count 2 matches the two conversations in messages.json.
		chooseFirstOldConversation(root, 2);
		customizeAndExport();

		// The test expects the PDF to be named from both usernames: alice and jdoe give
		// alicejdoe.pdf.
		File pdf = new File(w.exportFolder(root), "alicejdoe.pdf");
		String text = w.exported(pdf);
		// The link URL must appear as plain text because previews are off.
		for (String s : new String[] {"Hello from Alice", "See this link", "https://example.com/page", "The trial version of"}) {
			assertTrue(text.contains(s), s + " missing in\n" + text);
		}
		// With three messages kept, the fourth, sent at 19:17:00, must be absent.
		assertFalse(text.contains("Fourth message"), "trial keeps three messages");
		// The message's own media field is a CDN URL, so the one picture must come from the local
		// direct/pic.png listed in media.json.
		assertEquals(1, DigWizard.pictures(pdf), "the outgoing photo from media.json");
		w.waitPage("done.html", "true");
		// A single file in the export folder shows that bob's conversation was not exported.
		assertArrayEquals(new String[] {"alicejdoe.pdf"}, pdf.getParentFile().list(), "only the chosen conversation");
	}

	@Test
	public void oldFormatDateRangeAfterAnUndatedMessage() throws Exception {
		File root = new File(tmp, "janedoe");
		// Three messages: one whose created_at is not a date, one from 2019 outside the range, and
		// one from 2018-05-15 inside it.
		DigWizard.write(root, Map.of(
				"profile.json", "{\"name\":\"Jane Doe\",\"username\":\"jdoe\",\"email\":\"jane@example.com\"}",
				"messages.json", "[{\"participants\":[\"jdoe\",\"alice\"],\"thread_id\":\"t1\",\"conversation\":["
						+ "{\"sender\":\"alice\",\"created_at\":\"sometime\",\"text\":\"Undated note\"},"
						+ "{\"sender\":\"alice\",\"created_at\":\"2019-01-01T10:00:00.000000+00:00\",\"text\":\"Too late\"},"
						+ "{\"sender\":\"alice\",\"created_at\":\"2018-05-15T10:00:00.000000+00:00\",\"text\":\"In range\"}]}]"));

		chooseFirstOldConversation(root, 1);
		w.waitPage("customize-export.html", "$('#need_code').is(':visible')");
		// the range as a licensed user chooses it
		w.js("$('#daterange').prop('disabled', false).prop('checked', true); $('#date_start').val('2018-05-01'); $('#date_end').val('2018-05-31');");
		customizeAndExport();

		String text = w.exported(new File(w.exportFolder(root), "alicejdoe.pdf"));
		// The undated message survives the range filter, and the dated message after it is still
		// filtered.
		assertTrue(text.contains("Undated note") && text.contains("In range"), text);
		// 2019-01-01 is after the 2018-05-31 end of the range.
		assertFalse(text.contains("Too late"), text);
	}

	@Test
	public void newFormatMacZipToPdf() throws Exception {
		File root = new File(tmp, "export");
		// New format: personal_information gives the email and username, alice_111 holds three
		// messages listed newest first with one photo, and bob_222 holds one message.
		DigWizard.write(root, Map.of(
				"personal_information/personal_information.json", "{\"profile_user\":[{\"string_map_data\":{\"Email\":{\"value\":\"jane@example.com\"},\"Username\":{\"value\":\"jdoe\"}}}]}",
				"messages/inbox/alice_111/photos/p1.png", DigWizard.media(tmp, "p1.png"),
				"messages/inbox/alice_111/message_1.json", "{\"participants\":[{\"name\":\"Alice\"},{\"name\":\"Jane Doe\"}],\"messages\":["
						+ "{\"sender_name\":\"Jane Doe\",\"timestamp_ms\":1600000300000,\"content\":\"Look at this\",\"share\":{\"link\":\"https://example.com/article\"}},"
						+ "{\"sender_name\":\"Alice\",\"timestamp_ms\":1600000200000,\"photos\":[{\"uri\":\"messages/inbox/alice_111/photos/p1.png\"}]},"
						+ "{\"sender_name\":\"Alice\",\"timestamp_ms\":1600000100000,\"content\":\"Hello Jane, from Alice\"}],\"title\":\"Alice\"}",
				"messages/inbox/bob_222/message_1.json", "{\"participants\":[{\"name\":\"Bob\"},{\"name\":\"Jane Doe\"}],\"messages\":["
						+ "{\"sender_name\":\"Bob\",\"timestamp_ms\":1500000000000,\"content\":\"Bob was here\"}],\"title\":\"Bob\"}"));
		// made on a Mac: the export sits at the top, beside __MACOSX
		File zip = new File(tmp, "download/instagram.zip");
		// The extra __MACOSX/._messages entry puts a second top-level folder in the zip, beside
		// the export's own.
		FileUtils.writeByteArrayToFile(zip, DigWizard.zip(root, "__MACOSX/._messages"));

		w.waitPage("welcome.html", "true");
		w.choose(zip.getPath());
		// Three owner choices: Alice, Jane Doe and Bob across both conversations. Participants are
		// known only by display name, so the owner is picked by data-name.
		w.waitPage("identify.html", "$('input[name=owner]').length == 3");
		w.js("$('input[name=owner]').filter(function() { return $(this).data('name') === 'Jane Doe'; }).prop('checked', true); $('#next').click();");
		w.waitPage("convo-select.html", "$('.convo-check').length == 2");
		// The conversation's element id is built from its inbox folder name, alice_111.
		w.js("$('#fbconvo_alice_111 input').click(); $('#next').click();");
		customizeAndExport();

		// The export folder is resolved from the zip's folder, not from the unzipped contents.
		File folder = w.exportFolder(zip.getParentFile());
		File pdf = new File(folder, "alice_111.pdf");
		String text = w.exported(pdf);
		// The photo's file name is expected in the text, next to the rendered picture.
		for (String s : new String[] {"Hello Jane, from Alice", "Look at this", "https://example.com/article", "p1.png", "Jane Doe"}) {
			assertTrue(text.contains(s), s + " missing in\n" + text);
		}
		assertFalse(text.contains("Bob was here"));
		assertEquals(1, DigWizard.pictures(pdf));
		// The photo is copied into a folder named after the conversation with -attachments added.
		assertTrue(new File(folder, "alice_111-attachments/p1.png").isFile());
	}

	@Test
	public void unzipMergesPartsAndRefusesEscapes() throws Exception {
		File a = new File(tmp, "a"), b = new File(tmp, "b"), out = new File(tmp, "out");
		DigWizard.write(a, Map.of("messages/inbox/x_1/message_1.json", "{}"));
		// Page.HTML has an upper-case extension, which tests how the extension check treats case.
		DigWizard.write(b, Map.of("messages/inbox/y_2/message_1.json", "{}", "Media/Page.HTML", "<p>"));
		File zipA = new File(tmp, "part1.zip"), zipB = new File(tmp, "part2.zip");
		FileUtils.writeByteArrayToFile(zipA, DigWizard.zip(a));
		FileUtils.writeByteArrayToFile(zipB, DigWizard.zip(b));

		// Given part1.zip and the names of both parts, both paths must come back; setOf makes the
		// comparison ignore order.
		assertEquals(setOf(zipA.getPath(), zipB.getPath()), FacebookMessages.fuzzyGetMultiZipInputs(zipA.getPath(), new String[] {"part1.zip", "part2.zip"}));
		assertFalse(UnzipUtility.zipContainsExtension(zipA.getPath(), ".html"));
		// A match on .HTML shows that the extension test ignores case.
		assertTrue(UnzipUtility.zipContainsExtension(zipB.getPath(), ".html"));
		UnzipUtility.unzip(zipA.getPath(), out, true);
		// Both parts unzip into the same folder, so x_1 and y_2 end up side by side.
		UnzipUtility.unzip(zipB.getPath(), out, true);
		assertTrue(new File(out, "messages/inbox/x_1/message_1.json").isFile() && new File(out, "messages/inbox/y_2/message_1.json").isFile());

		File evil = new File(tmp, "evil.zip");
		// The extra entry "../escaped.txt" names a path above the output folder.
		FileUtils.writeByteArrayToFile(evil, DigWizard.zip(a, "../escaped.txt"));
		assertThrows(IOException.class, () -> UnzipUtility.unzip(evil.getPath(), out, true));
		// The refused entry was never written into tmp, above out.
		assertFalse(new File(tmp, "escaped.txt").exists());
	}

	/**
	 * A TreeSet holds the expected paths in sorted order and compares equal to any set with the
	 * same members.
	 */
	static java.util.TreeSet<String> setOf(String... s) {
		return new java.util.TreeSet<String>(java.util.Arrays.asList(s));
	}
}
