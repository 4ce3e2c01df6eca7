package com.ixtatia.ldsso.gui

import android.content.Context
import com.ixtatia.ldsso.data.LegalInfoType

/**
 * Shows the "Information about" page, which links to the other kinds of legal information, under
 * the title given by the app (the library's own title when that is empty).
 */
internal class InformationAboutActivity : LegalInfoActivity() {

    /**
     * Fixed, so this screen needs no type extra in its intent.
     */
    override val legalInfoType: LegalInfoType
        get() = LegalInfoType.INFORMATION_ABOUT

    /**
     * A null or empty title falls back to the library's title, so callers may pass "".
     */
    override fun screenTitle(): String =
        intent.getStringExtra(EXTRA_TITLE).takeUnless { it.isNullOrEmpty() } ?: super.screenTitle()

    companion object {
        private const val EXTRA_TITLE = "ExtraTitle"

        fun start(context: Context, appIdentifier: String, legalInfoLanguage: String, title: String) =
            context.startActivity(
                intent(context, InformationAboutActivity::class.java, appIdentifier, legalInfoLanguage)
                    .putExtra(EXTRA_TITLE, title)
            )
    }
}
