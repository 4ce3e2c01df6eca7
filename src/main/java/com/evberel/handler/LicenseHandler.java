/*
 * Keeps the product license in static fields and starts the web-service calls that fetch or change
 * it. getLicense_v1 keeps its task in this class's own field. handleGetLicense_v1Result parses and
 * validates the response, saves a valid license to a file under the app's files directory,
 * notifies the SDK manager, and then always cancels that task and removes the progress dialog so a
 * new request can start. The two other web calls replace the task slot shared through
 * DocumentImage. processLicenseFromIntent validates a license handed over directly and saves it
 * under the same file name, which decryptString produces at run time.
 */
package com.evberel.handler;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.e.HtcPaintingUtil;
import com.soldebex.pdf.annots.TextMarkup;
import com.evberel.enums.WebServiceCall;
import com.evberel.extensions.ContextKt;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.UrlUtils;
import com.evberel.licensing.ProductLicense;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.GetLicense_v1Response;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetLicense_v1Task;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.ProductLicenseException;

import java.io.File;

public class LicenseHandler {
	/**
	 * Cached license; null means no license is held in this process. handleGetLicense_v1Result and
	 * processLicenseFromIntent store it only after checkValid passes; setProductLicense stores
	 * anything, and onDestroy clears it.
	 */
	private static ProductLicense sProductLicense = null;
	
	/**
	 * Dialog most recently built by getLicenseDialog; handleGetLicense_v1Result refreshes it after
	 * a server result if one exists.
	 */
	private static LicenseDialog sLicenseDialog = null;

