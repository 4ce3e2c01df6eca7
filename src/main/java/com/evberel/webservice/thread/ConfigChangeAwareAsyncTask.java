package com.evberel.webservice.thread;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;

import java.util.concurrent.Executor;

/**
 * Generic variant of the AsyncTask that can survive a configuration change.
 * 
 * The task only holds a listener reference that can be removed and set again, so it does not keep
 * an old Activity alive. All information needed for the call is passed in member variables.
 * 
 * Sub classes copy the base members with "cloneBaseMembers" when implementing "clone".
 * 
 */
public abstract class ConfigChangeAwareAsyncTask<Params, Progress, Result> extends
	AsyncTask<Params, Progress, Result>
{
	/**
	 * The only link to the UI; cleared on configuration change so an old Activity is not kept
	 * alive.
	 */
	protected ConfigChangeAwareAsyncTaskListener mListener = null;

	public String mTaskID;
	public String mWorkstepId;
	public String mSyncStateId;
	public WorkstepDocument mWorkstepDocument;
	public WebServiceCall mLastWebServiceCall;
	private boolean mWaitingForCredentials = false;

	protected long mCallExecutionStartedTimeMillis;

	public ConfigChangeAwareAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
	{
		setListener(listener);
		// Tags traffic of the constructing thread, which is not the thread doInBackground later
		// runs on.
		TrafficStats.setThreadStatsTag(1);
	}

	public void removeListener()
	{
		mListener = null;
	}

	public void setListener(ConfigChangeAwareAsyncTaskListener listener)
	{
		mListener = listener;
	}

	/**
	 * Implementations record mCallExecutionStartedTimeMillis before executing, so the start time
	 * reflects the trigger, not the result.
	 */
	public abstract void start(Executor executor);

	/**
	 * Lets a newly attached listener receive a result that was produced while no listener was set.
	 */
	public abstract void onPostFinished();

	@Override
	public abstract ConfigChangeAwareAsyncTask<Params, Progress, Result> clone();

	public abstract WebService getWebService();

	public boolean isWaitingForCredentials()
	{
		return mWaitingForCredentials;
	}
	
	public void setWaitingForCredentials(boolean waitingForCredentials)
	{
		mWaitingForCredentials = waitingForCredentials;
	}

	/**
	 * Copies shared state into a fresh task; mListener and mWorkstepId are not copied, so the
	 * caller must set them.
	 */
	public ConfigChangeAwareAsyncTask<Params, Progress, Result> cloneBaseMembers(
		ConfigChangeAwareAsyncTask<Params, Progress, Result> asyncTask)
	{
		if (asyncTask == null)
		{
			return null;
		}

		asyncTask.mLastWebServiceCall = mLastWebServiceCall;
		asyncTask.mSyncStateId = mSyncStateId;
		asyncTask.mTaskID = mTaskID;
		asyncTask.mWaitingForCredentials = mWaitingForCredentials;
		asyncTask.mWorkstepDocument = mWorkstepDocument;
		asyncTask.mCallExecutionStartedTimeMillis = mCallExecutionStartedTimeMillis;

		return asyncTask;
	}

	/**
	 * returns time when the call was triggered (not when result available)
	 * 
	 * @return time in milliseconds
	 */
	public long getCallExecutionStartedInTimeMillis()
	{
		return mCallExecutionStartedTimeMillis;
	}
}
