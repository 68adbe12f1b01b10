/*
 * Orders recordings newest first by comparing createdAt in reverse.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.data.recordings.RecordingEntity

private class RecordingsByCreatedAtDescending : Comparator<RecordingEntity> {
    override fun compare(a: RecordingEntity, b: RecordingEntity): Int =
        compareValues(b.createdAt, a.createdAt)
}
