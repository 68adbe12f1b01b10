/*
 * Turns one-off effects from the folder recordings view model into UI actions: opening a
 * recording's detail screen, opening the download list, or raising the weak-network alert flag.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsEffect
import kotlinx.coroutines.flow.FlowCollector

/** 副作用收集。 */
internal class FolderRecordingsEffectCollector(
    private val ctx: Context,
    private val navController: NavHostController,
    private val showWeakNetworkAlert: MutableState<Boolean>,
) : FlowCollector<FolderRecordingsEffect> {
    override suspend fun emit(value: FolderRecordingsEffect) {
        when (value) {
            is FolderRecordingsEffect.OpenRecordDetail -> guardedNavigateToRecordDetail(ctx, navController, value.recordId)
            // The route's query argument opens the download list on its record tab.
            FolderRecordingsEffect.OpenDownloadList -> navController.navigate("downloadList?tab=record")
            // Only sets the flag to true; nothing here resets it.
            FolderRecordingsEffect.ShowWeakNetworkAlert -> showWeakNetworkAlert.value = true
        }
    }
}
