import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.sqlite.SQLiteException;

abstract public class DecipherChatSummary extends ScavengerHTMLSummary {
    private static final boolean DEMO_MODE = false;


    protected DecipherChatFileFilter.SelfInfo selfInfo;
    
    protected String displayName;
    
    private String convoThumb = null;
    protected String contactID;
    protected String shortContactID;
    
    private Image convoThumbImage = null;
    
    public String getTitle() {
    	if(displayName == null) {
    		return "(null)";
    	}
    	return displayName;
    }
    @Override
    public Image getDynamicImage(Display display) {
    	
    	if(convoThumbImage != null && !convoThumbImage.isDisposed()) { return convoThumbImage; }
    	
    	if(Main.DEBUG) { System.out.println(displayName + " --> " + convoThumb); }
    	if(convoThumb == null) { return null; }
    	
    	File baseImageFile = new File(convoThumb);
    	if( !baseImageFile.exists() || baseImageFile.length() == 0) { return null; }
    	
    	if(display != null && !display.isDisposed()) {
	    	try {
	    		convoThumbImage = new Image(display, convoThumb);
	    	} catch(Throwable t) {
	    		convoThumbImage = null;
	    	}
	    	
	    	if(convoThumbImage != null) {
		    	// Draw the message type on top
		    	Image typeIcon = Util.loadImage(display, "res/" + getImageName());
		    	GC gc = new GC(convoThumbImage);
		    	gc.setAntialias(SWT.ON);
		    	
		    	Rectangle thumbBounds = convoThumbImage.getBounds();
		    	Rectangle typeBounds = typeIcon.getBounds();
		    	
		    	int sectionSize = 3;
		    	
		    	int sectionThumbHeight = thumbBounds.height/sectionSize;
		    	int sectionThumbWidth = thumbBounds.width/sectionSize;
		    	gc.drawImage(typeIcon, 0, 0, typeBounds.width, typeBounds.height, sectionThumbWidth*(sectionSize-1), sectionThumbHeight*(sectionSize-1), sectionThumbWidth, sectionThumbHeight);
		    	
		    	
		    	gc.dispose();
	    	}
	    	return convoThumbImage;
    	} else {
    		return null;
    	}
    }
    
    public void finalize() {
    	if(convoThumbImage != null && !convoThumbImage.isDisposed()) {
    		((Display)convoThumbImage.getDevice()).asyncExec(new Runnable() {

				@Override
				public void run() {
					try {
						convoThumbImage.dispose();
			    		convoThumbImage = null;
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
    			
    		});
    		
    		
    	}
    }
    
    public String getLoadingTitle() {
    	return "Formatting";
    }
    
    
    public boolean allowTrialSave() {
        return true;
    }
    
    public DecipherChatSummary(String name, String cid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo) {
    	displayName = name == null ? cid : name;
        convoThumb = thumb;
        
        contactID = cid;
        shortContactID = trimWhatsAppAddress(cid);
        
        if(selfInfo != null) {
            this.selfInfo = selfInfo;
        } else {
            this.selfInfo = new DecipherChatFileFilter.SelfInfo(null, null);
        }
    }
    

    // HTML/Dynamic
    public abstract File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException;
    
    public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
        File htmlTempFile = File.createTempFile("dechat", ".html");
        htmlTempFile.deleteOnExit();
        return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
    }
    
    private long _totalAttachments = 0;
    private long _totalMessages = 0;
    
    public File generatePDF(File pdfExportFile, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws Exception {
        
        File outXMLFile = File.createTempFile("delete_me", ".xml");
        outXMLFile.deleteOnExit();
        try (Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile)) {
        
            xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlWriter.write("<dtm>");
        
            Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER); 
            currentSize.writeXMLForPaperSize(xmlWriter);
            xmlWriter.write("<pagenums/>");
            xmlWriter.write("<prog>Decipher Chat</prog>");
            xmlWriter.write("<msgfontsize>");
            xmlWriter.write( "8pt" );
            xmlWriter.write("</msgfontsize>");
        
            // Color fill option
            if(Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
				xmlWriter.write("<colorsave/>");
			}
                
            if(trial) {
                xmlWriter.write("<isTrial></isTrial>");
            }
        
            // Add the attachments/messages

            _totalAttachments = 0;
            _totalMessages = 0;
        
            DecipherChatWriter pdfDCWriter = new DecipherChatPDFWriter(xmlWriter);
        
            xmlWriter.write("<monthsplit>");
            generateExport(pdfDCWriter, keybag, trial, backupFolder);
            xmlWriter.write("</monthsplit>");
            pdfDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");

            xmlWriter.write("<totalmsg>");
            xmlWriter.write(Util.quoteXMLText("" + _totalMessages));
            xmlWriter.write("</totalmsg>");
            xmlWriter.write("<totalimg>");
            xmlWriter.write(Util.quoteXMLText("" + _totalAttachments));
            xmlWriter.write("</totalimg>");
        
            _totalAttachments = 0;
            _totalMessages = 0;

            xmlWriter.write("</dtm>");
        }
        Splitter.turnXSLtoPDF(outXMLFile, pdfExportFile);
        
        return pdfExportFile;
    }
    
