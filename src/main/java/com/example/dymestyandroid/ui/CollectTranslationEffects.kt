/*
 * Suspends while collecting the view model's effects flow, handing each effect to
 * ShowSnackbarCollector, until the calling coroutine is cancelled.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

internal suspend fun collectTranslationEffects(
    vm: TranslationFolderRecordingsViewModel,
    snackbar: SnackbarHostState,
) {
    vm.effects.collect(ShowSnackbarCollector(snackbar))
}
