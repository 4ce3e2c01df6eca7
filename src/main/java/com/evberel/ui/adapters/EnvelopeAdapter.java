/*
 * Builds the navigation drawer rows for the documents in an envelope, using the shared
 * nav_drawer_item layout. Per-document data comes from the EnvelopeDocumentInformation items. The
 * thumbnail, tasks and attachments come from the static WorkstepDocumentHandler.mWorkstepDocument,
 * matched by doc ref number. Each row shows a first-page thumbnail scaled to fit the drawer,
 * "number: name", a required marker, an open/total task count while the workstep is not finished
 * or rejected, and an attachment count. Each part is bound in its own try block, so a failure in
 * one hides or skips only that part.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.EnvelopeInformation;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

/**
 * Extension of the ArrayAdapter to display the content of an
 * envelope workstep document in the navigation drawer
 */
public class EnvelopeAdapter extends ArrayAdapter<EnvelopeDocumentInformation> {
	/**
	 * The backing list; the constructor never leaves it null.
	 */
	private ArrayList<EnvelopeDocumentInformation> mItems;

	public EnvelopeAdapter(EnvelopeInformation envelopeInformation) {
		super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);
		// The envelope information is itself the list of documents and is used directly, not
		// copied; a null envelope gives an empty list.
		mItems = (envelopeInformation == null) ? new ArrayList<EnvelopeDocumentInformation>() : envelopeInformation;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationDrawerAdapterContainer.NavigationDrawerItemContainer navigationDrawerItemContainer;
		if (convertView == null) {
			LayoutInflater inflater = AppContext.getLayoutInflater(true);
			convertView = inflater.inflate(R.layout.nav_drawer_item, null);
			navigationDrawerItemContainer = new NavigationDrawerAdapterContainer.NavigationDrawerItemContainer();
			navigationDrawerItemContainer.mDrawerItemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
			navigationDrawerItemContainer.mIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
			navigationDrawerItemContainer.mIconProgress = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
			navigationDrawerItemContainer.mSync = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
			navigationDrawerItemContainer.mDelete = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);
			navigationDrawerItemContainer.mHasAttachment = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);
			navigationDrawerItemContainer.mName = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
			navigationDrawerItemContainer.mRequired = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
			navigationDrawerItemContainer.mOpenTasks = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
			navigationDrawerItemContainer.mCreationDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_creationdate);
			navigationDrawerItemContainer.mExpireDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);
			navigationDrawerItemContainer.mTitleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
			navigationDrawerItemContainer.mExtraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
			navigationDrawerItemContainer.mIconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);
			navigationDrawerItemContainer.mDescriptionLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_description_layout);
			navigationDrawerItemContainer.mActionItemlayout = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_action_icon_layout);
			navigationDrawerItemContainer.mProgressBar = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);
			convertView.setTag(navigationDrawerItemContainer);
		} else {
			navigationDrawerItemContainer = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) convertView.getTag();
		}
		try {
			// The layout is shared with other drawer rows, so views that envelope rows don't use
			// are hidden on every bind, including recycled rows.
			navigationDrawerItemContainer.mIconProgress.setVisibility(View.INVISIBLE);
			navigationDrawerItemContainer.mActionItemlayout.setVisibility(View.GONE);
			navigationDrawerItemContainer.mProgressBar.setVisibility(View.GONE);
			navigationDrawerItemContainer.mCreationDate.setVisibility(View.GONE);
			// The global current document supplies thumbnails, tasks and attachments; the null
			// checks are left to the surrounding try blocks.
			WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
			final EnvelopeDocumentInformation information = mItems.get(position);
			try {
				// Maps page 0 of this doc ref to a document index and then fetches that document's
				// thumbnail.
				int docId = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(0, information.getDocRefNumber());
				Drawable thumbnail = WorkstepDocumentHandler.mWorkstepDocument.getThumbnailForIndex(docId);
				if (thumbnail != null) {
					LayoutParams params = navigationDrawerItemContainer.mIcon.getLayoutParams();
					// Converts the thumbnail's intrinsic size using the display density.
					float heightInPixel = thumbnail.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
					float widthInPixel = thumbnail.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;
					// The limit is 30% of the drawer's content width. For example, a 320 px drawer
					// with a 56 px sidebar and 8 px padding gives (320 - 56 - 16) × 0.3 = 74.4 px.
					float maxWidth = (AppContext.mResources.getDimension(R.dimen.drawer_size)-AppContext.mResources.getDimension(R.dimen.drawer_sidebar)-AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding)*2)*0.3f;

					// Keeps the aspect ratio when capping the width: 200×100 px with a 74.4 px
					// limit becomes 74.4×37.2, which rounds to 74×37.
					if (widthInPixel > maxWidth) {
						float heightRatio = heightInPixel/widthInPixel;
						heightInPixel = maxWidth*heightRatio;
						widthInPixel = maxWidth;
					}
					params.height = Math.round(heightInPixel);
					params.width = Math.round(widthInPixel);
					navigationDrawerItemContainer.mIcon.setLayoutParams(params);
					navigationDrawerItemContainer.mIcon.requestLayout();
					navigationDrawerItemContainer.mIcon.setImageDrawable(thumbnail);
				} else {
					// Without a thumbnail, a transparent placeholder at wrap-content size keeps
					// the icon slot in place.
					LayoutParams params = navigationDrawerItemContainer.mIcon.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					params.width = LayoutParams.WRAP_CONTENT;
					navigationDrawerItemContainer.mIcon.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.icon_transparent));
					navigationDrawerItemContainer.mIcon.setLayoutParams(params);
					navigationDrawerItemContainer.mIcon.requestLayout();
				}
				navigationDrawerItemContainer.mIcon.setBackgroundColor(Color.BLACK);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			navigationDrawerItemContainer.mName.setVisibility(View.VISIBLE);
			navigationDrawerItemContainer.mName.setText(information.getDocRefNumber() + ": "
					+ information.getDocumentName());
			// The required marker shows only for documents that are not optional.
			if (information.isOptionalDocument()) {
				navigationDrawerItemContainer.mRequired.setVisibility(View.GONE);
			} else {
				navigationDrawerItemContainer.mRequired.setVisibility(View.VISIBLE);
			}
			navigationDrawerItemContainer.mName.setTextColor((information.isEnabled() ? Color.BLACK : Color.LTGRAY));
			try {
				if (!workstepDocument.isFinishedOrRejected()) {
					navigationDrawerItemContainer.mOpenTasks.setVisibility(View.VISIBLE);
					navigationDrawerItemContainer.mOpenTasks.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable));
					navigationDrawerItemContainer.mOpenTasks.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable), null, null, null);

					// Counts tasks on this doc ref, skipping ReadAgreement tasks. Two such tasks,
					// one completed, plus one ReadAgreement give 1 open out of 2.
					int openTasksCount = 0;
					int allTasksCount = 0;
					for (Task t : workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
						if (t.getDocRefNumber() == information.getDocRefNumber()) {
							if (t.mType != TaskType.ReadAgreement) {
								allTasksCount++;
								if (!t.isCompleted()) {
									openTasksCount++;
								}
							}
						}
					}
					// The format string takes the open count first and then the total.
					String openTaskText = String.format(AppContext.mResources.getString(R.string.tasklistentries), openTasksCount, allTasksCount);
					navigationDrawerItemContainer.mOpenTasks.setText(" " + openTaskText);
				} else {
					navigationDrawerItemContainer.mOpenTasks.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any failure, such as missing workstep info, hides the task count instead of
				// showing a wrong one.
				navigationDrawerItemContainer.mOpenTasks.setVisibility(View.GONE);
			}
			try {
				// Counts attachments on this doc ref; the text goes into the view named for the
				// expire date.
				int attachmentCount = 0;
				for (Attachment a : workstepDocument.mWorkstepInfo.mAttachments) {
					if (a.getDocRefNumber() == information.getDocRefNumber()) {
						attachmentCount++;
					}
				}
				navigationDrawerItemContainer.mHasAttachment.setVisibility((attachmentCount > 0) ? View.VISIBLE : View.GONE);
				String attachmentText = String.format(AppContext.mResources.getString(R.string.attachmententries), attachmentCount);
				navigationDrawerItemContainer.mExpireDate.setText(attachmentText);
				int filterColor = ContextCompat.getColor(AppContext.mContext, R.color.attachment_indicator_color);
				navigationDrawerItemContainer.mHasAttachment.setColorFilter(filterColor);
			} catch (Exception e) {
				// If counting fails, both the attachment icon and its text are hidden.
				navigationDrawerItemContainer.mHasAttachment.setVisibility(View.GONE);
				navigationDrawerItemContainer.mExpireDate.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public EnvelopeDocumentInformation getItem(int position) {
		// Returns null for an out-of-range position instead of throwing.
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : -1;
	}

}
