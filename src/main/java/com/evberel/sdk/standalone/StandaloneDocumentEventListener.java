package com.evberel.sdk.standalone;

import android.content.Intent;

import com.evberel.sdk.EvberelBoolean;
import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * Callback surface the standalone toolkit uses to report document and signing events; most methods
 * return true when the application handled the event itself, and false to make the toolkit fall
 * back to its default behaviour.
 */
public interface StandaloneDocumentEventListener {
    /**
     * Receives the task about to start, before any work on it begins.
     */
    void onWillStartTask(Task withTask);
    /**
     * Receives the same task type as onWillStartTask, once that task has finished.
     */
    void didFinishTask(Task withTask);
    /**
     * Reports the integer result of a signature capture for the given signer title and capture
     * label; the meaning of the returned boolean is not documented here, unlike the document
     * events below.
     */
    boolean onCaptureSignatureResult(String signertitle, String capturelabel, int result);
    /**
     * Asks the application about capturing a signature; the answer is an EvberelBoolean rather than
     * a plain boolean.
     */
    EvberelBoolean onCaptureSignature(String signertitle, String capturelabel);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onDocumentLoadedToScreen(String documentid, boolean isReload);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    @Deprecated
    boolean onDocumentInitiallyLoadedToScreen(String documentid);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onWorkstepDocumentCreated(String documentid);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onWorkstepDocumentSaved2Disk(String documentid, File destination);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onFinishDocument(String documentid);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onRejectDocument(String documentid);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onSaveDocument();

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onWorkstepUndone(String workstepfilter);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onCloseDocument();

    /**
     * @return true if this event was handled by your application, false if
     * you want to execute the toolkits default action for opening a file.
     */
    boolean onOpenDocumentWith(Intent apprequest);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onViewDocumentIn(Intent intent);

    /**
     * @return true if this event was handled by your application, false
     * if the toolkit should use its default implementation for this event.
     */
    boolean onSendDocument(Intent request);
}
