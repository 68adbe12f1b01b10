/*
 * Updates the pin-to-bottom flag. Pinning is forced on whenever the top inset changed, cleared
 * when only pinning is enabled, and left untouched when neither holds.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PinScrollToBottomOnTopInsetCollector(
    private val shouldPinBottom: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (topInsetChanged, pinEnabled) = value
        val shouldPin: Boolean = when {
            topInsetChanged -> true
            pinEnabled -> false
            else -> return
        }
        shouldPinBottom.value = shouldPin
    }
}
