/*
 * Wraps another recording comparator and breaks its ties by id, larger first; equal results for
 * ids 3 and 7 put 7 first.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

class ThenByIdDescendingComparator(
    private val previous: Comparator<RecordingEntity>,
) : Comparator<RecordingEntity> {
    override fun compare(a: RecordingEntity, b: RecordingEntity): Int {
        val r = previous.compare(a, b)
        if (r != 0) return r
        return compareValues(b.id, a.id)
    }
}
