/*
 * Builds a click handler that stores the given row pair as the picked value.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal fun pickRowAction(
    row: Pair<String, Long>,
    picked: MutableState<Pair<String, Long>?>,
) = {
    picked.value = row
    Unit
}
