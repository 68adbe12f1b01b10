package com.example.dymestyandroid.ai.realtime

import java.util.UUID

/**
 * Leaving out draftId gives a new random id each time, while copy() keeps it. resolvedScope
 * defaults to OCCURRENCE whatever serverScope holds.
 */
data class ScheduleMutationDraft(
    val draftId: String = UUID.randomUUID().toString(),
    val action: ScheduleMutationAction,
    val idempotencyKey: String,
    val workflowId: String?,
    val claimToken: String?,
    val serverScope: ScheduleMutationScope,
    val resolvedScope: ScheduleMutationScope = ScheduleMutationScope.OCCURRENCE,
    val items: List<ScheduleMutationItem>,
    val selectedItemKeys: Set<String> = emptySet(),
    val status: ScheduleMutationStatus,
    val errorMessageRes: Int? = null,
)
