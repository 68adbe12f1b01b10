package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.locale.LocaleManager

/**
 * 语言设置 UI 状态
 */
data class LanguageSettingsUiState(
    val currentLanguage: LocaleManager.AppLanguage = LocaleManager.AppLanguage.EN,
    val languages: List<LocaleManager.AppLanguage> = listOf(
        LocaleManager.AppLanguage.EN,
        LocaleManager.AppLanguage.ES,
        LocaleManager.AppLanguage.DE,
        LocaleManager.AppLanguage.IT,
        LocaleManager.AppLanguage.FR,
        LocaleManager.AppLanguage.PT,
        LocaleManager.AppLanguage.JA
    )
)
