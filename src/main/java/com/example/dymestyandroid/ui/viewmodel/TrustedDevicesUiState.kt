/*
 * Immutable screen state holding the loading flag, error text and device list.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.LoginDevice

data class TrustedDevicesUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val devices: List<LoginDevice> = emptyList()
)
