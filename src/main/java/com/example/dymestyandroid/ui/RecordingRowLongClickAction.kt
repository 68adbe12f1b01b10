/*
 * Builds a row long-press handler that turns selection mode on and adds the row's id to the
 * selected set; adding an id already in the set changes nothing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.api.TranslationHistoryItemDto

import kotlin.collections.plus

internal fun recordingRowLongClickAction(
    rec: TranslationHistoryItemDto,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) = {
    if (!selectionMode.value) {
        selectionMode.value = true
    }
    selected.value = selected.value + rec.id
}
