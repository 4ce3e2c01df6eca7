package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * Host callbacks for the workstep document lifecycle. Most return true when the host consumed the
 * event; false lets the SDK fall back to its own handling.
 */
public interface DocumentEventListener
{

    /**
     * Called when a workstep document is completely downloaded from the server.
     * @param mDocumentId that has finished downloaded from the server.
     */
    public boolean onWorkstepDocumentCompletelyDownloaded(String mDocumentId);

    /**
     * Called when a workstep document is added by e.g. the sync function.
     *
     * @param mDocumentId the document id of the added document.
     */
    public boolean onWorkstepDocumentCreated(String mDocumentId);

    /**
     * Called when a workstep document is synced.
     *
     * @param documentId of the synced workstep document.
     * @param syncId     of the sync operation.
     */
    public boolean onWorkstepDocumentSynced(String documentId, String syncId);

    /**
     * Called when the sync state changes.
     *
     * @param bundle is the bundle which describes the current sync state.
     */
    public boolean onSyncStateChange(Bundle bundle);

    /**
     * Called when the sync has been cancelled.
     *
     * @param documentId the documentId of the workstep document which had an issue.
     */
    public boolean onSyncCanceled(String documentId);

    /**
     * Called when a workstep document is undone to give the calling activity a chance to react.
     *
     * @param documentId: the documents which were undone.
     * @return true, when the event was handled.
     */
    public boolean onWorkstepUndone(String documentId, boolean allWorksteps);

    /**
     * Called when a workstep document is saved to a disk.
     *
     * @param mDocumentId of the workstepdocument that are saved to the disk
     */
    public boolean onWorkstepDocumentSaved2Disk(String mDocumentId, File file);

    /**
     * Called when a template is completely downloaded from the server.
     */
    public boolean onTemplateCompletelyDownloaded(String mDocumentId, String path);

    /**
     * Called when a document was loaded to the screen.
     *
     * @param mDocumentId of the workstep document that was loaded.
     * @param hasWorkstep true if the current task of the loaded document has a workstep parameters element, else false.
     * @return true, when the event was handled.
     */
    public boolean onDocumentLoadedToScreen(String mDocumentId, boolean hasWorkstep);

    /**
     * Called when a document was loaded to the screen for the first time.
     *
     * @param mDocumentId of the workstep document that was loaded.
     * @return true, when the event was handled.
     * @deprecated
     */
    @Deprecated
    public boolean onDocumentInitiallyLoadedToScreen(String mDocumentId);

    /**
     * Called when the edit workstep view should be closed.
     *
     * @return true, when the event was handled.
     */
    public boolean onCloseDocument();

    /**
     * Before the signature capturing function is called, the app asks the host
     * if the capture signature process should be continued.
     *
     * @return EvberelBoolean.True, if the signature capturing process should continue.
     * - EvberelBoolean.Cancel, if the signature capturing process should be cancelled.
     * - EvberelBoolean.False, if the signature capturing process should not be started.
     * If the event was not handled, this function must return null.
     */
    public EvberelBoolean onCaptureSignature(String documentId, String signatureId);

    /**
     * Result of capture signature.
     *
     * @param documentId  the document id
     * @param signatureId the signature id
     * @param result      the result of the capture
     */
    public boolean onCaptureSignatureResult(String documentId, String signatureId, int result);

    /**
     * Called when the document is to be saved.
     *
     * @return true, when the event was handled.
     */
    public boolean onSaveDocument();

    /**
     * Called when the document is to be sent.
     *
     * @param intent the prepared send intent.
     * @return true, when the event was handled.
     */
    public boolean onSendDocument(Intent intent);

    /**
     * Called when a document is opened from the SDK with the provided intent.
     *
     * @param intent the prepared open intent.
     * @return true, when the event was handled.
     */
    public boolean onOpenDocumentWith(Intent intent);

    /**
     * Called when a document is viewed from the SDK with the provided intent.
     *
     * @param intent the prepared view intent.
     * @return true, when the event was handled.
     */
    public boolean onViewDocumentIn(Intent intent);

    /**
     * Called when a document is to be finished.
     *
     * @param documentId the document which was finished.
     * @param hasFinished true if the document was finished, else false
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onFinishDocument(String documentId, boolean hasFinished);

    /**
     * Called when a document is to be rejected.
     *
     * @param documentId the document which was rejected.
     * @param hasFinished true if the document was finished, else false
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onRejectDocument(String documentId, boolean hasFinished);

    /**
     * Called with the result of the free hand annotations.
     *
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onFreehandAnnotationResult(String documentId, boolean isSignatureParameter, boolean  freeHandAnnotationResult);

    /**
     * This function should return any additional device information.
     */
    public String getAdditionalDeviceInformation();

    /**
     * This function gets called right before a task is going to start.
     * @param task
     */
    void onWillStartTask(Task task);

    /**
     * This function is called when the sdk has finished processing the task.
     * @param task
     */
    void didFinishTask(Task task);

    /**
     * This callback event is triggered when the client presses on "Accept".
     * @param ticketNumber unique ticket number of the agreement sheet
     */
    void workstepAgreementAccepted(String ticketNumber);

    /**
     * This callback event is triggered when the client presses on "Decline".
     * @param ticketNumber unique ticket number of the agreement sheet
     */
    void workstepAgreementDeclined(String ticketNumber);
}
