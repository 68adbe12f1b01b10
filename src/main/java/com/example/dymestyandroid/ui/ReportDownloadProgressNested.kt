/*
 * Reports progress; a zero or negative totalSize makes readSum the total.
 */
package com.example.dymestyandroid.ui

private fun reportDownloadProgressNested(
    onProgress: (downloaded: Long, total: Long?) -> Unit,
    readSum: Long,
    totalSize: Long
) {
    onProgress(readSum, if (totalSize > 0) totalSize else readSum)
}
