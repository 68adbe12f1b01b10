/*
 * Sets the pin-to-bottom flag from top-inset and pin-enabled updates. A top-inset change turns
 * pinning on, otherwise an enabled pin turns it off; with neither set, the flag is left unchanged.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PinLazyListToBottomOnTopInsetCollector(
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
