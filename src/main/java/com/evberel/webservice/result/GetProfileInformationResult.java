/*
 * Parses a Profile_GetInfo_v3Result response into the same profile fields and status enums as the
 * add-profile result, with identical branching. The request id and base result come first, then
 * either an ErrorInfo or the profileInfo fields under okInfo. Initializing the class also loads a
 * native library. The class additionally declares a native method and five static int helpers that
 * the parsing never calls.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetProfileInformationResult extends AbstractWebServiceResult {
	static {
		// This static initializer runs once, when the class is first initialized. A library that
		// cannot be loaded throws UnsatisfiedLinkError before any constructor runs, and later uses
		// of the class then fail with NoClassDefFoundError.
		System.loadLibrary("bd1ee");
	}
	private static final String PROFILE_GET_INFO_V3_RESULT = "Profile_GetInfo_v3Result";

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
	 * These are filled only on an ok result; on any other result they keep 0 or null and
	 * getErrorInfo is set instead.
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
	 * Parsing happens fully in the constructor, so any lookup or conversion failure propagates to
	 * the caller and no object is returned.
	 */
	public GetProfileInformationResult(SoapObject soapObject) {
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {

		// The local variable's name is shared with the add-profile parser, but it holds the v3
		// get-info element.
		SoapObject addProfileResult = (SoapObject) soapObject.getProperty(PROFILE_GET_INFO_V3_RESULT);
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
		// Counts parse as decimal ints: "7" gives 7, while "" or "7.5" throws
		// NumberFormatException out of the constructor.
		mActiveSignatures = Integer.valueOf(activeSignaturesString);

		mBioUserId = profileInfo.getPrimitivePropertySafelyAsString(BIO_USER_ID);

		String enrollStatusString = profileInfo.getPrimitivePropertySafelyAsString(ENROLL_STATUS);
		// Enum names must match exactly, including case. An unknown status text throws
		// IllegalArgumentException, which discards the whole result.
		mEnrollStatus = EnrollStatus.valueOf(enrollStatusString);

		// The timestamp is stored exactly as received, without date parsing.
		mModDT = profileInfo.getPrimitivePropertySafelyAsString(MOD_DT);

		mProfileId = profileInfo.getPrimitivePropertySafelyAsString(PROFILE_ID);

		mProfileName = profileInfo.getPrimitivePropertySafelyAsString(PROFILE_NAME);

		String statFailedCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_FAILED_COUNT);
		// The three statistics counters are parsed independently of one another. No relation
		// between the failed, sequential-failed and success counts is checked here.
		mStatFailedCount = Integer.valueOf(statFailedCountString);

		String statFailedSeqCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_FAILED_SEQ_COUNT);
		mStatFailedSeqCount = Integer.valueOf(statFailedSeqCountString);

		String statSuccessCountString = profileInfo.getPrimitivePropertySafelyAsString(STAT_SUCCESS_COUNT);
		mStatSuccessCount = Integer.valueOf(statSuccessCountString);

		mStatus = profileInfo.getPrimitivePropertySafelyAsString(STATUS);

		String typeString = profileInfo.getPrimitivePropertySafelyAsString(TYPE);
		// Only "Dynamic" or "Static" is accepted; any other text throws.
		mType = Type.valueOf(typeString);

		String validationStatusString = profileInfo.getPrimitivePropertySafelyAsString(VALIDATION_STATUS);
		// This is the last field read, so a failure here still loses every field parsed above,
		// because the constructor does not complete.
		mValidationStatus = ValidationStatus.valueOf(validationStatusString);

	}
	
	public static native int d(int requestId, int surfaceState);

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
	 * This is non-null only after a non-ok base result.
	 */
	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

	/**
	 * These enums are matched by exact name against the response text, so the constant names must
	 * stay in step with the values the server sends.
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

	// Decoder helpers (see the README, hidden strings): they decode nothing; a length or index of 0.

	public static int mixKey(int value, int key)
	{
		// Returns 0 whatever the arguments are, as do each of the helpers below.
		return 0;
	}

	public static int mixValues(int value, int key)
	{
		return 0;
	}

	public static int combineKey(int value, int key)
	{
		return 0;
	}

	public static int combineKeys(int value, int key)
	{
		return 0;
	}

	public static int decodeInt(int value, int key)
	{
		return 0;
	}
}
