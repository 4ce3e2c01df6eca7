package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Specifies actions that have to be invoked after a sync job has finished.
 */
public enum PostSyncAction implements Parcelable
{
  /**
   * Get the document content after the current workstep has been synced.
   */
  GetDocumentContent_v1,
  /**
   * Get the document content after the current workstep has been synced and
   * send the file to a third party application.
   */
  GetDocumentContent_v1_4Send,
  /**
   * Call the finish action after the current workstep has been finished and
   * synced.
   */
  CallFinishActionAfterFinish,
  /**
   * Call the finish action after the current workstep has been rejected and
   * synced.
   */
  CallFinishActionAfterReject,
  /**
   * Do nothing after sync
   */
  DoNothing,
  /**
   * Send issue report after sync
   */
  SendIssueReport,
  /**
   * Send document link for issue report after sync
   */
  SendDocumentLink,
  /**
   * Get the document content after the current workstep has been synced and
   * open the document with a third party application.
   */
  GetDocumentContent_v1_4OpenWith,
  /**
   * Get the document content after the current workstep has been synced and
   * view the document within the sdk.
   */
  GetDocumentContent_v1_4ViewIn,
  /**
   * Set the document as a 'template' on the server after it has been synced
   */
  SetAsTemplate,
  /**
   * Start signing the biometric verification signature field.
   */
  SignBioVerificationSignatureField,
  /**
   * Start signing the signature field after it has been synced immediately
   */
  SignSignatureFieldForImmediateSign,
  /**
   * Show the current signable documents and their sync state
   */
  ShowWorkstepListDialog,
  /**
   * Show the list of unsynced worksteps
   */
  ShowWorkstepSyncStateDialog,
  /**
   * Sync the next unsynced workstep after the current workstep has been synced.
   */
  SyncNextUnsyncedWorkstep,
  /**
   * Send a broadcast that the biometric verification of the captured signature
   * is ok.
   */
  SendBroadcast2CaptureSignatureBioVerificationOk,
  /**
   * Start the next step after the current workstep has been synced.
   */
  CallAutostepNext,
  /**
   * Process the undo of the workstep after the current workstep has been
   * synced.
   */
  CallSDKOnWorkstepUndoneWithOnline,
  /**
   * Sign a remote signature task with asynchronous sync
   */
  SignRemoteSignatureAfterSync;

  /**
   * Creator to create object from parcel <br />
   */
  public static final Creator<PostSyncAction> CREATOR = new Creator<PostSyncAction>()
  {
    @Override
    public PostSyncAction createFromParcel(final Parcel pSource)
    {
      return(PostSyncAction.values()[pSource.readInt()]);
    }

    @Override
    public PostSyncAction[] newArray(final int pSize)
    {
      return(new PostSyncAction[pSize]);
    }
  };

  @Override
  public final void writeToParcel(
      final Parcel pDest,
      final int pFlags)
  {
    pDest.writeInt(ordinal());
  }

  @Override
  public final int describeContents()
  {
    return(0);
  }
}
