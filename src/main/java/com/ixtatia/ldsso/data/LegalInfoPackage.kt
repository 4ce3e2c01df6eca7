/*
 * Keeps the seven legal documents of one language together. The indexing operator picks one of
 * them by [LegalInfoType], so that pkg[type] gives the matching [LegalInfo].
 */
package com.ixtatia.ldsso.data

import java.io.Serializable

/**
 * All legal information of one language (an IETF BCP 47 tag such as "en" or "zh-CN").
 */
class LegalInfoPackage(
    val legalInfoLanguage: String,
    val informationAbout: LegalInfo,
    val appDescription: LegalInfo,
    val termsOfUse: LegalInfo,
    val dataProtectionNotice: LegalInfo,
    val fossInformation: LegalInfo,
    val thirdPartyContent: LegalInfo,
    val legalNotice: LegalInfo
) : Serializable {

    /**
     * The when has no else branch, so a new LegalInfoType won't compile until it gets a branch
     * here; for example, pkg[LegalInfoType.TERMS_OF_USE] returns termsOfUse.
     */
    operator fun get(legalInfoType: LegalInfoType): LegalInfo = when (legalInfoType) {
        LegalInfoType.INFORMATION_ABOUT -> informationAbout
        LegalInfoType.APP_DESCRIPTION -> appDescription
        LegalInfoType.TERMS_OF_USE -> termsOfUse
        LegalInfoType.DATA_PROTECTION_NOTICE -> dataProtectionNotice
        LegalInfoType.FOSS_INFORMATION -> fossInformation
        LegalInfoType.THIRD_PARTY_CONTENT -> thirdPartyContent
        LegalInfoType.LEGAL_NOTICE -> legalNotice
    }
}
