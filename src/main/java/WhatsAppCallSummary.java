/*
 * Builds one chat-style summary for each distinct set of WhatsApp call participants found in a
 * backup, then renders that set's calls as HTML or through an export writer. The static
 * generateWhatsAppCallSummaries opens CallHistory.sqlite and ContactsV2.sqlite, groups aggregate
 * call events by their sorted participant JIDs, and creates a summary that holds both database
 * records and the sorted JID list. Later, generateHTML or generateExport calls generate. It
 * reopens the databases, selects the calls whose participant set exactly matches that list, and
 * writes each call as a message. Each JID is looked up in the contacts database for a display
 * name, and the raw JID is used when no name is found.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class WhatsAppCallSummary extends DecipherChatSummary {

	/**
	 * Call history database record. generate reopens it on every call instead of keeping a
	 * connection.
	 */
	private MBDB.Record myCallStorage = null;
	/**
	 * Contacts database record. When its connection is null, generate skips name lookups and shows
	 * raw JIDs.
	 */
	private MBDB.Record myContactsStorage = null;
	
	public WhatsAppCallSummary(MBDB.Record callDatabase, MBDB.Record contactsDatabase, String convoDisplayName, String contactIds, DecipherChatFileFilter.SelfInfo selfInfo)
	{
		super(convoDisplayName, contactIds, null, selfInfo);
		myCallStorage = callDatabase;
		myContactsStorage = contactsDatabase;
		isEnabled = true;
	}
	
	@Override
	public String getDefaultSaveNameApp() {
		return "WhatsApp Calls";
	}
	
	@Override
	public String getLoadingMessage() {
		return "Formatting WhatsApp Call History...";
	}

	@Override
	public String getImageName() {
		return "whatsappcall.png";
	}
	
	@Override
	public void setSaveParameters(DCSaveType type, long start, long end) {
		// The call query compares ZDATE directly against _dateRangeStart and _dateRangeEnd, so the
		// range must be kept in the same Apple-seconds unit as that column.
		setSaveParametersInAppleSeconds(type, start, end);
	}


	/**
	 * Returns an empty list when no call history file exists or when the aggregate query cannot be
	 * prepared. Any other throwable is sent to postCrashReport, and the summaries built before it
	 * are still returned.
	 */
	public static List<ScavengerSummary> generateWhatsAppCallSummaries(HashRecordList hmbdb, String domain, File backupFolder, 
			Keybag keybag)
	{
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();
		Connection callConn = null;
		Connection contactsConn = null;
		try 
		{
			MBDB.Record callHistory = null;
			// The hashed record list is searched first, and the raw backup files only when it has
			// no match or is null.
			if (hmbdb != null) callHistory = hmbdb.findRecord(domain, "CallHistory.sqlite");
			if (callHistory == null)
				callHistory = ScavengerSummary.searchRawFiles(backupFolder, domain, "CallHistory.sqlite");
			if (Main.DEBUG) System.out.println("looking for call histories in: " + domain);
			if (callHistory == null) 
			{
				System.out.println("No WA call history file found for " + domain);
				return retVal;
			}
			if (Main.DEBUG) System.out.println("Found WA call history at: " + callHistory.domain + " " + callHistory.path + " hmbdb is null? " + (hmbdb == null));
			MBDB.Record contacts = null;
			if (hmbdb != null) contacts = hmbdb.findRecord(domain, "ContactsV2.sqlite");
			if (contacts == null)
				contacts = ScavengerSummary.searchRawFiles(backupFolder, domain, "ContactsV2.sqlite");
			DecipherChatFileFilter.SelfInfo selfInfo = DecipherChatFileFilter.getSelfInfo(hmbdb, domain, backupFolder, keybag);
			
			callConn = SqliteJDBC.connectToDB(callHistory, null, backupFolder, keybag);
			contactsConn = SqliteJDBC.connectToDB(contacts, null, backupFolder, keybag);
			PreparedStatement lookupContactStmt = null;
			if (contactsConn != null) 
				lookupContactStmt = contactsConn.prepareStatement("SELECT ZFULLNAME FROM ZWAADDRESSBOOKCONTACT WHERE ZWHATSAPPID=?");
			// group_concat joins each aggregate call's participant JIDs with commas. Because of
			// the left join, an aggregate with no participant rows yields null in column 2.
			String contactSetsSql = "SELECT aggEvents.Z_PK, group_concat(ZJIDString) from ZWAAGGREGATECALLEVENT aggEvents "
					+ "left join ZWACDCALLEVENTPARTICIPANT participants on (participants.Z1PARTICIPANTS = aggEvents.Z_PK) "
					+ "group by aggEvents.Z_PK;";
			PreparedStatement contactsStmt = null;
			ResultSet setsOfPeople;
			try 
			{
				// A prepare failure here means no call data, so the method returns the empty list.
				// The finally block still closes both connections.
				contactsStmt = callConn.prepareStatement(contactSetsSql);
			} catch (Exception noSuchTable) 
			{
				if (Main.DEBUG) noSuchTable.printStackTrace();
				return retVal;
			}
			setsOfPeople = contactsStmt.executeQuery();
			TreeSet<String> allGroups = new TreeSet<String>();
			while (setsOfPeople.next())
			{
				String concatJIDS = setsOfPeople.getString(2);
				if (concatJIDS == null) continue; // an aggregate call without participant rows
				String[] jids = concatJIDS.split(",");
				
				// The TreeSet sorts the JIDs and drops duplicates. For example, "b,a,b" becomes
				// "a,b", so the same group always gives the same key whatever order the rows
				// arrive in.
				TreeSet<String> idSet = new TreeSet<String>(Arrays.asList(jids));
				
				//we must alphabetize the jids so that they always show up in the same order
				StringBuilder sortedJIDsSB = new StringBuilder();
				for (String jid : idSet) 
				{
					if (sortedJIDsSB.length() > 0) sortedJIDsSB.append(",");
					sortedJIDsSB.append(jid);
				}
				String sortedJIDs = sortedJIDsSB.toString();
				
				// allGroups makes sure each participant set produces only one summary, however
				// many calls it has.
				if (!allGroups.contains(sortedJIDs)) 
				{
					allGroups.add(sortedJIDs);
					
					// The capacity is only a size estimate of about 20 characters per name.
					StringBuilder displayName = new StringBuilder(jids.length*20);
					for (String jid : idSet) 
					{
						String personDisplayName = jid;
						if (lookupContactStmt != null) 
						{
							// The one lookup statement is reused for every JID, so its previous
							// binding is cleared before the next one is set.
							lookupContactStmt.clearParameters();
							lookupContactStmt.setString(1, jid);
							ResultSet lookupContactRS = lookupContactStmt.executeQuery();
							if (lookupContactRS.next()) 
							{
								String contactFullName = lookupContactRS.getString(1);
								// A null or blank full name keeps the JID as the label.
								if (contactFullName != null && contactFullName.trim().length()>0) 
									personDisplayName = contactFullName;
							}
							lookupContactRS.close();
						}						
						if (displayName.length()>0) displayName.append(", ");
						displayName.append(personDisplayName);
					}
	
					// sortedJIDs becomes this summary's contact ID, and generate splits it back on
					// commas to build its filter.
					retVal.add(new WhatsAppCallSummary(callHistory, contacts, displayName.toString(), sortedJIDs, selfInfo));
				}
			}
			setsOfPeople.close();
			contactsStmt.close();
			
			if (lookupContactStmt != null) 
				lookupContactStmt.close();
		} catch (Throwable t) 
		{
			// Throwable also covers errors, so a failure partway through still returns the
			// summaries already added.
			Util.postCrashReport(t, true);
		} finally 
		{
			// Closing a connection also closes its statements and result sets, on every path.
			try 
			{
				if (contactsConn != null) 
					contactsConn.close();
				if (callConn != null) 
					callConn.close();
			} catch (SQLException e) 
			{
				if (Main.DEBUG) e.printStackTrace();
			}
		}
		if (Main.DEBUG) System.out.println("Returning " + retVal.size() + " call log entries");
		return retVal;
	}

	/**
	 * Output goes only to dcWriter, through the PDF branch of generate, so no HTML writer or temp
	 * file is passed.
	 */
	@Override
	public void generateExport(
			DecipherChatWriter dcWriter, 
			Keybag keybag, 
			boolean trial,
			File backupFolder) throws Exception 
	{
		// The PDF and CSV exports use the same trial limit of 3 as the HTML view.
		generate(null,dcWriter,DecipherChatSummary.DCSaveType.PDF, backupFolder, keybag, 3, trial, null, true);
	}


	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
	{
		try 
		{
			BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
			// The same limit is used to cut off the rows written and, in the footer, to say how
			// many were shown.
			int limit = 3;
			// total counts every matching call, including those past the trial limit, so the
			// footer can report the full number.
			int total = generate(htmlWriter, null/*DecipherChatWriter*/,DecipherChatSummary.DCSaveType.HTML, backupFolder, keybag, limit, trial, htmlTempFile, forSave);
			writeTrialFooter(htmlWriter, limit, "WhatsApp Calls", total, actualUDID, trial, forSave, "wacalls");
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (CrashReporter.BackupDeletedException bde) {
			if (Main.DEBUG) bde.printStackTrace();
			// generate throws this when the call database cannot be opened, and a placeholder page
			// for the missing backup is returned instead.
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		} catch (Throwable t) 
		{
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Writes each call whose participant set equals this summary's JID list, oldest first, and
	 * returns how many calls matched. In trial mode, only the first limit calls are written.
	 */
	public int generate(
			Writer theWriter, 
			DecipherChatWriter dcWriter, 
			DecipherChatSummary.DCSaveType saveType,  
			File backupFolder, 
			Keybag keybag, 
			int limit, 
			boolean isTrial, 
			File htmlTempFile, 
			boolean forSave) throws IOException 
	{
		// Closing the connections also closes their statements and result sets.
		try (Connection callHistoryConn = SqliteJDBC.connectToDB(myCallStorage, backupFolder, keybag);
				Connection contactsConn = SqliteJDBC.connectToDB(myContactsStorage, null, backupFolder, keybag))
		{
			// Without the call database nothing can be shown, so this is reported as a deleted
			// backup.
			if (callHistoryConn == null) throw new CrashReporter.BackupDeletedException();
			PreparedStatement lookupContactStmt = null;
			if (contactsConn != null) 
				lookupContactStmt = contactsConn.prepareStatement("SELECT ZFULLNAME FROM ZWAADDRESSBOOKCONTACT WHERE ZWHATSAPPID=?");

			//NSDate is a Cocoa Date (different epoch)
			DateFormat formatter = getShortDateFormatter();	
	
			String shortID = trimWhatsAppAddress(this.selfInfo.id);

			StringBuilder callHistorySql = new StringBuilder(	" SELECT indvEvents.Z_PK, indvEvents.ZDATE, indvEvents.ZDURATION, indvEvents.ZGROUPCALLCREATORUSERJIDSTRING, indvEvents.ZGROUPJIDSTRING, aggEvents.Z_PK, "
														+ "aggEvents.ZINCOMING, aggEvents.ZMISSED, aggEvents.ZVIDEO, aggEvents.ZFIRSTDATE, aggEvents.ZLINKTOKEN "
														+ "from ZWACDCALLEVENT indvEvents LEFT JOIN ZWAAGGREGATECALLEVENT aggEvents on (indvEvents.Z1CALLEVENTS = aggEvents.Z_PK) ");
			if (Main.DEBUG) System.out.println("this.contactID; " + this.contactID);
			// One IN-subquery is added per JID, each requiring that JID among the aggregate's
			// participants. Together with the distinct-count check below, this selects only calls
			// with exactly this set. For example, "a,b" gives two subqueries and a count of 2, so
			// a call among a, b and c is left out.
			String jids[] = this.contactID.split(",");
			for (int i=0; i < jids.length; i++) 
			{
				if (i == 0)
					callHistorySql.append(" WHERE ");
				else
					callHistorySql.append(" AND ");
				callHistorySql.append("? in (SELECT ZJIDSTRING from ZWACDCALLEVENTPARTICIPANT filterParts where filterParts.Z1PARTICIPANTS=aggEvents.Z_PK) ");
			}
			callHistorySql.append(" AND (SELECT COUNT(DISTINCT ZJIDSTRING) from ZWACDCALLEVENTPARTICIPANT filterParts where filterParts.Z1PARTICIPANTS=aggEvents.Z_PK)=? ");
			// The date filter is added only when both bounds are positive, and the later binding
			// uses the same test so the parameter positions match.
			if (_dateRangeStart > 0 && _dateRangeEnd > 0)
			{
				callHistorySql.append(" AND indvEvents.ZDATE >= ? AND indvEvents.ZDATE <= ?");
			}
			callHistorySql.append(" ORDER BY ZDATE ASC ");					
			PreparedStatement callHistoryStmt = callHistoryConn.prepareStatement(callHistorySql.toString());
			for (int i=0; i < jids.length; i++) 
				callHistoryStmt.setString(i+1, jids[i]);
			// Parameters are numbered from 1. With 2 JIDs, positions 1 and 2 hold the JIDs, 3
			// holds the count 2, and 4 and 5 hold the date bounds.
			callHistoryStmt.setLong(jids.length+1, jids.length);
			if (_dateRangeStart > 0 && _dateRangeEnd > 0)
			{
				callHistoryStmt.setLong(jids.length+2, _dateRangeStart);
				callHistoryStmt.setLong(jids.length+3, _dateRangeEnd);
			}
			ResultSet callsRS;
			int total = 0;
			callsRS = callHistoryStmt.executeQuery();
			while (callsRS.next()) 
			{ 
				// The counter is increased before the trial check, so rows past the limit are
				// still counted but not written.
				total++;
				if (isTrial && total > limit)
					continue;
				long callRecID = callsRS.getLong(1);
				long cocoaDate = callsRS.getLong(2);
				int duration = callsRS.getInt(3);
				String creatorJID = callsRS.getString(4);
				String groupID = callsRS.getString(5);
				boolean isIncoming = callsRS.getBoolean(7);
				boolean isMissed = callsRS.getBoolean(8);
				boolean isVideo = callsRS.getBoolean(9);
				String linkToken = callsRS.getString(11);
				
				// The Cocoa-epoch ZDATE is converted here into the timestamp the writers format.
				long unixDate = PDB.normalizedTimestamp(cocoaDate);
				StringBuilder callDescription = new StringBuilder();
				StringBuilder callStatusText = new StringBuilder();
				if (isMissed) callDescription.append("Missed ");
				// The status text is set only for incoming calls. For example, an outgoing missed
				// video call gets the description "Missed Video Call " and no status.
				if (isIncoming) callStatusText.append("Incoming Call"); //outgoing calls get no status text
				if (isVideo) callDescription.append("Video ");
				callDescription.append("Call ");
				
				String creatorLabel = null;
				if (creatorJID != null) 
				{
					if (lookupContactStmt != null) 
					{
						lookupContactStmt.clearParameters();
						lookupContactStmt.setString(1, creatorJID);
						ResultSet lookupContactRS = lookupContactStmt.executeQuery();
						if (lookupContactRS.next()) 
						{
							String contactFullName = lookupContactRS.getString(1);
							if (contactFullName != null && contactFullName.trim().length()>0) 
								creatorLabel = contactFullName;
						}
						lookupContactRS.close();
					}
					
					callDescription.append("Initiated By ");
					// When a contact name is found, the creator appears as "Name (jid)", for
					// example "Initiated By Ann (123@s) ". Otherwise only the JID appears.
					if (creatorLabel != null) {callDescription.append(creatorLabel); callDescription.append(" (");creatorLabel = creatorLabel + " (" + creatorJID;}
					callDescription.append(creatorJID); 
					if (creatorLabel != null) {callDescription.append(")"); creatorLabel = creatorLabel + ")";}
					callDescription.append(" ");
				}
				// When the call is not incoming, the status text is just " From Call Link", with a
				// leading space.
				if (linkToken != null) callStatusText.append(" From Call Link");
				if (duration > 0) 
				{
					callDescription.append("Lasting ");
					// ZDURATION is taken as seconds and multiplied into milliseconds, with zero
					// leading and trailing units dropped. For example, 75 becomes "1 minute 15
					// seconds".
					callDescription.append(DurationFormatUtils.formatDurationWords(duration*1000, true, true));
				}
				
				switch (saveType) 
				{
				// !isIncoming marks outgoing calls as sent by self. In the HTML branch, that
				// places them on the right side.
				case PDF:
					// The exports (PDF and CSV both come through dcWriter) get the description
					// as a message.
					dcWriter.writeDecipherChatMessage(formatter, unixDate, !isIncoming, creatorJID, selfInfo.name, shortID,
							callStatusText.length()>0 ? callStatusText.toString() : null, callDescription.toString(), null, null,
							backupFolder, keybag);
					break;
				default:
					writeDecipherChatMessage(theWriter, formatter, unixDate, !isIncoming /*outgoing messages are on the right side*/, 
							creatorJID /*contactID*/, selfInfo.name, shortID /*self.id*/, 
							callStatusText.length()>0 ? callStatusText.toString() : null,  callDescription.toString(), null, null, 
							backupFolder, htmlTempFile, forSave, keybag);
					break;
				}
			}
			return total;
		} catch (RuntimeException re) {throw re; } catch (Throwable t) {throw new RuntimeException(t); }
	}
	

}
