package com.ixtatia.ldsso.data

/**
 * The kinds of legal information. The names are used in the download URLs and in the links of the
 * html pages, so they must not be renamed.
 */
enum class LegalInfoType {
    /**
     * The fetcher starts one download per constant, in this order.
     */
    INFORMATION_ABOUT,
    APP_DESCRIPTION,
    TERMS_OF_USE,
    DATA_PROTECTION_NOTICE,
    FOSS_INFORMATION,
    THIRD_PARTY_CONTENT,
    LEGAL_NOTICE
}
