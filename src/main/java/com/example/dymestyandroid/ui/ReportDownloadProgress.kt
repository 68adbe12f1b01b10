/*
 * Reports download progress, using readSum as total when totalSize is not positive.
 */
package com.example.dymestyandroid.ui

private fun reportDownloadProgress(
    onProgress: (downloaded: Long, total: Long?) -> Unit,
    readSum: Long,
    totalSize: Long
) {
    onProgress(readSum, if (totalSize > 0) totalSize else readSum)
}
