/*
 * Handles an ingest broadcast for a finished recording file. It checks the action and the sending
 * package, then reads the file metadata from the intent extras. On an IO coroutine it inserts a
 * recording row, tries optional duration, size and time-range updates, announces the new record
 * with ACTION_INGESTED and exports the file. goAsync keeps the broadcast open until the
 * coroutine's finally block calls finish, so every way out of the background work ends the pending
 * result, including a thrown error.
 */
package com.example.dymestyandroid.ingest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.logging.SessionEnvObserver
import com.example.dymestyandroid.recorder.RecordingDownloadsExporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class RecordIngestReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BleMonitor - RecordIngestReceiver"
        const val ACTION = "com.rennorio.dymestyandroid.action.INGEST_RECORD" // 入库触发
        private const val TRUSTED_SENDER = "com.rennorio.dymestyandroid" // 校验来源

        const val ACTION_INGESTED = "com.example.dymestyandroid.action.RECORD_INGESTED"
        const val ACTION_PROCESSED = "com.example.dymestyandroid.action.RECORD_PROCESSED"

        // 通知渠道
        const val CH_ID = "bridge_proc"

        // extras keys
        const val K_FILE_PATH = "filePath"
        /**
         * K_FILE_PATH and K_FILE_NAME also key the outgoing ACTION_INGESTED extras, so receivers
         * of that broadcast read the same names.
         */
        const val K_FILE_NAME = "fileName"
        const val K_DURATION_MS = "durationMs"
        const val K_SIZE_BYTES = "sizeBytes"
        const val K_STARTED_AT = "startedAt"
        const val K_ENDED_AT = "endedAt"
        const val K_SOURCE = "source"
        const val K_RECORD_ID = "recordId"
        const val K_TITLE = "title"

        const val K_STOP_REASON = "stopReason"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before the caller check, so unrelated intents cause no work.
        if (intent.action != ACTION) return

        // 调用者校验
        val pm = context.packageManager
        // A null package list becomes empty, so an unknown UID fails the contains check and the
        // broadcast is dropped.
        val pkgs = pm.getPackagesForUid(android.os.Binder.getCallingUid()) ?: emptyArray()
        if (!pkgs.contains(TRUSTED_SENDER)) {
            Timber.tag(TAG).w("❌ 拒绝非信任来源, packages=${pkgs.joinToString()}")
            return
        }

        // ===== 解析 extras =====
        val filePath = intent.getStringExtra(K_FILE_PATH)
        // The path is the only required extra; the numeric extras below default to 0 when absent.
        if (filePath == null) {
            Timber.tag(TAG).w("⚠️ 缺少 $K_FILE_PATH，忽略广播")
            return
        }
        val durationMs = intent.getLongExtra(K_DURATION_MS, 0L)
        val sizeBytes  = intent.getLongExtra(K_SIZE_BYTES, 0L)
        val startedAt  = intent.getLongExtra(K_STARTED_AT, 0L)
        val endedAt    = intent.getLongExtra(K_ENDED_AT, 0L)
        val source     = intent.getStringExtra(K_SOURCE) ?: "ble-bridge"

        // ✅ 取停止原因（若上游没传，给个兜底值）
        val stopReason = intent.getStringExtra(K_STOP_REASON) ?: "unspecified"
        val sessionId = intent.getStringExtra("sessionId") ?: ""
        // -1 marks an absent wall-clock duration, unlike the 0 defaults used above.
        val wallElapsedMs = intent.getLongExtra("wallElapsedMs", -1L)
        val salvagedStop = intent.getBooleanExtra("salvagedStop", false)

        Timber.tag(TAG).i("📥 INGEST file=$filePath dur=${durationMs}ms size=$sizeBytes t=[$startedAt,$endedAt] from=$source STOP_ROOT=$stopReason sid=$sessionId")

        com.example.dymestyandroid.analytics.RecordBridgeAnalytics.onIngest(context, filePath, durationMs, stopReason, wallElapsedMs, salvagedStop)
        // ===== 异步入库 + 广播 =====
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1) 基础运行参数
                val userId = runCatching { com.example.dymestyandroid.storage.UserPrefs.loadUser(context)?.id ?: 0L }
                    .getOrDefault(0L).toInt()
                // userId falls back to 0 when no user is stored or loading throws, and the Long id
                // is narrowed to Int before it reaches the repository.
                Timber.tag(TAG).i("👤 用户ID: $userId")

                val repo = RecordingRepository(context)
                val file = File(filePath)
                val fileName = file.name
                val lang = com.example.dymestyandroid.storage.LanguagePrefs.getSavedRecordingLanguage(context)

                // 🔤 记录：本次入库决策使用的录音语言（与本机当前语言无关，以本地存储为准）
                Timber.tag(TAG).i("🔤 当前录音语言（来自本地存储）: $lang")

                // 2) 写入基础台账
                val recordId = repo.insertInitial(userId, "Default", fileName, filePath, lang)
                // This recordId keys every later update and the outgoing broadcast, so the row is
                // inserted before those steps.
                Timber.tag(TAG).i("✅ insertInitial -> recordId=$recordId")

                com.example.dymestyandroid.logging.IdTrace.correlate(
                    "recording",
                    "bridgeSessionId" to sessionId,
                    "recordId" to recordId,
                    "userId" to userId,
                    "stopReason" to stopReason
                )
                SessionEnvObserver.detach("recording")

                // 3) 两步补充：时长/体积/起止时间（如果你的 Repository 已提供这些方法）
                //    使用反射方式尝试，若不存在会安静跳过，不影响编译。
                runCatching {
                    // Each update is looked up by name with primitive long parameters; if the
                    // method is absent or the call throws, runCatching swallows the failure and
                    // ingestion moves on to the next step.
                    val m = repo.javaClass.getMethod(
                        "updateDuration",
                        java.lang.Long.TYPE,
                        java.lang.Long.TYPE
                    )
                    m.invoke(repo, recordId, durationMs)
                }

                runCatching {
                    val m = repo.javaClass.getMethod(
                        "updateSize",
                        java.lang.Long.TYPE,
                        java.lang.Long.TYPE
                    )
                    m.invoke(repo, recordId, sizeBytes)
                }

                runCatching {
                    // Same pattern with three longs: the start and end timestamps are passed as
                    // received, even when both defaulted to 0.
                    val m = repo.javaClass.getMethod(
                        "updateTimeRange",
                        java.lang.Long.TYPE,
                        java.lang.Long.TYPE,
                        java.lang.Long.TYPE
                    )
                    m.invoke(repo, recordId, startedAt, endedAt)
                }

                // 4) 广播：已入库
                val bIngested = Intent(ACTION_INGESTED)
                    .putExtra(K_RECORD_ID, recordId)
                    .putExtra(K_FILE_PATH, filePath)
                    .putExtra(K_FILE_NAME, fileName)
                // This is sent only after the optional updates, so listeners that read the row see
                // those values wherever the methods exist.
                context.sendBroadcast(bIngested)
                Timber.tag(TAG).i("🎉 已广播 ACTION_INGESTED")

                val appContext = context.applicationContext           // 1) 取到应用级上下文
                // Export runs only if nothing above threw; an earlier error skips it and is only
                // logged.
                RecordingDownloadsExporter.export(appContext, file)  // 2) 在成功分支里导出到公共目录

            } catch (e: Throwable) {
                // Throwable is caught so no failure escapes the coroutine; the row may already
                // exist when a later step fails.
                Timber.tag(TAG).e(e, "❌ 入库阶段异常: %s", e.message)
            } finally {
                // finish runs on every path; without it the system would keep the broadcast
                // pending until it times out.
                pending.finish()
            }
        }
    }
}
