/*
 * Orders pending schedule ops by localOpSeq, largest first, because the arguments are swapped: seq
 * 7 sorts before seq 3.
 */
package com.example.dymestyandroid.schedule.cloud

import kotlin.comparisons.compareValues

class CompactDuplicatePendingDeletesSortedByDescending<T> : Comparator<ScheduleCloudSync.PendingScheduleOp> {
    override fun compare(
        a: ScheduleCloudSync.PendingScheduleOp,
        b: ScheduleCloudSync.PendingScheduleOp,
    ) = compareValues(b.localOpSeq, a.localOpSeq)
}
