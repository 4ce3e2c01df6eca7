/*
 * Copies the language value of each local package, in list order, into a new list; an empty input
 * gives an empty list.
 */
package com.ixtatia.ldsso.content

import com.ixtatia.ldsso.data.LocalLegalInfoPackage
import java.util.ArrayList

internal object LocalPackageListMapper {

    fun toPaths(localLegalInfoPackageList: List<LocalLegalInfoPackage>): List<String> {
        val result = ArrayList<String>()

        localLegalInfoPackageList.forEach {
            result.add(it.legalInfoLanguage)
        }

        return result
    }
}
