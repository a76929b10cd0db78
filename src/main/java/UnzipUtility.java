/*
 * Inspects and extracts zip archives through java.util.zip.ZipFile. One method scans entry names
 * for an extension; the other writes each entry under a destination folder after checking its
 * canonical path. Both open the archive in try-with-resources, so it is closed on every exit,
 * early return and IOException included.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers for the chat-export products: look into a download and unpack it.
 */
public class UnzipUtility
{
	/**
	 * True if any entry name ends with dotExt, ignoring case.
	 */
	static boolean zipContainsExtension(String zipPath, String dotExt) throws IOException
	{
		// Both sides are lowercased, so the suffix test on the full entry name lets "a/B.TXT"
		// match ".txt".
		String lowerExt = dotExt.toLowerCase();
		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements())
			{
				if(entries.nextElement().getName().toLowerCase().endsWith(lowerExt))
					return true;
			}
		}
		return false;
	}

	/**
	 * Extracts zipPath into destDir, creating folders as needed. destDir may already hold other
	 * parts of a multi-part download; with overwrite, existing files are replaced, otherwise they
	 * are kept. Entries that would land outside destDir are rejected.
	 */
	static void unzip(String zipPath, File destDir, boolean overwrite) throws IOException
	{
		File destRoot = destDir.getCanonicalFile();
		if(!destRoot.isDirectory() && !destRoot.mkdirs())
			throw new IOException("Cannot create folder " + destRoot);
		// The trailing separator makes the prefix test exact: with root /out, the entry ../out2/x
		// resolves to /out2/x, which starts with "/out" but not with "/out/", so it is rejected.
		String rootPrefix = destRoot.getPath() + File.separator;

		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Canonicalising folds away ".." and symbolic links before the containment test.
				File target = new File(destRoot, entry.getName()).getCanonicalFile();
				if(!target.equals(destRoot) && !target.getPath().startsWith(rootPrefix))
					throw new IOException("Zip entry outside the target folder: " + entry.getName());

				if(entry.isDirectory())
				{
					if(!target.isDirectory() && !target.mkdirs())
						throw new IOException("Cannot create folder " + target);
					continue;
				}

				File parent = target.getParentFile();
				if(parent != null && !parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create folder " + parent);
				// Parent folders are created before this check, so a skipped file still leaves its
				// folders behind.
				if(target.exists() && !overwrite)
					continue;

				// FileOutputStream truncates an existing file, which is how overwrite replaces it.
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
				{
					in.transferTo(out);
				}
			}
		}
	}
}
