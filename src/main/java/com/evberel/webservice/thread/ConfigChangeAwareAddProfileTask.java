/*
 * Runs the add-profile web service call for one user on an executor and delivers the outcome to
 * the listener. start stamps the start time and launches the task. doInBackground makes the call
 * and keeps the parsed result in mResult. onPostExecute hands that result to the listener, and
 * onPostFinished hands the stored mResult over again, so a listener attached after a configuration
 * change can still receive it. Both deliveries are skipped with a log line while no listener is
 * set.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareAddProfileTask extends
	ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	private String mProfileName;
	private String mBioUserId;
	private boolean mIsProfileDynamic;
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareAddProfileTask(ConfigChangeAwareAsyncTaskListener listener,
		WebService webService, String bioUserId, String profileName, boolean isProfileDynamic)
	{
		super(listener);
		mWebService = webService;
		mBioUserId = bioUserId;
		mProfileName = profileName;
		mIsProfileDynamic = isProfileDynamic;
	}
	
	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	public void start(Executor executor)
	{
		// The stamp is taken before execution, so it marks when the call was triggered and not
		// when its result arrived.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			SoapObject resultObj =
				mWebService.profile_Add_v1(mBioUserId, mProfileName, mIsProfileDynamic);

			mResult = new AddProfileResult(resultObj);
		}
		catch (Exception e)
		{
			// Any failure, including a reply that AddProfileResult cannot parse, becomes an
			// ErrorInfo result, so the listener gets an object rather than an exception.
			mResult = new ErrorInfo(e, "ConfigChangeAwareAddProfileTask");
		}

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
		mListener.handleAddProfileResult(result);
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
		mListener.handleAddProfileResult(mResult);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		// not implemented
		return null;
	}
}
