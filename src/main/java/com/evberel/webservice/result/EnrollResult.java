/*
 * Parses an enrollment response that may arrive under any of three versioned result element names.
 * The constructor picks the element and reads the request id and base result. On ok it then reads
 * the enrollment outcome, optional progress counts, the rejected signatures and a normalization
 * flag; otherwise it keeps only an ErrorInfo. Fields that were not read stay 0, false or null, so
 * callers should check getBaseResult and getEnrollResult before trusting the other getters.
 */
package com.evberel.webservice.result;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.repackage.ksoap2.serialization.SoapObject;

public class EnrollResult extends AbstractWebServiceResult {

	private static final String RESULT_OBJECT_V1 = "EnrollDynamicProfile_v1Result";
	private static final String RESULT_OBJECT_V2 = "EnrollDynamicProfile_v2Result";
	private static final String RESULT_OBJECT_V3 = "EnrollDynamicProfile_v3Result";

	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String OK_INFO = "okInfo";
	private static final String ERROR_INFO = "errorInfo";

	private static final String PROFILE_ID = "profileId";
	private static final String ENROLL_RESULT = "enrollResult";
	private static final String INFO_ENROLL_OK = "infoEnrollOk";
	private static final String DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE = "dbSigIdsRemovedOnEnrollComplete";
	private static final String NR_ENROLLED = "nrEnrolled";
	private static final String NR_NOT_VERIFIED_ENABLED_SIGNATURES = "nrNotVerificationEnabledSignaturesInProfile";
	private static final String REJECTED_SIGNATURES = "rejectedSignatures";
	private static final String INDEX = "index";
	private static final String REASON = "reason";
	private static final String SIGNATURE_NORMALIZATION_ACTIVE = "signatureNormalizationActive";

	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;

	private EnrollResultType mEnrollResult;
	private String mDbSigIdsRemovedOnEnrollComplete;
	private int mNrEnrolled;
	private int mNrNotVerificationEnabledSignaturesInProfile;
	/**
	 * Rejected signatures are kept twice: the list holds each index in response order, duplicates
	 * included, and the SparseArray maps each index to its reason. Both are created only on an ok
	 * result and stay null otherwise.
	 */
	private SparseArray<String> mRejectedSignaturesReason;
	private ArrayList<Integer> mRejectedSignaturesNumber;

	private boolean mSignatureNormalizationActive;

	private String mProfileId;

	public EnrollResult(SoapObject soapObject) {
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {
		SoapObject enrollResultSoapObject;
		// The first element name present wins, checked as v1 and then v2. v3 is fetched without a
		// presence check, so it is the fallback whenever neither earlier name exists.
		if (soapObject.hasProperty(RESULT_OBJECT_V1)) {
			enrollResultSoapObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V1);
		} else if (soapObject.hasProperty(RESULT_OBJECT_V2)) {
			enrollResultSoapObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V2);
		} else {
			enrollResultSoapObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V3);
		}

		mRequestId = enrollResultSoapObject.getPrimitivePropertySafelyAsString(REQUEST_ID);
		String baseResult = enrollResultSoapObject.getPrimitivePropertySafelyAsString(BASE_RESULT);
		mBaseResult = BaseResult.valueOf(baseResult);

		// Result ok?
		if (mBaseResult == BaseResult.ok) {
			SoapObject okInfo = (SoapObject) enrollResultSoapObject.getProperty(OK_INFO);

			String enrollResultString = okInfo.getPrimitivePropertySafelyAsString(ENROLL_RESULT);
			mEnrollResult = EnrollResultType.valueOf(enrollResultString);

			// Progress details exist only for completed or continued enrollment. For
			// EnrollRejected the counts stay 0, and the profile id and removed-ids string stay
			// null.
			if (mEnrollResult == EnrollResultType.EnrollCompleted
				|| mEnrollResult == EnrollResultType.EnrollContinued) {
				SoapObject infoEnrollOK = (SoapObject) okInfo.getProperty(INFO_ENROLL_OK);

				mDbSigIdsRemovedOnEnrollComplete =
					infoEnrollOK.getPrimitivePropertySafelyAsString(DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE);

				String nrEnrolledString = infoEnrollOK.getPrimitivePropertySafelyAsString(NR_ENROLLED);
				mNrEnrolled = Integer.parseInt(nrEnrolledString);

				String nrNotVerificationEnabledSignaturesString =
					infoEnrollOK.getPrimitivePropertySafelyAsString(NR_NOT_VERIFIED_ENABLED_SIGNATURES);
				mNrNotVerificationEnabledSignaturesInProfile =
					Integer.parseInt(nrNotVerificationEnabledSignaturesString);

				mProfileId = infoEnrollOK.getPrimitivePropertySafelyAsString(PROFILE_ID);
			}

			// Rejected signatures are read for every ok outcome, including continued and completed
			// ones, not only for EnrollRejected.
			SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty(REJECTED_SIGNATURES);

			mRejectedSignaturesNumber = new ArrayList<Integer>();
			mRejectedSignaturesReason = new SparseArray<String>();

			// Each child is one signature entry. For example, children with index "2" and reason
			// "a", then "5" and "b", then "2" and "c", give the list [2, 5, 2] and the map {2:
			// "c", 5: "b"}, because put overwrites the earlier reason for the same index.
			for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++) {
				SoapObject signatureInfo = (SoapObject) rejectedSignatures.getProperty(i);

				String indexString = signatureInfo.getPrimitivePropertySafelyAsString(INDEX);
				int index = Integer.parseInt(indexString);
				String reason = signatureInfo.getPrimitivePropertySafelyAsString(REASON);

				mRejectedSignaturesNumber.add(index);
				mRejectedSignaturesReason.put(index, reason);
			}

			String signatureNormalizationActiveString =
				okInfo.getPrimitivePropertySafelyAsString(SIGNATURE_NORMALIZATION_ACTIVE);
			// The comparison ignores case, so "True" and "TRUE" count as active and any other text
			// counts as inactive.
			mSignatureNormalizationActive = signatureNormalizationActiveString.equalsIgnoreCase("true");
		} else {
			// Result not ok
			SoapObject errorInfo = (SoapObject) enrollResultSoapObject.getProperty(ERROR_INFO);
			mErrorInfo = new ErrorInfo(errorInfo);
		}
	}

	public EnrollResultType getEnrollResult() {
		return mEnrollResult;
	}

	public String getDbSigIdsRemovedOnEnrollComplete() {
		return mDbSigIdsRemovedOnEnrollComplete;
	}

	public int getNrEnrolled() {
		return mNrEnrolled;
	}

	public int getNrNotVerificationEnabledSignaturesInProfile() {
		return mNrNotVerificationEnabledSignaturesInProfile;
	}

	public ArrayList<Integer> getRejectedSignaturesNumber() {
		return mRejectedSignaturesNumber;
	}

	public SparseArray<String> getRejectedSignaturesReason() {
		return mRejectedSignaturesReason;
	}

	/**
	 * Returns the same inherited field as the base getter.
	 */
	public String getRequestId() {
		return mRequestId;
	}

	public String getProfileId() {
		return mProfileId;
	}

	public boolean isSignatureNormalizationActive() {
		return mSignatureNormalizationActive;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

	/**
	 * Constants are matched by exact name against the enrollResult text. Only the first two lead
	 * to reading the infoEnrollOk details.
	 */
	public static enum EnrollResultType {
		EnrollCompleted,
		EnrollContinued,
		EnrollRejected
	}
}
