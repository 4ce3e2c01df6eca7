/*
 * Resolves files and folders inside the app's private storage and adds a few path helpers to File.
 * Every static path helper reads AppContext.mContext, so AppContext.init must have run before any
 * of them is called. Workstep files, their thumbnails and standalone PDF folders share one private
 * directory, and templates use another. Log, temp and screenshot files sit directly in the files
 * directory. getAbsoluteParent works on the instance's own path, and deleteRecursive removes a
 * whole tree.
 */
package com.evberel.helper;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.regex.Pattern;

public final class AbsoluteFile extends File
{
	private static final long serialVersionUID = -4627809272737005291L;

	public AbsoluteFile(String path)
	{
		super(path);
	}

	public AbsoluteFile(File parent, String child)
	{
		super(parent, child);
	}

	public AbsoluteFile(String parent, String child)
	{
		super(parent, child);
	}

	public AbsoluteFile(URI uri)
	{
		super(uri);
	}

	/**
	 * Splits the absolute path on the literal text "/" plus the name and keeps the first piece:
	 * "/data/files/a.txt" with name "a.txt" gives "/data/files". For the root path the name is
	 * empty, the split on "/" returns an empty array, and "/" is kept. Any exception is logged and
	 * gives null.
	 */
	public final String getAbsoluteParent()
	{
		String parent = "/";
		try
		{
			String[] ret = getAbsolutePath().split(Pattern.quote("/" + getName()));
			if (ret.length > 0)
			{
				parent = ret[0];
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "there is something wrong with the filepath /" + getName(), e);
			return null;
		}
		return parent;
	}

	public final boolean isReadWriteableDirectory()
	{
		return (this.canRead() && this.canWrite() && this.isDirectory());
	}

	/**
	 * Depth-first, so a directory's children are deleted before the directory itself, because
	 * File.delete does not remove a non-empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory != null && fileOrDirectory.exists())
		{
			if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
			{
				for (File child : fileOrDirectory.listFiles())
				{
					deleteRecursive(child);

				}
			}
			SIGNificantLog.d("AbsoluteFile, , deleteRecursive, lösche datei/dir: " + fileOrDirectory);
			fileOrDirectory.delete();
		}
	}

	/**
	 * Context.getDir creates the private directory if it is missing; its path is copied into a
	 * plain File.
	 */
	public static File getAbsoluteInternalAppDirPath2Dir(String dirparam)
	{
		File dir = AppContext.mContext.getDir(dirparam, Context.MODE_PRIVATE);

		File absolutePath = new File(dir.toString());
		return absolutePath;
	}

	/**
	 * A null or empty filePath yields null rather than the directory itself.
	 */
	public static File getAbsoluteInternalAppDirPath2File(String dirparam, String filePath)
	{
		if (filePath == null || filePath.equalsIgnoreCase(""))
		{
			return null;
		}
		File dir = AppContext.mContext.getDir(dirparam, Context.MODE_PRIVATE);
		File absolutePath = new File(dir, filePath);
		return absolutePath;
	}

	/**
	 * Resolves to <dirparam>/<fileNameCreate>/PDFs, for example "ws1" gives <dir>/ws1/PDFs. Null
	 * passes through when the folder name is empty.
	 */
	public static File getAbsoluteInternalAppDirPath2StandalonePDFDirectory(String dirparam, String fileNameCreate)
	{
		File ret = getAbsoluteInternalAppDirPath2File(dirparam, fileNameCreate);
		if (ret == null)
		{
			return null;
		}
		else
		{
			return new File(ret, "PDFs");
		}
	}

	public static File getAbsoluteInternalAppDirPath2WorkstepFile(String filePath)
	{
		return getAbsoluteInternalAppDirPath2File("recentWorkstepsDir", filePath);
	}

	/**
	 * Resolves exactly like getAbsoluteInternalAppDirPath2WorkstepFile, so files and thumbnails
	 * share one directory.
	 */
	public static File getAbsoluteInternalAppDirPath2WorkstepThumbnail(String filePath)
	{
		return getAbsoluteInternalAppDirPath2File("recentWorkstepsDir", filePath);
	}

	public static File getAbsoluteInternalAppDirPath2StandalonePDF(String folderName)
	{
		return getAbsoluteInternalAppDirPath2StandalonePDFDirectory("recentWorkstepsDir", folderName);
	}

	public static File getAbsoluteInternalAppDirPath2TemplateFile(String filePath)
	{
		return getAbsoluteInternalAppDirPath2File("templates", filePath);
	}

	/**
	 * Resolves exactly like getAbsoluteInternalAppDirPath2TemplateFile.
	 */
	public static File getAbsoluteInternalAppDirPath2TemplateThumbnail(String filePath)
	{
		return getAbsoluteInternalAppDirPath2File("templates", filePath);
	}

	public static File getAbsoluteInternalAppDirPath2TemplateDir()
	{
		return getAbsoluteInternalAppDirPath2Dir("templates");
	}

	public static File getAbsoluteInternalAppDirPath2LogFile()
	{
		return new File(AppContext.mContext.getFilesDir(), "Log.txt");
	}

	public static File getAbsoluteInternalAppDirPath2TempFile(String fileName)
	{
		return new File(AppContext.mContext.getFilesDir(), fileName);
	}

	/**
	 * Puts the current time in milliseconds into the name, so screenshots taken at different
	 * milliseconds get different files.
	 */
	public static File getAbsoluteInternalAppDirPath2AppScreenshot()
	{
		Calendar c = Calendar.getInstance();
		return new File(AppContext.mContext.getFilesDir(), String.format("SIGNificant_screenshot_$1%s.png",
				c.getTimeInMillis()));
	}

	/**
	 * Uses a fixed name, so each issue-report screenshot replaces the previous one.
	 */
	public static File getAbsoluteInternalAppDirPath2IssueReportScreenshot()
	{
		return new File(AppContext.mContext.getFilesDir(), "SIGNificant_issueReport_screenshot.png");
	}
}
