/*
 * Downloads one HTML document per LegalInfoType for a single language and assembles them into one
 * LegalInfoPackage. fetch starts a DownloadTask for each type in parallel on the shared executor.
 * Each success stores a LegalInfo in a map keyed by type, and the callback that completes the map
 * builds the package and calls onSuccess. An error cancels this fetch's tasks and is forwarded to
 * onError. The map and the task list are replaced on every fetch call, so an instance tracks only
 * its latest fetch.
 */
package com.ixtatia.ldsso.fetch

import android.net.Uri
import com.ixtatia.ldsso.data.LegalInfo
import com.ixtatia.ldsso.data.LegalInfoPackage
import com.ixtatia.ldsso.data.LegalInfoType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal class LegalInfoPackageFetcher {
    private lateinit var legalInfoMap: ConcurrentHashMap<LegalInfoType, LegalInfo>
    private var fetchers: MutableList<DownloadTask>? = null

    fun fetch(
        legalInfoLanguage: String,
        uri: Uri,
        connectTimeout: Int,
        readTimeout: Int,
        onSuccess: (LegalInfoPackage?) -> Unit,
        onError: (Exception) -> Unit
    ) {
        fetchers = mutableListOf()
        legalInfoMap = ConcurrentHashMap<LegalInfoType, LegalInfo>()

        for (legalInfoType in LegalInfoType.values()) {
            // For language "en" and type TERMS_OF_USE, the path becomes base/TERMS_OF_USE/en. The
            // enum name is used exactly as declared.
            val currentUri = uri.buildUpon().appendPath(legalInfoType.name).appendPath(legalInfoLanguage).build()
            val fetcher = DownloadTask({ htmlContent ->
                if (htmlContent != null) {
                    // Date() stamps each entry with the time its own download was delivered, so
                    // entries in one package can carry slightly different times.
                    legalInfoMap[legalInfoType] = LegalInfo(htmlContent, Date())
                    // Only the callback that fills the last missing type sees isComplete true.
                    // Earlier callbacks just store their entry.
                    if (isComplete()) {
                        // Get data
                        val aboutContent = legalInfoMap[LegalInfoType.INFORMATION_ABOUT]
                        val descriptionContent =
                            legalInfoMap[LegalInfoType.APP_DESCRIPTION]
                        val touContent = legalInfoMap[LegalInfoType.TERMS_OF_USE]
                        val dpnContent = legalInfoMap[LegalInfoType.DATA_PROTECTION_NOTICE]
                        val fossContent = legalInfoMap[LegalInfoType.FOSS_INFORMATION]
                        val tpcnContent = legalInfoMap[LegalInfoType.THIRD_PARTY_CONTENT]
                        val legalNoticeContent = legalInfoMap[LegalInfoType.LEGAL_NOTICE]

                        // These non-null assertions hold because a complete map has a key for
                        // every LegalInfoType constant, including these seven.
                        onSuccess(
                            LegalInfoPackage(
                                legalInfoLanguage, aboutContent!!, descriptionContent!!,
                                touContent!!, dpnContent!!, fossContent!!, tpcnContent!!, legalNoticeContent!!
                            )
                        )
                    }
                } else {
                    onError(NullPointerException("HtmlContent is null"))
                }
            }, { exception ->
                this.cancel()
                onError(exception)
            })
            fetchers?.add(fetcher)
            fetcher.executeOnExecutor(
                ThreadPoolAsyncTask.executor,
                DownloaderAsyncTaskConfig(currentUri, connectTimeout, readTimeout)
            )
        }
    }

    fun cancel() {
        fetchers?.forEach { it.cancel(true) }
    }

    /**
     * Keys are the types themselves, so matching the count of enum constants means every type has
     * arrived.
     */
    private fun isComplete() = legalInfoMap.size == LegalInfoType.values().size
}
