/*
 * Turns index and in-progress updates into chrome changes: index moves during a scroll feed the
 * hide logic, and the end of a scroll schedules the chrome to return.
 */
package com.example.dymestyandroid.ui.recorddetail

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class AttachScrollStateCollector(
    private val lastValue: Ref.IntRef,
    private val scrollChromeState: DetailScrollChromeState,
    private val wasInProgress: Ref.BooleanRef,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (index, inProgress) = value
        // Takes the previous index minus the new one, so a move from 5 to 3 gives 2.
        val dy = (lastValue.element - index).toFloat()
        lastValue.element = index
        if (inProgress && dy != 0f) {
            scrollChromeState.onScrollDelta(dy)
        } else if (wasInProgress.element && !inProgress) {
            scrollChromeState.scheduleShow()
        }
        wasInProgress.element = inProgress
    }
}
