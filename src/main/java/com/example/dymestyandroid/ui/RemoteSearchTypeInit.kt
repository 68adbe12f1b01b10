/*
 * Resets the remote search type to "ALL" when its value matches no search-tab key, ignoring case.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

fun initRemoteSearchType(remoteSearchType: MutableState<String>) {
    val validTypes = recordingHistorySearchTabs().map { it.first }
    if (validTypes.none { value -> value.equals(remoteSearchType.value, ignoreCase = true) }) {
        remoteSearchType.value = "ALL"
    }
}
