/*
 * Extends the drawer adapter to show attachments. After the base class binds the row, it replaces
 * the icon with the attachment's thumbnail or a file-type icon. It fills the extra line with the
 * MIME type and, when the workstep document has envelopes, the envelope name. Binding errors are
 * caught, so a bad item leaves its row partly bound instead of failing the list.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerItemContainer;
import com.evberel.workstepcontroller.Attachment;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationDrawerAttachmentAdapter extends NavigationDrawerAdapter {

	public NavigationDrawerAttachmentAdapter(ArrayList<NavigationDrawerItem> items) {
		super(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationDrawerItemContainer ndic;
		// The base call inflates or recycles the row and sets the holder tag that the next line
		// reads.
		convertView = super.getView(position, convertView, parent);
		ndic = (NavigationDrawerItemContainer) convertView.getTag();

		try {
			NavigationDrawerItem item = mItems.get(position);
			Attachment attachment = item.getAttachment();

			// The item's own icon is the fallback, and a file path swaps it for
			// AttachmentFileHandler's icon for that path.
			Drawable icon = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
			if (attachment != null) {
				if (attachment.getPath2File() != null) {
					int resource;
					resource = AttachmentFileHandler.getIcon(attachment.getPath2File());
					icon = ContextCompat.getDrawable(AppContext.mContext, resource);
				}
				try {
					Thumbnail thumbnail = attachment.getThumbnail();
					if (thumbnail != null && thumbnail.getThumbnail() != null) {
						ndic.mIcon.setImageDrawable(thumbnail.getThumbnail());
						ndic.mIcon.setBackgroundColor(Color.BLACK);
						// A color of 0x00000000 is fully transparent, so this filter leaves the
						// thumbnail's own colors unchanged.
						ndic.mIcon.setColorFilter(0x00000000);
					} else {
						ndic.mIcon.setImageDrawable(icon);
						ndic.mIcon.setBackgroundColor(Color.TRANSPARENT);
					}
				} catch (Exception ex) {
					ndic.mIcon.setImageDrawable(icon);
					ndic.mIcon.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				ndic.mIcon.setImageDrawable(icon);
				ndic.mIcon.setBackgroundColor(Color.TRANSPARENT);
			}

			ndic.mHasAttachment.setVisibility(View.GONE);

			ndic.mIconProgress.setVisibility(View.GONE);

			String file_size = "";
			Bitmap file_size_icon = null;

			if (attachment != null) {
				try {
					Drawable file_size_drawable = AttachmentFileHandler.getMimeTypeIntentAppIcon(attachment.getPath2File());
					if (file_size_drawable != null) {
						final int[] dimensions = new int[]{3, 3};
						float factor;
						// With dimensions[0] = 3 and a density of 2.0, factor is 1.5, so a
						// 48-pixel-wide app icon is scaled down to 32 pixels.
						factor = (float) dimensions[0] / (float) AppContext.mResources.getDisplayMetrics().density;
						// The cast expects a BitmapDrawable; any other drawable throws into the
						// catch below, which leaves file_size empty.
						file_size_icon = ((BitmapDrawable) file_size_drawable).getBitmap();
						file_size_icon = Bitmap.createScaledBitmap(file_size_icon, (int) (file_size_drawable.getIntrinsicWidth() / factor), (int) (file_size_drawable.getIntrinsicHeight() / factor), false);
					}
					file_size = FileHandler.getMimeType(attachment.getPath2File());
					if (Build.VERSION.SDK_INT >= 24) Locale.getDefault(Locale.Category.DISPLAY);
					else Locale.getDefault();
				} catch (Exception ex) {
					SIGNificantLog.w("Significant", "Cannot get the mime tpye for the following path: " + attachment.getPath2File(), ex);
					ex.printStackTrace();
				}
			}
			// file_size holds the MIME type from FileHandler.getMimeType, and the extra container
			// shows when that is non-empty or the document has envelopes.
			if ((file_size != null && !file_size.equals("")) || WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
				ndic.mExtraContainer.setVisibility(View.VISIBLE);

				ndic.mProgressBar.setVisibility(View.GONE);

				ndic.mDelete.setVisibility(View.GONE);
				ndic.mSync.setVisibility(View.GONE);

				ndic.mCreationDate.setVisibility(View.GONE);

				if (WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
					try {
						ndic.mOpenTasks.setVisibility(View.VISIBLE);
						ndic.mOpenTasks.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.folder_workstep_count_color));
						// Doc ref numbers are read as one-based, so reference 1 reads envelope
						// name 0. A null attachment or a failed lookup throws, which hides the
						// line.
						ndic.mOpenTasks.setText(WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeName(attachment.getDocRefNumber() - 1));
					} catch (Exception ex) {
						ndic.mOpenTasks.setVisibility(View.GONE);
					}
				} else ndic.mOpenTasks.setVisibility(View.GONE);

				if (file_size != null && !file_size.equals("")) {
					ndic.mExpireDate.setVisibility(View.VISIBLE);
					// file_size_icon is still null if no app icon was found, and it is wrapped as
					// a BitmapDrawable either way and placed left of the text.
					ndic.mExpireDate.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(AppContext.mResources, file_size_icon), null, null, null);
					ndic.mExpireDate.setText(" " + file_size);
				} else ndic.mExpireDate.setVisibility(View.GONE);
			} else ndic.mExtraContainer.setVisibility(View.GONE);

		} catch (Exception ex) {
		}
		return convertView;
	}
}
