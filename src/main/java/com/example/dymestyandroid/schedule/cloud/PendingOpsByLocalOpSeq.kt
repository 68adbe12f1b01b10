/*
 * Orders pending schedule ops by ascending localOpSeq, so seq 3 sorts before seq 7.
 */
package com.example.dymestyandroid.schedule.cloud

import kotlin.comparisons.compareValues

class PendingOpsByLocalOpSeq<T> : Comparator<ScheduleCloudSync.PendingScheduleOp> {
    override fun compare(
        a: ScheduleCloudSync.PendingScheduleOp,
        b: ScheduleCloudSync.PendingScheduleOp,
    ) = compareValues(a.localOpSeq, b.localOpSeq)
}
