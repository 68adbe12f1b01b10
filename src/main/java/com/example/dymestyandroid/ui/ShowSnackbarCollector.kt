/*
 * A flow collector that forwards the message of each ShowSnackbar effect to the snackbar host.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsEffect
import kotlinx.coroutines.flow.FlowCollector

internal class ShowSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<TranslationFolderRecordingsEffect> {
    override suspend fun emit(value: TranslationFolderRecordingsEffect) {
        // Every other effect type is dropped here without any handling or buffering.
        if (value is TranslationFolderRecordingsEffect.ShowSnackbar) snackbar.show(value.message)
    }
}
