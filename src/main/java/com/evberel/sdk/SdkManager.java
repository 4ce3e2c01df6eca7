/*
 * Serves as the single entry point of the SDK. It is a lazily created singleton whose public
 * methods log the call and then delegate to static handlers and helpers. These cover loading,
 * syncing, finishing, annotating and exporting workstep documents, and also templates,
 * attachments, kiosk mode, SSL settings and navigation-drawer folders. It implements both listener
 * interfaces itself, so it can be handed out wherever either listener type is expected, and it
 * forwards each event to the listener the host app registered, returning false, null or Default
 * when none is set. Its own state is the two listeners, the server-certificate data and a
 * five-slot array of top-bar listeners indexed by drawer mode; other state it touches, such as
 * request headers and query parameters, lives in static fields of other classes.
 */
package com.evberel.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evberel.enums.AttachMode;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.BrowserHelper;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.SSLConnectionManager;
import com.evberel.webservice.SSLServerCertificateData;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;

import exceptions.PermissionNotGrantedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

public class SdkManager implements ApplicationEventListener, DocumentEventListener {

    /**
     * Tag for most debug log calls here; a few calls log under a different tag and put this one
     * into the message text instead.
     */
    private static final String DEBUG_TAG = "SDKManager";

    /**
     * Selects what cancelBackgroundTask stops: the upload and sync tasks of a workstep, or the
     * pool tasks that load it.
     */
    public enum TaskType {
        synchronizeWorkstep,
        loadingWorkstep
    }

    /**
     * Static so every caller shares one manager and its registered listeners; created by
     * sharedInstance and cleared by onDestroy.
     */
    private static SdkManager mSharedInstance;
    /**
     * Receives the forwarded document events; while null, each document callback returns its
     * default.
     */
    public DocumentEventListener mDocumentEventListener = null;
    /**
     * Receives the forwarded application events; while null, those callbacks return false or null,
     * and onProductGotLicensed does nothing.
     */
    private ApplicationEventListener mApplicationEventListener = null;
    /**
     * Server certificate settings from setSSLServerCertificate, or null when none were given or
     * invalid input cleared them.
     */
    private SSLServerCertificateData mSslServerCertificateData = null;
    /**
     * One slot per drawer mode, indexed by the NavigationDrawerModes ordinal; a mode whose ordinal
     * is 5 or more can never be stored or read here and gets false or null.
     */
    private final NavigationDrawerTopBarSetupListener[] mNavigationDrawerTopBarSetupListeners = new NavigationDrawerTopBarSetupListener[5];

    /**
     * Private, so instances come only from sharedInstance.
     */
    private SdkManager() {}

    /**
     * returns the shared instance of this class (singleton pattern)
     *
     * @return the shared instance of this class
     */
    public static SdkManager sharedInstance() {
        // Creates the instance on first use, and again after onDestroy has dropped the previous
        // one; a fresh instance starts with no listeners, no server certificate and empty top-bar
        // slots.
        if (mSharedInstance == null) {
            mSharedInstance = new SdkManager();
        }
        return mSharedInstance;
    }

    /**
     * Drops the shared instance so the next sharedInstance call builds a new one; listeners and
     * certificate data registered on the old instance are not carried over.
     */
    public static void onDestroy() {
        mSharedInstance = null;
    }

    public void setDocumentEventListener(final DocumentEventListener documentEventListener) {
        // Ignoring this instance keeps the forwarding callbacks from calling themselves: with the
        // manager as its own delegate, onSaveDocument for example would recurse until the stack
        // overflows. Passing null is accepted and removes the listener.
        if (documentEventListener != this) {
            mDocumentEventListener = documentEventListener;
        }
    }

    public void setApplicationEventListener(final ApplicationEventListener applicationEventListener) {
        // Same guard for the application listener: registering the manager itself would make
        // onSDKError and the other forwarders call back into themselves without end; null
        // unregisters.
        if (applicationEventListener != this) {
            mApplicationEventListener = applicationEventListener;
        }
    }

    /**
     * Static, so it works without the singleton; starts the document screen activity with an
     * explicit intent built from the given context.
     */
    public static void startSIGNificantActivity(final Context context) {
        SIGNificantLog.d(DEBUG_TAG, "startSIGNificantActivity called");
        // Start activity
        context.startActivity(new Intent(context, DocumentImage.class));
    }

