package com.example.dymestyandroid.ui.state

import com.example.dymestyandroid.model.User

/**
 * 注册页 UI 状态
 */
data class RegisterUiState(
    val sending: Boolean = false,
    val countdown: Int = 0,
    val loading: Boolean = false,
    val toast: String? = null,
    val success: Boolean = false,
    val showEmailNotFoundDialog: Boolean = false,
    val registeredUser: User? = null,
    /** 注册成功后服务端是否已发放 7 天 Trial */
    val grantedRegistrationTrial7d: Boolean = false
)
