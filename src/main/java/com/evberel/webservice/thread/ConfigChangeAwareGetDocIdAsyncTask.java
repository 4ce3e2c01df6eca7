/*
 * Fetches the document images of a workstep in the background through
 * AsyncMethods.getWorkstepDocumentImages_v2. It uses the inherited mWorkstepId together with the
 * web service, the conversion config and the transaction XML the caller set. The workstep
 * controller result goes into a public field for the listener to read. The status and exception go
 * into a result object that is created once in the constructor and reused. The result reaches the
 * listener through onPostExecute, onPostFinished or onCancelled, and each of these stamps the task
 * id first.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareGetDocIdAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

    public WebService mWebService;
    /**
     * Cleared at the start of each run and then set from the helper's result.
     */
    public WorkstepControllerResult mWorkstepControllerResult;
    public GenericWebServiceAsyncTaskReturnType mResult;

    private String mTransactionInformationXMLString;
    /**
     * Passed unchanged to the image fetch; null unless the caller sets it.
     */
    public Element mServerConvertpdf2jpgConfig;

    public ConfigChangeAwareGetDocIdAsyncTask(
            final ConfigChangeAwareAsyncTaskListener listener) {
        super(listener);

        mTransactionInformationXMLString = null;
        mServerConvertpdf2jpgConfig = null;
        // Every new instance, including one built by clone, starts with a fresh random id before
        // cloneBaseMembers runs.
        mTaskID = GeneralUtils.generateRandomUUIDString();

        // This one object is mutated by doInBackground and is the same instance that onPostExecute
        // and onPostFinished deliver.
        this.mResult = new GenericWebServiceAsyncTaskReturnType();
    }

    @Override
    public ConfigChangeAwareGetDocIdAsyncTask clone() {
        ConfigChangeAwareGetDocIdAsyncTask clone = new ConfigChangeAwareGetDocIdAsyncTask(
                this.mListener);
        this.cloneBaseMembers(clone);

        return this.cloneInto(clone);
    }

    /**
     * Copies references, so mResult is shared: a run of the clone overwrites the status and
     * exception the original would report.
     */
    public ConfigChangeAwareGetDocIdAsyncTask cloneInto(ConfigChangeAwareGetDocIdAsyncTask clone) {
        clone.setTransactionInformationXMLString(this
                .getTransactionInformationXMLString());

        clone.mWebService = this.mWebService;
        clone.mResult = this.mResult;
        clone.mWorkstepControllerResult = this.mWorkstepControllerResult;
        clone.mWorkstepId = this.mWorkstepId;
        clone.mSyncStateId = this.mSyncStateId;
        clone.mServerConvertpdf2jpgConfig = this.mServerConvertpdf2jpgConfig;

        return clone;
    }

    public String getTransactionInformationXMLString() {
        return mTransactionInformationXMLString;
    }

    public void setTransactionInformationXMLString(
            String TransactionInformationXMLString) {
        this.mTransactionInformationXMLString = TransactionInformationXMLString;
    }

    @Override
    protected void onPreExecute() {
        // no-op

    }

    @Override
    public void start(Executor executor) {
        this.executeOnExecutor(executor);
    }

    @Override
    protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... args) {
        SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, doInBackground");

        // Cleared first so a value from an earlier run is not left in place.
        this.mWorkstepControllerResult = null;

        GenericWorkstepControllerReturnTypeClass result =
                AsyncMethods.getWorkstepDocumentImages_v2(mWorkstepId, mWebService,
                        mServerConvertpdf2jpgConfig,
                        mTransactionInformationXMLString);

        this.mWorkstepControllerResult = result.getWorkstepControllerResult();
        // Only the contents change; mResult keeps its identity, so earlier holders of the
        // reference see the new status.
        this.mResult.setResult(result.getWebServiceResult());
        this.mResult.setException(result.getException());
        
        return this.mResult;
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) {
        if (mListener == null) {
            SIGNificantLog
                    .d("ConfigChangeAwareGetDocIdAsyncTask, onPostExecute() skipped -- no mListener");
            return;
        }
        
        // The task id is attached at delivery time rather than in doInBackground.
        result.setTaskID(mTaskID);

        mListener.handleGetDocIdTaskResult(result);
    }

    @Override
    public void onPostFinished() {
        if (mListener == null) {
            SIGNificantLog
                    .d("ConfigChangeAwareGetDocIdAsyncTask, onPostFinished() -- no mActivity");
            return;
        }
        this.mResult.setTaskID(mTaskID);

        this.mListener.handleGetDocIdTaskResult(this.mResult);
    }

    @Override
    protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) {
        if (mListener == null) {
            SIGNificantLog
                    .d("ConfigChangeAwareGetDocIdAsyncTask, onCancelled() skipped -- no mListener");
            return;
        }

        // The result can be null here, and the listener is still called with it.
        if (result != null) {
            result.setTaskID(mTaskID);
        }

        mListener.handleGetDocIdTaskResult(result);
    }

    @Override
    public WebService getWebService() {
        return mWebService;
    }
}
