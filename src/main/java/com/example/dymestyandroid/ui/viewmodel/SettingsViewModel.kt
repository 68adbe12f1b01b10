/*
 * Holds the settings screen state in one StateFlow, and every change replaces it with a copy of
 * the current value. Construction reads the current language and whether the assistant alias
 * component is enabled. The update check runs in viewModelScope and only opens its dialog when the
 * result reports an update. Firmware details are passed in from outside. Each dismiss call clears
 * only its dialog flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.update.AppUpdateChecker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Settings & Utilities ViewModel. Holds the assistant alias state, the current
 * language and the app/firmware update dialog state.
 */
class SettingsViewModel(
    private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    private val packageManager: PackageManager = context.packageManager
    private val assistantAliasName =
        "com.example.dymestyandroid.assistant.AssistFallbackActivityAlias"

    init {
        loadInitialState()
    }

    private fun loadInitialState() {
        val language = LocaleManager.getCurrentLanguage(context)
        // Only the explicit ENABLED state counts, so a component left at
        // COMPONENT_ENABLED_STATE_DEFAULT reads as false here, even if its manifest enables it.
        val aliasEnabled = packageManager.getComponentEnabledSetting(
            ComponentName(context, assistantAliasName)
        ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        _uiState.value = _uiState.value.copy(
            isAliasEnabled = aliasEnabled,
            currentLanguage = language
        )
    }

    /**
     * Checks for an app update and shows the update dialog when one is available.
     */
    fun checkAppUpdate(currentVersion: String, channel: String = "google_play") {
        viewModelScope.launch {
            try {
                val result = AppUpdateChecker.needUpdateBlocking(
                    context = context,
                    currentVersion = currentVersion,
                    channel = channel
                )
                // A null result or needUpdate false leaves the state untouched, so a dialog that
                // is already showing is not closed by a later check.
                if (result != null && result.needUpdate) {
                    _uiState.value = _uiState.value.copy(
                        showUpdateDialog = true,
                        latestVersion = result.latestVersion,
                        latestText = result.text,
                        latestUrl = result.url
                    )
                }
            } catch (e: Exception) {
                // Failures are only logged, and the UI state keeps its previous value.
                Timber.tag("SettingsViewModel").e(e, "%s", "❌ checkAppUpdate failed")
            }
        }
    }

    fun dismissUpdateDialog() {
        // The version, text and URL stay in the state until a later successful check overwrites
        // them.
        _uiState.value = _uiState.value.copy(showUpdateDialog = false)
    }

    /** Open the firmware-update dialog with the supplied payload. */
    fun setFirmwareInfo(version: String, notes: String, url: String) {
        _uiState.value = _uiState.value.copy(
            showFirmwareDialog = true,
            firmwareVersion = version,
            firmwareNotes = notes,
            firmwareUrl = url
        )
    }

    fun dismissFirmwareDialog() {
        _uiState.value = _uiState.value.copy(showFirmwareDialog = false)
    }

}
