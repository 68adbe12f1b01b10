/*
 * Holds a list of pick items plus paging fields, defaulting to no more pages, page zero and zero
 * total.
 */
package com.example.dymestyandroid.ui.components.assistant

data class VoiceResourceFilesPage(
    val items: List<VoiceResourcePickItem>,
    val hasMore: Boolean = false,
    val lastLoadedPage: Int = 0,
    val remoteTotal: Long = 0L,
)
