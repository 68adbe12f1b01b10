/*
 * Holds one immutable snapshot of the AI correction screen: the run's phase and settings, its
 * progress, the pending and accepted candidates, warnings, errors and busy flags. As a data class,
 * changes are made with copy, which produces a new state each time.
 */
package com.example.dymestyandroid.ui.aicorrect

/**
 * Every default describes a fresh screen: Idle phase, mode "fast_v1", empty lists, null run data,
 * a zero count and all flags false.
 */
data class AiCorrectV2UiState(
    val phase: AiCorrectV2Phase = AiCorrectV2Phase.Idle,
    val correctionMode: String = "fast_v1",
    val instructions: String = "",
    val referenceMaterials: List<Pair<String, String>> = emptyList(),
    val runId: String? = null,
    val progress: Float? = null,
    val stage: String? = null,
    val modeHint: String? = null,
    val pendingCandidates: List<AiCorrectV2CandidateItem> = emptyList(),
    val acceptedItems: List<AiCorrectV2AcceptedItem> = emptyList(),
    val feedback: AiCorrectV2FeedbackView? = null,
    val warnings: List<String> = emptyList(),
    val stopReasons: List<String> = emptyList(),
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val featureDisabled: Boolean = false,
    val canRetry: Boolean = false,
    val canReanalyze: Boolean = false,
    val isBusy: Boolean = false,
    val busyCandidateId: String? = null,
    val appliedCount: Int = 0,
    val observation: AiCorrectV2ObservationState? = null,
    val customEditingCandidateId: String? = null,
    val bannerMessage: String? = null,
)
