/*
 * Bundles the loss settings, a list of integer and text options, and the current label.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.LossPrefs

data class LossUiState(
    val settings: LossPrefs.Settings = LossPrefs.Settings(),
    val options: List<Pair<Int, String>> = emptyList(),
    val currentLabel: String = "",
)
