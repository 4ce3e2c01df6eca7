package com.evberel.helper;

import com.evberel.provider.SIGNificantFileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the eSAW screen.
 */
public class ESAWFileHandler
{
	/**
	 * Creates an empty, uniquely named JPEG file for a camera picture in the shared folder, which
	 * the file provider serves to the camera app.
	 */
	public static File createImageFile() throws IOException
	{
		// Locale.US keeps ASCII digits in the name whatever the device locale.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// createTempFile adds its own unique part, so two pictures taken in the same second still
		// get different files.
		return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", SIGNificantFileProvider.getSharedFolder());
	}
}