    public File generateCSV(File csvExportFile, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws Exception {
        
        try (Writer csvWriter = Splitter.getUTF8Writer(csvExportFile)) {
            DecipherChatWriter csvDCWriter = new DecipherChatCSVWriter(csvWriter);
            
            generateExport(csvDCWriter, keybag, trial, backupFolder);

            csvDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");
        }
        
        return csvExportFile;
    }
    
    class MediaItem {
        public String title;
        public MBDB.Record fullRecord;
        public MBDB.Record thumbRecord;
        
        public boolean useFullAsThumb = false;
        
        public MediaItem( String t, MBDB.Record fr, MBDB.Record tr) {
            this.title = t;
            this.fullRecord = fr;
            this.thumbRecord = tr;
            
            if(thumbRecord == null) {
                thumbRecord = fullRecord;
            }
        }
        
        public String toString() {
            return "Title: " + title + ", " + fullRecord + ", " + thumbRecord + ", useFullAsThumb? " + useFullAsThumb;
        }
    }
    
    class LinkedMediaItem {
    	private String thumbUrl;
    	private String destUrl;
    	private int thumbWidth;
    	private int thumbHeight;
    	private String textDisplay;
    	
    	public LinkedMediaItem(String thumb, String dest, int tWidth, int tHeight, String tDisplay) {
    		thumbUrl = thumb;
    		destUrl = dest;
    		thumbWidth = tWidth;
    		thumbHeight = tHeight;
    		textDisplay = tDisplay;
    	}
    	public LinkedMediaItem(String dest, String text) {
    		destUrl = dest;
    		textDisplay = text;
    	}
    	public String getLinkUrl() {
    		return destUrl;
    	}
    	public String getDisplayUrl() {
    		return thumbUrl;
    	}
    	public String getDisplayText() {
    		if(textDisplay == null) {
    			return destUrl;
    		} else {
    			return textDisplay;
    		}
    	}
    	public int getWidth() {
    		return thumbWidth;
    	}
    	public int getHeight() {
    		return thumbHeight;
    	}
    }
    
    public static interface DCSaveOption {
        public String getExtension();
    }
    
    protected BufferedWriter setupDecipherChatWriter(File htmlTempFile, boolean forSave) throws IOException {
        BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Chat Conversation with " + displayName);
        htmlWriter.write( "<style>@media print {.alert { padding: 5px; margin-bottom: 5px; } body {line-height:1; font-size:14px; } .h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} .panel-heading {padding: 5px; } .panel-title { font-size: 14px;} .panel-body { padding: 5px;} .img-responsive {max-height:400px;} .panel {page-break-after: always;  page-break-inside: avoid; }</style>" );
        if(forSave) {
            htmlWriter.write( "<style>.img-responsive {max-height:400px;}</style>" );
        }
        htmlWriter.write("<h4 class=\"center-block text-center\">Conversation with " + escapeHTML(displayName) + "</h4>");
        htmlWriter.write( "<h5 class=\"center-block text-center\">(" );
        htmlWriter.write(escapeHTML(contactID));
        htmlWriter.write(")</h5>");
        
        return htmlWriter;
    }
    
    private static String escapeHTML(String s) {
        if(s == null) { return s; }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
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
    
    private static boolean isScriptUrl(String url) {
        String normalized = url.replaceAll("[\\s\\u0000-\\u001f]", "").toLowerCase(Locale.ROOT);
        return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
    }
    
    
    protected void writeDecipherChatEventLabel(Writer htmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
        htmlWriter.write("<div class=\"row\">");
        htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
        htmlWriter.write(shortFormatter.format( new Date(PDB.normalizedTimestamp(datelong) * 1000) ) );
        htmlWriter.write("</span></p>");
        htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
        
        htmlWriter.write(escapeHTML(label));
        htmlWriter.write("</span></p></div>");
    }
    
    protected void writeDecipherChatMessage(Writer htmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems, File backupFolder, File htmlTempFile, boolean forSave, Keybag keybag) throws IOException {
        
        htmlWriter.write("<div class=\"row\">");
        
        if(fromMe) {
            htmlWriter.write("<div class=\"col-xs-9 col-xs-offset-3\">");
        } else {
            htmlWriter.write("<div class=\"col-xs-9\">");
        }
        
        // label
        htmlWriter.write("<small>");
        
        
        String nameForSavedMediaFile;
        if(!fromMe && groupChatSender != null) {
            htmlWriter.write(escapeHTML(groupChatSender));
            
            nameForSavedMediaFile = groupChatSender;
            
            if(shortContactID != null) {
	            htmlWriter.write(" (");
	            htmlWriter.write(escapeHTML(shortContactID));
	            htmlWriter.write(")");
	            
	            nameForSavedMediaFile += shortContactID;
            }
        } else if (fromMe) {
            htmlWriter.write(escapeHTML(myName));
            htmlWriter.write(" (");
            htmlWriter.write(escapeHTML(myContactID));
            htmlWriter.write(")");
            
            
            nameForSavedMediaFile = myName + myContactID;
        } else {
            htmlWriter.write(escapeHTML(contactID));
            
            nameForSavedMediaFile = contactID;
        }
        
        htmlWriter.write("<br/>");
        htmlWriter.write(shortFormatter.format( new Date(PDB.normalizedTimestamp(datelong) * 1000) ) );
        
        if(optionalMessageStatus != null) {
            htmlWriter.write("<br/>");
            htmlWriter.write(escapeHTML(optionalMessageStatus));
            htmlWriter.write("<br/>");
        }
        
        htmlWriter.write("</small>");
        
        // Message
        if(text != null) {
            if(fromMe) {
                htmlWriter.write("<div class=\"alert alert-success text-right\">");
            } else {
                htmlWriter.write("<div class=\"alert alert-warning text-left\">");
            }
            htmlWriter.write("<p style='word-wrap: break-word;'>");
            htmlWriter.write(escapeHTML(text));
            htmlWriter.write("</p>");
            htmlWriter.write("</div>");
            
        }
        
        if(mediaItems != null) {
            nameForSavedMediaFile = Splitter.sanitizeForFileName(nameForSavedMediaFile); 
            
            for(MediaItem mediaItem : mediaItems) {
                if(fromMe) {
                    htmlWriter.write("<div class=\"panel panel-success text-right\">");
                } else {
                    htmlWriter.write("<div class=\"panel panel-warning text-left\">");
                }
                
                // Do we have a title? If so, print it
                if(mediaItem.title != null) {
                    htmlWriter.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
                    htmlWriter.write(escapeHTML(mediaItem.title));
                    htmlWriter.write("</p></div>");
                }
                
                // Open panel body
                // If we have no real media item the user should at least see the title
                if(mediaItem.fullRecord != null) {
	                htmlWriter.write("<div class=\"panel-body\">");
	                
	                File toLink = null;
	                if(mediaItem.fullRecord != null) {
	                	toLink = getFileReference(mediaItem.fullRecord, nameForSavedMediaFile, backupFolder, forSave, htmlTempFile, keybag, datelong);
	                }
	                
	                if(toLink != null) {
		                // Audio clips are shown with a generic symbol
                        String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
		                File toShow;
                        if(extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
                            toShow = getFileReference("res/audio_eq_blue.png", forSave, htmlTempFile);
                        } else if(mediaItem.useFullAsThumb || mediaItem.fullRecord == mediaItem.thumbRecord) {
		            		toShow = toLink;
		            	} else if (forSave && Util.isImage(toLink.getName()) && !Util.isHEIC(toLink.getName())) {
		            		// Saved images show the full file, except HEIC
		            		toShow = toLink;
		            	} else {
		            		toShow = getFileReference(mediaItem.thumbRecord, nameForSavedMediaFile, backupFolder, forSave, htmlTempFile, keybag, datelong);
		            	}
		            	
		            	if(toShow == null) {
		            		toShow = toLink;
		            	}
		            	
		                // Open classed <a> tag
		                htmlWriter.write( "<a href=\"" );
		                if(forSave) {
		                    htmlWriter.write(toLink.getName());
		                } else {
		                    htmlWriter.write(Util.internalUrl(toLink.getAbsolutePath()));
		                }
		                htmlWriter.write( "\">" );
		                
		                // Preview image inside the link
		                htmlWriter.write( "<img src=\"" );
		                if(forSave) {
		                    htmlWriter.write(toShow.getName());
		                } else {
		                    htmlWriter.write(Util.imgSrcUrl(toShow.getAbsolutePath()));
		                }
		                
		                if(fromMe) {
		                    htmlWriter.write("\" class=\"img img-responsive pull-right\" ");
		                } else {
		                    htmlWriter.write("\" class=\"img img-responsive pull-left\" ");
		                }
		                if(toShow == toLink) {
		                	htmlWriter.write("height=\"400\" ");
		                }
		                htmlWriter.write( "/> </a>" );
	                } else {
	                	htmlWriter.write("<p>Attachment not found</p>");
	                }
	                
	                htmlWriter.write("</div>");
                }
	            htmlWriter.write("</div>");
            }
        }
        
        
        // Add linked attachment info 
        if(linkedMediaItems != null) {
        	for(LinkedMediaItem lmi : linkedMediaItems) {
        		//This is our panel for image/text
                if(fromMe) {
                    htmlWriter.write("<div class=\"panel panel-success text-right\">");
                } else {
                    htmlWriter.write("<div class=\"panel panel-warning text-left\">");
                }
                htmlWriter.write("<div class=\"panel-body\">");
                String destUrl = lmi.getLinkUrl();
                if(destUrl != null && isScriptUrl(destUrl)) {
                	destUrl = null;
                }
                if(destUrl != null) {
                	htmlWriter.write( "<a href='" );
                	htmlWriter.write(escapeHTML(destUrl));
                	htmlWriter.write( "'>" );
                }
                
                String thumbUrl = lmi.getDisplayUrl();
                if(thumbUrl != null && isScriptUrl(thumbUrl)) {
                	thumbUrl = null;
                }
                
                if(thumbUrl != null) {
	            	htmlWriter.write("<img src='");
	                htmlWriter.write(escapeHTML(thumbUrl));
	                htmlWriter.write("' style='max-width:100%'>");
                } else {
                	htmlWriter.write(escapeHTML(lmi.getDisplayText()));
                }
                
                if(destUrl != null) {
	            	htmlWriter.write("</a>");
                }
	            htmlWriter.write("</div>");
	            htmlWriter.write("</div>");
        	}
        }
        
        
        htmlWriter.write("</div>");
        htmlWriter.write("</div>");
    }
    
    private static DateFormat _getFileReferenceDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
    
    private static File getFileReference(MBDB.Record r, String nameLabel, File backupFolder, Keybag keybag, long datelong) throws IOException {
        return getFileReference(r, nameLabel, backupFolder, false, null, keybag, datelong);
    }
    
    private static File getFileReference(MBDB.Record r, String nameLabel, File backupFolder, boolean forSave, File htmlTempFile, Keybag keybag, long datelong) throws IOException {
        File originalFile = Util.findRecordInBackup(backupFolder, r);
        if(originalFile == null) { return null; }
        
        boolean needsCopy = false;
        
        String saveFileBaseName = FilenameUtils.getBaseName(r.path);
        String saveFileExtension = FilenameUtils.getExtension(r.path);
        if(saveFileExtension.equals("pic")) { // .pic files actually .jpeg files
            saveFileExtension = "jpeg";
            needsCopy = true;
        }
        
        File retVal;
        if(forSave) {
            File saveDir = htmlTempFile.getParentFile();
            
            if(Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {
                StringBuilder saveFileNameSB = new StringBuilder(100);
                String dateName = _getFileReferenceDateFormatter.format( new Date(PDB.normalizedTimestamp(datelong) * 1000) );
                saveFileNameSB.append(dateName);
                saveFileNameSB.append("-");
                saveFileNameSB.append(nameLabel);
                
                if(saveFileNameSB.length() > 240) {
                    saveFileNameSB.setLength(240);
                }
                saveFileNameSB.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
                saveFileNameSB.append(saveFileExtension);
                
                retVal = new File(saveDir, saveFileNameSB.toString());
                if(retVal.exists()) {
                    // Collision, add a counter and try it
                    int i = 0;
                    do {
                        i++;
                        
                        saveFileNameSB = new StringBuilder(100);
                        
                        saveFileNameSB.append(dateName);
                        saveFileNameSB.append(" (" + i);
                        saveFileNameSB.append(").");
                        saveFileNameSB.append(saveFileExtension);
                        
                        retVal = new File(saveDir, saveFileNameSB.toString());
                    } while(retVal.exists());
                }
            } else {
                StringBuilder saveFileNameSB = new StringBuilder(100);
                saveFileNameSB.append(saveFileBaseName);
                saveFileNameSB.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
                saveFileNameSB.append(saveFileExtension);
        
                retVal = new File(saveDir, saveFileNameSB.toString());
                // Collision, add a counter as above
                for(int i = 1; retVal.exists(); i++) {
                    retVal = new File(saveDir, saveFileBaseName + " (" + i + ")." + saveFileExtension);
                }
            }
            
            
            
            
            // Decrypt file for export
            try {
                EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
            } catch (BadPaddingException bpe) {
                if(Main.DEBUG) {
                    System.out.println("Decryption error on individual file");
                    bpe.printStackTrace();
                }
            }
        } else {
            if (!r.hasEncryptionKey() && !needsCopy) {
                retVal = originalFile;
            } else {
                // Decrypt into a temporary copy
                retVal = File.createTempFile("tmp", FilenameUtils.EXTENSION_SEPARATOR_STR + saveFileExtension);
                retVal.deleteOnExit();
                
                try {
                    EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
                } catch (BadPaddingException bpe) {
                    if(Main.DEBUG) {
                        System.out.println("Decryption error on individual file");
                        bpe.printStackTrace();
                    }
                }
            }
        }
        
        return retVal;
    }
    
    private static final TreeMap<String,String> _tempedResources = new TreeMap<String,String>();
    
    private static File getFileReference(String resourcePath, boolean forSave, File htmlTempFile) throws IOException {
        if(forSave) {
            File resourceFile = new File(htmlTempFile.getParentFile(), FilenameUtils.getName(resourcePath));
            if(!resourceFile.exists()) {
                InputStream from = Util.class.getResourceAsStream( resourcePath );
                FileOutputStream to = new FileOutputStream(resourceFile);
                try {
                    PDB.copyFileStreams(from, to);
                } catch (BadPaddingException bpe) {
                    throw new RuntimeException(bpe);
                }
                IOUtils.closeQuietly(from);
                IOUtils.closeQuietly(to);
            }
            return resourceFile;
        } else {
            String tempPath = _tempedResources.get(resourcePath);
            if(tempPath == null) {
                File tempFile = File.createTempFile("default_attch", ".png");
                tempFile.deleteOnExit();
                
                tempPath = tempFile.getAbsolutePath();
                
                InputStream from = Util.class.getResourceAsStream( resourcePath );
                FileOutputStream to = new FileOutputStream(tempFile);
                try {
                    PDB.copyFileStreams(from, to);
                } catch (BadPaddingException bpe) {
                    throw new RuntimeException(bpe);
                }
                IOUtils.closeQuietly(from);
                IOUtils.closeQuietly(to);
                
                _tempedResources.put(resourcePath, tempPath);
            }
            
            return new File(tempPath);
        }
    }
    
    private static File getFileReference(String resourcePath) throws IOException {
        return getFileReference(resourcePath, false, null);
    }
    
    // Save methods
    protected DCSaveType _currentSaveType = DCSaveType.HTML;
    protected long _dateRangeStart;
    protected long _dateRangeEnd;
    
    public static enum DCSaveType implements DCSaveOption {
        HTML, PDF, CSV;

        @Override
        public String getExtension() {
            switch(this) {
            case PDF:
                return ".pdf";
            case CSV:
                return ".csv";
            case HTML:
                return ".html";
            default:
                throw new RuntimeException("No extension for: " + this);
            }
        }
    }
    
    interface DecipherChatWriter {
        public void writeDecipherChatMonthSplit() throws IOException;
        public void writeDecipherChatParticipants(String meString, String partyString) throws IOException;
        public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException;
        public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException;
    }
    
    public void setSaveParameters(DCSaveType type) {
        setSaveParameters(type, -1, -1);
    }
    
    public void setSaveParameters(DCSaveType type, long start, long end) {
        _currentSaveType = type;
        _dateRangeStart = start;
        _dateRangeEnd = end;
    }
    
    protected final void setSaveParametersInAppleSeconds(DCSaveType type, long start, long end) {
        _currentSaveType = type;
        if(start > 0) {
            _dateRangeStart = (start/1000) - 978307200;
        } else {
            _dateRangeStart = start;
        }
        if(end > 0) {
            _dateRangeEnd = (end/1000) - 978307200;
        } else {
            _dateRangeEnd = end;
        }
    }
    
    public abstract String getDefaultSaveNameApp();
    
    public final String getDefaultSaveName() {
        switch(_currentSaveType) {
            case PDF:
            case CSV:
                return displayName + " " + getDefaultSaveNameApp() + _currentSaveType.getExtension();
            case HTML:
                return displayName + " " + getDefaultSaveNameApp();
            default:
                throw new RuntimeException("No default save name for: " + this);
        }
    }
    
    // CUSTOM SAVE -- GENERIC
    // If we're in save all mode, we may actually want to skip this message
    public final File getSaveAllFilename(String newLocation) {
        String extension;
        switch (_currentSaveType){
            case PDF:
            case CSV:
                extension = _currentSaveType.getExtension();
                break;
            case HTML:
                extension = "";
                break;
            default:
                throw new RuntimeException("Not expecting to save all " + _currentSaveType);
        }
        String fileName = Splitter.sanitizeForFileName(displayName + " " + getDefaultSaveNameApp() + " " + contactID);
        
        File dir = new File(newLocation);
        File retVal = new File(dir, fileName + extension);
        
        if(Preferences.getBooleanPreferenceItem("bbSkipSaved", false) && retVal.exists()) {
            return null; // Skip
        }
        
        int i = 2;
        while(retVal.exists()) {
            retVal = new File(dir, fileName + "-" + i + extension);
            i++;
        }
        
        return retVal;
    }
    
    public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
        return doCustomSave(new File(newLocation), keybag, trial, backupFolder, actualUDID);
    }
    
    public boolean doCustomSave(File dir, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
        try {
            File newIndex;
            String extension = _currentSaveType.getExtension();
            switch(_currentSaveType) {
                case HTML:
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                    
                    String fileName = Splitter.sanitizeForFileName(displayName);
                    newIndex = new File(dir, fileName + extension);
                    int i = 2;
                    while(newIndex.exists()) {
                        newIndex = new File(dir, fileName + i + extension);
                        i++;
                    }
                    break;
                case PDF:
                case CSV:
                    newIndex = dir;
                    break;
                default:
                    throw new RuntimeException("doCustomSave unexpected type: " + _currentSaveType);
            }
            
            lastSaveIndex = null;
            
            switch(_currentSaveType) {
                case PDF:
                    generatePDF(newIndex, keybag, trial, backupFolder, actualUDID);
                    break;
                case CSV:
                    generateCSV(newIndex, keybag, trial, backupFolder, actualUDID);
                    break;
                case HTML:
                    generateHTML(newIndex, true, keybag, trial, backupFolder, actualUDID);
                    break;
                default:
                    throw new RuntimeException("Need to write save for: " + _currentSaveType);
            }
            
            lastSaveIndex = newIndex.getAbsolutePath();
            
            setSaveParameters(DCSaveType.HTML);
            return true;
        } catch(SQLiteException errorReadingDB) {
            return false;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getCustomSaveMessage(String newLocation) {
        return "Conversation and attachments saved to " + newLocation + ". We’ll open your saved messages file for you now.";
    }
    
    private String lastSaveIndex;
    
    @Override
    public String getCustomSaveOpenLocation(String defaultLocation) {
        if(lastSaveIndex == null) { return defaultLocation; }
    
        return lastSaveIndex;
    }
    
    public abstract void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception;
    
    protected static String trimWhatsAppAddress(String id) {
        if(id == null) { return id; }
        
        // a comma-separated list (call participants) is trimmed element by element
        StringBuilder trimmed = new StringBuilder(id.length());
        for(String oneId : id.split(",", -1)) {
            int atIndex = oneId.indexOf("@");
            if(atIndex > 0) {
                oneId = oneId.substring(0,atIndex);
            }
            if(trimmed.length() > 0) { trimmed.append(","); }
            trimmed.append(oneId);
        }
        return trimmed.toString();
    }
    
    class DecipherChatPDFWriter implements DecipherChatWriter {
        private Writer _writer;
        private Calendar _c = Calendar.getInstance(Locale.getDefault());
        
        public DecipherChatPDFWriter(Writer w) {
            _writer = w;
        }
        public void writeDecipherChatMonthSplit() throws IOException {
            writeDecipherChatXMLMonthSplit(_writer);
        }
        public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
            writeDecipherChatXMLParticipants(_writer, meString, partyString);
        }
        public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
            writeDecipherChatXMLEventLabel(_writer, formatter, datelong, label);
        }
        public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
            writeDecipherChatXMLMessage(_writer, shortFormatter, datelong, fromMe, groupChatSender, myName, myContactID, optionalMessageStatus, text, mediaItems, linkedMediaItems, backupFolder, keybag);
        }

        private long _messagesInMonth = 0;
        private int _month = -1;
        public void writeDecipherChatXMLMonthSplit(Writer xmlWriter) throws IOException {
            xmlWriter.write("</monthsplit>");
            xmlWriter.write("<monthsplit>");
        }
        public void writeDecipherChatXMLParticipants(Writer xmlWriter, String meString, String partyString) throws IOException {
            xmlWriter.write("<participants>");
            if(meString != null) {
                xmlWriter.write("<from>");
                xmlWriter.write(Util.quoteXMLText(meString));
                xmlWriter.write("</from>");
            }
            if(partyString != null) {
                xmlWriter.write("<to>");
                xmlWriter.write(Util.quoteXMLText(partyString));
                xmlWriter.write("</to>");
            }
            xmlWriter.write("</participants>");
        }
        
        public void writeDecipherChatXMLEventLabel(Writer xmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
        	xmlWriter.write("<message>");
            String theDate = Util.quoteXMLText(shortFormatter.format( new Date(PDB.normalizedTimestamp(datelong) * 1000) ));
            xmlWriter.write("<datetime>");
            xmlWriter.write(theDate);
            xmlWriter.write("</datetime>");
            
            xmlWriter.write("<dcevent>");
            xmlWriter.write(Util.quoteXMLText(label));
            xmlWriter.write("</dcevent>");
            
            xmlWriter.write("</message>");
        }
        
        public void writeDecipherChatXMLMessage(Writer xmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
        	
        	long normalizedDatelong = PDB.normalizedTimestamp(datelong) * 1000;
        	Date messageDate = new Date(normalizedDatelong);
        	_c.setTime(messageDate);
        	int possiblyNewMonth = _c.get(Calendar.MONTH);
        	if(_month < 0) {
        		_month = possiblyNewMonth;
        	} else if(_messagesInMonth > 500 || (_month != possiblyNewMonth && _messagesInMonth > 100)) {
        		writeDecipherChatMonthSplit();
        		_month = possiblyNewMonth;
        		_messagesInMonth = 0;
        	}
        	
        	_messagesInMonth++;
            
            xmlWriter.write("<message>");
            
            DecipherChatSummary.this._totalMessages++;
            
            String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
            xmlWriter.write("<datetime>");
            xmlWriter.write(theDate);
            xmlWriter.write("</datetime>");
            
            xmlWriter.write("<rawdate>");
            xmlWriter.write(normalizedDatelong + "");
            xmlWriter.write("</rawdate>");
            
            if(fromMe) {
                xmlWriter.write("<outgoing/>");
            } else {
                xmlWriter.write("<incoming/>");
            }
            
            // label
            xmlWriter.write("<msglabel>");
            
            String nameForSavedMediaFile;
            if(!fromMe && groupChatSender != null) {
                xmlWriter.write("<senderlabel>");
                if(shortContactID == null) {
                	xmlWriter.write(Util.quoteXMLText(groupChatSender));
                	nameForSavedMediaFile = groupChatSender;
                } else {
                	xmlWriter.write(Util.quoteXMLText(groupChatSender + " (" + shortContactID + ")"));
                	nameForSavedMediaFile = groupChatSender + shortContactID;
                }
                xmlWriter.write("</senderlabel>");
            } else if (fromMe) {
            	xmlWriter.write("<senderlabel>");
                xmlWriter.write(Util.quoteXMLText(myName + " (" + myContactID + ")"));
                xmlWriter.write("</senderlabel>");
                
                nameForSavedMediaFile = myName + myContactID;
            } else {
            	xmlWriter.write("<senderlabel>");
            	xmlWriter.write(Util.quoteXMLText(contactID));
            	xmlWriter.write("</senderlabel>");
            	
                nameForSavedMediaFile = contactID;
            }
            
            
            if(optionalMessageStatus != null) {
                xmlWriter.write("<dcdeliverystatus>");
                xmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
                xmlWriter.write("</dcdeliverystatus>");
            }
            
            xmlWriter.write("</msglabel>");
            
            
            xmlWriter.write("<contents>");
            
            
            if( mediaItems != null ) {
                nameForSavedMediaFile = Splitter.sanitizeForFileName(nameForSavedMediaFile);
                for(MediaItem mediaItem : mediaItems) {
                    
                	DecipherChatSummary.this._totalAttachments++;
                    
                    // If we have no files at all ignore this, otherwise there isn't even anything to show the user
                    if(mediaItem.fullRecord != null)
                    {
                        
                        File toLink = null;
                        if(mediaItem.fullRecord != null) {
                        	toLink = getFileReference(mediaItem.fullRecord, nameForSavedMediaFile, backupFolder, keybag, datelong);
                        }
                        
                        if(toLink != null) {
                        	// Audio clips are shown with a generic symbol
                            String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
                            File toShow;
                            if(extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
                                toShow = getFileReference("res/audio_eq_blue.png");
                            } else if(mediaItem.useFullAsThumb || mediaItem.fullRecord == mediaItem.thumbRecord) {
        	            		toShow = toLink;
        	            	} else {
        	            		toShow = getFileReference(mediaItem.thumbRecord, nameForSavedMediaFile, backupFolder, keybag, datelong);
        	            	}
        	            	
        	            	if(toShow == null) {
        	            		toShow = toLink;
        	            	}
        	            	
        	            	xmlWriter.write("<atchpreview>");
        	            	if(mediaItem.title != null) {
        	                    xmlWriter.write("<atchtitle>");
        	                    xmlWriter.write(Util.quoteXMLText(mediaItem.title));
        	                    xmlWriter.write("</atchtitle>");
        	                }
        	            	xmlWriter.write("<thumbpath>");
        	            	URI baseURI = FileSystems.getDefault().getPath( toShow.getAbsolutePath() ).toAbsolutePath().toUri();
        	                xmlWriter.write(Util.quoteXMLText(new String(baseURI.toString().getBytes("UTF-8"),"UTF-8")));
        	            	xmlWriter.write("</thumbpath>");
        	            	
                            xmlWriter.write("<highres/>");
            	            xmlWriter.write("</atchpreview>");
                        } else {
                            xmlWriter.write("<atchfile>");
                            xmlWriter.write(Util.quoteXMLText(FilenameUtils.getName(mediaItem.fullRecord.path)));
                            
                            if(mediaItem.title != null) {
                                xmlWriter.write("<atchtitle>");
                                xmlWriter.write(Util.quoteXMLText(mediaItem.title));
                                xmlWriter.write("</atchtitle>");
                            }
                            xmlWriter.write("</atchfile>");
                        }
                    }
                }
            }
            
            // Add linked attachment info 
            if(linkedMediaItems != null) {
            	for(LinkedMediaItem lmi : linkedMediaItems) {
            		DecipherChatSummary.this._totalAttachments++;
            		
            		xmlWriter.write("<atchlink>");
                    String displayUrl = lmi.getDisplayUrl();
                    if(displayUrl != null) {
	            		xmlWriter.write("<thumbpath>");
	            		xmlWriter.write(Util.quoteXMLText(displayUrl));
	            		xmlWriter.write("</thumbpath>");
                    }
	            	
            		String linkUrl = lmi.getLinkUrl();
                    if(linkUrl != null) {
                    	xmlWriter.write("<desturl>");
	                	xmlWriter.write(Util.quoteXMLText(linkUrl));
	                	xmlWriter.write("</desturl>");
                    }
                	
                		xmlWriter.write("<atchtitle>");
                		xmlWriter.write(Util.quoteXMLText(lmi.getDisplayText()));
                		xmlWriter.write("</atchtitle>");
                	
            		xmlWriter.write("</atchlink>");
            	}
            }
            
            if(text != null) {
                xmlWriter.write("<msgtxt>");
                xmlWriter.write(Util.quoteXMLText(text));
                xmlWriter.write("</msgtxt>");
            }
            
            xmlWriter.write("</contents>");
            
            xmlWriter.write("</message>");
        }
    }
    
    class DecipherChatCSVWriter implements DecipherChatWriter {
        private CSVPrinter _printer;
        public DecipherChatCSVWriter(Writer utf8Writer) throws IOException {
            // BOM
            utf8Writer.write('\ufeff');
            
            _printer = new CSVPrinter(utf8Writer, CSVFormat.DEFAULT);
            _printer.printRecord(new Object[]{"date","incoming/outgoing","sender","message","optional delivery status", "number attachments"});
        }
        
        public void writeDecipherChatMonthSplit() throws IOException { /* Nothing to do */ }
        public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {}
        public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException { /* Nothing to do */ }
        public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
            Date messageDate = new Date(PDB.normalizedTimestamp(datelong) * 1000);
            String theDate = shortFormatter.format(messageDate);

            String inout = fromMe ? "outgoing" : "incoming";
            String senderLabel;
            
        	if(!fromMe && groupChatSender != null) {
        		if(shortContactID != null) {
        			senderLabel = groupChatSender + " (" + shortContactID + ")";
        		} else {
        			senderLabel = groupChatSender;
        		}
            	

            } else if (fromMe) {
            	senderLabel = myName + " (" + myContactID + ")";
            } else {
            	senderLabel = contactID;
            }
            
            _printer.printRecord(new Object[]{theDate, inout, senderLabel, text, optionalMessageStatus, (mediaItems == null ? "0" : "" + mediaItems.size() ) });
            
        }
        
    }
}
