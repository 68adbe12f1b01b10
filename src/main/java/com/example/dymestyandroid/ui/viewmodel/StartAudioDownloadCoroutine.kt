/*
 * Suspends until the effects flow accepts a ShowToast effect carrying the no-network download tip.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import kotlinx.coroutines.CoroutineScope

internal class StartAudioDownloadCoroutine(private val model: RecordDetailViewModel) {

    suspend operator fun invoke(scope: CoroutineScope) {
        model._effects
            .emit(RecordDetailEffect.ShowToast(R.string.download_no_network_tip))
    }
}
