/*
 * Turns the answer of a GetSignTask call into one object. The answer is either a ksoap2 SoapObject
 * or a JSON string. The object holds success or error details, the task state and, for an active
 * task with a description, the signing data: caption texts, licence flag, biometric certificate,
 * background image, binding XML, signature positioning and two pixel rectangles. Each constructor
 * parses fully, so the getters only return what it stored. SOAP names the task state by enum name
 * and reads the description only for a full-screen activity. JSON uses numeric state codes and
 * never fills the texts map.
 */
package com.evberel.webservice.result;

import android.text.TextUtils;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

public class GetSignTaskResult extends AbstractWebServiceResult {
    private static final String BINDING_XML = "BindingXml";
    private static final String SIGNING_AREA_IN_PIXELS_FROM_UPPER_LEFT = "SigningAreaInPixelsFromUpperLeft";
    private static final String SIGNING_BACKGROUND_IMAGE = "SigningBackgroundImage";
    private static final String BIOMETRIC_ENCRYPTION_CERTIFICATE = "BiometricEncryptionCertificate";
    private static final String CAPTION = "Caption";
    private static final String TEXT = "Text";
    private static final String TEXTS = "Texts";
    private static final String ISLICENSED = "IsLicensed";
    private static final String DESCRIPTION = "Description";
    private static final String HEIGHT = "Height";
    private static final String WIDTH = "Width";
    private static final String Y = "Y";
    private static final String X = "X";
    private static final String CREATION_TICKS = "CreationTicks";
    private static final String HAS_DESCRIPTION = "HasDescription";
	private static final String TASK_STATE = "TaskState";
	private static final String RESULT = "Result";
	private static final String ERROR_MESSAGE = "Message";
	private static final String ERROR_CODE = "Code";
	private static final String ERROR = "Error";
	private static final String SUCCESS = "Success";
	private static final String GetSignTask_V1Result = "GetSignTask_V1Result";
	private static final String GetSignTask_V2Result = "GetSignTask_V2Result";
	private static final String SIGNATURE_POSITIONING = "SignaturePositioning";
	private static final String DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT = "DocumentAreaInPixelsFromUpperLeft";

	/**
	 * The SOAP path matches these names exactly, while the JSON path maps the codes 1 to 5 onto
	 * them.
	 */
	public enum TaskState {
		Deleted, Active, InactiveAccepted, InactiveRejected, InactiveUndefined
	}

	private boolean mSuccess;
	private String mErrorCode;
	private String mErrorMessage;
	private TaskState mTaskState;

	/**
	 * Maps caption to text. Only the SOAP path fills it, so it stays null for JSON input or when
	 * the description is skipped.
	 */
	private HashMap<String, String> mTexts;

	private boolean mIsLicensed;
	private String mBiometricEncryptionCertificate;
	private String mSigningBackgroundImage;
	/**
	 * Holds four values in the order X, Y, width, height; null until a description has been
	 * parsed.
	 */
	private ArrayList<Float> mSigningAreaInPixelsFromUpperLeft;

	private String mBindingXml;
    private boolean mHasDescription;
    private long mCreationTicks;
    /**
     * Stays at withinfield when no description is parsed.
     */
    private SigPositioningType mSignaturePositioning = SigPositioningType.withinfield;
    /**
     * Starts empty so the getter returns a list even when no document area was sent. When filled,
     * it uses the same four-value order as the signing area.
     */
    private ArrayList<Float> mDocumentAreaInPixelsFromUpperLeft = new ArrayList<Float>();

	public GetSignTaskResult(SOPOnlineCommunication.ServerVersion serverVersion, SoapObject result, boolean asFullScreenActivity) {
        fromSoapObject(serverVersion, result, asFullScreenActivity);
	}
	
	/**
	 * Builds a successful, active result with no description, leaving every signing field at its
	 * default.
	 */
	public GetSignTaskResult() {
		mSuccess = true;
		mTaskState = TaskState.valueOf(TaskState.Active.toString());
		mHasDescription = false;
	}
	
