/*
 * Decides which network banner to show during a call (none, weak or offline) and publishes it
 * through a StateFlow. Inputs are the current network quality and RTC reconnect events. Nothing is
 * evaluated until start() runs. After that, quality emissions, notifyRtcReconnecting, dismiss,
 * autoDismiss and evaluateNow all go through applyEvaluation, then computeDesired, then
 * publishBanner. Per-call flags record which banner kinds have already appeared, so each kind is
 * raised automatically at most once. stop() clears those flags and resets the banner to None for
 * the next call.
 */
package com.example.dymestyandroid.network

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import timber.log.Timber

/**
 * 通话页内的网络提示控制器。
 *
 * 责任：
 * - 接收 [NetworkQuality] 变化与外部事件（RTC 进入/退出重连、用户主动关闭等），
 *   决策 [BannerState]。
 * - 维护 per-call flag 以实现"每次通话弱网/断网提示最多各 1 次"。
 */
class CallNetworkMonitor(
    private val scope: CoroutineScope,
    private val qualityProvider: () -> NetworkQuality = { NetworkMonitor.quality.value },
    private val qualityFlow: Flow<NetworkQuality> = NetworkMonitor.quality,
) {
    enum class BannerState { None, Weak, Offline }

    private val _bannerState = MutableStateFlow(BannerState.None)
    val bannerState: StateFlow<BannerState> = _bannerState.asStateFlow()

    @Volatile private var rtcReconnecting: Boolean = false
    // Once either prompted flag is true, computeDesired no longer raises that banner kind on its
    // own.
    @Volatile private var weakPromptedThisCall: Boolean = false
    @Volatile private var offlinePromptedThisCall: Boolean = false
    // Stays true only while the Weak banner is the one shown. It lets Weak persist after
    // weakPromptedThisCall is set.
    @Volatile private var weakShowing: Boolean = false

    /** 防重复日志：最近一次评估输入快照 */
    @Volatile private var lastEvalLogKey: String = ""

    private var qualityJob: Job? = null
    // compareAndSet makes start and stop each act once per transition. Its value also gates
    // applyEvaluation.
    private val started = AtomicBoolean(false)

    /**
     * 启动监听。幂等。调用一次后才响应 [evaluateNow] 与 [qualityFlow] 变化；
     * 在此之前不会进行评估。
     */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        Timber.tag(TAG).i("start")
        // 立即评估一次
        applyEvaluation(forceLog = true)
        // The emitted value is ignored. applyEvaluation re-reads qualityProvider, which by default
        // reads the same NetworkMonitor source.
        qualityJob = scope.launch {
            qualityFlow.collectLatest {
                applyEvaluation()
            }
        }
    }

    /** 停止 + 清空所有 per-call flag 与日志 key，回到 None 状态 */
    fun stop() {
        if (!started.compareAndSet(true, false)) return
        Timber.tag(TAG).i("stop")
        qualityJob?.cancel()
        qualityJob = null
        rtcReconnecting = false
        weakPromptedThisCall = false
        offlinePromptedThisCall = false
        weakShowing = false
        lastEvalLogKey = ""
        // The banner is logged only if it actually changes.
        publishBanner(BannerState.None, reason = "page_leave", forceLog = false)
    }

    /** RTC 进入/退出重连。 */
    fun notifyRtcReconnecting(reconnecting: Boolean) {
        // Repeated notifications with the same value are dropped without re-evaluating.
        if (rtcReconnecting == reconnecting) return
        rtcReconnecting = reconnecting
        Timber.tag(TAG).i("rtc_reconnecting=$reconnecting")
        applyEvaluation()
    }

    /** 用户显式关闭横幅：本次通话该类提示不再展示。 */
    fun dismiss() {
        if (_bannerState.value == BannerState.None) return
        val current = _bannerState.value
        when (current) {
            BannerState.Weak -> {
                weakPromptedThisCall = true
                weakShowing = false
                Timber.tag(TAG).i("dismiss weak (call prompted)")
            }
            BannerState.Offline -> {
                offlinePromptedThisCall = true
                Timber.tag(TAG).i("dismiss offline (call prompted)")
            }
            BannerState.None -> Unit
        }
        // The banner must be None before re-evaluating, because computeDesired reads the current
        // banner. Otherwise its keep-Weak or keep-Offline rules would restore the dismissed
        // banner. After an Offline dismissal while still offline, with RTC reconnecting and no
        // Weak prompt yet, the re-evaluation yields Weak.
        publishBanner(BannerState.None, reason = "user_dismiss")
        applyEvaluation()
    }

    /** 自动关闭：同 dismiss。 */
    fun autoDismiss() {
        // Same flag handling as dismiss; only the log text and reason differ.
        if (_bannerState.value == BannerState.None) return
        val current = _bannerState.value
        when (current) {
            BannerState.Weak -> {
                weakPromptedThisCall = true
                weakShowing = false
                Timber.tag(TAG).i("auto_dismiss weak")
            }
            BannerState.Offline -> {
                offlinePromptedThisCall = true
                Timber.tag(TAG).i("auto_dismiss offline")
            }
            BannerState.None -> Unit
        }
        publishBanner(BannerState.None, reason = "auto_dismiss")
        applyEvaluation()
    }

    /** 强制以最新输入重算一次。 */
    fun evaluateNow() {
        applyEvaluation()
    }

    // ================= internal =================

    private fun applyEvaluation(forceLog: Boolean = false) {
        // Calls made before start() or after stop() change nothing.
        if (!started.get()) {

            return
        }
        val quality = qualityProvider()
        val desired = computeDesired(quality)

        // 同步 per-call flag 的"曾提示过"状态
        if (desired == BannerState.Weak && _bannerState.value != BannerState.Weak) {
            weakShowing = true
            weakPromptedThisCall = true
        }
        if (desired == BannerState.Offline && _bannerState.value != BannerState.Offline) {
            offlinePromptedThisCall = true
            weakShowing = false
        }
        if (desired != BannerState.Weak) {
            weakShowing = false
        }

        logEval(quality, desired, forceLog)
        publishBanner(desired, reason = if (forceLog) "start" else "eval", forceLog = forceLog)
    }

    /**
     * 决策：
     * - Offline + 本次通话未提示过 → Offline
     * - 当前正在显示 Offline 横幅且仍断网 → 保持 Offline
     * - 当前正在显示 Weak 横幅 → 保持 Weak
     * - 本次通话已提示过 Weak → None
     * - RTC 重连中 → Weak
     * - 否则 → None
     */
    private fun computeDesired(quality: NetworkQuality): BannerState {
        val offlineNeeded = quality == NetworkQuality.Offline && !offlinePromptedThisCall
        if (offlineNeeded) return BannerState.Offline
        // Keeps an Offline banner up while still offline, even though it is already marked
        // prompted.
        if (_bannerState.value == BannerState.Offline && quality == NetworkQuality.Offline) {
            return BannerState.Offline
        }

        // Once shown, Weak stays even after RTC reconnection ends. Only dismiss, autoDismiss or an
        // Offline takeover clears it.
        if (weakShowing && _bannerState.value == BannerState.Weak) {
            return BannerState.Weak
        }

        // After Weak has been shown once, for example when Offline interrupted it and the network
        // then recovered, reconnect events no longer bring it back.
        if (weakPromptedThisCall) return BannerState.None

        if (rtcReconnecting) return BannerState.Weak
        return BannerState.None
    }

    private fun logEval(
        quality: NetworkQuality,
        desired: BannerState,
        force: Boolean,
    ) {
        // Identical consecutive input snapshots skip the log unless it is forced.
        val key = listOf(
            quality.name,
            rtcReconnecting,
            weakPromptedThisCall,
            offlinePromptedThisCall,
            weakShowing,
            desired.name,
            _bannerState.value.name,
        ).joinToString("|")
        if (!force && key == lastEvalLogKey) return
        lastEvalLogKey = key
        // Passing the message as a "%s" argument keeps any '%' in it from being read as a format
        // specifier.
        Timber.tag(TAG).i(
            "%s",
            "eval quality=$quality rtcReconnect=$rtcReconnecting " +
                "weakPrompted=$weakPromptedThisCall offlinePrompted=$offlinePromptedThisCall " +
                "weakShowing=$weakShowing desired=$desired current=${_bannerState.value}"
        )
    }

    private fun publishBanner(
        next: BannerState,
        reason: String,
        forceLog: Boolean = false,
    ) {
        val current = _bannerState.value
        // When forced and the state is unchanged, the state is logged without assigning it again,
        // so collectors see no new emission.
        if (current == next && !forceLog) return
        if (current != next) {
            _bannerState.value = next
            Timber.tag(TAG).i("banner $current → $next ($reason)")
        } else if (forceLog) {
            Timber.tag(TAG).i("banner=$next ($reason)")
        }
    }

    companion object {
        private const val TAG = "CallNet"
    }
}
