/*
 * Tracks one utterance at a time for a streaming transcription client and turns its callbacks into
 * a single awaitable result. The caller calls begin, then pushPcm repeatedly, then either
 * endAwaitFinal or cancel, with release for teardown. The listener callbacks and the public
 * methods share four fields: the pending deferred, the active utterance id, the local-cancel flag
 * and the max-hold timer job. Callbacks whose utterance id differs from the active one are
 * dropped. Only the first completion of the deferred takes effect.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Session facade over [RealtimeTranscribeClient]: wraps callback + cancellable Deferred lifecycle.
 */
class RealtimeTranscribeSession(
    private val scope: CoroutineScope,
    private val onPartialText: (utteranceId: String, text: String) -> Unit = { _, _ -> },
    private val onMaxHoldReached: () -> Unit = {},
) {
    private val client = RealtimeTranscribeClient(
        scope = scope,
        listener = object : RealtimeTranscribeClient.Listener {
            override fun onPartial(utteranceId: String, text: String) {
                // A null active id fails this check, so partials are dropped whenever no utterance
                // is active.
                if (utteranceId != activeUtteranceId) return
                this@RealtimeTranscribeSession.onPartialText(utteranceId, text)
            }

            override fun onFinal(utteranceId: String, text: String) {
                // When no utterance is active the final is not filtered here, but complete then
                // does nothing unless a deferred is still pending.
                if (activeUtteranceId != null && utteranceId != activeUtteranceId) {
                    Timber.tag(TAG).d("ignore late final utt=$utteranceId")
                    return
                }
                // If cancel ran while this final was in flight, the waiter gets CancelledException
                // instead of the transcript.
                if (localCancel) {
                    Timber.tag(TAG).d("ignore final after local cancel utt=$utteranceId")
                    complete(Result.failure(CancelledException()))
                    return
                }
                complete(Result.success(text))
            }

            override fun onCancelled(utteranceId: String) {
                if (activeUtteranceId != null && utteranceId != activeUtteranceId) return
                complete(Result.failure(CancelledException()))
            }

            override fun onError(utteranceId: String?, errorCode: String, message: String?) {
                // An error without an utterance id is treated as session-wide and always reaches
                // the pending deferred.
                if (utteranceId != null && activeUtteranceId != null && utteranceId != activeUtteranceId) return
                complete(
                    Result.failure(
                        TranscribeException(
                            errorCode = errorCode,
                            message = message ?: errorCode,
                        ),
                    ),
                )
            }
        },
    )

    // Set per utterance by begin and cleared once a result is consumed, so complete becomes a
    // no-op between utterances.
    private var resultDeferred: CompletableDeferred<Result<String>>? = null
    private var maxHoldJob: Job? = null
    private var activeUtteranceId: String? = null
    // Set only by cancel and reset by begin, so a cancel makes the later endAwaitFinal return
    // CancelledException without waiting.
    private var localCancel = false

    val transcribeClient: RealtimeTranscribeClient
        get() = client

    fun ensureConnected(uid: String) {
        client.ensureConnected(uid)
    }

    fun release() {
        maxHoldJob?.cancel()
        maxHoldJob = null
        complete(Result.failure(CancelledException()))
        client.disconnect()
        activeUtteranceId = null
        resultDeferred = null
    }

    /** Returns utterance id or null. */
    fun begin(utteranceId: String = RealtimeTranscribeClient.newUtteranceId()): String? {
        localCancel = false
        // The deferred exists before startUtterance so that a callback fired during the start call
        // still has somewhere to land.
        resultDeferred = CompletableDeferred()
        if (!client.startUtterance(utteranceId)) {
            resultDeferred = null
            RealtimeTranscribeWireLog.w("lifecycle hold_begin rejected utt=$utteranceId")
            return null
        }
        activeUtteranceId = utteranceId
        RealtimeTranscribeWireLog.d("lifecycle hold_begin utt=$utteranceId")
        maxHoldJob?.cancel()
        // After MAX_HOLD_MS the callback fires only if this same utterance is still active, so a
        // timer left from an earlier begin does nothing.
        maxHoldJob = scope.launch {
            delay(RealtimeTranscribeClient.MAX_HOLD_MS)
            if (activeUtteranceId == utteranceId) {
                onMaxHoldReached()
            }
        }
        return utteranceId
    }

    fun pushPcm(pcmLittleEndian: ByteArray, sampleCount: Int) {
        client.pushPcm(pcmLittleEndian, sampleCount)
    }

    suspend fun endAwaitFinal(): Result<String> {
        maxHoldJob?.cancel()
        maxHoldJob = null
        val utteranceId = activeUtteranceId
        RealtimeTranscribeWireLog.d("lifecycle hold_end utt=$utteranceId")
        try {
            // After cancel, resultDeferred is already null, so this early return avoids reporting
            // utterance_not_active.
            if (localCancel) {
                activeUtteranceId = null
                return Result.failure(CancelledException())
            }
            val deferred = resultDeferred
                ?: return Result.failure(TranscribeException("utterance_not_active", "No active utterance"))
            client.endUtterance()
            // A null from the 12_000 ms timeout becomes a finish_timeout failure rather than an
            // exception.
            val result = withTimeoutOrNull(FINISH_TIMEOUT_MS) {
                deferred.await()
            } ?: Result.failure(TranscribeException("finish_timeout", "Timed out waiting for final transcript"))
            result.fold(
                onSuccess = {
                    RealtimeTranscribeWireLog.d("lifecycle hold_result utt=$utteranceId ok len=${it.length}")
                },
                onFailure = {
                    RealtimeTranscribeWireLog.w("lifecycle hold_result utt=$utteranceId fail ${it::class.java.simpleName}: ${it.message}")
                },
            )
            return result.also {
                // The reference check keeps a deferred created by a begin call during the await
                // from being cleared.
                if (resultDeferred === deferred) {
                    resultDeferred = null
                    activeUtteranceId = null
                }
            }
        } finally {
            RealtimeTranscribeWireLog.d("lifecycle hold_close after end utt=$utteranceId")
            // Runs on every exit path, including the early returns, so each utterance ends with a
            // disconnect.
            client.disconnect()
        }
    }

    fun cancel() {
        val utteranceId = activeUtteranceId
        RealtimeTranscribeWireLog.d("lifecycle hold_cancel utt=$utteranceId")
        localCancel = true
        maxHoldJob?.cancel()
        maxHoldJob = null
        client.cancelUtterance()
        // The result is cancelled before resultDeferred is nulled, so a caller already awaiting
        // gets CancelledException instead of waiting for the timeout.
        complete(Result.failure(CancelledException()))
        activeUtteranceId = null
        resultDeferred = null
        RealtimeTranscribeWireLog.d("lifecycle hold_close after cancel utt=$utteranceId")
        client.disconnect()
    }

    private fun complete(result: Result<String>) {
        // A missing or already completed deferred is ignored, so the first of final, cancel or
        // error wins.
        val deferred = resultDeferred ?: return
        if (deferred.isCompleted) return
        deferred.complete(result)
    }

    class CancelledException : Exception("cancelled")

    class TranscribeException(
        val errorCode: String,
        message: String,
    ) : Exception(message)

    companion object {
        private const val TAG = "RealtimeTranscribeSession"
        private const val FINISH_TIMEOUT_MS = 12_000L

        /**
         * Cancellations always map to the fallback. Any other error shows its message if it is
         * non-blank, otherwise the fallback.
         */
        fun userMessage(error: Throwable, fallback: String): String = when (error) {
            is TranscribeException -> error.message?.takeIf { it.isNotBlank() } ?: fallback
            is CancelledException -> fallback
            else -> error.message?.takeIf { it.isNotBlank() } ?: fallback
        }
    }
}
