/*
 * Starts a QR code scan once camera permission is granted and loads the scanned text as a workstep
 * document URI. getInstance hands out one shared instance, and executeQrCodeScanner either starts
 * the scan or, when permission is always denied, has the current activity show the camera
 * permission dialog. A flag blocks a second scan until onActivityResult for the scan request code
 * clears it, or until changeIsQRCodeScannerExecuted resets it.
 */
package com.evberel.helper;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;

public class QrCodeHelper extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static QrCodeHelper sQrCodeHelper;

    private boolean mIsQRCodeScannerExecuted = false;

    public static QrCodeHelper getInstance() {
        if(sQrCodeHelper == null) {
            sQrCodeHelper = new QrCodeHelper();
        }

        return sQrCodeHelper;
    }

    public void executeQrCodeScanner() {

        // When the request call reports false, the dialog appears only for DENIED_ALWAYS; in any
        // other state the method returns without scanning.
        if (!PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, true)) {
            PermissionState permission = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA);
            if (permission == PermissionState.DENIED_ALWAYS) {
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_CAMERA_PERMISSION);
            }
        }else{
            StartQrCodeScanner();
        }
    }

    private void StartQrCodeScanner(){

        if(!mIsQRCodeScannerExecuted) {
            mIsQRCodeScannerExecuted = true;

            // setPackage limits resolution of the scan action to this app's own package.
            Intent camera = new Intent("com.google.zxing.client.android.SCAN");
            camera.setPackage(AppContext.mContext.getPackageName());
            camera.putExtra("SCAN_MODE", "QR_CODE_MODE");
            camera.putExtra("SAVE_HISTORY", false);

            // The result comes back tagged with REQUESTCODE_CAPTURE_QR_CODE, the code matched in
            // onActivityResult.
            AppContext.mCurrentActivity.startActivityForResult(camera, StaticIdentifier.REQUESTCODE_CAPTURE_QR_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case StaticIdentifier.REQUESTCODE_CAPTURE_QR_CODE: {
                if (resultCode == RESULT_OK) {

                    vibrateFeedback();

                    // SCAN_RESULT holds the scanned text, which is parsed as a URI and loaded with
                    // the flag true.
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    Uri loadUri = Uri.parse(contents);

                    SdkManager.sharedInstance().loadWorkstepDocumentFromUri(loadUri, true);
                }
                // Cleared for any result code, so a cancelled scan can be started again.
                mIsQRCodeScannerExecuted = false;
                break;
            }
        }
    }

    public void changeIsQRCodeScannerExecuted(boolean value) {
        mIsQRCodeScannerExecuted = value;
    }

    private void vibrateFeedback() {
        try {
            Vibrator v = (Vibrator) AppContext.mContext.getSystemService(AppCompatActivity.VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                // VibrationEffect needs API 26; older devices use the duration-only call, and both
                // vibrate for 200 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    v.vibrate(200);
            }
        } catch (Exception e) {
            SIGNificantLog.d("QrCodeHelper - " + "Vibrator error" + "\n" + "Exception: " + e.toString());
        }
    }
}
