/*
 * Immutable snapshot of the nickname-change screen, defaulting to idle and empty.
 */
package com.example.dymestyandroid.ui.viewmodel

data class ChangeNicknameUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val nickname: String = ""
)
