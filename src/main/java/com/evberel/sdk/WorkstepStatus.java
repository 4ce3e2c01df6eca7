package com.evberel.sdk;

import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

/**
 * Class to provide information about a workstep.
 */
@SuppressWarnings("unused")
public class WorkstepStatus
{
	/**
	 * Both unsigned counts come only from rectangles with mIsCompleted false, split by
	 * isSignatureAdhoc(); they stay 0 when mRects is null.
	 */
	private int mUnsignedAdhocFields, mUnsignedPredefinedFields;
	/**
	 * Filled from mPictureRects the same way; the two picture counts stay 0 when that list is
	 * null.
	 */
	private int mIncompleteAdhocPictureAnnotations, mIncompletePredefinedPictureAnnotations;
	private boolean mWorkstepFinished, mWorkstepRejected;
	private int mTotalNumberOfSignatures, mAppliedSignatures, mAppliedTextAnnotations, mAppliedFreehandAnnotations, mAppliedPictureAnnotations;
	private int mAppliedAttachments, mAppendedDocuments, mFilledFormsGroup;
	/**
	 * Stays null unless the status map holds a workstepRejectMessage entry.
	 */
	private String mWorkstepRejectMessage;
	/**
	 * Deep copy taken once in the constructor, so later changes to the workstep do not show here;
	 * null when the document has no workstep information.
	 */
	private WorkStepInformation mWorkstepInfo;
	
