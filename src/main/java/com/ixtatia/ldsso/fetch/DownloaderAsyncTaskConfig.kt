package com.ixtatia.ldsso.fetch

import android.net.Uri

/**
 * What one [DownloadTask] fetches, and its connect and read timeouts in milliseconds.
 */
internal class DownloaderAsyncTaskConfig(val uri: Uri, val connectTimeout: Int, val readTimeout: Int)
