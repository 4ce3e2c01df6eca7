/*
 * Holds the state of one entry in the sync progress list. Each entry has a type, a random id,
 * either a workstep document or a workstep URI, a template name, a sync state and progress values.
 * An optional ProgressBar can be attached, and the progress setters push their values straight
 * into it. For parceling, writeToParcel and the Parcel constructor must handle the same fields in
 * the same order. The progress values and the bar are not parceled, so a rebuilt instance starts
 * with a progress and maximum of 0.
 */
package com.evberel.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.GeneralUtils;
import com.evberel.signature.WorkstepDocument;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Container class to store the current state of an item in the sync progress
 * list
 */
public class WorkstepSyncState implements Parcelable, Serializable {
	private static final long serialVersionUID = 258697270765336794L;
	private WorkstepSyncStateType mType;
	private String mSyncStateId;
	private WorkstepDocument mWorkstepDocument;
	private Uri mWorkstepUri;
	private String mTemplateName;
	private SyncState mSyncState;
	/**
	 * The view bound to this entry, if any; setProgress and setProgressMax update it so the list
	 * row follows the stored values.
	 */
	private ProgressBar mProgressBar;
	private int mProgressMax;
	private int mProgress;

	/**
	 * Gives the entry a new random id and a default progress range of 0 to 100.
	 */
	public WorkstepSyncState(WorkstepSyncStateType type) {
		mType = type;
		mSyncStateId = GeneralUtils.generateRandomUUIDString();
		mProgressMax = 100;
		mProgress = 0;
	}

	/**
	 * Only the id is set here, so the type is null and the progress maximum is 0 until a setter
	 * runs.
	 */
	public WorkstepSyncState() {
		mSyncStateId = GeneralUtils.generateRandomUUIDString();
	}

	/**
	 * Get the unique sync state id
	 */
	public String getSyncStateId() {
		return mSyncStateId;
	}

	/**
	 *  Get the title of the sync state
	 */
	public String getTitle() {
		// Uses the document's workstep name unless it is null or blank, and then falls back to the
		// workstep id. Without a document, it uses the URI's last path segment, so the URI must be
		// set or a NullPointerException follows; a path a/b/c gives "c".
		if (mWorkstepDocument != null) {
			if (mWorkstepDocument.mWorkstepName == null || mWorkstepDocument.mWorkstepName.trim().length() == 0) {
				return mWorkstepDocument.getWorkstepId();
			} else {
				return mWorkstepDocument.mWorkstepName;
			}
		} else {
			return mWorkstepUri.getLastPathSegment();
		}
	}

	public WorkstepDocument getWorkstepDocument() {
		return mWorkstepDocument;
	}

	public void setWorkstepDocument(WorkstepDocument workstepDocument) {
		mWorkstepDocument = workstepDocument;
	}

	public Uri getWorkstepUri() {
		return mWorkstepUri;
	}

	public void setWorkstepUri(Uri workstepUri) {
		mWorkstepUri = workstepUri;
	}

	public String getTemplateName() {
		return mTemplateName;
	}

	public void setTemplateName(String templateName) {
		mTemplateName = templateName;
	}

	public SyncState getSyncState() {
		return mSyncState;
	}

	public void setSyncState(SyncState syncState) {
		mSyncState = syncState;
	}

	public WorkstepSyncStateType getType() {
		return mType;
	}

	public void setType(WorkstepSyncStateType type) {
		mType = type;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public int getProgressMax() {
		return mProgressMax;
	}

	public void setProgressMax(int progressMax) {
		mProgressMax = progressMax;
		if (mProgressBar != null) {
			mProgressBar.setMax(progressMax);
		}
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
		if (mProgressBar != null) {
			mProgressBar.setProgress(mProgress);
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
	 * the other mixes up the fields. The progress fields keep their default of 0.
	 */
	public WorkstepSyncState(Parcel source) {
		mType = source.readParcelable(WorkstepSyncStateType.class.getClassLoader());
		mWorkstepDocument = source.readParcelable(WorkstepDocument.class.getClassLoader());
		mWorkstepUri = source.readParcelable(Uri.class.getClassLoader());
		mTemplateName = source.readString();
		mSyncState = source.readParcelable(SyncState.class.getClassLoader());
		mSyncStateId = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mType, flags);
		dest.writeParcelable(mWorkstepDocument, flags);
		dest.writeParcelable(mWorkstepUri, flags);
		dest.writeString(mTemplateName);
		dest.writeParcelable(mSyncState, flags);
		dest.writeString(mSyncStateId);
	}

	/**
	 * Used by Android to rebuild entries and arrays of entries from a Parcel.
	 */
	public static final Parcelable.Creator<WorkstepSyncState> CREATOR = new Parcelable.Creator<WorkstepSyncState>() {

		@Override
		public WorkstepSyncState createFromParcel(Parcel source) {
			return new WorkstepSyncState(source);
		}

		@Override
		public WorkstepSyncState[] newArray(int size) {
			return new WorkstepSyncState[size];
		}
	};

	/**
	 * Extract the WorkstepSyncState from a parcelable list
	 */
	public static ArrayList<WorkstepSyncState> convertParcelableArrayList2WorkstepSyncStateArrayList(ArrayList<Parcelable> parcelableArrayList) {
		// Returns null, not an empty list, when the input is null or empty. Each element is cast,
		// so an element of another Parcelable type throws ClassCastException.
		ArrayList<WorkstepSyncState> tempStateList = null;
		if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
			tempStateList = new ArrayList<WorkstepSyncState>();
			for (Parcelable p : parcelableArrayList) {
				tempStateList.add((WorkstepSyncState) p);
			}
		}
		return tempStateList;
	}
}
