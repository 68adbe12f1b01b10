/*
 * Profile screen state, starting not loading, error-free, with a blank ProfileData.
 */
package com.example.dymestyandroid.ui.viewmodel

data class ProfileUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val profile: ProfileData = ProfileData()
)
