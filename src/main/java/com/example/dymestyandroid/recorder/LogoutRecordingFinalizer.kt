/*
 * Stops an active BLE-bridge recording before logout and suspends until its save chain reports
 * completion, or until a two-minute cap passes. stopBridgeRecordingAndAwaitSave checks the
 * ticker's flags, freezes the overlay timer, then awaits awaitStopFinalizeAndIngest under a
 * timeout. That method registers a receiver for three broadcast actions, sends the stop command by
 * two routes, and resumes once a finalize result and any required ingest confirmation have
 * arrived. forceAbortBridgeMergeAndClear is a separate escape path that asks RecordingService to
 * abort the merge.
 */
package com.example.dymestyandroid.recorder

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.rennorio.blebridge.bridge.BleCmdRelay
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * 切换/退出登录前：若 BLE 桥常驻录音进行中，先 STOP_RECORD（带 ACK）并等待整条链路完成：
 * finalize_ok / finalize_split_ingest / finalize_empty；若 finalize_ok 前已收到 RECORD_COMPLETE，还需等到 RECORD_INGESTED。
 *
 * **超时：** 整段最多 [OVERALL_TIMEOUT_MS]；强制结束由 [forceAbortBridgeMergeAndClear] 请求 Service 完成。
 */
@Suppress("TooManyFunctions")
object LogoutRecordingFinalizer {
    private const val TAG = "LogoutRecordingFinalizer"

    /**
     * Cap on the whole wait, two minutes; when it expires the stop method only logs and returns,
     * so logout goes ahead unsaved.
     */
    private const val OVERALL_TIMEOUT_MS = 120_000L

    /**
     * Extra pause after a split-ingest result, applied after the receiver is already gone.
     */
    private const val SPLIT_INGEST_GRACE_MS = 1_500L

    private const val STOP_REASON = "logout_clear_session"

    /**
     * Which finalize outcome was seen; only OkNeedsIngest makes the wait continue for a further
     * broadcast.
     */
    private enum class FinalizeKind {
        Empty,
        OkNoIngest,
        OkNeedsIngest,
        SplitIngest,
    }

    /**
     * Reads only the ticker's frozen flag; the context argument is not used.
     */
    suspend fun isBridgeMergeInProgress(context: Context): Boolean = BridgeRecordingOverlayTicker.isFinalizeFrozen

    /**
     * 无桥录/非冻结时立即返回；否则停录、冻结计时并等待落库，超时后不再阻塞。
     */
    suspend fun stopBridgeRecordingAndAwaitSave(context: Context) {
        val appCtx = context.applicationContext
        // Skips only when both flags are false, so a recording that is already frozen mid-finalize
        // is still awaited.
        if (!BridgeRecordingOverlayTicker.isBridgeRecordingActive &&
            !BridgeRecordingOverlayTicker.isFinalizeFrozen
        ) {
            Timber.tag(TAG).d("no active bridge recording, skip")
            return
        }
        Timber.tag(TAG).i("bridge recording active → stop + await save")
        BridgeRecordingOverlayTicker.freezeAtCurrentElapsed()
        // On timeout the inner coroutine is cancelled, which triggers the receiver unregistration
        // set up in invokeOnCancellation.
        val done = withTimeoutOrNull(OVERALL_TIMEOUT_MS) {
            awaitStopFinalizeAndIngest(appCtx)
        }
        if (done == null) {
            Timber.tag(TAG).w("timeout waiting finalize/ingest; proceed with logout")
        } else {
            Timber.tag(TAG).i("stop/save finished: $done")
        }
    }

    /**
     * 向 [RecordingService] 请求强制结束合并，并稍等片刻。
     */
    suspend fun forceAbortBridgeMergeAndClear(context: Context) {
        val ctx = context.applicationContext
        Timber.tag(TAG).w("force abort bridge finalize")
        RecordingService.requestForceAbortMerge(ctx, "logout_force_exit")
        // Fixed 800 ms pause; nothing here confirms that the abort finished.
        delay(800L)
    }

