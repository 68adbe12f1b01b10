package com.example.dymestyandroid.locale

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единый источник текущего языка приложения для Compose UI (в том числе внутри Popup).
 */
object AppLocaleController {
    private val _currentLanguage = MutableStateFlow<LocaleManager.AppLanguage?>(null)
    val currentLanguage: StateFlow<LocaleManager.AppLanguage?> = _currentLanguage.asStateFlow()

    fun init(context: Context) {
        // Only the first call reads preferences. Later calls keep the value stored by setLanguage,
        // so running init again cannot reset a language chosen since.
        if (_currentLanguage.value == null) {
            _currentLanguage.value = LocaleManager.getCurrentLanguage(context)
        }
    }

    /** Обновляет текущий язык для немедленной перерисовки Compose. */
    fun setLanguage(lang: LocaleManager.AppLanguage) {
        if (_currentLanguage.value != lang) {
            _currentLanguage.value = lang
        }
    }
}
