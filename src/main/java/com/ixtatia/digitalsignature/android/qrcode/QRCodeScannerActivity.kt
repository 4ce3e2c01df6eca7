/*
 * Hosts a barcode scanner screen built on the ZXing embedded library. onCreate wraps the layout's
 * scanner view in a CaptureManager, configures it from the launching intent and starts decoding.
 * The later lifecycle callbacks forward to that same manager, so it must exist before they run.
 * The action bar menu adds a legal info item that opens the library's information screen in the
 * language chosen by LdssoUtils.
 */
package com.ixtatia.digitalsignature.android.qrcode

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.ixtatia.digitalsignature.android.R
import com.ixtatia.digitalsignature.android.ldsso.LdssoUtils
import com.ixtatia.ldsso.LDSSO
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class QRCodeScannerActivity : AppCompatActivity() {
    private  lateinit var captureManager: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcodescanner )

        // The !! turns a scanner view missing from the layout into an immediate crash instead of a
        // later failure.
        val barcodeScanner: DecoratedBarcodeView = findViewById<DecoratedBarcodeView>(R.id.zxingBarcodeScanner)!!
        captureManager = CaptureManager(this, barcodeScanner)
        captureManager.initializeFromIntent(intent, savedInstanceState)
        captureManager.decode()

        title = getString(R.string.activityQrcodeTitle)

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.qr_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        when (item.itemId) {
            R.id.legal_info -> {
                LDSSO.showInformationAbout(this, LdssoUtils.APP_ID, LdssoUtils.getLdssoDisplayLanguage(this), "")
                handled = true
            }
        }

        // Items other than legal_info fall through to the superclass's handling.
        return handled || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        captureManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        captureManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key presses go to the scanner view first, and the activity's default handling runs only
        // when the view does not consume them.
        return findViewById<DecoratedBarcodeView>(R.id.zxingBarcodeScanner)!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
