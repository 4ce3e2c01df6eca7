package com.evberel.sdk.enroll;

import com.evberel.sdk.ApplicationEventListener;

/**
 * This interface declares all methods used to receive callbacks from the Enroll SDK.
 */
public interface EnrollEventListener
{
	/**
	 * This method is called after receiving an error from the biometric server.
	 * @param errorMessage The received error message
	 */
	public void onBiometricServerErrorOccurred(String errorMessage);
	
	/**
	 * This method is called after an enroll process has finished.
	 * @param isEnrolled True if the user was enrolled during this enroll process (otherwise false)
	 */
	public void onEnrollDidFinish(boolean isEnrolled);
	
	/**
	 * This method is called after a verification process has finished.
	 * @param didVerify True if the user was verified during this verification process (otherwise false)
	 * @param mScore The score of the verification.
	 */
	public void onVerificationDidFinish(boolean didVerify, int mScore);
	
	/**
	 * This method is called if an error occurred during usage of one of the SDK methods.
	 * @param error The {@link ApplicationEventListener.SDKError} object specifying which error has occurred
	 * @param exception The exception specifying the exact reason of the error.
	 * This exception can be null so be sure to check this object on null before using it!
	 * @return The return value of this method is not important.
	 */
	public boolean onSDKError(ApplicationEventListener.SDKError error, Exception exception);
}
