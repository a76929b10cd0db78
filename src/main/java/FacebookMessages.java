/*
 * Runs a browser-based wizard that takes a chat download, either one JSON file or one or more zip
 * parts, lists its conversations and exports the chosen ones to PDF with their attachments copied
 * beside them. The SWT hooks changing and completed dispatch on page URLs. Choosing a download
 * sets _exportRoot and _exportTarget. Loading convo-select runs listConversations, which sets
 * _profileInfo and fills the page, and loading export.html runs startExport over the paths that
 * ConversationSelection gathered. Slow work runs on plain threads and returns to the UI through
 * mainThreadBrowserExec or inMainThread2. The static exportToPDF builds one XML document from
 * every message_N.json of a conversation for Splitter to render, while FBJSONConversation streams
 * the same files only for summary data.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * The MESSENGER window. Its static members are the export engine for the "new format" Meta
 * download (messages/inbox/<name>_<id>/message_N.json), which INSTAGRAM reuses.
 *
 * The window walks through the res/dig pages: welcome (choose the download) → convo-select →
 * customize-export → export → done. The account owner is the participant found in the most
 * conversations; when several share the top count, the user chooses on res/dig/identify.html.
 */
public class FacebookMessages extends BrowserUI
{
	/** The folder that holds the download's messages (an unzipped copy for zips). */
	private File _exportRoot = null;
	/** Where the export folder is made: the folder of the chosen zip or the download folder. */
	private File _exportTarget = null;
	/**
	 * Set by listConversations on its worker thread, with the owner stored under DISPLAY_NAME,
	 * "full_name", "IDENTITIY" and "emails". It is null until the first listing, and isTrial
	 * treats that as a trial.
	 */
	private Map<String, Object> _profileInfo = null;
	/**
	 * Created on the first listing so only one page callback is registered, then reset each time
	 * the list is rebuilt.
	 */
	private ConversationSelection _conversationSelection = null;
	/**
	 * Bound to the page callback updateExportOption and reset whenever customize-export.html is
	 * navigated to, so each export starts from fresh options.
	 */
	private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = new ThirdPartyExportUtil.ExportOptionsSelection(myBrowser, "updateExportOption");
	/** The tallied names the identify page offers, most frequent first. */
	private List<String> _participantNames = null;
	/** The owner chosen on the identify page, until another download is chosen. */
	private String _chosenOwner = null;
	/** JavaScript callback identifyProfile(ownerName, registrationName) of the identify page. */
	private BrowserFunction _identifyProfile = new BrowserFunction(myBrowser, "identifyProfile") {

		@Override
		public Object function(Object[] arguments)
		{
			// The next listConversations uses this name instead of the tally result. The
			// callback's second argument is ignored.
			_chosenOwner = (String)arguments[0];
			return null;
		}
	};

	public FacebookMessages(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/dig/welcome.html");
	}

	/**
	 * Intercepts navigations. External http(s) links open in the system browser. Pseudo-locations
	 * such as prompt_select_messages, register.html, licmgmt.html and check-update are cancelled
	 * and handled in Java instead of being loaded.
	 */
	@Override
	public void changing(LocationEvent event)
	{
		String location = event.location;
		if(location == null)
			return;
		if(location.startsWith("http://") || location.startsWith("https://"))
		{
			event.doit = false;
			Util.openURLInBrowser(location);
		}
		else if(location.contains("prompt_select_messages"))
		{
			event.doit = false;
			// A new download is being chosen, so an owner picked on the identify page for the
			// previous download is forgotten.
			_chosenOwner = null;
			FileDialog dialog = new FileDialog(myShell, SWT.OPEN | SWT.MULTI);
			// The dialog starts in the last saved location, or in the user's Downloads folder
			// before anything has been saved.
			dialog.setFilterPath((String)Preferences.getPreferenceItem("saveLocation",
					System.getProperty("user.home") + File.separator + "Downloads"));
			dialog.setFilterExtensions(new String[] { "*.json;*.zip" });
			String chosen = dialog.open();
			// open returns null on cancel, which leads back to the instructions. Only the first
			// returned name decides between zip and JSON handling; with a zip, the other selected
			// names are filtered to zips in fuzzyGetMultiZipInputs.
			if(chosen == null)
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html"));
			else if("zip".equalsIgnoreCase(FilenameUtils.getExtension(chosen)))
				unzipDownload(chosen, dialog.getFileNames());
			else
				openJSONDownload(new File(chosen));
		}
		else if(location.contains("register.html"))
		{
			event.doit = false;
			// Once a license code is entered, the current page is reloaded so it redraws its
			// license state.
			Registration.dialogForLicenseCode(myShell, true, () -> myBrowser.setUrl(myBrowser.getUrl()));
		}
		else if(location.contains("licmgmt.html"))
		{
			event.doit = false;
			Registration.openLicenseManagement();
		}
		else if(location.contains("check-update"))
		{
			event.doit = false;
			Util.checkForUpdates(true);
		}
		else if(location.contains("res/dig/customize-export.html"))
			_exportOptions.reset();
	}

