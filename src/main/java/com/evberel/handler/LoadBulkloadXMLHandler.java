/*
 * Runs one background load of a bulkload XML file at a time for each first attribute value.
 * loadBulkloadXml shows a progress dialog and queues a task on the shared ThreadPool under the ID
 * "GetDocumentList_v1_" plus the first attribute value. It skips the start while a task with that
 * ID already exists. handleLoadBulkloadingXMLAsyncTaskResult closes the dialog, turns the returned
 * string into worksteps, records success or failure, and removes that ID so a later load can
 * start. setAttributeValues must be called before loading, and the values should stay the same
 * until the result arrives, since both methods rebuild the ID from them.
 */
package com.evberel.handler;

import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadBulkloadingXMLAsyncTask;
import com.evberel.webservice.thread.ThreadPool;

import java.util.ArrayList;

public class LoadBulkloadXMLHandler {
    /**
     * Stays false until the first result arrives; afterwards it changes only through the result
     * handler or onDestroy.
     */
    private static boolean mLastRequestFailed = false;

    public static LoadBulkloadXMLDialog sLoadBulkloadDialog;

    /**
     * attributevalues for the filtered loading.
     * They are passed to the loading task; the first value also identifies the running task.
     */
    private static ArrayList<String> mAttributeValues;

    /**
     * Drops any dialog the current activity has cached under this ID, so each call builds a fresh
     * dialog and keeps it in the static field.
     */
    public static LoadBulkloadXMLDialog getLoadBulkloadDialog() {
        AppContext.mCurrentActivity.removeDialog(com.evberel.signature_sdk.R.id.GENERIC_DIALOG_LOAD_BULKLOAD_XML_FILENAME);
        sLoadBulkloadDialog = new LoadBulkloadXMLDialog(AppContext.mCurrentActivity);
        return sLoadBulkloadDialog;
    }

    public static void loadBulkloadXml(String xmlFilePath) {
        // Nothing is loaded while no attribute values are set.
        boolean isTaskRunning = false;

        // The list must hold at least one element, because the first element is read both for the
        // ID and for the message.
        if ((mAttributeValues != null)
                && (ThreadPool.sharedInstance().taskExists("GetDocumentList_v1_" + mAttributeValues.get(0))))
            isTaskRunning = true;

        // only start loading tree if there isn't already a loadbulklodingtree task running
        if (mAttributeValues != null && !isTaskRunning) {

            // An empty first value leaves this empty, so the dialog message gets the file path and
            // an empty second argument.
            String progressMessage = "";
            if (!TextUtils.isEmpty(mAttributeValues.get(0))) {
                progressMessage = String.format(AppContext.mResources.getString(com.evberel.signature_sdk.R.string.progress_message_for_user_bulkloading_dialog),
                        mAttributeValues.get(0));
            }

            DialogHelper.showProgressDialog(
                    AppContext.mResources.getString(com.evberel.signature_sdk.R.string.progress_title_bulkloading_dialog),
                    String.format(AppContext.mResources.getString(com.evberel.signature_sdk.R.string.progress_message_bulkloading_dialog),
                            xmlFilePath,
                            progressMessage),
                    true);


            WebService loadBulkloadingTree = new WebService("",
                    AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            ConfigChangeAwareAsyncTask clTask = new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler, loadBulkloadingTree, xmlFilePath, mAttributeValues);
            // Must match the ID checked above and the one removed in the result handler, or
            // duplicate detection and cleanup stop lining up.
            clTask.mTaskID = "GetDocumentList_v1_" + mAttributeValues.get(0);

            // Execute the request in the background with the threadpool
            ThreadPool threadPool = ThreadPool.sharedInstance();
            threadPool.enqueue(clTask);
        }
    }

    public static void handleLoadBulkloadingXMLAsyncTaskResult(String result) {
        // The progress dialog is closed first, so it goes away on both the success and the error
        // path.
        DialogHelper.removeProgressDialog();

        // Both null and an empty string take the error branch and count as a failed request.
        if (!TextUtils.isEmpty(result)) {
            SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is not null");
            // result to Steptree
            boolean receivedXmlAnswerOkAndNoError = WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString(result);
            // The flag is true exactly when the parser reports an error, so a later good result
            // clears it.
            mLastRequestFailed = !receivedXmlAnswerOkAndNoError;
            if (!receivedXmlAnswerOkAndNoError) {
                // any errors in bulkloading.xml-file
                SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is not null, but an error occurred in getWorkstepsFromBulkLoadString()");
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
            }
        } else {
            SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is null");
            mLastRequestFailed = true;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
        }

        // resetting the TaskID of the thread, so the next request for a bulklading-tree will be allowed to be executed.
        if (mAttributeValues != null)
            ThreadPool.sharedInstance().remove("GetDocumentList_v1_" + mAttributeValues.get(0));
    }

    public static boolean didLastRequestFail() {
        return mLastRequestFailed;
    }

    /**
     * Only the dialog reference and the failure flag are reset; the attribute values stay as they
     * were.
     */
    public static void onDestroy() {
        sLoadBulkloadDialog = null;
        mLastRequestFailed = false;
    }

    public static ArrayList<String> getAttributeValues() {
        return mAttributeValues;
    }

    public static void setAttributeValues(ArrayList<String> attributeValues) {
        LoadBulkloadXMLHandler.mAttributeValues = attributeValues;
    }
}
