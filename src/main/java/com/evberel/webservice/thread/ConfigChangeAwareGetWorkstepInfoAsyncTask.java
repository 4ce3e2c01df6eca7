/*
 * Fetches the workstep information for the document's server-side workstep id, then the client
 * license information, on a worker thread, and reports the outcome to the listener's workstep-info
 * handler. doInBackground runs both AsyncMethods calls in order with the same WebService and
 * transaction XML. It writes each outcome into its own pre-built result object. onPostExecute,
 * onCancelled and onPostFinished stamp mTaskID and deliver the workstep result. The license result
 * gets the same id and can be reached through its public field. clone builds a new task and lets
 * cloneInto copy the inputs and result references, so the copy shares the original's result
 * objects.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

public class ConfigChangeAwareGetWorkstepInfoAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

	/**
	 * Returned by getWebService and handed by reference to clones in cloneInto.
	 */
	public WebService mWebService = null;
	
	/**
	 * Passed unchanged to both web-service calls in doInBackground; it stays null unless set
	 * before start.
	 */
	private String mTransactionInformationXMLString = null;
	
	
	/**
	 * Created in the constructor, so onPostFinished can always stamp and deliver it, even before
	 * doInBackground has filled it.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;
	/**
	 * Holds the license call outcome; no handler call receives it, it is only stamped with the
	 * task id.
	 */
	public GenericWebServiceAsyncTaskReturnType mGetClientLicenseInformation_v1Result;
	
    public WorkstepControllerResult mWorkstepControllerResult;
    public WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult;

	@Override
	protected void onPreExecute() {

	}


	public ConfigChangeAwareGetWorkstepInfoAsyncTask(ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		
		// The random id is stamped onto both result objects before delivery, so a listener can
		// tell which task a result belongs to.
		mTaskID = GeneralUtils.generateRandomUUIDString();
		mResult = new GenericWebServiceAsyncTaskReturnType();
		mGetClientLicenseInformation_v1Result = new GenericWebServiceAsyncTaskReturnType();
	}
	
	@Override
	public ConfigChangeAwareGetWorkstepInfoAsyncTask clone() {
		// The constructor makes a fresh id and fresh result objects; cloneBaseMembers and
		// cloneInto then overwrite fields with this task's values.
		ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(mListener);
		cloneBaseMembers(task);
		
		cloneInto(task);
		
		return task;
	}
	
	/**
	 * Copies references, not contents, so both tasks share the same result objects and WebService;
	 * returns the target for chaining.
	 */
	public ConfigChangeAwareGetWorkstepInfoAsyncTask cloneInto(ConfigChangeAwareGetWorkstepInfoAsyncTask task) {
		task.setTransactionInformationXMLString(getTransactionInformationXMLString());
		
		task.mWebService = mWebService;
		
		task.mResult = mResult;
		task.mGetClientLicenseInformation_v1Result = mGetClientLicenseInformation_v1Result;
		
		task.mWorkstepControllerResult = mWorkstepControllerResult;
		task.mGetClientLicenseInformation_v1WorkstepControllerResult = mGetClientLicenseInformation_v1WorkstepControllerResult;
		
		task.mWorkstepId = mWorkstepId;
		task.mSyncStateId = mSyncStateId;
		task.mWorkstepDocument = mWorkstepDocument;
		
		return task;
	}
	
	public String getTransactionInformationXMLString() {
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(
			String mTransactionInformationXMLString) {
		this.mTransactionInformationXMLString = mTransactionInformationXMLString;
	}

	public void start(Executor executor)
	{
		// Passes an empty Void array because doInBackground takes no parameters.
		executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params) {
		SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, doInBackground");
		
		
		// mWorkstepDocument must be set before start; otherwise this dereference throws on the
		// worker thread.
		String workstepId = mWorkstepDocument.getWorkstepIdOnServer();
		
		GenericWorkstepControllerReturnTypeClass data = AsyncMethods.getWorkstepInformation_v2(workstepId, mWebService, mTransactionInformationXMLString);
		
		mWorkstepControllerResult = data.getWorkstepControllerResult();
		
		// Fills the existing mResult instead of replacing it, so clones that share this object see
		// the outcome too.
		mResult.setResult(data.getWebServiceResult());
		mResult.setException(data.getException());
		
		// Runs after the workstep call whatever its outcome, because data's exception is not
		// checked first.
		GenericWorkstepControllerReturnTypeClass get_client_licence_info = AsyncMethods.getClientLicenseInformation_v1(mWebService, mTransactionInformationXMLString);
		mGetClientLicenseInformation_v1WorkstepControllerResult = get_client_licence_info.getWorkstepControllerResult();
		mGetClientLicenseInformation_v1Result.setResult(get_client_licence_info.getWebServiceResult());
		mGetClientLicenseInformation_v1Result.setException(get_client_licence_info.getException());
		
		// Returning mResult makes onPostExecute's argument the same object that onPostFinished
		// delivers.
		return mResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) {
		
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostExecute() skipped -- no mListener");
			return;
		}
		
		result.setTaskID(mTaskID);
		
		
		mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
		mListener.handleGetWorkstepInfoAsyncTaskResult(result);
	}
	
	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onCancelled() skipped -- no mListener");
			return;
		}
		
		// The argument can be null when doInBackground produced no result, so only a non-null
		// result is stamped; the listener may still get null.
		if (result != null)
			result.setTaskID(mTaskID);
		mListener.handleGetWorkstepInfoAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostFinished() -- no mActivity");
			return;
		}
		
		// Delivers the stored field, not a callback argument, so this works without a completed
		// execution.
		mResult.setTaskID(mTaskID);
		
		mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
		mListener.handleGetWorkstepInfoAsyncTaskResult(mResult);
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}
}
