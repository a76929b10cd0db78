import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Display;

/**
 * The MESSENGER window. Its static members are the export engine for the "new format" Meta
 * download (messages/inbox/<name>_<id>/message_N.json), which INSTAGRAM reuses.
 */
public class FacebookMessages extends BrowserUI
{
	public FacebookMessages(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/messenger.html");
	}

	/**
	 * Exports the conversation of convoPath (all message_N.json beside it) to outputPdf and copies
	 * its attachments into attachmentsFolder. Progress goes to #exportbar from progressStart to
	 * progressEnd percent. Worker thread.
	 */
	static void exportToPDF(String convoPath, File outputPdf, File attachmentsFolder, Map<String, Object> profileInfo,
			boolean isTrial, double progressStart, double progressEnd,
			ThirdPartyExportUtil.ExportOptionsSelection options, BrowserUI ui) throws Exception
	{
		throw new UnsupportedOperationException("FacebookMessages.exportToPDF : not yet implemented");
	}

	/**
	 * Full paths of the chosen zip parts. The dialog's file names are relative to the folder of
	 * selectedPath.
	 */
	static TreeSet<String> fuzzyGetMultiZipInputs(String selectedPath, String[] fileDialogNames) throws IOException
	{
		TreeSet<String> retVal = new TreeSet<String>();
		retVal.add(selectedPath);
		File folder = new File(selectedPath).getParentFile();
		if(fileDialogNames != null)
		{
			for(String aName : fileDialogNames)
			{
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
		private static final Pattern MESSAGE_FILE = Pattern.compile("message_(\\d+)\\.json", Pattern.CASE_INSENSITIVE);

		private final File _messageJson;
		private String _title = null;
		private long earliestMillis = Long.MAX_VALUE;
		private long latestMillis = Long.MIN_VALUE;
		private long messagesCount = 0;

		public FBJSONConversation(File messageJson) throws IOException
		{
			_messageJson = messageJson;
			LinkedHashSet<String> participants = new LinkedHashSet<String>();

			File[] siblings = messageJson.getParentFile() == null ? null : messageJson.getParentFile().listFiles();
			if(siblings == null)
				siblings = new File[] { messageJson };
			for(File f : siblings)
			{
				Matcher m = MESSAGE_FILE.matcher(f.getName());
				if(f.isFile() && m.matches())
					readMessageFile(f, participants);
			}

			if(_title == null || _title.isEmpty())
				_title = participants.isEmpty() ? "Unknown" : StringUtils.join(participants, ", ");
		}

		private void readMessageFile(File f, LinkedHashSet<String> participants) throws IOException
		{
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
			String folder = FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(getPath()));
			return "fbconvo_" + folder.replaceAll("[^A-Za-z0-9_-]", "_");
		}

		@Override
		public String getConvoRange()
		{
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
				String path = (String)arguments[0];
				Boolean enabled = (Boolean)arguments[1];
				if(path == null || enabled == null)
					return null;
				if(Main.DEBUG)
					System.out.println("SELECTION TOGGLE: " + path + ": " + enabled);
				if(enabled)
				{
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
			return conversationPaths;
		}
	}
}
