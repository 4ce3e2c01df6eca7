/*
 * Loads a bulkloading document list from a caller-given URL on a worker thread and passes the
 * resulting string to the listener's bulkloading handler. doInBackground reads the namespace,
 * method name and attribute names from app resources and passes them, with the caller's attribute
 * values, to WebService.getCustomDocumentList. The reply is kept in mResult, which is null after
 * any exception. onPostExecute delivers the callback argument and onPostFinished delivers the
 * stored field; start records the start time before executing.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadBulkloadingXMLAsyncTask extends
ConfigChangeAwareAsyncTask<Void, Void, String> {
	private WebService mWebService;
	private String mUrl;
	/**
	 * The list reference goes unchanged to clones and to the web call.
	 */
	private ArrayList<String> mAttributeValues;
	private String mResult;

	public ConfigChangeAwareLoadBulkloadingXMLAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String url, ArrayList<String> attributeValues) {
		super(listener);
		mUrl = url;
		mAttributeValues = attributeValues;
		mWebService = webService;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, String> clone() {
		// Inputs and the stored result are copied so that a clone can deliver the same string;
		// cloneBaseMembers then copies the base fields.
		ConfigChangeAwareLoadBulkloadingXMLAsyncTask task = new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(mListener, mWebService, mUrl, mAttributeValues);
		task.mResult = mResult;
		super.cloneBaseMembers(task);
		return task;
	}
	
	public void start(Executor executor)
	{
		// Set on the calling thread just before execution begins.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			String namespace = AppContext.mResources.getString(R.string.pref_default_bulkloading_namespace);
			String methodName = AppContext.mResources.getString(R.string.pref_default_bulkloading_method);
			
			// The names come from a resource array, while the matching values come from the
			// caller.
			String[] attributeNames = AppContext.mResources.getStringArray(R.array.pref_default_bulkloading_attribute_names);
			
			mResult = mWebService.getCustomDocumentList(mUrl, namespace, methodName, attributeNames, mAttributeValues);
			
			return mResult;
		}
		catch (Exception e)
		{
			// Any exception, from the resource lookups or the web call, ends in null, and the
			// listener receives that null as the result.
			mResult = null;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
		mListener.handleLoadBulkloadingXMLAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
		// Delivers the stored mResult, which is null if doInBackground has not finished or failed.
		mListener.handleLoadBulkloadingXMLAsyncTaskResult(mResult);
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}
}
