/*
 * Hosts the signing screen on top of the SDK's DocumentImage and registers itself as both the
 * SDK's application and document event listener, so callbacks from both interfaces arrive here.
 * Most callbacks only log or return false. The ones that act are document sync, which finishes a
 * workstep by itself once no predefined field is left unsigned, and the creation and download
 * handlers, which log workstep dates. A QR code path runs from the menu through a camera
 * permission dialog, the permission result, the ZXing scanner and onActivityResult, where the
 * scanned text is trimmed and loaded as a workstep URI.
 */
package com.ixtatia.digitalsignature.android

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixtatia.digitalsignature.android.ldsso.LdssoUtils
import com.ixtatia.digitalsignature.android.qrcode.QRCodeScannerActivity
import com.ixtatia.ldsso.LDSSO
import com.google.zxing.integration.android.IntentIntegrator
import com.evberel.enums.WebServiceCall
import com.evberel.enums.WebServiceResult
import com.evberel.helper.AppContext
import com.evberel.sdk.ApplicationEventListener
import com.evberel.sdk.DocumentEventListener
import com.evberel.sdk.SdkManager
import com.evberel.sdk.EvberelBoolean
import com.evberel.ui.DocumentImage
import com.evberel.ui.dialog.GenericSimpleDialog
import com.evberel.workstepcontroller.Task
import java.io.File

