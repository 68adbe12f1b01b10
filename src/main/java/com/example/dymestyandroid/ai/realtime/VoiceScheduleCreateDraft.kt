/*
 * Holds one voice-requested calendar entry as it moves through VoiceScheduleCreateStatus, along
 * with its workflow, claim and idempotency values and, once created, the event id.
 */
package com.example.dymestyandroid.ai.realtime

import java.util.UUID

/**
 * Each instance gets a random draftId unless a caller passes one.
 */
data class VoiceScheduleCreateDraft(
    val draftId: String = UUID.randomUUID().toString(),
    val title: String,
    val startTime: String?,
    val endTime: String?,
    val location: String?,
    val notes: String?,
    val reminderEnabled: Boolean,
    val reminderMinutesBefore: Int? = null,
    val reminderTime: String? = null,
    val isAllDay: Boolean? = null,
    val status: VoiceScheduleCreateStatus = VoiceScheduleCreateStatus.PENDING,
    val workflowId: String? = null,
    val claimToken: String? = null,
    val idempotencyKey: String? = null,
    val createdEventId: Long? = null,
)
