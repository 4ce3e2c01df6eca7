/*
 * Runs the user-add web service call with the given user id, display name and active flag on an
 * executor. It then delivers the UserAddResult, or an ErrorInfo if anything threw, to the
 * listener. The result is kept in mResult, so onPostFinished can deliver it again after
 * onPostExecute to a listener set after a configuration change. While the listener is removed,
 * both deliveries are skipped and only a log line with the task id and status is written.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareBioUserAddTask extends
	ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	private String mDisplayName;
	private String mBioUserId;
	private boolean mActive;
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareBioUserAddTask(ConfigChangeAwareAsyncTaskListener listener,
		WebService webService, String bioUserId, String displayName, boolean active)
	{
		super(listener);
		mWebService = webService;
		mBioUserId = bioUserId;
		mDisplayName = displayName;
		mActive = active;
	}
	
	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	public void start(Executor executor)
	{
		// Stamped before launching, so the start time is already set when start returns, even
		// while the call is still running.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			SoapObject userResult = mWebService.user_Add_v1(mBioUserId, mDisplayName, mActive);

			mResult = new UserAddResult(userResult);
		}
		catch (Exception e)
		{
			mResult = new ErrorInfo(e, "ConfigChangeAwareBioUserAddTask");
		}

		// Returns the same object stored in mResult, so onPostExecute and onPostFinished hand the
		// listener the same instance.
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
		mListener.handleAddBioUserResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task "
				+ mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
		mListener.handleAddBioUserResult(mResult);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		// not implemented
		return null;
	}
}
