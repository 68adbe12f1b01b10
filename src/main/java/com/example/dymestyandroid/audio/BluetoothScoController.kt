/*
 * Keeps one process-wide owner of the Bluetooth SCO audio link, with volatile flags for whether it
 * holds the link, when it last stopped and when it last failed. start() takes the mutex, cancels
 * any pending delayed stop and reuses a link already up. Otherwise it applies a 5 s lockout after
 * a fatal error and a 1.2 s cooldown after a stop, then switches to communication mode and
 * requests SCO. startAndAwaitReady wraps start() with a broadcast receiver and device polling. The
 * stop paths (stopHard, stopScoHard and the delayed stop that releaseWarm schedules through
 * stopInternal) run under the same mutex, and all stamp the stop time; runBlocking bridges serve
 * non-suspend callers.
 */
package com.example.dymestyandroid.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import com.example.dymestyandroid.logging.ScoOwnershipMonitor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Bluetooth SCO 控制器
 *
 * 统一管理蓝牙耳机的 SCO 连接生命周期：
 * - 全局单实例、SCO 状态互斥
 */
object BluetoothScoController {
    private const val TAG = "BluetoothScoCtrl"
    /**
     * Separate tag for the stop diagnostics, which carry the caller frames from
     * bleFlapCallerStack.
     */
    private const val BLE_FLAP_DIAG_TAG = "BleFlapDiag"
    /**
     * Default delay for releaseWarm: a released link stays up 10 000 ms unless start() cancels the
     * scheduled stop first.
     */
    const val SCO_WARM_GRACE_MS = 10_000L

    /** SCO 就绪后等待 HAL 稳定的时长（毫秒） */
    private const val SCO_HAL_SETTLE_MS = 160L

    /** 轮询 SCO 状态的间隔（毫秒） */
    private const val SCO_READY_POLL_MS = 50L

    /** 等待 SCO 就绪的默认超时（毫秒） */
    private const val SCO_READY_TIMEOUT_MS = 2800L

    /**
     * Serialises start and every stop path so the AudioManager calls and scoActive change
     * together. Kotlin's Mutex is not reentrant, so code already inside withLock must call
     * stopHardLocked, not stopHard.
     */
    internal val mutex = Mutex()
    
    /**
     * The controller's own belief that it holds the link. It can disagree with
     * AudioManager.isBluetoothScoOn, so start() and releaseWarm check the system state as well.
     */
    @Volatile
    internal var scoActive = false // 内部可见
    
    /**
     * Incremented only when start() brings up a fresh link, not on reuse; reset() sets it back to
     * zero.
     */
    @Volatile
    private var startCount = 0
    
    /**
     * Incremented only by stopInternal; the hard-stop paths leave it unchanged.
     */
    @Volatile
    internal var stopCount = 0  // 内部可见
    
    /**
     * elapsedRealtime of the last stop. The value 0 means no stop has happened yet, and
     * remainingCooldownMs reports no wait in that case.
     */
    @Volatile
    private var lastScoStop = 0L
    
    /**
     * SCO 冷却周期（毫秒）
     * 在此时限内禁止重复启动 SCO
     */
    private const val SCO_COOLDOWN_DURATION = 1200L
    
    /**
     * 重连熔断保护期（毫秒）
     * 致命错误后 5 秒内禁止 startBluetoothSco()
     */
    private const val CIRCUIT_BREAKER_DURATION = 5_000L
    
    /**
     * 最后一次致命错误的时间戳
     * 用于熔断保护：致命错误后锁定 5 秒避免重连
     */
    @Volatile
    private var lastFatal = 0L

    /**
     * releaseWarm 延迟停止任务所在的作用域
     */
    private val warmScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the delayed stop launched by releaseWarm. It is read and replaced outside the mutex,
     * both from callers and from cancelPendingWarmStop.
     */
    @Volatile
    private var pendingWarmStopJob: Job? = null

    private val warmStopLock = Any()

    /**
     * Application context of the last start(); lets the context-free stop below reach AudioManager.
     */
    @Volatile
    private var lastContext: Context? = null
    
