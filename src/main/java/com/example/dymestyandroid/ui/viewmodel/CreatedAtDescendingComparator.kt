/*
 * Orders recordings by createdAt with larger values first, because compareValues receives its
 * arguments swapped.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

class CreatedAtDescendingComparator : Comparator<RecordingEntity> {
    override fun compare(a: RecordingEntity, b: RecordingEntity): Int =
        compareValues(b.createdAt, a.createdAt)
}
