/*
 * A lazily created singleton that passes each document event of the standalone toolkit, with its
 * arguments unchanged, to the listener held in mDocumentEventListener and returns that listener's
 * answer. With no listener set, the two void events do nothing, the boolean events return false
 * and onCaptureSignature returns null. SDK errors skip this listener and go to SdkManager's shared
 * instance. After onDestroy, the next sharedInstance() call builds a fresh instance, so the host
 * must set its listener on that instance again.
 */
package com.evberel.sdk.standalone;

import android.content.Intent;

import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.SdkManager;
import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * Manager of the standalone toolkit: hands the document events on to the host's
 * StandaloneDocumentEventListener. Each event returns false (not handled) while no listener is set.
 */
public class StandaloneSdkManager implements StandaloneDocumentEventListener
{
	/**
	 * Set by the first sharedInstance() call and cleared by onDestroy().
	 */
	private static StandaloneSdkManager mSharedInstance = null;

	/**
	 * The host's listener; SdkEventListenerWrapper routes document events here while it is set.
	 */
	public StandaloneDocumentEventListener mDocumentEventListener = null;

	/**
	 * Private, so the only way to get an instance is sharedInstance().
	 */
	private StandaloneSdkManager()
	{
	}

	public static StandaloneSdkManager sharedInstance()
	{
		// True on first use and again after onDestroy() has set the field to null.
		if (mSharedInstance == null)
		{
			mSharedInstance = new StandaloneSdkManager();
		}
		return mSharedInstance;
	}

	/**
	 * Release the shared instance; the next sharedInstance() call makes one with no listener.
	 */
	public static void onDestroy()
	{
		mSharedInstance = null;
	}

	/**
	 * Errors go to the application's listener that SdkManager holds.
	 */
	public boolean onSDKError(ApplicationEventListener.SDKError sdkError, Exception exception, String details)
	{
		// Does not depend on mDocumentEventListener; the answer is whatever SdkManager's own
		// onSDKError returns.
		return SdkManager.sharedInstance().onSDKError(sdkError, exception, details);
	}

	@Override
	public void onWillStartTask(Task withTask)
	{
		// The void events are dropped when no listener is set.
		if (mDocumentEventListener != null)
			mDocumentEventListener.onWillStartTask(withTask);
	}

	@Override
	public void didFinishTask(Task withTask)
	{
		if (mDocumentEventListener != null)
			mDocumentEventListener.didFinishTask(withTask);
	}

	@Override
	public boolean onCaptureSignatureResult(String signertitle, String capturelabel, int result)
	{
		// The && short-circuits, so the listener is called only when set, and the result is false
		// without one.
		return mDocumentEventListener != null && mDocumentEventListener.onCaptureSignatureResult(signertitle, capturelabel, result);
	}

	@Override
	public EvberelBoolean onCaptureSignature(String signertitle, String capturelabel)
	{
		// Unlike the boolean events, a missing listener yields null rather than an EvberelBoolean,
		// so callers must handle null here.
		return mDocumentEventListener != null ? mDocumentEventListener.onCaptureSignature(signertitle, capturelabel) : null;
	}

	@Override
	public boolean onDocumentLoadedToScreen(String documentid, boolean isReload)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onDocumentLoadedToScreen(documentid, isReload);
	}

	@Override
	@Deprecated
	public boolean onDocumentInitiallyLoadedToScreen(String documentid)
	{
		// This deprecated event is still forwarded in the same way as onDocumentLoadedToScreen.
		return mDocumentEventListener != null && mDocumentEventListener.onDocumentInitiallyLoadedToScreen(documentid);
	}

	@Override
	public boolean onWorkstepDocumentCreated(String documentid)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onWorkstepDocumentCreated(documentid);
	}

	@Override
	public boolean onWorkstepDocumentSaved2Disk(String documentid, File destination)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onWorkstepDocumentSaved2Disk(documentid, destination);
	}

	@Override
	public boolean onFinishDocument(String documentid)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onFinishDocument(documentid);
	}

	@Override
	public boolean onRejectDocument(String documentid)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onRejectDocument(documentid);
	}

	@Override
	public boolean onSaveDocument()
	{
		return mDocumentEventListener != null && mDocumentEventListener.onSaveDocument();
	}

	@Override
	public boolean onWorkstepUndone(String workstepfilter)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onWorkstepUndone(workstepfilter);
	}

	@Override
	public boolean onCloseDocument()
	{
		return mDocumentEventListener != null && mDocumentEventListener.onCloseDocument();
	}

	@Override
	public boolean onOpenDocumentWith(Intent apprequest)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onOpenDocumentWith(apprequest);
	}

	@Override
	public boolean onViewDocumentIn(Intent intent)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onViewDocumentIn(intent);
	}

	@Override
	public boolean onSendDocument(Intent request)
	{
		return mDocumentEventListener != null && mDocumentEventListener.onSendDocument(request);
	}
}
