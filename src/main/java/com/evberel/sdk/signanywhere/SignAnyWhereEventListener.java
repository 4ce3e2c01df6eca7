package com.evberel.sdk.signanywhere;

/**
 * This interface declares all methods used to receive callbacks from the SDK.
 */
public interface SignAnyWhereEventListener
{
	 /**
     * Gets additional information about the device.
     * @return The additional device information or null
     */
	public String getAdditionalDeviceInformation();
	
	/**
     * This method is called when the device is not allowed to sign.
     * @return the listener's result for this case
     */
	public boolean onDeviceNotAllowedToSign();
	
	/**
	 * This method is called after the user has finished the signature process.
	 * @param token The token of the workstep defined by the task
	 */
	public void onSignatureAccepted(String token);

	/**
	 * This method is called after an error occurred in the signature view.<br>
	 * @param errorMessage The error message or null
	 * @return the listener's result for this error
     */
	public boolean onSignatureViewFailedWithResult(String errorMessage);
	
	 /**
	  * This method is called before a signature view will be closed.
	  */
	 public void onSignatureViewWillClose();

	 /**
	  * This method is called whenever any new document signature task is going to be displayed on the device.
	  * @param token The token of the workstep defined by the task
	  */
	 public void onSignatureTaskWillBeDisplayed(String token);

	 /**
	  * This method is called after the user cancelled the document signature task.
	  * @param token The token of the workstep defined by the task
	  */
	 public void onSignatureCancelled(String token);
}
