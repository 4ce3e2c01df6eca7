/*
 * Downloads a single page image as PNG on a worker thread, reports the document's download
 * progress to SyncStateManager and passes the result to the listener's image handler.
 * doInBackground calls AsyncMethods.RetrieveSinglePagePNG, stamps the task id and publishes the
 * document's count of downloaded pages. onProgressUpdate then runs on the UI thread, updates the
 * sync-state entry and removes it once every page is in. The result is kept in
 * mSinglePagePNGResult so that onPostFinished can deliver it again, and clone carries it over.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.concurrent.Executor;

public class ConfigChangeAwareImageDownloadAsyncTask extends
ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

	/**
	 * Supplies the page number for log lines and the WebService returned by getWebService.
	 */
	public ImageDownloadParameters mImageDownloadParameters = null;
	
	public GenericWebServiceAsyncTaskReturnType mSinglePagePNGResult;

	public ConfigChangeAwareImageDownloadAsyncTask(
			ImageDownloadParameters imageDownloadParameters,
			ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		
		mImageDownloadParameters = imageDownloadParameters;
	}

	@Override
	public ConfigChangeAwareImageDownloadAsyncTask clone() {
		ConfigChangeAwareImageDownloadAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(mImageDownloadParameters, mListener);
		cloneBaseMembers(task);
		task.mImageDownloadParameters = mImageDownloadParameters;

		// The id is copied explicitly so that a clone's result carries the same task id as the
		// original.
		task.mTaskID = mTaskID;
		task.mSinglePagePNGResult = mSinglePagePNGResult;
		
		return task;
	}

	public void start(Executor executor)
	{
		executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params) {
		// The download runs also while no listener is attached; onPostFinished hands the result over.
		mSinglePagePNGResult = AsyncMethods.RetrieveSinglePagePNG(mImageDownloadParameters);
		
		// The id is set on the worker thread before delivery, so both onPostExecute and
		// onPostFinished pass a stamped result.
		mSinglePagePNGResult.setTaskID(mTaskID);
		// Publishes the document's total of downloaded pages, not this page's number; with 3 of 5
		// pages downloaded it publishes 3.
		publishProgress(mWorkstepDocument.pageImagesDownloaded());
		return mSinglePagePNGResult;
	}

	@Override
	public void onProgressUpdate(Integer... progressArray) {
		super.onProgressUpdate(progressArray);
        int progress = progressArray[0];
        
		SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onProgressUpdate(" + progress + "/" + mWorkstepDocument.getPageNumbers() + ")");
        
		SyncStateManager.sharedInstance().updateProgressBySyncStateId(mSyncStateId, progress);
        // Example: with getPageNumbers 5, progress 3 only updates the entry, while progress 5
        // removes it.
        if (progress == mWorkstepDocument.getPageNumbers()) {
        	SyncStateManager.sharedInstance().removeItemBySyncStateId(mSyncStateId);
        }
	}
	
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostExecute() for page " + mImageDownloadParameters.getPagenumber() + " skipped -- no mActivity");
			return;
		}
		
		mListener.handleImageAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostFinished() for page " + mImageDownloadParameters.getPagenumber() + " skipped -- no mActivity");
			return;
		}
		
		// Same object that doInBackground returned, so both delivery paths hand the listener
		// identical data.
		mListener.handleImageAsyncTaskResult(mSinglePagePNGResult);
	}

	@Override
	public WebService getWebService() {
		return mImageDownloadParameters.getWebService();
	}
}
