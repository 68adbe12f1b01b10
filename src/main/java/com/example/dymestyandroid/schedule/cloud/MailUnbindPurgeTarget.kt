/*
 * Pairs an event id with an optional delete op and client sync ids.
 */
package com.example.dymestyandroid.schedule.cloud

import com.example.dymestyandroid.api.UserSchedulePushOp

internal data class MailUnbindPurgeTarget(
    val eventId: Long,
    val deleteOp: UserSchedulePushOp?,
    val clientSyncIds: List<String>
)
