/*
 * Immutable login screen state; the defaults describe an idle screen with no user or message.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.model.User

data class LoginUiState(
    val loading: Boolean = false,
    val success: Boolean = false,
    val toast: String? = null,
    val user: User? = null,
    val grantedRegistrationTrial7d: Boolean = false,
)
