/*
 * Builds the tap handler for a recording row: in selection mode it replaces the selected set with
 * toggle applied to the row's id, and otherwise it opens the recording's history screen.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

internal fun recordingRowClickAction(
    rec: TranslationHistoryItemDto,
    vm: TranslationFolderRecordingsViewModel,
    ctx: Context,
    navController: NavHostController,
    durTextForNav: String,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
): () -> Unit = {
    when {
        selectionMode.value -> selected.value = selected.value.toggle(rec.id)
        // Navigation only happens when the view model's network check returns true; when it
        // returns false, the tap does nothing.
        vm.ensureNetworkForOpenHistory() -> {
            guardedNavigateToRecordHistory(ctx, navController, rec.id, durTextForNav)
        }
        else -> Unit
    }
}
