package com.ixtatia.ldsso.gui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtatia.ldsso.R
import com.ixtatia.ldsso.data.LegalInfoType
import com.ixtatia.ldsso.urls.toLegalInfoType

/**
 * Shows one kind of legal information from the package chosen by the launching intent. A link
 * that names another kind opens that kind in a new screen; any other link goes to the app that
 * handles it (mail, phone, browser).
 */
internal open class LegalInfoActivity : LegalInfoActivity2() {

    protected open val layoutId: Int
        get() = R.layout.activity_legal_info

    /**
     * Screens with a fixed type override this. Otherwise the cast throws when the extra is
     * missing, so a plain LegalInfoActivity must be launched through start.
     */
    protected open val legalInfoType: LegalInfoType
        get() = intent.getSerializableExtra(EXTRA_LEGAL_INFO_TYPE) as LegalInfoType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        setActionBarTitle(screenTitle())
        htmlContent = legalInfoPackage[legalInfoType].htmlContent
        findViewById<WebView>(R.id.webViewLegalInfo)!!.apply {
            webViewClient = object : WebViewClient() {
                // Only the String overload is overridden. It returns openLink's result, which is
                // always true.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String) = openLink(Uri.parse(url))
            }
            // Relative links and stylesheets of the page resolve against the app's assets.
            loadDataWithBaseURL("file:///android_asset/", htmlModifier.wrapHtml(htmlContent), "text/html", "UTF-8", null)
        }
    }

    protected open fun screenTitle(): String = getString(R.string.ldssoTitle)

    private fun openLink(uri: Uri): Boolean {
        val linkedType = uri.toLegalInfoType()
        if (linkedType != null) {
            // A linked kind opens as a new screen on top, with the same app identifier and
            // language.
            start(this, appIdentifier, legalInfoLanguage, linkedType)
        } else {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // No app on the device handles this kind of link; the page stays as it is.
            }
        }
        // Returning true stops the WebView from loading any link itself, even when no app handled
        // it.
        return true
    }

    companion object {
        private const val EXTRA_LEGAL_INFO_TYPE = "ExtraLegalInfoType"

        fun start(context: Context, appIdentifier: String, legalInfoLanguage: String, legalInfoType: LegalInfoType) =
            context.startActivity(
                intent(context, LegalInfoActivity::class.java, appIdentifier, legalInfoLanguage)
                    .putExtra(EXTRA_LEGAL_INFO_TYPE, legalInfoType)
            )

        /** The launch intent of a legal info screen, with the extras that [LegalInfoActivity2] reads. */
        fun intent(context: Context, activityClass: Class<*>, appIdentifier: String, legalInfoLanguage: String): Intent =
            Intent(context, activityClass)
                .putExtra(LegalInfoActivity2.appIdentifierKey, appIdentifier)
                .putExtra(LegalInfoActivity2.legalInfoLanguageKey, legalInfoLanguage)
    }
}