	/**
	 * Opens the encrypted "ActivationPreference" store on the first call and returns that same
	 * instance until onDestroy resets the field, so AppContext.mContext must already be set the
	 * first time.
	 */
	public static SharedPreferences getLicensePreference() {
		
		if (sLicensePreferences == null) {
			sLicensePreferences = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "ActivationPreference");
		}
		return sLicensePreferences;
	}

	private static SharedPreferences sLicensePreferences = null;

	/**
	 * In the standalone app this returns at once. Otherwise it asks for license details for the
	 * ActivationEmail query parameter, which is null when the URI lacks it, from a server prefix
	 * built from the same URI's query parameters.
	 */
	public static void activateLicense(Uri workstepUri) {
		String activationEmail = null;

		if (AppContext.isStandaloneApp()) {
			return;
		} else {
			activationEmail = workstepUri
					.getQueryParameter("ActivationEmail");

			// build the url
			String urlPre = UrlUtils
					.createUrlPreFromQueryParameters(workstepUri);

			getLicenseDetailsForUser_v1(urlPre, activationEmail);
		}
	}

	/**
	 * Drops the previous shared task and starts a general task that runs
	 * GetLicenseDetailsForUser_v1, with the email as its license configuration. Progress texts
	 * come from AppContext.mCurrentActivity, so an activity must be current.
	 */
	public static void getLicenseDetailsForUser_v1(String server,
			String email) {
		// first remove old tasks
		DocumentImage.mAsyncWebServiceTask = GeneralUtils
				.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
		SIGNificantLog.d("GetLicenseDetailsForUser_v1, start des backgroundtasks!");

		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		DocumentImage.mAsyncWebServiceTask.mWebService = new WebService(server,
				AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		// The transaction information reads the server from mWebService, so it must follow the
		// WebService assignment above.
		DocumentImage.mAsyncWebServiceTask
				.setTransactionInformationXMLString(new TransactionInformation(
						DocumentImage.mAsyncWebServiceTask.mWebService
								.getServer()).toXMLString());
		DocumentImage.mAsyncWebServiceTask.setLicenseConfiguration(email);

		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mCurrentActivity
				.getString(R.string.progressDialogGetLicenseDetailsForUser_v1Message);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mCurrentActivity
				.getString(R.string.progressDialogGetLicenseDetailsForUser_v1Title);

		DocumentImage.mAsyncWebServiceTask
				.execute(WebServiceCall.GetLicenseDetailsForUser_v1);
	}

	/**
	 * Follows the same steps as getLicenseDetailsForUser_v1. The license configuration is instead
	 * the XML of an UpdateLicenseActiveStateConfiguration built from all the arguments, with
	 * active as the requested state, and the call run is UpdateLicenseActiveState_v1.
	 */
	public static void updateLicenseActiveState_v1(String server,
            String clientIdentifier, String email,
            String productString, String productVersionString,
            String licenseKey, boolean active) {
		// first remove old tasks
		DocumentImage.mAsyncWebServiceTask = GeneralUtils
				.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
		SIGNificantLog.d("UpdateLicenseActiveState_v1, start des backgroundtasks!");

		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		DocumentImage.mAsyncWebServiceTask.mWebService = new WebService(server,
				AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		DocumentImage.mAsyncWebServiceTask
				.setTransactionInformationXMLString(new TransactionInformation(
						DocumentImage.mAsyncWebServiceTask.mWebService
								.getServer()).toXMLString());
		DocumentImage.mAsyncWebServiceTask
				.setLicenseConfiguration(new UpdateLicenseActiveStateConfiguration(
						email, clientIdentifier, productString,
						productVersionString, licenseKey, active).toXMLString());

		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mCurrentActivity
				.getString(R.string.progressDialogUpdateLicenseActiveState_v1Message);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mCurrentActivity
				.getString(R.string.progressDialogUpdateLicenseActiveState_v1Title);

		DocumentImage.mAsyncWebServiceTask
				.execute(WebServiceCall.UpdateLicenseActiveState_v1);
	}

	/**
	 * Task used only by getLicense_v1, separate from DocumentImage's slot. While it is non-null
	 * and not FINISHED, new getLicense_v1 calls are refused; handleGetLicense_v1Result cancels and
	 * nulls it.
	 */
	private static ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;

	public static void getLicense_v1(String server, String username,
			String password) {

		// The request is filled before the running check, so a refused call still reads the device
		// id, email and IP address.
		GetLicense_v1Request serviceRequest = new GetLicense_v1Request();
		serviceRequest.setClientIdentifier(DeviceUuidFactory.getUserIdAsString());
		serviceRequest.setEmail(DeviceUuidFactory.getUserEmail());
		serviceRequest.setIpAddress(IpAddressUtils.getDeviceIPAddress());
		serviceRequest.setProductReleaseDate(GeneralUtils
				.getProductCreationDate());
		serviceRequest.setProductString(AppContext.getProductName());
		serviceRequest.setProductVersionString(AppContext.getAppVersion());
		serviceRequest.allowCreateLicense(true); // als client allowCreate = true...

		// Example: a PENDING or RUNNING task gives a short toast and a return without any progress
		// dialog. A null or FINISHED task lets the request proceed.
		boolean running = !(mAsyncWebServiceTask == null);
		if (running
				&& mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
			// a previous license request is still running
			SIGNificantToast.makeText(AppContext.mContext, "läuft noch!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		DialogHelper
				.showProgressDialog(
						AppContext.mCurrentActivity.getString(R.string.licensing_progress_dialog_title),
						AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));

		final Resources resources = AppContext.mResources;

		// Blank means null or whitespace only, so "  " is replaced by the stored server URL, or
		// the server4 default resource if none is stored. Username and password fall back to
		// stored values, or null.
		if (server == null || server.trim().length() == 0) {
			server = AppContext.mPreferences.getString(
					resources.getString(R.string.pref_key_server_url), resources
							.getString(R.string.pref_default_server4_url));
		}
		if (username == null || username.trim().length() == 0) {
			username = AppContext.mPreferences.getString(
					resources.getString(R.string.pref_key_server_username),
					null);
		}
        if (password == null || password.trim().length() == 0) {
            password = AppContext.mPreferences.getString(
                    resources.getString(R.string.pref_key_server_password),
                    null);
        }
		// Credentials go into the shared request header properties that the WebService built next
		// receives, so this call must come first.
		WebService.setAuthInRequestHeaderProperties(server, username, password, null, true);

		WebService webService = new WebService(server, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		mAsyncWebServiceTask = new ConfigChangeAwareGetLicense_v1Task(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService,
				serviceRequest);
		mAsyncWebServiceTask.execute();
	}

	/**
	 * A null result returns early but still runs the finally block. A GetLicense_v1Response is
	 * parsed, validated and possibly saved. An ErrorInfo goes to the SDK manager first, and
	 * anything else is only logged.
	 */
	public static void handleGetLicense_v1Result(
			final AbstractWebServiceResult result) {

		try {
			if (result == null)
				return;

			if (result instanceof GetLicense_v1Response) {
				String licenseFilePath = null;
				// A parse failure here skips to the outer catch, which logs it; the finally block
				// still cleans up.
				sProductLicense = ProductLicense
						.FromByteArray(((GetLicense_v1Response) result)
								.getGetLicense_v1Result());
				SIGNificantLog.d("ProductLicense: "
						+ sProductLicense.getIssuedTo());

				try {
					// A license that fails checkValid or throws is dropped, so it is neither saved
					// nor reported as licensed, yet the dialog below is still refreshed.
					if (!sProductLicense.checkValid()) {
						sProductLicense = null;
					}
				} catch (ProductLicenseException e) {
					e.printStackTrace();
					SIGNificantLog
							.w("Significant", "ProductLicense is not valid!");
					sProductLicense = null;
				}

				if (sProductLicense != null) {
					licenseFilePath = AppContext.mContext.getFilesDir()
							.getAbsolutePath()
							+ File.separator;
					// the license file name is stored encrypted
					Object[] fileName = new Object[1];
					// getOffsetBefore on an empty string at offset 0 yields 0, so this key equals
					// the one passed in processLicenseFromIntent and both paths save to the same
					// file name.
					decryptString("\u4ebc\u9a08\ue7d1\u30a6\u1c7a\u69d6\ub293",
							54449 - TextUtils.getOffsetBefore("", 0), fileName);
					licenseFilePath += ((String) fileName[0]).intern();
					SIGNificantLog.d("ProductLicense: "
							+ ", speichere license nach " + licenseFilePath);
					// Saving and the licensed callback happen only for a license that survived
					// validation.
					sProductLicense.save2File(licenseFilePath);
					SdkManager.sharedInstance().onProductGotLicensed();
				}

				if (sLicenseDialog != null)
					sLicenseDialog.updateStatus();

			} else if (result instanceof ErrorInfo) {
				ErrorInfo errorInfo = (ErrorInfo) result;
				// Only when the SDK manager returns false, meaning it did not take the failure, is
				// the error logged and passed to an ErrorHandler for the document image.
				if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(
						errorInfo.getException())) {
					SIGNificantLog.d("ProductLicense Error: "
							+ errorInfo.getErrorID() + ", message: "
							+ errorInfo.getErrorMessage());
					new ErrorHandler(AppContext.getDocumentImage())
							.handleError(errorInfo);
				}
			} else {
				SIGNificantLog.w("Significant", "Unknown result form server");
			}

		} catch (Exception e) {
			// Any exception, including one from save2File or the SDK callbacks, is logged and
			// swallowed rather than passed on.
			SIGNificantLog.e("Significant",
					"Error in handleGetProfileInformationResult", e);
		} finally {
			// Clearing the task here is what lets the next getLicense_v1 call pass its running
			// check.
			if (mAsyncWebServiceTask != null) {
				mAsyncWebServiceTask.cancel(true);
				mAsyncWebServiceTask = null;
			}
			DialogHelper.removeProgressDialog();
		}

		return;
	}

	/**
	 * A valid license is stored, saved to the license file, followed by dialog 91 and the licensed
	 * callback. An invalid, throwing or null license is offered to the SDK manager, and a toast
	 * appears only if it returns false.
	 */
	public static void processLicenseFromIntent(ProductLicense license) {
		SIGNificantLog
				.d("Significant, standaloneApp, loadWorkstepDocumentFromUri, found XML file!");

		if (license != null) {
			SIGNificantLog.d("ProductLicense: " + license.getIssuedTo());
			try {
				if (license.checkValid()) {
					setProductLicense(license);
					String licenseFilePath = AppContext.mContext.getFilesDir()
							.getAbsolutePath()
							+ File.separator;
					// the license file name is stored encrypted
					double keyOffset = CdmaCellLocation.convertQuartSecToDecDegrees(0);
					Object[] fileName = new Object[1];
					decryptString("\u4ebc\u9a08\ue7d1\u30a6\u1c7a\u69d6\ub293",
							54449 - (keyOffset > 0.0 ? 1 : keyOffset == 0.0 ? 0 : -1), fileName);
					licenseFilePath += ((String) fileName[0]).intern();
					license.save2File(licenseFilePath);
					SIGNificantLog.i("Significant", "ProductLicense IS VALID!");
                    SIGNificantLog
                            .d("ProductLicense: "
                                    + ", speichere license nach " + licenseFilePath);
					// 91 is the id of the license dialog
					AppContext.mCurrentActivity.showDialog(91);
					SdkManager.sharedInstance().onProductGotLicensed();
				} else {
					SIGNificantLog
							.w("Significant", "ProductLicense is not valid!");
					if (!SdkManager.sharedInstance()
							.onProductFailedToBeLicensed(null)) {
						SIGNificantToast.makeText(
								AppContext.mContext,
								AppContext.mResources.getString(R.string.error_license_not_valid),
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (ProductLicenseException e) {
				SIGNificantLog.w("Significant",
						"ProductLicense is not valid!", e);
				if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(e)) {
					SIGNificantToast.makeText(
							AppContext.mContext,
							AppContext.mResources.getString(R.string.error_license_not_valid),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			SIGNificantLog.w("Significant",
					"found no ProductLicense file!");
			if (!SdkManager.sharedInstance()
					.onProductFailedToBeLicensed(null)) {
				SIGNificantToast.makeText(
						AppContext.mContext,
						AppContext.mResources.getString(R.string.error_license_not_found),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * True only when a license is cached and its own valid flag is set; setLicensedState changes
	 * that flag and does nothing while no license is cached.
	 */
	public static boolean isLicensed() {
		if (sProductLicense != null && sProductLicense.isValid()) {
			return true;
		}
		return false;
	}

	public static void setLicensedState(boolean pIsLicensed) {
		if (sProductLicense != null) {
			sProductLicense.setValid(pIsLicensed);
		}
	}

	public static ProductLicense getProductlicense() {
		return sProductLicense;
	}

	public static void setProductLicense(ProductLicense pProductLicense) {
		sProductLicense = pProductLicense;
	}

	/**
	 * removeDialog(91) discards the activity's cached instance of dialog 91, so a new
	 * LicenseDialog is built and kept in sLicenseDialog each time.
	 */
	public static Dialog getLicenseDialog() {
		AppContext.mCurrentActivity
				.removeDialog(91);
		sLicenseDialog = new LicenseDialog();
		sLicenseDialog.updateStatus();
		return sLicenseDialog;
	}

	/**
	 * Resets the cached preferences, license and task; sLicenseDialog is left as it is.
	 */
	public static void onDestroy() {
		sLicensePreferences = null;
		sProductLicense = null;
		mAsyncWebServiceTask = null;
	}

	// region String decryption

	private static int sScratchIndexA, sScratchIndexB = 1;
	/**
	 * Set by load in the static initializer below and combined with each transformed character in
	 * decryptString.
	 */
	private static long sCipherKey;

	static {
		// Runs once when the class is initialized, so sCipherKey is set before any decryptString
		// call.
		load();
		mAsyncWebServiceTask = null;
	}

	static void load() {
		sCipherKey = -1066389837296929735L;
	}

	// Decodes an encrypted string constant and stores the result in out[0].
	private static void decryptString(String inputText, int cryptKey,
			Object[] out) {
		char[] chars;
		// A null input leaves chars null, and characters.length below then throws
		// NullPointerException.
		if (inputText != null) {
			sScratchIndexA = (sScratchIndexB + 15) % 128;
			chars = inputText.toCharArray();
		} else {
			chars = null;
		}
		char[] characters = chars;
		HtcPaintingUtil cipherState = new HtcPaintingUtil();
		cipherState.key = cryptKey;
		int length = characters.length;
		long[] cryptedChars = new long[length];
		cipherState.index = 0;
		sScratchIndexA = (sScratchIndexB + 95) % 128;
		// First pass: each character is passed through transformChar with the shared cipherState,
		// then combined with sCipherKey and the constant. Whether that combination uses XOR or
		// subtraction depends on the parity of the scratch counters, not on the text.
		while (cipherState.index < characters.length) {
			int branch = sScratchIndexA + 109;
			sScratchIndexB = branch % 128;
			if (branch % 2 != 0) {
				int index = cipherState.index;
				long transformed = SignedInt64DataType.transformChar(
						characters[cipherState.index], cipherState,
						cipherState);
				cryptedChars[index] = sCipherKey ^ 0x21200f17e2aa3ae9L
						^ transformed;
			} else {
				cryptedChars[cipherState.index] = SignedInt64DataType.transformChar(
						characters[cipherState.index], cipherState,
						cipherState)
						- (sCipherKey | 0x21200f17e2aa3ae9L);
			}
			// The loop relies on TextMarkup.u to advance cipherState.index; without that it would
			// not end.
			TextMarkup.u(cipherState, cipherState);
		}
		// Second pass: each long is narrowed to a char, keeping only its low 16 bits.
		char[] decryptedChars = new char[length];
		cipherState.index = 0;
		// The ternary only tests index < length, so this loop ends under the same condition as the
		// first.
		while ((cipherState.index < characters.length ? 'M' : 'Y') != 'Y') {
			decryptedChars[cipherState.index] = (char) cryptedChars[cipherState.index];
			TextMarkup.u(cipherState, cipherState);
		}
		// The result is returned through out[0]; callers read fileName[0] and intern it.
		out[0] = new String(decryptedChars);
	}

	// endregion
}
