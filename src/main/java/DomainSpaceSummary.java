/*
 * Builds an HTML report of backup storage use from MBDB records. It sums record lengths per key
 * and lists the keys with the largest total first. Keys are either per domain, with MediaDomain
 * split further by leading folders and file extension, or per domain plus path. In domain mode,
 * Info.plist's Applications list marks app domains that are not installed as danger rows. The page
 * also carries a text filter that hides rows whose domain lacks the typed text and updates the
 * shown count.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DomainSpaceSummary extends ScavengerHTMLSummary {

    private MBDB _mbdb;
    private static final boolean USE_FILE = false;
    /**
     * True groups sizes by domain; false gives one row for each domain and path pair.
     */
    private boolean _sumDomain;

    /**
     * A null MBDB leaves the summary disabled and _mbdb unset; backupFolder is not used here.
     */
    public DomainSpaceSummary(MBDB mbdb, File backupFolder, boolean sumDomain) {
        if(mbdb != null) {
            this.isEnabled = true;
            _mbdb = mbdb;
            _sumDomain = sumDomain;
        }
        else {
            this.isEnabled = false;
        }
    }

    @Override
    public String getTitle() {
        if(_sumDomain) {
            return "Backup Sizes (by Domain)";
        }
        return "Backup Sizes (by file)";
    }

    @Override
    public String getImageName() {
        return "search.png";
    }

    @Override
    public String getLoadingTitle() {
        return "Looking up Backup Location";
    }

    @Override
    public String getLoadingMessage() {
        return "Please Wait...";
    }

    @Override
    public String getDefaultSaveName() {
        return "backup_loc.html";
    }

    @Override
    public boolean requiresEncryption() {
        return false;
    }
    
    /**
     * Replaces the five HTML-special characters with entities so text can sit in element content
     * or in a double-quoted attribute. Example: a<b&c becomes a&lt;b&amp;c. Callers pass map keys,
     * which are never null because records with a null domain are skipped.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the map's entries ordered by value, largest first. Because ties compare as 1, a tied
     * entry lands after those already added. Example with a TreeMap {a=5, b=9, c=5}: iteration
     * gives b=9, a=5, c=5.
     */
    static <K,V extends Comparable<? super V>> 
        SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {

        SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
            new Comparator<Map.Entry<K,V>>() {
                @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
                    int res = e1.getValue().compareTo(e2.getValue())*-1;
                    return res != 0 ? res : 1; // never return 0, otherwise entries with equal values would collide in the TreeSet
                }
            }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }
    
    @Override
    public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException {
        BufferedWriter htmlWriter = null;
        try {
            TreeSet<String> installedApps = null;
            // Only domain mode reads Info.plist. Its Applications keys are bundle ids. If the file
            // is missing or parsing throws, installedApps stays null and no row is flagged.
            if(_sumDomain) {
                File info = new File(backupFolder, "Info.plist");
                if(info.exists()) {
                    try {
                        NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(info);
                        if(infoDict != null) {
                        	NSDictionary applications = (NSDictionary) infoDict.objectForKey("Applications");
                        	if(applications != null) {
                        		installedApps = new TreeSet<String>();
                        		for (String domain: applications.keySet()) {
                        			installedApps.add(domain);
                        			System.out.println(domain);
                        		}
                        	}
                        }
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
            // The file goes to the default temp directory and is removed when the JVM exits.
            File htmlTempFile = File.createTempFile("space_sum", ".html");

            htmlTempFile.deleteOnExit();

            htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Backup Location");

            htmlWriter.write("<style> #filtertext { width: 100%; font-size: 16px; padding: 12px 12px 12px 12px; border: 1px solid #337ab7; margin-bottom: 12px; }</style>");
            
            // The filter calls myFunction on every key release; that function is defined in the
            // script written after the table.
            htmlWriter.write("<br/><input type='text' id='filtertext' onkeyup='myFunction()' placeholder='Search/Filter...'>");
            
            htmlWriter.write("<br/><br/>");

            // A TreeMap keeps keys sorted, which decides the order of equal totals in
            // entriesSortedByValues.
            TreeMap<String, Long> counts = new TreeMap<String, Long>();
            for(MBDB.Record r : _mbdb.getRecordList()) {
                // Records that lack a domain or a path are skipped, and their sizes are not
                // counted.
                if(r.domain == null || r.path == null) {
                    continue;
                }
                String key = null;
                if(_sumDomain) {
                    if(r.domain.equals("MediaDomain"))
                    {
                        // Example: path Library/SMS/Attachments/ab/12/IMG_1.JPG gives extension
                        // jpg and parts Library, SMS, Attachments, ab, 12. The first three are
                        // joined without separators, so the key is "MediaDomain,
                        // LibrarySMSAttachments: jpg". A file with no extension gets a key ending
                        // in ": ".
                        String type = FilenameUtils.getExtension(r.path);
                        if(type != null) {
                            type = type.toLowerCase();
                        }

                        String justPath = FilenameUtils.getPath(r.path);
                        String[] locParts = justPath.split("/");

                        StringBuilder sb = new StringBuilder();
                        sb.append(r.domain);
                        sb.append(", ");
                        for(int i = 0; i < 3 && i < locParts.length; i++) {
                            sb.append(locParts[i]);
                        }
                        sb.append(": ");
                        sb.append(type);
                        key = sb.toString();
                    }
                    else {
                        key = r.domain;
                    }
                }
                else {
                    key = r.domain + "--" + r.path;
                }
                // A record with no length adds 0, but it still creates its key.
                long fileSize = 0;
                BigInteger l = r.length;
                if(l != null) {
                    fileSize = l.longValue();
                }

                Long existingCount = counts.get(key);
                long newCount = 0;
                if(existingCount != null) {
                    newCount = existingCount;
                }
                newCount += fileSize;

                counts.put(key, newCount);
            }
            htmlWriter.write("<p><span id='count'>");
            htmlWriter.write(counts.size() + "</span> entries.</p>");
            htmlWriter.write("<table class='table table-hover table-condensed'><thead><tr><th>Size</th><th>Domain</th></tr></thead><tbody>");
            
            StringBuilder uninstalledReportSB = new StringBuilder();
            for(Map.Entry<String, Long> entry : entriesSortedByValues(counts))
            {
                String domain = entry.getKey();
                
                // app domains whose bundle id is not in Info.plist's Applications are flagged as uninstalled
                boolean isInstalled = true;
                // "AppDomain-" is ten characters long, so substring(10) is the bundle id; ids
                // starting with com.apple always count as installed.
                if(installedApps != null && domain.startsWith("AppDomain-")) {
                	String bid = domain.substring(10);
                	System.out.println("bid: " + bid);
                	isInstalled = bid.startsWith("com.apple") || installedApps.contains(bid);
                }
                
                // The attribute holds the lowercased domain so the script's lowercased filter text
                // matches regardless of case.
                htmlWriter.write("<tr data-domain=\"");
                htmlWriter.write(escapeHtml(domain.toLowerCase()));
                htmlWriter.write("\"");
                if(!isInstalled)
                {
                	long theSize = entry.getValue();
                	if(theSize > 0) {
                		uninstalledReportSB.append(domain);
                		uninstalledReportSB.append(" ");
                		uninstalledReportSB.append(FileUtils.byteCountToDisplaySize(theSize));
                		uninstalledReportSB.append("\n");
                	}
                	
                    // Rows for app domains that are not installed get the danger class.
                    htmlWriter.write(" class='danger'");

                }
                htmlWriter.write("><td>");
                // The size is shown in whole units, rounded down, e.g. 1572864 bytes shows as 1
                // MB.
                htmlWriter.write(FileUtils.byteCountToDisplaySize(entry.getValue()));
                htmlWriter.write("</td><td>");
                htmlWriter.write(escapeHtml(domain));
                htmlWriter.write("</td></tr>");
            }

            htmlWriter.write("</tbody></table>");
            // An empty filter shows every row; otherwise all rows are hidden and those whose
            // data-domain contains the lowercased text are shown again. String() is applied
            // because jQuery's data() may return non-string values. The count span is then set to
            // the number of visible rows.
            htmlWriter.write("<script> function myFunction() { var x = $('#filtertext').val(); if(x == null || x.length == 0) { $('tbody tr').show(); } else { x = x.toLowerCase(); $('tbody tr').hide(); $('tbody tr').filter(function(){ return String($(this).data('domain')).indexOf(x) >= 0; }).show(); } $('#count').html($('tbody tr:visible').length);}</script>");
            closeBootstrapHeadersAndWriter(htmlWriter);

            return htmlTempFile;
        }
        catch(Exception e) {
            IOUtils.closeQuietly(htmlWriter);
            throw new RuntimeException(e);
        }
    }
}
