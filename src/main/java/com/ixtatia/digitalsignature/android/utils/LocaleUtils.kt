/*
 * Returns the primary locale from the context's configuration, reading the locale list on API 24
 * and later and the single locale before that.
 */
package com.ixtatia.digitalsignature.android.utils

import android.content.Context
import android.os.Build
import java.util.Locale

object LocaleUtils {
    fun getDefaultLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0)
        } else {
            context.resources.configuration.locale
        }
    }
}
