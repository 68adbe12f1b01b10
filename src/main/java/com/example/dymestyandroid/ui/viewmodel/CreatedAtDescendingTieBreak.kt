/*
 * Wraps another recording comparator and, only when it reports a tie, orders newer createdAt
 * first; e.g. createdAt 200 sorts before 100.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlin.comparisons.compareValues

internal class CreatedAtDescendingTieBreak(private val previous: Comparator<RecordingEntity>) :
  Comparator<RecordingEntity> {
  override fun compare(a: RecordingEntity, b: RecordingEntity): Int {
    val prev = previous.compare(a, b)
    if (prev != 0) return prev
    return compareValues(b.createdAt, a.createdAt)
  }
}
