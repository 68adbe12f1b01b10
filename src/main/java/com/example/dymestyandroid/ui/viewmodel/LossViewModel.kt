/*
 * Exposes the loss-alert settings to the UI as a StateFlow of LossUiState. Construction first
 * fills the fixed minute-to-label options and then starts collecting LossPrefs in viewModelScope.
 * Each observed or refreshed Settings goes through applySettings, which picks the display label
 * from those options. setEnabled and setMinutes only write to LossPrefs and never touch the state
 * themselves.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.LossPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class LossViewModel(context: Context) : ViewModel() {

    /**
     * Keeps the application context so the ViewModel does not hold on to the passed-in context.
     */
    private val appContext = context.applicationContext
    private val _uiState = MutableStateFlow(LossUiState())
    val uiState: StateFlow<LossUiState> = _uiState.asStateFlow()

    init {
        // Options must be set before settings arrive, or applySettings falls back to the raw
        // minutes label.
        loadOptions(context)
        observeLossSettings()
    }

    private fun loadOptions(context: Context) {
        val options = listOf(
            10 to context.getString(R.string.alert_10min),
            30 to context.getString(R.string.alert_30min),
            60 to context.getString(R.string.alert_60min),
            180 to context.getString(R.string.alert_3hours),
            360 to context.getString(R.string.alert_6hours),
            720 to context.getString(R.string.alert_12hours)
        )
        _uiState.value = _uiState.value.copy(options = options)
    }

    private fun observeLossSettings() {
        viewModelScope.launch {
            LossPrefs.observe(appContext).collectLatest { settings ->
                applySettings(settings)
            }
        }
    }

    internal fun applySettings(settings: LossPrefs.Settings) {
        // For example, 180 minutes maps to the alert_3hours string, while 45 matches no option and
        // shows "45min".
        val label = _uiState.value.options
            .find { it.first == settings.minutes }
            ?.second
            ?: "${settings.minutes}min"
        _uiState.value = _uiState.value.copy(
            settings = settings,
            currentLabel = label
        )
    }

    /**
     * This is a one-shot read that updates the state through the same path as the observer.
     */
    fun refreshSettings() {
        viewModelScope.launch {
            val settings = LossPrefs.readSettings(appContext)
            applySettings(settings)
        }
    }

    fun setEnabled(enabled: Boolean) {
        viewModelScope.launch {
            LossPrefs.setEnabled(appContext, enabled)
        }
    }

    fun setMinutes(minutes: Int) {
        viewModelScope.launch {
            LossPrefs.setMinutes(appContext, minutes)
        }
    }
}
