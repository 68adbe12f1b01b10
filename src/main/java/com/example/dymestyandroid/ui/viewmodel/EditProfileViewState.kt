/*
 * Immutable edit-profile screen state: profile data plus flags for gating and saving, and chosen
 * scenario type ids.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ProfileUi

data class EditProfileViewState(
    val ui: ProfileUi = ProfileUi(),
    val profileGateActive: Boolean = false,
    val profileSaving: Boolean = false,
    val selectedScenarioTypes: List<Int> = emptyList(),
    val useNotice: Boolean = true
)
