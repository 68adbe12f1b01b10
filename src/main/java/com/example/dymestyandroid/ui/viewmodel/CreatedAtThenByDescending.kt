/*
 * Comparator that applies the wrapped comparator first and only breaks its ties by createdAt,
 * newest first.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

import java.util.Comparator

/** 在其后按 [RecordingEntity.createdAt] 降序。 */
    private class CreatedAtThenByDescending(
        private val thisThenByDescending: Comparator<RecordingEntity>,
    ) : Comparator<RecordingEntity> {
        override fun compare(a: RecordingEntity, b: RecordingEntity): Int {
            val first = thisThenByDescending.compare(a, b)
            if (first != 0) return first
            // Arguments are swapped so the larger createdAt sorts earlier, e.g. 200 before 100.
            return compareValues(b.createdAt, a.createdAt)
        }
    }
