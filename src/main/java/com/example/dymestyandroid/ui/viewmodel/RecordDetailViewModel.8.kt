package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.summary.SummaryCompletionNotifier
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.streamRecordingSummaryAndCollect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.CancellationException

class RecordDetailViewModel(
    application: Application,
    private val api: Service,
) : AndroidViewModel(application) {

    @Volatile
    private var summaryKickInFlightOpId: String? = null

    /** Stop -> cancel full summary stream request without clearing trigger. */
    @Volatile
    private var summaryStreamCancelRequested: Boolean = false
    private val _uiState = MutableStateFlow(RecordDetailUiState())


    suspend fun kickSummaryOnceIfNeeded(
        operationId: String,
        source: String,
        preflightStatus: SummaryStatusOnce? = null,
    ): String? {
        // 仅允许手动触发的 summary，其他来源一律跳过
        if (source != "manual_summary") {
            Timber.tag("RecordDetailAiSummary")
                .d("%s", "kickSkipped reason=autoStartForbidden source=$source opId=$operationId")
            return null
        }
        val current = _uiState.value
        // Only one in-flight id is tracked; a repeat kick for the running id returns null, while a
        // different id would overwrite it.
        if (summaryKickInFlightOpId == operationId) {
            markSummaryCheckpoint(source, "kickSkipped reason=inFlight opId=$operationId")
            return null
        }
        // The status is loaded on IO only when the caller gave no preflight snapshot.
        val snapshot = preflightStatus ?: withContext(Dispatchers.IO) { loadStatusOnce(operationId) }
        val status = RecordingStatusHelper.normalizeStatus(snapshot?.status)
        // Set when an earlier attempt is redone; the stream then ignores the preflight status.
        var forceRekick = false
        val alreadyTriggered = hasLocalSummaryTriggered(operationId)
        if (alreadyTriggered) {
            when (status) {
                "done" -> {
                    val summaryText = snapshot?.summary?.trim().orEmpty()
                    if (summaryText.isNotBlank()) {
                        markSummaryCheckpoint(source, "alreadyAttempted -> reuse done opId=$operationId")
                        snapshot?.let { applyMindMapFromStatusOnce(it) }
                        return summaryText
                    }
                    markSummaryCheckpoint(source, "alreadyAttempted done empty -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }

                "pending" -> {
                    markSummaryCheckpoint(source, "alreadyAttempted -> poll pending opId=$operationId")
                    enterPendingSummaryUi(operationId)
                    try {
                        return pollPendingSummaryUntilDone(operationId)
                    } finally {
                        // The busy and load flags are cleared even if polling throws or is
                        // cancelled.
                        setState { clearAutoSummaryBusyFlags(clearAutoSummaryLoadState(it)) }
                    }
                }

                "failed" -> {
                    markSummaryCheckpoint(source, "alreadyAttempted failed -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }

                else -> {
                    markSummaryCheckpoint(source, "alreadyAttempted status=$status -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }
            }
            // Reached only after a blank done, failed or other status. Pending and done with text
            // have already returned.
            forceRekick = true
        }
        // A first-time done with non-blank text is reused without streaming. A blank done falls
        // through and streams.
        if (status == "done") {
            if (!forceRekick) {
                val summaryText = snapshot?.summary?.trim().orEmpty()
                if (summaryText.isNotBlank()) {
                    markSummaryTriggered(operationId)
                    snapshot?.let { applyMindMapFromStatusOnce(it) }
                    return summaryText
                }
            }
        } else if (status == "failed") {
            markSummaryCheckpoint(source, "kick retry after failed opId=$operationId")
            forceRekick = true
        }
        // Reset on every kick so a Stop from an earlier run cannot cancel this one.
        summaryStreamCancelRequested = false
        summaryKickInFlightOpId = operationId
        setState {
            it.copy(
                recordSummary = "",
                summaryError = null,
                isSummaryFailed = false,
                processingStage = ProcessingStage.Summarizing,
                isSummaryGenerating = true,
            )
        }
        // Marked before streaming starts, so a kick that arrives meanwhile sees this attempt as
        // already triggered.
        markSummaryTriggered(operationId)
        persistEmptyLocalSummary()
        markSummaryCheckpoint(
            source,
            "kickStart opId=$operationId textLen=${current.text.length} lang=${current.language}"
        )
        val trigger = DetailAnalytics.resolveSummaryTrigger(source)
        trackSummaryGenerateStart(trigger, current.summaryPipelineMode)
        val summary = try {
            streamRecordingSummaryAndCollect(
                api = api,
                text = current.text,
                language = current.language,
                summaryTemplateType = current.selectedTemplateId,
                operationId = operationId,
                summaryPipelineMode = current.summaryPipelineMode,
                clientLocaleOverride = appClientLocaleTag(appContext),
                shouldCancel = { summaryStreamCancelRequested },
                onDelta = { delta ->
                    setState { it.copy(recordSummary = it.recordSummary + delta) }
                },
                onStatusOnce = { applyMindMapFromStatusOnce(it) },
                forceRekick = forceRekick,
                preflightStatus = if (forceRekick) null else snapshot,
            ).summary
        } catch (e: CancellationException) {
            markSummaryCheckpoint(source, "kickFailed error=${e::class.java.simpleName}:${e.message}")
            throw e
        } catch (e: Exception) {
            markSummaryCheckpoint(source, "kickFailed error=${e::class.java.simpleName}:${e.message}")
            Timber.tag("RecordDetailAiSummary")
                .e(e, "%s", "kickSummary failed source=$source opId=$operationId error=${e.message}")
            null
        } finally {
            // Cleared in finally so a failed or cancelled stream never blocks a later kick for the
            // same id.
            summaryKickInFlightOpId = null
            setState { clearAutoSummaryBusyFlags(it) }
        }
        // Captured once here so the failure reason and the choice to keep the trigger mark see the
        // same value. A cancelled run keeps its mark, so the next kick for this id takes the
        // alreadyTriggered path.
        val cancelled = summaryStreamCancelRequested
        if (summary.isNullOrBlank()) {
            Timber.tag("RecordDetailAiSummary")
                .w("%s", "kickSummary empty source=$source opId=$operationId cancelled=$summaryStreamCancelRequested")
            if (!cancelled) {
                // Only an uncancelled empty result clears the mark, so a later kick starts fresh
                // instead of rekicking.
                clearSummaryTriggered(operationId)
            }
            trackSummaryGenerateResult(
                trigger = trigger,
                success = false,
                failReason = if (cancelled) "cancelled" else "empty_summary",
            )
            // This returns null after an exception, or a blank summary.
            return summary
        }
        markSummaryTriggered(operationId)
        Timber.tag("RecordDetailAiSummary")
            .d(
                "%s",
                "kickSummary done source=$source opId=$operationId len=${summary.length} preview=${summary.take(120).replace('\n', ' ')}"
            )
        SummaryCompletionNotifier.notifyRecordingSummaryCompleteIfNeeded(
            context = appContext,
            operationId = operationId,
            clientLocale = appClientLocaleTag(appContext),
        )
        trackSummaryGenerateResult(trigger = trigger, success = true)
        return summary
    }


}
