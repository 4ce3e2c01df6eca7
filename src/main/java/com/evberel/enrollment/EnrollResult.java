package com.evberel.enrollment;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.repackage.ksoap2.serialization.SoapObject;

@SuppressWarnings("WeakerAccess")
public class EnrollResult {
    private static final String RESULT_OBJECT_V1 = "EnrollDynamicProfile_v1Result";
    private static final String RESULT_OBJECT_V2 = "EnrollDynamicProfile_v2Result";

    private static final String BASE_RESULT = "baseResult";

    private static final String OK_INFO = "okInfo";

    private static final String ERROR_INFO = "errorInfo";

    private static final String ENROLL_RESULT = "enrollResult";
    private static final String INFO_ENROLL_OK = "infoEnrollOk";
    private static final String DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE = "dbSigIdsRemovedOnEnrollComplete";
    private static final String NR_ENROLLED = "nrEnrolled";
    private static final String NR_NOT_VERIFIED_ENABLED_SIGNATURES = "nrNotVerificationEnabledSignaturesInProfile";
    private static final String PROFILE_ID = "profileId";
    private static final String REJECTED_SIGNATURES = "rejectedSignatures";
    private static final String INDEX = "index";
    private static final String REASON = "reason";
    private static final String SIGNATURE_NORMALIZATION_ACTIVE = "signatureNormalizationActive";

    private static final String ERROR_NAME = "error";
    private static final String ERROR_MESSAGE = "errorMsg";

    /**
     * The Enroll Result
     */
    private EnrollResultType mEnrollResult;

    /**
     * The Db Sig Ids Removed On Enroll Complete
     */
    private String mDbSigIdsRemovedOnEnrollComplete;

    /**
     * The Nr Enrolled
     */
    private int mNrEnrolled;

    /**
     * The Nr Not Verification Enabled Signatures In Profile
     */
    private int mNrNotVerificationEnabledSignaturesInProfile;

    /**
     * The Rejected Signatures Number
     */
    private ArrayList<Integer> mRejectedSignaturesNumber;

    /**
     * The Rejected Signatures Reason
     */
    private SparseArray<String> mRejectedSignaturesReason;

    /**
     * The Request Id
     */
    private String mRequestId;

    /**
     * The Profile Id
     */
    private String mProfileId;

    /**
     * The Signature Normalization Active
     */
    private boolean mSignatureNormalizationActive;

    /**
     * The Error Info. It is null if no error happened.
     */
    private ErrorInfo mErrorInfo;

    /**
     * The Base Result
     */
    private BaseResult mBaseResult;

    //region Constructor

    /**
     * Creates a new instance of the {@link EnrollResult} class.
     *
     * @param reader The {@link SoapObject} containing the response
     */
    public EnrollResult(SoapObject reader) {
        fromSoapObject(reader);
    }

    /**
     * Only the fields for one branch are filled: on ok, the error info stays null; otherwise, the
     * enroll result, counts and rejection data stay at their defaults.
     */
    private void fromSoapObject(SoapObject reader) throws IllegalArgumentException {
        SoapObject responseElem;
        // Prefers the v1 result element; if neither is present, the cast of the v2 lookup decides
        // the outcome.
        if (reader.hasProperty(RESULT_OBJECT_V1)) {
            responseElem = (SoapObject) reader.getProperty(RESULT_OBJECT_V1);
        } else {
            responseElem = (SoapObject) reader.getProperty(RESULT_OBJECT_V2);
        }

        // valueOf throws IllegalArgumentException for an unknown base result name, and the
        // constructor passes it on.
        mBaseResult = BaseResult.valueOf(responseElem.getPrimitivePropertySafelyAsString(BASE_RESULT));
        if (mBaseResult == BaseResult.ok) {
            SoapObject okInfo = (SoapObject) responseElem.getProperty(OK_INFO);

            mEnrollResult = EnrollResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString(ENROLL_RESULT));

            // Counts and profile id are read only for a completed enrollment; for continued or
            // rejected results they stay 0 or null.
            if (mEnrollResult == EnrollResultType.EnrollCompleted) {
                SoapObject infoEnrollOk = (SoapObject) okInfo.getProperty(INFO_ENROLL_OK);

                mDbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString(DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE);

                // parseInt throws NumberFormatException if the count is empty or not numeric.
                mNrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString(NR_ENROLLED));

                mNrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString(NR_NOT_VERIFIED_ENABLED_SIGNATURES));

