/*
 * Parses the reply to a dynamic-to-dynamic signature verification, made against either a user
 * profile or a user, into a base result plus either error details or the match outcome.
 * fromSoapObject runs once from the constructor. When the base result is not ok it fills only the
 * error info and returns, so the score, quality level and match fields keep their defaults.
 * Profile id, profile name and the replaced flag are filled only on a match.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class SignatureVerifyResult extends AbstractWebServiceResult
{
	// general
	private BaseResult mBaseResult;
	private static final String RESULT_OBJECT_PROFILE_V1 = "VerifyUserProfileBySignatureDynamicToDynamic_v1Result";
	private static final String RESULT_OBJECT_USER_V1 = "VerifyUserBySignatureDynamicToDynamic_v1Result";
	private static final String ERROR_INFO = "errorInfo";
	private static final String BASE_RESULT = "baseResult";
	private static final String REQUEST_ID = "requestID";
	private ErrorInfo mErrorInfo;

	// specific
	private static final String VERIFY_RESULT = "verifyResult";
	private static final String OK_INFO = "okInfo";
	private static final String INFO_VERIFY_MATCH = "infoVerifyMatch";
	private static final String QUALITY_LEVEL = "qualityLevel";
	private static final String SIGNATURE_REPLACED = "signatureInProfileReplaced";
	private static final String MATCHING_PROFILE_ID = "matchingProfileId";
	private static final String MATCHING_PROFILE_NAME = "matchingProfileName";
	private static final String SCORE = "score";

	private boolean mVerifyMatch;
	private String mProfileId;
	private String mProfileName;
	private boolean mSignatureInProfileReplaced;
	private int mScore;
	private String mQualityLevel;

	public SignatureVerifyResult(SoapObject response)
	{
		fromSoapObject(response);
	}

	private void fromSoapObject(SoapObject response) throws IllegalArgumentException
	{
		SoapObject verifyResult;

		// A reply holding the profile-verification element is read from it; any other reply is
		// assumed to hold the user-verification element.
		if (response.hasProperty(RESULT_OBJECT_PROFILE_V1))
		{
			verifyResult = (SoapObject) response.getProperty(RESULT_OBJECT_PROFILE_V1);
		}
		else
		{
			verifyResult = (SoapObject) response.getProperty(RESULT_OBJECT_USER_V1);
		}

		mRequestId = verifyResult.getPrimitivePropertySafelyAsString(REQUEST_ID);
		// Enum valueOf throws IllegalArgumentException when the text names no BaseResult constant.
		mBaseResult = BaseResult.valueOf(verifyResult.getPrimitivePropertySafelyAsString(BASE_RESULT));

		if (mBaseResult != BaseResult.ok)
		{
			SoapObject errorInfoObj = (SoapObject) verifyResult.getProperty(ERROR_INFO);
			mErrorInfo = new ErrorInfo(errorInfoObj);
			return;
		}

		SoapObject okInfo = (SoapObject) verifyResult.getProperty(OK_INFO);
		// Integer.parseInt throws NumberFormatException if the score text is not a whole number.
		mScore = Integer.parseInt(okInfo.getPrimitivePropertySafelyAsString(SCORE));
		mQualityLevel = okInfo.getPrimitivePropertySafelyAsString(QUALITY_LEVEL);
		// The match flag is true only for the exact text VerifyMatch; any other verify result
		// counts as no match.
		mVerifyMatch = okInfo.getPrimitivePropertyAsString(VERIFY_RESULT).equals("VerifyMatch");
		SoapObject infoVerifyMatch = (SoapObject) okInfo.getProperty(INFO_VERIFY_MATCH);

		if (mVerifyMatch)
		{
			mProfileId = infoVerifyMatch.getPrimitivePropertySafelyAsString(MATCHING_PROFILE_ID);
			mProfileName = infoVerifyMatch.getPrimitivePropertySafelyAsString(MATCHING_PROFILE_NAME);
			// The replaced flag is true only for the exact lowercase text true.
			mSignatureInProfileReplaced =
				infoVerifyMatch.getPrimitivePropertyAsString(SIGNATURE_REPLACED).equals("true");
		}
	}

	@Override
	public String getRequestId()
	{
		return mRequestId;
	}

	/**
	 * Null unless the verification matched.
	 */
	public String getProfileId()
	{
		return mProfileId;
	}

	public String getProfileName()
	{
		return mProfileName;
	}

	public boolean isSignatureInProfileReplaced()
	{
		return mSignatureInProfileReplaced;
	}

	public String getQualityLevel()
	{
		return mQualityLevel;
	}

	public int getScore()
	{
		return mScore;
	}

	public boolean isVerifyMatch()
	{
		return mVerifyMatch;
	}

	/**
	 * Null whenever the base result was ok.
	 */
	public ErrorInfo getErrorInfo()
	{
		return mErrorInfo;
	}

	public BaseResult getBaseResult()
	{
		return mBaseResult;
	}
}
