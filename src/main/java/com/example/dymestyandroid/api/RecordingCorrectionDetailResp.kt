/*
 * Holds the details of one correction analysis run for a recording: identifiers, status and stage,
 * revision markers, counts of findings and candidates, warnings, tool failures, coverage and error
 * details. Every property has a default, so an instance can be built from any subset of values,
 * and only runId, status, taskVersion and resultRevision are non-null.
 */
package com.example.dymestyandroid.api

/**
 * Absent values fall back to their defaults: runId and status read as empty strings, taskVersion
 * as 1 and resultRevision as 0. A runId or status that was left out therefore looks the same as
 * one given as an empty string.
 */
data class RecordingCorrectionDetailResp(
    val runId: String = "",
    val recordId: String? = null,
    val correctionMode: String? = null,
    /** 該次分析狀態。 */
    val status: String = "",
    val taskVersion: Int = 1,
    val resultRevision: Int = 0,
    val inputRevision: String? = null,
    val expectedVisibleRevision: String? = null,
    val analysisRevision: String? = null,
    val attempt: Int? = null,
    val policyVersion: String? = null,
    /** 目前執行階段。 */
    val stage: String? = null,
    val progress: Double? = null,
    val pendingCount: Int? = null,
    val findingCount: Int? = null,
    val resolvedCount: Int? = null,
    /** 仍未解決的 finding 數。 */
    val unresolvedFindingCount: Int? = null,
    val candidateCount: Int? = null,
    val rejectedFindingCount: Int? = null,
    val detectionCandidateCount: Int? = null,
    val unresolvedDetectionCandidateCount: Int? = null,
    val resolutionStatus: String? = null,
    val warnings: List<String>? = null,
    val stopReasons: List<String>? = null,
    val toolFailureCount: Int? = null,
    val toolFailureCodes: List<String>? = null,
    val coverage: RecordingCorrectionCoverage? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val engine: String? = null,
    val analysisProtocol: String? = null,
    val proposalProtocol: String? = null,
)
