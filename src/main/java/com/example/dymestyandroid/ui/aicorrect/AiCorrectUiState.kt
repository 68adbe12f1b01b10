/*
 * Immutable UI state for the correction flow; the defaults describe an idle screen with no items,
 * nothing applied and no error.
 */
package com.example.dymestyandroid.ui.aicorrect

data class AiCorrectUiState(
    val phase: AiCorrectPhase = AiCorrectPhase.Idle,
    val titleOverride: String? = null,
    val bodyMessage: String? = null,
    val errorCode: Int? = null,
    val items: List<AiCorrectListItem> = emptyList(),
    val appliedCount: Int = 0,
    val isApplying: Boolean = false,
    val featureDisabled: Boolean = false,
    val runId: String? = null,
)
