/*
 * Builds on the page display of LegalInfoActivity and adds two buttons and an answer for the
 * caller. start packs every button text, warning text and the language into the intent as extras,
 * and onCreate and deny read them back, so a missing extra gives a null text. Only the accept path
 * stores anything; the deny path only reports cancellation.
 */
package com.ixtatia.ldsso.gui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtatia.ldsso.LDSSO
import com.ixtatia.ldsso.R
import com.ixtatia.ldsso.data.LegalInfoType
import com.ixtatia.ldsso.service.BroadcastAction

/**
 * Shows the Terms of Use with an accept and a deny button. Accepting stores the acceptance,
 * broadcasts NOTIFICATION_TOU_ACCEPTED and finishes with RESULT_OK; denying shows the warning and
 * then finishes with RESULT_CANCELED.
 */
internal class TermsOfUseActivity : LegalInfoActivity() {

    /**
     * This layout must hold webViewLegalInfo as well as both button ids, or the !! lookups throw.
     */
    override val layoutId: Int
        get() = R.layout.activity_terms_of_use

    override val legalInfoType: LegalInfoType
        get() = LegalInfoType.TERMS_OF_USE

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, because it sets the content view that the lookups below
        // search.
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.buttonAcceptTou)!!.apply {
            text = intent.getStringExtra(EXTRA_TOU_ACCEPT_BUTTON_TEXT)
            setOnClickListener { accept() }
        }
        findViewById<Button>(R.id.buttonDenyTou)!!.apply {
            text = intent.getStringExtra(EXTRA_TOU_DENY_BUTTON_TEXT)
            setOnClickListener { deny() }
        }
    }

    /**
     * Stores the acceptance and notifies listeners in this process through a local broadcast. It
     * then hands RESULT_OK to the activity that called start.
     */
    private fun accept() {
        LDSSO.acceptTermsOfUse(this, appIdentifier)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(BroadcastAction.NOTIFICATION_TOU_ACCEPTED.intentKey))
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The dialog can't be cancelled, so its single button is the only way out. While it shows, the
     * activity stays open and nothing is stored.
     */
    private fun deny() {
        AlertDialog.Builder(this)
            .setTitle(intent.getStringExtra(EXTRA_WARNING_TITLE))
            .setMessage(intent.getStringExtra(EXTRA_WARNING_TEXT))
            .setCancelable(false)
            .setPositiveButton(intent.getStringExtra(EXTRA_WARNING_ACCEPT_BUTTON_TEXT)) { _, _ ->
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .show()
    }

    companion object {
        private const val EXTRA_WARNING_TITLE = "ExtraWarningTitle"
        private const val EXTRA_WARNING_TEXT = "ExtraWarningText"
        private const val EXTRA_WARNING_ACCEPT_BUTTON_TEXT = "ExtraWarningAcceptButtonText"
        private const val EXTRA_TOU_ACCEPT_BUTTON_TEXT = "ExtraTouAcceptButtonText"
        private const val EXTRA_TOU_DENY_BUTTON_TEXT = "ExtraTouDenyButtonText"

        /**
         * startActivityForResult delivers RESULT_OK or RESULT_CANCELED to the caller under
         * requestCode. Leaving with back also yields RESULT_CANCELED, since no result was set.
         */
        fun start(
            activity: Activity,
            requestCode: Int,
            appId: String,
            legalInfoLanguage: String,
            warningTitle: String,
            warningText: String,
            warningAcceptButtonText: String,
            touAcceptButtonText: String,
            touDenyButtonText: String
        ) = activity.startActivityForResult(
            intent(activity, TermsOfUseActivity::class.java, appId, legalInfoLanguage)
                .putExtra(EXTRA_WARNING_TITLE, warningTitle)
                .putExtra(EXTRA_WARNING_TEXT, warningText)
                .putExtra(EXTRA_WARNING_ACCEPT_BUTTON_TEXT, warningAcceptButtonText)
                .putExtra(EXTRA_TOU_ACCEPT_BUTTON_TEXT, touAcceptButtonText)
                .putExtra(EXTRA_TOU_DENY_BUTTON_TEXT, touDenyButtonText),
            requestCode
        )
    }
}
