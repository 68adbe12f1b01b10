/*
 * Plays text-to-speech utterances and base64-encoded audio clips one at a time, in the order they
 * were enqueued. enqueueTts and enqueueApiAudio offer tasks to one concurrent queue and start,
 * when needed, a single main-thread coroutine. That coroutine polls each task, checks for a
 * Bluetooth output when the task needs one, and suspends in playTts or playApiAudio until a
 * completion, error or cancellation callback resumes it. Tasks may carry a segment id that is
 * reported to TtsSpokenProgressLogger as pending, playing, progressing, done or skipped. The
 * current TextToSpeech, MediaPlayer and polling runnable live in shared fields, so stopImmediate,
 * clear and the device-removal callback can stop whatever is playing.
 */
package com.example.dymestyandroid.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * 音频播放队列管理器
 * 
 * 功能：
 * 1. 管理TTS播放任务队列
 * 2. 管理接口音频播放任务队列
 * 3. 确保同一时间只播放一个音频
 * 4. 按入队顺序播放音频
 */
class AudioQueueManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private val TAG = "AudioQueueManager"
    
    /** 待播队列上限 */
    private val maxApiAudioQueueSize = 4

    /** 播放队列空闲时回调 */
    @Volatile
    private var onBecameIdle: (() -> Unit)? = null

    /**
     * 当前播放状态
     */
    private var isPlaying = false

    /**
     * 当前正在播放的MediaPlayer（用于音频压低）
     */
    private var currentMediaPlayer: MediaPlayer? = null
    /**
     * Set when a TTS task starts speaking and cleared by stopCurrentPlayerSync or the loop's
     * finally block, so stopImmediate can stop the engine mid-utterance.
     */
    private var currentTts: TextToSpeech? = null
    /**
     * Read when playApiAudio creates a new player and toggled by setDucking; stopImmediate resets
     * it to false.
     */
    private var isDucking: Boolean = false
    /**
     * Volume passed to MediaPlayer.setVolume for both channels while isDucking is true.
     */
    private val duckVolume: Float = 1.0f
    
    /**
     * 音频任务类型
     */
    sealed class AudioTask {
        /**
         * TTS播放任务
         */
        data class TtsTask(
            val text: String,
            val tts: TextToSpeech,
            val utteranceParams: HashMap<String, String>? = null,
            val spokenSegmentId: Int = -1
        ) : AudioTask()
        
        /**
         * 接口音频播放任务
         * @param useMediaVolume 是否使用媒体音量播放（传给 {@link AudioPlaybackUtils}）
         * @param preserveBluetoothCaptureRoute 是否保留蓝牙采集路由（传给 {@link AudioPlaybackUtils}）
         */
        data class ApiAudioTask(
            val base64Audio: String,
            val onCompletion: (() -> Unit)? = null,
            val onError: ((String) -> Unit)? = null,
            val requireBluetooth: Boolean = false,
            val onPlaybackStart: (() -> Unit)? = null,
            val useMediaVolume: Boolean = false,
            val preserveBluetoothCaptureRoute: Boolean = false,
            /** 播报原文，用于登记播报进度 */
            val spokenText: String? = null,
            val spokenSegmentId: Int = -1
        ) : AudioTask()
    }
    
    /**
     * Holds both task kinds in enqueue order; a ConcurrentLinkedQueue lets enqueue calls offer
     * from any thread while the main-thread loop polls. Its size counts TTS and API tasks
     * together, so the API-audio cap can also evict queued TTS tasks.
     */
    private val playbackQueue = ConcurrentLinkedQueue<AudioTask>()
    /**
     * The single playback-loop coroutine; null or inactive means the next enqueue must launch a
     * new loop.
     */
    private var playbackJob: Job? = null
    /**
     * Tracks whether deviceCallback is registered with AudioManager, so that registration and
     * unregistration each happen once.
     */
    private var isDeviceCallbackRegistered = false

    /** 为 true 时蓝牙输出设备移除即停止播放 */
    private var abortOnBluetoothLost = false

    /**
     * Main-thread handler that delivers device callbacks, runs posted stops and idle
     * notifications, and schedules progress polling.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 与 [currentMediaPlayer] 绑定的当前播放分段 id（细粒度进度轮询） */
    private var progressPollSegmentId: Int = -1

    /**
     * Kept so stopProgressPolling can remove the scheduled runnable from mainHandler.
     */
    private var progressPollRunnable: Runnable? = null

    /**
     * Reacts only to device removal: when abortOnBluetoothLost is set and any removed device is a
     * Bluetooth SCO or A2DP output, it posts one stopImmediate and stops scanning the array.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (!abortOnBluetoothLost) return
            for (d in removedDevices) {
                if (isBluetoothOutputType(d.type)) {
                    Timber.tag(TAG).d("📴 蓝牙输出设备移除，立即停止当前播放")
                    // Posting defers the stop until this callback returns; it still runs on the
                    // main looper, like the playback loop.
                    mainHandler.post { stopImmediate() }
                    break
                }
            }
        }
    }

    /** 让播放过程在蓝牙断开时由设备回调停止 */
    fun setAbortOnBluetoothLost(enabled: Boolean) {
        // Turning the flag off leaves the callback registered; it then returns early on every
        // removal.
        abortOnBluetoothLost = enabled
        if (enabled) ensureDeviceCallbackRegistered()
    }

    /**
     * Registers deviceCallback on mainHandler at most once; if registration throws, the flag stays
     * false, so a later setAbortOnBluetoothLost(true) tries again.
     */
    private fun ensureDeviceCallbackRegistered() {
        if (!isDeviceCallbackRegistered) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.registerAudioDeviceCallback(deviceCallback, mainHandler)
                isDeviceCallbackRegistered = true
                Timber.tag(TAG).d("✅ 已注册 AudioDeviceCallback（蓝牙断开即停播）")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "注册 AudioDeviceCallback 失败")
            }
        }
    }

    /**
     * Unregisters only after an earlier successful registration, and clears the flag on success,
     * so release can be called repeatedly.
     */
    private fun unregisterDeviceCallback() {
        if (isDeviceCallbackRegistered) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.unregisterAudioDeviceCallback(deviceCallback)
                isDeviceCallbackRegistered = false
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "注销 AudioDeviceCallback 失败")
            }
        }
    }

    /**
     * Order matters. Polling stops first, so the runnable does not read a player that is being
     * released. Pending tasks are then marked skipped, and the current player is stopped and
     * released before the job is cancelled. Because currentMediaPlayer is already null when cancel
     * triggers playApiAudio's cancellation handler, that handler does not release the same player
     * again. The idle listener can be called both here and from the loop's finally block.
     */
    fun stopImmediate() {
        Timber.tag(TAG).d("🛑 立即停止播放")
        stopProgressPolling()
        clearPendingKeepCurrent()
        stopCurrentPlayerSync()
        playbackJob?.cancel()
        playbackJob = null
        isPlaying = false
        isDucking = false
        notifyBecameIdle()
    }

    /**
     * 清空待播队列，但保留当前正在播的音频（不 cancel playbackJob、不停 TTS/MediaPlayer）。
     *
     * 队列里堆积的待播 segment 全部 [TtsSpokenProgressLogger.markSkipped]。
     */
    fun clearPendingKeepCurrent() {
        // Drains the queue one poll at a time, instead of calling clear(), so each removed task's
        // segment id can be marked skipped.
        var dropped = 0
        while (true) {
            val task = playbackQueue.poll() ?: break
            dropped++
            val id = when (task) {
                is AudioTask.ApiAudioTask -> task.spokenSegmentId
                is AudioTask.TtsTask -> task.spokenSegmentId
            }
            // Only positive ids are treated as segments; -1 is the default for tasks without
            // progress tracking.
            if (id > 0) {
                TtsSpokenProgressLogger.markSkipped(id, "stop_clear_pending")
            }
        }
        Timber.tag(TAG).d("🧹 已清空待播队列 dropped=${dropped} keepCurrent playing=${isPlaying}")
    }

    /**
     * 是否还有可播内容：正在播放、队列待播、或 MediaPlayer 仍在持有。
     */
    fun hasActiveOrPendingPlayback(): Boolean =
        isPlaying || playbackQueue.isNotEmpty() || currentMediaPlayer != null

    /**
     * Stored in a volatile field because notifyBecameIdle may read it from whichever thread stops
     * playback.
     */
    fun setOnBecameIdleListener(listener: (() -> Unit)?) {
        onBecameIdle = listener
    }

    /**
     * Calls the listener inline when already on the main thread and otherwise posts it to
     * mainHandler, so the listener always runs on the main looper.
     */
    private fun notifyBecameIdle() {
        val cb = onBecameIdle ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb()
        } else {
            mainHandler.post { cb() }
        }
    }

    /** 停止并释放当前 TTS/MediaPlayer */
    private fun stopCurrentPlayerSync() {
        // Only stops the current utterance; the engine comes from the task's caller and is not
        // shut down here.
        currentTts?.stop()
        currentTts = null
        currentMediaPlayer?.let { mp: MediaPlayer ->
            try {
                // isPlaying throws IllegalStateException when the player is in the error or
                // released state, so such a player counts as not playing and goes straight to
                // release.
                val alive = try {
                    mp.isPlaying
                } catch (_: IllegalStateException) {
                    false
                }
                if (alive) {
                    try {
                        mp.stop()
                    } catch (e: IllegalStateException) {
                        Timber.tag(TAG).w("⚠️ MediaPlayer 状态异常，跳过 stop(): ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 停止 MediaPlayer 失败")
            }
            try {
                // Release runs whether or not stop succeeded, so the native player is freed even
                // from an error state.
                mp.release()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 释放 MediaPlayer 失败")
            }
        }
        currentMediaPlayer = null
    }

    /**
     * Removes the scheduled runnable and resets the segment id; the runnable also checks that id,
     * so a run already in flight stops rescheduling.
     */
    private fun stopProgressPolling() {
        progressPollRunnable?.let { mainHandler.removeCallbacks(it) }
        progressPollRunnable = null
        progressPollSegmentId = -1
    }

    /**
     * Starts a 100 ms loop on mainHandler that reports currentPosition and duration of
     * currentMediaPlayer for one segment. Example: when segment 7 is polling and segment 8 starts,
     * progressPollSegmentId becomes 8, and the segment-7 runnable returns on its next run without
     * rescheduling.
     */
    private fun startProgressPolling(segmentId: Int) {
        // Ids of -1 or 0 have no progress entry, so no polling is started for them.
        if (segmentId <= 0) return
        stopProgressPolling()
        progressPollSegmentId = segmentId
        val runnable = object : Runnable {
            override fun run() {
                if (progressPollSegmentId != segmentId) return
                // With no player, the runnable returns without rescheduling, which ends the
                // polling.
                val mp = currentMediaPlayer ?: return
                try {
                    // Progress is sent only while the player reports playing, but the runnable
                    // keeps rescheduling during a pause. Exceptions from a player in a bad state
                    // are swallowed, so polling continues.
                    if (mp.isPlaying) {
                        TtsSpokenProgressLogger.updateMediaProgress(
                            segmentId,
                            mp.currentPosition,
                            mp.duration
                        )
                    }
                } catch (_: Exception) {
                }
                mainHandler.postDelayed(this, 100)
            }
        }
        progressPollRunnable = runnable
        // The first run happens on the next pass of the main loop, not synchronously.
        mainHandler.post(runnable)
    }

    /**
     * 实时检测蓝牙音频设备是否连接
     * 先查输出设备，再通过 BluetoothProfile 检测连接状态
     */
    private fun hasBluetoothAudioDevice(): Boolean {
        // Returns true as soon as an output device of a Bluetooth type is found. Otherwise it
        // checks the adapter's A2DP and HEADSET profile states, and returns false when there is no
        // adapter, no connection or any exception.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            
            // 先检查 AudioManager 的输出设备
            val bluetoothAudioDevice = devices.firstOrNull { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
            
            if (bluetoothAudioDevice != null) {
                Timber.tag(TAG).d("✅ 实时检查：检测到蓝牙音频设备: ${bluetoothAudioDevice.productName}")
                return true
            }
            
            // 如果 AudioManager 没检测到，通过 BluetoothAdapter 的 Profile 进行二次确认
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // getDefaultAdapter returns null on hardware without Bluetooth, and the result is then
            // false.
            if (bluetoothAdapter != null) {
                // 检查 A2DP Profile 连接状态
                val a2dpConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                    BluetoothProfile.STATE_CONNECTED
                // 检查 Headset Profile 连接状态
                val headsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED
                
                // Either profile is enough: A2DP=false with HEADSET=true still returns true.
                val hasProfileConnection = a2dpConnected || headsetConnected
                
                if (hasProfileConnection) {
                    Timber.tag(TAG).d("✅ 实时检查：通过 Profile 检测到蓝牙连接: A2DP=${a2dpConnected}, Headset=${headsetConnected}")
                    return true
                }
            }
            
            false
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "实时检查蓝牙设备失败")
            false
        }
    }
    
    /**
     * 添加TTS任务到队列
     */
    fun enqueueTts(
        text: String,
        tts: TextToSpeech,
        utteranceParams: HashMap<String, String>? = null
    ) {
        // Blank text returns before a segment is registered, so no pending entry is left without a
        // task.
        if (text.isBlank()) {
            Timber.tag(TAG).w("⚠️ TTS 文本为空，跳过")
            return
        }
        
        // Every TTS task registers its text as a pending segment, whether or not the caller tracks
        // progress.
        val spokenSegmentId = TtsSpokenProgressLogger.registerPending(text)
        val task = AudioTask.TtsTask(text, tts, utteranceParams, spokenSegmentId)
        // TTS tasks skip the cap that enqueueApiAudio applies before offering.
        playbackQueue.offer(task)
        Timber.tag(TAG).d("📥 添加 TTS 任务到队列, 队列长度: ${playbackQueue.size}")
        
        ensurePlaybackRunning()
    }
    
    /**
     * 添加接口音频任务到队列
     * @param useMediaVolume 是否使用媒体音量播放
     * @param preserveBluetoothCaptureRoute 是否保留蓝牙采集路由
     */
    fun enqueueApiAudio(
        base64Audio: String,
        onCompletion: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        requireBluetooth: Boolean = false,
        onPlaybackStart: (() -> Unit)? = null,
        useMediaVolume: Boolean = false,
        preserveBluetoothCaptureRoute: Boolean = false,
        spokenText: String? = null,
        spokenSegmentId: Int? = null
    ) {
        // Blank audio returns before any segment is registered; onError is not called in this
        // case.
        if (base64Audio.isBlank()) {
            Timber.tag(TAG).w("⚠️ 音频数据为空，跳过")
            return
        }
        // Text that is only whitespace becomes null, so it neither registers a segment nor is
        // stored on the task.
        val trimmed = spokenText?.trim()?.takeIf { it.isNotEmpty() }
        // A positive id from the caller is reused as is; otherwise non-empty text registers a new
        // pending segment; otherwise -1 turns progress tracking off. Example: spokenSegmentId=0
        // with spokenText="  hi " registers "hi".
        val sid = when {
            spokenSegmentId != null && spokenSegmentId > 0 -> spokenSegmentId
            trimmed != null -> TtsSpokenProgressLogger.registerPending(trimmed)
            else -> -1
        }
        val task = AudioTask.ApiAudioTask(
            base64Audio = base64Audio,
            onCompletion = onCompletion,
            onError = onError,
            requireBluetooth = requireBluetooth,
            onPlaybackStart = onPlaybackStart,
            useMediaVolume = useMediaVolume,
            preserveBluetoothCaptureRoute = preserveBluetoothCaptureRoute,
            spokenText = trimmed,
            spokenSegmentId = sid
        )
        // Trimming before offer keeps the queue at no more than maxApiAudioQueueSize after this
        // insert: with 4 tasks queued, the oldest one is evicted, and the new task brings the
        // count back to 4.
        trimApiAudioQueueIfNeeded()
        playbackQueue.offer(task)
        Timber.tag(TAG).d("📥 添加接口音频任务到队列, 队列长度: ${playbackQueue.size}")

        ensurePlaybackRunning()
    }

    /**
     * 队列达到上限时丢弃最早待播项，并把其分段 [TtsSpokenProgressLogger.markSkipped]。
     */
    private fun trimApiAudioQueueIfNeeded() {
        val max = maxApiAudioQueueSize
        // Loops rather than dropping a single task, so a queue that grew past the cap through
        // enqueueTts is cut back to max - 1 before the insert.
        while (playbackQueue.size >= max) {
            // A null from poll ends the loop if another thread emptied the queue between the size
            // check and the poll.
            val dropped = playbackQueue.poll() ?: break
            val skippedId = when (dropped) {
                is AudioTask.ApiAudioTask -> dropped.spokenSegmentId
                is AudioTask.TtsTask -> dropped.spokenSegmentId
            }
            if (skippedId > 0) {
                TtsSpokenProgressLogger.markSkipped(skippedId, "queue_overflow")
            }
            Timber.tag(TAG).d("⚠️ 队列已满($max)，丢弃最旧待播任务 id=$skippedId")
        }
    }
    
    /**
     * 确保播放协程在运行
     */
    private fun ensurePlaybackRunning() {
        // 如果播放协程没有在运行，启动播放
        if (playbackJob == null || !playbackJob!!.isActive) {
            // Called on every enqueue, because the loop exits once it finds the queue empty, and a
            // task offered after that exit needs a new job.
            startPlayback()
        }
    }
    
    /**
     * 启动播放协程
     */
    private fun startPlayback() {
        // Rechecks the job so a second call cannot launch a parallel loop that would play two
        // tasks at once.
        if (playbackJob != null && playbackJob?.isActive == true) {
            Timber.tag(TAG).d("⚠️ 播放协程已在运行，跳过")
            return
        }
        
        // Runs on Dispatchers.Main, the same thread as the mainHandler callbacks, the device
        // callback and posted stops.
        playbackJob = scope.launch(Dispatchers.Main) {
            isPlaying = true
            try {
                // Each iteration polls one task and suspends inside playTts or playApiAudio until
                // that task resumes, so tasks play strictly one after another in queue order.
                while (playbackQueue.isNotEmpty()) {
                    // poll can still return null if another thread drained the queue after the
                    // emptiness check.
                    val task = playbackQueue.poll()
                    if (task == null) {
                        break
                    }
                    
                    // 检查是否需要蓝牙（实时检查状态）
                    val needsBluetooth = when (task) {
                        is AudioTask.TtsTask -> true  // TTS需要蓝牙
                        is AudioTask.ApiAudioTask -> task.requireBluetooth
                    }
                    
                    // 实时检查蓝牙连接状态
                    val hasBluetooth = hasBluetoothAudioDevice()
                    
                    // 检查蓝牙要求
                    if (needsBluetooth && !hasBluetooth) {
                        // A skipped ApiAudioTask marks its segment and reports through onError,
                        // while a skipped TtsTask only marks its segment; the loop then moves on
                        // without playing anything.
                        Timber.tag(TAG).w("⚠️ 播放前实时检查：未连接蓝牙设备，跳过播放任务")
                        // 通知错误（如果有回调）
                        when (task) {
                            is AudioTask.ApiAudioTask -> {
                                if (task.spokenSegmentId > 0) {
                                    TtsSpokenProgressLogger.markSkipped(task.spokenSegmentId, "no_bluetooth")
                                }
                                task.onError?.invoke("未连接蓝牙设备")
                            }
                            is AudioTask.TtsTask -> {
                                if (task.spokenSegmentId > 0) {
                                    TtsSpokenProgressLogger.markSkipped(task.spokenSegmentId, "no_bluetooth")
                                }
                            }
                        }
                        continue
                    }
                    
                    try {
                        when (task) {
                            is AudioTask.TtsTask -> {
                                Timber.tag(TAG).d("🎵 开始播放 TTS: ${task.text}")
                                playTts(task)
                            }
                            is AudioTask.ApiAudioTask -> {
                                // API audio is marked playing before playback is requested,
                                // whereas TTS is marked playing from the engine's onStart
                                // callback.
                                if (task.spokenSegmentId > 0) {
                                    TtsSpokenProgressLogger.markPlaying(task.spokenSegmentId)
                                }
                                Timber.tag(TAG).d("🎵 开始播放接口音频")
                                playApiAudio(task)
                            }
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // 协程被取消，这是正常的停止操作，不需要记录为错误
                        Timber.tag(TAG).d("🛑 播放任务已取消")
                        // Rethrowing lets cancellation leave the while loop through finally,
                        // instead of being handled as a task failure by the generic catch below.
                        throw e  // 重新抛出取消异常，确保协程正确处理
                    } catch (e: Exception) {
                        // Other failures reach onError only for an ApiAudioTask, and the loop
                        // continues with the next task.
                        Timber.tag(TAG).e(e, "❌ 播放任务失败")
                        if (task is AudioTask.ApiAudioTask) {
                            task.onError?.invoke("播放失败: ${e.message}")
                        }
                    }
                }
            } finally {
                // Runs both on normal completion and on cancellation. It only drops the
                // references, leaving stop and release to stopCurrentPlayerSync and the
                // cancellation handlers, and then calls the idle listener.
                isPlaying = false
                currentMediaPlayer = null
                currentTts = null
                Timber.tag(TAG).d("✅ 播放队列已清空")
                notifyBecameIdle()
            }
        }
    }
    
    /**
     * 播放TTS任务（使用suspendCancellableCoroutine等待播放完成）
     */
    private suspend fun playTts(task: AudioTask.TtsTask) = suspendCancellableCoroutine<Unit> { continuation ->
        currentTts = task.tts
        // Suspends until the engine reports onDone or onError for this utterance id, speak is
        // rejected, or the coroutine is cancelled. Example: with utteranceId "a" in the params,
        // listener events carrying any other id are ignored.
        val segmentId = task.spokenSegmentId
        val utteranceParams = task.utteranceParams
        // Reuses the caller's utteranceId when given, or else a random UUID; the same value is
        // written into the speak params so listener events can be matched to this task.
        val expectedUtteranceId: String = utteranceParams?.get("utteranceId")
            ?: UUID.randomUUID().toString()

        // This replaces any listener set earlier on the same engine, so each callback checks the
        // utterance id to ignore events from other utterances.
        task.tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Timber.tag(TAG).d("✅ TTS 播放开始: $utteranceId")
                if (utteranceId == expectedUtteranceId && segmentId > 0) {
                    TtsSpokenProgressLogger.markPlaying(segmentId)
                }
            }

            override fun onDone(utteranceId: String?) {
                Timber.tag(TAG).d("✅ TTS 播放完成: $utteranceId")
                if (utteranceId == expectedUtteranceId) {
                    if (segmentId > 0) {
                        TtsSpokenProgressLogger.markDone(segmentId)
                    }
                    // The onCancellation lambda is empty, so a resume that races with cancellation
                    // does nothing more.
                    continuation.resume(Unit) { /* onCancellation */ }
                }
            }

            override fun onError(utteranceId: String?) {
                Timber.tag(TAG).e("❌ TTS 播放失败: $utteranceId")
                if (utteranceId == expectedUtteranceId) {
                    if (segmentId > 0) {
                        TtsSpokenProgressLogger.markSkipped(segmentId, "tts_error")
                    }
                    continuation.resume(Unit) { /* onCancellation */ }
                }
            }

            // Range callbacks give the character span about to be spoken; they are forwarded only
            // for this utterance and a positive segment.
            override fun onRangeStart(
                utteranceId: String?,
                start: Int,
                end: Int,
                frame: Int
            ) {
                if (utteranceId == expectedUtteranceId && segmentId > 0) {
                    TtsSpokenProgressLogger.updateRangeProgress(segmentId, start, end)
                }
            }
        })

        // speak 参数中写入 utteranceId，与监听器中的期望 id 保持一致
        val speakParams: HashMap<String, String>? = run {
            // Copies the caller's map so it is not mutated, then sets utteranceId on the copy.
            val m = utteranceParams?.toMutableMap() ?: mutableMapOf()
            m["utteranceId"] = expectedUtteranceId
            HashMap(m)
        }

        // QUEUE_FLUSH drops anything already queued in the engine, so only this task's text is
        // spoken.
        val result = task.tts.speak(
            task.text,
            android.speech.tts.TextToSpeech.QUEUE_FLUSH,
            speakParams
        )

        // A rejected speak produces no listener event, so the continuation is resumed here to let
        // the loop go on.
        if (result != android.speech.tts.TextToSpeech.SUCCESS) {
            Timber.tag(TAG).e("❌ TTS 播放失败，返回值: $result")
            continuation.resume(Unit) { /* onCancellation */ }
        }

        // 如果协程被取消，停止TTS
        continuation.invokeOnCancellation {
            // invokeOnCancellation is registered after speak, but still runs immediately if
            // cancellation has already happened while the continuation is unresumed.
            Timber.tag(TAG).d("🛑 TTS 播放被取消")
            task.tts.stop()
        }
    }
    
    /**
     * 播放接口音频任务（使用suspendCancellableCoroutine等待播放完成）
     * 封装AudioPlaybackUtils的异步回调，支持分段细粒度进度。
     */
    private suspend fun playApiAudio(task: AudioTask.ApiAudioTask) = suspendCancellableCoroutine<Unit> { continuation ->
        var resumed = false
        // The resumed flag prevents a second resume, since completion, error, a null player and an
        // exception can each call resumeOnce.
        val resumeOnce: () -> Unit = {
            if (!resumed) {
                resumed = true
                continuation.resume(Unit) { }
            }
        }
        
        // Player creation runs on Dispatchers.IO in the outer scope, not as a child of the
        // playback job, so cancelling the job does not cancel this work; the isCancelled check
        // below covers that case.
        scope.launch(Dispatchers.IO) {
            val segId = task.spokenSegmentId
            try {
                // The returned player may be null, which is handled below; playback events arrive
                // later through the three callbacks.
                val mediaPlayer = AudioPlaybackUtils.playBase64Audio(
                    context = context,
                    base64Audio = task.base64Audio,
                    onCompletion = {
                        stopProgressPolling()
                        if (segId > 0) {
                            TtsSpokenProgressLogger.markDone(segId)
                        }
                        Timber.tag(TAG).d("✅ 接口音频播放完成")
                        task.onCompletion?.invoke()
                        resumeOnce()
                    },
                    onError = { error: String ->
                        stopProgressPolling()
                        if (segId > 0) {
                            TtsSpokenProgressLogger.markSkipped(segId, error)
                        }
                        Timber.tag(TAG).e("❌ 接口音频播放失败: $error")
                        task.onError?.invoke(error)
                        resumeOnce()
                    },
                    onPlaybackStart = {
                        if (segId > 0) {
                            // Polling starts only once playback has begun, and is tied to this
                            // segment id.
                            startProgressPolling(segId)
                        }
                        task.onPlaybackStart?.invoke()
                    },
                    useMediaVolume = task.useMediaVolume,
                    preserveBluetoothCaptureRoute = task.preserveBluetoothCaptureRoute
                )
                // Published so stopImmediate, setDucking, the polling runnable and the
                // cancellation handler can reach the player.
                currentMediaPlayer = mediaPlayer
                // Playback may have been stopped while the player was being created; such a
                // player is stopped and released here.
                if (continuation.isCancelled) {
                    // Clears the field only if it still points at this player, then stops and
                    // releases it; there is no resume because the continuation is already
                    // cancelled.
                    if (currentMediaPlayer === mediaPlayer) currentMediaPlayer = null
                    mediaPlayer?.let { mp ->
                        runCatching { mp.stop() }
                        runCatching { mp.release() }
                    }
                    return@launch
                }
                // A player created while ducking is on gets duckVolume at once, since setDucking
                // only adjusts the player that existed when it was called.
                if (mediaPlayer != null && isDucking) {
                    try {
                        mediaPlayer.setVolume(duckVolume, duckVolume)
                    } catch (e: Exception) {
                        Timber.tag(TAG).w("apply duck volume: ${e.message}")
                    }
                }
                
                // No callback will resume the loop for a null player, so resumeOnce is called
                // here; onError is not invoked on this path.
                if (mediaPlayer == null) {
                    Timber.tag(TAG).e("❌ 创建 MediaPlayer 失败")
                    resumeOnce()
                }
                
            } catch (e: kotlinx.coroutines.CancellationException) {
                // 协程被取消，重新抛出以确保正确处理
                throw e
            } catch (e: Exception) {
                // Exceptions during player creation go to the task's onError and resume the loop.
                Timber.tag(TAG).e(e, "❌ 播放接口音频异常")
                task.onError?.invoke("播放异常: ${e.message}")
                resumeOnce()
            }
        }
        
        // 如果协程被取消，停止播放
        continuation.invokeOnCancellation {
            // Runs when the job is cancelled while this task is suspended. It stops polling and
            // marks the segment cancelled. It stops and releases the player unless stopImmediate
            // has already cleared the field.
            Timber.tag(TAG).d("🛑 接口音频播放被取消")
            stopProgressPolling()
            if (task.spokenSegmentId > 0) {
                TtsSpokenProgressLogger.markSkipped(task.spokenSegmentId, "cancelled")
            }
            currentMediaPlayer?.let { mp ->
                try {
                    val alive = try {
                        mp.isPlaying
                    } catch (_: IllegalStateException) {
                        false
                    }
                    if (alive) {
                        try {
                            mp.stop()
                        } catch (e: IllegalStateException) {
                            Timber.tag(TAG).w("⚠️ MediaPlayer 状态异常，跳过 stop(): ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "❌ 停止 MediaPlayer 失败")
                }
                try {
                    mp.release()
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "❌ 释放 MediaPlayer 失败")
                }
            }
            currentMediaPlayer = null
        }
    }
    
    /**
     * Records the flag even when nothing is playing, so it applies to the next player that
     * playApiAudio creates; the current player's volume changes only if that player reports
     * playing.
     */
    fun setDucking(duck: Boolean) {
        if (isDucking == duck) return
        isDucking = duck
        val mp = currentMediaPlayer ?: return
        // runCatching treats a player in an illegal state as not playing.
        val alive = runCatching { mp.isPlaying }.getOrDefault(false)
        if (!alive) return
        try {
            val v = if (duck) duckVolume else 1.0f
            mp.setVolume(v, v)
            Timber.tag(TAG).d("🔉 Ducking ${if (duck) "开" else "关"}")
        } catch (e: Exception) {
            Timber.tag(TAG).w("setVolume 失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * 清空队列并停止当前播放
     */
    fun clear() {
        // Unlike stopImmediate, also resets TtsSpokenProgressLogger, before stopImmediate marks
        // the pending segments skipped.
        Timber.tag(TAG).d("🛑 清空播放队列")
        TtsSpokenProgressLogger.reset()
        stopImmediate()
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Afterwards a new enqueue still starts a new loop, but the device callback must be
        // registered again through setAbortOnBluetoothLost(true).
        clear()
        unregisterDeviceCallback()
    }

    /**
     * Matches SCO and A2DP output types, the same set that hasBluetoothAudioDevice checks.
     */
    private fun isBluetoothOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
}