    /**
     * 判断是否可以启动 SCO
     * 避免刚闪退就立即重连
     * @return TRUE = 可以启动，FALSE = 在熔断期内，拒绝启动
     */
    @JvmStatic
    fun canStart(): Boolean {
        // Uses the monotonic clock, so wall-clock changes cannot shorten or extend the lockout.
        val now = SystemClock.elapsedRealtime()
        // The comparison is strict. Example: a fatal error at 10 000 and a check at 15 000 gives a
        // gap of 5000, which is not above 5000, so start is refused; at 15 001 it is allowed.
        val allowed = (now - lastFatal) > CIRCUIT_BREAKER_DURATION
        
        if (!allowed) {
            Timber.tag(TAG).e("⛔ 熔断中，拒绝启动 SCO（距离上次崩溃 ${now - lastFatal}ms < ${CIRCUIT_BREAKER_DURATION}ms）")
        }
        
        return allowed
    }
    
    /** 阻塞桥接：仅限 non-suspend caller（如 Java 回调）。 */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun startBlocking(context: Context): Boolean = runBlocking { start(context) }

    /** 阻塞桥接：仅限 non-suspend caller（如 Java 回调）。 */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun startAndAwaitReadyBlocking(context: Context, timeoutMs: Long = SCO_READY_TIMEOUT_MS): Boolean =
        runBlocking { startAndAwaitReady(context, timeoutMs) }

    /** 阻塞桥接：仅限 non-suspend caller（如 Java 回调）。 */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun stopHardBlocking(context: Context) {
        // Blocks the calling thread until the mutex is free and the teardown has finished.
        runBlocking { stopHard(context) }
    }

