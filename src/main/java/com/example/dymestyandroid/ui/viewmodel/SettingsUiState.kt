package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.locale.LocaleManager

/**
 * Settings & Utilities screen UI state, including the app-update and
 * firmware-update dialog payloads.
 */
data class SettingsUiState(
    val notificationEnabled: Boolean = true,
    val isAliasEnabled: Boolean = false,
    val currentLanguage: LocaleManager.AppLanguage = LocaleManager.AppLanguage.EN,
    val showUpdateDialog: Boolean = false,
    val showFirmwareDialog: Boolean = false,
    // App update payload.
    val latestVersion: String? = null,
    val latestText: String? = null,
    val latestUrl: String? = null,
    val firmwareVersion: String = "",
    val firmwareNotes: String = "",
    val firmwareUrl: String = ""
)
