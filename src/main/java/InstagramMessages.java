/*
 * Drives an SWT Browser wizard that takes an Instagram data export as a JSON file, folder or zip
 * files, works out the account owner, lists conversations and writes chosen ones to PDF.
 * completed() picks the next step from each loaded page's URL, changing() intercepts links that
 * act as commands, and JavaScript calls return through BrowserFunction subclasses. Slow work runs
 * on new threads that reach the page through mainThreadBrowserExec and inMainThread2. The import
 * step sets _workingInstaRoot, _exportTarget and _profileInfo, which the identify, selection and
 * export steps then read in that order. Older single-file messages.json exports are parsed here;
 * newer per-conversation folders go through FacebookMessages.
 */
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class InstagramMessages extends BrowserUI implements Reloadable
{
	public InstagramMessages(Display display) {
		super(display);
	}

	@Override
	public String getInitialURL() {
		return Util.getHTMLResURL("res/dig/welcome.html");
	}

	
	
	/**
	 * Location and progress changes are only logged in debug mode; all page-driven work happens in
	 * completed().
	 */
	public void changed(LocationEvent levt)
	{
		if(Main.DEBUG)
			System.out.println("changed to location (nop): " + levt.location);
	}
	
	public void changed(ProgressEvent event)
	{
		if(Main.DEBUG)
			System.out.println("progress loading changed (nop): " + event);
	}
	
	/**
	 * Runs when a page finishes loading and chooses the step by a substring of its URL: identify
	 * builds the owner profile, convo-select lists conversations, export starts writing PDFs,
	 * customize-export fills in licence state and the saved date range, and welcome shows the
	 * licence button. Pages matching none of these do nothing, and a null browser or URL ends the
	 * call early.
	 */
	public void completed(ProgressEvent event)
	{
		if(myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}

		ensureJavascript();
		
		String location = myBrowser.getUrl();
		if(location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}
		
		if(location.contains("res/dig/identify.html"))
		{
			constructProfileInfo();
		}
		else if(location.contains("res/dig/convo-select.html"))
		{
			populateConversationChoices();
		}
		else if(location.contains("res/dig/export.html"))
		{
			doExport();
		}
		else if(location.contains("res/dig/customize-export.html"))
		{
			adjustLicenseInfo();
			ThirdPartyExportUtil.ExportOptionsSelection.initializeDateRangeFromPrefs(this);
		}
		else if(location.contains("res/dig/welcome.html"))
		{
			showMyLicenseButton();
		}
	}

	/**
	 * Called before each navigation; setting levt.doit to false cancels it, which is how command
	 * links run without leaving the current page. Any Throwable from a handler is rethrown wrapped
	 * in a RuntimeException.
	 */
	@Override
	public void changing(LocationEvent levt)
	{
		if(Main.DEBUG)
			System.out.println("Requested change to location: " + levt.location + levt);
		
		if(levt.location == null)
			return;
		try
		{
			// Web links open in the system browser instead of inside the embedded one.
			if(levt.location.startsWith("http://") || levt.location.startsWith("https://"))
			{
				levt.doit = false;
				Util.openURLInBrowser(levt.location);
				return;
			}
			
			if(levt.location.contains("register.html"))
			{
				// Needs at least one identity in _profileInfo; the first identity is the one that
				// gets registered.
				String ownerName = getOwnerName(_profileInfo);
				LinkedList<String> ownerIDs = (LinkedList<String>)_profileInfo.get("IDENTITIY");
				String primaryEmail = ownerIDs.getFirst();
				// Only a successful registration reloads, and reload() acts only on the
				// customize-export page.
				if (Registration.registerUDID(primaryEmail, ownerName, myShell, this))
				{
					reload();
				}
				levt.doit = false;
				return;
			}
			
			if(levt.location.contains("licmgmt.html"))
			{
				Registration.openLicenseManagement();
				levt.doit = false;
				return;
			}
			
			// The dialog starts in the last saved folder, or the user's Downloads folder the first
			// time, and allows several files to be picked together; a cancelled dialog passes a
			// null path to fuzzyHandleImportFile, which shows the instructions page.
			if(levt.location.contains("prompt_select_messages"))
			{
				String filterPath = (String)Preferences.getPreferenceItem("saveLocation", 		
						System.getProperty("user.home") + java.io.File.separator + "Downloads");
				FileDialog dialog = new FileDialog(myShell, SWT.OPEN | SWT.MULTI);
				dialog.setFilterPath(filterPath);
				dialog.setFilterExtensions(new String[] {"*.json;*.zip"});

				String importFilePath = dialog.open();
				if(Main.DEBUG)
					System.out.println("Selected messages file: " + importFilePath);
				
				fuzzyHandleImportFile(importFilePath, dialog.getFileNames());
				levt.doit = false;
				return;			
			}
			
			// Unlike the other commands, this navigation is allowed to proceed; only the export
			// options are cleared first.
			if(levt.location.contains("res/dig/customize-export.html"))
			{
				_exportOptions.reset();
				return;
			}

			if(levt.location.contains("check-update"))
			{
				levt.doit = false;
				Util.checkForUpdates(true);
				return;
			}
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

	/**
	 * Reloads only the customize-export page, for instance after a registration, so completed()
	 * runs its licence lookup again; on any other page it does nothing.
	 */
	@Override
	public void reload() {
		String location = myBrowser.getUrl();
		if (location.contains("customize-export.html"))
		{
			myBrowser.setUrl(location);
		}
	}

	///////////////////////////////////////////////
	private Map<String, Object> _profileInfo = null;

	/**
	 * The display name, or the username or e-mail when the identify page gave no name.
	 */
	static String getOwnerName(Map<String, Object> profileInfo)
	{
		Object name = profileInfo.get(DISPLAY_NAME);
		if(name == null)
			name = profileInfo.get(USERNAME);
		if(name == null)
			name = profileInfo.get(EMAIL);
		// Example: a map holding only username and email returns the username; a map with none of
		// the three keys returns null.
		return name == null ? null : name.toString();
	}
	
	/**
	 * Fills in the customize-export page's licence fields on a background thread, posting each
	 * script through mainThreadBrowserExec. It needs _profileInfo with a non-empty IDENTITIY list,
	 * whose first entry is shown as the account address.
	 */
	private void adjustLicenseInfo()
	{
		Thread licenseLookup = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String ownerName = getOwnerName(_profileInfo);
				LinkedList<String> ownerIDs = (LinkedList<String>)_profileInfo.get("IDENTITIY");
				String primaryEmail = ownerIDs.getFirst();
				StringBuilder sb = new StringBuilder();
				
				sb.append("$('#acctemail').val('");
				if(primaryEmail != null)
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
				else
					sb.append("unknown");
				sb.append("'); $('#acctname').val('");
				
				if(ownerName != null)
					sb.append(StringEscapeUtils.escapeEcmaScript(ownerName));
				else
					sb.append("unknown");
				sb.append("');");
				// With more than one identity, the primary one is also shown as the device name.
				if (ownerIDs.size() > 1)
				{
					sb.append("$('.devicename').text('");
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
					sb.append("');");
				}
				
				mainThreadBrowserExec(sb.toString());
				sb.setLength(0);
				
				// The account counts as a trial only when every identity is a trial; one
				// registered identity is enough to lift the trial state.
				boolean trial = true;
				for (String anEmail : ownerIDs) {
					if (!Registration.isTrialForUDID(anEmail))
					{
						trial = false;
						break;
					}
				}
				
				// In trial mode the date range control is disabled; a per-device trial asks for a
				// code, otherwise the remaining activation count is shown and the activate button
				// is hidden once it is zero or below.
				if(trial)
				{
					sb.append("$('#daterange').attr('disabled', true);");
					if (Registration.isPerDeviceTrial())
						sb.append("$('#need_code').show();");
					else
					{
						sb.append("$('#need_activation').show();");
						long numActivations = Registration.remainingActivations();
						sb.append("$('#num_activations').text('");
						sb.append(Long.toString(numActivations, 10));
						sb.append("');");
						if (numActivations <= 0)
						{
							sb.append("$('#activate_button').hide();");
						}
					}
					mainThreadBrowserExec(sb.toString());
				}
			}
		});
		
		licenseLookup.start();
	}
	
	/**
	 * Streams the file and counts the elements of its top-level messages array, skipping each
	 * without parsing it; a file without that key gives 0. The root value must be a JSON object.
	 */
	private int countMessages(File convoFile) throws IOException
	{
		int total = 0;
		FileInputStream fis = FileUtils.openInputStream(convoFile);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
		reader.beginObject();
		while(reader.hasNext())
		{
			String rootKey = reader.nextName();
			if("messages".equals(rootKey))
			{
				reader.beginArray();
				while(reader.hasNext())
				{
					total++;
					reader.skipValue();
				}
				reader.endArray();
			}
			else
				reader.skipValue();
		}
		reader.endObject();
		reader.close();
		fis.close();
		return total;
	}
	
	/**
	 * Starts the export on a background thread: checks the target folder can be written, loads the
	 * local media index, creates a time-stamped output folder and hands off to the old or new
	 * format exporter depending on whether messages.json sits in the working root.
	 */
	private void doExport()
	{
		Thread exportThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// An unwritable target shows the permission message with its path and stops before
				// anything is created.
				if(!_exportTarget.canWrite())
				{
					mainThreadBrowserExec("$('#export_permission_folder').text(\"" +
						StringEscapeUtils.escapeEcmaScript(_exportTarget.getAbsolutePath()) + "\");" +
						"$('#export_permission_error').show();");
					return;
				}
				
				StringBuilder sb = new StringBuilder(500);
				
				Map<String, Object> profileInfo = _profileInfo;
				
				LinkedList<String> ownerIDs = (LinkedList<String>)_profileInfo.get("IDENTITIY");
				
				// Same rule as the licence page: the export is a trial unless some identity is not
				// a trial.
				boolean isTrial = true;
				for (String aHook : ownerIDs) {
					if (!Registration.isTrialForUDID(aHook))
					{
						isTrial = false;
						break;
					}
				}
		
				//TODO: overall progress for each convo exported
				mainThreadBrowserExec("$('#exportbar').css('width', '0%'); $('#oginfo').text('Reading downloaded photo/video metadata...');");
				
				java.util.Map<String, String> mediaMap;
				// media.json maps the taken_at time of each direct-message photo or video to its
				// local path; any failure to open or parse it leaves mediaMap null, which turns
				// off local media lookup in readInstaMessageToXML.
				try (java.io.FileInputStream fis = org.apache.commons.io.FileUtils.openInputStream(new File(_workingInstaRoot, "media.json"));
					JsonReader reader = new JsonReader(new java.io.InputStreamReader(fis, Charset.forName("UTF-8"))))
				{
					mediaMap = readMediaJSON(reader);
					if(Main.DEBUG)
					{
						System.out.println("mediaMap:");
						for(Map.Entry<String, String> entry : mediaMap.entrySet())
							System.out.println(entry.getKey() + " -- " + entry.getValue());
					}
				}
				catch(Exception e) //including error reading
				{
					mediaMap = null;
				}
				
				mainThreadBrowserExec("$('#exportbar').css('width', '1%'); $('#oginfo').text('');");
				
				Calendar c = Calendar.getInstance(TimeZone.getDefault());
				// Fields are not zero padded, so month three gives 3, not 03; exports started in
				// the same minute share one folder name.
				String outputFolderName = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" +  c.get(Calendar.DAY_OF_MONTH)
						+ "-" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "-" + "DIG-Export";

				File outputFolder = new File(_exportTarget, outputFolderName);
				outputFolder.mkdirs();
				
				// mkdirs can fail without throwing, so existence and writability are checked
				// afterwards; a failure shows the permission dialog and returns to the
				// conversation list.
				if(!outputFolder.exists() || !Files.isWritable(outputFolder.toPath()))
				{
					showPermissionsErrorDialog(_exportTarget, "res/dig/convo-select.html");
					return;
				}
				
				c = null;
				outputFolderName = null;
				
				File oldInstaMessagesJSON = new File(_workingInstaRoot, "messages.json");
				if(Main.DEBUG)
					System.out.println(oldInstaMessagesJSON + " exists? " + oldInstaMessagesJSON.exists());

				// This is the same messages.json test populateConversationChoices used to pick the
				// selection object, so the exporter reads the selection that was actually filled
				// in.
				if(oldInstaMessagesJSON.exists())
					doOldExport(oldInstaMessagesJSON, outputFolder, profileInfo, isTrial, mediaMap);
				else
					doNewExport(outputFolder, profileInfo, isTrial, mediaMap);
				}
		
		});

		exportThread.start();
	}
	
	/**
	 * Streams the messages.json array once, exporting each element whose zero-based position was
	 * selected and skipping the rest, then reveals the output folder and shows the done page.
	 * Selection order does not matter, since positions are matched as the array is read.
	 */
	private void doOldExport(File oldInstaMessagesJSON, File outputFolder, Map<String, Object> profileInfo, boolean isTrial, Map<String, String> mediaMap)
	{
		LinkedList<Integer> conversationPaths = _conversationSelection.getConversationIndicies();
		for(Integer i : conversationPaths)
		{
			System.out.println("Selected: " + i);
		}		
		int totalConvos = conversationPaths.size();
		int i = 0;
		// Each exported conversation gets an equal share of the bar; with four selected, the third
		// exported one runs from 50 to 75 percent.
		double progressPerConvo = 100.0 / totalConvos;
		
		try (java.io.FileInputStream fis = org.apache.commons.io.FileUtils.openInputStream(oldInstaMessagesJSON);
			JsonReader reader = new JsonReader(new java.io.InputStreamReader(fis, Charset.forName("UTF-8"))))
		{
			//TODO: open output file for writing if error show output dir permission error

			reader.beginArray();
			
			int currentConversationIndex = 0;
			int totalExported = 0;
	
			while (reader.hasNext())
			{
				System.out.println(currentConversationIndex + "?" + conversationPaths.contains(currentConversationIndex));
				// totalExported, not the array position, drives progress, so unselected
				// conversations take no share of the bar.
				if(conversationPaths.contains(currentConversationIndex))
				{
					double progressStart = totalExported * progressPerConvo;
					double progressEnd = progressStart + progressPerConvo;
					exportInstaConvoToPDF(reader, outputFolder, profileInfo, isTrial, progressStart, progressEnd, mediaMap);
					totalExported++;
				}
				else
				{
					reader.skipValue();
				}
	
				currentConversationIndex++;
			}
	
			reader.endArray();
			
			Util.revealFile(outputFolder);
			inMainThread2(new Runnable() {
				
				@Override
				public void run() {
					myBrowser.setUrl(Util.getHTMLResURL("res/dig/done.html"));
				}
			}, new Composite[] { myBrowser });
			
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Exports each selected conversation path through FacebookMessages.exportToPDF one after
	 * another, updating the progress bar before each, then reveals the folder and shows the done
	 * page.
	 */
	private void doNewExport(File outputFolder, Map<String, Object> profileInfo, boolean isTrial, Map<String, String> mediaMap)
	{
		StringBuilder sb = new StringBuilder(500);
		
		LinkedList<String> conversationPaths = _newIGFBMConversationSelection.getConversationPaths();
		
		int totalConvos = conversationPaths.size();
		int i = 0;
		double progressPerConvo = 100.0 / totalConvos;
		
		for (String convoPath : conversationPaths)
		{
			// The name comes from the folder holding the conversation file: for
			// inbox/friend_1/message_1.json it is friend_1, giving friend_1.pdf and a
			// friend_1-attachments folder.
			String name = FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(convoPath));
			
			File outputFile = new File(outputFolder, name + ".pdf");
			File attachmentsFolder = new File(outputFolder, name + "-attachments");
			
			sb.append("$('#exportbar').css('width', '" + (i  * progressPerConvo) + "%');");
			sb.append("$('#exportinfo').text('Exporting ");
			sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(name)));
			sb.append("');");
			mainThreadBrowserExec(sb);
			sb.setLength(0);
			
			try
			{
				// The counter moves on only after a successful export, so progress is measured in
				// finished conversations.
				FacebookMessages.exportToPDF(convoPath, outputFile, attachmentsFolder, profileInfo, isTrial, i  * progressPerConvo, (i  + 1) * progressPerConvo, _exportOptions, this);
				i++;
			}
			catch (Exception e)
			{
				CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(e);
				
				// One error kind is treated as a blocked write and shows the permission dialog
				// instead of failing; every other error is rethrown.
				if(errorKind == CrashReporter.DTErrorKind.AVAST)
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
			public void run() {
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/done.html"));
			}
		}, new Composite[] { myBrowser });
	}

	
	
	/**
	 * Folder the export is read from; for zip imports it is the temporary unzip folder or a
	 * directory inside it.
	 */
	private File _workingInstaRoot = null;
	/**
	 * Folder that receives the output folder: the export root for folder imports, the zip's parent
	 * folder for zip imports.
	 */
	private File _exportTarget = null;
	
	/**
	 * Only one of these two selections exists at a time; populateConversationChoices disposes the
	 * other because both register the same JavaScript function name.
	 */
	private ConversationSelection _conversationSelection;
	private FacebookMessages.ConversationSelection _newIGFBMConversationSelection;
	
	/**
	 * Holds the options chosen on the customize page; reset each time that page is navigated to.
	 */
	private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = new ThirdPartyExportUtil.ExportOptionsSelection(myBrowser, "updateExportOption");
	
	/**
	 * Keys in the profile map; getOwnerName checks them in this order.
	 */
	public static final String DISPLAY_NAME = "display_name";
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";
	
	/**
	 * Runs when the conversation page loads. It first folds the identify page's choices into
	 * _profileInfo, then on a background thread reads the conversations, sorts them newest first
	 * and adds each to the page with addConversation.
	 */
	private void populateConversationChoices()
	{
		if(Main.DEBUG)
			System.out.println("populate" + _workingInstaRoot);
		if(idProfileFunc != null)
			idProfileFunc.recordSelection();

		Thread populateThread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					// No identity at all means the export could not be recognized, so the user is
					// sent to the download instructions with the folder path and the working root
					// is cleared.
					if (_profileInfo == null)
					{
						if(Main.DEBUG)
							System.out.println("Null _profileInfo");
						inMainThread2(new Runnable() {
							
							@Override
							public void run() {
								myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?profile=" + URLEncoder.encode(_workingInstaRoot.getAbsolutePath()));
							}
						}, new Composite[] { myBrowser });
						_workingInstaRoot = null;
						return;
					}

					ArrayList<FacebookMessages.SocialExportConversation> allConvos;
					
					File oldInstaMessagesJSON = new File(_workingInstaRoot, "messages.json");
					if(oldInstaMessagesJSON.exists())
					{
						// Selection objects are BrowserFunctions, so they are created and disposed
						// on the UI thread.
						inMainThread2(new Runnable() {
							
							@Override
							public void run() {
								if(_newIGFBMConversationSelection != null)
								{
									_newIGFBMConversationSelection.dispose();
									_newIGFBMConversationSelection = null;
								}
								
								if(_conversationSelection == null)
									_conversationSelection = new ConversationSelection(myBrowser, "addRemoveConversation");
								_conversationSelection.reset();
							}
						}, new Composite[] { myBrowser });
						
						allConvos = readOldConvosFromMessages(oldInstaMessagesJSON);
					}
					else
					{
						inMainThread2(new Runnable() {
							
							@Override
							public void run() {
								if(_conversationSelection != null)
								{
									_conversationSelection.dispose();
									_conversationSelection = null;
								}
								if(_newIGFBMConversationSelection == null)
									_newIGFBMConversationSelection = new FacebookMessages.ConversationSelection(myBrowser, "addRemoveConversation");
								_newIGFBMConversationSelection.reset();
							}
						}, new Composite[] { myBrowser });
						
						allConvos = readNewConvosFromRoot();
					}
					
					// An empty list still runs the rest, so the loading note is hidden.
					if (allConvos.size() == 0) 
					{
						mainThreadBrowserExec("$('#no_conversations').show();");
					}
					// Descending by latest message time; conversations with no dated message have
					// Long.MIN_VALUE and sort last.
					Collections.sort(allConvos, new Comparator<FacebookMessages.SocialExportConversation>()
					{
						@Override
						public int compare(FacebookMessages.SocialExportConversation o1,	FacebookMessages.SocialExportConversation o2)
						{
							long m1 = o1.getLatestMessageMillis();
							long m2 = o2.getLatestMessageMillis();
							if(m1 == m2)
								return 0;
							if(m1 < m2)
								return 1;
							return -1;
						}

						@Override
						public boolean equals(Object o)
						{
							return this.getClass().equals(o.getClass());
						}
					});
					
					StringBuilder sb = new StringBuilder();
					for(int i = 0; i < allConvos.size(); i++)
					{
						FacebookMessages.SocialExportConversation convo = allConvos.get(i);
						
						// Each call passes title, date range, message count, identifier and path,
						// each escaped for a single-quoted script string; one script runs per
						// conversation.
						sb.append("addConversation('");
						sb.append(StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
						sb.append("','");
						sb.append(StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
						sb.append("',"+ convo.getTotalMessages());
						sb.append(",'" + StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
						sb.append("','" + StringEscapeUtils.escapeEcmaScript(convo.getPath()));
						sb.append("');");
						mainThreadBrowserExec(sb);
						sb.setLength(0);
					}
					mainThreadBrowserExec("$('#loading_note').hide();");
				}
				catch (IOException ioe)
				{
					throw new RuntimeException(ioe);
				}
			}
		});
		
		populateThread.start();
	}
	
	/**
	 * Reads the whole messages.json array into IGJSONConversation objects numbered from zero in
	 * file order; those numbers are the selection positions doOldExport later matches. An empty
	 * array, or one whose first element is not an object, returns an empty list.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> readOldConvosFromMessages(File oldInstaMessagesFile) throws IOException
	{
		FileInputStream fis = org.apache.commons.io.FileUtils.openInputStream(oldInstaMessagesFile);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

		reader.beginArray();
		
		ArrayList<FacebookMessages.SocialExportConversation> retVal = new ArrayList<FacebookMessages.SocialExportConversation>();
		int i = 0;
		if(reader.peek() != JsonToken.BEGIN_OBJECT)
		{
			reader.close();
			fis.close();
			return retVal;
		}
		
		while (reader.hasNext())
		{
			IGJSONConversation aConvo = new IGJSONConversation(reader, i);
			retVal.add(aConvo);
			i++;
		}
		
		reader.endArray();
		
		reader.close();
		fis.close();
		
		return retVal;
	}
	
	/**
	 * Finds every file named message_1.json, ignoring case, anywhere below the working root and
	 * wraps each in FacebookMessages.FBJSONConversation, so each conversation folder contributes
	 * one entry. A root that is not a directory is reported with its path.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> readNewConvosFromRoot() throws IOException
	{
		IOFileFilter convoFileFilter = new WildcardFileFilter("message_1.json", IOCase.INSENSITIVE);
		Collection<File> allConvoFiles;
		
		try
		{
			allConvoFiles = FileUtils.listFiles(_workingInstaRoot, convoFileFilter, TrueFileFilter.INSTANCE);
		}
		catch(IllegalArgumentException notADirectory)
		{
			throw new RuntimeException("insta package not a directory " + _workingInstaRoot, notADirectory);
		}
		
		ArrayList<FacebookMessages.SocialExportConversation> allConvos = new ArrayList<FacebookMessages.SocialExportConversation>(allConvoFiles.size());
		for(File f : allConvoFiles)
		{
			FacebookMessages.FBJSONConversation convo = new FacebookMessages.FBJSONConversation(f);
			allConvos.add(convo);
		}
		return allConvos;
	}
	
	/**
	 * Reads a JSON array of strings into a sorted set, so duplicates collapse: ["b","a","b"] gives
	 * {a, b}.
	 */
	public static TreeSet<String> readStringArray(JsonReader reader) throws IOException
	{
		TreeSet<String> strings = new TreeSet<String>();
		reader.beginArray();
		while(reader.hasNext())
		{
			strings.add(reader.nextString());
		}
		reader.endArray();
		return strings;
	}
	
	/**
	 * Unlike readStringArray, keeps order and duplicates: ["b","a","b"] gives "b, a, b".
	 */
	public static String stringArrayToString(JsonReader reader) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		String delim = "";
		reader.beginArray();
		while(reader.hasNext())
		{
			sb.append(delim);
			sb.append(reader.nextString());
			delim = ", ";
		}
		reader.endArray();
		return sb.toString();
	}
	
	/**
	 * Joins the elements' string forms with delim between them; an empty collection gives an empty
	 * string.
	 */
	public static String join(Collection c, String delim)
	{
		StringBuilder sb = new StringBuilder(c.size() * 5);
		String separator = "";
		for(Object other : c)
		{
			sb.append(separator);
			sb.append(other);
			separator = delim;
		}
		return sb.toString();
	}
	
	/**
	 * Summary of one conversation in the older messages.json format, built in a single pass over
	 * its object: title from participants and senders, message count, and earliest and latest
	 * parsable dates.
	 */
	static class IGJSONConversation implements FacebookMessages.SocialExportConversation
	{
		private String _title = "Unknown";
		private int _index = 0;
		
		/**
		 * Start at the extremes so the first parsed date sets both; unchanged values mean no date
		 * parsed.
		 */
		private long earliestMillis = Long.MAX_VALUE;
		private long latestMillis = Long.MIN_VALUE;
		private long messagesCount = 0;

		/**
		 * The reader must be at the conversation object, and a participants key must come before
		 * conversation, since senders are added to that set.
		 */
		protected IGJSONConversation(JsonReader reader, int indexOfConvo) throws IOException
		{
			_index = indexOfConvo;
			TreeSet<String> participants = null;

			SimpleDateFormat dateFormatterIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			dateFormatterIn.setLenient(true);
			
			// A non-object element is reported with at most its first 20 characters.
			if(reader.peek() != JsonToken.BEGIN_OBJECT)
			{
				String itsAString = reader.nextString();
				if (itsAString.length() > 20)
					itsAString = itsAString.substring(0, 20);
				throw new IllegalStateException("JSON should have been begin object, " + itsAString);
			}
			
			reader.beginObject();
			while(reader.hasNext())
			{
				String convoKey = reader.nextName();
				if(convoKey.equals("participants"))
				{
					participants = readStringArray(reader);
				}
				else if (convoKey.equals("conversation"))
				{
					reader.beginArray();
					while(reader.hasNext())
					{
						// Every message object counts, whether or not its date parses.
						messagesCount++;
						reader.beginObject();
						while (reader.hasNext())
						{
							String messageKey = reader.nextName();
							if (messageKey.equals("sender"))
							{
								// A null sender adds Unknown to the title.
								String participant = nextStringOrNull(reader);
								if (participant != null)
									participants.add(participant);
								else
									participants.add("Unknown");
							}
							else if (messageKey.equals("created_at"))
							{
								String theDate = reader.nextString();
								try
								{
									// Only the first 19 characters, date and time to the second,
									// are kept and read as UTC: 2018-03-04T05:06:07.123+00:00
									// becomes 2018-03-04T05:06:07+00:00. Shorter strings and parse
									// failures are ignored without a message.
									int dotIndex = 19;
									if (dotIndex <= theDate.length())
									{
										String truncated = theDate.substring(0, dotIndex) + "+00:00";
										if(Main.DEBUG)
											System.out.println("Date of truncated " + truncated);
										Date d = dateFormatterIn.parse(truncated);
										System.out.println("Date of message " + d);
										long millis = d.getTime();
										if(millis < earliestMillis)
										{
											System.out.println("Now earliest");
											earliestMillis = millis;
										}
										if(millis > latestMillis)
										{
											latestMillis = millis;
											System.out.println("Now latest");
										}
									}
								}
								catch (Throwable e)
								{
								}
							}
							else
								reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			
			// The set is sorted, so the title lists names alphabetically.
			_title = join(participants, ", ");
		}
		
		//SocialExportConversation
		@Override
		public String getTitle()
		{
			return _title;
		}
		
		public int getIndex()
		{
			return _index;
		}
		
		@Override
		public String getPath()
		{
			// The path is the zero-based position in messages.json, which the page sends back to
			// ConversationSelection.
			return "" + getIndex();
		}
		
		@Override
		public String getIdentifier()
		{
			return "digconvo" + getIndex();
		}
		
		@Override
		public String getConvoRange()
		{
			// An empty conversation, or one without a parsable date, shows no range.
			if(messagesCount == 0 || earliestMillis == Long.MAX_VALUE)
				return "";

			
			DateFormat formatter = Util.getDateFormatDateOnlyShort();
			Date start = new Date(earliestMillis);
			Date end = new Date(latestMillis);
			String convoRange = formatter.format(start) + " - " + formatter.format(end);
			System.out.println(start + " "+ end + " " + convoRange);
			return convoRange;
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
			throw new RuntimeException("Implement me");
		}

		@Override
		public String toString()
		{
			return getTitle() + ": " + getConvoRange();
		}
		
	}
	
	/**
	 * JavaScript callback that keeps the list of selected messages.json positions as the user
	 * ticks conversations.
	 */
	public static class ConversationSelection extends BrowserFunction
	{
		public LinkedList<Integer> conversationIndicies = new LinkedList<Integer>();
		
		public ConversationSelection(Browser browser, String name)
		{
			super(browser, name);
		}

		public void reset()
		{
			conversationIndicies.clear();
		}
		
		/**
		 * Expects the position as a string and a Boolean; nulls are ignored. Ticking the same
		 * position twice adds it twice, and unticking removes one copy. Any error, such as a
		 * non-numeric position, is printed and the call still returns null.
		 */
		public Object function(Object[] arguments)
		{
			if(Main.DEBUG)
				System.out.println("CHANGE OPTION: " + arguments[0] + " = " + arguments[1]);
			//arguments[0] is the index of the conversation
			//arguments[1] is true/false depending on whether or not it's included
			
			try
			{
				String indexText = (String)arguments[0];
				Boolean enabled = (Boolean)arguments[1];
				
				if(indexText == null || enabled == null)
					return null;
				
				Integer path = Integer.valueOf(indexText);
				if(Main.DEBUG)
					System.out.println("SELECTION TOGGLE: " + path + ": " + enabled);

				if(enabled)
					conversationIndicies.add(path);
				else
					conversationIndicies.remove(path);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			return null;
		}

		public LinkedList<Integer> getConversationIndicies()
		{
			return conversationIndicies;
		}
	}

	//messages.json / old
	private Map<String, Object> determineConversationSender()
	{
		try
		{
			Map<String, Object> retVal = new TreeMap<String, Object>();
			java.io.FileInputStream fis;
			JsonReader reader;
			
			File profileFile = new File(_workingInstaRoot, "profile.json");
			if(!profileFile.exists())
				return null;
			
			fis = org.apache.commons.io.FileUtils.openInputStream(profileFile);
			reader = new JsonReader(new java.io.InputStreamReader(fis, Charset.forName("UTF-8")));
			
			String username = null;
			String displayName = null;
			String email = null;
			
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				if (name.equals("name"))
					displayName = reader.nextString();
				else if (name.equals("username"))
					username = reader.nextString();
				else if (name.equals("email"))
					email = reader.nextString();
				else
					reader.skipValue();
			}
			
			reader.endObject();
			reader.close();
			fis.close();
			
			if(displayName == null)
				retVal.put(DISPLAY_NAME, username);
			else
				retVal.put(DISPLAY_NAME, displayName);
			
			// full_name always mirrors the display name.
			retVal.put("full_name", retVal.get(DISPLAY_NAME));
			
			LinkedList<String> registrationIDs = new LinkedList<String>();
			if(username != null)
			{
				retVal.put(USERNAME, username);
				registrationIDs.add(username);
			}
			if(email != null)
			{
				retVal.put(EMAIL, email);
				registrationIDs.add(email);
			}
			
			retVal.put("IDENTITIY", registrationIDs);
			// "emails" and "IDENTITIY" start as the same list instance; recordSelection adds the
			// display name to a copy of "emails".
			retVal.put("emails", registrationIDs);
	
			if(Main.DEBUG)
			{
				for(Map.Entry<String, Object> entry : retVal.entrySet())
				{
					System.out.println("WHO AM I: (" + entry.getKey() + ") " + entry.getValue());
				}
			}
			
			if(username == null)
				throw new RuntimeException("Cannot determine conversation sender");
			return retVal;
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}
	
	//new format
	private Map<String, Object> determineConversationSender2021_02(File profileFileNew2021, File profileFileNew2022)
	{
		try
		{
			Map<String, Object> retVal = new TreeMap<String, Object>();
			java.io.FileInputStream fis;
			JsonReader reader;
			
			if(Main.DEBUG)
			{
				System.out.println(profileFileNew2021 + " exists? " + profileFileNew2021.exists());
				System.out.println(profileFileNew2022 + " exists? " + profileFileNew2022.exists());
			}
			
			File profileFileNew;
			
			if(profileFileNew2022.exists())
				profileFileNew = profileFileNew2022;
			else
			{
				if(profileFileNew2021.exists())
					profileFileNew = profileFileNew2021;
				else
					return null;
			}
			
			fis = org.apache.commons.io.FileUtils.openInputStream(profileFileNew);
			reader = new JsonReader(new java.io.InputStreamReader(fis, Charset.forName("UTF-8")));
			
			String username = null;
			String displayName = null;
			String email = null;
			
			LinkedList<String> DEBUGavailableKeys = new LinkedList<String>();
			
			reader.beginObject();
			while(reader.hasNext())
			{
				String rootName = reader.nextName();
				if(Main.DEBUG)
					System.out.println("rootName: " + rootName);
				if(rootName.equals("profile_user"))
				{
					reader.beginArray();
					while(reader.hasNext())
					{
						reader.beginObject();
						while(reader.hasNext())
						{
							String arrItemName = reader.nextName();
							if(Main.DEBUG)
								System.out.println("arrItemName: " + arrItemName);
							if(arrItemName.equals("string_map_data"))
							{
								reader.beginObject();
								while(reader.hasNext())
								{
									String mapKey = reader.nextName();
									if(Main.DEBUG)
										System.out.println("string_map_data: " + mapKey);
									
									// Keys are decoded before comparison so the non-ASCII labels
									// below can match.
									mapKey = ThirdPartyExportUtil.decodeFromUtf8(mapKey);
									
									if(Main.DEBUG)
										System.out.println("string_map_data (decoded): " + mapKey);
									
									DEBUGavailableKeys.add(mapKey);
									
									String mapKeyLower = mapKey.toLowerCase();
									// Email labels are checked before username labels, so a label
									// matching both counts as email.
									if(mapKeyLower.contains("email") ||
											mapKeyLower.contains("e-post") ||
											mapKeyLower.contains("e-mail") ||
											mapKey.equals("Sähköpostiosoite") ||
											mapKey.equals("Электронный адрес") ||
											mapKey.equals("อีเมล") ||
											mapKey.equals("Adresse courriel") ||
											mapKey.equals("邮箱") ||
											mapKey.equals("Adresa e-pote") ||
											mapKey.equals("Имейл") ||
											mapKey.equals("Електронна адреса") ||
											mapKey.equals("ईमेल")
											)
									{
										reader.beginObject();
										while(reader.hasNext())
										{
											String emailKey = reader.nextName();
											if(emailKey.equals("value"))
												email = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
											else
											{
												DEBUGavailableKeys.add(emailKey);
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									else if(mapKeyLower.contains("username") ||
											mapKey.equals("Kullanıcı adı") ||
											mapKey.equals("Nombre de usuario") ||
											mapKey.equals("Nom d’utilisateur") ||
											mapKeyLower.equals("benutzername") ||
											mapKey.equals("Käyttäjänimi") ||
											mapKey.equals("Имя пользователя") ||
											mapKey.equals("Anv\u00e4ndarnamn") ||
											mapKey.equals("ชื่อผู้ใช้") ||
											mapKeyLower.contains("d’utilisateur") ||
											mapKey.equals("Ұ") ||
											mapKeyLower.contains("nome utente") ||
											mapKey.equals("帐号") ||
											mapKey.equals("Benutzername") ||
											mapKey.equals("Korisničko ime") ||
											mapKey.equals("用戶名稱") ||
											mapKey.equals("Потребителско име") ||
											mapKey.equals("Ім'я користувача") ||
											mapKey.equals("사용자 이름") ||
											mapKey.equals("यूज़रनेम") ||
											mapKey.equals("Uživatelské jméno") ||
											mapKey.equals("Nome de utilizador")
											)
									{
										reader.beginObject();
										while(reader.hasNext())
										{
											String usernameKey = reader.nextName();
											DEBUGavailableKeys.add(usernameKey);
											if(usernameKey.equals("value"))
												username = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
											else
											{
												DEBUGavailableKeys.add(usernameKey);
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									else
										reader.skipValue();
								}
								reader.endObject();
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
			reader.close();
			fis.close();
			
			if(displayName != null)
			{
				retVal.put(DISPLAY_NAME, displayName);
				retVal.put("full_name", displayName);
			}
			
			LinkedList<String> registrationIDs = new LinkedList<String>();
			if(username != null)
			{
				retVal.put(USERNAME, username);
				registrationIDs.add(username);
			}
			if(email != null)
			{
				retVal.put(EMAIL, email);
				registrationIDs.add(email);
			}
			
			retVal.put("IDENTITIY", registrationIDs);
			retVal.put("emails", registrationIDs);
	
			if(Main.DEBUG)
			{
				for(Map.Entry<String, Object> entry : retVal.entrySet())
				{
					System.out.println("WHO AM I: (" + entry.getKey() + ") " + entry.getValue());
				}
			}
			
			// Fails with the list of labels seen when neither username nor email was found.
			if(registrationIDs.size() <= 0)
				throw new RuntimeException("Cannot determine conversation sender, available:" + stringJoin(",", DEBUGavailableKeys));
			return retVal;
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}

	
	
	/**
	 * Converts one conversation object from messages.json into an XML file and then a PDF in the
	 * export folder. The reader must be at the conversation object and ends just past it. Header
	 * options come first, then messages in groups, then totals and participants.
	 */
	private void exportInstaConvoToPDF(JsonReader reader, File exportFolder, Map<String, Object> profileInfo, boolean isTrial, double progressStart, double progressEnd, Map<String, String> mediaMap) throws IOException
	{
		TreeSet<String> participants = null;
		// The owner's username decides which messages are outgoing and is left out of the to line;
		// the profile must contain it.
		String myUsername = profileInfo.get(USERNAME).toString();
		
		// The XML goes to a temp file marked for deletion at exit and is also deleted after the
		// PDF step.
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlWriter.write("<dtm>");
		Splitter.PDFPaperSize currentSize = _exportOptions.getPDFPaperSize();
		currentSize.writeXMLForPaperSize(xmlWriter);
		xmlWriter.write("<pagenums/>"); //this line makes page numbers show
		xmlWriter.write("<msgfontsize>");
		xmlWriter.write("8pt");
		xmlWriter.write("</msgfontsize>");
		xmlWriter.write("<prog>");
		xmlWriter.write(Util.getProductName());
		xmlWriter.write("</prog>");
		if(_exportOptions.getShouldExportInkSave())
			xmlWriter.write("<colorsave/>");
		if (isTrial)
			xmlWriter.write("<isTrial></isTrial>"); //write before writing any <msg> tags
		// Without a date range the limits span every long value, so no message is filtered out.
		long dateStartMillis = Long.MIN_VALUE;
		long dateEndMillis = Long.MAX_VALUE;
		DateFormat formatter = Util.getDateFormatDateTimeShort();
		if(_exportOptions.getShouldUseDateRange())
		{
			dateStartMillis = _exportOptions.getDateStartMillis();
			dateEndMillis = _exportOptions.getDateEndMillis();
	
			xmlWriter.write("<daterange>");
			xmlWriter.write("<start>");
			xmlWriter.write(Util.quoteXMLText(formatter.format(dateStartMillis)));
			xmlWriter.write("</start>");
			xmlWriter.write("<end>");
			xmlWriter.write(Util.quoteXMLText(formatter.format(dateEndMillis)));
			xmlWriter.write("</end>");
			xmlWriter.write("</daterange>");
		}
		
		String ownerOFAAccountTitle = profileInfo.get(DISPLAY_NAME).toString(); 

		MutableInt totalAttachments = new MutableInt(0);
		
		int totalMessages = 0;
		
		StringBuilder sb = new StringBuilder();
		reader.beginObject();
		while(reader.hasNext())
		{
			String convoKey = reader.nextName();
			if(convoKey.equals("participants"))
			{
				participants = readStringArray(reader);
				sb.append("$('#exportbar').css('width', '" + progressStart + "%');");
				sb.append("$('#exportinfo').text('Exporting ");
				sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(join(participants, ", "))));
				sb.append("');");
				mainThreadBrowserExec(sb);
				sb.setLength(0);
			}
			else if (convoKey.equals("conversation"))
			{
				// The input formatter is created once per conversation and reused for every
				// message.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				dateFormatter.setLenient(true);
				DateFormat dateFormatterOut = Util.getDateFormatDateTimeShort();
				xmlWriter.write("<monthsplit>");
				reader.beginArray();
				while(reader.hasNext())
				{
					// In trial mode only the first three used messages are read and the rest
					// skipped; messages filtered out by date do not count toward the three.
					if(isTrial && totalMessages >= 3)
					{
						reader.skipValue();
						continue;
					}
					
					boolean messageWasUsed = readInstaMessageToXML(reader, xmlWriter, myUsername, participants, dateFormatter, dateFormatterOut, dateStartMillis, dateEndMillis, mediaMap);
					if (messageWasUsed)
						totalMessages++;
					// Messages are grouped in blocks of 500 used messages by closing and reopening
					// monthsplit after the 500th, 1000th and so on.
					if(messageWasUsed && totalMessages % 500 == 0)
					{
						xmlWriter.write("</monthsplit>");
						xmlWriter.write("<monthsplit>");
					}
				}
				reader.endArray();
				
				// The trial notice is appended after the messages, even when fewer than three
				// exist.
				if (isTrial)
				{
					xmlWriter.write("<message><dcevent>");
					xmlWriter.write(Util.quoteXMLText("The trial version of " + Util.getProductName() + " only shows the first three messages of your conversation. Please register your license code to export all of the messages."));
					xmlWriter.write("</dcevent></message>");
				}
				
				xmlWriter.write("</monthsplit>");
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		
		xmlWriter.write("<totalmsg>");
		xmlWriter.write(Util.quoteXMLText("" +totalMessages));
		xmlWriter.write("</totalmsg>");
		
		xmlWriter.write("<totalimg>");
		xmlWriter.write(Util.quoteXMLText("" +totalAttachments.longValue()));
		xmlWriter.write("</totalimg>");	
		
		xmlWriter.write("<participants>");
		xmlWriter.write("<from>");
		xmlWriter.write(Util.quoteXMLText(myUsername));
		xmlWriter.write("</from>");

		xmlWriter.write("<to>");
		sb = new StringBuilder(participants.size() * 20);
		String separator = "";
		StringBuilder filenameBuilder = new StringBuilder(participants.size() * 20);
		// The file name joins every sanitized participant, the owner included, with no separator;
		// the to line leaves the owner out.
		for(String other : participants)
		{
			filenameBuilder.append(Splitter.sanitizeForFileName(other));
			if(other.equals(myUsername))
				continue;
			sb.append(separator);
			sb.append(other);
			separator = ", ";
		}
		xmlWriter.write(Util.quoteXMLText(sb.toString()));
		xmlWriter.write("</to>");
		xmlWriter.write("</participants>");

		// Construct file
		String exportName = filenameBuilder.toString();
		// Names are cut to 250 characters, and a clash adds a number: x.pdf, then x1.pdf, x2.pdf.
		if(exportName.length() > 250)
			exportName = exportName.substring(0, 250);
		
		File exportFile = new java.io.File(exportFolder, exportName + ".pdf");
		
		int dupNum = 1;
		while (exportFile.exists())
		{
			exportFile = new java.io.File(exportFolder, exportName + dupNum + ".pdf");
			dupNum++;
		}
		
		xmlWriter.write("</dtm>");
		xmlWriter.close();
		
		mainThreadBrowserExec("$('#oginfo').text('Creating PDF...');"); //to be clearer about this phase of the operation
		// No PDF is made when no message survived the filters, but the temporary XML is deleted
		// either way.
		if(totalMessages > 0)
			Splitter.turnXSLtoPDF(outXMLFile, exportFile);
		
		outXMLFile.delete();
	}
	
	private static boolean _dateParseErrorReported = false;
	
	//Returns true if this was a member of conversation to export
	private boolean readInstaMessageToXML(JsonReader reader, Writer xmlWriter, String username, TreeSet<String> participants, DateFormat dateFormatterIn, DateFormat dateFormatterOut, long dateStartMillis, long dateEndMillis, Map<String, String> mediaMap) throws IOException
	{
		reader.beginObject();
		
		StringBuilder outputPurgatory = new StringBuilder(2000);
		
		outputPurgatory.append("<message>");
		
		boolean shouldUseThisMessage = true;
		
		StringBuilder messageContentSB = new StringBuilder();
		boolean isOutgoing = false;
		
		String mediaDateKey = null;
		
		while(reader.hasNext())
		{
			// Once the message is excluded, the rest of its object is consumed without being used.
			if(!shouldUseThisMessage) //still need to loop/consume items
			{
				reader.skipValue();
				continue;
			}
			String name = reader.nextName();
			if (name.equals("sender"))
			{
				String sender = nextStringOrNull(reader);
				if (sender == null)
				{
					sender = "Unknown";
					outputPurgatory.append("<incoming/>");
				}
				else if (sender.equals(username))
				{
					outputPurgatory.append("<outgoing/>");
					isOutgoing = true;
				}
				else
					outputPurgatory.append("<incoming/>");
				
				outputPurgatory.append("<msglabel>");
				outputPurgatory.append("<senderlabel>");
				outputPurgatory.append(Util.quoteXMLText(sender));
				outputPurgatory.append("</senderlabel>");
				outputPurgatory.append("</msglabel>");
				// Senders join the shared participants set, so the to line and file name include
				// anyone who sent a message.
				participants.add(sender);
			}
			else if (name.equals("created_at"))
			{
				String theDate = reader.nextString();
				mediaDateKey = theDate;
				System.out.println("mediaDateKey set to " + mediaDateKey);
				
				String formattedDate = theDate;
				// Every date is parsed; _dateParseErrorReported (static) only limits the crash
				// reports to one per run.
				{
					try
					{
						int dotIndex = 19;
						if(dotIndex <= theDate.length())
						{
							String truncated = theDate.substring(0, dotIndex) + "+00:00";
							Date d = dateFormatterIn.parse(truncated);
							formattedDate = dateFormatterOut.format(d);
							long milliseconds = d.getTime();
							// A date that did not parse leaves the message in, since only a parsed
							// date can exclude one.
							if (milliseconds < dateStartMillis || milliseconds > dateEndMillis)
								shouldUseThisMessage = false;
						}
						else if(!_dateParseErrorReported)
						{
							_dateParseErrorReported = true;
							Util.postCrashReport(new Exception("Unexpected date format IG: " + theDate), true);
						}
					}
					catch (Throwable pe)
					{
						if(!_dateParseErrorReported)
						{
							_dateParseErrorReported = true;
							Util.postCrashReport(new Exception(theDate, pe), true);
						}
					}
				}
				
				// An unparsed date is shown as it came, and the raw string is kept alongside.
				outputPurgatory.append("<datetime>");
				outputPurgatory.append(Util.quoteXMLText(formattedDate));
				outputPurgatory.append("</datetime>");

				outputPurgatory.append("<rawdate>");
				outputPurgatory.append(Util.quoteXMLText(theDate));
				outputPurgatory.append("</rawdate>");

				outputPurgatory.append("<contents>");
			}
			else if(name.equals("text") || name.equals("story_share") || name.equals("heart") || name.equals("action"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, null, false);
			}
			else if(name.equals("link"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Link", true);
			}
			else if(name.equals("media_share_caption"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Caption", false);
			}
			else if (name.equals("voice_media"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Voice Media", false);
			}
			else if (name.equals("media_owner"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content From", false);
			}
			else if(name.equals("profile_share_username"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared User Profile", false);
			}
			else if(name.equals("profile_share_name"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared User Name", false);
			}
			else if(name.equals("media_share_url"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content", true);
			}
			else if (name.equals("media"))
			{
				boolean usedLocal = false;
				// Local media is used only for outgoing messages whose created_at string exactly
				// equals a taken_at key in media.json, so sender must come before media in the
				// object.
				if (isOutgoing && mediaDateKey != null && mediaMap != null) //local copies are looked up by the message date
				{
					String localPath = mediaMap.get(mediaDateKey);
					if(localPath != null)
					{
						File original = new File(_workingInstaRoot, localPath);
						if(original.exists())
						{
							String type = MBDB.Record.detectMimeTypeWithFile(original);
							String attachmentTitle = "Attachment with type " + type;
							if(type != null)
							{
								File toUse = getThumbnailFile(original, type);
								if(toUse != null)
								{
									URI uri = toUse.toPath().toUri();
									writeImageUrl(uri.toString(), outputPurgatory, attachmentTitle);
									usedLocal = true;
									reader.skipValue(); //'uri':
								}
							}
						}
					}
				}
				// Without a usable local copy the value is treated as a link, shown as an image
				// when the getShouldGetOGImages option is on.
				if(!usedLocal)
					IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content", true);
			}
			else if(name.equals("animated_media_images"))
			{
				// Only fixed_width_still.url inside animated_media_images is used.
				reader.beginObject();
				while(reader.hasNext())
				{
					String amiName = reader.nextName();
					if(amiName.equals("fixed_width_still"))
					{
						reader.beginObject();
						while (reader.hasNext())
						{
							String fhsName = reader.nextName();
							if (fhsName.equals("url"))
							{
								IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared GIF", true);
							}
							else
								reader.skipValue();
						}
						reader.endObject();
					}
					else
						reader.skipValue();
				}
				reader.endObject();
			}
			else
			{
				System.out.println("SKIPPING: " + name);
				reader.skipValue();
			}
		}

		reader.endObject();
		
		if(!shouldUseThisMessage)
			return false;
		
		xmlWriter.write(outputPurgatory.toString());
		outputPurgatory = null;
		
		// Text pieces gathered from all fields go into one msgtxt element, escaped once.
		if(messageContentSB.length() > 0)
		{
			xmlWriter.write("<msgtxt>");
			xmlWriter.write(Util.quoteXMLText(messageContentSB.toString()));
			xmlWriter.write("</msgtxt>");
		}
		xmlWriter.write("</contents>");
		xmlWriter.write("</message>");
		
		return true;
	}

	/**
	 * Same as join, but calls toString itself, so a null element throws.
	 */
	private String stringJoin(String separatorString, Iterable iterable)
	{
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for(Object o : iterable)
		{
			sb.append(separator);
			sb.append(o.toString());
			separator = separatorString;
		}
		return sb.toString();
	}

	//TODO: move BrowserUI
	private static boolean isOldMessagesFile(File selectedFile)
	{
		return selectedFile.getName().equals("messages.json");
	}

	//checks for presence of a profile file, likes.json or a messages inbox subfolder
	private static boolean validateIsExportFolderRoot(File tempDirFile)
	{
		File profileFile = new File(tempDirFile, "profile.json");
		File likesFile = new File(tempDirFile, "likes.json");
		File messages = new File(tempDirFile, "messages");
		File inbox = new File(messages, "inbox");
		File requests = new File(messages, "message_requests");
		File crossApp = new File(messages, "cross-app-inbox");
		
		File newProfile = new File(new File(tempDirFile, "account_information"), "personal_information.json");
		File newProfile09_2022 = new File(new File(tempDirFile, "personal_information"), "personal_information.json");
		if(Main.DEBUG)
		{
			System.out.println("inbox.exists()" + inbox.exists());
			System.out.println("requests.exists()" + requests.exists());
			System.out.println("profileFile.exists()" + profileFile.exists());
			System.out.println("newProfile.exists()" + newProfile.exists());
			System.out.println("likesFile.exists()" + likesFile.exists());
			System.out.println("crossApp.exists()" + crossApp.exists());
			System.out.println("newProfile09_2022.exists()" + newProfile09_2022.exists());
		}
		return newProfile09_2022.exists() || newProfile.exists() || inbox.exists() || requests.exists() || profileFile.exists() || likesFile.exists() || crossApp.exists();
	}
	
	/**
	 * Created on the first identify page load and kept for later loads.
	 */
	IdentifyProfileFunction idProfileFunc = null;
	/**
	 * JavaScript callback through which the identify page reports the chosen owner name and
	 * registration name; the values wait here until recordSelection merges them into _profileInfo.
	 */
	public class IdentifyProfileFunction extends BrowserFunction
	{
		private String _ownerName, _registrationName;
		
		public IdentifyProfileFunction(Browser browser)
		{
			super(browser, "identifyProfile");
		}
		
		public Object function(Object[] arguments)
		{
			if(Main.DEBUG)
				System.out.println("IdentifyProfileFunction ownerName: " + arguments[0]);
			if(Main.DEBUG)
				System.out.println("IdentifyProfileFunction registrationName: " + arguments[1]);
			_ownerName = (String)arguments[0];
			_registrationName = (String)arguments[1];
			return null;
		}
		
		/**
		 * Merges the last reported names into _profileInfo, creating it with empty lists when
		 * absent. The display name is set only if none exists, the registration name is added to
		 * IDENTITIY once, and both stored names are cleared afterwards so a second call adds
		 * nothing. Errors are reported and swallowed.
		 */
		public void recordSelection()
		{
			try
			{
				
			String ownerName = _ownerName;
			String registrationName = _registrationName;

			if(Main.DEBUG)
			{
				System.out.println("recordSelection ownerName: " + ownerName);
				System.out.println("recordSelection registrationName: " + registrationName);
			}
			List<String> registrationIDs;
			List<String> emails;
			
			if(_profileInfo == null)
			{
				_profileInfo = new TreeMap<String, Object>();
				registrationIDs = new LinkedList<String>();
				emails = new LinkedList<String>();
				_profileInfo.put("IDENTITIY", registrationIDs);
				_profileInfo.put("emails", emails);
			}
			else
			{
				registrationIDs = (List<String>)_profileInfo.get("IDENTITIY");
				emails = (List<String>)_profileInfo.get("emails");
			}
			
			if(ownerName != null && _profileInfo.get("display_name") == null)
			{
				_profileInfo.put("display_name", ownerName);
				_profileInfo.put("full_name", ownerName);
			}
			
			if(registrationName != null && !registrationIDs.contains(registrationName))
				registrationIDs.add(registrationName);
	
			// "emails" may be the same list as "IDENTITIY", so the display name goes into a copy
			// and never becomes a licence identity.
			if(ownerName != null && !emails.contains(ownerName))
			{
				emails = new LinkedList<String>(emails);
				emails.add(ownerName);
				_profileInfo.put("emails", emails);
			}
			
			if(Main.DEBUG)
			{
				System.out.println("recordSelection");
				for(String key : _profileInfo.keySet())
				{
					System.out.print(key);
					System.out.print(": ");
					Object o = _profileInfo.get(key);
					if(o instanceof List)
					{
						List list = (List)o;
						for(Object item: list)
						{
							System.out.print(item);
							System.out.print(", ");
						}
					}
					else
						System.out.print(o);
					System.out.print("\n");
				}	
			}

			_ownerName = null;
			_registrationName = null;
			}
			catch(Throwable t)
			{
				Util.postCrashReport(t, true);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Extra thumbnail logging needs both this and Main.DEBUG.
	 */
	private static final boolean EXCESSIVE_THUMBNAIL_DEBUG = false;
	
	//guess a username from the folder name, then tally participant names from the conversation files
	private void readParticipantsFromRoot() throws IOException
	{

		if(Main.DEBUG)
			System.out.println("readParticipantsFromRoot " + _workingInstaRoot);
		
		//determine possibly username from folder
		String possibleUsername = null;
		try
		{
			String foldername = _workingInstaRoot.getName();
			if(Main.DEBUG)
				System.out.println("folder name is: " + foldername);
			// Matches a leading run of letters, digits, dots and underscores followed by an
			// underscore and eight digits; for someuser_12345678 the group is someuser. The group
			// is greedy, so a_b_12345678 gives a_b.
			Pattern pattern = Pattern.compile("\\A([\\p{Alpha}\\p{Digit}\\._]*)_\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}");
			Matcher matcher = pattern.matcher(foldername);
			if(matcher.find())
			{
				if(Main.DEBUG)
					System.out.println("Username from folder is: " + matcher.group(1));
				possibleUsername = matcher.group(1);
			}
			else
			{
				if(Main.DEBUG)
					System.out.println("not helpful");
			}
		}
		catch(Throwable t)
		{
			if(Main.DEBUG)
				t.printStackTrace();
			possibleUsername = null;
		}
		
		if(Main.DEBUG)
			System.out.println("Scan for participants");
		
		Iterator<File> allConvoFiles;
		// Every message_N.json part is read and tallies are per file, so a conversation split over
		// two files counts its participants twice.
		IOFileFilter convoFileFilter = new WildcardFileFilter("message_*.json", IOCase.INSENSITIVE);
		
		try
		{
			if(Main.DEBUG)
				System.out.println("iterate");
			allConvoFiles = FileUtils.iterateFiles(_workingInstaRoot, convoFileFilter, TrueFileFilter.INSTANCE);
			if(Main.DEBUG)
				System.out.println("post iterate");
		}
		catch(IllegalArgumentException notADirectory)
		{
			if(Main.DEBUG)
				notADirectory.printStackTrace();
			throw new RuntimeException("insta package not a directory " + _workingInstaRoot, notADirectory);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return;
		}

		if(Main.DEBUG)
			System.out.println("AFTER Scan for participants");

		TreeMap<String, MutableInt> participantTallies = new TreeMap<String, MutableInt>();
		
		File f;
		
		if(Main.DEBUG)
			System.out.println("START Looking through conversation files for display names.");
		while(allConvoFiles.hasNext())
		{
			f = allConvoFiles.next();
			if(Main.DEBUG)
			{
				if(!f.exists())
					System.out.println("determining profile in convo files" + f + " does not exist!");
			}
			java.io.FileInputStream fis = org.apache.commons.io.FileUtils.openInputStream(f);
			JsonReader reader = new JsonReader(new java.io.InputStreamReader(fis, Charset.forName("UTF-8")));

			Set<String> alreadyInThisConvo = new TreeSet<String>();

			reader.beginObject();
			while(reader.hasNext())
			{
				String name = reader.nextName();
				if(name.equals("participants"))
				{
					reader.beginArray();
					while(reader.hasNext())
					{
						reader.beginObject();
						while(reader.hasNext())
						{
							String pName = reader.nextName();
							if(pName.equals("name"))
							{
								String participant = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
								if(!alreadyInThisConvo.contains(participant))
								{
									alreadyInThisConvo.add(participant);
									MutableInt countForParticipant = participantTallies.get(participant);
									if(countForParticipant == null)
									{
										countForParticipant = new MutableInt(0);
										participantTallies.put(participant, countForParticipant);
									}
									countForParticipant.increment();
								}
							}
							else
								reader.skipValue();
						}
						reader.endObject();
					}
						
					reader.endArray();
				}
				else
				{
					//skip
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
			
		}
		if(Main.DEBUG)
			System.out.println("FINISH Looking through conversation files for display names. Found " + participantTallies.size());
			
		LinkedList<Map.Entry<String, MutableInt>> list = new LinkedList<Map.Entry<String, MutableInt>>(participantTallies.entrySet());
		// Highest count first; the sort is stable, so equal counts keep the TreeMap's alphabetical
		// order.
		Collections.sort(list, new Comparator<Map.Entry<String, MutableInt>>()
		{
			public int compare(Map.Entry<String, MutableInt> o1, Map.Entry<String, MutableInt> o2)
			{
				return o2.getValue().compareTo(o1.getValue());
			}
		});
			
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, MutableInt> person : list)
		{
			String theName = person.getKey();
			String registrationName;
			// A name taken from the folder is used as the registration name for every participant;
			// otherwise each name minus its whitespace is used.
			if(possibleUsername == null)
				registrationName = theName.replaceAll("\\s+","");
			else
				registrationName = possibleUsername;
			sb.append("addParticipant('");
			sb.append(StringEscapeUtils.escapeEcmaScript(theName));
			sb.append("','");
			sb.append(StringEscapeUtils.escapeEcmaScript(registrationName));
			sb.append("');");
			mainThreadBrowserExec(sb);
			sb.setLength(0);
		}
		mainThreadBrowserExec("$('#loading_note').hide();");
	}

	/**
	 * Runs when the identify page loads. On a background thread it rebuilds _profileInfo from the
	 * old or new profile file; an old-format profile alone goes straight to the conversation page,
	 * while a newer profile or none leads to readParticipantsFromRoot listing candidates for the
	 * user to pick.
	 */
	private void constructProfileInfo()
	{
		if(Main.DEBUG)
			System.out.println("constructProfile" + _workingInstaRoot);
		
		if(idProfileFunc == null)
			idProfileFunc = new IdentifyProfileFunction(myBrowser);

		Thread identifyThread = new Thread(new Runnable() {

			
			@Override
			public void run()
			{
				if(Main.DEBUG)
					System.out.println("identifyThread" + _workingInstaRoot);
				_profileInfo = null;
				
				File profileFile = new File(_workingInstaRoot, "profile.json");
				if(profileFile.exists())
					_profileInfo = determineConversationSender();
				
				//check new location
				boolean needsReadParticipants = false;
				File profileFile2021_02 = new File(_workingInstaRoot, "account_information" + File.separator + "personal_information.json");
				File profileFile2022_09 = new File(_workingInstaRoot, "personal_information" + File.separator + "personal_information.json");
				
				if(profileFile2021_02.exists() || profileFile2022_09.exists())
				{
					// This replaces any result read from profile.json above.
					_profileInfo = determineConversationSender2021_02(profileFile2021_02, profileFile2022_09);
					needsReadParticipants = true;
				}
				
				// With a newer profile the user still confirms identity from the participant list,
				// even though a profile was read.
				if(_profileInfo != null && !needsReadParticipants)
				{
					inMainThread2(new Runnable() {

						@Override
						public void run() {
							myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
						}
					}, new Composite[] { myBrowser });
				}
				else
				{
					try
					{
						readParticipantsFromRoot();
					}
					catch (Throwable t)
					{
						throw new RuntimeException(t);
					}
				}
			}
		});
		
		identifyThread.start();
	}
	
	/**
	 * Turns whatever the user picked into a working root and export target and sends the browser
	 * to the next page. A recognized file name points at its folder directly, other JSON files
	 * walk up to find the export root, zip files are unzipped on a background thread, and anything
	 * else shows the not-found instructions.
	 */
	private void fuzzyHandleImportFile(final String selectedPath, final String[] maybeMoreFiles)
	{
		if (selectedPath == null)
		{
			_workingInstaRoot = null;
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html"));
			return;
		}
		
		File selectedFile = new java.io.File(selectedPath);
		if(selectedFile == null)
		{
			_workingInstaRoot = null;
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			return;
		}
		
		// Taken when the name is none of messages.json, profile.json and likes.json, or when the
		// file does not exist.
		if (!isOldMessagesFile(selectedFile) && !selectedFile.getName().equals("profile.json") && !selectedFile.getName().equals("likes.json") || !selectedFile.exists())
		{
			if(selectedFile.getName().startsWith("message_") || selectedFile.getName().endsWith(".json"))
			{
				File parentFile = selectedFile.getParentFile();
				//Walk towards root until reaching something that could be a valid path.
				for(int i = 0; i < 5 && parentFile != null; i++)
				{
					if(validateIsExportFolderRoot(parentFile))
					{
						_exportTarget = parentFile;
						_workingInstaRoot = parentFile;

						// The saved location is the folder above the found root, so the next
						// dialog opens beside it.
						Preferences.setPreferenceItem("saveLocation", FilenameUtils.getFullPath(_exportTarget.getAbsolutePath()));
						File oldMessagesJSON = new File(_workingInstaRoot, "messages.json");
						if(oldMessagesJSON.exists())
						{
							_profileInfo = determineConversationSender();
							myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
						}
						else
						{
							myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
						}
						return;
					}
					parentFile = parentFile.getParentFile();
				}
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			}
			
			if(StringUtils.equalsIgnoreCase("zip", FilenameUtils.getExtension(selectedFile.getName())))
			{
				final String selectedZipName = selectedFile.getName();
				
				Thread unzipThread = new Thread(new Runnable() {
					
					@Override
					public void run()
					{
						try
						{
							final Composite[] browserCheck = new Composite[] { myBrowser };
							inMainThread2(new Runnable() {
								
								@Override
								public void run()
								{
									mainThreadBrowserExec("showUnzipping();");
								}
							}, browserCheck);
							
							// The zip paths come from FacebookMessages.fuzzyGetMultiZipInputs
							// given the picked file and all dialog names; if any contains an .html
							// entry, the HTML-format instructions are shown and nothing is
							// unzipped.
							TreeSet<String> zipPaths = FacebookMessages.fuzzyGetMultiZipInputs(selectedPath, maybeMoreFiles);
							for(final String aZipPath : zipPaths)
							{
								if(UnzipUtility.zipContainsExtension(aZipPath, ".html"))
								{
									inMainThread2(new Runnable() {
										
										@Override
										public void run() {
											myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?htmlexport=" + URLEncoder.encode(aZipPath));
										}
									}, browserCheck);
									return;
								}
							}
							
							// Every zip is unpacked into the same temporary folder, which is
							// scheduled for deletion at exit.
							Path tempDirWithPrefix = Files.createTempDirectory(selectedZipName);
							File tempDirFile = tempDirWithPrefix.toFile();
							for(String aZipPath : zipPaths)
							{
								if(Main.DEBUG)
									System.out.println("LOOP Starting unzip of " + aZipPath + " to " + tempDirFile);								
								UnzipUtility.unzip(aZipPath, tempDirFile, true);
							}
							FileUtils.forceDeleteOnExit(tempDirFile);
							if(Main.DEBUG)
								System.out.println("Done unzip of " + selectedFile + " to " + tempDirFile);
							Preferences.setPreferenceItem("saveLocation", FilenameUtils.getFullPath(selectedFile.getParentFile().getAbsolutePath()));
							
							File macPoop = new File(tempDirFile, "__MACOSX");
							// When a __MACOSX folder is present and the unzip folder is not itself
							// the export root, the first other directory becomes the root; the
							// artifact folder itself is never chosen.
							if(macPoop.exists() && !validateIsExportFolderRoot(tempDirFile))
							{
								File[] poopFiles = tempDirFile.listFiles();
								for(File f: poopFiles)
								{
									if(f.isDirectory() && !f.equals(macPoop))
									{
										tempDirFile = f;
										break;
									}
									if(Main.DEBUG)
										System.out.println("skipping macOS zip artifact " + f);
								} //for f
								System.out.println("Done processing macOS zip artifacts, folder is now " + tempDirFile);
							} //end if there is MACOSX poop
							
							// messages.json marks the old format, which needs no identify step;
							// otherwise the folder must pass validateIsExportFolderRoot.
							File messagesFile = new File(tempDirFile, "messages.json");
							if(!messagesFile.exists())
							{
								
								if(validateIsExportFolderRoot(tempDirFile))
								{
									if(Main.DEBUG)
										System.out.println("Root is " + tempDirFile);
									_workingInstaRoot = tempDirFile;
									_exportTarget = selectedFile.getParentFile();
									
									inMainThread2(new Runnable() {
										
										@Override
										public void run() {
											myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
										}
									}, browserCheck);
									return;
								}
								
								if(Main.DEBUG)
									System.out.println(tempDirFile.getName() + " not an export");
								
								inMainThread2(new Runnable() {
									
									@Override
									public void run() {
										myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?profile=" + URLEncoder.encode(selectedPath));
									}
								}, browserCheck);
								return;
							} //end if no messages.json file - try folder search
							// Old format: the profile is read here, on the unzip thread, before
							// the conversation page opens.
							_workingInstaRoot = tempDirFile;
							_exportTarget = selectedFile.getParentFile();
							_profileInfo = determineConversationSender();
							inMainThread2(new Runnable() {
								
								@Override
								public void run() {
									myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
								}
							}, browserCheck);
						} //end try
						catch (IOException ioe)
						{
							throw new RuntimeException(ioe);
						}
						
					} //end run
				});
				
				unzipThread.start();
				return;
			}
			
			//Show error prompt
			_workingInstaRoot = null;
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			return;
		}
		
		// A directly picked profile or messages file makes its folder both the working root and
		// the export target.
		_workingInstaRoot = selectedFile.getParentFile();
		Preferences.setPreferenceItem("saveLocation", FilenameUtils.getFullPath(_workingInstaRoot.getAbsolutePath()));
		_exportTarget = _workingInstaRoot;

		//see if it's the old format
		File oldMessagesJSON = new File(_workingInstaRoot, "messages.json");
		if(oldMessagesJSON.exists())
		{
			_profileInfo = determineConversationSender();
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
		}
		else
		{
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
		}
	}

	/**
	 * Consumes a JSON null and returns null; any other value is read with nextString.
	 */
	private static String nextStringOrNull(JsonReader reader) throws IOException
	{
		JsonToken peek = reader.peek();
		if (peek.equals(JsonToken.NULL))
		{
			reader.nextNull();
			return null;
		}
		return reader.nextString();
	}
	
	/**
	 * Reads one string field of a message. With checkForImage, a value starting with http becomes
	 * an image preview plus link when the getShouldGetOGImages option is on and its path ends like
	 * an image, or else a labelled link. Other values join the message text, separated by a blank
	 * line and prefixed with any label: text hi then caption c gives hi, a blank line, Caption: c.
	 * JSON null adds nothing.
	 */
	private void IGDMReadAppendMaybeStringURL(JsonReader reader, StringBuilder msgTextSB, StringBuilder wholeXMLSB, String optLabel, boolean checkForImage) throws IOException
	{
		JsonToken peek = reader.peek();
		if (peek.equals(JsonToken.NULL))
		{
			reader.nextNull();
			return;
		}
		
		String txt = reader.nextString();
		if(checkForImage && txt.startsWith("http"))
		{
			// The query string is dropped before checking the extension, so photo.jpg?x=1 still
			// counts as an image.
			int paramsIndex = txt.indexOf("?");
			String filenameToCheck = paramsIndex >= 0 ? txt.substring(0, paramsIndex) : txt;
			
			if(_exportOptions.getShouldGetOGImages() && Util.isImage(filenameToCheck))
			{
				writeTextUrl(txt, wholeXMLSB, "Image attachment link", false);
				writeImageUrl(txt, wholeXMLSB, null);
				return;
			}
			
			if(optLabel == null)
				optLabel = "Click here to view content.";
			writeTextUrl(txt, wholeXMLSB, optLabel, _exportOptions.getShouldGetOGImages());
			return;
		}
		
		if(msgTextSB.length() > 0)
			msgTextSB.append("\n\n");
		if(optLabel != null)
		{
			msgTextSB.append(optLabel);
			msgTextSB.append(": ");
		}
		msgTextSB.append(txt);
	}

	
	//URLs, images, and GIF's.
	public static void writeImageUrl(String _urlToQuote, StringBuilder wholeXMLSB, String optTitle) throws IOException
	{		
		_urlToQuote = _urlToQuote.replaceFirst("media[0-9]*.giphy.com", "i.giphy.com");
		
		int paramsIndex = _urlToQuote.indexOf("?");
		String filenameToCheck = paramsIndex >= 0 ? _urlToQuote.substring(0, paramsIndex) : _urlToQuote;
		
		String extension = FilenameUtils.getExtension(filenameToCheck);
		if(filenameToCheck.contains("cdninstagram.com")) //fall back to a text link if the image can't be loaded
		{
			try
			{
				File thumbnail = File.createTempFile("delete_me", ".jpg");
				thumbnail.deleteOnExit();
				BufferedImage temp = ImageIO.read(new URL(_urlToQuote));
				if(temp == null)
					throw new Exception("do text link");
				ImageIO.write(temp, "jpg", thumbnail);
			}
			catch (Throwable t)
			{
				if(optTitle != null)
					writeTextUrl(_urlToQuote, wholeXMLSB, optTitle, false);
				return;
			}
		}
		else if (extension.equalsIgnoreCase("gif"))
		{
			try
			{
				File gifTemp = File.createTempFile("delete_me", ".png");
				gifTemp.deleteOnExit();
				ImageIO.write(ImageIO.read(new URL(_urlToQuote)), "png", gifTemp);
				URI uri = gifTemp.toPath().toUri();
				if(Main.DEBUG)
					System.out.println("Gif attachment " + uri);
				_urlToQuote = uri.toString();
			} catch(Throwable e){
			//can try for fallback 
			}
			
		}
		
		wholeXMLSB.append("<atchpreview><thumbpath>");
		wholeXMLSB.append(Util.quoteXMLText(_urlToQuote));
		wholeXMLSB.append("</thumbpath>");
		
		wholeXMLSB.append("<highres/>");
		
		if(optTitle != null)
		{
			wholeXMLSB.append("<atchtitle>");
			wholeXMLSB.append(Util.quoteXMLText(optTitle));
			wholeXMLSB.append("</atchtitle>");
		}

		wholeXMLSB.append("</atchpreview>");
	}
		
	/**
	 * Adds an atchlink element with title and destination, after the tags from
	 * ThirdPartyExportUtil.processOGTags when fetchOG is set.
	 */
	private static void writeTextUrl(String urlToQuote, StringBuilder wholeXMLSB, String anchorText, boolean fetchOG) throws IOException
	{
		if(fetchOG) 
			ThirdPartyExportUtil.processOGTags(wholeXMLSB, urlToQuote);
		
		wholeXMLSB.append("<atchlink><atchtitle>");
		wholeXMLSB.append(Util.quoteXMLText(anchorText));
		wholeXMLSB.append("</atchtitle>");
		wholeXMLSB.append("<desturl>");
		wholeXMLSB.append(Util.quoteXMLText(urlToQuote));
		wholeXMLSB.append("</desturl>");

		wholeXMLSB.append("</atchlink>");
	}

	/**
	 * Builds a map from taken_at to path for each entry in the direct array; entries missing
	 * either field are dropped, and a repeated taken_at keeps the last path.
	 */
	private Map<String, String> readMediaJSON(JsonReader reader) throws IOException
	{
		Map<String, String> retVal = new TreeMap<String, String>();
		
		reader.beginObject();
		while(reader.hasNext())
		{
			String topLevelKey = reader.nextName();
			if(topLevelKey.equals("direct"))
			{
				reader.beginArray();
				while(reader.hasNext())
				{
					reader.beginObject();
					
					String date = null;
					String path = null;
					
					while(reader.hasNext())
					{
						String directObjKey = reader.nextName();
						if(directObjKey.equals("taken_at"))
							date = reader.nextString();
						else if(directObjKey.equals("path"))
							path = reader.nextString();
						else
							reader.skipValue();
					}
					
					if(date != null && path != null)
					{
						retVal.put(date, path);
					}
					
					reader.endObject();
				}
				reader.endArray();
			}
			else
				reader.skipValue();
		}
		reader.endObject();
		
		return retVal;
	}
	
	/**
	 * Makes a temporary preview image for a local attachment: a GIF is first turned into a PNG, a
	 * video gets a frame thumbnail, and everything else, including failed GIF or video attempts,
	 * is scaled to fit 500 by 500 pixels. Returns null when no non-empty file results or on any
	 * exception.
	 */
	public static File getThumbnailFile(File forAttachment, String mimeType)
	{
		try
		{
			if(mimeType.equalsIgnoreCase("image/gif"))
			{
				try
				{
					File gifTemp = File.createTempFile("delete_me", ".png");
					gifTemp.deleteOnExit();
					ImageIO.write(ImageIO.read(forAttachment), "png", gifTemp);
					return gifTemp;
				}
				catch(IOException e)
				{
				}
				catch(Throwable t)
				{
					if(Main.DEBUG)
						t.printStackTrace();
				}
			}
			
			String filename = forAttachment.getName();
			File temp = File.createTempFile("thumb", ".jpg");
			temp.deleteOnExit();
			if(Util.isVideo(filename))
			{
				if(Main.DEBUG && EXCESSIVE_THUMBNAIL_DEBUG)
					System.out.println("Generating video thumbnail for " + forAttachment);
				boolean success = MessagesDict.generateVideoThumb(forAttachment.getAbsolutePath(), temp);
				if(success)
					return temp;
			}
			
			if(Main.DEBUG && EXCESSIVE_THUMBNAIL_DEBUG)
				System.out.println("Generating image thumbnail for " + forAttachment);
			Thumbnails.of(new File[] { forAttachment }).size(500, 500).toFile(temp);
			if(Main.DEBUG && EXCESSIVE_THUMBNAIL_DEBUG)
				System.out.println("Thumbnail written to " + temp);
			
			if(temp.exists() && temp.length() > 0)
				return temp;
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Converts a decimal id to a base-64 style string by repeated division by 64, putting each
	 * remainder's alphabet character in front: 65 gives remainders 1 then 1, so BB. Zero gives an
	 * empty string and non-numeric input throws NumberFormatException.
	 */
	private String getInstagramPostId(String mediaIDString)
	{
		String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		long mediaID = Long.parseLong(mediaIDString);
		String postId = "";
		while(mediaID > 0)
		{
			int remainder =(int) (mediaID % 64);
			mediaID = (mediaID - remainder) / 64;
			postId = alphabet.charAt(remainder) + postId;
		}
		System.out.println(mediaIDString + " ---> " + postId);
		return postId;
	}
}
