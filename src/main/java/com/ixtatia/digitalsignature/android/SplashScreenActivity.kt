/*
 * Gatekeeping start screen that offers LDSSO legal information and terms of use, stops on rooted
 * devices, and starts MainActivity once the legal check needs no acceptance. onStart registers an
 * LDSSO notification receiver and onStop unregisters it. Each onResume resets the screen to a
 * progress state and runs LDSSO.init again. The receiver's update callback then either shows the
 * not-yet-accepted group or calls onLegalCheckCompleted, which replaces this screen with
 * MainActivity.
 */
package com.ixtatia.digitalsignature.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtatia.digitalsignature.android.ldsso.LdssoUtils
import com.ixtatia.ldsso.LDSSO
import com.ixtatia.ldsso.LDSSONotificationReceiver
import com.scottyab.rootbeer.RootBeer

class SplashScreenActivity : AppCompatActivity() {

    // store a reference of our Notification receiver
    private var digitalSignatureLDSSONotificationReceiver: DigitalSignatureLDSSONotificationReceiver? = null

    companion object {
        private const val TERMS_OF_USE_REQUEST_CODE = 2
    }

    // region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)

        // The !! makes a layout without this button id fail at once.
        val ldssoInformationButton = findViewById<Button>(R.id.buttonInfoTou)!!
        ldssoInformationButton.setOnClickListener {
            LDSSO.showInformationAbout(this, "2128", LdssoUtils.getLdssoDisplayLanguage(this), getString(R.string.ldssoTitle))
        }

        val ldssoTermsOfUseButton = findViewById<Button>(R.id.buttonShowTou)!!
        ldssoTermsOfUseButton.setOnClickListener {
            // Passes TERMS_OF_USE_REQUEST_CODE together with the popup title, text and button
            // labels; this class has no result handler for that code.
            LDSSO.showTermsOfUse(this, TERMS_OF_USE_REQUEST_CODE, "2128", LdssoUtils.getLdssoDisplayLanguage(this),
                getString(R.string.ldssoPleaseAcceptTosPopupTitle), getString(R.string.ldssoPleaseAcceptTosPopupText), getString(R.string.ldssoOk),
                getString(R.string.ldssoAccept), getString(R.string.ldssoDecline))
        }

        // do not allow the app to be run on rooted devices: show message and exit immediately
        if (RootBeer(this).isRooted) {
            // A finish() inside onCreate makes Android go straight to onDestroy, so onStart and
            // onResume never register the receiver or run LDSSO.init for this instance.
            Toast.makeText(this, getString(R.string.root_detected), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hiding the acceptance group and showing progress on each resume keeps a screen left over
        // from an earlier check from showing while the new one runs.
        findViewById<Group>(R.id.groupTouNotAcceptedYet)!!.visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.pb_progress_indicator)!!.visibility = View.VISIBLE
        LDSSO.init(this, "2128", LdssoUtils.generateLegalInfoPathPackageList(), 5)
    }

    override fun onStart() {
        super.onStart()

        registerNotificationReceiver()
    }

    /**
     * The receiver is created once and reused. Registration happens only when it is not already
     * registered, so repeated onStart calls do not register it twice.
     */
    private fun registerNotificationReceiver() {
        // setup our receiver
        if (digitalSignatureLDSSONotificationReceiver == null) {
            digitalSignatureLDSSONotificationReceiver =
                DigitalSignatureLDSSONotificationReceiver(LocalBroadcastManager.getInstance(this), this)
        }
        // start listening to notifications from the receiver
        if (digitalSignatureLDSSONotificationReceiver?.isRegistered == false) {
            digitalSignatureLDSSONotificationReceiver?.registerNotificationReceiver()
        }
    }

    /**
     * Unregistering here pairs with the registration in onStart, so no update callback reaches a
     * stopped activity.
     */
    override fun onStop() {
        super.onStop()
        unregisterNotificationReceiver()
    }

    /**
     * Does nothing when the receiver was never created or is already unregistered.
     */
    private fun unregisterNotificationReceiver() {
        // is the receiver there?
        digitalSignatureLDSSONotificationReceiver?.apply {
            // is the receiver active?
            if (isRegistered) {
                // then free it
                unregisterNotificationReceiver()
            }
        }
    }

    /**
     * inner class implementing the call backs to retrieve status notifications from LDSSO
     */
    private inner class DigitalSignatureLDSSONotificationReceiver(
        localBroadcastManager: LocalBroadcastManager,
        val context: Context
    ) : LDSSONotificationReceiver(LocalBroadcastManager.getInstance(this@SplashScreenActivity)) {
        /**
         * When acceptance is required, the terms group is shown and the progress bar hidden so the
         * user can act. Otherwise the flow goes straight to MainActivity.
         */
        override fun onUpdateCheckCompleted(acceptanceRequired: Boolean) {
            if (acceptanceRequired) {
                findViewById<Group>(R.id.groupTouNotAcceptedYet)!!.visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pb_progress_indicator)!!.visibility = View.INVISIBLE
            } else {
                onLegalCheckCompleted()
            }
        }
    }

    /**
     * finish() after startActivity takes the splash screen off the back stack, so Back from
     * MainActivity does not return here.
     */
    fun onLegalCheckCompleted() {
        val launchMainActivityIntent = Intent(this, MainActivity::class.java)
        startActivity(launchMainActivityIntent)
        finish()
    }
    // endregion
}
