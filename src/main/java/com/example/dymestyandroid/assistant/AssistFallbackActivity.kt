/*
 * Shows the voice-assistant overlay in a transparent activity and keeps at most one live instance,
 * tracked in the companion's currentInstance. Each launch or new intent takes one of three paths:
 * it defers to the intelligent assistant screen by broadcast, forwards the wake to the live
 * instance, or claims currentInstance itself. A claimed wake stamps a new wake token and schedules
 * one auto-start coroutine, which relays a BLE start command and asks IntelligentAssistantVM to
 * start once the session is idle. Teardown runs through onDestroy into shutdownAll on the
 * application scope, unless a handoff is in progress or outside code has set
 * dismissTeardownInFlight. The companion flags are process-wide and also read and reset from
 * outside this class.
 */
package com.example.dymestyandroid.assistant

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.rennorio.blebridge.bridge.BleCmdRelay
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.locale.AppLocaleController
import com.example.dymestyandroid.locale.AppLocaleProvider
import com.example.dymestyandroid.logging.CallLaunchTimeline
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.base.BaseActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * 透明 Activity：被系统助手唤起时展示语音助手浮层。
 * 使用 Compose 渲染，复用 [IntelligentAssistantVM]。
 */
class AssistFallbackActivity : BaseActivity() {
    
    /**
     * Runs at construction, before onCreate and before any window exists, so it can only log.
     */
    init {
        Timber.tag("RennorioVoice").d("🔵 ========== AssistFallbackActivity 类初始化 ==========")
        Timber.tag("RennorioVoice").d("🔵 时间戳: ${System.currentTimeMillis()}")
    }

    /** 对外暴露本页使用的助手 ViewModel。 */
    fun assistViewModel(): IntelligentAssistantVM = assistVm

    /**
     * 同步解除智能助手的会话门控，失败只记录日志。
     */
    fun releaseAudioForBridgeRecording() {
        // Runs prepareForSessionEnd synchronously on the caller's thread; any exception is logged
        // and swallowed, so the caller continues either way.
        Timber.tag("RennorioVoice").d("🎙️ releaseAudioForBridgeRecording: 同步解除会话门控")
        runCatching { assistVm.prepareForSessionEnd() }
            .onFailure { e ->
                Timber.tag("RennorioVoice").w("releaseAudioForBridgeRecording 失败: ${e.message}")
            }
    }

