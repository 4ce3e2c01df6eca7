/*
 * Supplies the app identifier and revision for the legal info library, builds one asset path
 * package per supported language, and maps the device locale onto one of those language codes. The
 * private code constants below feed both the package list and the locale mapping. A language
 * therefore has to be added to both places before it can be packaged and also chosen. Apart from
 * the Chinese region split, the mapping only compares bare language codes.
 */
package com.ixtatia.digitalsignature.android.ldsso

import android.content.Context
import com.ixtatia.digitalsignature.android.utils.LocaleUtils
import com.ixtatia.ldsso.data.LocalLegalInfoPackage
import java.util.Locale

class LdssoUtils {

    companion object {

        /**
         * Passed as the application identifier when the scanner screen opens the legal info
         * library.
         */
        const val APP_ID: String = "2128"

        const val APP_REVISION: Int = 5

        /**
         * Builds a new list of 29 packages, one per language code in the order listed. Each
         * package holds seven asset paths under html/<code>/, for example html/de/TERMS_OF_USE for
         * German. The two Chinese entries use region-qualified codes, giving folders such as
         * html/zh-TW/.
         */
        fun generateLegalInfoPathPackageList(): ArrayList<LocalLegalInfoPackage> {
            val packageList = ArrayList<LocalLegalInfoPackage>()

            listOf(
                ENGLISH,
                GERMAN,
                BULGARIAN,
                CZECH,
                DANISH,
                GREEK,
                SPANISH,
                ESTONIA,
                FINNISH,
                FRENCH,
                CROATIA,
                HUNGARY,
                ITALIAN,
                JAPANESE,
                KOREAN,
                LITHUANIAN,
                LATVIA,
                NORWEGIAN,
                DUTCH,
                POLISH,
                PORTUGUESE,
                ROMANIAN,
                SLOVAKIA,
                SLOVENIA,
                SWEDISH,
                THAI,
                TURKISH,
                SIMPLIFIED_CHINESE,
                TRADITIONAL_CHINESE
            ).forEach { language ->
                packageList.add(
                    LocalLegalInfoPackage(
                        language,
                        "html/$language/INFORMATION_ABOUT",
                        "html/$language/APP_DESCRIPTION",
                        "html/$language/TERMS_OF_USE",
                        "html/$language/DATA_PROTECTION_NOTICE",
                        "html/$language/FOSS_INFORMATION",
                        "html/$language/THIRD_PARTY_CONTENT",
                        "html/$language/LEGAL_NOTICE"
                    )
                )
            }

            return packageList
        }

        /**
         * Takes the language of the first configured locale and returns the matching package code,
         * or English for any language not matched. Every branch returns directly from the
         * enclosing function, so apply is used only to read language and country without
         * qualification. Example: a device set to fr-CA returns fr, and nb-NO returns no.
         */
        fun getLdssoDisplayLanguage(context: Context): String {
            LocaleUtils.getDefaultLocale(context).apply {
                when (language) {
                    ENGLISH -> return ENGLISH
                    GERMAN -> return GERMAN
                    BULGARIAN -> return BULGARIAN
                    CZECH -> return CZECH
                    DANISH -> return DANISH
                    GREEK -> return GREEK
                    SPANISH -> return SPANISH
                    ESTONIA -> return ESTONIA
                    FINNISH -> return FINNISH
                    FRENCH -> return FRENCH
                    CROATIA -> return CROATIA
                    HUNGARY -> return HUNGARY
                    ITALIAN -> return ITALIAN
                    JAPANESE -> return JAPANESE
                    KOREAN -> return KOREAN
                    LITHUANIAN -> return LITHUANIAN
                    LATVIA -> return LATVIA
                    // Norwegian Bokmål locales use the "no" legal info package
                    "nb" -> return NORWEGIAN
                    DUTCH -> return DUTCH
                    POLISH -> return POLISH
                    PORTUGUESE -> return PORTUGUESE
                    ROMANIAN -> return ROMANIAN
                    SLOVAKIA -> return SLOVAKIA
                    SLOVENIA -> return SLOVENIA
                    SWEDISH -> return SWEDISH
                    THAI -> return THAI
                    TURKISH -> return TURKISH
                    "zh" -> {
                        // Chinese is split by country: TW yields zh-TW, CN yields zh-CN, and any
                        // other country (for example HK, or none) also yields zh-CN.
                        return when (country) {
                            Locale.TRADITIONAL_CHINESE.country -> TRADITIONAL_CHINESE
                            Locale.SIMPLIFIED_CHINESE.country -> SIMPLIFIED_CHINESE
                            else -> SIMPLIFIED_CHINESE
                        }
                    }
                    else -> return ENGLISH
                }
            }

        }

        /**
         * These codes serve as asset folder names and as the language values returned to callers.
         * All except the two Chinese codes are compared directly against Locale.language.
         */
        private const val ENGLISH = "en"
        private const val GERMAN = "de"
        private const val BULGARIAN = "bg"
        private const val CZECH = "cs"
        private const val DANISH = "da"
        private const val GREEK = "el"
        private const val SPANISH = "es"
        private const val ESTONIA = "et"
        private const val FINNISH = "fi"
        private const val FRENCH = "fr"
        private const val CROATIA = "hr"
        private const val HUNGARY = "hu"
        private const val ITALIAN = "it"
        private const val JAPANESE = "ja"
        private const val KOREAN = "ko"
        private const val LITHUANIAN = "lt"
        private const val LATVIA = "lv"
        private const val NORWEGIAN = "no"
        private const val DUTCH = "nl"
        private const val POLISH = "pl"
        private const val PORTUGUESE = "pt"
        private const val ROMANIAN = "ro"
        private const val SLOVAKIA = "sk"
        private const val SLOVENIA = "sl"
        private const val SWEDISH = "sv"
        private const val THAI = "th"
        private const val TURKISH = "tr"
        private const val SIMPLIFIED_CHINESE = "zh-CN"
        private const val TRADITIONAL_CHINESE = "zh-TW"
    }
}
