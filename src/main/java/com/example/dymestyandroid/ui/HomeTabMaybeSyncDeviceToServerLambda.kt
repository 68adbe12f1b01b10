package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Coroutine body that flags the VIP bind gift for display.
internal class HomeTabMaybeSyncDeviceToServerLambda(
    private val showVipBindGift: MutableState<Boolean>,
) {
    @Suppress("unused")
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only sets the flag; whatever observes this state decides when the gift appears.
        showVipBindGift.value = true
    }
}