    /**
     * A custom factory is needed because IntelligentAssistantVM takes this activity as a
     * constructor argument; the ViewModelStore keeps the instance across configuration changes.
     */
    private val assistVm: IntelligentAssistantVM by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass.isAssignableFrom(IntelligentAssistantVM::class.java)) {
                    @Suppress("UNCHECKED_CAST")
                    return IntelligentAssistantVM(this@AssistFallbackActivity) as T
                }
                // Any class other than IntelligentAssistantVM fails fast, because this factory
                // builds nothing else.
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }

    /**
     * Lets only one auto-start coroutine be launched per wake; scheduleAutoStartConversation sets
     * it with compareAndSet and markAssistWakeAndResetSfx clears it.
     */
    @Volatile
    private var autoStartScheduled = AtomicBoolean(false)

    /**
     * Holds the elapsedRealtime stamp of the latest wake; a launched auto-start job compares its
     * captured copy with this value to tell whether a newer wake has replaced it.
     */
    @Volatile
    private var autoStartWakeToken: Long = 0L

    /**
     * Holds the most recently launched auto-start job, which is cancelled before a replacement is
     * launched.
     */
    private var autoStartJob: Job? = null

    /**
     * Becomes true only at the end of a full onCreate, so instances that finish early (deferred or
     * duplicate) never log leave_page in onDestroy.
     */
    private var pageEnterLogged = false

    private fun logAssistFallbackPage(action: String) {
        // The preference read blocks the calling thread (the main thread from onCreate or
        // onDestroy) until the IO dispatcher returns; any failure falls back to "system_default"
        // so the event is still logged.
        val assistantType = runCatching {
            runBlocking(Dispatchers.IO) { AssistantPrefs.getAssistantType(applicationContext) }
        }.getOrElse { e ->
            Timber.tag("RennorioVoice").w("读取 assistant_type 失败，使用默认值: ${e.message}")
            "system_default"
        }
        // Both page events share this call and differ only in action, "enter_page" or
        // "leave_page".
        EventLogger.log(
            applicationContext,
            module = "assistant",
            action = action,
            page = "AssistFallbackActivity",
            result = 1,
            ext = mapOf("assistant_type" to assistantType),
        )
    }

    /**
     * 智能助手页仍在返回栈中时，先广播请求其退出、再由其打开本页；
     * 返回 true 表示本次唤醒已延后，调用方应结束当前页。
     */
    private fun deferWakeUntilIntelligentAssistantScreenExits(): Boolean {
        // A launch that the intelligent assistant screen itself started, after exiting, carries
        // this extra; skipping deferral here stops a broadcast-and-reopen loop.
        if (intent.getBooleanExtra("from_intelligent_assistant_handoff", false)) return false
        // With the intelligent assistant screen not on the back stack, the wake proceeds on this
        // page.
        if (!NavControllerHolder.isIntelligentAssistantScreenOnBackStack()) return false
        // setPackage limits the broadcast to this app; a send failure is only logged, and true is
        // still returned, so the caller finishes this page anyway.
        runCatching {
            sendBroadcast(
                Intent("com.rennorio.dymestyandroid.action.EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK")
                    .setPackage(packageName),
            )
            Timber.tag("RennorioVoice").d("📣 IntelligentAssistantScreen 在前台，已请求先退出再打开 AssistFallback")
        }.onFailure { e ->
            Timber.tag("RennorioVoice").w("⚠️ 发送延后唤醒广播失败: ${e.message}")
        }
        // True tells onCreate, onNewIntent and deliverAssistWakeIntent to finish at once; the wake
        // resumes when the other screen reopens this page with the handoff extra.
        return true
    }

    private fun notifyTakeOverAssistantScreen() {
        // Tells in-app receivers that this overlay has taken over; as with the deferral broadcast,
        // failures are logged and never interrupt the launch.
        runCatching {
            sendBroadcast(
                Intent("com.rennorio.dymestyandroid.action.ASSIST_FALLBACK_OPENED").setPackage(packageName),
            )
            Timber.tag("RennorioVoice").d("📣 已发送 AssistFallback 接管广播")
        }.onFailure { e ->
            Timber.tag("RennorioVoice").w("⚠️ 发送 AssistFallback 接管广播失败: ${e.message}")
        }
    }

    /**
     * Auto-start is opt-out: with no extra the result is true, with the extra set to false it is
     * false, and the fallback true at 141 is used only if the extra holds a non-boolean.
     */
    private fun shouldAutoStartConversation(): Boolean =
        if (intent.hasExtra("auto_start_conversation")) {
            intent.getBooleanExtra("auto_start_conversation", true)
        } else {
            true
        }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.tag("RennorioVoice").d("🔵 ========== onCreate 开始执行 ==========")
        Timber.tag("RennorioVoice").d("🔵 onCreate 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🔵 savedInstanceState: $savedInstanceState")
        
        super.onCreate(savedInstanceState)

        // The deferral check runs before currentInstance is claimed or content is set, so a
        // deferred page leaves no static state behind and never logs enter_page.
        if (deferWakeUntilIntelligentAssistantScreenExits()) {
            finish()
            return
        }
        
        Timber.tag("RennorioVoice").d("🔵 ========== onCreate super.onCreate() 完成 ==========")
        Timber.tag("RennorioVoice").d("🔵 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🔵 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🔵 this: $this")
        Timber.tag("RennorioVoice").d("🔵 isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("🔵 isDestroyed: ${isDestroyed()}")

        // 检查是否已有实例在运行（通过静态变量检查）
        val existingInstance = currentInstance
        Timber.tag("RennorioVoice").d("🔵 existingInstance: $existingInstance")
        // A stale reference (finishing or destroyed) is dropped at 185; a live reference to
        // another activity gets the wake forwarded.
        if (existingInstance != null) {
            Timber.tag("RennorioVoice").d("🔵 existingInstance.isFinishing: ${existingInstance.isFinishing()}")
            Timber.tag("RennorioVoice").d("🔵 existingInstance.isDestroyed: ${existingInstance.isDestroyed()}")
            Timber.tag("RennorioVoice").d("🔵 existingInstance == this: ${existingInstance == this}")
            
            // When the stored instance is this activity, nothing is forwarded and creation simply
            // continues.
            if (!existingInstance.isFinishing && !existingInstance.isDestroyed) {
                // 已有实例在运行：把唤醒转发给它，并关闭当前重复实例（避免重复窗口）
                if (existingInstance != this) {
                    Timber.tag("RennorioVoice").d("🔵 ⚠️ 已有实例在运行，转发唤醒并关闭重复实例")
                    // The live instance reruns the wake steps with this intent, and this duplicate
                    // finishes without setting content, so only one overlay window exists.
                    existingInstance.deliverAssistWakeIntent(intent)
                    finish()
                    Timber.tag("RennorioVoice").d("🔵 ✅ 已关闭重复实例")
                    return
                }
            } else {
                // 旧实例正在关闭或已销毁，清除引用
                Timber.tag("RennorioVoice").d("🔵 ⚠️ 旧实例正在关闭或已销毁，清除引用")
                currentInstance = null
            }
        }

        Timber.tag("RennorioVoice").d("🔵 ✅ 创建新窗口")
        // 保存当前实例
        currentInstance = this
        // A newly claimed instance starts with both teardown flags clear, so a failure or a
        // dismissal from an earlier session does not carry over.
        shouldCloseOnNewIntent = false
        dismissTeardownInFlight = false
        Timber.tag("RennorioVoice").d("🔵 ✅ 已保存实例: currentInstance=$currentInstance")

        // Opens the launch timeline for this surface; markPageEnterOnce records the page-enter
        // mark at most once.
        CallLaunchTimeline.begin(CallLaunchTimeline.Surface.AssistFallback, "onCreate")
        CallLaunchTimeline.markPageEnterOnce("activity_onCreate")

        // 确保 TokenManager 已初始化
        try {
            // Token setup failure is logged but does not stop the overlay from opening.
            TokenManager.init(this)
            Timber.tag("RennorioVoice").d("🔵 ✅ TokenManager 已初始化（确保初始化）")
        } catch (e: Exception) {
            Timber.tag("RennorioVoice").e(e, "%s", "🔵 ❌ TokenManager 初始化失败: ${e.message}")
        }

        // 设置透明窗口
        setupTransparentWindow()
        // The take-over broadcast goes out only for external wakes; a handoff launch came from the
        // intelligent assistant screen, which already knows about it.
        if (!intent.getBooleanExtra("from_intelligent_assistant_handoff", false)) {
            notifyTakeOverAssistantScreen()
        } else {
            Timber.tag("RennorioVoice").d("🔵 handoff 启动 AssistFallback，跳过 ASSIST_FALLBACK_OPENED 广播")
        }
        
        // 清空消息列表，确保不显示上一次的记录
        lifecycleScope.launch {
            // The message list is cleared in a lifecycleScope coroutine, so it is cancelled if the
            // activity is destroyed before it runs.
            val manager = RealtimeVoiceSessionManager.getInstance(this@AssistFallbackActivity)
            manager.clearMessages()
            Timber.tag("RennorioVoice").d("🔵 ✅ 已清空消息列表，不显示上一次的记录")
        }
        
        // Stamps the wake token and clears the scheduled flag before scheduling at 232; without
        // this, the first schedule call could find the flag still set.
        markAssistWakeAndResetSfx()

        // The locale controller is initialized inside composition so AppLocaleProvider sees it
        // before the overlay content is built.
        setContent {
            val context = LocalContext.current
            AppLocaleController.init(context)
            AppLocaleProvider {
            AssistFallbackOverlayContent(assistVm = assistVm)
            }
        }

        // Starts the conversation only when the intent allows it and the microphone permission is
        // granted; see scheduleAutoStartConversation.
        scheduleAutoStartConversation("onCreate")

        // Handoff launches also complete the handoff gate from a coroutine, in addition to the
        // synchronous call in markAssistWakeAndResetSfx.
        if (intent.getBooleanExtra("from_intelligent_assistant_handoff", false)) {
            lifecycleScope.launch {
                IntelligentAssistantHandoffGate.completeHandoff()
            }
        }

        // Set just before logging so onDestroy emits exactly one matching leave_page.
        pageEnterLogged = true
        logAssistFallbackPage("enter_page")
        
        Timber.tag("RennorioVoice").d("🔵 ✅ onCreate 完成（已请求自动连接）")
    }

    private fun markAssistWakeAndResetSfx() {
        // A monotonic clock keeps tokens increasing even if wall-clock time changes, so every
        // later wake supersedes older scheduled jobs.
        autoStartWakeToken = SystemClock.elapsedRealtime()
        // Re-arms scheduling for this wake; onCreate, onNewIntent and deliverAssistWakeIntent all
        // call this before scheduling.
        autoStartScheduled.set(false)
        // Every wake marks the handoff gate complete, whatever path it arrived by.
        IntelligentAssistantHandoffGate.completeHandoff()
        // Resets the assistant sound-effect state so that a new wake starts from a fresh state.
        assistVm.resetAssistantSfxState()
    }

    private fun deliverAssistWakeIntent(wakeIntent: Intent) {
        // Replacing the intent lets shouldAutoStartConversation and the deferral check read the
        // forwarded extras; the steps then follow onNewIntent's order, but currentInstance and the
        // window are left as they are.
        intent = wakeIntent
        markAssistWakeAndResetSfx()
        if (deferWakeUntilIntelligentAssistantScreenExits()) {
            finish()
            return
        }
        scheduleAutoStartConversation("deliverAssistWakeIntent")
    }

    internal fun scheduleAutoStartConversation(
        source: String,
        glassesConnected: Boolean = DeviceInfoManager.isConnected,
    ) {
        // A page that is closing never schedules, so a late caller cannot start a session on a
        // dead overlay.
        if (isFinishing || isDestroyed) return
        val hasMicPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val autoStartFromIntent = shouldAutoStartConversation()
        Timber.tag("RennorioVoice").d(
            "schedule_auto_start source=$source autoStart=$autoStartFromIntent hasMicPermission=$hasMicPermission wakeToken=$autoStartWakeToken glassesConnected=$glassesConnected",
        )
        // The checks run intent flag, then permission, then compareAndSet, so a call skipped for a
        // missing permission leaves the flag free for a later call in the same wake.
        if (!shouldAutoStartConversation()) {
            Timber.tag("RennorioVoice").d("🟢 scheduleAutoStart($source): 未请求自动连接，跳过")
            return
        }
        if (!hasMicPermission) {
            Timber.tag("RennorioVoice").w("🟢 scheduleAutoStart($source): 无麦克风权限，跳过")
            return
        }
        // Only the first call after a wake gets past this point: if onCreate set the flag, any
        // later call returns here until markAssistWakeAndResetSfx clears it.
        if (!autoStartScheduled.compareAndSet(false, true)) {
            Timber.tag("RennorioVoice").d("🟢 scheduleAutoStart($source): 已有自动连接任务，跳过")
            return
        }
        // The token is captured now and checked when the coroutine runs; for example, if this wake
        // stamped 1000 and a newer wake stamped 1500 before the job ran, 1000 ≠ 1500 and the job
        // returns.
        val wakeToken = autoStartWakeToken
        // Cancelling the old job is a second guard next to the token check, so at most one
        // auto-start coroutine stays live.
        autoStartJob?.cancel()
        autoStartJob = lifecycleScope.launch {
            // 期间又有新的唤醒（token 变化）或页面已关闭时放弃本次自动连接
            if (wakeToken != autoStartWakeToken || isFinishing || isDestroyed) {
                Timber.tag("RennorioVoice").d("🟢 scheduleAutoStart($source): 唤醒已过期，跳过")
                return@launch
            }
            // The analytics surface is set to Conversation before the start event is logged, so
            // the event is attributed to it.
            AssistantAnalytics.setVoiceUiSurface(AssistantAnalytics.VoiceUiSurface.Conversation)
            AssistantAnalytics.logConversation(
                applicationContext,
                action = "start_by_siri",
                ext = mapOf(
                    "trigger" to "siri",
                    "source" to source,
                ),
            )
            // A failed BLE start relay is logged, and the session start at 311 still runs.
            runCatching {
                BleCmdRelay.sendStartWithAck(applicationContext)
                Timber.tag("RennorioVoice").i(
                    "ASSIST_BLE_FEEDBACK start cmd=0x08 payload=00 relay_requested wakeToken=$wakeToken source=$source",
                )
            }.onFailure {
                Timber.tag("RennorioVoice").e(it, "%s", "ASSIST_BLE_FEEDBACK start relay_failed wakeToken=$wakeToken")
            }
            // glassesConnected is the value taken when scheduling began, not when this coroutine
            // runs.
            assistVm.startWhenSessionIdle(this@AssistFallbackActivity, glassesConnected)
            Timber.tag("RennorioVoice").d("🟢 scheduleAutoStart($source): 已请求 startWhenSessionIdle")
        }
    }
    
    /**
     * 处理新的 Intent（当窗口已打开时再次触发）
     */
    override fun onNewIntent(intent: Intent) {
        // The wake is stamped before the deferral check, so even a deferred wake clears the
        // scheduled flag and the sound-effect state.
        super.onNewIntent(intent)
        // Replacing the stored intent makes the extras of this wake the ones that later reads see.
        this.intent = intent
        markAssistWakeAndResetSfx()
        if (deferWakeUntilIntelligentAssistantScreenExits()) {
            finish()
            return
        }
        
        Timber.tag("RennorioVoice").d("🟢 ========== onNewIntent 被触发 ==========")
        Timber.tag("RennorioVoice").d("🟢 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🟢 intent.action: ${intent.action}")
        Timber.tag("RennorioVoice").d("🟢 intent.extras: ${intent.extras}")
        Timber.tag("RennorioVoice").d("🟢 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🟢 this: $this")
        Timber.tag("RennorioVoice").d("🟢 isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("🟢 isDestroyed: ${isDestroyed()}")
        Timber.tag("RennorioVoice").d("🟢 isTaskRoot: ${isTaskRoot()}")
        
        // A closing activity cannot host the overlay, so it drops the static reference and
        // relaunches itself in a fresh task with the new intent's action and extras.
        if (isFinishing || isDestroyed) {
            Timber.tag("RennorioVoice").d("🟢 ⚠️ Activity 正在关闭或已销毁，清除状态并重新创建")
            // 强制清除状态，因为 Activity 即将销毁
            clearCurrentInstance()
            
            // 重新创建 Activity
            val restartIntent = Intent(this, AssistFallbackActivity::class.java).apply {
                action = this@AssistFallbackActivity.intent.action
                // Extras come from the new intent; the action at 345 reads this.intent, which was
                // already replaced at 321, so both come from the same wake.
                putExtras(intent.extras ?: Bundle())
                // 清空旧任务栈，以全新任务重新启动
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            
            try {
                startActivity(restartIntent)
                Timber.tag("RennorioVoice").d("🟢 ✅ 已立即重新启动 Activity")
            } catch (e: Exception) {
                Timber.tag("RennorioVoice").e(e, "%s", "🟢 ❌ 重新启动 Activity 失败: ${e.message}")
                // 如果立即启动失败，尝试延迟启动
                window.decorView.postDelayed({
                    try {
                        startActivity(restartIntent)
                        Timber.tag("RennorioVoice").d("🟢 ✅ 延迟重新启动 Activity 成功")
                    } catch (e2: Exception) {
                        Timber.tag("RennorioVoice").e(e2, "%s", "🟢 ❌ 延迟重新启动 Activity 也失败: ${e2.message}")
                    }
                }, 100)
            }
            finish()
            return
        }
        
        // 更新状态
        if (currentInstance == null) {
            // A null reference while this activity is alive means the static state was cleared
            // during teardown, so the instance reclaims it, clears old messages and rebuilds its
            // window and content.
            Timber.tag("RennorioVoice").d("🟢 ⚠️ currentInstance 为 null，说明窗口已关闭，重新初始化")
            currentInstance = this
            shouldCloseOnNewIntent = false
            Timber.tag("RennorioVoice").d("🟢 ✅ 已重新保存实例: currentInstance=$currentInstance")
            // 清空消息列表，确保不显示上一次的记录
            lifecycleScope.launch {
                val manager = RealtimeVoiceSessionManager.getInstance(this@AssistFallbackActivity)
                manager.clearMessages()
                Timber.tag("RennorioVoice").d("🟢 ✅ 已清空消息列表")
            }
            // 重新设置窗口内容
            if (!isFinishing && !isDestroyed) {
                Timber.tag("RennorioVoice").d("🟢 ✅ 重新设置窗口内容")
                setupTransparentWindow()
                notifyTakeOverAssistantScreen()
                setContent {
                    val context = LocalContext.current
                    AppLocaleController.init(context)
                    AppLocaleProvider {
                    AssistFallbackOverlayContent(assistVm = assistVm)
                    }
                }
            }
        } else if (currentInstance == this) {
            // Already the current instance: the window is only reapplied and made visible, and
            // nothing is recreated.
            Timber.tag("RennorioVoice").d("🟢 ✅ 窗口已打开，收到再次唤醒信号，将窗口带到前台")
            notifyTakeOverAssistantScreen()
            if (!isFinishing && !isDestroyed) {
                setupTransparentWindow()
                // 确保窗口可见
                window.decorView.post {
                    if (!isFinishing && !isDestroyed) {
                        window.decorView.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // The reference pointed to another activity; this one takes ownership without
            // finishing the other.
            Timber.tag("RennorioVoice").d("🟢 ⚠️ currentInstance 指向其他实例，更新为当前实例")
            currentInstance = this
            shouldCloseOnNewIntent = false
            notifyTakeOverAssistantScreen()
        }
        
        // All three branches above end in the same auto-start scheduling for this wake.
        scheduleAutoStartConversation("onNewIntent")
        
        Timber.tag("RennorioVoice").d("🟢 ✅ onNewIntent 完成")
    }
    
    /**
     * 处理关闭请求
     */
    private fun handleCloseRequest() {
        // Clears static state before teardown, so a wake that arrives mid-close starts a new
        // instance instead of forwarding into this one.
        Timber.tag("RennorioVoice").d("🔴 ========== 处理关闭请求 ==========")
        Timber.tag("RennorioVoice").d("🔴 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🔴 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🔴 this: $this")
        Timber.tag("RennorioVoice").d("🔴 isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("🔴 isDestroyed: ${isDestroyed()}")
        
        // 先清除状态，再执行清理操作，确保重新唤醒不会受到状态影响
        currentInstance = null
        shouldCloseOnNewIntent = false
        Timber.tag("RennorioVoice").d("🔴 ✅ 立即清除状态，currentInstance=null")
        
        // 1. 先停止连接和清理（确保停止所有操作）
        stopConnectionAndCleanup()
        
        // 2. 在主线程关闭 Activity（使用 runOnUiThread 确保在主线程）
        runOnUiThread {
            Timber.tag("RennorioVoice").d("🔴 准备关闭 Activity")
            Timber.tag("RennorioVoice").d("🔴 isTaskRoot: ${isTaskRoot()}")
            
            if (isFinishing || isDestroyed) {
                Timber.tag("RennorioVoice").d("🔴 ⚠️ Activity 已经在关闭中或已销毁")
                return@runOnUiThread
            }
            
            // 使用 finishAndRemoveTask() 而不是 finish()，连同任务栈记录一起清除
            try {
                // finishAndRemoveTask also drops the task from recents; finish() is the fallback
                // if it throws.
                finishAndRemoveTask()
                Timber.tag("RennorioVoice").d("🔴 ✅ 已调用 finishAndRemoveTask()")
            } catch (e: Exception) {
                Timber.tag("RennorioVoice").e(e, "%s", "🔴 ❌ finishAndRemoveTask() 失败，尝试 finish(): ${e.message}")
                // 如果 finishAndRemoveTask() 失败，尝试普通 finish()
                try {
                    if (!isFinishing && !isDestroyed) {
                        finish()
                    }
                } catch (e2: Exception) {
                    Timber.tag("RennorioVoice").e(e2, "%s", "🔴 ❌ finish() 也失败: ${e2.message}")
                }
            }
        }
    }
    
    override fun onStart() {
        super.onStart()
        Timber.tag("RennorioVoice").d("🟠 ========== onStart 被触发 ==========")
        Timber.tag("RennorioVoice").d("🟠 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🟠 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🟠 this: $this")
        Timber.tag("RennorioVoice").d("🟠 isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("🟠 isDestroyed: ${isDestroyed()}")
    }
    
    override fun onResume() {
        // When the page returns to the foreground, the glasses audio route of an active session is
        // repaired; peekInstance returning null makes this a no-op.
        super.onResume()
        Timber.tag("RennorioVoice").d("🟡 ========== onResume 被触发 ==========")
        Timber.tag("RennorioVoice").d("🟡 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🟡 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🟡 this: $this")
        Timber.tag("RennorioVoice").d("🟡 isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("🟡 isDestroyed: ${isDestroyed()}")
        // 回到前台时，为进行中的会话修复眼镜音频路由
        RealtimeVoiceSessionManager.peekInstance()
            ?.healGlassesAudioRouteForActiveSession("assist_fallback_onResume")
    }
    
    override fun onDestroy() {
        // Teardown decisions below read the static state after super.onDestroy has run.
        super.onDestroy()

        // leave_page is logged at most once, and only if onCreate logged enter_page.
        val completedCreate = pageEnterLogged
        if (pageEnterLogged) {
            pageEnterLogged = false
            logAssistFallbackPage("leave_page")
        }
        Timber.tag("RennorioVoice").d("⚫ ========== onDestroy 被触发 ==========")
        Timber.tag("RennorioVoice").d("⚫ 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("⚫ currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("⚫ this: $this")
        Timber.tag("RennorioVoice").d("⚫ isFinishing: ${isFinishing()}")
        Timber.tag("RennorioVoice").d("⚫ isDestroyed: ${isDestroyed()}")
        Timber.tag("RennorioVoice").d("⚫ dismissTeardownInFlight: $dismissTeardownInFlight")
        // While a handoff is in progress, audio is not released, so the new instance's connection
        // tone keeps playing; the reference is cleared only if it still points to this activity.
        if (IntelligentAssistantHandoffGate.inProgress) {
            Timber.tag("RennorioVoice").d("⚫ handoff 进行中，跳过 onDestroy 音频释放（避免掐断新 AssistFallback 连接提示音）")
            if (currentInstance == this) currentInstance = null
            shouldCloseOnNewIntent = false
            return
        }
        // An instance that finished early in onCreate never owned the session or the static state.
        if (!completedCreate) {
            Timber.tag("RennorioVoice").d("⚫ 未完成 onCreate 的实例 onDestroy，跳过音频释放")
            return
        }
        // 只处理当前实例
        if (currentInstance != null && currentInstance != this) {
            // Another instance owns the session, so this activity skips both shutdown and the flag
            // resets; a null reference still falls through to shutdown.
            Timber.tag("RennorioVoice").d("⚫ 非当前 AssistFallback 实例 onDestroy，跳过音频释放")
            return
        }
        // 外部已标记收尾进行中时，不再重复 shutdownAll
        if (dismissTeardownInFlight) {
            // Outside code has already marked teardown in flight, so only the references are
            // cleared here, avoiding a second shutdownAll.
            Timber.tag("RennorioVoice").d("⚫ dismissAndClose 已在收束，onDestroy 仅清实例引用")
        } else {
            shutdownAll()
        }
        
        // 无论如何都要清除引用和状态，允许重新唤醒
        currentInstance = null
        // The static state is cleared on both branches, so the next wake creates a new instance.
        shouldCloseOnNewIntent = false
        dismissTeardownInFlight = false
        Timber.tag("RennorioVoice").d("⚫ ✅ onDestroy 完成，currentInstance=$currentInstance")
    }
    
    /**
     * 统一释放所有音频资源的出口
     */
    private fun shutdownAll() {
        // The application scope combined with NonCancellable and IO lets teardown outlive this
        // activity's lifecycleScope; the coroutine keeps assistVm and this activity referenced
        // until it ends.
        Timber.tag("RennorioVoice").d("🟤 ========== 统一音频释放出口 ==========")
        Timber.tag("RennorioVoice").d("🟤 时间戳: ${System.currentTimeMillis()}")
        Timber.tag("RennorioVoice").d("🟤 currentInstance: $currentInstance")
        Timber.tag("RennorioVoice").d("🟤 this: $this")
        
        // ✅ 使用 appScope 执行清理，避免因 Activity 销毁导致 lifecycleScope 协程被取消
        RennorioApplication.appScope.launch(NonCancellable + kotlinx.coroutines.Dispatchers.IO) {
            try {
                // ✅ 使用 endSessionHardAndJoin 确保等待清理完成
                Timber.tag("RennorioVoice").d("🟤 调用 assistVm.endSessionHardAndJoin()")
                // Waits for the hard session end to finish before stopping MicGuard in the finally
                // block.
                assistVm.endSessionHardAndJoin()
                Timber.tag("RennorioVoice").d("🟤 ✅ assistVm.endSessionHardAndJoin() 完成")
            } catch (e: Exception) {
                Timber.tag("RennorioVoice").e(e, "%s", "🟤 ❌ 停止 ViewModel 连接失败: ${e.message}")
                // A failed session end is exposed through the public flag shouldCloseOnNewIntent
                // for other code to read.
                shouldCloseOnNewIntent = true
            } finally {
                // During a translation mic handoff, MicGuard stays running for the translation
                // side; in every other case it is stopped, and any failure is only logged.
                if (TranslationMicGuardHandoffGate.inProgress) {
                    Timber.tag("RennorioVoice").i("🟤 shutdownAll: skip stopMicGuard (translation mic handoff)")
                } else {
                    runCatching { this@AssistFallbackActivity.stopMicGuard() }
                        .onSuccess {
                            Timber.tag("RennorioVoice").d("🟤 ✅ MicGuard 已停止")
                        }
                        .onFailure { e ->
                            Timber.tag("RennorioVoice").e(e, "%s", "🟤 ❌ 停止 MicGuard 失败: ${e.message}")
                        }
                }
                Timber.tag("RennorioVoice").d("🟤 ✅ shutdownAll 完成")
            }
        }
    }

    @Deprecated("使用 shutdownAll() 替代", ReplaceWith("shutdownAll()"))
    private fun stopConnectionAndCleanup() {
        // Kept as an alias; it behaves exactly like shutdownAll.
        shutdownAll()
    }

    /**
     * 设置透明窗口
     */
    private fun setupTransparentWindow() {
        // Edge-to-edge layout plus transparent system bars let the overlay draw behind them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Navigation bar contrast enforcement exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // The window is pinned to the bottom at full width and height, so the Compose overlay
        // controls what is actually covered.
        window.attributes = window.attributes.apply {
            gravity = Gravity.BOTTOM
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // 设置背景为透明，让主页可见
        window.setBackgroundDrawableResource(android.R.color.transparent)
    }
    
    /**
     * State here is process-wide and shared by every instance and by outside callers; every field
     * is volatile because teardown reads them from background threads.
     */
    companion object {
        /** 结束会话失败时置为 true。 */
        @Volatile
        var shouldCloseOnNewIntent = false
            /**
             * Only this class sets the flag to true; outside code can reset it through
             * resetCloseFlag.
             */
            private set

        /**
         * 当前激活的 AssistFallbackActivity 实例（使用 @Volatile 保证线程可见性）
         */
        @Volatile
        private var currentInstance: AssistFallbackActivity? = null

        /**
         * 外部已开始收尾时置位；[onDestroy] 据此跳过 shutdownAll。
         */
        @Volatile
        var dismissTeardownInFlight = false
            /**
             * Outside code sets this through markDismissTeardownInFlight; onCreate, onDestroy and
             * clearAllState clear it.
             */
            private set

        /**
         * Must be called before the activity is destroyed for onDestroy to skip shutdownAll.
         */
        fun markDismissTeardownInFlight() {
            dismissTeardownInFlight = true
        }
        
        /** 是否已存在未关闭的 AssistFallbackActivity 实例。 */
        fun isAlreadyOpen(): Boolean {
            // The volatile field is read once into a local, so the null check and the lifecycle
            // checks apply to the same instance.
            val inst = currentInstance
            return inst != null && !inst.isFinishing && !inst.isDestroyed
        }

        /** 对当前实例调用 [releaseAudioForBridgeRecording]；没有实例时不做任何事。 */
        fun releaseAssistantAudioForBridgeRecording() {
            // Does nothing when no instance is registered.
            currentInstance?.releaseAudioForBridgeRecording()
        }
        
        /**
         * 重置关闭标志（当用户重新唤醒时调用）
         */
        fun resetCloseFlag() {
            // Clears only the failure flag and leaves the instance reference in place.
            shouldCloseOnNewIntent = false
        }
        
        /**
         * 完全清除所有状态（当窗口完全关闭后调用）
         */
        fun clearAllState() {
            // Clears the references only; a live activity is not finished and keeps running
            // without being registered.
            currentInstance = null
            shouldCloseOnNewIntent = false
            dismissTeardownInFlight = false
            Timber.tag("RennorioVoice").d("已清除所有状态，可以重新唤醒")
        }
        
        /**
         * 清除当前实例引用和关闭标志
         */
        fun clearCurrentInstance() {
            // Same as forceReset: dismissTeardownInFlight is left unchanged, unlike clearAllState.
            Timber.tag("RennorioVoice").d("清除当前实例: currentInstance=$currentInstance")
            val oldInstance = currentInstance
            currentInstance = null
            shouldCloseOnNewIntent = false
            Timber.tag("RennorioVoice").d("✅ 已清除实例: oldInstance=$oldInstance, newInstance=$currentInstance")
        }
        
        /**
         * 强制重置所有状态（完全清除当前实例）
         */
        fun forceReset() {
            // Drops the reference and the failure flag without finishing the activity it pointed
            // to.
            Timber.tag("RennorioVoice").d("🔄 强制重置所有状态")
            val oldInstance = currentInstance
            currentInstance = null
            shouldCloseOnNewIntent = false
            Timber.tag("RennorioVoice").d("🔄 ✅ 已强制重置: oldInstance=$oldInstance")
        }
        
        /**
         * 强制杀死所有 AssistFallbackActivity 实例（静态方法，不依赖 Activity 生命周期）
         */
        fun forceKillAllInstances(context: Context) {
            // Only the single registered instance is closed; the reference is cleared first so
            // that concurrent wakes cannot forward to it.
            Timber.tag("RennorioVoice").d("💀 强制杀死所有 AssistFallbackActivity 实例")
            try {
                // 清除所有状态
                val oldInstance = currentInstance
                currentInstance = null
                shouldCloseOnNewIntent = false
                Timber.tag("RennorioVoice").d("💀 ✅ 已清除所有状态: oldInstance=$oldInstance")
                
                // 尝试强制关闭当前实例
                if (oldInstance != null && !oldInstance.isFinishing && !oldInstance.isDestroyed) {
                    try {
                        Timber.tag("RennorioVoice").d("💀 尝试强制关闭实例: $oldInstance")
                        // The finishing state is checked again inside the posted block, because it
                        // may change between posting and running.
                        oldInstance.runOnUiThread {
                            try {
                                if (!oldInstance.isFinishing && !oldInstance.isDestroyed) {
                                    oldInstance.finishAndRemoveTask()
                                    Timber.tag("RennorioVoice").d("💀 ✅ 已强制关闭实例")
                                }
                            } catch (e: Exception) {
                                Timber.tag("RennorioVoice").e(e, "%s", "💀 ❌ 强制关闭实例失败: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        Timber.tag("RennorioVoice").e(e, "%s", "💀 ❌ 强制关闭实例失败: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Timber.tag("RennorioVoice").e(e, "%s", "💀 ❌ 强制杀死实例失败: ${e.message}")
            }
        }
    }
}
