package com.example.dymestyandroid.ui.state

/**
 * 登录页 UI 状态
 */
data class LoginUiState(
    val loading: Boolean = false,
    val toast: String? = null,
    val success: Boolean = false
)
