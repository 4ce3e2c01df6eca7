/*
 * Runs the same background work as the inherited server-information task. It also carries a
 * DummyWebServiceConnectionAction that is handed to the listener together with the result, so the
 * listener can decide what to do after the connection attempt.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;

public class ConfigChangeAwareDummyWebServiceConnectionTask extends ConfigChangeAwareGetServerInformationTask {
	/**
	 * The default is replaced by whatever the constructor receives.
	 */
	private DummyWebServiceConnectionAction mActionAfterExecution = DummyWebServiceConnectionAction.Nothing;

	public ConfigChangeAwareDummyWebServiceConnectionTask(final ConfigChangeAwareAsyncTaskListener listener,
			WebService webService, DummyWebServiceConnectionAction actionAfterExecution) {
		super(listener, webService);
		this.mActionAfterExecution = actionAfterExecution;
	}

	/**
	 * Rebuilds the task from the listener, web service and action; the result itself is not
	 * assigned here.
	 */
	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		ConfigChangeAwareDummyWebServiceConnectionTask clone =
				new ConfigChangeAwareDummyWebServiceConnectionTask(mListener, mWebService,
						mActionAfterExecution);
		this.cloneBaseMembers(clone);

		return clone;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (null == mListener) {
			SIGNificantLog.d("Significant",
					"ConfigChangeAwareDummyWebServiceConnectionTask, onPostExecute() for task " + mTaskID + " with action " +
							this.mActionAfterExecution.toString() + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("Significant", "ConfigChangeAwareDummyWebServiceConnectionTask" +
				", onPostExecute with action " + mActionAfterExecution.toString());

		// The action goes along with the result so a single listener method can serve several
		// follow-up actions.
		mListener.handleDummyWebServiceConnectionResult(result, mActionAfterExecution);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("Significant",
					"ConfigChangeAwareDummyWebServiceConnectionTask, onPostFinished() for task " + mTaskID + "with action " +
							this.mActionAfterExecution.toString() + " skipped -- no mListener, Status: " +
							getStatus());
			return;
		}

		SIGNificantLog.d("Significant", "ConfigChangeAwareDummyWebServiceConnectionTask" +
				", onPostFinished with action " + mActionAfterExecution.toString());

		// Uses the stored inherited mResult rather than a fresh call, paired with the same action.
		mListener.handleDummyWebServiceConnectionResult(mResult, mActionAfterExecution);
	}
}