	/**
	 * Takes a snapshot of the workstep's counts and flags; no field is updated after construction,
	 * so build a new instance to see the current state.
	 */
	public WorkstepStatus(String workstepId) throws IllegalArgumentException
	{
		WorkstepDocument wsd = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		// An unknown id fails fast rather than returning a status with every field at zero.
		if(wsd == null)
			throw new IllegalArgumentException("Workstep with id '" + workstepId + "' does not exist, whereas the current state cannot be asked for.");
		// Either list may be null, and then its counts stay 0 instead of throwing.
		if(wsd.mRects != null)
			for(SignatureRectangle rect : wsd.mRects)
				if(!rect.mIsCompleted)
				{
					if(rect.isSignatureAdhoc())
						mUnsignedAdhocFields++;
					else
						mUnsignedPredefinedFields++;
				}

		if(wsd.mPictureRects != null)
			for(PictureRectangle picRect : wsd.mPictureRects)
				if(!picRect.mIsCompleted)
				{
					if(picRect.isPictureAdhoc())
						mIncompleteAdhocPictureAnnotations++;
					else
						mIncompletePredefinedPictureAnnotations++;
				}

		// Finished and rejected are read straight from the document, not from the status map, so
		// they are set even when mWorkstepInfo is null.
		mWorkstepFinished = wsd.isFinished();
		mWorkstepRejected = wsd.isRejected();
		
		// Every key below is optional; a missing key leaves its field at the default 0 (or null
		// for the message). The casts expect an Integer or String value in the map, and any other
		// type throws ClassCastException.
		if(wsd.mWorkstepInfo != null && wsd.mWorkstepInfo.mWorkstepStatus != null)
		{
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.totalNumberOfSignatures))
				mTotalNumberOfSignatures = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedSignatures))
				mAppliedSignatures = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures);

			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedTextAnnotations))
				mAppliedTextAnnotations = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedFreeHandAnnotations))
				mAppliedFreehandAnnotations = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedPictureAnnotations))
				mAppliedPictureAnnotations = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedPictureAnnotations);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedAttachments))
				mAppliedAttachments = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appendedDocuments))
				mAppendedDocuments = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.filledFormGroups))
				mFilledFormsGroup = (int)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.filledFormGroups);
			
			if(wsd.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.workstepRejectMessage))
				mWorkstepRejectMessage = (String)wsd.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejectMessage);
		}
		
		// Checked apart from the status map, so the copy is still taken when mWorkstepStatus is
		// null.
		if(wsd.mWorkstepInfo != null)
			mWorkstepInfo = wsd.mWorkstepInfo.getDeepCopy();
	}

    /**
     * Gets the total number of signatures.
     * @return Total number of signatures.
     */
	public int getTotalNumberOfSignatures()
	{
		return mTotalNumberOfSignatures;
	}

	/**
	 * Gets the number of <b>signature mask annotations which are signed.</b>
	 * @return Number of <b>signature mask annotations which are signed.</b>
	 */
	public int getNumberOfAppliedSignatures()
	{
		return mAppliedSignatures;
	}

	/**
	 * Gets the number of <b>adhoc signature mask annotations which are not signed yet.</b>
	 * @return Number of <b>adhoc signature mask annotations which are not signed yet.</b>
	 */
	public int getNumberOfUnsignedAdhocFields()
	{
		return mUnsignedAdhocFields;
	}

	/**
	 * Gets the number of <b>predefined (not adhoc) signature mask annotations which are not signed yet.</b>
	 * @return Number of <b>predefined (not adhoc) signature mask annotations which are not signed yet.</b>
	 */
	public int getNumberOfUnsignedPredefinedFields()
	{
		return mUnsignedPredefinedFields;
	}

	/**
	 * Gets the number of applied text annotations to the document.
	 * @return Number of applied text annotations to the document.
	 */
	public int getNumberOfAppliedTextAnnotations()
	{
		return mAppliedTextAnnotations;
	}

	/**
	 * Gets the number of applied freehand annotations to the document.
	 * @return Number of applied freehand annotations to the document.
	 */
	public int getNumberOfAppliedFreehandAnnotations()
	{
		return mAppliedFreehandAnnotations;
	}

	/**
	 * Gets the number of applied picture annotations to the document.
	 * @return Number of applied picture annotations to the document.
	 */
	public int getNumberOfAppliedPictureAnnotations()
	{
		return mAppliedPictureAnnotations;
	}

	/**
	 * Gets the number of adhoc picture rectangles which are not filled yet.
	 * @return Number of adhoc picture rectangles which are not filled yet.
	 */
	public int getNumberOfIncompleteAdhocPictureAnnotations()
	{
		return mIncompleteAdhocPictureAnnotations;
	}

	/**
	 * Gets the number of predefined (not adhoc) picture rectangles which are not filled yet.
	 * @return Number of predefined (not adhoc) picture rectangles which are not filled yet.
	 */
	public int getNumberOfIncompletePredefinedPictureAnnotations()
	{
		return mIncompletePredefinedPictureAnnotations;
	}

	/**
	 * Gets the number of applied attachments.
	 * @return Number of applied attachments.
	 */
	public int getNumberOfAppliedAttachments()
	{
		return mAppliedAttachments;
	}

	/**
	 * Gets the number of form groups which are currently filled.
	 * @return Number of form groups which are currently filled.
	 */
	public int getNumberOfFilledFormGroups()
	{
		return mFilledFormsGroup;
	}

	/**
	 * Gets the number of additional documents which are appended to the document.
	 * @return Number of additional documents which are appended to the document.
	 */
	public int getNumberOfAppendedDocuments()
	{
		return mAppendedDocuments;
	}

	/**
	 * Gets whether this workstep is finished or not.
	 * @return Whether this workstep is finished or not.
	 */
	public boolean isWorkstepFinished()
	{
		return mWorkstepFinished;
	}

	/**
	 * Gets whether this workstep is rejected or not.
	 * @return Whether this workstep is rejected or not.
	 */
	public boolean isWorkstepRejected()
	{
		return mWorkstepRejected;
	}

	/**
	 * Gets the message given as reason for rejecting the workstep.
	 * @return The message given as reason for rejecting the workstep or null
	 */
	public String getWorkstepRejectMessage()
	{
		return mWorkstepRejectMessage;
	}

    /**
     * Gets (a deep copy of) the workstep information.
     * The workstep information is only valid at the time this <tt>WorkstepStatus</tt> object is created!
     * @return (a deep copy of) the workstep information
     * or null if there is no workstep information specified
     */
	public WorkStepInformation getWorkStepInformation()
	{
		return mWorkstepInfo;
	}
}