	/**
	 * Runs after each page load and fills the page that loaded, matched by a substring of its URL.
	 */
	@Override
	public void completed(ProgressEvent event)
	{
		ensureJavascript();
		String location = myBrowser.getUrl();
		if(location == null)
			return;
		if(location.contains("res/dig/welcome.html"))
			showMyLicenseButton();
		else if(location.contains("res/dig/convo-select.html"))
			listConversations();
		else if(location.contains("res/dig/identify.html"))
			showParticipants();
		else if(location.contains("res/dig/customize-export.html"))
			showAccountAndLicense();
		else if(location.contains("res/dig/export.html"))
			startExport();
	}

	/**
	 * A chosen .json file: the download root is the nearest folder (at most five up) that holds
	 * messages/inbox.
	 */
	private void openJSONDownload(File chosen)
	{
		// The search starts at the file's own folder. For root/messages/inbox/name/message_1.json
		// the loop checks name, inbox, messages and then root, and matches on the fourth step.
		File folder = chosen.getParentFile();
		for(int i = 0; i < 5 && folder != null; i++, folder = folder.getParentFile())
		{
			if(new File(folder, "messages" + File.separator + "inbox").isDirectory())
			{
				_exportRoot = folder;
				// For an unpacked download the export folder is made inside the download root
				// itself, and the root's parent becomes the next dialog location.
				_exportTarget = folder;
				Preferences.setPreferenceItem("saveLocation", folder.getParent());
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
				return;
			}
		}
		// If no root is found within five levels, the chosen path goes to the instructions page as
		// the notfound parameter.
		myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(chosen.getPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Unpacks all chosen zip parts into one temporary folder on a worker thread, then lists the
	 * conversations. An HTML-format download is refused.
	 */
	private void unzipDownload(final String chosenZip, final String[] dialogNames)
	{
		// The unzipping indicator is shown from the calling thread before the worker starts, and
		// it stays until the worker navigates away.
		mainThreadBrowserExec("showUnzipping();");
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				String nextPage;
				try
				{
					// Sorted by path and always containing the zip the dialog returned.
					TreeSet<String> zipPaths = fuzzyGetMultiZipInputs(chosenZip, dialogNames);
					String htmlZip = null;
					// Every part is checked for .html entries and the first such part is kept. Any
					// HTML part refuses the whole selection before anything is unpacked.
					for(String aZip : zipPaths)
					{
						if(htmlZip == null && UnzipUtility.zipContainsExtension(aZip, ".html"))
							htmlZip = aZip;
					}
					if(htmlZip != null)
						nextPage = Util.getHTMLResURL("res/dig/download-instructions.html") + "?htmlexport=" + URLEncoder.encode(htmlZip, StandardCharsets.UTF_8);
					else
					{
						// All parts are unpacked into one temporary folder, so a download split
						// over several zips becomes a single tree. The folder is scheduled for
						// deletion when the JVM exits.
						File tempDir = Files.createTempDirectory("messenger").toFile();
						FileUtils.forceDeleteOnExit(tempDir);
						for(String aZip : zipPaths)
							UnzipUtility.unzip(aZip, tempDir, true);
						_exportRoot = tempDir;
						// The export goes beside the chosen zip, not into the temporary folder
						// that is deleted on exit.
						_exportTarget = new File(chosenZip).getAbsoluteFile().getParentFile();
						Preferences.setPreferenceItem("saveLocation", _exportTarget.getPath());
						nextPage = Util.getHTMLResURL("res/dig/convo-select.html");
					}
				}
				catch(IOException ioe)
				{
					if(Main.DEBUG)
						ioe.printStackTrace();
					// Any I/O failure, whether while scanning or unpacking, sends the user to the
					// instructions page with the zip path as the profile parameter.
					nextPage = Util.getHTMLResURL("res/dig/download-instructions.html") + "?profile=" + URLEncoder.encode(chosenZip, StandardCharsets.UTF_8);
				}
				// Copied into a final local so the runnable on the UI thread can capture it.
				final String page = nextPage;
				inMainThread2(new Runnable() {

					@Override
					public void run()
					{
						// SWT only allows browser calls on the UI thread, so the navigation is
						// posted there.
						myBrowser.setUrl(page);
					}
				}, new Composite[] { myBrowser });
			}
		}).start();
	}

	/**
	 * Fills convo-select with every messages/inbox/<name>/message_1.json of the download, newest
	 * first, and takes the participant found in the most conversations as the account owner. On a
	 * tie the identify page is shown first, and the name chosen there is the owner.
	 */
	private void listConversations()
	{
		if(_conversationSelection == null)
			_conversationSelection = new ConversationSelection(myBrowser, "addRemoveConversation");
		// Earlier selections are dropped whenever the list is rebuilt, so startExport only sees
		// paths chosen since this page load.
		_conversationSelection.reset();
		// Reaching convo-select without a chosen download goes back to the welcome page.
		if(_exportRoot == null)
		{
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/welcome.html"));
			return;
		}
		// The root is captured now because the field changes if another download is chosen while
		// the worker runs.
		final File root = _exportRoot;
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				ArrayList<FBJSONConversation> convos = new ArrayList<FBJSONConversation>();
				TreeMap<String, Integer> tallies = new TreeMap<String, Integer>();
				// Searches the whole tree recursively, and case-insensitively, for message_1.json.
				// Each match stands for one conversation, and its later parts are read from the
				// same folder.
				for(File f : FileUtils.listFiles(root, new WildcardFileFilter("message_1.json", IOCase.INSENSITIVE), TrueFileFilter.INSTANCE))
				{
					// Only files in inbox/<name>/message_1.json count. Matching files under any
					// other folder are skipped.
					File inbox = f.getParentFile().getParentFile();
					if(inbox == null || !inbox.getName().equals("inbox"))
						continue;
					try
					{
						// A conversation that cannot be read is reported and skipped, so one bad
						// file does not hide the others.
						FBJSONConversation convo = new FBJSONConversation(f);
						convos.add(convo);
						for(String name : convo.getParticipants())
							tallies.merge(name, 1, Integer::sum);
					}
					catch(IOException | RuntimeException e)
					{
						System.out.println("Cannot read conversation " + f + ": " + e);
					}
				}
				// Names are ordered by how many conversations include them, highest first. The
				// sort is stable, so equal counts keep the TreeMap's alphabetical order. With
				// counts Ann 5, Bob 5 and Cy 2, the list is Ann, Bob, Cy, and the tie at the top
				// leads to the identify page.
				ArrayList<String> names = new ArrayList<String>(tallies.keySet());
				names.sort(Comparator.comparing(tallies::get).reversed());
				String owner = names.isEmpty() ? null : names.get(0);
				// A name chosen on the identify page always wins. Without one, a tie at the top
				// leaves the owner undecided: the names are kept, identify.html is loaded and no
				// conversation is listed yet.
				if(_chosenOwner != null)
					owner = _chosenOwner;
				else if(names.size() > 1 && tallies.get(names.get(1)).equals(tallies.get(owner)))
				{
					_participantNames = names;
					inMainThread2(() -> myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html")), new Composite[] { myBrowser });
					return;
				}
				// exportToPDF reads all of these keys when it decides which messages are outgoing.
				// The single identities list serves as both IDENTITIY and emails.
				Map<String, Object> profileInfo = new HashMap<String, Object>();
				LinkedList<String> identities = new LinkedList<String>();
				// When no participant names exist, owner is null and the profile holds only empty
				// lists, which isTrial treats as a trial.
				if(owner != null)
				{
					profileInfo.put(InstagramMessages.DISPLAY_NAME, owner);
					profileInfo.put("full_name", owner);
					identities.add(owner);
				}
				profileInfo.put("IDENTITIY", identities);
				profileInfo.put("emails", identities);
				_profileInfo = profileInfo;

				// Newest conversation first. A conversation without any numeric timestamp keeps
				// latestMillis at Long.MIN_VALUE and sorts last.
				Collections.sort(convos, Comparator.comparingLong(FBJSONConversation::getLatestMessageMillis).reversed());
				// Builds one script of addConversation(title, range, count, id, path) calls, with
				// each string escaped for a JavaScript literal, and runs it in a single call.
				StringBuilder js = new StringBuilder();
				for(FBJSONConversation convo : convos)
				{
					js.append("addConversation('").append(StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
					js.append("','").append(StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
					js.append("',").append(convo.getTotalMessages());
					js.append(",'").append(StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
					js.append("','").append(StringEscapeUtils.escapeEcmaScript(convo.getPath())).append("');");
				}
				// The empty-list note appears only when no readable conversation was found, and
				// the loading note is hidden in either case.
				if(convos.isEmpty())
					js.append("$('#no_conversations').show();");
				js.append("$('#loading_note').hide();");
				mainThreadBrowserExec(js);
			}
		}).start();
	}

	/**
	 * Fills the identify page with every tallied name, most frequent first, passing each name as
	 * both label and value. It relies on listConversations having set _participantNames before it
	 * loaded this page.
	 */
	private void showParticipants()
	{
		StringBuilder js = new StringBuilder();
		for(String name : _participantNames)
		{
			String escaped = StringEscapeUtils.escapeEcmaScript(name);
			js.append("addParticipant('").append(escaped).append("','").append(escaped).append("');");
		}
		js.append("$('#loading_note').hide();");
		mainThreadBrowserExec(js);
	}

	/**
	 * It is a trial whenever no owner is known. Otherwise Registration decides, using the owner
	 * name as the id.
	 */
	private boolean isTrial()
	{
		Object owner = _profileInfo == null ? null : _profileInfo.get(InstagramMessages.DISPLAY_NAME);
		return owner == null || Registration.isTrialForUDID(owner.toString());
	}

	private void showAccountAndLicense()
	{
		Object owner = _profileInfo == null ? null : _profileInfo.get(InstagramMessages.DISPLAY_NAME);
		// Before any listing the fields show "unknown". The same name fills both the account and
		// email fields.
		String name = StringEscapeUtils.escapeEcmaScript(owner == null ? "unknown" : owner.toString());
		String js = "$('#acctname').val('" + name + "'); $('#acctemail').val('" + name + "');";
		// In a trial the date range cannot be changed and the license prompt is shown.
		if(isTrial())
			js += "$('#daterange').attr('disabled', true); $('#need_code').show();";
		mainThreadBrowserExec(js);
		ThirdPartyExportUtil.ExportOptionsSelection.initializeDateRangeFromPrefs(this);
	}

	/**
	 * Exports each chosen conversation to <name>.pdf and <name>-attachments/ in a new dated folder
	 * beside the download, on a worker thread; then reveals the folder and shows done.html.
	 */
	private void startExport()
	{
		// The selection is copied first, so toggles on the page during the export do not change
		// the list being walked.
		final LinkedList<String> paths = new LinkedList<String>(_conversationSelection.getConversationPaths());
		// Trial status is decided once for the whole run.
		final boolean trial = isTrial();
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				// The folder name's fields are not zero-padded and stop at minutes, so two exports
				// started within the same minute write into the same folder.
				File outputFolder = new File(_exportTarget, new SimpleDateFormat("yyyy-M-d-H-m").format(new Date()) + "-Messenger-Export");
				outputFolder.mkdirs();
				// The folder itself is tested rather than the result of mkdirs, because mkdirs
				// also returns false when the folder already exists.
				if(!outputFolder.isDirectory() || !Files.isWritable(outputFolder.toPath()))
				{
					showPermissionsErrorDialog(_exportTarget, "res/dig/convo-select.html");
					return;
				}
				// Each conversation gets an equal share of the progress bar. With four
				// conversations step is 25, so the third covers 50 to 75 percent. The max keeps
				// the division valid when nothing is selected.
				double step = 100.0 / Math.max(1, paths.size());
				for(int i = 0; i < paths.size(); i++)
				{
					// The conversation folder's name is taken from the message_1.json path and
					// names both the PDF and the attachments folder.
					String name = FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(paths.get(i)));
					mainThreadBrowserExec("$('#exportinfo').text('Exporting " + StringEscapeUtils.escapeEcmaScript(name) + "');");
					try
					{
						exportToPDF(paths.get(i), new File(outputFolder, name + ".pdf"), new File(outputFolder, name + "-attachments"),
								_profileInfo, trial, i * step, (i + 1) * step, _exportOptions, FacebookMessages.this);
					}
					catch(Exception e)
					{
						// One CrashReporter error kind is shown as a permissions problem and ends
						// the export. Any other error is rethrown and ends the worker thread.
						if(CrashReporter.getErrorKind(e) == CrashReporter.DTErrorKind.AVAST)
						{
							showPermissionsErrorDialog(_exportTarget, "res/dig/convo-select.html");
							return;
						}
						throw new RuntimeException(e);
					}
				}
				Util.revealFile(outputFolder);
				inMainThread2(new Runnable() {

					@Override
					public void run()
					{
						myBrowser.setUrl(Util.getHTMLResURL("res/dig/done.html"));
					}
				}, new Composite[] { myBrowser });
			}
		}).start();
	}

	/**
	 * Matches whole texts such as "Ann reacted ❤ to your message" or "liked a message", in any
	 * case. Unless reaction messages are to be shown, such messages are dropped from the export.
	 */
	private static final Pattern REACTION_MESSAGE = Pattern.compile("(?i)(.*\\breacted\\b.*\\bto (your|a) message\\b.*|liked a message)");

	/**
	 * Exports the conversation of convoPath (all message_N.json beside it) to outputPdf and copies
	 * its attachments into attachmentsFolder. Progress goes to #exportbar from progressStart to
	 * progressEnd percent. Worker thread.
	 */
	static void exportToPDF(String convoPath, File outputPdf, File attachmentsFolder, Map<String, Object> profileInfo,
			boolean isTrial, double progressStart, double progressEnd,
			ThirdPartyExportUtil.ExportOptionsSelection options, BrowserUI ui) throws Exception
	{
		// The conversation folder is the parent of the given message_1.json path.
		File convoFolder = new File(convoPath).getAbsoluteFile().getParentFile();

		// Every message_N.json of the conversation, oldest message first.
		ArrayList<JsonObject> messages = new ArrayList<JsonObject>();
		LinkedHashSet<String> participants = new LinkedHashSet<String>();
		// Every part is loaded into memory at once. listFiles returns null on an I/O error, and
		// that case is read as an empty folder.
		File[] files = convoFolder.listFiles();
		for(File f : files == null ? new File[0] : files)
		{
			// Only message_<digits>.json names are read, in any case and in whatever order
			// listFiles returns. The sort below restores time order.
			if(!f.isFile() || !FBJSONConversation.MESSAGE_FILE.matcher(f.getName()).matches())
				continue;
			JsonObject root;
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))
			{
				root = JsonParser.parseReader(in).getAsJsonObject();
			}
			if(root.has("participants"))
			{
				for(JsonElement p : root.getAsJsonArray("participants"))
					participants.add(ThirdPartyExportUtil.decodeFromUtf8(jsonString(p.getAsJsonObject(), "name")));
			}
			if(root.has("messages"))
			{
				for(JsonElement m : root.getAsJsonArray("messages"))
					messages.add(m.getAsJsonObject());
			}
		}
		// Oldest first by timestamp_ms. Messages without one count as 0 and come first.
		Collections.sort(messages, Comparator.comparingLong(m -> m.has("timestamp_ms") ? m.get("timestamp_ms").getAsLong() : 0L));

		// The owner's names decide which messages are outgoing.
		TreeSet<String> ownerNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Every owner identity, whether a single value or a collection, is gathered for a
		// case-insensitive match, so owner "Ann Lee" also matches the sender "ann lee".
		for(String key : new String[] { InstagramMessages.DISPLAY_NAME, "full_name", InstagramMessages.USERNAME, InstagramMessages.EMAIL, "IDENTITIY", "emails" })
		{
			Object value = profileInfo.get(key);
			if(value instanceof Collection)
			{
				for(Object id : (Collection<?>)value)
					ownerNames.add(id.toString());
			}
			else if(value != null)
				ownerNames.add(value.toString());
		}
		String ownerLabel = InstagramMessages.getOwnerName(profileInfo);

		// Splitter renders the XML from this temporary file. deleteOnExit covers the case where
		// the export throws before the explicit delete at the end.
		File xmlFile = File.createTempFile("delete_me", ".xml");
		xmlFile.deleteOnExit();
		Writer xml = Splitter.getUTF8Writer(xmlFile);
		xml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.write("<dtm>");
		options.getPDFPaperSize().writeXMLForPaperSize(xml);
		xml.write("<pagenums/>");
		xml.write("<msgfontsize>8pt</msgfontsize>");
		xml.write("<prog>" + Util.quoteXMLText(Util.getProductName()) + "</prog>");
		if(options.getShouldExportInkSave())
			xml.write("<colorsave/>");
		if(options.getShouldExportTwoColumns())
			xml.write("<twocolumns/>");
		if(isTrial)
			xml.write("<isTrial></isTrial>");
		// Without a date range the bounds are the limits of long, so the range test below never
		// skips a message.
		long dateStart = Long.MIN_VALUE;
		long dateEnd = Long.MAX_VALUE;
		DateFormat dateFormat = Util.getDateFormatDateTimeShort();
		if(options.getShouldUseDateRange())
		{
			dateStart = options.getDateStartMillis();
			dateEnd = options.getDateEndMillis();
			xml.write("<daterange><start>" + Util.quoteXMLText(dateFormat.format(new Date(dateStart))) + "</start><end>"
					+ Util.quoteXMLText(dateFormat.format(new Date(dateEnd))) + "</end></daterange>");
		}

		int totalMessages = 0;
		int totalAttachments = 0;
		int done = 0;
		// Maps each source file to the name it was copied under, so a file sent several times in
		// one conversation is copied only once.
		HashMap<File, String> copied = new HashMap<File, String>();
		xml.write("<monthsplit>");
		for(JsonObject m : messages)
		{
			done++;
			// The bar moves every 100 messages, skipped ones included. With start 25, end 50 and
			// 400 messages, message 200 sets 37.5 percent.
			if(done % 100 == 0)
				ui.mainThreadBrowserExec("$('#exportbar').css('width', '" + (progressStart + (progressEnd - progressStart) * done / messages.size()) + "%');");
			// A trial writes only the first three messages that pass the filters. The loop still
			// runs to the end so progress keeps advancing.
			if(isTrial && totalMessages >= 3)
				continue;
			long millis = m.has("timestamp_ms") ? m.get("timestamp_ms").getAsLong() : 0L;
			if(millis < dateStart || millis > dateEnd)
				continue;
			if(options.getShouldExportOnlyCalls() && !m.has("call_duration"))
				continue;
			String content = m.has("content") ? ThirdPartyExportUtil.decodeFromUtf8(jsonString(m, "content")) : null;
			if(!options.getShouldShowReactionMessages() && content != null && REACTION_MESSAGE.matcher(content).matches())
				continue;

			String sender = m.has("sender_name") ? ThirdPartyExportUtil.decodeFromUtf8(jsonString(m, "sender_name")) : "Unknown";
			StringBuilder sb = new StringBuilder(500);
			sb.append("<message><datetime>").append(Util.quoteXMLText(dateFormat.format(new Date(millis)))).append("</datetime>");
			sb.append("<rawdate>").append(millis).append("</rawdate>");
			// A sender counts as outgoing only when it matches an owner identity. An absent sender
			// is labelled "Unknown" and is incoming unless that label is itself an identity.
			sb.append(ownerNames.contains(sender) ? "<outgoing/>" : "<incoming/>");
			sb.append("<msglabel><senderlabel>").append(Util.quoteXMLText(sender)).append("</senderlabel></msglabel>");
			sb.append("<contents>");
			StringBuilder text = new StringBuilder();
			if(content != null)
				text.append(content);
			if(m.has("call_duration"))
			{
				// Shown as minutes and two-digit seconds, so 125 seconds gives 2:05.
				long seconds = m.get("call_duration").getAsLong();
				appendLine(text, "Call duration: " + (seconds / 60) + ":" + String.format("%02d", seconds % 60));
			}
			// Reaction lines are added under the text only when reaction messages are shown.
			if(options.getShouldShowReactionMessages() && m.has("reactions"))
			{
				for(JsonElement r : m.getAsJsonArray("reactions"))
				{
					JsonObject reaction = r.getAsJsonObject();
					appendLine(text, "Reaction " + ThirdPartyExportUtil.decodeFromUtf8(jsonString(reaction, "reaction")) + " from "
							+ ThirdPartyExportUtil.decodeFromUtf8(jsonString(reaction, "actor")));
				}
			}
			if(text.length() > 0)
				sb.append("<msgtxt>").append(Util.quoteXMLText(text.toString())).append("</msgtxt>");

			// Each kind may hold an array or a single object. A lone object is wrapped in an array
			// so both forms are handled alike.
			for(String kind : new String[] { "photos", "gifs", "videos", "sticker", "audio_files", "files" })
			{
				JsonElement element = m.get(kind);
				if(element == null || element.isJsonNull())
					continue;
				JsonArray items = new JsonArray();
				if(element.isJsonArray())
					items = element.getAsJsonArray();
				else
					items.add(element);
				for(JsonElement item : items)
				{
					// Attachments that are remote or cannot be found on disk are left out of the
					// message.
					File original = resolveAttachment(convoFolder, ThirdPartyExportUtil.decodeFromUtf8(jsonString(item.getAsJsonObject(), "uri")));
					if(original == null)
						continue;
					String copiedName = copied.get(original);
					if(copiedName == null)
					{
						copiedName = copyAttachment(original, attachmentsFolder);
						copied.put(original, copiedName);
					}
					// Counted per reference, so a file sent twice adds two to the total even
					// though it is copied once.
					totalAttachments++;
					File thumbnail = null;
					// A thumbnail is tried only for visual kinds and only when attachments are to
					// be shown. A file without a detectable MIME type or a thumbnail is listed by
					// its copied name.
					if(options.getShouldShowAttachments() && !kind.equals("audio_files") && !kind.equals("files"))
					{
						String mimeType = MBDB.Record.detectMimeTypeWithFile(original);
						if(mimeType != null)
							thumbnail = InstagramMessages.getThumbnailFile(original, mimeType);
					}
					if(thumbnail != null)
					{
						sb.append("<atchpreview><atchtitle>").append(Util.quoteXMLText(copiedName)).append("</atchtitle>");
						// The thumbnail is referenced as a file URI.
						sb.append("<thumbpath>").append(Util.quoteXMLText(thumbnail.toPath().toUri().toString())).append("</thumbpath><highres/></atchpreview>");
					}
					else
						sb.append("<atchfile>").append(Util.quoteXMLText(copiedName)).append("</atchfile>");
				}
			}

			if(m.has("share") && m.get("share").isJsonObject())
			{
				JsonObject share = m.getAsJsonObject("share");
				String link = jsonString(share, "link");
				if(link != null && !link.isEmpty())
				{
					String shareText = share.has("share_text") ? ThirdPartyExportUtil.decodeFromUtf8(jsonString(share, "share_text")) : null;
					// Open Graph data is fetched only when enabled and the link is a web address.
					if(options.getShouldGetOGImages() && link.startsWith("http"))
						ThirdPartyExportUtil.processOGTags(sb, link);
					// The share text is the title when present and not blank; otherwise the link
					// itself is.
					sb.append("<atchlink><atchtitle>").append(Util.quoteXMLText(StringUtils.isBlank(shareText) ? link : shareText)).append("</atchtitle>");
					sb.append("<desturl>").append(Util.quoteXMLText(link)).append("</desturl></atchlink>");
				}
			}
			sb.append("</contents></message>");
			xml.write(sb.toString());
			totalMessages++;
			// The group is closed and reopened after every 500 written messages, so the 500th
			// message ends the first group.
			if(totalMessages % 500 == 0)
				xml.write("</monthsplit><monthsplit>");
		}
		// The trial note goes after the last message, inside the last group.
		if(isTrial)
		{
			xml.write("<message><dcevent>");
			xml.write(Util.quoteXMLText("The trial version of " + Util.getProductName() + " only shows the first three messages of each conversation. Please register your license code to export all of the messages."));
			xml.write("</dcevent></message>");
		}
		xml.write("</monthsplit>");

		xml.write("<totalmsg>" + totalMessages + "</totalmsg>");
		xml.write("<totalimg>" + totalAttachments + "</totalimg>");
		// The recipient line lists every participant whose name is not an owner identity, joined
		// with commas.
		ArrayList<String> others = new ArrayList<String>();
		for(String p : participants)
		{
			if(!ownerNames.contains(p))
				others.add(p);
		}
		xml.write("<participants><from>" + Util.quoteXMLText(ownerLabel == null ? "" : ownerLabel) + "</from>");
		xml.write("<to>" + Util.quoteXMLText(StringUtils.join(others, ", ")) + "</to></participants>");
		xml.write("</dtm>");
		xml.close();

		// The bar is set to this conversation's end before the slower PDF step starts.
		ui.mainThreadBrowserExec("$('#exportbar').css('width', '" + progressEnd + "%'); $('#oginfo').text('Creating PDF...');");
		// As for the old format, a conversation without any message in the export gets no PDF.
		if(totalMessages > 0)
			Splitter.turnXSLtoPDF(xmlFile, outputPdf);
		// The temporary XML is removed once the PDF has been rendered or skipped.
		xmlFile.delete();
		ui.mainThreadBrowserExec("$('#oginfo').text('');");
	}

	/**
	 * Returns null for a missing key or a JSON null. Any other value goes through Gson's
	 * getAsString, which throws for objects and arrays.
	 */
	private static String jsonString(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return (e == null || e.isJsonNull()) ? null : e.getAsString();
	}

	/**
	 * Puts a newline between lines but none before the first.
	 */
	private static void appendLine(StringBuilder sb, String line)
	{
		if(sb.length() > 0)
			sb.append("\n");
		sb.append(line);
	}

	/**
	 * An attachment's uri is relative to the download root; the conversation folder's ancestors
	 * are tried, then the uri's last folder inside the conversation folder.
	 */
	private static File resolveAttachment(File convoFolder, String uri)
	{
		// Remote and empty uris never resolve to a file.
		if(uri == null || uri.isEmpty() || uri.startsWith("http"))
			return null;
		File folder = convoFolder;
		// Tries up to eight folders as the base of the uri, starting with the conversation folder
		// itself.
		for(int i = 0; i < 8 && folder != null; i++, folder = folder.getParentFile())
		{
			File f = new File(folder, uri);
			if(f.isFile())
				return f;
		}
		// As a fallback, for uri a/b/photos/x.jpg it looks for photos/x.jpg inside the
		// conversation folder.
		File f = new File(new File(convoFolder, FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(uri))), FilenameUtils.getName(uri));
		return f.isFile() ? f : null;
	}

	/**
	 * Copies the file into folder (made on first use), numbering the name when it is taken, and
	 * returns the name used.
	 */
	private static String copyAttachment(File original, File folder) throws IOException
	{
		String base = FilenameUtils.getBaseName(original.getName());
		String ext = FilenameUtils.getExtension(original.getName());
		File target = new File(folder, original.getName());
		// If photo.jpg and photo-1.jpg are already taken, the copy is named photo-2.jpg. Numbering
		// always restarts at 1, so it needs one existence check per taken name.
		for(int n = 1; target.exists(); n++)
			target = new File(folder, base + "-" + n + (ext.isEmpty() ? "" : "." + ext));
		FileUtils.copyFile(original, target);
		return target.getName();
	}

	/**
	 * Full paths of the chosen zip parts. The dialog's file names are relative to the folder of
	 * selectedPath.
	 */
	static TreeSet<String> fuzzyGetMultiZipInputs(String selectedPath, String[] fileDialogNames) throws IOException
	{
		// A sorted set, so a zip that is both returned and listed by the dialog is unpacked only
		// once.
		TreeSet<String> retVal = new TreeSet<String>();
		retVal.add(selectedPath);
		File folder = new File(selectedPath).getParentFile();
		if(fileDialogNames != null)
		{
			for(String aName : fileDialogNames)
			{
				// Non-zip names are ignored, and the rest are resolved against the selected zip's
				// folder.
				if("zip".equalsIgnoreCase(FilenameUtils.getExtension(aName)))
					retVal.add(new File(folder, aName).getPath());
			}
		}
		if(Main.DEBUG)
			System.out.println("zip inputs: " + retVal);
		return retVal;
	}

	/**
	 * A conversation as the chat exporters list it.
	 */
	public static interface SocialExportConversation
	{
		String getTitle();
		String getPath();
		String getIdentifier();
		String getConvoRange();
		long getLatestMessageMillis();
		long getTotalMessages();
		boolean getHasOutgoing();
	}

	/**
	 * One new-format conversation: message_1.json and its message_N.json siblings.
	 */
	public static class FBJSONConversation implements SocialExportConversation
	{
		/**
		 * Shared with exportToPDF so that listing and export read the same part files.
		 */
		static final Pattern MESSAGE_FILE = Pattern.compile("message_(\\d+)\\.json", Pattern.CASE_INSENSITIVE);

		private final File _messageJson;
		private String _title = null;
		/**
		 * Sentinel bounds. latestMillis stays Long.MIN_VALUE when no message has a numeric
		 * timestamp, and getConvoRange checks for that.
		 */
		private long earliestMillis = Long.MAX_VALUE;
		private long latestMillis = Long.MIN_VALUE;
		/**
		 * Counts message objects across all parts, whether or not they have a timestamp.
		 */
		private long messagesCount = 0;
		private final LinkedHashSet<String> participants = new LinkedHashSet<String>();

		public FBJSONConversation(File messageJson) throws IOException
		{
			_messageJson = messageJson;

			// Every sibling part is read while the object is built. If the folder cannot be
			// listed, only the given file is read.
			File[] siblings = messageJson.getParentFile() == null ? null : messageJson.getParentFile().listFiles();
			if(siblings == null)
				siblings = new File[] { messageJson };
			for(File f : siblings)
			{
				Matcher m = MESSAGE_FILE.matcher(f.getName());
				if(f.isFile() && m.matches())
					readMessageFile(f);
			}

			// With no title in any part, the participants joined with commas are used, or
			// "Unknown" when there are none.
			if(_title == null || _title.isEmpty())
				_title = participants.isEmpty() ? "Unknown" : StringUtils.join(participants, ", ");
		}

		private void readMessageFile(File f) throws IOException
		{
			// The file is streamed so only names, the title and timestamps are kept, not whole
			// messages. Every other value is skipped.
			try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)))
			{
				reader.beginObject();
				while(reader.hasNext())
				{
					String key = reader.nextName();
					if(key.equals("participants") && reader.peek() == JsonToken.BEGIN_ARRAY)
					{
						reader.beginArray();
						while(reader.hasNext())
						{
							reader.beginObject();
							while(reader.hasNext())
							{
								if(reader.nextName().equals("name") && reader.peek() == JsonToken.STRING)
									participants.add(ThirdPartyExportUtil.decodeFromUtf8(reader.nextString()));
								else
									reader.skipValue();
							}
							reader.endObject();
						}
						reader.endArray();
					}
					else if(key.equals("title") && reader.peek() == JsonToken.STRING)
					{
						String title = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
						// The first title read wins. Parts are read in listing order, so later
						// parts never replace it.
						if(_title == null)
							_title = title;
					}
					else if(key.equals("messages") && reader.peek() == JsonToken.BEGIN_ARRAY)
					{
						reader.beginArray();
						while(reader.hasNext())
						{
							messagesCount++;
							reader.beginObject();
							while(reader.hasNext())
							{
								if(reader.nextName().equals("timestamp_ms") && reader.peek() == JsonToken.NUMBER)
								{
									// Only numeric timestamps widen the range. Other values for
									// the key are skipped.
									long millis = reader.nextLong();
									if(millis < earliestMillis)
										earliestMillis = millis;
									if(millis > latestMillis)
										latestMillis = millis;
								}
								else
									reader.skipValue();
							}
							reader.endObject();
						}
						reader.endArray();
					}
					else
						reader.skipValue();
				}
				reader.endObject();
			}
		}

		@Override
		public String getTitle()
		{
			return _title;
		}

		/** The path of message_1.json; callers derive the conversation folder from it. */
		@Override
		public String getPath()
		{
			return _messageJson.getPath();
		}

		/** The conversation folder name reduced to characters valid in an HTML id. */
		@Override
		public String getIdentifier()
		{
			// The base name also drops anything after the folder's last dot. A folder named "group
			// chat_7" gives fbconvo_group_chat_7.
			String folder = FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(getPath()));
			return "fbconvo_" + folder.replaceAll("[^A-Za-z0-9_-]", "_");
		}

		@Override
		public String getConvoRange()
		{
			// Empty when no message has a numeric timestamp. Otherwise the range is earliest to
			// latest as short dates.
			if(latestMillis == Long.MIN_VALUE)
				return "";
			DateFormat formatter = Util.getDateFormatDateOnlyShort();
			return formatter.format(new Date(earliestMillis)) + " - " + formatter.format(new Date(latestMillis));
		}

		@Override
		public long getLatestMessageMillis()
		{
			return latestMillis;
		}

		@Override
		public long getTotalMessages()
		{
			return messagesCount;
		}

		@Override
		public boolean getHasOutgoing()
		{
			throw new UnsupportedOperationException("FBJSONConversation.getHasOutgoing : not yet implemented");
		}

		/** The participants' names, in the order the files list them. */
		LinkedHashSet<String> getParticipants()
		{
			// Returns the live set, not a copy.
			return participants;
		}

		@Override
		public String toString()
		{
			return getTitle() + ": " + getConvoRange();
		}
	}

	/**
	 * The page's addRemoveConversation(path, boolean): keeps the chosen conversation paths in the
	 * order they were chosen.
	 */
	public static class ConversationSelection extends BrowserFunction
	{
		private final LinkedList<String> conversationPaths = new LinkedList<String>();

		public ConversationSelection(Browser browser, String name)
		{
			super(browser, name);
		}

		public void reset()
		{
			conversationPaths.clear();
		}

		@Override
		public Object function(Object[] arguments)
		{
			try
			{
				// A wrong argument type throws here and is caught below, so the callback never
				// throws back into the page.
				String path = (String)arguments[0];
				Boolean enabled = (Boolean)arguments[1];
				// A call with a missing path or flag changes nothing.
				if(path == null || enabled == null)
					return null;
				if(Main.DEBUG)
					System.out.println("SELECTION TOGGLE: " + path + ": " + enabled);
				if(enabled)
				{
					// Enabling an already chosen path does not add it twice, so each path is
					// exported at most once.
					if(!conversationPaths.contains(path))
						conversationPaths.add(path);
				}
				else
					conversationPaths.remove(path);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			return null;
		}

		public LinkedList<String> getConversationPaths()
		{
			// Returns the live list. startExport copies it before walking it.
			return conversationPaths;
		}
	}
}
