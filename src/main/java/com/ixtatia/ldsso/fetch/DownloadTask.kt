/*
 * Downloads the body of one URI as text with an HTTP GET, applying the config's connect and read
 * timeouts. It is the worker that all fetchers run on the shared executor, and its result reaches
 * the caller's onSuccess or onError.
 */
package com.ixtatia.ldsso.fetch

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadTask(
    onSuccess: (String?) -> Unit,
    onError: (Exception) -> Unit
) : ThreadPoolAsyncTask<DownloaderAsyncTaskConfig, Any, String>(onSuccess, onError) {

    override fun computeResult(vararg p: DownloaderAsyncTaskConfig): String {
        return downloadString(*p)
    }

    protected fun downloadString(vararg downloaderAsyncTaskConfigs: DownloaderAsyncTaskConfig): String {
        // Only the first config is used. An empty array throws here, and runInBackground turns
        // that into an onError call.
        val downloaderAsyncTaskConfig = downloaderAsyncTaskConfigs[0]
        var connection: HttpURLConnection? = null
        try {
            val url = URL(downloaderAsyncTaskConfig.uri.toString())
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = downloaderAsyncTaskConfig.connectTimeout
            connection.readTimeout = downloaderAsyncTaskConfig.readTimeout
            connection.connect()
            // Any status other than 200 becomes an IOException, so redirects and other 2xx codes
            // also end in onError.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val errorBR = BufferedReader(InputStreamReader(connection.errorStream))
                var line: String? = errorBR.readLine()
                while (line != null) {
                    line = errorBR.readLine()
                }
                throw IOException("Received unexpected response with code (" + connection.responseCode + ") and content: " + connection.errorStream.toString())
            }
            val br = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String? = br.readLine()
            val sb = StringBuilder()
            // readLine strips line terminators, so a newline is appended after each line. For
            // example, "a\nb" becomes "a\nb\n".
            while (line != null) {
                sb.append(line).append('\n')
                line = br.readLine()
            }
            return sb.toString()
        } finally {
            // Runs on success and on any thrown exception, so the connection is released either
            // way.
            connection?.disconnect()
        }
    }
}
