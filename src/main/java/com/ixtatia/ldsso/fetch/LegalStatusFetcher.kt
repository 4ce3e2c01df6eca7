/*
 * Requests base/status with a revision query parameter and parses the JSON reply into a
 * LegalStatus for onSuccess. Parse errors and download failures go to onError. Only the latest
 * task is kept, so cancel stops that one.
 */
package com.ixtatia.ldsso.fetch

import android.net.Uri
import com.ixtatia.ldsso.data.LegalStatus
import org.json.JSONException

internal class LegalStatusFetcher {
    private var currentTask: DownloadTask? = null

    fun fetch(
        revision: Int,
        uri: Uri,
        connectTimeout: Int,
        readTimeout: Int,
        onSuccess: (LegalStatus) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val statusUri = uri.buildUpon().appendPath("status")
        // DEFAULT_REVISION is sent as "0", and revision 5 gives status?revision=5.
        statusUri.appendQueryParameter(
            "revision",
            if (revision == LegalStatus.DEFAULT_REVISION) "0" else revision.toString()
        )

        val fetcher = DownloadTask({ jsonString ->
            if (jsonString != null) {
                try {
                    onSuccess(LegalStatus(jsonString))
                } catch (e: JSONException) {
                    onError(e)
                }
            } else {
                onError(NullPointerException("jsonString is null"))
            }
        }, {
            onError(it)
        })

        currentTask = fetcher
        fetcher.executeOnExecutor(
            ThreadPoolAsyncTask.executor,
            DownloaderAsyncTaskConfig(statusUri.build(), connectTimeout, readTimeout)
        )
    }

    fun cancel() {
        currentTask?.cancel(true)
    }
}
