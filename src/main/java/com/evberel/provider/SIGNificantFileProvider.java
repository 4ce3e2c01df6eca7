/*
 * Turns local files into FileProvider content URIs and places them on view, send or capture
 * intents. Files to share are first copied into a "sharedFiles" cache folder unless they are
 * already there. URIs are made for the copies with the authority from GeneralUtils, and read and
 * write URI grants are added. The send path keeps copy names unique and picks single or multiple
 * send from the number of copies that succeeded. Received files get an output URI under a
 * "receivedFiles" cache folder. Failures are logged and leave the intent unchanged or partly set.
 */
package com.evberel.provider;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SIGNificantFileProvider extends FileProvider
{
	public static void prepareViewIntentForShareFile(Intent intentToModify, File file)
	{
		if (intentToModify == null || !intentToModify.getAction().equals(Intent.ACTION_VIEW) || file == null)
		{
			return;
		}

		try
		{
			File sharedFile = copySharedFile(file);
			if (sharedFile == null)
			{
				return;
			}

			String mimeType = FileHandler.getMimeType(file.getAbsolutePath());
			if (mimeType == null)
			{
				mimeType = "*/*";
			}
			Uri uri = getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), sharedFile);

			intentToModify.setDataAndType(uri, mimeType);
			intentToModify.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		catch (Exception e)
		{
			SIGNificantLog.w("Preparing intent for file sharing (ACTION_VIEW) failed with exception: ", e);
		}
	}

	public static void prepareSendIntentForShareFile(Intent intentToModify, File file)
	{
		ArrayList<File> singleFileList = new ArrayList<>();
		singleFileList.add(file);
		prepareSendIntentForShareFiles(intentToModify, singleFileList);
	}

	/**
	 * Accepts SEND or SEND_MULTIPLE, but the action is rewritten afterwards to fit how many URIs
	 * were actually produced.
	 */
	public static void prepareSendIntentForShareFiles(Intent intentToModify, ArrayList<File> filesToShare)
	{
		if (intentToModify == null || filesToShare == null || filesToShare.size() <= 0 ||
				!(intentToModify.getAction().equals(Intent.ACTION_SEND) || intentToModify.getAction().equals(Intent.ACTION_SEND_MULTIPLE)))
		{
			return;
		}

		try
		{
			ArrayList<Uri> shareUris = new ArrayList<>();
			ArrayList<String> usedNames = new ArrayList<>();

			for (File fileToShare : filesToShare)
			{
				String shareName = null;
				if (fileToShare != null)
				{
					shareName = fileToShare.getName();
					// All copies land in one folder, so repeated names get a counter prefix: three
					// files named a.pdf become a.pdf, 1_a.pdf and 2_a.pdf.
					for (int i = 1; usedNames.contains(shareName); i++)
					{
						shareName = i + "_" + fileToShare.getName();
					}
					usedNames.add(shareName);
				}
				// A null entry passes a null name, and copySharedFile returns null for it, so it
				// is skipped; failed copies are skipped the same way.
				File sharedFile = copySharedFile(fileToShare, shareName);
				if (sharedFile != null)
				{
					Uri uri = FileProvider.getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), sharedFile);
					shareUris.add(uri);
				}
			}

			// When no copy succeeded, the intent is left without a stream or flags.
			if (shareUris.size() <= 0)
			{
				return;
			}

			if (shareUris.size() == 1)
			{
				intentToModify.setAction(Intent.ACTION_SEND);
				intentToModify.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
			}
			else
			{
				intentToModify.setAction(Intent.ACTION_SEND_MULTIPLE);
				intentToModify.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
			}

			intentToModify.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		catch (Exception e)
		{
			SIGNificantLog.w("Preparing intent for file sharing (ACTION_SEND) failed with exception: ", e);
		}
	}

	public static File getSharedFolder()
	{
		// Created on demand inside the app cache directory; the mkdirs result is not checked.
		File fileDirectory = new File(AppContext.mContext.getCacheDir() + File.separator + "sharedFiles");
		if (!fileDirectory.exists())
		{
			fileDirectory.mkdirs(); // create if not exists
		}
		return fileDirectory;
	}

	public static File copySharedFile(File fileToClone)
	{
		return copySharedFile(fileToClone, null);
	}

	public static File copySharedFile(File fileToClone, String fileName)
	{
		if (fileToClone == null)
		{
			return null;
		}

		File sharedFolder = getSharedFolder();
		// A file whose parent is already the shared folder is returned as-is, with no copy.
		if (!sharedFolder.getAbsolutePath().equals(fileToClone.getParent()))
		{
			// A null or empty name keeps the original file name.
			File destinationFile = new File(sharedFolder, TextUtils.isEmpty(fileName) ? fileToClone.getName() : fileName);
			try
			{
				FileHandler.copyUsingGoogleCommonLibrary(fileToClone, destinationFile);
				return destinationFile;
			}
			catch (IOException e)
			{
				SIGNificantLog.w("SIGNificantFileProvider: Error while copying file for sharing: " + fileToClone, e);
				return null;
			}
		}

		return fileToClone;
	}

	/**
	 * Points EXTRA_OUTPUT at a file under the "receivedFiles" cache folder so the receiving app
	 * writes there. It returns that File so the caller can read it afterwards, or null on failure.
	 */
	public static File prepareIntentForReceivedFile(Intent intentToModify, String filePath)
	{
		if (intentToModify == null)
		{
			return null;
		}

		try
		{
			//default directory for received files (but not shared externally!)

			File fileDirectory = new File(AppContext.mContext.getCacheDir() + File.separator + "receivedFiles");
			if (!fileDirectory.exists())
			{
				fileDirectory.mkdirs(); // create if not exists
			}

			File create = new File(fileDirectory + File.separator + filePath);
			intentToModify.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), create));
			intentToModify.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			return create;
		}
		catch (Exception e)
		{
			SIGNificantLog.w("Preparing intent for file sharing failed with exception: ", e);
			return null;
		}
	}
}
