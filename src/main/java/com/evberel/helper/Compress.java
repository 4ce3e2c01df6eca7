/*
 * Packs a list of files into one ZIP archive. The constructors store the source paths and the
 * target path, and zip() does all the work in one pass. Each entry is named by file name only,
 * without directories. A file that is missing is skipped, and a file that fails is logged and left
 * out while the rest continue. A failure creating the archive itself is only printed.
 */
package com.evberel.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress
{
	/**
	 * Serves as both the read chunk size and the buffered input size.
	 */
	private static final int BUFFER = 4096;
	private String mZipFile;
	private String[] mFiles;

	public Compress(String[] files, String zipFile) {
		mFiles = files;
		mZipFile = zipFile;
	}

	public Compress(ArrayList<String> files, String zipFile) {
		mFiles = new String[files.size()];
		// toArray fills the presized array, so mFiles keeps the list's order.
		mFiles = files.toArray(mFiles);
		mZipFile = zipFile;
	}

	public void zip()
	{
		InputStream inStream = null;
		ZipOutputStream output = null;
		FileInputStream inFileStream = null;

		try
		{
			FileOutputStream dest = new FileOutputStream(mZipFile);
			output = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < mFiles.length; i++)
			{
				try // a file that fails is skipped, the remaining files are still compressed
				{
					File fileEntry = new File(mFiles[i]);
					// Missing files are skipped without a log entry.
					if (!fileEntry.exists())
						continue;
					inFileStream = new FileInputStream(mFiles[i]);
					inStream = new BufferedInputStream(inFileStream, BUFFER);

					String fileNameOnly = fileEntry.getName();
					if (!fileNameOnly.equals(""))
					{
						SIGNificantLog.d("Compress, Adding: " + mFiles[i]);
						// Two sources with the same file name in different folders make a
						// duplicate entry. ZipOutputStream rejects the second with an exception,
						// which the per-file catch logs.
						ZipEntry entry = new ZipEntry(fileNameOnly);
						output.putNextEntry(entry);

						int count;
						while ((count = inStream.read(data, 0, BUFFER)) != -1)
							output.write(data, 0, count);
					}
					inStream.close();
				}
				catch (Exception e2)
				{
					SIGNificantLog.w("Trying to compress " + mFiles[i]
							+ " failed with following exception (and thus was not included): ", e2);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(inStream);
			// Closing the ZIP stream writes the archive's central directory; the archive is only
			// complete after this.
			GeneralUtils.closeQuietly(output);
			GeneralUtils.closeQuietly(inFileStream);
		}
	}
}
