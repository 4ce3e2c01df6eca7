/*
 * Runs one LegalInfoPackageFetcher per requested language in parallel and gathers their packages
 * into a LegalInfoPackageList tagged with the given LegalStatus. Packages are appended as they
 * arrive, so the list follows completion order, not the order of legalInfoLanguageList. A failure
 * in any language cancels every language fetcher and forwards the error.
 */
package com.ixtatia.ldsso.fetch

import android.net.Uri
import com.ixtatia.ldsso.data.LegalInfoPackage
import com.ixtatia.ldsso.data.LegalInfoPackageList
import com.ixtatia.ldsso.data.LegalStatus

internal class LegalInfoPackageListDownloader {
    private lateinit var legalInfoPackageList: MutableList<LegalInfoPackage>
    private var fetchers: MutableList<LegalInfoPackageFetcher>? = null

    fun fetch(
        legalStatus: LegalStatus,
        uri: Uri,
        legalInfoLanguageList: List<String>,
        connectTimeout: Int,
        readTimeout: Int,
        onSuccess: (LegalInfoPackageList) -> Unit,
        onError: (Exception) -> Unit
    ) {
        legalInfoPackageList = mutableListOf()
        fetchers = mutableListOf()
        for (lang in legalInfoLanguageList) {
            val fetcher = LegalInfoPackageFetcher()
            fetchers?.add(fetcher)
            fetcher.fetch(lang, uri, connectTimeout, readTimeout, { legalInfo ->
                if (legalInfo != null) {
                    legalInfoPackageList.add(legalInfo)
                    // For languages [en, de], onSuccess runs when the second package is added. An
                    // empty language list starts nothing and never calls back.
                    if (legalInfoPackageList.size == legalInfoLanguageList.size) {
                        onSuccess(LegalInfoPackageList(legalStatus, legalInfoPackageList))
                    }
                } else {
                    onError(NullPointerException("LegalInfoPackage is null"))
                }
            }, { exception ->
                this.cancel()
                onError(exception)
            })
        }
    }

    fun cancel() {
        fetchers?.forEach { it.cancel() }
    }
}