class MainActivity : DocumentImage(),
    DocumentEventListener, ApplicationEventListener {

    /**
     * Both listeners are set before super.onCreate, so SDK events raised during the parent's setup
     * already reach this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //Overwrite the custom SDKErrorListener
        SdkManager.sharedInstance().setApplicationEventListener(this)

        //Overwrite the custom SDKMetaDataListener
        SdkManager.sharedInstance().setDocumentEventListener(this)

        // Writes into the SDK's requestHeaderProperties map by key, so a repeated onCreate
        // overwrites the same entry instead of adding a second one.
        SdkManager.sharedInstance().requestHeaderProperties[HEADER_PROPERTY_KEY] = HEADER_PROPERTY_VALUE

        super.onCreate(savedInstanceState)
        // Username and password preferences are rewritten after super.onCreate on every creation
        // of the activity, replacing whatever values were stored before.
        AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_username), "example_user")
        AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_password), "<SERVER_PASSWORD>")
    }

    /**
     * Expired worksteps are removed before the loop, so only the remaining workstep ids have their
     * dates logged.
     */
    override fun onPostResume() {
        super.onPostResume()
        SdkManager.sharedInstance().removeExpiredWorksteps()

        Log.d("Worksteps", "showing worksteps...")
        // The state is fetched twice per id, and the safe calls make a missing state or missing
        // information log "null" instead of throwing.
        for (workstepId in SdkManager.sharedInstance().workstepIds) {

            val creation =
                SdkManager.sharedInstance().getCurrentWorkstepStateForWorkstep(workstepId)?.workStepInformation?.creationDate
            val expiration =
                SdkManager.sharedInstance().getCurrentWorkstepStateForWorkstep(workstepId)?.workStepInformation?.expirationDate
            Log.d("Worksteps", "Creation: $creation / Expire: $expiration")
        }
    }

    /**
     * Returns true for the two handled items; any other item goes to the parent's handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.scan_qr_code -> {
                // Without camera permission, a dialog that cannot be cancelled explains the need
                // first. Accept asks for CAMERA with CAMERA_PERMISSION_REQUEST, which
                // onRequestPermissionsResult matches later. Decline only closes the dialog, so the
                // scanner does not start.
                if (ContextCompat.checkSelfPermission(
                        baseContext,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_permissions_camera_title)
                        .setMessage(R.string.cameraPermissionWithPath)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ldssoAccept) { dialogInterface: DialogInterface, _: Int ->
                            dialogInterface.dismiss(); ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSION_REQUEST
                        )
                        }
                        .setNegativeButton(R.string.ldssoDecline) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                        .create()
                        .show()
                } else {
                    startQRCodeScannerActivity()
                }
                true
            }
            // Uses the same LDSSO id and display language helper as the splash screen's
            // information button.
            R.id.legal_info -> {
                //Display legal information
                LDSSO.showInformationAbout(
                    this,
                    "2128",
                    LdssoUtils.getLdssoDisplayLanguage(this),
                    getString(R.string.ldssoTitle)
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets up the ZXing IntentIntegrator with QRCodeScannerActivity as its capture screen. The
     * scan result comes back through onActivityResult, not as a return value.
     */
    private fun startQRCodeScannerActivity() {
        // the scanner is not locked to one orientation
        val qrCodeScannerIntegrator = IntentIntegrator(this)
        qrCodeScannerIntegrator.setCaptureActivity(
            QRCodeScannerActivity::class.java
        )
        qrCodeScannerIntegrator.setOrientationLocked(false)
        qrCodeScannerIntegrator.setPrompt(getString(R.string.qrCodeScannerPrompt))
        qrCodeScannerIntegrator.initiateScan()
    }

    /**
     * Only logs the error type and workstep id and returns false. The exception itself is not
     * logged.
     */
    override fun onSDKError(
        sdkError: ApplicationEventListener.SDKError,
        exceptionOccurred: Exception,
        workstepId: String?
    ): Boolean {
        Log.d(TAG, "$sdkError for workstepId $workstepId")
        return false
    }

    /**
     * Each nullable argument falls back to an empty string, so the log line is still built when
     * the SDK passes nulls.
     */
    override fun onWebServiceResultError(
        webserviceResult: WebServiceResult?,
        webserviceCall: WebServiceCall?,
        exceptionOccurred: Exception?,
        workstepId: String?
    ): Boolean {
        Log.d(TAG, "onWebServiceResultError for workstepId $workstepId")
        Log.d(
            TAG, "DemoSDKErrorListener, onWebServiceResultError, when trying to call: ${webserviceCall?.toString() ?: ""} " +
                "the following error happened: ${webserviceResult?.toString() ?: ""} and " +
                "the following exception occurred: ${exceptionOccurred?.localizedMessage ?: ""}."
        )
        return false
    }

    /**
     * Builds the path from the external storage root plus a fixed relative PDF path; whether the
     * file exists is not checked here.
     */
    override fun onStartOpenFileIntent(): String {
        //Document to open on start
        return (Environment.getExternalStorageDirectory().toString() + File.separator
                + "SIGNificant_Data/quickstart_guide_form.pdf")
    }

    override fun onFinishDocument(workstepId: String, isFinishedAlsoOnServer: Boolean): Boolean {
        Log.d(TAG, "onFinishDocument, workstepId: $workstepId, isFinishedAlsoOnServer:$isFinishedAlsoOnServer")
        return false
    }

    override fun onRejectDocument(workstepId: String, isRejectedAlsoOnServer: Boolean): Boolean {
        Log.d(TAG, "onFinishDocument, workstepId: $workstepId, isRejectedAlsoOnServer:$isRejectedAlsoOnServer")
        return false
    }

    override fun onShowDialog(type: GenericSimpleDialog.DialogType): Boolean {
        Log.d(TAG, "onShowDialog called with $type")
        return false
    }

    /**
     * Automatic finish: a synced workstep that is neither finished nor rejected and has 0 unsigned
     * predefined fields is finished at once. For example, a workstep with 2 unsigned fields left
     * is not finished, and one already finished is skipped, so finishWorkstep is not called twice.
     */
    override fun onWorkstepDocumentSynced(workstepId: String, workstepIdOnServer: String): Boolean {
        Log.d(TAG, "onWorkstepDocumentSynced workstepId: $workstepId, workstepIdOnServer: $workstepIdOnServer")
        val currentWorkstepStateForWorkstep =
            SdkManager.sharedInstance().getCurrentWorkstepStateForWorkstep(workstepId)
        if ((!currentWorkstepStateForWorkstep.isWorkstepFinished)
            && (!currentWorkstepStateForWorkstep.isWorkstepRejected)
            && (currentWorkstepStateForWorkstep.numberOfUnsignedPredefinedFields == 0)
        ) {
            // finish automatically once all predefined fields are signed
            SdkManager.sharedInstance().finishWorkstep(workstepId)
        }
        return false
    }

    override fun workstepAgreementAccepted(workstepId: String?) {}

    override fun workstepAgreementDeclined(workstepId: String?) {}

    override fun onDeviceNotAllowedToSign(): Boolean {
        return false
    }

    override fun onWorkstepUndone(workstepId: String, online: Boolean): Boolean {
        return false
    }

    override fun onSyncStateChange(syncStateBundle: Bundle): Boolean {
        return false
    }

    /**
     * Logs the creation and expiration dates of the new workstep. The two lookups of the same
     * state give the two halves of one log line.
     */
    override fun onWorkstepDocumentCreated(workstepId: String): Boolean {
        Log.d(
            "Workstep",
            "Creation: " + SdkManager.sharedInstance().getCurrentWorkstepStateForWorkstep(
                workstepId
            ).workStepInformation?.creationDate + " / Expire: " + SdkManager.sharedInstance()
                .getCurrentWorkstepStateForWorkstep(workstepId).workStepInformation?.expirationDate
        )
        return false
    }

    /**
     * Same logging as for creation, but on complete download and without safe calls on
     * workStepInformation.
     */
    override fun onWorkstepDocumentCompletelyDownloaded(workstepId: String): Boolean {
        Log.d(
            "Workstep",
            "complete downloaded: " + SdkManager.sharedInstance().getCurrentWorkstepStateForWorkstep(
                workstepId
            ).workStepInformation.creationDate + " / Expire: " + SdkManager.sharedInstance()
                .getCurrentWorkstepStateForWorkstep(workstepId).workStepInformation.expirationDate
        )
        return false
    }

    override fun onDocumentLoadedToScreen(workstepId: String, initiallyLoaded: Boolean): Boolean {
        return false
    }

    override fun onDocumentInitiallyLoadedToScreen(workstepId: String): Boolean {
        return false
    }

    override fun onCloseDocument(): Boolean {
        return false
    }

    override fun onTemplateCompletelyDownloaded(originalWorkstepId: String, templateName: String): Boolean {
        return false
    }

    override fun onSyncCanceled(workstepId: String): Boolean {
        return false
    }

    override fun onWorkstepDocumentSaved2Disk(workstepId: String, savedFile: File): Boolean {
        return false
    }

    override fun onSendDocument(sendIntent: Intent): Boolean {
        return false
    }

    override fun onViewDocumentIn(viewInIntent: Intent): Boolean {
        return false
    }

    override fun onOpenDocumentWith(openInIntent: Intent): Boolean {
        return false
    }

    /**
     * Returns the SDK's Default value of its three-valued EvberelBoolean rather than a plain true
     * or false.
     */
    override fun onCaptureSignature(workstepId: String, signatureId: String): EvberelBoolean {
        return EvberelBoolean.Default
    }

    override fun onCaptureSignatureResult(
        workstepId: String,
        signatureId: String?,
        activityResultCode: Int
    ): Boolean {
        return false
    }

    override fun onFreehandAnnotationResult(
        workstepId: String,
        isMarkerMode: Boolean,
        result: Boolean
    ): Boolean {
        return false
    }

    /**
     * No extra device information is supplied.
     */
    override fun getAdditionalDeviceInformation(): String? {
        return null
    }

    /**
     * Returning null preselects no client certificate from the KeyChain.
     */
    override fun onPreselectClientCertificateFromKeyChainForSSLConnections(): String? {
        return null
    }

    override fun onProductGotLicensed() {
        Log.d(TAG, "onProductGotLicensed")
    }

    override fun onProductFailedToBeLicensed(exception: Exception?): Boolean {
        Log.d(TAG, "onProductFailedToBeLicensed")
        return false
    }

    override fun didFinishTask(task: Task?) {}

    override fun onWillStartTask(task: Task?) {}

    override fun onSaveDocument(): Boolean {
        return false
    }

    /**
     * ZXing's parseActivityResult returns null for request codes that are not its own, and
     * contents is null when a scan is cancelled. Either case falls through to super. Every
     * occurrence of the port fragment is removed before parsing, so text ending in "&port=443"
     * loses that suffix and is then loaded with true as the second argument.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)?.contents?.let {
            Log.d("Workstep", it)
            SdkManager.sharedInstance().loadWorkstepDocumentFromUri(Uri.parse(it.replace(UNNECESSARY_PORT_INFORMATION , "")), true)
        } ?: super.onActivityResult(requestCode, resultCode, intent)
    }

    // start the scanner shortly after the permission result arrived
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // The parent sees the permission result first. The scanner start is then posted 500 ms
        // later on the main looper, and the request code is checked inside that delayed runnable.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Handler(Looper.getMainLooper()).postDelayed({
            if (requestCode == CAMERA_PERMISSION_REQUEST) {
                // grantResults is empty when the permission request was interrupted, so the
                // isNotEmpty check keeps index 0 from failing. Only the first result is checked
                // because only CAMERA is requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQRCodeScannerActivity()
                }
            }
        },500)

    }

    /**
     * CAMERA_PERMISSION_REQUEST links the dialog's permission request to
     * onRequestPermissionsResult. UNNECESSARY_PORT_INFORMATION is the fragment stripped from
     * scanned text.
     */
    companion object {
        private val TAG = "MainActivity"

        private const val CAMERA_PERMISSION_REQUEST = 11

        private const val HEADER_PROPERTY_KEY = "TestKey"
        private const val HEADER_PROPERTY_VALUE = "TestValue"

        private const val UNNECESSARY_PORT_INFORMATION = "&port=443"
    }
}
