package com.ixtatia.ldsso

import android.app.Activity
import android.content.Context
import com.ixtatia.ldsso.storage.LegalInfoPersistenceManager
import com.ixtatia.ldsso.data.LegalInfoLanguage
import com.ixtatia.ldsso.data.LegalInfoType
import com.ixtatia.ldsso.data.LocalLegalInfoPackage
import com.ixtatia.ldsso.gui.InformationAboutActivity
import com.ixtatia.ldsso.gui.LegalInfoActivity
import com.ixtatia.ldsso.gui.TermsOfUseActivity
import com.ixtatia.ldsso.service.LDSSOService
import java.io.IOException

/**
 * Container class for LDSSO methods.
 */
class LDSSO {

    companion object {

        /**
         * Initializes the library and starts a LegalInfo update.
         *
         * @param context                   Context
         * @param appIdentifier             identifies the currently used application.
         * @param localLegalInfoPackageList List of [LocalLegalInfoPackage] (paths for LegalInfo assets in apks)
         *                                  LegalInfo html files are grouped per language.
         * @param revision                  Number of the Application revision.
         */
        @JvmStatic
        fun init(
            context: Context,
            appIdentifier: String,
            localLegalInfoPackageList: List<LocalLegalInfoPackage>,
            revision: Int
        ) {
            // This only starts the update. Any download or refresh runs within LDSSOService and
            // does not return a result here.
            LDSSOService.startUpdate(
                context = context,
                appIdentifier = appIdentifier,
                localLegalInfoPackageList = localLegalInfoPackageList,
                revision = revision
            )
        }

        /**
         * Stores that the user has accepted the Terms of Use. Needs to be called after the user
         * has accepted the Terms of Use.
         *
         * @param context                   Context
         * @param appIdentifier             identifies the used application.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun acceptTermsOfUse(context: Context, appIdentifier: String) {
            // A new manager is created for each call. Acceptance is persisted for this
            // appIdentifier only, so other apps' ids stay unaccepted. IOException from storage
            // reaches the caller.
            val persistenceManager = LegalInfoPersistenceManager(context)
            persistenceManager.acceptTermsOfUse(appIdentifier)
        }

        /**
         * This method is deprecated, [LegalInfoLanguage] is replaced by an IETF BCP 47 language tag.
         */
        @Deprecated("""<code>LegalInfoLanguage</code> is replaced by <code>String</code> containing an IETF BCP 47 language tag.""",
            ReplaceWith("showInformationAbout(context, appIdentifier, legalInfoLanguage.shortCode, title)",
                "com.ixtatia.ldsso.data.LegalInfoLanguage"
            )
        )
        /**
         * The deprecated overloads pass the enum's shortCode to the String versions, so both paths
         * behave the same way.
         */
        @JvmStatic
        fun showInformationAbout(
            context: Context,
            appIdentifier: String,
            legalInfoLanguage: LegalInfoLanguage,
            title: String
        ) =
            showInformationAbout(context, appIdentifier, legalInfoLanguage.shortCode, title)

        /**
         * Launches [com.ixtatia.ldsso.gui.InformationAboutActivity] which will show the "Information about"
         * content corresponding to given params.
         *
         * @param context                   Context
         * @param appIdentifier             identifies the currently used application.
         * @param legalInfoLanguage         language tag corresponding to IETF BCP 47 (example: en, en-US, pt-BR)
         * @param title                     title of the activity shown
         */
        @JvmStatic
        fun showInformationAbout(
            context: Context,
            appIdentifier: String,
            legalInfoLanguage: String,
            title: String
        ) {
            // The title is passed through unchanged. The shown callers pass an empty string.
            InformationAboutActivity.start(context, appIdentifier, legalInfoLanguage, title)
        }

        /**
         * This method is deprecated, [LegalInfoLanguage] is replaced by an IETF BCP 47 language tag.
         */
        @Deprecated("""<code>LegalInfoLanguage</code> is replaced by <code>String</code> containing an IETF BCP 47 language tag.""",
            ReplaceWith("showTermsOfUse(activity, requestCode, appIdentifier, legalInfoLanguage.shortCode," +
                "warningTitle, warningText, warningAcceptButtonText, touAcceptButtonText, touDenyButtonText)")
        )
        @JvmStatic
        fun showTermsOfUse(
            activity: Activity,
            requestCode: Int,
            appIdentifier: String,
            legalInfoLanguage: LegalInfoLanguage,
            warningTitle: String,
            warningText: String,
            warningAcceptButtonText: String,
            touAcceptButtonText: String,
            touDenyButtonText: String
        ) =
            showTermsOfUse(
                activity = activity,
                requestCode = requestCode,
                appIdentifier = appIdentifier,
                legalInfoLanguage = legalInfoLanguage.shortCode,
                warningTitle = warningTitle,
                warningText = warningText,
                warningAcceptButtonText = warningAcceptButtonText,
                touAcceptButtonText = touAcceptButtonText,
                touDenyButtonText = touDenyButtonText
            )

        /**
         * Launches [TermsOfUseActivity] which will show the Terms of Use content corresponding to given
         * params.
         *
         * @param activity                  Activity that starts [TermsOfUseActivity]
         * @param requestCode               request code used when starting the activity
         * @param appIdentifier             identifies the currently used application.
         * @param legalInfoLanguage         language tag corresponding to IETF BCP 47 (example: en, en-US, pt-BR)
         * @param warningTitle              title of the Terms of Use warning
         * @param warningText               text of the Terms of Use warning
         * @param warningAcceptButtonText   text of the accept button of the Terms of Use warning
         * @param touAcceptButtonText       text of the button accepting the Terms of Use
         * @param touDenyButtonText         text of the button denying the Terms of Use
         */
        @JvmStatic
        fun showTermsOfUse(
            activity: Activity,
            requestCode: Int,
            appIdentifier: String,
            legalInfoLanguage: String,
            warningTitle: String,
            warningText: String,
            warningAcceptButtonText: String,
            touAcceptButtonText: String,
            touDenyButtonText: String
        ) {
            // Started with the activity and requestCode, so the accept or deny outcome comes back
            // to the caller's onActivityResult with this requestCode.
            TermsOfUseActivity.start(
                activity = activity,
                requestCode = requestCode,
                appId = appIdentifier,
                legalInfoLanguage = legalInfoLanguage,
                warningTitle = warningTitle,
                warningText = warningText,
                warningAcceptButtonText = warningAcceptButtonText,
                touAcceptButtonText = touAcceptButtonText,
                touDenyButtonText = touDenyButtonText
            )
        }

        /**
         * This method is deprecated, [LegalInfoLanguage] is replaced by an IETF BCP 47 language tag.
         */
        @Deprecated("""<code>LegalInfoLanguage</code> is replaced by <code>String</code> containing an IETF BCP 47 language tag.""",
            ReplaceWith("showTermsOfUse(context, appIdentifier, legalInfoLanguage.shortCode)")
        )
        /**
         * Forwards to the Context overload below. That overload shows the terms read-only through
         * LegalInfoActivity, with no warning and no accept or deny buttons.
         */
        @JvmStatic
        fun showTermsOfUse(context: Context, appIdentifier: String, legalInfoLanguage: LegalInfoLanguage) =
            showTermsOfUse(context = context, appIdentifier = appIdentifier, legalInfoLanguage = legalInfoLanguage.shortCode)

        /**
         * Launches [LegalInfoActivity] which will show the Terms of Use content.
         *
         * @param context                   Context
         * @param appIdentifier             identifies the currently used application.
         * @param legalInfoLanguage         language tag corresponding to IETF BCP 47 (example: en, en-US, pt-BR)
         */
        @JvmStatic
        fun showTermsOfUse(context: Context, appIdentifier: String, legalInfoLanguage: String) =
            LegalInfoActivity.start(context, appIdentifier, legalInfoLanguage, LegalInfoType.TERMS_OF_USE)

        /**
         * This method is deprecated, [LegalInfoLanguage] is replaced by an IETF BCP 47 language tag.
         */
        @Deprecated("""<code>LegalInfoLanguage</code> is replaced by <code>String</code> containing an IETF BCP 47 language tag.""",
            ReplaceWith("showDataProtectionNotice(context, appIdentifier, legalInfoLanguage.shortCode)")
        )
        /**
         * Forwards to the String version using the enum's shortCode.
         */
        @JvmStatic
        fun showDataProtectionNotice(
            context: Context,
            appIdentifier: String,
            legalInfoLanguage: LegalInfoLanguage
        ) =
            showDataProtectionNotice(context = context, appIdentifier = appIdentifier, legalInfoLanguage = legalInfoLanguage.shortCode)


        /**
         * Launches [LegalInfoActivity] which will show the Data Protection Notice content.
         *
         * @param context                   Context
         * @param appIdentifier             identifies the currently used application.
         * @param legalInfoLanguage         language tag corresponding to IETF BCP 47 (example: en, en-US, pt-BR)
         */
        @JvmStatic
        fun showDataProtectionNotice(
            context: Context,
            appIdentifier: String,
            legalInfoLanguage: String
        ) =
            LegalInfoActivity.start(context, appIdentifier, legalInfoLanguage, LegalInfoType.DATA_PROTECTION_NOTICE)
    }
}
