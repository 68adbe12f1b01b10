/*
 * Holds a single app-wide error message in a StateFlow; showError replaces any current message,
 * dismissError clears it to null, and collectors see only the latest value.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppGlobalDialogBus {
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun showError(message: String) {
        _errorMessage.value = message
    }

    fun dismissError() {
        _errorMessage.value = null
    }
}
