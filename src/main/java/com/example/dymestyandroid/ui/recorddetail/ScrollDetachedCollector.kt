package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.FlowCollector

class ScrollDetachedCollector<T>(
    private val sortedSegments: List<Segment>,
    private val isEditing: Boolean,
    private val autoScrollingRef: AtomicBoolean,
    private val onIsContentScrollDetachedByUserChange: (Boolean) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // No segments or editing in progress means no change.
        if (sortedSegments.isNotEmpty() && !isEditing) {
            // A scroll that is not driven by auto-scroll comes from the user and detaches the view
            if (value && !autoScrollingRef.get()) {
                // This collector only ever reports true; it never clears the detached flag.
                onIsContentScrollDetachedByUserChange(true)
            }
        }
    }
}