    /**
     * Same as the two-argument overload with showErrorDialog set to true.
     */
    public void loadWorkstepDocumentFromUri(final Uri uri) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + uri);
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(uri, true);
    }

    public void loadWorkstepDocumentFromUri(final Uri uri, final boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + uri
                + ", showErrorDialog: " + showErrorDialog);
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(uri, showErrorDialog);
    }

    /**
     * Only the file path is passed on; the two further arguments of the adhoc preparation are left
     * null.
     */
    public void createAdhocWorkstep(String filePath) {
        SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep called, path: " + filePath);
        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(filePath, null, null);
    }

    /**
     * Shows the task list by switching the navigation drawer's mode rather than by calling a list
     * method directly.
     */
    public void showTasklist() {
        SIGNificantLog.d(DEBUG_TAG, "showTasklist called");
        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
    }

    public void showThumbnailList() {
        SIGNificantLog.d(DEBUG_TAG, "showThumbnailList called");
        ThumbnailHandler.sharedInstance().showThumbnailList();
    }

    /**
     * The lock methods here only log and pass through to the static lock-pattern handler; the
     * locked state and the saved pattern are kept there, not in this manager.
     */
    public void lockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "lockDocument called");
        LockPatternHandler.lockDocument();
    }

    public void tryUnlockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "tryUnlockDocument called");
        LockPatternHandler.tryUnlockDocument();
    }

    public boolean isDocumentLocked() {
        SIGNificantLog.d(DEBUG_TAG, "isDocumentLocked called");
        return LockPatternHandler.isDocumentLocked();
    }

    public boolean isPatternSaved() {
        SIGNificantLog.d(DEBUG_TAG, "isPatternSaved called");
        return LockPatternHandler.isPatternSaved();
    }

    public void openFileExplorer() {
        SIGNificantLog.d(DEBUG_TAG, "openFileExplorer called");
        FileExplorerHelper.getInstance().executeFileExplorer();
    }

    /**
     * Returns the handler's shared template bundle itself, or null whenever the app runs
     * standalone, so callers must handle null even when templates exist.
     */
    public Bundle getTemplateList() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateList called");
        return AppContext.isStandaloneApp() ? null : TemplateHandler.sTemplatesList;
    }

    public void removeAllTemplates() {
        SIGNificantLog.d(DEBUG_TAG, "removeAllTemplates called");
        TemplateHandler.removeAllTemplates();
    }

    public void syncAllWorkstepDocuments(final boolean showErrorDialog,
                                         final boolean syncCurrentDocument) {
        SIGNificantLog.d(DEBUG_TAG, "syncAllWorkstepDocuments called, showErrorDialog: "
                + showErrorDialog + ", syncCurrentDocument: "
                + syncCurrentDocument);
        WorkstepDocumentHandler.syncAllWorkstepDocuments(showErrorDialog, syncCurrentDocument);
    }

    public void activateLicense(final Uri licenseUri) {
        SIGNificantLog.d(DEBUG_TAG, "activateLicense called");
        LicenseHandler.activateLicense(licenseUri);
    }

    /**
     * Templates are fetched through the same loader as worksteps, with the error dialog always on;
     * only the log text differs from loadWorkstepDocumentFromUri(uri).
     */
    public void loadTemplateFromServer(final Uri templateUri) {
        SIGNificantLog.d(DEBUG_TAG, "templateUri called, uri: " + templateUri);
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(templateUri, true);
    }

    /**
     * Saves with no target archive path; the two-argument overload passes one, and both pass
     * EvberelBoolean.True as the third argument.
     */
    public void exportDocument2Disk(final String exportFilePath) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + exportFilePath);
        WorkstepDocumentHandler.saveDocument(exportFilePath, null, EvberelBoolean.True);
    }

    public void exportDocument2Disk(final String exportFilePath, final String resultTargzFilePath) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + exportFilePath
                + ", path: " + resultTargzFilePath);
        WorkstepDocumentHandler.saveDocument(exportFilePath, resultTargzFilePath, EvberelBoolean.True);
    }

    /**
     * Returns the handler's result unchanged; the overload taking a workstep id also lets the
     * caller choose the progress and error dialogs.
     */
    public boolean syncWorkstepDocument() {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called");
        return WorkstepDocumentHandler.syncWorkstepDocument();
    }

    /**
     * Clears the recent list by removing the stored link map file, passing true to the handler.
     */
    public void clearRecentDocuments() {
        SIGNificantLog.d(DEBUG_TAG, "clearRecentDocuments called");
        WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
    }

    /**
     * The log labels the archive name as the workstep name; template name, archive name and
     * attributes reach the template handler unchanged.
     */
    public void createTemplateBasedWorkstep(final String templateName,
                                            final String resultTargzFileName,
                                            final Bundle attributes) {
        SIGNificantLog.d(DEBUG_TAG, "createTemplateBasedWorkstep called, templateName: " + templateName
                + ", workstepName: " + resultTargzFileName);
        TemplateHandler.createTemplateBasedWorkstep(templateName, resultTargzFileName, attributes);
    }

    /**
     * Logs the whole XML string before handing it on, so large definitions produce equally long
     * log entries.
     */
    public void processTemplateDefinitionXml(final String templateDefinitionXml) {
        SIGNificantLog.d(DEBUG_TAG, "processTemplateDefinitionXml called, templateDefinitionXml: " + templateDefinitionXml);
        TemplateHandler.processTemplateDefinitionXml(templateDefinitionXml);
    }

    public boolean syncWorkstepDocument(final String workstepId,
                                        final boolean showProgressDialog,
                                        final boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called, workstepId: " + workstepId
                + ", showProgressDialog: " + showProgressDialog
                + ", showErrorDialog: " + showErrorDialog);
        return WorkstepDocumentHandler.syncWorkstepDocument(workstepId, showProgressDialog, showErrorDialog);
    }

    public void createAttachment() {
        SIGNificantLog.d(DEBUG_TAG, "createAttachment called");
        AttachAndAppendHandler.createAttachment();
    }

    /**
     * Calls attachMode.name() while building the log message, so a null attachMode throws
     * NullPointerException before anything is attached; this overload passes a null task id.
     */
    public void addAttachment(final String filePath,
                              final String attachmentName,
                              final AttachMode attachMode,
                              final int documentReferenceNumber,
                              final boolean showErrorDialog) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called, filePath: " + filePath
                + ", attachmentName: " + attachmentName
                + ", attachmentType: " + attachMode.name()
                + ", docRefNumber: " + documentReferenceNumber
                + ", showErrorDialog: " + showErrorDialog);
        AttachAndAppendHandler.addAttachment(filePath, attachmentName, attachMode, documentReferenceNumber, showErrorDialog, null);
    }

    /**
     * Same as the five-argument overload but forwards the caller's taskId instead of null; the
     * null attachMode rule applies here too.
     */
    public void addAttachment(final String filePath,
                              final String attachmentName,
                              final AttachMode attachMode,
                              final int documentReferenceNumber,
                              final boolean showErrorDialog,
                              final String taskId) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called, filePath: " + filePath
                + ", attachmentName: " + attachmentName
                + ", attachmentType: " + attachMode.name()
                + ", docRefNumber: " + documentReferenceNumber
                + ", showErrorDialog: " + showErrorDialog
                + ", taskId: " + taskId);
        AttachAndAppendHandler.addAttachment(filePath, attachmentName, attachMode, documentReferenceNumber, showErrorDialog, taskId);
    }

    public void openCamera() {
        SIGNificantLog.d(DEBUG_TAG, "openCamera called");
        AttachAndAppendHandler.openCamera();
    }

    /**
     * Only the task id reaches the handler; it is not included in the log.
     */
    public void openGallery(final String taskId) {
        SIGNificantLog.d(DEBUG_TAG, "openGallery called");
        AttachAndAppendHandler.openGallery(taskId);
    }

    /**
     * Opens the file with fixed further arguments, -1, false and null, so callers cannot set them
     * through this method.
     */
    public void openFile(final String filePath) {
        SIGNificantLog.d(DEBUG_TAG, "openFile called, filepath: " + filePath);
        AttachAndAppendHandler.openFile(filePath, -1, false, null);
    }

    public void setWorkstepDocumentAsTemplate() {
        SIGNificantLog.d(DEBUG_TAG, "setWorkstepDocumentAsTemplate called");
        WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
    }

    /**
     * The null check covers the case where the thumbnail list view has not been created yet; the
     * help is then shown by detaching the document from the view with the import help raw
     * resource.
     */
    public void openImportHelp() {
        SIGNificantLog.d(DEBUG_TAG, "openImportHelp called");
        // hide existing thumblistView
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }
        WorkstepDocumentHandler.detachDocumentFromView(
                true, R.raw.import_help);
    }

    public HashMap<String, String> getTemplateListAsHashMap() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateListAsHashMap called");
        return TemplateHandler.getTemplateListAsHashMap();
    }

    /**
     * With showConfirmAlertDialog false the removal proceeds without asking; cancelBackgroundTask
     * uses that form after stopping load tasks.
     */
    public void removeWorkstepDocumentFromListAndFile(String workstepId,
                                                      boolean showConfirmAlertDialog) {
        SIGNificantLog.d(DEBUG_TAG, "removeWorkstepDocumentFromListAndFile called, workstepId: "
                + workstepId + ", showConfirmDeleteAlertDialog: " + showConfirmAlertDialog);
        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepId, showConfirmAlertDialog);
    }

    public boolean endFormFillingMode(boolean saveValues) {
        SIGNificantLog.d(DEBUG_TAG, "endFormFillingMode called, saveValues: " + saveValues);
        return FormFillingHandler.endFormFillingMode(saveValues);
    }

    public boolean skipFormsGroup() {
        SIGNificantLog.d(DEBUG_TAG, "skipFormsGroup called");
        return FormFillingHandler.skipFormsGroup();
    }

    /**
     * Returns the shared static map itself, not a copy, so a caller's changes go straight into the
     * map held by that field.
     */
    public HashMap<String, String> getRequestHeaderProperties() {
        SIGNificantLog.d(DEBUG_TAG, "getRequestHeaderProperties called");
        return AppMembers.sRequestHeaderProperties;
    }

    /**
     * Stores the map by reference and derives the auth flag from it: the flag is true only for a
     * non-null map holding the exact key Authorization, since HashMap keys match case-sensitively.
     * A map keyed authorization in lower case leaves the flag false, and passing null clears both.
     */
    public void setRequestHeaderProperties(HashMap<String, String> requestHeaderProperties) {
        SIGNificantLog.d(DEBUG_TAG, "setRequestHeaderProperties called");
        AppMembers.sRequestHeaderProperties = requestHeaderProperties;
        AppMembers.sAuthSetFromMe = AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.containsKey("Authorization");
    }

    /**
     * Static like getAppBuildDate, so both work without the singleton.
     */
    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    public static String getAppBuildDate() {
        SIGNificantLog.d(DEBUG_TAG, "getAppBuildDate called");
        return GeneralUtils.getProductCreationDate();
    }

    public void removeExpiredWorksteps() {
        SIGNificantLog.d(DEBUG_TAG, "removeExpiredWorksteps called");
        WorkstepDocumentHandler.removeExpiredWorksteps();
    }

    public void closeCurrentDocument() {
        SIGNificantLog.d(DEBUG_TAG, "closeCurrentDocument called");
        // Save document in any edit mode and close afterwards
        WorkstepDocumentHandler.closeCurrentDocument();
        // Remove the currently loaded document image from the screen
        NavigationDrawerHandler.sharedInstance().onOptionsItemCloseClicked();
    }

    /**
     * Passes a null workstep id and lets the caller choose the confirm dialog; the overload taking
     * an id always passes false.
     */
    public void finishWorkstep(final boolean showConfirmDialog) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called, showConfirmDialog: " + showConfirmDialog);
        WorkstepDocumentHandler.finishWorkstep(null, showConfirmDialog);
    }

    public void finishWorkstep(String workstepId) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called, workstepId: " + workstepId);
        WorkstepDocumentHandler.finishWorkstep(workstepId, false);
    }

    /**
     * As with finishWorkstep, the one-argument form passes a null workstep id; the reason string
     * is forwarded unchanged in both forms.
     */
    public void rejectWorkstep(final String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, rejectReason: " + rejectReason);
        WorkstepDocumentHandler.rejectWorkstep(null, rejectReason);
    }

    public void rejectWorkstep(final String workstepId, final String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, workstepId: " + workstepId
                + ", rejectReason: " + rejectReason);
        WorkstepDocumentHandler.rejectWorkstep(workstepId, rejectReason);
    }

    public void openDocumentWith(final String filename) {
        SIGNificantLog.d(DEBUG_TAG, "openDocumentWith called, filename: " + filename);
        WorkstepDocumentHandler.openDocumentWith(filename);
    }

    public void viewDocumentIn(final String filename) {
        SIGNificantLog.d(DEBUG_TAG, "viewDocumentIn called, filename: " + filename);
        WorkstepDocumentHandler.viewDocumentIn(filename);
    }

    /**
     * Returns whatever list the handler returns, without copying it.
     */
    public ArrayList<String> getWorkstepIds() {
        SIGNificantLog.d(DEBUG_TAG, "getWorkstepIds called");
        return WorkstepDocumentHandler.getWorkstepIds();
    }

    public void sendWorkstepLink() {
        SIGNificantLog.d(DEBUG_TAG, "sendWorkstepLink called");
        WorkstepDocumentHandler.sendWorkstepLink();
    }

    public void rotateDocument() {
        SIGNificantLog.d(DEBUG_TAG, "rotateDocument called");
        WorkstepDocumentHandler.rotateDocument();
    }

    public void openTextAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openTextAnnotation called");
        TextAnnotateHandler.openTextAnnotation();
    }

    /**
     * Both freehand entry points share one handler method; the boolean is false here and true in
     * the marker-mode method below.
     */
    public void openFreehandAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotation called");
        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(false);
    }

    public void openFreehandAnnotationMarkerMode() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotationMarkerMode called");
        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(true);
    }

    /**
     * Builds a query string from the map as key=value pairs joined by &, appending keys and values
     * verbatim. Order follows HashMap iteration, which is unspecified: {a=1, b=2} may yield
     * a=1&b=2 or b=2&a=1. An empty map stores null, a null value becomes the text null, and a null
     * map throws NullPointerException at keySet.
     */
    public void setCustomQueryParams(final HashMap<String, String> pairs) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called");
        // Null marks that no pair has been written yet, so the first pair gets no leading &.
        String sCustomQueryParams = null;

        String value;
        for (String key : pairs.keySet()) {
            value = pairs.get(key);
            if (sCustomQueryParams == null) {
                sCustomQueryParams = key + "=" + value;
            } else {
                sCustomQueryParams = sCustomQueryParams + "&" + key + "=" + value;
            }
        }
        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called, sCustomQueryParams: "
                + sCustomQueryParams);
        AppMembers.sCustomQueryParams = sCustomQueryParams;
    }

    /**
     * Uses the activity stored in AppContext rather than a caller-supplied context.
     */
    public void showChangeLog() {
        SIGNificantLog.d(DEBUG_TAG, "showChangeLog called");
        ChangeLogHandler.showChangeLog(AppContext.mCurrentActivity);
    }

    public void prepareCaptureSignature() {
        SIGNificantLog.d(DEBUG_TAG, "prepareCaptureSignature called");
        SignHandler.prepareCaptureSignature();
    }

    public void prepareAddPictureAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "prepareAddPictureAnnotation called");
        PictureAnnotationHandler.prepareAddPictureAnnotation();
    }

    /**
     * Builds a Bundle mapping each workstep id to its parcelable sync state. Entries without a
     * document are skipped, and a null list gives an empty Bundle. When two entries share an id,
     * the later one replaces the earlier.
     */
    public Bundle getSyncStateList() {
        SIGNificantLog.d(DEBUG_TAG, "getSyncStateList called");
        Bundle result = new Bundle();
        ArrayList<WorkstepSyncState> workstepSync = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
        if (null != workstepSync) {
            for (WorkstepSyncState workstepSyncState : workstepSync) {
                if (null != workstepSyncState.getWorkstepDocument()) {
                    result.putParcelable(workstepSyncState.getWorkstepDocument().getWorkstepId(), workstepSyncState.getSyncState());
                }
            }
        }
        return result;
    }

    public void sendDocument(final String filepath) {
        SIGNificantLog.d(DEBUG_TAG, "sendDocument called, filename: " + filepath);
        WorkstepDocumentHandler.sendDocument(filepath);
    }

    public void sendFeedbackURLIntent() {
        SIGNificantLog.d(DEBUG_TAG, "sendFeedbackURLIntent called");
        // save document in any edit mode
        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
        // open the support page in a browser
        BrowserHelper.openUrlInBrowser(AppContext.mCurrentActivity, AppContext.mResources.getString(R.string.pref_default_support_url),
                AppContext.mResources.getString(R.string.chooserDialogSendSupportTitle));
    }

    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        IssueReportHandler.sendIssueReport();
    }

    public void startAutoStepping() {
        SIGNificantLog.d(DEBUG_TAG, "startAutoStepping called");
        AutoSteppingHandler.startAutoStepping();
    }

    public void setGetDocumentListAttributeValues(final ArrayList<String> attributeValues) {
        SIGNificantLog.d(DEBUG_TAG, "setGetDocumentListAttributeValues called");
        LoadBulkloadXMLHandler.setAttributeValues(attributeValues);
    }

    /**
     * Never asks for confirmation; same as undoLastAction(false).
     */
    public boolean undoLastAction() {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called");
        return undoLastAction(false);
    }

    /**
     * Returns true whenever the current policy allows undo, even when it only opens the
     * confirmation dialog and even if showing that dialog throws; the undo itself then depends on
     * the dialog. Returns false and logs a warning when no document is loaded, any link in the
     * chain to the allowed-actions map is null, or undo isn't allowed.
     */
    public boolean undoLastAction(final boolean showConfirmDialog) {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called, withConfirmationDialog: " + showConfirmDialog);
        // Each null check guards the next field access along the chain: document, workstep info,
        // policy info, allowed actions.
        if (WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument
                .mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
                .get(CurrentPossibleActionTypes.UndoLastAction)) {
            // The dialog needs the current document screen; without one the undo runs at once even
            // if confirmation was requested.
            if (showConfirmDialog && AppContext.mCurrentDocumentImage != null) {
                try {
                    // undo confirmation dialog
                    AppContext.mCurrentDocumentImage.showDialog(StaticIdentifier.DIALOG_UNDOCONFIRM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                WorkstepDocumentHandler.undoWorkstep_v1();
            }
            return true;
        } else {
            SIGNificantLog.w("Calling undo from SDK is not working, as this is currently not allowed though.");
        }
        return false;
    }

    public boolean getAdvertisementScreensFromFile(File advertisementFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: "
                + advertisementFile);
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(advertisementFile);
    }

    /**
     * The kiosk methods pass straight through; the two start methods propagate
     * ArgumentNullException from the handler to the caller.
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    /**
     * A null context fails at once with an unchecked RuntimeException. Missing permissions raise
     * the checked PermissionNotGrantedException, so the caller can retry once the user grants
     * them. Only when both checks pass is the id built from the context.
     */
    public String getClientId(final Context context) throws PermissionNotGrantedException {
        SIGNificantLog.d(DEBUG_TAG, "getClientId called");
        if (context == null) {
            throw new RuntimeException("Context has to be set in getClientId(Context context)");
        }
        if (!PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
            throw new PermissionNotGrantedException("READ_PHONE_STATE and/or GET_ACCOUNTS are not already granted. Cannot get client ID. Please call getClientId after permissions have been accepted by the user.");
        } else {
            return DeviceUuidFactory.getEmailAndDeviceIdAsString(context);
        }
    }

    /**
     * A resource id of zero or less, or a null password, clears any stored settings instead of
     * keeping the old ones; for example (0, "pw") leaves getSSLServerCertificate returning null.
     * Valid input replaces the settings with a new object, and nothing is read from the resource
     * here.
     */
    public void setSSLServerCertificate(final int resourceID, final String certificatePassword) {
        SIGNificantLog.d(DEBUG_TAG, "setSSLServerCertificate called, resourceId: " + resourceID);
        if (resourceID <= 0 || certificatePassword == null) {
            mSslServerCertificateData = null;
            return;
        }

        mSslServerCertificateData = new SSLServerCertificateData();
        mSslServerCertificateData.mCertificateResourceId = resourceID;
        mSslServerCertificateData.mCertificatePassword = certificatePassword;
    }

    /**
     * Returns the stored object itself or null; it is held on the instance, so onDestroy loses it.
     */
    public SSLServerCertificateData getSSLServerCertificate() {
        SIGNificantLog.d(DEBUG_TAG, "getSSLServerCertificate called");
        return mSslServerCertificateData;
    }

    /**
     * Loads a PKCS12 key store from the raw resource with the password and hands store and
     * password to the connection manager. A null password throws NullPointerException at
     * toCharArray. A wrong password or an unreadable file surfaces as one of the declared
     * exceptions, and the connection manager is then not updated.
     */
    public void setSSLClientCertificate(int resourceId, String certificatePassword) throws KeyStoreException, CertificateException,
            IOException, NoSuchAlgorithmException {
        SIGNificantLog.d(DEBUG_TAG, "setSSLClientCertificate called");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // openRawResource throws the unchecked Resources.NotFoundException for an unknown id,
        // which is not among the declared exceptions.
        InputStream inputStream = AppContext.mResources.openRawResource(resourceId);
        keyStore.load(inputStream, certificatePassword.toCharArray());

        SSLConnectionManager.setClientCertificate(keyStore, certificatePassword);
    }

    public void setCustomTrustManager(TrustManager customTrustManager) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomTrustManager called, customTrustManager: " + customTrustManager);
        SSLConnectionManager.setCustomTrustManager(customTrustManager);
    }

    /**
     * Creates a fresh WorkstepStatus on each call; an IllegalArgumentException thrown while
     * constructing it reaches the caller.
     */
    public WorkstepStatus getCurrentWorkstepStateForWorkstep(final String workstepId) throws IllegalArgumentException {
        SIGNificantLog.d(DEBUG_TAG, "getCurrentWorkstepStateForWorkstep called, workstepId: " + workstepId);
        return new WorkstepStatus(workstepId);
    }

    /**
     * Reads the slot at the mode's ordinal, so a mode with ordinal 2 reads index 2. A null mode, a
     * mode beyond the five slots, or a slot never set gives null.
     */
    public NavigationDrawerTopBarSetupListener getNavigationDrawerTopBarSetupListenerForMode(final NavigationDrawerModes navDrawerMode) {
        SIGNificantLog.d(DEBUG_TAG, "getNavigationDrawerTopBarSetupListenerForMode called, navDrawerMode: " + navDrawerMode);
        if (mNavigationDrawerTopBarSetupListeners == null || (navDrawerMode == null)
                || navDrawerMode.ordinal() < 0 || navDrawerMode.ordinal() >= mNavigationDrawerTopBarSetupListeners.length) {
            return null;
        }
        return mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()];
    }

    /**
     * Stores the listener in the mode's slot, replacing any earlier one, and returns true. A null
     * mode, a mode beyond the five slots or a null listener returns false and leaves the slot as
     * it was, so this method cannot clear a slot.
     */
    public boolean setNavigationDrawerTopBarSetupListenerForMode(final NavigationDrawerModes navDrawerMode,
                                                                 final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener) {
        SIGNificantLog.d(DEBUG_TAG, "setNavigationDrawerTopBarSetupListenerForMode 2 called, navDrawerMode: " + navDrawerMode);
        if (mNavigationDrawerTopBarSetupListeners == null || (navigationDrawerTopBarSetupListener == null) || (navDrawerMode == null)
                || navDrawerMode.ordinal() < 0 || navDrawerMode.ordinal() >= mNavigationDrawerTopBarSetupListeners.length) {
            return false;
        }
        mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()] = navigationDrawerTopBarSetupListener;

        return true;
    }

    /**
     * Returns the fragment's expand or collapse result. Returns false when the drawer, its tab
     * view, the adapter or the fragment is missing, or when any step throws, such as a failed
     * cast; failures are logged as warnings, not rethrown.
     */
    public boolean changeFolderExpandState(final boolean expand,
                                           final int folderPosition) {
        SIGNificantLog.d(DEBUG_TAG, "changeFolderExpandState called, expand: " + expand
                + ", folderIndex: " + folderPosition);
        try {
            // do nothing as long as there is no NavigationDrawer and TabBar present
            if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                    && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null) {
                final NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter =
                        ((NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance()
                                .mNavigationDrawer.mContentTabView.getAdapter());
                if (navigationDrawerTabPagerAdapter != null) {
                    // Tab 0 of the pager is cast to the document tab fragment; if another fragment
                    // sits there, the cast fails into the catch below.
                    final WorkstepDocumentTabFragment documentFragment =
                            ((WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0));
                    if (documentFragment != null) {
                        // Close search mode
                        if (documentFragment.isSearchInProgress()) {
                            documentFragment.onClose();
                        }
                        // combine folder is used?
                        final boolean shouldCombineFolders = AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(R.string.pref_key_combine_folder),
                                AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));

                        // expand group
                        if (expand) {
                            // Collapse all other folders only in case of not using combine folder mode
                            if (!shouldCombineFolders) {
                                documentFragment.onCollapseAllGroups();
                            }
                            return documentFragment.onExpandGroup(folderPosition);
                            // collapse group
                        } else {
                            return documentFragment.onCollapseGroup(folderPosition);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SIGNificantLog.w((expand ? "Expanding" : "Collapsing") + " folder at index " + folderPosition + " failed!");
        }
        return false;
    }

    /**
     * Works like changeFolderExpandState but on every group; the same missing-view and exception
     * cases return false.
     */
    public boolean changeAllFolderExpandStates(final boolean expand) {
        SIGNificantLog.d(DEBUG_TAG, "changeAllFolderExpandStates called, expand: " + expand);
        try {
            // do nothing as long as there is no NavigationDrawer and TabBar present
            if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                    && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null) {
                final NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter =
                        ((NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance()
                                .mNavigationDrawer.mContentTabView.getAdapter());
                if (navigationDrawerTabPagerAdapter != null) {
                    final WorkstepDocumentTabFragment documentFragment =
                            ((WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0));
                    if (documentFragment != null) {
                        // Close search mode
                        if (documentFragment.isSearchInProgress()) {
                            documentFragment.onClose();
                        }
                        // combine folder is used?
                        final boolean shouldCombineFolders = AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(R.string.pref_key_combine_folder),
                                AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));

                        // expand all groups
                        if (expand) {
                            // Expanding all is refused, returning false, unless folders are
                            // combined; collapsing all is always attempted. The search mode has
                            // already been closed even when this returns false.
                            if (!shouldCombineFolders) {
                                return false;
                            }
                            return documentFragment.onExpandAllGroups();
                            // collapse all groups
                        } else {
                            return documentFragment.onCollapseAllGroups();
                        }
                    }
                }
            }
        } catch (Exception e) {
            SIGNificantLog.w((expand ? "Expanding" : "Collapsing") + " all folders failed!");
        }
        return false;
    }

    /**
     * Does nothing unless a document screen exists, taskId is non-empty and the loaded document
     * reports tasks; the hasTasksAvailable check runs before the task list is read. An id matching
     * no task is ignored without a log entry.
     */
    public void startTask(String taskId) {
        SIGNificantLog.d(DEBUG_TAG, "startTask called, taskId: " + taskId);
        if (AppContext.mCurrentDocumentImage != null && !TextUtils.isEmpty(taskId)
                && WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) {
            Task task = WorkstepDocumentHandler.mWorkstepDocument
                    .mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(taskId);
            if (task != null) {
                // The second argument is always true when a task is started from here.
                AppContext.mCurrentDocumentImage.taskClicked(task, true);
            }
        }
    }

    /**
     * Because the static flag is set before the final log call, that call already follows the new
     * setting; the preference keeps the value under the log-to-file key.
     */
    public void setLogToFile(final boolean bool) {
        SIGNificantLog.d(DEBUG_TAG, "setLogToFile called, bool: " + bool);
        // update SIGNificantLog static member
        SIGNificantLog.sSaveLogs2File = bool;
        // persist value
        AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_log_to_file), bool);
        SIGNificantLog.d("Significant", DEBUG_TAG + ", setLogToFile called, end, bool: " + bool);
    }

    /**
     * Returns whether any cancellation succeeded. For synchronizeWorkstep with id 42 it tries
     * UploadTask_42 and then SyncTask_42 and ORs both results. For loadingWorkstep it cancels and
     * removes every pool task tied to the id, then deletes the local workstep without asking,
     * returning true if any cancel succeeded. A null or other task type returns false.
     */
    public boolean cancelBackgroundTask(final TaskType taskType,
                                        final String workstepId,
                                        final boolean interruptIfRunning) {
        SIGNificantLog.d(DEBUG_TAG, "cancelBackgroundTask called, taskType: " + taskType
                + ", workstepId: " + workstepId
                + ", interruptIfRunning: " + interruptIfRunning);
        boolean isSycnCanceled = false;
        if (taskType == TaskType.synchronizeWorkstep) { // cancel sync action
            // proceed with getting the async task to cancel
            // cancel UploadTask_TaskId
            String taskId = "UploadTask_" + workstepId;
            // The upload id is checked for existence by prefix and the sync id by exact match;
            // cancelSync then looks each one up by the exact id.
            if (ThreadPool.sharedInstance().taskExistsWithPrefix(taskId)) {
                isSycnCanceled = cancelSync(taskId, interruptIfRunning);
            }
            // cancel SyncTask_TaskId
            taskId = "SyncTask_" + workstepId;
            if (ThreadPool.sharedInstance().taskExists(taskId)) {
                // The |= keeps a successful upload cancel reported as true even if no sync task
                // exists.
                isSycnCanceled |= cancelSync(taskId, interruptIfRunning);
            }
            SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel sync task, successfull: "
                    + isSycnCanceled);
        } else if (taskType == TaskType.loadingWorkstep) {  // cancel load workstepDocument
            // get all tasks with workstepID
            List<ConfigChangeAwareAsyncTask> listTasks = ThreadPool.sharedInstance().getTasksWithWorkstepId(workstepId);
            boolean isLoadingCanceled = false;
            // When the pool returns null, nothing is cancelled and the local workstep is kept; an
            // empty list still leads to the cleanup below.
            if (listTasks != null) {
                // cancel all tasks
                for (ConfigChangeAwareAsyncTask task : listTasks) {
                    // Tasks without an id are skipped, since both the cancel and the removal look
                    // tasks up by id.
                    if (task.mTaskID != null) {
                        isLoadingCanceled |= cancelSync(task.mTaskID, interruptIfRunning);
                        // remove task from threadpool list
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                    }
                }
                // cleanup workstep in local file system
                removeWorkstepDocumentFromListAndFile(workstepId, false);
                SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel loading workstep, successfull: "
                        + isLoadingCanceled);
            }
            return isLoadingCanceled;
        }
        return isSycnCanceled;
    }

    /**
     * Builds the document list from the link map only when none exists yet, so an existing list is
     * reused; the drawer is then shown with its toggle enabled.
     */
    public void showNavigationDrawer() {
        SIGNificantLog.d(DEBUG_TAG, "showNavigationDrawer called");
        if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
            WorkstepDocumentHandler.mWorkstepDocumentList =
                    WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
        }
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(true, true);
    }

    /**
     * The drawer is always hidden; only the toggle button follows the argument.
     */
    public void hideNavigationDrawer(final boolean enableToggleButton) {
        SIGNificantLog.d(DEBUG_TAG, "hideNavigationDrawer called, enableToggleButton: " + enableToggleButton);
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(false, enableToggleButton);
    }

    /**
     * Looks up the task by exact id and calls AsyncTask.cancel, which returns false when the task
     * has already finished or been cancelled; interruptIfRunning decides whether a running thread
     * is interrupted. An unknown id returns false.
     */
    private boolean cancelSync(final String threadId, final boolean interruptIfRunning) {
        SIGNificantLog.d(DEBUG_TAG, "cancelSync called, taskId: " + threadId
                + ", interruptIfRunning: " + interruptIfRunning);
        boolean isSycnCanceled = false;
        // cancel async task
        final AsyncTask task = ThreadPool.sharedInstance().get(threadId);
        if (task != null) {
            isSycnCanceled = task.cancel(interruptIfRunning);
        }
        return isSycnCanceled;
    }

    /**
     * The application and document callbacks below forward to the registered listener and fall
     * back to false, or null for methods returning a String, when none is set, so callers need not
     * check for a listener themselves.
     */
    @Override
    public boolean onSDKError(final SDKError error,
                              final Exception ex,
                              final String additionalInformation) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onSDKError(error, ex, additionalInformation);
        }
        return false;
    }

    @Override
    public boolean onWebServiceResultError(final WebServiceResult webServiceResultStatusCode,
                                           final WebServiceCall webServiceCall,
                                           final Exception ex,
                                           final String rawResponse) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onWebServiceResultError(webServiceResultStatusCode, webServiceCall, ex, rawResponse);
        }
        return false;
    }

    @Override
    public String onStartOpenFileIntent() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onStartOpenFileIntent();
        }
        return null;
    }

    @Override
    public boolean onShowDialog(final GenericSimpleDialog.DialogType dialogType) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onShowDialog(dialogType);
        }
        return false;
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onDeviceNotAllowedToSign();
        }
        return false;
    }

    @Override
    public String onPreselectClientCertificateFromKeyChainForSSLConnections() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onPreselectClientCertificateFromKeyChainForSSLConnections();
        }
        return null;
    }

    /**
     * This callback has no result, so without a listener the licensing notice is simply dropped.
     */
    @Override
    public void onProductGotLicensed() {
        if (mApplicationEventListener != null) {
            mApplicationEventListener.onProductGotLicensed();
        }
    }

    @Override
    public boolean onProductFailedToBeLicensed(final Exception ex) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onProductFailedToBeLicensed(ex);
        }
        return false;
    }

    @Override
    public boolean onDocumentInitiallyLoadedToScreen(String filePath) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onDocumentInitiallyLoadedToScreen(filePath);
        }
        return false;
    }

    /**
     * With resetSigningTabSelection true, the listener first gets
     * onDocumentInitiallyLoadedToScreen, whose result is ignored, and then
     * onDocumentLoadedToScreen; with false it gets only the second. Without a listener both paths
     * return false.
     */
    @Override
    public boolean onDocumentLoadedToScreen(String filePath, boolean resetSigningTabSelection) {
        if (resetSigningTabSelection) {
            onDocumentInitiallyLoadedToScreen(filePath);
        }
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onDocumentLoadedToScreen(filePath, resetSigningTabSelection);
        }
        return false;
    }

    @Override
    public boolean onFinishDocument(final String documentFilePath,
                                    final boolean closeDocument) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onFinishDocument(documentFilePath, closeDocument);
        }
        return false;
    }

    @Override
    public boolean onRejectDocument(final String documentFilePath,
                                    final boolean closeDocument) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onRejectDocument(documentFilePath, closeDocument);
        }
        return false;
    }

    @Override
    public boolean onSendDocument(final Intent sendIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSendDocument(sendIntent);
        }
        return false;
    }

    @Override
    public boolean onSaveDocument() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSaveDocument();
        }
        return false;
    }

    @Override
    public boolean onCloseDocument() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCloseDocument();
        }
        return false;
    }

    @Override
    public boolean onOpenDocumentWith(final Intent sendIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onOpenDocumentWith(sendIntent);
        }
        return false;
    }

    @Override
    public boolean onViewDocumentIn(final Intent viewIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onViewDocumentIn(viewIntent);
        }
        return false;
    }

    @Override
    public boolean onSyncCanceled(final String workstepId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSyncCanceled(workstepId);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentSynced(final String workstepId, final String xmlResponse) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentSynced(workstepId, xmlResponse);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentCreated(String filePath) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentCreated(filePath);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentCompletelyDownloaded(final String filePath) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentCompletelyDownloaded(filePath);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(final String documentFilePath, final File targz2ExportDir) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentSaved2Disk(documentFilePath, targz2ExportDir);
        }
        return false;
    }

    @Override
    public boolean onTemplateCompletelyDownloaded(String filePath, String templateName) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onTemplateCompletelyDownloaded(filePath, templateName);
        }
        return false;
    }

    /**
     * Without a listener the answer is EvberelBoolean.Default rather than True or False, leaving the
     * choice to the SDK.
     */
    @Override
    public EvberelBoolean onCaptureSignature(final String signatureName, final String documentFilePath) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCaptureSignature(signatureName, documentFilePath);
        }
        return EvberelBoolean.Default;
    }

    @Override
    public boolean onCaptureSignatureResult(final String signatureName,
                                            final String documentFilePath,
                                            final int signatureCounter) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCaptureSignatureResult(signatureName, documentFilePath, signatureCounter);
        }
        return false;
    }

    @Override
    public boolean onSyncStateChange(final Bundle wokstepIdAndSyncState) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSyncStateChange(wokstepIdAndSyncState);
        }
        return false;
    }

    @Override
    public boolean onWorkstepUndone(final String workstepId, final boolean closeDocument) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepUndone(workstepId, closeDocument);
        }
        return false;
    }

    @Override
    public boolean onFreehandAnnotationResult(String targzPath, boolean saved, boolean isMarker) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onFreehandAnnotationResult(targzPath, saved, isMarker);
        }
        return false;
    }

    /**
     * Returns null when no listener is registered to supply extra device information.
     */
    @Override
    public String getAdditionalDeviceInformation() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.getAdditionalDeviceInformation();
        }
        return null;
    }

    /**
     * The listener receives the result of getDeepCopy instead of the task itself; a null task is
     * never forwarded, which also keeps getDeepCopy from being called on null.
     */
    @Override
    public void onWillStartTask(Task task) {
        if (mDocumentEventListener != null && task != null) {
            mDocumentEventListener.onWillStartTask(task.getDeepCopy());
        }
    }

    /**
     * Same handling as onWillStartTask: the object from getDeepCopy is passed on, and null tasks
     * are skipped.
     */
    @Override
    public void didFinishTask(Task task) {
        if (mDocumentEventListener != null && task != null) {
            mDocumentEventListener.didFinishTask(task.getDeepCopy());
        }
    }

    /**
     * Agreement callbacks return nothing, so without a listener the accepted or declined notice is
     * dropped.
     */
    @Override
    public void workstepAgreementAccepted(String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementAccepted(workstepId);
        }
    }

    @Override
    public void workstepAgreementDeclined(String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementDeclined(workstepId);
        }
    }
}
