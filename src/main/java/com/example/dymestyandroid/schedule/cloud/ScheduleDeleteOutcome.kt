package com.example.dymestyandroid.schedule.cloud

/**
 * Outcome of a schedule delete: local rows removed vs whether the cloud delete was flushed.
 */
data class ScheduleDeleteOutcome(
    val deletedLocalRows: Int,
    val cloudFlushSucceeded: Boolean,
    val requestedIds: List<Long>,
    val cloudRejectedMessages: List<String> = emptyList()
) {
  /**
   * True when at least one local row was deleted, regardless of cloudFlushSucceeded.
   */
  val localRemoved: Boolean
    get() = deletedLocalRows > 0
}
