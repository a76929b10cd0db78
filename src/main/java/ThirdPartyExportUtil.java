/*
 * Fetches web pages for a chat export and turns their Open Graph meta tags into XML fragments (an
 * image preview plus title and description text) appended to a caller's StringBuilder. Image
 * previews are turned into local temp files, by thumbnailing or GIF-to-PNG conversion, and
 * remembered in a static map so each image URL is processed once per run. If thumbnailing fails,
 * processOGTags calls itself once more with a desktop browser user agent. getFinalURL follows
 * redirects by hand, and getIGMediaURL pulls one field out of a JSON response read by readUrl. The
 * nested ExportOptionsSelection receives option changes from page JavaScript and keeps them for
 * the export code to read.
 */
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThirdPartyExportUtil {

	/**
	 * Fix text strings that are in UTF-8 bytes, but are a char array that is mistaken for ISO-8859 bytes that need to be converted to UTF-8.
	 * 
	 * @param utf8String
	 *            the text that is really UTF-8 bytes, but think of them as Java chars that need to be converted
	 * @return utf8String in a real UTF-8 encoding of the doubly-encoded char array
	 */
	public static String decodeFromUtf8(final String utf8String) {
		// Each char is cut to its low 8 bits, so a UTF-8 byte sequence that was read as one char
		// per byte turns back into real text. For example, the chars 0xC3 0xA9 become the bytes C3
		// A9, which decode to "é". Chars above 0xFF lose their high bits, and in debug mode they
		// are only logged.
		try {
			byte[] utf8Bytes = new byte[utf8String.length()];
			for (int i = 0; i < utf8String.length(); i++) {
				char c = utf8String.charAt(i);
				if (c < 0 || c > 0xFF) {
					if (Main.DEBUG)
						System.out.println("AH BAD: " + c);
				}
				utf8Bytes[i] = (byte) utf8String.charAt(i);
			}
			return new String(utf8Bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets a debug build post only the first unexpected processOGTags exception as a crash report
	 * per process.
	 */
	public static boolean _didPostOGCrash = false;

	/**
	 * Keyed by the og:image URL as found on the page. The value is the thumbpath that was emitted
	 * for it, either a local file URI or the remote URL itself when thumbnailing gave an empty
	 * file. Nothing in this class removes entries.
	 */
	private static final HashMap<String,String> _cacheOGImages = new HashMap<String,String>();
	/**
	 * Append XML data of the URL to the passed content buffer.
	 * @param content Buffer to append onto
	 * @param href URL to get OG tag information about
	 */
	public static void processOGTags(StringBuilder content, final String href) throws IOException {
		// Uses a crawler-style user agent by default. The three-argument overload switches to a
		// desktop browser agent on its own retry.
		processOGTags(content, href, "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)");
	}

	/**
	 * Append XML data of the URL to the passed content buffer.
	 * @param content Buffer to append onto
	 * @param href URL to get OG tag information about
	 * @param userAgent User agent. "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)" for generic, but some sites will redirect if not a
	 * normal browser.
	 */
	public static void processOGTags(StringBuilder content, final String href, final String userAgent) throws IOException {
		
		// doc stays null on any fetch or parse failure, and the method then returns without
		// appending anything.
		Document doc = null;
		if (Main.DEBUG) System.out.println(" ogtags for " + href);
		
		try {
			// ignoreContentType lets non-HTML responses still be parsed. The fetch waits up to 12
			// seconds and follows redirects.
			Connection.Response response = Jsoup.connect(href).ignoreContentType(true).userAgent(userAgent).referrer("http://www.google.com").timeout(12 * 1000).followRedirects(true)
					.execute();
			doc = response.parse();
		} catch (HttpStatusException error403) {
			if (Main.DEBUG) error403.printStackTrace();
			doc = null;
		} catch (SSLHandshakeException tls3) {
			doc = null;
			if (Main.DEBUG) tls3.printStackTrace();
		} catch (SocketTimeoutException noAnswer) {
			doc = null;
			if (Main.DEBUG) noAnswer.printStackTrace();
		} catch (UnknownHostException nosite) {
			doc = null;
			if (Main.DEBUG)
				nosite.printStackTrace();
		} catch (SSLProtocolException timeout) {
			doc = null;
			if (Main.DEBUG)
				timeout.printStackTrace();
		}  catch (Exception e) {
			if (Main.DEBUG && !_didPostOGCrash) {
				_didPostOGCrash = true;
				Util.postCrashReport(e, true);
			}
			if (Main.DEBUG) e.printStackTrace();
			doc = null;
		}

		if (doc == null) {
			if (Main.DEBUG) {
				System.out.println("null doc");
			}
			return;
		} else {
			System.out.println("got document");	
		}

		// Selects all meta tags with "og:" as a property
		Elements ogTags = doc.select("meta[property^=og:]");
		if (Main.DEBUG) System.out.println("ogTags: " + ogTags);

		if (ogTags.size() > 0) {
			String title = null;
			String desc = null;
			String image = null;
			String canonical = null;
			// Extracts values from tags
			for (int i = 0; i < ogTags.size(); i++) {
				Element tag = ogTags.get(i);
				String text = tag.attr("property");
				if ("og:image".equals(text)) {
					image = tag.attr("content");
				} else if ("og:description".equals(text)) {
					desc = tag.attr("content");
				} else if ("og:title".equals(text)) {
					title = tag.attr("content");
				} else if ("og:url".equals(text)) {
					canonical = tag.attr("content");
				}
			}

			// Set up the image attachment
			if (null != image && Util.isValidURL(image)) {
				if (Main.DEBUG) {
					System.out.println("Including OG image: " + image);
				}
				String imageKey = image;
				String cachedImage = _cacheOGImages.get(imageKey);
				if (null != cachedImage) {
					System.out.println("*****USING CACHED IMAGE FOR: " + imageKey);
					content.append("<atchpreview>");
					content.append("<thumbpath>").append(Util.quoteXMLText(cachedImage)).append("</thumbpath>");
					content.append("<highres/>");
					content.append("</atchpreview>");
				} else {
					boolean notGIF = true;
					
					try {
						URL imageURL = new URL(image);
                        String filename = imageURL.getPath();
                        // A path such as "/x.jpg:large" is trimmed to "/x.jpg" so the extension
                        // check sees "jpg".
                        if (filename.endsWith(":large")) {
                        	filename = filename.substring(0, filename.indexOf(":large"));
                        }
                        String extension = FilenameUtils.getExtension(filename);
                        
                        if(Main.DEBUG) System.out.println("extension is: " + extension);
                        // notGIF is cleared before the conversion is tried. If the conversion then
                        // throws, no thumbnail attempt follows and no preview is appended for this
                        // image.
                        if (extension != null && extension.equalsIgnoreCase("gif")) {
                            notGIF = false;
                            
                            // Convert the GIF to a temporary PNG file
                            String iGiphy = image.replaceFirst("media[0-9]*.giphy.com", "i.giphy.com");
                            File gifTemp = File.createTempFile("delete_me", ".png");
                            gifTemp.deleteOnExit();
                            ImageIO.write(ImageIO.read(new URL(iGiphy)) , "png", gifTemp);
                            
                            URI uri = gifTemp.toPath().toUri();	// Already encoded okay
                            if (Main.DEBUG) System.out.println("Gif attachment " + uri);
                            
                            content.append("<atchpreview>");
                            content.append("<thumbpath>").append(Util.quoteXMLText(uri.toString())).append("</thumbpath>");
                            content.append("<highres/>");
                            content.append("</atchpreview>");
                            _cacheOGImages.put(imageKey, uri.toString());
                        }
                    } catch (Throwable ugh) {
                        ugh.printStackTrace();
                    }
					
					// The image is scaled to fit within 500 by 500 pixels. If the temp file comes
					// out missing or empty, image keeps the remote URL, and that URL is both
					// emitted and cached.
					if (notGIF) {
						boolean tryRecurseOGTags = false;
						try {
							if (Main.DEBUG) {
								System.out.println("thumbnailing " + image);
							}
							File tempThumbFile = File.createTempFile("thumb", ".jpg");
							tempThumbFile.deleteOnExit();
							Thumbnails.of(new URL(image)).size(500, 500).toFile(tempThumbFile);
							if (tempThumbFile.exists() && (tempThumbFile.length() > 0)) {
								image = tempThumbFile.toPath().toUri().toString();
							}
							if (Main.DEBUG) {
								System.out.println("done thumbnailing " + image);
							}
							content.append("<atchpreview>");
							content.append("<thumbpath>").append(Util.quoteXMLText(image)).append("</thumbpath>");
							content.append("<highres/>");
							content.append("</atchpreview>");
							_cacheOGImages.put(imageKey, image);
						} catch (IOException bad) {
							if (Main.DEBUG)
								bad.printStackTrace();
							tryRecurseOGTags = true;
						} catch (Throwable t) {
							if (Main.DEBUG)
								t.printStackTrace();
							tryRecurseOGTags = true;
						}
						// The retry happens only when thumbnailing threw. The guard below stops a
						// second level: in the retry pass a failure returns at once, appending
						// nothing, so the outer pass then adds its own title and description.
						if (tryRecurseOGTags) {
							String newUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36";
							if (newUserAgent.equals(userAgent)) {
								if (Main.DEBUG)
									System.out.println("Abort infinite recursion");
								return;
							}
							// Records the buffer length so the code can tell whether the retry
							// pass appended anything.
							int originalContentLength = content.length();
							// Resolve redirects on the image URL before recursing
							if (Main.DEBUG)
								System.out.println("Following redirects on recurse for: " + image);
							// getFinalURL returns null if the redirects can't be resolved, and
							// then image keeps its current value.
							URL followRedirects = getFinalURL(new URL(image), 0);
							if (null != followRedirects) {
								image = followRedirects.toString();
							}
							// Recurse on the page with the new user agent header
							processOGTags(content, href, newUserAgent);
							// When the retry appended its own preview or text, this pass returns
							// so its title and description are not appended a second time.
							if (content.length() > originalContentLength) {
								// Got some real info from the recursive lookup
								if (Main.DEBUG)
									System.out.println("Got info for recursive lookaside");
								return;
							}
						}
					}
				}
			} 
			// Title and description are added whether or not an image preview was written, with
			// each value XML-quoted after its label.
			if (null != title) {
				content.append("<msgtxt>");
				content.append(Util.quoteXMLText("Link title: "));
				content.append(Util.quoteXMLText(title));
				content.append("</msgtxt>");
			}
			if (null != desc) {
				content.append("<msgtxt>");
				content.append(Util.quoteXMLText("Link description: "));
				content.append(Util.quoteXMLText(desc));
				content.append("</msgtxt>");
			} 
		} else {
			 if (Main.DEBUG) System.out.println("No OG tags for " + href);
		}
	}

	/**
	 * Only links on a giphy.com host that end in "200.gif" are rewritten. All other input, and any
	 * failure, returns the link unchanged.
	 */
	public static String shortenGiphyLink(String giphyLink) {
		if (!giphyLink.contains(".giphy.com")) {
			return giphyLink;
		}
		if (!giphyLink.endsWith("200.gif")) {
			return giphyLink;
		}
		try {
			String gID = FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(giphyLink));
			return "https://media.giphy.com/media/" + gID + "/giphy.gif";
		} catch (Throwable t) {
			return giphyLink;
		}
	}
	

	/**
	 * Swt BrowserFunction for the calling embedded HTML form JavaScript to send multiple selected
	 * options to the app.
	 */
	public static class ExportOptionsSelection extends BrowserFunction {

		/**
		 * The start and end of the date range are stored as whole minutes since the epoch. The
		 * getters turn them back into milliseconds.
		 */
		private long dateStartMinutes;
		private long dateEndMinutes;
		private boolean shouldGetOGImages;
		private boolean shouldUseDateRange;
		private boolean shouldExportOnlyCalls;
		private boolean shouldShowAttachments;
		private boolean shouldShowReactionMessages;
		private Splitter.PDFPaperSize paperSize = Splitter.PDFPaperSize.LETTER;
		private boolean shouldExportTwoColumns;
		private boolean shouldExportInkSave;

		/**
		 * Option flags start at their defaults through reset. The date minutes are not set here,
		 * so they start at zero.
		 */
		public ExportOptionsSelection(Browser browser, String name) {
			super(browser, name);
			reset();
		}

		/**
		 * Restores every option except the two date fields, which keep their last values.
		 */
		public void reset() {
			shouldGetOGImages = true;
			shouldUseDateRange = false;
			shouldExportOnlyCalls = false;
			shouldShowAttachments = true;
			shouldExportTwoColumns = false;
			shouldExportInkSave = false;
			shouldShowReactionMessages = false;
			paperSize = Splitter.PDFPaperSize.LETTER;
		}

		/**
		 * Expects two arguments from JavaScript: an option name and its value. Numbers arrive as
		 * Double, flags as Boolean and the paper size as a String matching an enum constant.
		 * Unknown names are ignored, and a bad cast or a missing argument is printed and
		 * swallowed. The call always returns null to the page.
		 */
		@Override
		public Object function(Object[] arguments) {
			try {
				final String item = (String) arguments[0];
				Object arg = arguments[1];

				if (Main.DEBUG)
					System.out.println("CHANGE OPTION: " + item + " = " + arg);

				// The date is truncated to the minute, and arg is replaced by the rounded Date
				// only for the debug print. The raw millis are saved to preferences only while the
				// date range is switched on, so the order of option messages matters.
				if (item.equals("dateMin")) {
					long millis = ((Double) arg).longValue();
					dateStartMinutes = millisToMinutes(millis);
					arg = new Date(getDateStartMillis());
					if (shouldUseDateRange) {
						Calendar prefStart = Calendar.getInstance(Locale.getDefault());
						prefStart.setTimeInMillis(millis);
						Preferences.setPreferenceItem("dmDateRangeStart", prefStart);
						Preferences.savePreferencesInfo();
					}
				} else if (item.equals("dateMax")) {
					long millis = ((Double) arg).longValue();
					dateEndMinutes = millisToMinutes(millis);
					arg = new Date(getDateEndMillis());
					if (shouldUseDateRange) {
						Calendar prefEnd = Calendar.getInstance(Locale.getDefault());
						prefEnd.setTimeInMillis(millis);
						Preferences.setPreferenceItem("dmDateRangeEnd", prefEnd);
						Preferences.savePreferencesInfo();
					}
				} else if (item.equals("shouldUseDateRange")) {
					shouldUseDateRange = (Boolean) arg;
				} else if (item.equals("shouldGetOGImages")) {
					shouldGetOGImages = (Boolean) arg;
				} else if (item.equals("shouldExportOnlyCalls")) {
					shouldExportOnlyCalls = (Boolean) arg;
				} else if (item.equals("shouldShowAttachments")) {
					shouldShowAttachments = (Boolean) arg;
				} else if (item.equals("paperSize")) {
					paperSize = Splitter.PDFPaperSize.valueOf((String) arg);
				} else if (item.equals("shouldExportTwoColumns")) {
					shouldExportTwoColumns = (Boolean) arg;
				} else if (item.equals("shouldShowReactionMessages")) {
					shouldShowReactionMessages = (Boolean) arg;
				} else if (item.equals("shouldExportInkSave")) {
					shouldExportInkSave = (Boolean) arg;
				}
				if (Main.DEBUG)
					System.out.println("CHANGE OPTION: " + item + " = " + arg);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Integer division truncates toward zero. For example, 90,061,000 ms gives 1501 minutes.
		 */
		public static long millisToMinutes(long millis) {
			return (millis / 60000);
		}

		public boolean getShouldUseDateRange() {
			return shouldUseDateRange;
		}

		/**
		 * Gives the first millisecond of the stored minute. For example, 1501 gives 90,060,000.
		 */
		public long getDateStartMillis() {
			return dateStartMinutes * 60000;
		}

		/**
		 * Gives the last millisecond of the stored minute, which makes the range end inclusive.
		 * For example, 1501 gives 1502 * 60000 - 1 = 90,119,999.
		 */
		public long getDateEndMillis() {
			return ((dateEndMinutes + 1) * 60000) - 1;
		}

		public boolean getShouldGetOGImages() {
			return shouldGetOGImages;
		}

		public boolean getShouldExportOnlyCalls() {
			return shouldExportOnlyCalls;
		}

		public boolean getShouldShowAttachments() {
			return shouldShowAttachments;
		}
		
		public boolean getShouldExportTwoColumns() {
			return shouldExportTwoColumns;
		}

		public boolean getShouldExportInkSave() {
			return shouldExportInkSave;
		}

		public boolean getShouldShowReactionMessages() {
			return shouldShowReactionMessages;
		}

		/**
		 * Sends the saved start and end dates to the page script. Calendar.MONTH is zero-based
		 * (January is 0) and is passed as is, and -1 marks each date that has no saved value.
		 */
		public static void initializeDateRangeFromPrefs(BrowserUI browserUI) {
			int sYear = -1;
			int sMonth = -1;
			int sDay = -1;

			Object previousDateStart = Preferences.getPreferenceItem("dmDateRangeStart", null);
			if (null != previousDateStart) {
				Calendar prevStartCal = (Calendar) previousDateStart;
				sYear = prevStartCal.get(Calendar.YEAR);
				sMonth = prevStartCal.get(Calendar.MONTH);
				sDay = prevStartCal.get(Calendar.DAY_OF_MONTH);
			}

			int eYear = -1;
			int eMonth = -1;
			int eDay = -1;

			Object previousDateEnd = Preferences.getPreferenceItem("dmDateRangeEnd", null);
			if (null != previousDateEnd) {
				Calendar prevEndCal = (Calendar) previousDateEnd;
				eYear = prevEndCal.get(Calendar.YEAR);
				eMonth = prevEndCal.get(Calendar.MONTH);
				eDay = prevEndCal.get(Calendar.DAY_OF_MONTH);
			}
			if (Main.DEBUG) {
				System.out.println("initializeDateRange(" + sYear + ", " + sMonth + ", " + sDay + ", " + eYear + ", " + eMonth + ", " + eDay + ");");
			}

			browserUI.mainThreadBrowserExec("initializeDateRange(" + sYear + ", " + sMonth + ", " + sDay + ", " + eYear + ", " + eMonth + ", " + eDay + ");");
		}

		public Splitter.PDFPaperSize getPDFPaperSize() {
			return paperSize;
		}

	}
	
	/**
	 * Follows only 303, 301 and 302 responses, calling itself for each one. Any other status
	 * returns the URL it was given. currDepth starts at 0, and the call returns null once a
	 * redirect arrives at depth 10, so at most ten redirects are followed. Any exception,
	 * including a redirect with no Location header, also gives null.
	 */
	public static URL getFinalURL(URL url, int currDepth) {
	    HttpURLConnection con = null;
	    try {
	    	con = (HttpURLConnection) url.openConnection();
	    	// Redirects are turned off so each hop can be counted and relative Locations rebuilt
	    	// here.
	    	con.setInstanceFollowRedirects(false);
	    	con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36");
	    	con.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
	    	con.addRequestProperty("Referer", "https://www.google.com/");
	        con.connect();
	        int resCode = con.getResponseCode();
	        if (Main.DEBUG) System.out.println("resCode is: " + resCode);
	        if (resCode == HttpURLConnection.HTTP_SEE_OTHER
        			|| resCode == HttpURLConnection.HTTP_MOVED_PERM
        			|| resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
	            if (currDepth >= 10) {
	            	if (Main.DEBUG) System.out.println("Too many redirects, cancel.");
	            	return null;
	            }
	            String Location = con.getHeaderField("Location");
	            // A Location that starts with "/" is rebuilt from this URL's protocol, host and port.
	            if (Location.startsWith("/")) {
	                Location = url.getProtocol() + "://" + url.getAuthority() + Location;
	            }
	            return getFinalURL(new URL(Location), currDepth + 1);
	        }
	        return url;
	    } catch (Throwable e){
	    	if (Main.DEBUG) e.printStackTrace();
	    } finally {
	    	// Each level closes its own connection before its result, or its recursive call's
	    	// result, reaches the caller.
	    	if (con != null) con.disconnect();
	    }
	    return null;
	}
	
	/**
	 * Adds __a=1 to the query, using "&" if a query string already exists and "?" otherwise. The
	 * response must be a JSON object.
	 */
	public static String getIGMediaURL(String onlyUseMeToMakeURL) {
		boolean alreadyQueryUrl = onlyUseMeToMakeURL.contains("?");
		String newUrl = onlyUseMeToMakeURL + (alreadyQueryUrl ? "&__a=1" : "?__a=1");
		try {
			String postInfo = readUrl(newUrl);

			if (null == postInfo) {
				return null;
			}

			// Walks graphql, then shortcode_media, then display_url, and skips every other value
			// at each level. The first display_url found is returned. If that path is absent, or
			// the JSON can't be read, the method returns null.
			JsonReader reader = new JsonReader(new StringReader(postInfo));
			reader.beginObject();
			while (reader.hasNext()) {
				String rootKey = reader.nextName();
				if ("graphql".equals(rootKey)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String graphqlKey = reader.nextName();
						if ("shortcode_media".equals(graphqlKey)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String scmKey = reader.nextName();
								if ("display_url".equals(scmKey)) {
									String retVal = reader.nextString();
									System.out.println("returning: " + retVal);
									reader.close();
									return retVal;
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (Throwable e) {
			if (Main.DEBUG) e.printStackTrace();
			return null;
		}
		System.out.println("End of JSON");
		
		return null;
	}
	
	/**
	 * Reads the whole response as text in 1024-char chunks, using the platform default charset.
	 * Any failure while opening or reading returns null instead of throwing.
	 */
	private static String readUrl(String urlString) throws Exception {
	    BufferedReader reader = null;
	    try {
	        URL url = new URL(urlString);
	        reader = new BufferedReader(new InputStreamReader(url.openStream()));
	        StringBuffer buffer = new StringBuffer();
	        int read;
	        char[] chars = new char[1024];
	        while ((read = reader.read(chars)) != -1)
	            buffer.append(chars, 0, read); 
	        
	        reader.close();
	        return buffer.toString();
	    } catch (Throwable t) {
	    	if (reader != null) {
	    		reader.close();
	    	}
	    	return null;
	    }
	}

}
