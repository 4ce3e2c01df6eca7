/*
 * Turns a SOAP response envelope for a user-information request into a read-only result object.
 * The constructor hands the envelope to fromSoapObject, which reads the request id and base
 * result. It then fills either the error info or the user details and counters, never both.
 * Nothing catches exceptions along this path, so any parse error escapes from the constructor. The
 * getters only return the stored fields, so the values are fixed once construction finishes.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetUserInformationResult extends AbstractWebServiceResult {

    /**
     * Name of the wrapper element inside the envelope; every other value is read from beneath it.
     */
    private static final String User_GetInfo_v1Result = "User_GetInfo_v1Result";
    private static final String REQUEST_ID = "requestID";
    private static final String BASE_RESULT = "baseResult";
    private static final String ERROR_INFO = "errorInfo";

    /**
     * Keys read only on the ok path, from the userInfo element nested under okInfo.
     */
    private static final String OK_INFO = "okInfo";
    private static final String USER_INFO = "userInfo";
    private static final String BIO_USER_ID = "bioUserId";
    private static final String DISPLAY_NAME = "displayName";
    private static final String STAT_DYNAMIC_FAILED_COUNT = "statDynamicFailedCount";
    private static final String STAT_DYNAMIC_FAILED_SEQ_COUNT = "statDynamicFailedSeqCount";
    private static final String STAT_DYNAMIC_SUCCESS_COUNT = "statDynamicSuccessCount";
    private static final String STAT_STATIC_FAILED_COUNT = "statStaticFailedCount";
    private static final String STAT_STATIC_FAILED_SEQ_COUNT = "statStaticFailedSeqCount";
    private static final String STAT_STATIC_SUCCESS_COUNT = "statStaticSuccessCount";
    private static final String USER_STATUS = "userStatus";
    private static final String VALIDATION_LEVEL = "validationLevel";

    private BaseResult mBaseResult;
    private ErrorInfo mErrorInfo;
    private String mBioUserId;
    private String mDisplayName;
    /**
     * When the base result is not ok, only the error branch runs. The counters then stay 0, and
     * the strings and enums stay null.
     */
    private int mStatDynamicFailedCount;
    private int mStatDynamicFailedSeqCount;
    private int mStatDynamicSuccessCount;
    private int mStatStaticFailedCount;
    private int mStatStaticFailedSeqCount;
    private int mStatStaticSuccessCount;
    private UserStatus mUserStatus;
    private ValidationLevel mValidationLevel;

    public GetUserInformationResult(SoapObject envelope) {
        fromSoapObject(envelope);
    }

    /**
     * Reads the wrapper element, then branches on its base result. This method catches nothing, so
     * a failed cast or conversion aborts construction.
     */
    private void fromSoapObject(SoapObject envelope) throws IllegalArgumentException {
        SoapObject userInformationResponse = (SoapObject) envelope.getProperty(User_GetInfo_v1Result);

        // retrieve request ID
        mRequestId = userInformationResponse.getPrimitivePropertySafelyAsString(REQUEST_ID);

        // retrieve base result
        mBaseResult = BaseResult.valueOf(userInformationResponse.getPrimitivePropertySafelyAsString(BASE_RESULT));
        // BaseResult.valueOf needs the exact constant name, so text with different capitalisation
        // throws before this branch is reached. Any non-ok value takes the error branch and leaves
        // the user fields unset.
        if (mBaseResult != BaseResult.ok) {
            mErrorInfo = new ErrorInfo((SoapObject) userInformationResponse.getProperty(ERROR_INFO));
        } else {
            // construct the result
            SoapObject okInfo = (SoapObject) userInformationResponse.getProperty(OK_INFO);
            // The user fields sit two levels down: first okInfo, then userInfo inside it.
            SoapObject userInfo = (SoapObject) okInfo.getProperty(USER_INFO);

            mBioUserId = userInfo.getPrimitivePropertySafelyAsString(BIO_USER_ID);
            mDisplayName = userInfo.getPrimitivePropertySafelyAsString(DISPLAY_NAME);

            // Each counter is parsed with Integer.valueOf and auto-unboxed. Text like "12" gives
            // 12, while empty or non-numeric text throws NumberFormatException. That exception is
            // a subclass of IllegalArgumentException, which matches the method's throws clause.
            mStatDynamicFailedCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_COUNT)
                    );
            mStatDynamicFailedSeqCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_SEQ_COUNT)
                    );
            mStatDynamicSuccessCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_SUCCESS_COUNT)
                    );
            mStatStaticFailedCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_COUNT)
                    );
            mStatStaticFailedSeqCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_SEQ_COUNT)
                    );
            mStatStaticSuccessCount =
                    Integer.valueOf(
                            userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_SUCCESS_COUNT)
                    );

            // Status and level must match an enum constant name exactly. For example, "Active"
            // maps to UserStatus.Active, but "active" throws IllegalArgumentException.
            mUserStatus = UserStatus.valueOf(userInfo.getPrimitivePropertySafelyAsString(USER_STATUS));
            mValidationLevel =
                    ValidationLevel.valueOf(
                        userInfo.getPrimitivePropertySafelyAsString(VALIDATION_LEVEL)
                    );
        }
    }

    /**
     * Check getBaseResult before these getters. On a non-ok result they return null or 0, and only
     * getErrorInfo carries data.
     */
    public String getBioUserId() {
        return mBioUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getStatDynamicFailedCount() {
        return mStatDynamicFailedCount;
    }

    public int getStatDynamicFailedSeqCount() {
        return mStatDynamicFailedSeqCount;
    }

    public int getStatDynamicSuccessCount() {
        return mStatDynamicSuccessCount;
    }

    public int getStatStaticFailedCount() {
        return mStatStaticFailedCount;
    }

    public int getStatStaticFailedSeqCount() {
        return mStatStaticFailedSeqCount;
    }

    public int getStatStaticSuccessCount() {
        return mStatStaticSuccessCount;
    }

    public UserStatus getUserStatus() {
        return mUserStatus;
    }

    public ValidationLevel getValidationLevel() {
        return mValidationLevel;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    public BaseResult getBaseResult() {
        return mBaseResult;
    }

    /**
     * Constants are looked up by name from the response text, so renaming or re-casing one changes
     * which responses parse.
     */
    public enum UserStatus {
        Inactive, Active
    }

    /**
     * Looked up by exact name from the validationLevel text, just like UserStatus.
     */
    public enum ValidationLevel {
        Undefined, Default, Off
    }

}
