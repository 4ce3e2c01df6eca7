/*
 * Reads the GetTokenLength_v1Result SOAP property into either a result string or an error code and
 * message, chosen by its Success flag. The constructor parses everything, and the getters only
 * return the stored fields.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetTokenLengthTaskResult extends AbstractWebServiceResult {
    
    private static final String ERROR_MESSAGE = "Message";
    private static final String ERROR_CODE = "Code";
    private static final String ERROR = "Error";
    private static final String SUCCESS = "Success";
    private static final String RESULT = "Result";
    private static final String GetTokenLength_v1Result = "GetTokenLength_v1Result";
    
    private boolean mSuccess = false;
    private String mErrorCode;
    private String mErrorMessage;
    private String mResult;

    public GetTokenLengthTaskResult(SoapObject result) {
        fromSoapObject(result);
    }

    private void fromSoapObject(SoapObject result) throws IllegalArgumentException {
        SoapObject getTokenLength_Result = (SoapObject) result.getProperty(GetTokenLength_v1Result);

        // Only "true", in any letter case, counts as success; any other text selects the Error
        // branch.
        mSuccess = Boolean.parseBoolean(getTokenLength_Result.getPrimitivePropertySafelyAsString(SUCCESS));

        if (mSuccess) {
            // Kept as raw text with no number parsing here, so callers convert it themselves.
            mResult = getTokenLength_Result.getPrimitivePropertySafelyAsString(RESULT);
        } else {
            // A failed response must carry an Error object; the cast throws ClassCastException
            // when it is not a SoapObject.
            SoapObject error = (SoapObject) getTokenLength_Result.getProperty(ERROR);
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

    public String getResult() {
        return mResult;
    }
}
