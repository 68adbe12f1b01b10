/*
 * Records audio in segments inside an Android service. startRecordingWork takes recMutex, checks
 * permissions, requests audio focus and the microphone foreground-service hold, opens a new file,
 * picks the Bluetooth SCO or the default microphone, and starts a CaptureAudioPipeline whose
 * presence marks a live segment. sealCurrentSegmentLocked, also run under recMutex, stops and
 * releases that pipeline, can release SCO and audio focus, and keeps the file in segmentPaths only
 * if it is non-empty. Session clocks, the segment index and the pause fields are shared by both
 * and reset only when a fresh session starts, so resumed segments extend the same session.
 */
package com.rennorio.blebridge.rec

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.rennorio.blebridge.audio.BridgeAudioRouteHold
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {

    private val TAG: String = "RecordingService"
    /**
     * Non-null exactly while a segment is capturing; startRecordingWork ignores a start while it
     * is set, and sealing clears it.
     */
    private var capturePipeline: CaptureAudioPipeline? = null

    // ====== 持久化 / 前台服务 ======
    @Volatile private var forceAbortRequested = false

    // ====== SCO / 麦克风 ======
    @Volatile private var usingPhoneMic: Boolean = false
    @Volatile private var micFgsHold: Boolean = false
    /**
     * Read just before the pipeline starts; when false, ensureMicrophoneFgs is called again and a
     * false result aborts the start through the catch block.
     */
    @Volatile private var fgsMicOk: Boolean = false
    @Volatile private var lastScoReady: Boolean = false

    /**
     * Reset to false each time startRecordingWork launches a new auto-segment loop.
     */
    @Volatile private var manualStopRequested: Boolean = false

    /**
     * startRecordingWork launches the loop only while this is null, so one loop serves every
     * segment of a session.
     */
    private var autoSegmentJob: Job? = null

    // ====== 会话 / 分段计时 ======
    private val recMutex = Mutex()
    /**
     * File of the live segment, stored in canonical form on start and set back to null by both
     * sealing and a failed start.
     */
    private var currentFile: File? = null
    private var currentSegmentStartedAt: Long = 0L
    /**
     * Wall-clock start of the session; zero or less makes startRecordingWork reject resume
     * requests.
     */
    private var sessionStartedAt: Long = 0L
    private var recordedAccumulatedMs: Long = 0L
    /**
     * Elapsed-realtime start of the current segment, a monotonic clock unaffected by wall-clock
     * changes.
     */
    private var segmentT0Er: Long = 0L
    /**
     * Zero for the first segment of a session, incremented once per resumed segment.
     */
    private var segmentIndex: Int = 0
    @Volatile private var isPaused: Boolean = false
    private var pausedAt: Long = 0L
    private var pausedTotalMs: Long = 0L

    /**
     * Cleared together with the deferred-release cancel whenever a seal releases SCO.
     */
    private val scoReleasePending = AtomicBoolean(false)
    /**
     * Audio-focus callbacks are delivered on the main thread through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Only logs the change; losing focus does not pause or stop capture.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Timber.tag(TAG).i("audio focus change: $focusChange")
    }

    // ====== AudioFocus ======
    private fun requestAudioFocus(): Boolean {
        return try {
            val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
                .setAcceptsDelayedFocusGain(false)
                .build()
            // Stored before asking so abandonAudioFocus can release this same request object, even
            // when the grant is refused.
            audioFocusRequest = afr
            val res = audioManager.requestAudioFocus(afr)
            // True only for an immediate grant, since delayed gain is disabled; any exception
            // while building or requesting gives false.
            res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "requestAudioFocus failed: ${t.message}")
            false
        }
    }

    private fun abandonAudioFocus() {
        try {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "abandonAudioFocus failed: ${t.message}")
        } finally {
            // The stored request is dropped even if abandoning throws, so a repeated call does
            // nothing.
            audioFocusRequest = null
        }
    }

    // ====== 通用小工具 ======
    private fun readMediaDurationMs(path: String): Long {
        // Returns 0 for an empty path, an unreadable file, or a missing or non-numeric duration
        // tag; the retriever is released on every path.
        if (path.isEmpty()) return 0L
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    // ====== 片段封存 ======

    /**
     * 封存"当前正在采集的那一段"：
     * - 停止并释放采集流水线，停止电平采样；
     * - 按参数释放 SCO、放弃音频焦点；
     * - 有效段（文件存在且非空）加入 [segmentPaths]；空段文件删除，不入段表。
     *
     * **前提**：必须在 [recMutex] 内调用。
     */
    private fun sealCurrentSegmentLocked(
        reason: String,
        releaseSco: Boolean = true,
        abandonFocus: Boolean = true
    ): Boolean {
        // With no live pipeline there is nothing to seal: returns false and leaves the file, SCO
        // and focus untouched.
        val p = capturePipeline ?: return false
        val localFile = currentFile

        Timber.tag(TAG).i(
            "📦 sealCurrentSegment($reason) " +
                "releaseSco=$releaseSco abandonFocus=$abandonFocus file=${localFile?.absolutePath}"
        )
        // Elapsed time is committed before the pipeline stops, while the segment still counts as
        // running.
        commitCurrentSegmentElapsedLocked()

        try {
            // A failing stop is only logged; release and clearing capturePipeline still run, so a
            // later start is not blocked by a dead pipeline.
            try {
                p.stop()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "%s", "seal stop() 异常: ${e.message}")
            }
        } finally {
            try { p.release() } catch (_: Exception) {}
            capturePipeline = null
        }

        stopLevelSampler()
        // Passing false leaves SCO and any pending deferred SCO release as they are, and the same
        // holds for abandonFocus and audio focus.
        if (releaseSco) {
            cancelDeferredScoRelease()
            scoReleasePending.set(false)
            releaseBluetoothSCO()
        }
        if (abandonFocus) abandonAudioFocus()

        val path = localFile?.absolutePath.orEmpty()
        // The duration is read only for the log lines; keeping or discarding depends on file size
        // alone.
        val dur = if (path.isNotEmpty()) readMediaDurationMs(path) else 0L

        // A file that exists with 0 bytes is deleted and false returned, while even a 1-byte file
        // is appended to segmentPaths and true returned.
        if (path.isNotEmpty() && localFile != null && localFile.exists() && localFile.length() > 0L) {
            segmentPaths.add(path)
            Timber.tag(TAG).i(
                "✅ sealed segment #$segmentIndex dur=${dur}ms size=${localFile.length()} path=$path " +
                    "totalSegs=${segmentPaths.size}"
            )
            currentFile = null
            return true
        } else {
            Timber.tag(TAG).w("⛔ discard empty segment dur=${dur}ms path=$path")
            localFile?.delete()
            currentFile = null
            return false
        }
    }

    // ====== 录音主流程 ======
    private var sessionId: String? = null
    private val segmentPaths = mutableListOf<String>()

    // ====== 启动录音（在 recMutex 内执行）======
    /**
     * 启动一段录音。本方法自行获取 [recMutex]，在锁内读写所有共享状态。
     *
     * @param isResumeSegment true=在已有会话中接续新的一段；false=新开会话
     * @param scoAlreadyReady 上游已经确认 SCO 路径就绪
     * @param forcePhoneMic 强制走手机麦克风
     * @param stateReason 回复状态时使用的原因；为 null 时按 resume/开始取默认值
     * @param notifyUi 是否回复录音状态
     */
    private suspend fun startRecordingWork(
        isResumeSegment: Boolean,
        scoAlreadyReady: Boolean,
        forcePhoneMic: Boolean,
        stateReason: String?,
        notifyUi: Boolean
    ) {
        // Every early return below happens before any shared state is changed, so an ignored
        // request leaves the session as it was.
        recMutex.withLock {
            if (capturePipeline != null) {
                Timber.tag(TAG).w("⚠️ 已经有录音在进行，忽略本次开始请求")
                return
            }

            // A resume needs an existing session; without one, no segment can join it.
            if (isResumeSegment && sessionStartedAt <= 0L) {
                Timber.tag(TAG).w("⚠️ resume 段但无会话，忽略")
                return
            }

            val granted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            Timber.tag(TAG).i("🎙️ RECORD_AUDIO 权限=$granted resumeSeg=$isResumeSegment")
            if (!granted) {
                Timber.tag(TAG).e("❌ 没有 RECORD_AUDIO 权限，无法开始录音")
                return
            }

            // A missing BLUETOOTH_CONNECT grant on Android 12 and later is only logged; recording
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).w("⚠️ 没有 BLUETOOTH_CONNECT 权限，无法优先使用蓝牙麦克风")
            }

            // Refused focus is not fatal; capture starts anyway.
            if (!requestAudioFocus()) {
                Timber.tag(TAG).w("⚠️ AudioFocus 未授予，仍尝试开录")
            }

            // 在创建文件与启动采集之前先确保麦克风前台服务
            micFgsHold = true
            // This failure happens before any file or pipeline exists, so failStartDueToMicFgs
            // handles it instead of the catch block.
            if (!ensureMicrophoneFgs()) {
                failStartDueToMicFgs(isResumeSegment, notifyUi)
                return
            }

            val baseDir = getExternalFilesDir(null)
            val dir = File(baseDir, "recordings").also { safeMkdirs(it) }

            try {
                if (!isResumeSegment) {
                    // 全新开录 / 全新会话 —— 清零基线
                    clearSessionLocked()
                    forceAbortRequested = false
                    // IdTrace：记录录音 sessionId 的创建
                    val newSid = UUID.randomUUID().toString().replace("-", "").take(16)
                    sessionId = newSid
                    Timber.tag("IdTrace").i("op=CREATE domain=recording bridgeSessionId=%s", sessionId)
                    sessionStartedAt = System.currentTimeMillis()
                    recordedAccumulatedMs = 0L
                    segmentT0Er = 0L
                    pausedTotalMs = 0L
                    isPaused = false
                    pausedAt = 0L
                    segmentIndex = 0
                } else {
                    // resume：分段索引自增，其它基线保持
                    segmentIndex++
                }

                // Created before routing is decided, so any later failure in the try block must
                // delete it if it is still empty.
                currentFile = createLocalRecordingFile(dir).canonicalFile

                // forcePhoneMic skips glasses detection entirely, so no route hold is marked.
                val glassesConnected = !forcePhoneMic && isGlassesConnected()
                if (glassesConnected) {
                    BridgeAudioRouteHold.mark(this, "startRecordingWork_glasses")
                }
                // Order sets precedence: a forced phone mic wins, then SCO confirmed upstream,
                // then a live SCO attempt when glasses are connected; e.g. forcePhoneMic=true with
                // scoAlreadyReady=true still gives false.
                val scoReady = when {
                    forcePhoneMic -> {
                        Timber.tag(TAG).i("📱 强制使用手机麦克风")
                        false
                    }
                    scoAlreadyReady -> {
                        Timber.tag(TAG).i("🎧 SCO 已在切麦路径就绪，直接用蓝牙麦")
                        true
                    }
                    glassesConnected -> {
                        tryEnableBluetoothSCO()
                    }
                    else -> {
                        Timber.tag(TAG).i("📱 未连接眼镜，直接使用手机麦克风")
                        false
                    }
                }

                // The throw message is matched in the catch block, which then replies
                // start_fail_fgs for a fresh start.
                if (!fgsMicOk && !ensureMicrophoneFgs()) {
                    throw IllegalStateException("mic FGS demoted before pipeline start")
                }

                // ===== 本段音源决策：SCO 就绪用蓝牙麦（VOICE_COMMUNICATION），否则用默认麦（DEFAULT）=====
                val audioSource: Int
                val micChannelSource: String
                val localFile: File = checkNotNull(currentFile)
                // Only a ready SCO path selects VOICE_COMMUNICATION; glasses without SCO and no
                // glasses both use DEFAULT and differ only in the log.
                when {
                    scoReady -> {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        micChannelSource = "VOICE_COMMUNICATION"
                        Timber.tag(TAG).i("🎧 SCO 已就绪，使用蓝牙麦克风，音频源：$micChannelSource")
                    }
                    glassesConnected -> {
                        audioSource = MediaRecorder.AudioSource.DEFAULT
                        micChannelSource = "DEFAULT"
                        Timber.tag(TAG).w("🔊 眼镜已连接但 SCO 未就绪/超时，回退手机麦克风，音频源：$micChannelSource")
                    }
                    else -> {
                        audioSource = MediaRecorder.AudioSource.DEFAULT
                        micChannelSource = "DEFAULT"
                        Timber.tag(TAG).i("🔊 使用默认麦克风，音频源：$micChannelSource")
                    }
                }

                // 固定增益 +4.0
                val captureGain = 4.0f

                // 48kHz、单声道、192kbps
                val pipeline = CaptureAudioPipeline(
                    localFile,
                    audioSource,
                    48000, 1,
                    192000,
                    captureGain,
                )
                // capturePipeline is assigned only after start returns, so a throwing start leaves
                // it null for the next attempt.
                pipeline.start()
                capturePipeline = pipeline

                currentSegmentStartedAt = System.currentTimeMillis()
                // Both clocks restart and the pause fields clear for every segment, fresh or
                // resumed.
                segmentT0Er = SystemClock.elapsedRealtime()
                isPaused = false
                pausedAt = 0L

                // Any route other than a ready SCO path counts as the phone mic.
                usingPhoneMic = !scoReady
                lastScoReady = scoReady

                Timber.tag(TAG).i(
                    "🎙️ 开始录音成功 → ${checkNotNull(currentFile).absolutePath} " +
                        "(session=$sessionId, seg=$segmentIndex, resume=$isResumeSegment, " +
                        "glassesConnected=$glassesConnected, scoReady=$scoReady, usingPhoneMic=$usingPhoneMic, fgsMicOk=$fgsMicOk, " +
                        "source=$audioSource, gain=$captureGain)"
                )

                // Saved as recording and not paused, keeping the session start and the total
                // paused time already accumulated.
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)

                // 启动电平采样
                startLevelSampler()

                if (notifyUi) {
                    replyRecState(stateReason ?: if (isResumeSegment) "RESUME_SEGMENT" else "ACTION_START_RECORD")
                }

                if (autoSegmentJob == null) {
                    manualStopRequested = false
                    startAutoSegmentLoop()
                }

            } catch (e: Exception) {
                // Demotion is recognised only by the text of the message thrown by the earlier
                // foreground-service check.
                val fgsDemoted = e.message?.contains("mic FGS demoted") == true
                Timber.tag(TAG).e(e, "%s", "❌ 开始录音失败: ${e.message}")

                safeReleaseRecorder()
                releaseBluetoothSCO()
                abandonAudioFocus()
                BridgeAudioRouteHold.clear(this, if (fgsDemoted) "start_fail_fgs" else "start_fail")

                // 清理"已创建但未写入任何数据"的空段文件：若 currentFile 还在且 length==0 则删掉
                currentFile?.let { f ->
                    if (f.exists() && f.length() == 0L) f.delete()
                }
                // Cleared on every failure, even when the non-empty file is kept on disk.
                currentFile = null

                // A failed fresh start leaves no session at all; a failed resume keeps the
                // session, its accumulated time and its earlier segments, and is stored as paused
                // from now so a later attempt can resume it.
                if (!isResumeSegment) {
                    // 全新开录失败：既没段也没会话，抹状态 + 持久化为"未录"
                    clearSessionLocked()
                    persistRecState(false, null)
                    demoteToConnectedDeviceIfIdle()

                    if (fgsDemoted && notifyUi) {
                        replyRecState("start_fail_fgs")
                    }
                } else {
                    // resume 段新开失败：累计时长保留，把当前状态置为"paused"等下次尝试
                    isPaused = true
                    pausedAt = System.currentTimeMillis()
                    persistRecState(true, sessionStartedAt, true, pausedAt, pausedTotalMs)
                }

                if (notifyUi) replyRecState("start_fail")
            }
        }
    }

}
