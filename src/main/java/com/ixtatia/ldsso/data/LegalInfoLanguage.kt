package com.ixtatia.ldsso.data

/**
 * The languages of the legal information. Deprecated in LDSSO's API in favour of IETF BCP 47
 * tags, which [shortCode] holds.
 */
enum class LegalInfoLanguage(val shortCode: String) {
    /**
     * Codes are stored as IETF BCP 47 tags, so they can be passed on as they are where such a tag
     * is expected.
     */
    ENGLISH("en"),
    GERMAN("de"),
    BULGARIAN("bg"),
    CZECH("cs"),
    DANISH("da"),
    GREEK("el"),
    SPANISH("es"),
    ESTONIAN("et"),
    FINNISH("fi"),
    FRENCH("fr"),
    CROATIAN("hr"),
    HUNGARIAN("hu"),
    ITALIAN("it"),
    JAPANESE("ja"),
    KOREAN("ko"),
    LITHUANIAN("lt"),
    LATVIAN("lv"),
    NORWEGIAN("no"),
    DUTCH("nl"),
    POLISH("pl"),
    PORTUGUESE("pt"),
    ROMANIAN("ro"),
    SLOVAK("sk"),
    SLOVENIAN("sl"),
    SWEDISH("sv"),
    THAI("th"),
    TURKISH("tr"),
    /**
     * Both Chinese entries carry a region part, since the language code alone would not tell them
     * apart.
     */
    SIMPLIFIED_CHINESE("zh-CN"),
    TRADITIONAL_CHINESE("zh-TW")
}
