/*
 * Routes SDK callbacks from the document, enroll, sign-on-phone and standalone listener interfaces
 * to one of several manager singletons. Most document events go to StandaloneSdkManager when its
 * mDocumentEventListener is set, and otherwise to SdkManager, while sync, download, template,
 * freehand annotation and agreement events always go to SdkManager. Signature view events prefer
 * SignAnyWhereSdkManager when its listener is set and fall back to SignOnPhoneSdkManager, enroll
 * results go to EnrollSdkManager, and error and task events pick a target by AppContext app type.
 * Each check reads the manager's listener at call time, so setting or clearing a listener changes
 * where later events go.
 */
package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.sdk.enroll.EnrollEventListener;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.sdk.signanywhere.SignAnyWhereSdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneEventListener;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.sdk.standalone.StandaloneDocumentEventListener;
import com.evberel.sdk.standalone.StandaloneSdkManager;
import com.evberel.workstepcontroller.Task;

import java.io.File;

public class SdkEventListenerWrapper
        implements DocumentEventListener, EnrollEventListener, SignOnPhoneEventListener, StandaloneDocumentEventListener {

    /**
     * Created on the first sharedInstance() call and returned unchanged by every later call; the
     * private constructor leaves that method as the only way to get an instance.
     */
    private static SdkEventListenerWrapper mSharedInstance;

    private SdkEventListenerWrapper() {
    }

    public static SdkEventListenerWrapper sharedInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new SdkEventListenerWrapper();
        }
        return mSharedInstance;
    }

    @Override
    public boolean onDocumentInitiallyLoadedToScreen(String mDocumentId) {
        // The standalone route wins whenever its listener is non-null, whatever SdkManager holds;
        // the same test precedes each routed document event below.
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(mDocumentId);
        return SdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(mDocumentId);
    }

    @Override
    public boolean onDocumentLoadedToScreen(String mDocumentId, boolean hasWorkstep) {
        // hasWorkstep is passed on both routes, unlike the finish, reject and undo flags.
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onDocumentLoadedToScreen(mDocumentId, hasWorkstep);
        return SdkManager.sharedInstance().onDocumentLoadedToScreen(mDocumentId, hasWorkstep);
    }

    @Override
    public boolean onFinishDocument(String mDocumentId, boolean hasFinished) {
        // The standalone manager takes only the id, so hasFinished reaches only SdkManager; for
        // example, onFinishDocument("d1", true) with a standalone listener set calls
        // StandaloneSdkManager.onFinishDocument("d1").
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onFinishDocument(mDocumentId);
        return SdkManager.sharedInstance().onFinishDocument(mDocumentId, hasFinished);
    }

    @Override
    public boolean onRejectDocument(String mDocumentId, boolean isRejected) {
        // As with finishing, the isRejected flag is dropped on the standalone route.
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onRejectDocument(mDocumentId);
        return SdkManager.sharedInstance().onRejectDocument(mDocumentId, isRejected);
    }

    @Override
    public boolean onSendDocument(Intent intent) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onSendDocument(intent);
        return SdkManager.sharedInstance().onSendDocument(intent);
    }

    @Override
    public boolean onSaveDocument() {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onSaveDocument();
        return SdkManager.sharedInstance().onSaveDocument();
    }

    @Override
    public boolean onCloseDocument() {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onCloseDocument();
        return SdkManager.sharedInstance().onCloseDocument();
    }

    @Override
    public boolean onOpenDocumentWith(Intent intent) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onOpenDocumentWith(intent);
        return SdkManager.sharedInstance().onOpenDocumentWith(intent);
    }

    @Override
    public boolean onViewDocumentIn(Intent intent) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onViewDocumentIn(intent);
        return SdkManager.sharedInstance().onViewDocumentIn(intent);
    }

    @Override
    public boolean onSyncCanceled(String documentId) {
        // No standalone check here: sync cancellation is always reported to SdkManager.
        return SdkManager.sharedInstance().onSyncCanceled(documentId);
    }

    @Override
    public boolean onWorkstepDocumentSynced(String documentId, String description) {
        return SdkManager.sharedInstance().onWorkstepDocumentSynced(documentId, description);
    }

    @Override
    public boolean onWorkstepDocumentCreated(String mDocumentId) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onWorkstepDocumentCreated(mDocumentId);
        return SdkManager.sharedInstance().onWorkstepDocumentCreated(mDocumentId);
    }

    @Override
    public boolean onWorkstepDocumentCompletelyDownloaded(String mDocumentId) {
        // Download completion always goes to SdkManager, whichever listener is set.
        return SdkManager.sharedInstance().onWorkstepDocumentCompletelyDownloaded(mDocumentId);
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(String mDocumentId, File file) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(mDocumentId, file);
        return SdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(mDocumentId, file);
    }

    @Override
    public boolean onTemplateCompletelyDownloaded(String templateId, String description) {
        // Template downloads are likewise reported only to SdkManager.
        return SdkManager.sharedInstance().onTemplateCompletelyDownloaded(templateId, description);
    }

    @Override
    public EvberelBoolean onCaptureSignature(String documentId, String signatureId) {
        // Returns whatever the chosen manager returns, including null, which the listener contract
        // uses to mean the event was not handled.
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onCaptureSignature(documentId, signatureId);
        return SdkManager.sharedInstance().onCaptureSignature(documentId, signatureId);
    }

    @Override
    public boolean onCaptureSignatureResult(String documentId, String signatureId, int result) {
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onCaptureSignatureResult(documentId, signatureId, result);
        return SdkManager.sharedInstance().onCaptureSignatureResult(documentId, signatureId, result);
    }

    @Override
    public boolean onSyncStateChange(Bundle description) {
        // The sync state Bundle is handed on unchanged, to SdkManager only.
        return SdkManager.sharedInstance().onSyncStateChange(description);
    }

    @Override
    public boolean onSignatureViewFailedWithResult(String message) {
        // Sign-anywhere takes priority; SignOnPhoneSdkManager receives the event whenever the
        // sign-anywhere listener is null, without its own listener being checked here.
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            return SignAnyWhereSdkManager.sharedInstance().onSignatureViewFailedWithResult(message);
        return SignOnPhoneSdkManager.sharedInstance().onSignatureViewFailedWithResult(message);
    }

    @Override
    public void onSignatureViewWillClose() {
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            SignAnyWhereSdkManager.sharedInstance().onSignatureViewWillClose();
        else
            SignOnPhoneSdkManager.sharedInstance().onSignatureViewWillClose();
    }

    @Override
    public void onSignatureAccepted(String result) {
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            SignAnyWhereSdkManager.sharedInstance().onSignatureAccepted(result);
        else
            SignOnPhoneSdkManager.sharedInstance().onSignatureAccepted(result);
    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String message) {
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            SignAnyWhereSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(message);
        else
            SignOnPhoneSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(message);
    }

    @Override
    public void onConnectedToClient() {
        // Always sent to SignOnPhoneSdkManager, with no sign-anywhere check.
        SignOnPhoneSdkManager.sharedInstance().onConnectedToClient();
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            return SignAnyWhereSdkManager.sharedInstance().onDeviceNotAllowedToSign();
        else
            return SignOnPhoneSdkManager.sharedInstance().onDeviceNotAllowedToSign();
    }

    @Override
    public void onSignatureCancelled(String message) {
        if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            SignAnyWhereSdkManager.sharedInstance().onSignatureCancelled(message);
        else
            SignOnPhoneSdkManager.sharedInstance().onSignatureCancelled(message);
    }

    @Override
    public boolean onWorkstepUndone(String mDocumentId) {
        // The one-argument form forwards with allWorksteps set to false.
        return onWorkstepUndone(mDocumentId, false);
    }

    @Override
    public boolean onWorkstepUndone(String mDocumentId, boolean allWorksteps) {
        // On the standalone route only the id is passed, so allWorksteps reaches SdkManager alone.
        if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
            return StandaloneSdkManager.sharedInstance().onWorkstepUndone(mDocumentId);
        return SdkManager.sharedInstance().onWorkstepUndone(mDocumentId, allWorksteps);
    }

    @Override
    public boolean onFreehandAnnotationResult(String mDocumentId, boolean createnewGuid, boolean hasAnnotations) {
        // Freehand annotation results skip the standalone check and always reach SdkManager.
        return SdkManager.sharedInstance().onFreehandAnnotationResult(mDocumentId, createnewGuid, hasAnnotations);
    }

    @Override
    public void onBiometricServerErrorOccurred(String errorMessage) {
        // Enroll events have a single target and are forwarded without any listener check.
        EnrollSdkManager.sharedInstance().onBiometricServerErrorOccurred(errorMessage);
    }

    @Override
    public void onEnrollDidFinish(boolean hasSuccessfullyEnrolledSignature) {
        EnrollSdkManager.sharedInstance().onEnrollDidFinish(hasSuccessfullyEnrolledSignature);
    }

    @Override
    public void onVerificationDidFinish(boolean hasAuthenticatedSuccessfully, int numberOfTries) {
        EnrollSdkManager.sharedInstance().onVerificationDidFinish(hasAuthenticatedSuccessfully, numberOfTries);
    }

    /**
     * Chosen by app type rather than by listener. The enroll check runs first, so an app reporting
     * both enroll and standalone goes to EnrollSdkManager, which receives no details string.
     */
    public boolean onSDKError(ApplicationEventListener.SDKError sdkError, Exception exception, String details) {
        if (AppContext.isEnrollApp())
            return EnrollSdkManager.sharedInstance().onSDKError(sdkError, exception);
        else if (AppContext.isStandaloneApp())
            return StandaloneSdkManager.sharedInstance().onSDKError(sdkError, exception, details);

        return SdkManager.sharedInstance().onSDKError(sdkError, exception, details);
    }

    @Override
    public String getAdditionalDeviceInformation() {
        // Checks sign-on-phone before sign-anywhere, the reverse of the signature events above, so
        // with both listeners set the sign-on-phone manager supplies the information.
        if (SignOnPhoneSdkManager.sharedInstance().mSignOnPhoneEventListener != null)
            return SignOnPhoneSdkManager.sharedInstance().getAdditionalDeviceInformation();
        else if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
            return SignAnyWhereSdkManager.sharedInstance().getAdditionalDeviceInformation();
        else
            return SdkManager.sharedInstance().getAdditionalDeviceInformation();
    }

    @Override
    public void onWillStartTask(Task task) {
        // Task start and finish follow the standalone app flag, not the standalone listener that
        // the document events test.
        if (AppContext.isStandaloneApp())
            StandaloneSdkManager.sharedInstance().onWillStartTask(task);
        else
            SdkManager.sharedInstance().onWillStartTask(task);
    }

    @Override
    public void didFinishTask(Task task) {
        if (AppContext.isStandaloneApp())
            StandaloneSdkManager.sharedInstance().didFinishTask(task);
        else
            SdkManager.sharedInstance().didFinishTask(task);
    }

    @Override
    public void workstepAgreementAccepted(String ticketNumber) {
        // Agreement answers always go to SdkManager, even in a standalone app.
        SdkManager.sharedInstance().workstepAgreementAccepted(ticketNumber);
    }

    @Override
    public void workstepAgreementDeclined(String ticketNumber) {
        SdkManager.sharedInstance().workstepAgreementDeclined(ticketNumber);
    }

    @Override
    public boolean onFinishDocument(String documentId) {
        return false;
    }

    @Override
    public boolean onRejectDocument(String documentId) {
        return false;
    }

    @Override
    public boolean onSDKError(ApplicationEventListener.SDKError sdkError, Exception exception) {
        return false;
    }
}
