/*
 * Reports the destination file's current length as both downloaded and total.
 */
package com.example.dymestyandroid.ui

import java.io.File

private fun reportFileLength(
    onProgress: (downloaded: Long, total: Long?) -> Unit,
    dest: File
) {
    onProgress(dest.length(), dest.length())
}
