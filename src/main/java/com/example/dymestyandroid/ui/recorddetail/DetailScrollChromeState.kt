/*
 * Tracks whether the detail screen's chrome is shown. It hides the chrome after enough scrolling
 * and shows it again either at once or after a delay. Scroll deltas, whether they come from the
 * nested scroll connection or from a caller, add up while the chrome is visible until the hide
 * threshold is reached. Any nonzero delta cancels a pending delayed show, and the end of a fling
 * schedules one.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class DetailScrollChromeState(
    internal val hideThresholdPx: Float,
    internal val showThresholdPx: Float,
    private val scope: CoroutineScope,
) {
    var chromeVisible by mutableStateOf(true)
        private set

    /**
     * Holds the absolute scroll distance since the chrome was last shown or hidden. For example,
     * deltas of -30 and 50 give 80, which hides the chrome when hideThresholdPx is 80.
     */
    private var accumulatedAbsDy = 0f
    private var showJob: Job? = null

    fun show() {
        showJob?.cancel()
        showJob = null
        accumulatedAbsDy = 0f
        chromeVisible = true
    }

    fun hide() {
        showJob?.cancel()
        showJob = null
        accumulatedAbsDy = 0f
        chromeVisible = false
    }

    fun scheduleShow(delayMs: Long = 2_000L) {
        // Cancelling first keeps at most one pending show, so repeated calls restart the delay.
        showJob?.cancel()
        showJob = scope.launch {
            delay(delayMs)
            showJob = null
            accumulatedAbsDy = 0f
            chromeVisible = true
        }
    }

    fun onScrollDelta(dy: Float) {
        if (dy == 0f) return
        showJob?.cancel()
        showJob = null
        if (chromeVisible) {
            accumulatedAbsDy += abs(dy)
            if (accumulatedAbsDy >= hideThresholdPx) {
                chromeVisible = false
                accumulatedAbsDy = 0f
            }
        }
    }

    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Only user-driven scrolls count, so fling motion neither hides the chrome nor cancels
            // a pending show.
            if (source == NestedScrollSource.UserInput) {
                onScrollDelta(consumed.y)
            }
            return Offset.Zero
        }

        override suspend fun onPostFling(
            consumed: Velocity,
            available: Velocity,
        ): Velocity {
            scheduleShow()
            return Velocity.Zero
        }
    }
}
