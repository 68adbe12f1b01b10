package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.personal.PersonalConfigHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 语言设置 ViewModel
 */
class LanguageSettingsViewModel(
    private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(LanguageSettingsUiState())
    val uiState: StateFlow<LanguageSettingsUiState> = _uiState.asStateFlow()

    init {
        loadCurrentLanguage()
    }

    /**
     * Called from init so the state shows the stored language rather than the EN default.
     */
    private fun loadCurrentLanguage() {
        val language = LocaleManager.getCurrentLanguage(context)
        _uiState.value = _uiState.value.copy(currentLanguage = language)
    }

    /**
     * The locale and UI state change at once, but the personal-config save runs later in
     * viewModelScope and may be cancelled if the ViewModel is cleared.
     */
    fun setLanguage(language: LocaleManager.AppLanguage) {
        LocaleManager.setCurrentLanguage(context, language)
        _uiState.value = _uiState.value.copy(currentLanguage = language)
        // 保存默认语言到个人配置
        viewModelScope.launch {
            PersonalConfigHelper.saveAppDefaultLanguage(context, language)
        }
    }

    /**
     * Marks the tapped language as selected before the locale change recreates the screen.
     */
    fun previewLanguageSelection(language: LocaleManager.AppLanguage) {
        _uiState.value = _uiState.value.copy(currentLanguage = language)
    }

    /**
     * Saves the chosen language as the account's default language (personal config) in the
     * background; the locale itself is switched by the caller.
     */
    fun scheduleServerLanguageSync(language: LocaleManager.AppLanguage) {
        viewModelScope.launch {
            PersonalConfigHelper.saveAppDefaultLanguage(context, language)
        }
    }
}
