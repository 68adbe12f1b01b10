/*
 * Immutable screen state for a guide detail: loaded content, first-load and refresh flags, an
 * offline flag and an error message.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.support.UserGuideDetailUi

data class UserGuideDetailUiState(
    val detail: UserGuideDetailUi? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val needNetworkFirst: Boolean = false,
    val error: String? = null
)
