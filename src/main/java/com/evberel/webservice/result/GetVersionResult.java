/*
 * Reads the GetVersion_v1Result element of a SOAP envelope. Its Success flag decides whether the
 * object holds a result string or an error code and message.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetVersionResult extends AbstractWebServiceResult {

    private static final String GetVersion_v1Result = "GetVersion_v1Result";

    // success and error field
    private static final String SUCCESS = "Success";
    private static final String ERROR = "Error";
    private static final String RESULT = "Result";
    private static final String ERROR_CODE = "Code";
    private static final String ERROR_MESSAGE = "Message";

    private boolean mSuccess;
    private String mErrorCode;
    private String mErrorMessage;
    private String mResult;

    public GetVersionResult(SoapObject envelope) {
        fromSoapObject(envelope);
    }

    private void fromSoapObject(SoapObject envelope) throws IllegalArgumentException {
        SoapObject response = (SoapObject) envelope.getProperty(GetVersion_v1Result);
        // parseBoolean gives true only for "true", in any letter case. Empty text or other text
        // such as "1" counts as failure and sends parsing into the Error element.
        mSuccess = Boolean.parseBoolean(response.getPrimitivePropertySafelyAsString(SUCCESS));
        if (mSuccess) {
            mResult = response.getPrimitivePropertySafelyAsString(RESULT);
        } else {
            SoapObject error = (SoapObject) response.getProperty(ERROR);
            mErrorCode = error.getPrimitivePropertySafelyAsString(ERROR_CODE);
            mErrorMessage = error.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
        }
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Null when the call failed; the error getters are likewise null when it succeeded.
     */
    public String getResult() {
        return mResult;
    }
}