	/**
	 * Reads the JSON form: Success first, then either Error with Code and Message, or Result.
	 * getBoolean and the other getters throw JSONException when a key is missing or has the wrong
	 * type.
	 */
	public GetSignTaskResult(JSONObject result) throws JSONException {
	    mSuccess = result.getBoolean(SUCCESS);
	    if(!mSuccess) {
	        JSONObject error = result.getJSONObject(ERROR);
	        mErrorCode = error.getString(ERROR_CODE);
	        mErrorMessage = error.getString(ERROR_MESSAGE);            
	        return;
	    }
	    
	    JSONObject jsonGetSignTask_V2Result_Result = result.getJSONObject(RESULT);
	    if(jsonGetSignTask_V2Result_Result != JSONObject.NULL) {
	        String taskState = jsonGetSignTask_V2Result_Result.getString(TASK_STATE);
	    
	        // Maps numeric codes, for example "2" to InactiveAccepted. Any other string leaves
	        // mTaskState null, so the Active branch below is skipped.
	        switch (taskState) {
                case "1":
                    mTaskState = TaskState.valueOf(TaskState.Active.toString());
                    break;
                case "2":
                    mTaskState = TaskState.valueOf(TaskState.InactiveAccepted.toString());
                    break;
                case "3":
                    mTaskState = TaskState.valueOf(TaskState.InactiveRejected.toString());
                    break;
                case "4":
                    mTaskState = TaskState.valueOf(TaskState.InactiveUndefined.toString());
                    break;
                case "5":
                    mTaskState = TaskState.valueOf(TaskState.Deleted.toString());
                    break;
            }
	    
	        // Description fields are read only for an active task; other states keep only Success
	        // and TaskState.
	        if(mTaskState == TaskState.Active) {
				mHasDescription = jsonGetSignTask_V2Result_Result.getBoolean(HAS_DESCRIPTION);
				// Here CreationTicks is read only for an active task, whereas the SOAP path reads
				// it for every successful result.
				mCreationTicks = jsonGetSignTask_V2Result_Result.getLong(CREATION_TICKS);
	
	            if(mHasDescription) {
	                // HasDescription can be true while Description is JSON null; the description
	                // fields then keep their defaults.
	                if(!jsonGetSignTask_V2Result_Result.isNull(DESCRIPTION)) {
	                    JSONObject jsonGetSignTask_V2Result_Result_Description = jsonGetSignTask_V2Result_Result.getJSONObject(DESCRIPTION);
	    
	                    mIsLicensed = jsonGetSignTask_V2Result_Result_Description.getBoolean(ISLICENSED);
	                    mBiometricEncryptionCertificate = jsonGetSignTask_V2Result_Result_Description.getString(BIOMETRIC_ENCRYPTION_CERTIFICATE);
	                    mSigningBackgroundImage = jsonGetSignTask_V2Result_Result_Description.getString(SIGNING_BACKGROUND_IMAGE);
	    
	                    JSONObject jsonGetSignTask_V2Result_Result_Description_SigningAreaInPixelsFromUpperLeft = jsonGetSignTask_V2Result_Result_Description.getJSONObject(SIGNING_AREA_IN_PIXELS_FROM_UPPER_LEFT);
	    
	                    mSigningAreaInPixelsFromUpperLeft = new ArrayList<>();
	                    // getString also accepts a JSON number, turning 12.5 into "12.5", which
	                    // Float.valueOf then parses. Indexes 0 to 3 hold X, Y, Width and Height.
	                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(jsonGetSignTask_V2Result_Result_Description_SigningAreaInPixelsFromUpperLeft.getString(X)));
	                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(jsonGetSignTask_V2Result_Result_Description_SigningAreaInPixelsFromUpperLeft.getString(Y)));
	                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(jsonGetSignTask_V2Result_Result_Description_SigningAreaInPixelsFromUpperLeft.getString(WIDTH)));
	                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(jsonGetSignTask_V2Result_Result_Description_SigningAreaInPixelsFromUpperLeft.getString(HEIGHT)));
	    
	                    mBindingXml = jsonGetSignTask_V2Result_Result_Description.getString(BINDING_XML);
	    
	                    // A binding loses its declaration only if it contains HashBinding, and
	                    // only the exact UTF-8 standalone form followed by a newline is removed;
	                    // any other declaration is kept.
	                    if (mBindingXml.contains("HashBinding")) {
	                        mBindingXml = mBindingXml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n", "");
	                    }
	                    
	                    if(jsonGetSignTask_V2Result_Result_Description.has(SIGNATURE_POSITIONING)) {
	                        // The number is taken as an index into SigPositioningType.values(), so
	                        // 0 picks the first constant. A value outside the range throws
	                        // ArrayIndexOutOfBoundsException.
	                        int ordinal = jsonGetSignTask_V2Result_Result_Description.getInt(SIGNATURE_POSITIONING);
	                        mSignaturePositioning = SigPositioningType.values()[ordinal];
	                    } else {
	                        mSignaturePositioning = SigPositioningType.withinfield;
	                    }
	                    
	                    // Replaced by a new empty list, so the list has zero entries when
	                    // DocumentAreaInPixelsFromUpperLeft is absent.
	                    mDocumentAreaInPixelsFromUpperLeft = new ArrayList<Float>();
	                    if(jsonGetSignTask_V2Result_Result_Description.has(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT)) {
	                        JSONObject documentAreaInPixelsFromUpperLeft = jsonGetSignTask_V2Result_Result_Description.getJSONObject(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT);
	                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(X)));
	                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(Y)));
	                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(WIDTH)));
	                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(HEIGHT)));
	                                            
	                    }
	                }
				}
			}
	    }
	}

	/**
	 * Reads the SOAP form. The server version only picks the wrapper property name; the layout
	 * inside is read the same way for V1 and V2. The casts throw ClassCastException when a
	 * property is not a SoapObject.
	 */
	private void fromSoapObject(SOPOnlineCommunication.ServerVersion serverVersion, SoapObject result, boolean asFullScreenActivity) throws IllegalArgumentException {
		SoapObject getSignTask_Result;
		if (serverVersion == SOPOnlineCommunication.ServerVersion.V1) {
			getSignTask_Result = (SoapObject) result.getProperty(GetSignTask_V1Result);
		} else {
			getSignTask_Result = (SoapObject) result.getProperty(GetSignTask_V2Result);
		}

		// parseBoolean yields true only for "true" in any letter case. Any other text counts as
		// failure and sends parsing to the Error branch.
		mSuccess = Boolean.parseBoolean(getSignTask_Result.getPrimitivePropertySafelyAsString(SUCCESS));

		if (mSuccess) {
			SoapObject successResult = (SoapObject) getSignTask_Result.getProperty(RESULT);
			// Unlike the JSON path, the state arrives as the constant name, e.g. "Active". Any
			// other text throws IllegalArgumentException out of the constructor.
			mTaskState = TaskState.valueOf(successResult.getPrimitivePropertySafelyAsString(TASK_STATE));
			if (mTaskState == TaskState.Active) {
				mHasDescription = Boolean.parseBoolean(successResult.getPrimitivePropertySafelyAsString(HAS_DESCRIPTION));
				// Without a full-screen activity the description is not read at all, so texts,
				// certificate, image, areas and binding stay at their defaults even when a
				// description exists.
				if (mHasDescription && asFullScreenActivity) {
				    // texts section
				    SoapObject description = (SoapObject) successResult.getProperty(DESCRIPTION);
				    SoapObject texts = (SoapObject) description.getProperty(TEXTS);
				    mTexts = new HashMap<>();
				    // Each child of Texts becomes one map entry; a repeated caption replaces the
				    // earlier text.
				    for (int i = 0; i < texts.getPropertyCount(); i++) {
				        SoapObject textsElement = (SoapObject) texts.getProperty(i);
				        String caption = textsElement.getPrimitivePropertySafelyAsString(CAPTION);
				        String text = textsElement.getPrimitivePropertySafelyAsString(TEXT);
				        mTexts.put(caption, text);
				    }
				    
				    mIsLicensed = Boolean.parseBoolean(description.getPrimitivePropertySafelyAsString(ISLICENSED));
                    mBiometricEncryptionCertificate = description.getPrimitivePropertySafelyAsString(BIOMETRIC_ENCRYPTION_CERTIFICATE);
                    mSigningBackgroundImage = description.getPrimitivePropertySafelyAsString(SIGNING_BACKGROUND_IMAGE);
                    SoapObject signingRectangle = (SoapObject) description.getProperty(SIGNING_AREA_IN_PIXELS_FROM_UPPER_LEFT);

                    mSigningAreaInPixelsFromUpperLeft = new ArrayList<Float>();
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingRectangle
                            .getPrimitivePropertySafelyAsString(X)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingRectangle
                            .getPrimitivePropertySafelyAsString(Y)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingRectangle
                            .getPrimitivePropertySafelyAsString(WIDTH)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingRectangle
                            .getPrimitivePropertySafelyAsString(HEIGHT)));
                    
                    // get(0) to get(3) follow the insertion order above: X, Y, width, height.
                    SIGNificantLog.d("GetSignTaskResult: X: " + mSigningAreaInPixelsFromUpperLeft.get(0));
                    SIGNificantLog.d("GetSignTaskResult: Y: " + mSigningAreaInPixelsFromUpperLeft.get(1));
                    SIGNificantLog.d("GetSignTaskResult: Width: " + mSigningAreaInPixelsFromUpperLeft.get(2));
                    SIGNificantLog.d("GetSignTaskResult: Height: " + mSigningAreaInPixelsFromUpperLeft.get(3));

                    mBindingXml = description.getPrimitivePropertySafelyAsString(BINDING_XML);
                    // Removes every XML declaration, whatever its attributes, then trims; e.g.
                    // "<?xml version="1.0"?>\n<B/>" becomes "<B/>". The non-greedy match stops at
                    // the first "?>". Since "." does not match line breaks, a declaration must sit
                    // on one line to be removed.
                    mBindingXml = mBindingXml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
                    
                    String signaturePositioning = description.getPrimitivePropertySafelyAsString(SIGNATURE_POSITIONING);
                    // An empty or null value falls back to withinfield; otherwise the number
                    // indexes SigPositioningType.values() as in the JSON path.
                    if(!TextUtils.isEmpty(signaturePositioning)) {
                        int ordinal = Integer.parseInt(signaturePositioning);
                        mSignaturePositioning = SigPositioningType.values()[ordinal];
                    } else {
                        mSignaturePositioning = SigPositioningType.withinfield;
                    }
                    
                    mDocumentAreaInPixelsFromUpperLeft = new ArrayList<Float>();
                    // getPropertySafely returns the given null default when the property is
                    // absent, leaving the list empty.
                    SoapObject documentAreaInPixelsFromUpperLeft = (SoapObject)description.getPropertySafely(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT, null);
                    if(documentAreaInPixelsFromUpperLeft != null) {
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft
                                .getPrimitivePropertySafelyAsString(X)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft
                                .getPrimitivePropertySafelyAsString(Y)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft
                            .getPrimitivePropertySafelyAsString(WIDTH)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft
                            .getPrimitivePropertySafelyAsString(HEIGHT)));
                    }
                }
	                
			}
			// Parsed for every successful state, not only Active. Long.parseLong throws
			// NumberFormatException on empty or non-numeric text.
			mCreationTicks = Long.parseLong(successResult.getPrimitivePropertySafelyAsString(CREATION_TICKS));
		} else {
			// On failure only Code and Message are stored; the task state stays null and every
			// signing field keeps its default.
			SoapObject error = (SoapObject) getSignTask_Result.getProperty(ERROR);
			mErrorCode = error.getPrimitivePropertySafelyAsString(ERROR_CODE);
			mErrorMessage = error.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns null both for null input and for text that is not valid JSON or lacks required keys.
	 * The input is logged with the current thread name first.
	 */
	public static GetSignTaskResult fromJSONString(String inputString) {
	    if(inputString == null) {
	        return null;
	    }
	    
	    SIGNificantLog.d("SOPDesktopActivity", Thread.currentThread().getName() + ": " + inputString);
	    try {
	        return new GetSignTaskResult(new JSONObject(inputString));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
	}

	public boolean hasDescription() {
	    return mHasDescription;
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

	public TaskState getTaskState() {
		return mTaskState;
	}
	
	public boolean isLicensed() {
        return mIsLicensed;
    }

	public HashMap<String, String> getTexts() {
		return mTexts;
	}

	public String getBiometricEncryptionCertificate() {
		return mBiometricEncryptionCertificate;
	}
	
	public String getSigningBackgroundImage() {
		return mSigningBackgroundImage;
	}

	public ArrayList<Float> getSigningAreaInPixelsFromUpperLeft() {
		return mSigningAreaInPixelsFromUpperLeft;
	}

	public String getBindingXml() {
		return mBindingXml;
	}
	
	public long getCreationTicks() {
	    return mCreationTicks;
	}
	
	public SigPositioningType getSignaturePositioning() { 
	    return mSignaturePositioning;
	}
	
	public ArrayList<Float> getDocumentAreaInPixelsFromUpperLeft() { 
        return mDocumentAreaInPixelsFromUpperLeft;
	}
	
	/**
	 * Reads an app resource rather than parsed data, so it needs AppContext.mResources set before
	 * the call.
	 */
	public boolean getShowSignatureBackgroundAsFullscreen() {
        return AppContext.mResources.getBoolean(R.bool.SIGNificantClient_returns_fullPage_image);
	}
}
