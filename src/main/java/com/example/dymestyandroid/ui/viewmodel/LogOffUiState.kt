/*
 * Holds the loading, error and success flags of one deactivation request.
 */
package com.example.dymestyandroid.ui.viewmodel

data class LogOffUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false
)
