/*
 * Provides a preview image for an attachment, building and caching a scaled JPEG at the
 * attachment's thumbnail path when that file is missing. Each constructor checks for the cached
 * file, calls createAndSaveThumbnail if needed, then decodes the file into a BitmapDrawable and
 * records its path. createAndSaveThumbnail decodes the full image and hands it to the Bitmap/File
 * overload, which scales it to the thumbnail dimension and writes it out. An OutOfMemoryError at
 * any decode or scale step shows a long toast and abandons that step. All decodes share the static
 * mBitmapOptions.
 */
package com.evberel.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature.BitmapReference;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnail {

	private BitmapDrawable mThumbnail;
	/**
	 * Holds the decoded thumbnail file's path, or the DEFAULT_ICON marker when the transparent
	 * placeholder icon is used instead.
	 */
	private String mPath = null;
	private final static String DEFAULT_ICON = "defaultIcon";

	/**
	 * Shared by every decode in this class; set once by the static block to decode full pixels,
	 * not just bounds, in the config chosen by Bitmaps.
	 */
	private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

	// Static initializer
	static {
		mBitmapOptions.inJustDecodeBounds = false;
		mBitmapOptions.inPreferredConfig = Bitmaps.getBestBitmapConfig();
	}

	public Thumbnail(BitmapReference attachment) {
		// A null reference or either null path gives the transparent placeholder and the marker
		// path instead of a decoded file.
		if ((attachment == null) || (attachment.getPath2File() == null) || (attachment.getPath2Thumbnail() == null)) {
			this.setThumbnail((BitmapDrawable) ContextCompat.getDrawable(AppContext.mContext,
					R.drawable.icon_transparent));
			setPath(DEFAULT_ICON);
			return;
		}

		File thumbnail = new File(attachment.getPath2Thumbnail());
		Bitmap bitmap = null;

		if (!thumbnail.exists()) {
			createAndSaveThumbnail(attachment);
			// only if thumbnail exists
			if (!thumbnail.exists()) {
				return;
			}

			try {
				bitmap = BitmapFactory.decodeFile(attachment.getPath2Thumbnail(), mBitmapOptions);
			} catch (java.lang.OutOfMemoryError e) {
				Bitmaps.dumpBitmap(bitmap);
				showOutOfMemoryToast();
				return;
			}
		} else {
			try {
				bitmap = BitmapFactory.decodeFile(attachment.getPath2Thumbnail(), mBitmapOptions);
			} catch (java.lang.OutOfMemoryError e) {
				Bitmaps.dumpBitmap(bitmap);
				showOutOfMemoryToast();
				return;
			}
		}
		BitmapDrawable bmp = new BitmapDrawable(AppContext.mResources, bitmap);
		this.setThumbnail(bmp);
		this.setPath(attachment.getPath2Thumbnail());
	}

	/**
	 * Works like the BitmapReference constructor, but a null attachment returns with no drawable
	 * or path at all, not the placeholder.
	 */
	public Thumbnail(Attachment attachment) {
		if (attachment == null) {
			return;
		}

		File thumbnail = new File(attachment.getPath2Thumbnail());
		Bitmap bitmap = null;

		if (!thumbnail.exists()) {
			createAndSaveThumbnail(attachment);
			// only if thumbnail exists
			if (!thumbnail.exists()) {
				return;
			}

			try {
				bitmap = BitmapFactory.decodeFile(attachment.getPath2Thumbnail(), mBitmapOptions);
			} catch (java.lang.OutOfMemoryError e) {
				Bitmaps.dumpBitmap(bitmap);
				showOutOfMemoryToast();
				return;
			}
		} else {
			try {
				bitmap = BitmapFactory.decodeFile(attachment.getPath2Thumbnail(), mBitmapOptions);
			} catch (java.lang.OutOfMemoryError e) {
				Bitmaps.dumpBitmap(bitmap);
				showOutOfMemoryToast();
				return;
			}
		}
		BitmapDrawable bmp = new BitmapDrawable(AppContext.mResources, bitmap);
		this.setThumbnail(bmp);
		this.setPath(attachment.getPath2Thumbnail());
	}

	public BitmapDrawable getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(BitmapDrawable thumbnail) {
		this.mThumbnail = thumbnail;
	}

	/**
	 * Decodes the attachment's full file, builds the thumbnail from it and then releases the
	 * decoded bitmap; a missing source file or a null decode result means no thumbnail file is
	 * written.
	 */
	public static void createAndSaveThumbnail(BitmapReference attachment) {
		if (attachment == null) {
			return;
		}

		String pathToThumbnail = attachment.getPath2Thumbnail();
		File file = new File(attachment.getPath2File());

		if (!file.exists()) {
			return;
		}

		Bitmap attachmentBitmap = null;
		try {
			attachmentBitmap = BitmapFactory.decodeFile(attachment.getPath2File(), mBitmapOptions);
		} catch (java.lang.OutOfMemoryError e) {
			Bitmaps.dumpBitmap(attachmentBitmap);
			showOutOfMemoryToast();
			return;
		}

		if (attachmentBitmap == null) {
			return;
		}

		File thumbnail = new File(pathToThumbnail);

		createAndSaveThumbnail(attachmentBitmap, thumbnail);

		attachmentBitmap = Bitmaps.dumpBitmap(attachmentBitmap);
	}

	/**
	 * Scales so the new height is roughly the thumbnail_image_height dimension in pixels. Example:
	 * dimension 100dp at density 2 gives 200px, heightOfThumbnail_dp 100; an 800px-high,
	 * 600px-wide bitmap gives scaleThumbnail 8, divided by density 4, so 150 x 200. The input
	 * bitmap is released here as well.
	 */
	public static void createAndSaveThumbnail(Bitmap bitmap, File thumbnail) {
		if ((bitmap == null) || (thumbnail == null)) {
			return;
		}

		// scale the bitmap for the thumbnails by using the height of the desired thumbnail
		float heightOfThumbnail_dp = AppContext.mResources.getDimension(R.dimen.thumbnail_image_height)
				/ AppContext.mResources.getDisplayMetrics().density;

		float scaleThumbnail = bitmap.getHeight() / heightOfThumbnail_dp;

		float hDiff = AppContext.mResources.getDisplayMetrics().density;
		float scaleValueDifference_dependingOnDensity = scaleThumbnail / hDiff;

		// create the holder for scaling the thumbnails with the JNI bridge
		JniBitmapHolder bitmapHolder = new JniBitmapHolder();
		Bitmap bm = null;

		try {
			// import the bitmap
			bitmapHolder.storeBitmap(bitmap);

			// scale the thumbnail
			int newWidth = Math.round(bitmap.getWidth() / scaleValueDifference_dependingOnDensity);
			int newHeight = Math.round(bitmap.getHeight() / scaleValueDifference_dependingOnDensity);
			// At density 1 or less the size is enlarged by 1.5; e.g. 100dp at density 1 with the
			// same bitmap gives 75 x 100, then 113 x 150.
			if (hDiff <= 1) {
				newWidth = Math.round(newWidth * 1.5f);
				newHeight = Math.round(newHeight * 1.5f);
			}
			bitmapHolder.scaleBitmap(newWidth, newHeight,
					JniBitmapHolder.ScaleMethod.BilinearInterpolation);

			// get the scaled bitmap
			bm = bitmapHolder.getBitmapAndFree();

			// If bm is still null create a scaled version of the bitmap
			if (bm == null)
				bm = Bitmap.createScaledBitmap(bitmap,
						Math.round(bitmap.getWidth() / scaleValueDifference_dependingOnDensity),
						Math.round(bitmap.getHeight() / scaleValueDifference_dependingOnDensity), true);

			// we do not need the big original bitmap anymore
			bitmap = Bitmaps.dumpBitmap(bitmap);
		} catch (java.lang.OutOfMemoryError e) {
			Bitmaps.dumpBitmap(bm);
			showOutOfMemoryToast();
			return;
		}
		Bitmaps.dumpBitmap(bitmap);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbnail);
			// Quality 100 is the highest JPEG setting; write errors are only printed, and the
			// stream is closed in every case by the finally block.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (NullPointerException | IOException npe) {
			npe.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(out);
		}
		bm = Bitmaps.dumpBitmap(bm);
	}

	/**
	 * Same steps as the BitmapReference overload, but nothing is done unless the attachment
	 * reports it is cached to disk.
	 */
	public static void createAndSaveThumbnail(Attachment attachment) {
		if (!attachment.isCached2Disk()) {
			return;
		}

		String pathToThumbnail = attachment.getPath2Thumbnail();
		File file = new File(attachment.getPath2File());

		if (!file.exists()) {
			return;
		}

		Bitmap attachmentBitmap = null;
		try {
			attachmentBitmap = BitmapFactory.decodeFile(attachment.getPath2File(), mBitmapOptions);
		} catch (java.lang.OutOfMemoryError e) {
			Bitmaps.dumpBitmap(attachmentBitmap);
			showOutOfMemoryToast();
			return;
		}

		if (attachmentBitmap == null) {
			return;
		}

		File thumbnail = new File(pathToThumbnail);

		createAndSaveThumbnail(attachmentBitmap, thumbnail);

		attachmentBitmap = Bitmaps.dumpBitmap(attachmentBitmap);
	}

	private static void showOutOfMemoryToast() {
		// Posting through runOnUiThread shows the toast on the UI thread whichever thread ran out
		// of memory.
		AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SIGNificantToast.makeText(AppContext.mContext,
						AppContext.mResources.getString(R.string.error_outofmemory),
						Toast.LENGTH_LONG, true).show();
			}

		});

	}

	private void setPath(String pathToThumbnail) {
		this.mPath = pathToThumbnail;
	}

	public String getPath() {
		return this.mPath;
	}
}