    @SuppressLint("RegisterReceiverNotExported")
    private suspend fun awaitStopFinalizeAndIngest(context: Context): String =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { cont ->
                var finalizeKind: FinalizeKind? = null
                var sawRecordComplete = false
                var sawIngested = false
                // Guards finish against a second call: the receiver is unregistered once and the
                // continuation is resumed once.
                var done = false
                lateinit var receiver: BroadcastReceiver

                fun finish(reason: String) {
                    if (done) return
                    done = true
                    // unregisterReceiver throws for a receiver that is not registered, so that
                    // failure is swallowed.
                    runCatching { context.unregisterReceiver(receiver) }
                    if (cont.isActive) cont.resume(reason)
                }

                // Example: RECORD_COMPLETE then finalize_ok gives OkNeedsIngest, which waits; a
                // later RECORD_INGESTED finishes with "OkNeedsIngest_ingested". If RECORD_INGESTED
                // came first, sawIngested is already true and finalize_ok finishes at once.
                fun tryAfterFinalize() {
                    when (val kind = finalizeKind) {
                        null -> return
                        FinalizeKind.Empty -> finish("finalize_empty")
                        FinalizeKind.OkNoIngest -> finish("finalize_ok_no_ingest")
                        // The "_need_grace" suffix tells the code after the coroutine to pause,
                        // and is then removed.
                        FinalizeKind.SplitIngest -> finish("SplitIngest_need_grace")
                        FinalizeKind.OkNeedsIngest -> {
                            if (sawIngested) finish("${kind.name}_ingested")
                        }
                    }
                }

                val filter =
                    IntentFilter().apply {
                        addAction("com.rennorio.blebridge.action.REC_STATE")
                        addAction("com.rennorio.blebridge.action.RECORD_COMPLETE")
                        addAction("com.example.dymestyandroid.action.RECORD_INGESTED")
                    }
                receiver =
                    object : BroadcastReceiver() {
                        override fun onReceive(
                            c: Context?,
                            intent: Intent?,
                        ) {
                            intent ?: return
                            if (done) return
                            when (intent.action) {
                                "com.rennorio.blebridge.action.REC_STATE" -> {
                                    // A missing reason becomes an empty string, and it, like any
                                    // other unlisted reason, changes nothing.
                                    when (intent.getStringExtra("reason") ?: "") {
                                        "finalize_empty" -> {
                                            finalizeKind = FinalizeKind.Empty
                                            tryAfterFinalize()
                                        }

                                        "finalize_split_ingest" -> {
                                            finalizeKind = FinalizeKind.SplitIngest
                                            tryAfterFinalize()
                                        }

                                        "finalize_ok" -> {
                                            // Order matters: only a RECORD_COMPLETE seen before
                                            // finalize_ok makes the wait also require
                                            // RECORD_INGESTED.
                                            finalizeKind =
                                                if (!sawRecordComplete) {
                                                    FinalizeKind.OkNoIngest
                                                } else {
                                                    FinalizeKind.OkNeedsIngest
                                                }
                                            tryAfterFinalize()
                                        }
                                    }
                                }

                                "com.rennorio.blebridge.action.RECORD_COMPLETE" -> sawRecordComplete = true
                                "com.example.dymestyandroid.action.RECORD_INGESTED" -> {
                                    sawIngested = true
                                    tryAfterFinalize()
                                }
                            }
                        }
                    }
                // The receiver is registered before any stop is sent, so no early reply is missed.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("DEPRECATION")
                        context.registerReceiver(receiver, filter)
                    }
                } catch (e: Throwable) {
                    // Even when registration fails, the stop is still sent, but the wait resumes
                    // at once with "register_failed".
                    Timber.tag(TAG).e(e, "%s", "registerReceiver failed: ${e.message}")
                    requestStop(context)
                    BleCmdRelay.sendStopWithAck(context)
                    if (cont.isActive) cont.resume("register_failed")
                    return@suspendCancellableCoroutine
                }
                cont.invokeOnCancellation {
                    runCatching { context.unregisterReceiver(receiver) }
                }
                // Stop goes out through both the service intent and the BLE relay, followed by a
                // recording-state query.
                requestStop(context)
                BleCmdRelay.sendStopWithAck(context)
                BridgeRecordingOverlayTicker.requestBleRecStateQuery(context)
            }
        }.let { raw ->
            // 拆分入库时再等一小段时间，随后去掉标记后缀
            if (!raw.endsWith("_need_grace")) raw
            else {
                // Runs after the receiver is unregistered, still inside the outer timeout.
                delay(SPLIT_INGEST_GRACE_MS)
                raw.removeSuffix("_need_grace")
            }
        }

    private fun requestStop(context: Context) {
        val intent =
            Intent(context, RecordingService::class.java).apply {
                action = "com.rennorio.blebridge.action.STOP_RECORD"
                putExtra("stopReason", STOP_REASON)
            }
        // Failure to start the service is only logged; the BLE stop sent alongside is unaffected.
        runCatching { context.startForegroundService(intent) }
            .onFailure { e -> Timber.tag(TAG).e(e, "%s", "requestStop failed: ${e.message}") }
    }

}
