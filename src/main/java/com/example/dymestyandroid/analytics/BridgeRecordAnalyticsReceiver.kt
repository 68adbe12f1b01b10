/*
 * BridgeRecordAnalyticsReceiver turns the bridge's glasses recording start/stop broadcasts into
 * RecordAnalytics events on a background coroutine, kept alive through goAsync. For each broadcast
 * it checks RecordAnalytics' should-report gate, logs, then marks the event as reported. This lets
 * RecordAnalytics skip a device report that would duplicate one just made by the UI.
 */
package com.example.dymestyandroid.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 设备录音开始/结束广播 → 上报 glasses 渠道的录音埋点。
 */
class BridgeRecordAnalyticsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return
        // goAsync keeps the broadcast pending past onReceive. The finally block guarantees finish
        // is called even if logging throws.
        val pending = goAsync()
        val appContext = context.applicationContext
        scope.launch {
            try {
                when (action) {
                    "com.rennorio.blebridge.action.BLE_RECORD_STARTED" -> {
                        // A missing extra gives 0. The start time is remembered before the gate,
                        // so it is stored even when the start report is skipped.
                        val ts = intent.getLongExtra("started_at_ms", 0L)
                        RecordAnalytics.rememberGlassesStartedAt(ts)
                        if (RecordAnalytics.shouldReportGlassesStart()) {
                            RecordAnalytics.logStart(appContext, "glasses")
                            RecordAnalytics.logGlassesStart(appContext)
                            RecordAnalytics.markGlassesStartReported()
                        } else {
                            Timber.tag(TAG).i("⏭️ skip glasses start_record（UI 刚开录，避免双报）")
                        }
                    }

                    "com.rennorio.blebridge.action.BLE_RECORD_STOPPED" -> {
                        // A missing reason becomes "unspecified" and only goes to Timber, not to
                        // the analytics events.
                        val stopRoot = intent.getStringExtra("stopReason") ?: "unspecified"
                        Timber.tag(TAG).i("📥 设备触发录音结束 STOP_ROOT=$stopRoot")
                        if (RecordAnalytics.shouldReportGlassesStop()) {
                            val durationMs = RecordAnalytics.consumeGlassesDurationMs()
                            RecordAnalytics.logStop(appContext, "glasses", durationMs)
                            RecordAnalytics.logGlassesStop(appContext, durationMs)
                            RecordAnalytics.markGlassesStopReported()
                        } else {
                            Timber.tag(TAG).i("⏭️ skip glasses stop_record（UI 刚停录，避免双报）")
                        }
                    }
                }
                // Every action, including unknown ones, holds the pending result a further 1.2 s
                // after the event calls return, before finish releases it.
                delay(1200)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "BridgeRecordAnalytics"
        /**
         * The scope lives in the companion because Android creates a fresh receiver instance for
         * each broadcast.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
