package com.evberel.sdk;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.dialog.GenericSimpleDialog;

/**
 * Host callbacks for licensing, SDK errors, dialogs and web service failures. Boolean returns mean
 * "handled by the host"; false leaves handling to the SDK.
 */
public interface ApplicationEventListener
{
    /**
     * Error kinds passed to onSDKError; the wrapper routes them to the enroll, standalone or
     * default manager depending on the app type.
     */
    public static enum SDKError
    {
        ActivityNotFound,
        WorkstepListIsNull,
        WorkstepDocumentIsNull,
        FileWriteError,
        OutOfMemoryError,
        SSLServerCertificateCannotBeLoaded,
        SSLClientCertificateWasDeniedByUser,
        SSLClientCertificateCannotBeLoaded,
        FileAlreadyExist,
    }

    /**
     * Called when the product could not be licensed.
     * @param throwable the exception which caused the licensing to fail (can be null).
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onProductFailedToBeLicensed(Exception throwable);

    /**
     * Called when the product is activated.
     */
    public void onProductGotLicensed();

    /**
     * Called when an error occurred in the SDK.
     * @param sdkError the error which occurred in the SDK.
     * @param exception the exception which happened when things got wrong (can be null).
     * @param details additional details about the error.
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onSDKError(SDKError sdkError, Exception exception, String details);

    /**
     * Called when a dialog is to be shown.
     * @param type the type of dialog which should be displayed.
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onShowDialog(GenericSimpleDialog.DialogType type);

    /**
     * @return the alias of the client certificate to use for SSL connections to the server.
     */
    public String onPreselectClientCertificateFromKeyChainForSSLConnections();

    /**
     * The device is not allowed to sign at the moment.
     * @return true if implemented, else false.
     */
    public boolean onDeviceNotAllowedToSign();

    /**
     * This event is triggered when the open file intent is started.
     * @return the name of the app which was chosen by the user,
     * or null if the event was not consumed.
     */
    public String onStartOpenFileIntent();

    /**
     * This event tells the app that there was an error communicating to the web service.
     * @param webServiceResult the result returned by the web service.
     * @param webServiceCall the web service call which caused this result
     * @param exception the exception which happened when things got wrong (can be null).
     * @param details additional details about the error.
     * @return true if the event has been handled by calling code of the
     * event-handler, else false if when the event should be handled by the sdk.
     */
    public boolean onWebServiceResultError(WebServiceResult webServiceResult, WebServiceCall webServiceCall, Exception exception, String details);
}