    /**
     * suspend — 启动 SCO，异步等待 AUDIO_STATE_CONNECTED（不阻塞调用线程）。
     * 就绪后等待 HAL 稳定再返回 true。
     */
    suspend fun startAndAwaitReady(context: Context, timeoutMs: Long = SCO_READY_TIMEOUT_MS): Boolean {
        // The receiver is registered on the application context, and the same object is used to
        // unregister it in finally.
        val appContext = context.applicationContext
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Completed true on CONNECTED and false on ERROR. complete() keeps only the first value,
        // so later broadcasts are ignored, and other states leave it pending.
        val ready = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // A missing extra reads as DISCONNECTED, which matches no branch and is ignored.
                when (intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> ready.complete(true)
                    AudioManager.SCO_AUDIO_STATE_ERROR -> ready.complete(false)
                }
            }
        }
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)

        // The receiver is registered before start() so a CONNECTED broadcast sent while start()
        // runs is not lost.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, filter)
            } else {
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system and this
                // app.
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            }

            // start() returns false on the lockout, on devices without SCO support or on an
            // exception; the finally block still unregisters.
            if (!start(appContext)) {
                Timber.tag(TAG).w("⏳ startAndAwaitReady: start() 失败")
                return false
            }

            // Three cases follow: still pending, completed with an error, or completed with
            // CONNECTED. A reused link from start() may send no new broadcast.
            if (!ready.isCompleted) {
                // If an SCO device is already listed, the method treats the link as ready without
                // waiting for a broadcast.
                if (hasScoAudioDevice(audioManager)) {
                    delay(SCO_HAL_SETTLE_MS)
                    Timber.tag(TAG).d("✅ startAndAwaitReady: SCO 已就绪（设备枚举）")
                    return true
                }
                Timber.tag(TAG).d("⏳ startAndAwaitReady: 等待 SCO 接通，timeout=${timeoutMs}ms")
                // Polls every 50 ms until a broadcast arrives or an SCO device appears; with 2800
                // ms that is about 56 checks. On timeout the block yields null, and the comparison
                // with true turns that into false.
                val completed = withTimeoutOrNull(timeoutMs) {
                    // 广播结果或设备枚举任一就绪即结束
                    while (!ready.isCompleted && !hasScoAudioDevice(audioManager)) {
                        delay(SCO_READY_POLL_MS)
                    }
                    // When both a broadcast and a device are present, the broadcast value decides,
                    // so an ERROR still yields false.
                    if (ready.isCompleted) ready.getCompleted() else true
                } == true
                if (!completed) {
                    Timber.tag(TAG).w("⏳ startAndAwaitReady: 超时未就绪，清理 SCO")
                    // Tears down the half-started link; this also stamps lastScoStop, so the next
                    // start waits out the cooldown.
                    stopHard(appContext)
                    return false
                }
                // A 160 ms pause before reporting ready, so the HAL can settle before callers open
                // audio streams.
                delay(SCO_HAL_SETTLE_MS)
                Timber.tag(TAG).d("✅ startAndAwaitReady: SCO 已就绪")
                return true
            } else if (!ready.getCompleted()) {
                Timber.tag(TAG).w("⏳ startAndAwaitReady: SCO 报错，清理")
                stopHard(appContext)
                return false
            }

            // Reached when CONNECTED arrived during start().
            delay(SCO_HAL_SETTLE_MS)
            Timber.tag(TAG).d("✅ startAndAwaitReady: SCO 已就绪（广播）")
            return true
        } catch (e: CancellationException) {
            runCatching { stopHard(appContext) }
            throw e
        } catch (e: Exception) {
            // Any other failure stops the link and returns false.
            Timber.tag(TAG).w("startAndAwaitReady failed: ${e.message}")
            runCatching { stopHard(appContext) }
            return false
        } finally {
            // Unregistering a receiver that was never registered throws, for example when
            // registerReceiver itself failed; runCatching absorbs that.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    fun hasScoAudioDevice(context: Context): Boolean {
        val audioManager =
            context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return hasScoAudioDevice(audioManager)
    }

    fun hasScoAudioDevice(audioManager: AudioManager): Boolean {
        val isSco: (AudioDeviceInfo) -> Boolean = {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
        // The result is true if an SCO-type device appears among the inputs or among the outputs.
        return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).any(isSco) ||
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any(isSco)
    }

    
    /**
     * 标记致命错误（SCO 崩溃时调用）
     */
    fun onFatal() {
        // Starts the 5 s lockout. It is cleared by prepareForUserAssistWake, by stopHardLocked and
        // by a successful stopInternal, but not by stopScoHard.
        lastFatal = SystemClock.elapsedRealtime()
        Timber.tag(TAG).e("⛔ 记录致命错误，激活熔断保护（5秒内禁止重启 SCO）")
    }

    /**
     * 用户主动唤醒助手：清除历史熔断标记，首次按住直接执行 SCO 启动（不清除 lastScoStop，保留 stop 冷却）。
     */
    fun prepareForUserAssistWake() {
        // Clears the lockout and keeps a warm link alive. lastScoStop is kept, so start() still
        // enforces the stop cooldown.
        lastFatal = 0L
        cancelPendingWarmStop()
        Timber.tag(TAG).d("✅ 用户唤醒助手，已清除 SCO 熔断并取消 pending warm stop")
    }

    /**
     * 等待熔断期结束：以当前时刻为基准轮询。
     */
    suspend fun waitUntilCanStart(
        maxWaitMs: Long = CIRCUIT_BREAKER_DURATION + 300L
    ): Boolean {
        // The deadline is measured from this call. The default of 5300 ms covers a full 5 s
        // lockout armed just before the call; checks run every 80 ms, with one last check after
        // the deadline.
        val deadline = SystemClock.elapsedRealtime() + maxWaitMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (canStart()) return true
            delay(80)
        }
        return canStart()
    }

    /**
     * SCO 冷却剩余时间（毫秒），供 UI 显示「X秒后可启动」
     */
    fun remainingCooldownMs(): Long {
        // Example: a stop at 100 000 and a query at 100 500 give 1200 − 500 = 700 ms remaining.
        if (lastScoStop <= 0) return 0L
        val elapsed = SystemClock.elapsedRealtime() - lastScoStop
        return (SCO_COOLDOWN_DURATION - elapsed).coerceAtLeast(0L)
    }

    /**
     * Lets callers wait out the cooldown before start(); start() itself waits while holding the
     * mutex, which blocks other start and stop calls.
     */
    suspend fun awaitCooldownIfNeeded() {
        val remaining = remainingCooldownMs()
        if (remaining <= 0) return
        Timber.tag(TAG).w("⏳ awaitCooldownIfNeeded: 等待 ${remaining}ms（冷却 ${SCO_COOLDOWN_DURATION}ms）")
        delay(remaining)
        Timber.tag(TAG).d("✅ awaitCooldownIfNeeded: 冷却结束")
    }

    fun getLastScoStopTime(): Long = lastScoStop

    /**
     * 保留 warm SCO：graceMs 后再停止，期间再次 start 可直接复用。
     * @param context Application 推荐
     * @param graceMs 延迟停止的时长，默认 [SCO_WARM_GRACE_MS]
     * @return true 表示已安排延迟停止；false 表示 SCO 物理链路已断，无需保留
     */
    fun releaseWarm(context: Context, graceMs: Long = SCO_WARM_GRACE_MS): Boolean {
        // Not holding the link but the system reports SCO on: the controller adopts that link, so
        // the delayed stop and the reuse in start() apply to it.
        if (!scoActive) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (!am.isBluetoothScoOn) {
                Timber.tag(TAG).d("🟡 releaseWarm: SCO 物理链路已断，无需保留")
                return false
            }
            scoActive = true
            Timber.tag(TAG).d("🟢 releaseWarm: 接管 Agora 已连接 SCO，供下次双击复用")
        }
        val app = context.applicationContext
        // Only one delayed stop exists at a time, and each call restarts the grace period.
        synchronized(warmStopLock) {
            pendingWarmStopJob?.cancel()
            // stopInternal acts only if scoActive is still true. Example: release at t and start() at
            // t+3 s cancels this job and reuses the link; with no start, the link stops at t+10 s.
            pendingWarmStopJob = warmScope.launch {
                delay(graceMs)
                stopInternal(app)
            }
        }
        return true
    }

    /**
     * True while a link released by releaseWarm is still up, waiting for its delayed stop.
     */
    fun isWarm(): Boolean = pendingWarmStopJob?.isActive == true

    private fun cancelPendingWarmStop() {
        // The reference is cleared first. A job that has already finished is dropped without
        // logging.
        synchronized(warmStopLock) {
            pendingWarmStopJob?.let { job ->
                pendingWarmStopJob = null
                if (job.isActive) {
                    job.cancel()
                    Timber.tag(TAG).d("🟢 取消 SCO 延迟停止，复用 warm SCO")
                }
            }
        }
    }

    /**
     * Only canStart() can refuse here; the communication-mode-with-SCO-on state is logged but
     * allowed.
     */
    private fun canStartSco(audioManager: AudioManager): Boolean {
        if (!canStart()) return false
        if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION &&
            audioManager.isBluetoothScoOn) {
            Timber.tag(TAG).w("🔵 ⚠️ 检测到异常状态：mode=MODE_IN_COMMUNICATION 且 SCO 已开启，可能处于错误态")
        }
        return true
    }
    
    /**
     * 记录致命错误（SCO 崩溃时调用），同 onFatal()
     */
    internal fun recordCrash() {
        // Same effect as onFatal(); used by start() when it catches an exception.
        onFatal()
    }
    
    /**
     * 启动 SCO
     * @param context Context
     * @return true 成功，false 失败
     */
    suspend fun start(context: Context): Boolean = mutex.withLock {
        lastContext = context.applicationContext ?: context
        // 启动前取消待执行的 warm 延迟停止
        cancelPendingWarmStop()
        
        // 防止重复启动（最前端检查）
        if (scoActive) {
            // 双重检查：确保系统实际状态也已启动
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Both the flag and the system say the link is up, so start() returns true without
            // touching the mode or the counters.
            if (audioManager.isBluetoothScoOn) {
                Timber.tag(TAG).d("🔵 SCO 已启动，跳过重复启动（startCount=$startCount）")
                return@withLock true  // 已启动，返回成功
            }
            // 状态不一致，重置并继续
            scoActive = false
            // The flag was stale; it is cleared and a fresh link is built.
            Timber.tag(TAG).d("🟠 SCO 预热标记已失效，重新建链")
        }
        
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            // 检查设备是否支持 Bluetooth SCO
            if (!audioManager.isBluetoothScoAvailableOffCall) {
                Timber.tag(TAG).w("⚠️ 设备不支持 Bluetooth SCO")
                return@withLock false
            }

            // 先检查熔断保护（致命错误后 5 秒内禁止启动），再等待 SCO 冷却期
            if (canStart()) {
                // The lockout is checked first, so a refusal happens without waiting. Example: a
                // stop at 50 000 and a start at 50 400 wait 800 ms while holding the mutex.
                val now = SystemClock.elapsedRealtime()
                if (now - lastScoStop < SCO_COOLDOWN_DURATION) {
                    val coolDown = SCO_COOLDOWN_DURATION - (now - lastScoStop)
                    Timber.tag(TAG).w("⏳ SCO 冷却中，等待 ${coolDown}ms（距离上次停止 ${now - lastScoStop}ms < ${SCO_COOLDOWN_DURATION}ms）")
                    // If the caller is cancelled during this wait, the cancellation propagates.
                    delay(coolDown)
                    Timber.tag(TAG).d("✅ SCO 冷却期已过，继续启动")
                }
            } else {
                Timber.tag(TAG).e("⛔ 熔断中，拒绝启动 SCO")
                return@withLock false
            }

            if (!canStartSco(audioManager)) {
                Timber.tag(TAG).w("🔵 ⚠️ 状态检查失败，禁止启动 SCO")
                return@withLock false
            }

            Timber.tag(TAG).d("🔵 ========== 启动 Bluetooth SCO ==========")
            Timber.tag(TAG).d("🔵 时间戳: ${System.currentTimeMillis()}")
            Timber.tag(TAG).d("🔵 当前状态: scoActive=$scoActive, isBluetoothScoOn=${audioManager.isBluetoothScoOn}, mode=${audioManager.mode}")

            // 设置音频模式和启动 SCO
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Communication mode is set before the request. The link comes up asynchronously and
            // its progress arrives as SCO state broadcasts, which startAndAwaitReady waits for.
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
            audioManager.isSpeakerphoneOn = false
            
            // Set as soon as the link is requested, not when it is connected.
            scoActive = true
            startCount++
            ScoOwnershipMonitor.markIntendedHold(true, "start")
            Timber.tag(TAG).d("🔵 ✅ SCO 已启动（startCount=$startCount）")
            Timber.tag(TAG).d("🔵 最终状态: scoActive=$scoActive, isBluetoothScoOn=${audioManager.isBluetoothScoOn}, mode=${audioManager.mode}")
            return@withLock true
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure arms the 5 s lockout through recordCrash and clears the ownership flag
            // and the intended hold.
            Timber.tag(TAG).e(e, "%s", "🔵 ❌ 启动 SCO 失败: ${e.message}")
            recordCrash()  // 记录崩溃，用于熔断保护
            scoActive = false
            ScoOwnershipMonitor.markIntendedHold(false, "start_fail")
            return@withLock false
        }
    }
    
    /**
     * 停止 SCO
     * 用于强制关闭 SCO 连接：在 NonCancellable 中持锁执行 [stopHardLocked]
     */
    suspend fun stopHard(context: Context) {
        // NonCancellable lets a cancelled caller still finish the teardown and release the mutex.
        withContext(NonCancellable) {
            mutex.withLock {
                stopHardLocked(context)
            }
        }
    }

    /**
     * 强制停止 SCO，调用方须已持有 [mutex]
     */
    internal fun stopHardLocked(context: Context) {
        // 【禁令 2】记录完整入口堆栈
        val caller = bleFlapCallerStack()
        // Cancels the delayed stop so it cannot fire later against a link started afterwards.
        cancelPendingWarmStop()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // If the system query throws, the link is treated as off.
        val systemScoOn = runCatching { audioManager.isBluetoothScoOn }.getOrDefault(false)
        
        val scoWasActive = scoActive
        
        // scoActive 与系统状态都未开启时跳过停止
        if (!scoWasActive && !systemScoOn) {
            // In this skip path the lockout is still cleared, but lastScoStop is not stamped, so
            // no new cooldown begins.
            Timber.tag(TAG).d("🛑 SCO 未激活，跳过停止")
            Timber.tag(BLE_FLAP_DIAG_TAG).i(
                "STOP_HARD skipped scoWasActive=false systemScoOn=false lastScoStop=$lastScoStop caller=$caller"
            )
            lastFatal = 0L
            return
        }
        
        Timber.tag(TAG).e("🛑 HARD STOP SCO BEGIN scoActive=$scoWasActive systemScoOn=$systemScoOn")
        Timber.tag(BLE_FLAP_DIAG_TAG).i(
            "%s",
            "STOP_HARD scoWasActive=$scoWasActive systemScoOn=$systemScoOn lastScoStop=$lastScoStop caller=$caller"
        )
        
        try {
            // Failures here are only logged; the finally block resets the state either way.
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "HARD STOP FAILED")
        } finally {
            // 无论成功失败都清状态，防止卡死
            scoActive = false
            ScoOwnershipMonitor.markIntendedHold(false, "stopHard")
            // Stamps the stop time, so a start() within 1200 ms waits out the remainder.
            lastScoStop = SystemClock.elapsedRealtime()
            
            // 也清除熔断状态，因为 SCO 已手动停止
            lastFatal = 0L
            
            Timber.tag(TAG).e("🛑 HARD STOP SCO END（已记录停止时间：$lastScoStop，已清除熔断状态）")
            Timber.tag(BLE_FLAP_DIAG_TAG).i("STOP_HARD done lastScoStop=$lastScoStop")
        }
    }

    // communicationDevice exists only from API 31, so below that this always answers false.
    internal fun commDeviceIsSco(manager: AudioManager): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val device = runCatching { manager.communicationDevice }.getOrNull() ?: return false
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
    }

    /**
     * 等待 SCO/通讯设备释放。
     * @return Pair(elapsedMs, by) — by: sco_stopped | mode_normal | device_cleared | already_clear | timeout
     */
    suspend fun awaitAudioDisconnected(
        context: Context,
        timeoutMs: Long = 700L
    ): Pair<Long, String> {
        val appContext = context.applicationContext
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val startMs = SystemClock.elapsedRealtime()

        // The early return is limited to API 31+, because below that commDeviceIsSco cannot show
        // that the link is free.
        if (!commDeviceIsSco(audioManager) && !scoActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Timber.tag(TAG).d("✅ awaitAudioDisconnected: already_clear")
            return Pair(0L, "already_clear")
        }

        val ready = CompletableDeferred<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // A missing extra reads as ERROR, so it is never taken for a disconnect.
                val state = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
                if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    ready.complete("sco_stopped")
                }
            }
        }
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, filter)
            }

            // Checks in order every 50 ms: a disconnect broadcast, normal audio mode, then (API
            // 31+) a non-SCO communication device; the first match names the reason.
            val by = withTimeoutOrNull(timeoutMs) {
                // 广播、通话模式或通讯设备任一表明已释放即结束
                var reason: String? = null
                while (reason == null) {
                    reason = when {
                        ready.isCompleted -> ready.getCompleted()
                        audioManager.mode == AudioManager.MODE_NORMAL -> "mode_normal"
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !commDeviceIsSco(audioManager) -> "device_cleared"
                        else -> null
                    }
                    if (reason == null) delay(SCO_READY_POLL_MS)
                }
                reason
            }

            // Capped at the timeout. Example: with a 700 ms timeout and a clock reading 712 ms,
            // the result is 700.
            val elapsed = (SystemClock.elapsedRealtime() - startMs).coerceAtMost(timeoutMs)
            // withTimeoutOrNull yields null when the time runs out, which becomes "timeout".
            val reason = by ?: "timeout"

            if (reason == "timeout") {
                Timber.tag(TAG).w("⚠️ awaitAudioDisconnected timeout=${timeoutMs}ms scoActive=$scoActive")
            } else {
                Timber.tag(TAG).d("✅ awaitAudioDisconnected by=$reason elapsed=${elapsed}ms")
            }
            return Pair(elapsed, reason)
        } finally {
            // runCatching absorbs the exception if registration itself had failed.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    private fun bleFlapCallerStack(maxFrames: Int = 4): String {
        // Keeps only frames from the app's own packages, drops this class, and takes up to four,
        // innermost first, as "Class.method:line" joined by " <- ".
        val frames = Throwable().stackTrace
            .asSequence()
            .filter { frame ->
                frame.className.startsWith("com.example.dymestyandroid") ||
                    frame.className.startsWith("com.rennorio")
            }
            .filterNot { frame -> frame.className.contains("BluetoothScoController") }
            .take(maxFrames)
            .map { frame ->
                val shortClass = frame.className.substringAfterLast('.')
                "$shortClass.${frame.methodName}:${frame.lineNumber}"
            }
            .toList()
        return if (frames.isEmpty()) "unknown" else frames.joinToString(" <- ")
    }

    /**
     * 强制硬停止 SCO 链路（suspend，不阻塞调用线程）
     * 无论当前是谁持有 SCO，都强制断开连接
     * @param context 上下文
     * @return true 已执行停止，false 无需停止
     */
    suspend fun stopScoHard(context: Context): Boolean {
        // Like stopHardLocked, but reports whether a stop ran, leaves lastFatal unchanged and has
        // no try block around the AudioManager calls.
        return withContext(NonCancellable) {
            mutex.withLock {
                cancelPendingWarmStop()
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val systemScoOn = runCatching { audioManager.isBluetoothScoOn }.getOrDefault(false)

                // Skips only when neither the flag nor the system shows the link up.
                if (!scoActive && !systemScoOn) {
                    Timber.tag(TAG).d("🔴 stopScoHard suspend: SCO 未激活且系统未打开，无需停止")
                    return@withLock false
                }
                
                Timber.tag(TAG).d("🔴 ========== stopScoHard suspend（等待完成）==========")
                Timber.tag(TAG).d("🔴 停止原因: ${if (scoActive) "协程状态活跃" else "系统状态活跃"}")
                Timber.tag(TAG).d("🔴 警告：这个操作可能导致系统 StartActivity 被调用")
                
                // 无延迟同步停止
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                
                scoActive = false
                ScoOwnershipMonitor.markIntendedHold(false, "stopScoHard")
                // Stamps the stop time, which starts the 1200 ms cooldown for the next start().
                lastScoStop = SystemClock.elapsedRealtime()
                
                Timber.tag(TAG).d("🔴 ✅ stopScoHard 已执行（同步完成）")
                true
            }
        }
    }

    /**
     * 语音会话在连接中直接回到 IDLE 时立即释放 SCO（不等 warm 宽限期）。
     * Uses the context of the last start(); with no start there is nothing to stop.
     */
    suspend fun stopScoForVoiceSessionEnded(): Boolean {
        val context = lastContext ?: return false
        return stopScoHard(context)
    }

    /**
     * 停止 SCO（软停止：仅在 scoActive 时执行）
     */
    private suspend fun stopInternal(context: Context): Boolean {
        // Runs non-cancellably, so cancelling the warm job after this point cannot abort a stop
        // halfway.
        return withContext(kotlinx.coroutines.NonCancellable) {
            mutex.withLock {
                // False when another path already cleared the flag during the grace period, for
                // example stopHard.
                if (!scoActive) {
                    return@withLock false
                }

                Timber.tag(TAG).d("🔴 ========== 停止 Bluetooth SCO ==========")
                Timber.tag(TAG).d("🔴 时间戳: ${System.currentTimeMillis()}")
                Timber.tag(TAG).d("🔴 状态: scoActive=$scoActive, stopCount=$stopCount")

                return@withLock try {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.stopBluetoothSco()  // 停止 SCO
                    audioManager.isBluetoothScoOn = false  // 释放系统 SCO 占用
                    
                    scoActive = false
                    stopCount++
                    ScoOwnershipMonitor.markIntendedHold(false, "stopInternal")
                    // Stamps the start of the cooldown. The lockout is cleared just after, and
                    // only when the stop calls succeed.
                    lastScoStop = SystemClock.elapsedRealtime()  // 记录停止时间
                    Timber.tag(TAG).d("🔴 已记录停止时间：$lastScoStop（SCO 冷却期开始）")
                    Timber.tag(TAG).d("🔴 ✅ Bluetooth SCO 已停止")
                    
                    // 真正停止后才清除熔断状态
                    lastFatal = 0L
                    Timber.tag(TAG).d("🔴 ✅ 熔断状态已清除（5秒保护重新激活）")
                    
                    true
                } catch (e: Exception) {
                    // On failure scoActive stays true and lastScoStop is unchanged.
                    Timber.tag(TAG).e(e, "🔴 ❌ 停止 SCO 失败: ${e.message}")
                    false
                }
            }
        }
    }

    /**
     * 获取当前状态
     */
    fun isActive(): Boolean = scoActive

    /**
     * 强制重置 SCO 状态
     * 用于异常恢复或手动清理
     */
    suspend fun reset() = mutex.withLock {
        // Resets only the flag and the counters; the audio routing, lastScoStop, lastFatal and any
        // pending delayed stop are left as they are.
        Timber.tag(TAG).w("⚠️ 强制重置 SCO 状态")
        scoActive = false
        startCount = 0
        stopCount = 0
    }

    /**
     * 获取统计信息
     */
    fun getStats(): String {
        // Reads the volatile fields without the mutex, so the values may come from different
        // moments.
        return "BluetoothScoController Stats: scoActive=$scoActive, startCount=$startCount, stopCount=$stopCount"
    }
}
