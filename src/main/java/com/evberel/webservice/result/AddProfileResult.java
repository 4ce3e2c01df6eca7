/*
 * Turns a SOAP response holding a Profile_Add_v1Result element into an object whose getters expose
 * the parsed fields. All parsing happens once, in the constructor. The request id and base result
 * are read first, then either the error details or the profile details, never both. Callers should
 * check getBaseResult before reading the profile getters: on a non-ok result those keep Java
 * defaults (0 or null) and getErrorInfo is set, while on an ok result getErrorInfo stays null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class AddProfileResult extends AbstractWebServiceResult {
	private static final String PROFILE_ADD_V1_RESULT = "Profile_Add_v1Result";

	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	private static final String OK_INFO = "okInfo";

	private static final String PROFILE_INFO = "profileInfo";

	private static final String ACTIVE_SIGNATURES = "activeSignatures";
	private static final String BIO_USER_ID = "bioUserId";
	private static final String ENROLL_STATUS = "enrollStatus";
	private static final String MOD_DT = "modDT";
	private static final String PROFILE_ID = "profileId";
	private static final String PROFILE_NAME = "profileName";
	private static final String STAT_FAILED_COUNT = "statFailedCount";
	private static final String STAT_FAILED_SEQ_COUNT = "statFailedSeqCount";
	private static final String STAT_SUCCESS_COUNT = "statSuccessCount";
	private static final String STATUS = "status";
	private static final String TYPE = "type";
	private static final String VALIDATION_STATUS = "validationStatus";

	/**
	 * Each profile field below is filled only on the ok path, from the profileInfo child of
	 * okInfo.
	 */
	private int mActiveSignatures;
	private String mBioUserId;
	private EnrollStatus mEnrollStatus;
	private String mModDT;
	private String mProfileId;
	private String mProfileName;
	private int mStatFailedCount;
	private int mStatFailedSeqCount;
	private int mStatSuccessCount;
	private String mStatus;
	private Type mType;
	private ValidationStatus mValidationStatus;

	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;

	/**
	 * Parsing is eager, so a malformed response makes the constructor throw instead of returning
	 * an object. For example, a status name that matches no enum constant throws
	 * IllegalArgumentException, and a count that isn't a valid integer throws
	 * NumberFormatException.
	 */
	public AddProfileResult(SoapObject soapObject) {
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {

		SoapObject addProfileResult = (SoapObject) soapObject.getProperty(PROFILE_ADD_V1_RESULT);
		// The request id and base result are read before branching, so both are available on
		// success and on failure.
		mRequestId = addProfileResult.getPrimitivePropertySafelyAsString(REQUEST_ID);
		String baseResult = addProfileResult.getPrimitivePropertySafelyAsString(BASE_RESULT);
		mBaseResult = BaseResult.valueOf(baseResult);
		// Result ok?
		if (mBaseResult != BaseResult.ok) {
			SoapObject errorInfo = (SoapObject) addProfileResult.getProperty(ERROR_INFO);
			mErrorInfo = new ErrorInfo(errorInfo);
			return;
		}

		SoapObject okInfo = (SoapObject) addProfileResult.getProperty(OK_INFO);

		SoapObject profileInfo = (SoapObject) okInfo.getProperty(PROFILE_INFO);

		String activeSignaturesString = profileInfo.getPrimitivePropertySafelyAsString(ACTIVE_SIGNATURES);
		// The count arrives as text and is parsed as a decimal int: "4" gives 4, while "" or "4.0"
		// throws NumberFormatException.
		mActiveSignatures = Integer.valueOf(activeSignaturesString);

		mBioUserId = profileInfo.getPrimitivePropertySafelyAsString(BIO_USER_ID);

		String enrollStatusString = profileInfo.getPrimitivePropertySafelyAsString(ENROLL_STATUS);
		// valueOf needs the exact, case-sensitive constant name: "ProfileComplete" maps, but
		// "profilecomplete" throws IllegalArgumentException.
		mEnrollStatus = EnrollStatus.valueOf(enrollStatusString);

		// The modification timestamp is kept as the raw string; no date parsing happens here.
		mModDT = profileInfo.getPrimitivePropertySafelyAsString(MOD_DT);

		mProfileId = profileInfo.getPrimitivePropertySafelyAsString(PROFILE_ID);

		mProfileName = profileInfo.getPrimitivePropertySafelyAsString(PROFILE_NAME);

		String statFailedCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_FAILED_COUNT);
		mStatFailedCount = Integer.valueOf(statFailedCountString);

		String statFailedSeqCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_FAILED_SEQ_COUNT);
		mStatFailedSeqCount = Integer.valueOf(statFailedSeqCountString);

		String statSuccessCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_SUCCESS_COUNT);
		mStatSuccessCount = Integer.valueOf(statSuccessCountString);

		mStatus = profileInfo.getPrimitivePropertySafelyAsString(STATUS);

		String typeString = profileInfo.getPrimitivePropertySafelyAsString(TYPE);
		// Only the text "Dynamic" or "Static" is accepted here.
		mType = Type.valueOf(typeString);

		String validationStatusString = profileInfo.getPrimitivePropertySafelyAsString(VALIDATION_STATUS);
		mValidationStatus = ValidationStatus.valueOf(validationStatusString);

	}

	public int getActiveSignatures() {
		return mActiveSignatures;
	}

	public String getBioUserId() {
		return mBioUserId;
	}

	public EnrollStatus getEnrollStatus() {
		return mEnrollStatus;
	}

	public String getModDT() {
		return mModDT;
	}

	public String getProfileId() {
		return mProfileId;
	}

	public String getProfileName() {
		return mProfileName;
	}

	public int getStatFailedSeqCount() {
		return mStatFailedSeqCount;
	}

	public int getStatSuccessCount() {
		return mStatSuccessCount;
	}

	public String getStatus() {
		return mStatus;
	}

	public Type getType() {
		return mType;
	}

	public ValidationStatus getValidationStatus() {
		return mValidationStatus;
	}

	public int getStatFailedCount() {
		return mStatFailedCount;
	}

	/**
	 * This is non-null only when the base result was not ok.
	 */
	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

	/**
	 * The enums below are matched by name against the server text, so renaming a constant makes
	 * responses carrying the old name fail to parse.
	 */
	public enum Type {
		Dynamic,
		Static
	}

	public enum EnrollStatus {
		Undefined,
		ProfileEmpty,
		ProfileMinNrSignaturesForVerificationNotReached,
		ProfileMinNrSignaturesForVerificationReached,
		ProfileComplete
	}

	public enum ValidationStatus {
		Undefined,
		Validated,
		Unvalidated
	}
}