                mProfileId = infoEnrollOk.getPrimitivePropertySafelyAsString(PROFILE_ID);
            }

            // Rejected signatures are read for every ok result, not only for rejected enrollments.
            SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty(REJECTED_SIGNATURES);

            mRejectedSignaturesNumber = new ArrayList<>();
            mRejectedSignaturesReason = new SparseArray<>();

            // Each child holds an index and a reason. The list keeps every index in order,
            // including repeats, while the sparse array keeps only the last reason for a repeated
            // index.
            for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++) {
                SoapObject rejectedSignatuere = (SoapObject) rejectedSignatures.getProperty(i);

                int rejectedIndex = Integer.parseInt(rejectedSignatuere.getPrimitivePropertySafelyAsString(INDEX));
                String rejectedReason = rejectedSignatuere.getPrimitivePropertySafelyAsString(REASON);

                mRejectedSignaturesNumber.add(rejectedIndex);
                mRejectedSignaturesReason.put(rejectedIndex, rejectedReason);
            }

            // Any value other than "true", ignoring case, gives false.
            mSignatureNormalizationActive = okInfo.getPrimitivePropertySafelyAsString(SIGNATURE_NORMALIZATION_ACTIVE).equalsIgnoreCase("true");
        } else {
            SoapObject errorInfo = (SoapObject) responseElem.getProperty(ERROR_INFO);

            mErrorInfo = new ErrorInfo();
            String errorId;
            String errorMessage;

            // Uses the same keys as ERROR_NAME and ERROR_MESSAGE, written out here.
            errorId = errorInfo.getPropertySafelyAsString("error");
            errorMessage = errorInfo.getPropertySafelyAsString("errorMsg");

            mErrorInfo.setErrorID(errorId);
            mErrorInfo.setErrorMessage(errorMessage);
        }
    }

    /**
     * @return the EnrollResult
     */
    public EnrollResultType getEnrollResult() {
        return mEnrollResult;
    }

    /**
     * The String of Id's of Signatures which are marked for removing from Database if Enroll is Completed.
     * E.g 1;2;3;4
     * @return the DbSigIdsRemovedOnEnrollComplete
     */
    public String getDbSigIdsRemovedOnEnrollComplete() {
        return mDbSigIdsRemovedOnEnrollComplete;
    }

    /**
     * the NrEnrolled
     */
    public int getNrEnrolled() {
        return mNrEnrolled;
    }

    /**
     * @return the NrNotVerificationEnabledSignaturesInProfile
     */
    public int getNrNotVerificationEnabledSignaturesInProfile() {
        return mNrNotVerificationEnabledSignaturesInProfile;
    }

    /**
     * @return the RejectedSignaturesNumber. This is a Integer-ArrayList which contains all Id's from rejected Signatures.
     * If a signature was rejected, the Id is in the list.
     * The value which will be saved in the list is the number of verify or enroll document.
     * E.g. ENROLL_DOCUMENT;1;2;3;4 and as second document VERIFY_DOCUMENT;11;12;13;14;. Both documents containing fault signatures (rejected).
     * In this case, the list contains: 1;2;3;4;11;12;13;14 because only here could happen that signatures were rejected.
     */
    public ArrayList<Integer> getRejectedSignaturesNumber() {
        return mRejectedSignaturesNumber;
    }

    /**
     * @return the RejectedSignaturesReason. This is a String-SparseArray which contains all reasons of why a Signature was rejected.
     * The value which will be saved as key is the number of verify or enroll document (all Id's from rejected Signatures are saved here).
     * The reason is the value.
     * E.g. ENROLL_DOCUMENT;1;2;3;4 and as second document VERIFY_DOCUMENT;11;12;13;14;.
     * Both documents containing fault signatures (rejected).
     * If the RejectedDocumentNumber-List contains 1;2;3;4;11;12;13;14 you can get the reason with this sparseArray
     * [<br>
     *  1 - because it has a failure<br>
     *  2 - because it has a failure<br>
     *  3 - because it has a failure<br>
     *  4 - because it has a failure<br>
     *  11 - because it has a failure<br>
     *  12 - because it has a failure<br>
     *  13 - because it has a failure<br>
     *  14 - because it has a failure
     * ]
     */
    public SparseArray<String> getRejectedSignaturesReason() {
        return mRejectedSignaturesReason;
    }

    /**
     * @return the RequestId
     */
    public String getRequestId() {
        // Never assigned in this class, so it is always null.
        return mRequestId;
    }

    /**
     * @return the ProfileId
     */
    public String getProfileId() {
        return mProfileId;
    }

    /**
     * @return the SignatureNormalizationActive
     */
    public boolean isSignatureNormalizationActive() {
        return mSignatureNormalizationActive;
    }

    /**
     * @return the ErrorInfo. Is null if no error happened.
     */
    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    /**
     * @return the BaseResult
     */
    public BaseResult getBaseResult() {
        return mBaseResult;
    }

    //endregion

    /**
     * Indicates the different results that can occur after enrollment.
     */
    public enum EnrollResultType {
        /**
         * enrollment finished, enough signatures were supplied
         */
        EnrollCompleted,

        /**
         * enrollment in progress, still missing signatures
         */
        EnrollContinued,

        /**
         * enrollment was rejected, because the signatures were unsuitable (difference between
         * signature samples is too large)
         */
        EnrollRejected,
    }
}
