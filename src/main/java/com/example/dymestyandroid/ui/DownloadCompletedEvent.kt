/*
 * Signals a finished download by content kind and id, with an optional file path that defaults to
 * null.
 */
package com.example.dymestyandroid.ui

data class DownloadCompletedEvent(
    val kind: DownloadContentKind,
    val id: Long,
    val filePath: String? = null
)
