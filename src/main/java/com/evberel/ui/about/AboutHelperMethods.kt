/*
 * Builds the ordered list of library names for the about screen by concatenating string-array
 * resources. The base array comes first, then the arrays for the client, standalone and
 * sign-on-phone variants, then an additional array last.
 */
package com.evberel.ui.about

import com.evberel.helper.AppContext
import com.evberel.signature_sdk.R

class AboutHelperMethods
{
    companion object
    {
        // Each variant flag is checked on its own, so every matching array is appended in the
        // order CL, ST, SOP, and duplicates are kept. For example, a standalone app gets the base,
        // ST and additional arrays.
        fun getIncludedLibraries(): ArrayList<String>
        {
            val outArray = ArrayList<String>()
            outArray.addAll(AppContext.mResources.getStringArray(R.array.about_included_libraries).asList())
            if (AppContext.isClientApp())
                outArray.addAll(AppContext.mResources.getStringArray(R.array.about_included_libraries_only_CL).asList())
            if (AppContext.isStandaloneApp())
                outArray.addAll(AppContext.mResources.getStringArray(R.array.about_included_libraries_only_ST).asList())
            if (AppContext.isSignOnPhoneApp())
                outArray.addAll(AppContext.mResources.getStringArray(R.array.about_included_libraries_only_SOP).asList())
            outArray.addAll(AppContext.mResources.getStringArray(R.array.about_additionally_included_libraries).asList())
            return outArray
        }
    }
}
