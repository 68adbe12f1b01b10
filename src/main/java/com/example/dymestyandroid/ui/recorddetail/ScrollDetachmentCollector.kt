/*
 * Collects a Boolean flow and reports the content as detached by the user when true arrives while
 * no automatic scroll is running. It only ever reports true and never reports false.
 */
package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.FlowCollector

private class ScrollDetachmentCollector(
    private val sortedSegments: List<Segment>,
    private val isEditing: Boolean,
    private val autoScrollingRef: AtomicBoolean,
    private val onIsContentScrollDetachedByUserChange: (Boolean) -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With no segments, or while editing, every emission is ignored, so editing never detaches
        // following.
        if (sortedSegments.isEmpty() || isEditing) return
        // 自動スクロール中でなければ、ユーザーによるスクロールとして追従を解除する。
        if (value && !autoScrollingRef.get()) onIsContentScrollDetachedByUserChange(true)
    }
}
