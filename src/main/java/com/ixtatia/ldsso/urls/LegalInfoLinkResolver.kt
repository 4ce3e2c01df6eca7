/*
 * Maps a URI to the legal info type whose enum name appears anywhere in its upper-cased string, or
 * to null when none appears. The checks run in a fixed order and the first match wins, so a URI
 * holding several names resolves to the one listed earliest.
 */
package com.ixtatia.ldsso.urls

import android.net.Uri
import com.ixtatia.ldsso.data.LegalInfoType

internal fun Uri.toLegalInfoType(): LegalInfoType? {
    // Enum names are plain ASCII, so the comparison must not depend on the device locale
    val uriString = toString().uppercase()
    return when {
        // For example, "open/terms_of_use" upper-cases to contain TERMS_OF_USE, while
        // "terms-of-use" matches nothing because the underscores are needed.
        uriString.contains(LegalInfoType.INFORMATION_ABOUT.name) -> {
            LegalInfoType.INFORMATION_ABOUT
        }
        uriString.contains(LegalInfoType.APP_DESCRIPTION.name) -> {
            LegalInfoType.APP_DESCRIPTION
        }
        uriString.contains(LegalInfoType.TERMS_OF_USE.name) -> {
            LegalInfoType.TERMS_OF_USE
        }
        uriString.contains(LegalInfoType.DATA_PROTECTION_NOTICE.name) -> {
            LegalInfoType.DATA_PROTECTION_NOTICE
        }
        uriString.contains(LegalInfoType.FOSS_INFORMATION.name) -> {
            LegalInfoType.FOSS_INFORMATION
        }
        uriString.contains(LegalInfoType.THIRD_PARTY_CONTENT.name) -> {
            LegalInfoType.THIRD_PARTY_CONTENT
        }
        uriString.contains(LegalInfoType.LEGAL_NOTICE.name) -> {
            LegalInfoType.LEGAL_NOTICE
        }
        else -> null
    }
}
