/*
 * Sends the weak-network alert effect once through the RecordDetailViewModel effect flow.
 */
package com.example.dymestyandroid.ui.viewmodel

/** Emits the weak-network alert effect. */
internal class WeakNetworkAlert(private val model: RecordDetailViewModel) {
    suspend operator fun invoke() {
        model._effects.emit(RecordDetailEffect.ShowWeakNetworkAlert)
    }
}
