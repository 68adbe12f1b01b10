/*
 * Bundles one content search result: its hits, an optional error message and a success flag.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.UserContentSearchHitItemResp

data class HistoryContentSearchOutcome(
    val hits: List<UserContentSearchHitItemResp>,
    val errorMessage: String?,
    val succeeded: Boolean,
)
