/*
 * Turns voice-channel client actions into UI effects: enabling translation or recording opens that
 * page, schedule create and query actions are only logged, and schedule update or delete shows a
 * toast instead of running. Pages open in one of two ways. One keeps the back stack and pushes the
 * route on the existing NavController. The other first prepares the mic and dismisses the
 * assistant on IO, waits 350 ms, then navigates above "main" and also starts MainActivity with a
 * TARGET_ROUTE extra. Auto-start is armed on VoiceFeatureAutoStartBus before either kind of
 * navigation, and UI work is always moved onto the main looper.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.background.beginTranslationMicGuardHandoff
import com.example.dymestyandroid.background.cancelTranslationMicGuardHandoff
import com.example.dymestyandroid.recorder.BridgeRecordingPrepCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * 处理语音通道下发的 client_action：打开翻译页 / 录制页，记录日程卡片，拒绝语音修改日程。
 */
object RealtimeVoiceClientActionHandler {
    private const val TAG = "VoiceClientAction"

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs on
     * the main thread without re-dispatching when the caller is already there.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun handle(context: Context, action: RealtimeVoiceClientAction) {
        VoiceRtcDiag.i(
            TAG,
            "client_action action=${action.action} module=${action.module} params=${action.params}",
        )
        // Matches on the (action, module) pair; for example, action "enable" with module
        // "translation" takes the first branch, and any other pair falls through to else.
        when (action.action to action.module) {
            "enable" to "translation" -> {
                // The camelCase key wins and the snake_case key is the fallback; if neither is
                // present, null is passed on as the language.
                val src = action.params["sourceLanguage"]?.toString()
                    ?: action.params["source_language"]?.toString()
                val tgt = action.params["targetLanguage"]?.toString()
                    ?: action.params["target_language"]?.toString()
                /** 已在 AI 助手返回栈中时保留返回栈，否则先释放助手再跳转。 */
                val preserve = NavControllerHolder.hasIntelligentAssistantInBackStack()
                VoiceRtcDiag.i(
                    TAG,
                    "enable translation → autoStart src=${VoiceRtcDiag.preview(src)} tgt=${VoiceRtcDiag.preview(tgt)} preserveBackStack=$preserve",
                )
                openTranslationPage(context, src, tgt, preserveBackStack = preserve)
            }
            "enable" to "recording" -> {
                VoiceRtcDiag.i(TAG, "enable recording → autoStart bridgeRecording preserveBackStack=false")
                openRecordingPage(context, preserveBackStack = false)
            }
            "create" to "schedule" -> {
                // A missing title becomes an empty string; it is used only in the log line.
                val title = action.params["title"]?.toString().orEmpty()
                VoiceRtcDiag.i(
                    TAG,
                    "create schedule → auto-create card in message stream title=${VoiceRtcDiag.preview(title)} start=${action.params["startTime"]} end=${action.params["endTime"]}",
                )
            }
            "query" to "schedule" -> {
                // The safe cast yields null when "items" is absent or not a JSONArray, so the log
                // then shows a null count instead of throwing.
                val items = action.params["items"] as? JSONArray
                VoiceRtcDiag.i(
                    TAG,
                    "query schedule → card in message stream items=${items?.length()} rangeLabel=${VoiceRtcDiag.preview(action.params["rangeLabel"]?.toString())} hasMore=${action.params["hasMore"]}",
                )
            }
            "update" to "schedule", "delete" to "schedule" -> {
                VoiceRtcDiag.w(TAG, "schedule mutation rejected on voice path action=${action.action}")
                val appCtx = context.applicationContext
                // The toast uses the application context so it does not hold on to the caller's
                // context.
                val tip = {
                    Toast.makeText(
                        appCtx,
                        appCtx.getString(R.string.assistant_schedule_mutation_voice_unsupported),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // Toast must be shown from the main looper, so calls from other threads are posted
                // to a main-thread Handler.
                if (Looper.myLooper() == Looper.getMainLooper()) tip()
                else Handler(Looper.getMainLooper()).post { tip() }
            }
            else -> {
                VoiceRtcDiag.w(TAG, "unknown client_action ignored action=${action.action} module=${action.module}")
            }
        }
    }

    /**
     * 用户点击 schedule 卡片打开日程页。
     */
    fun openSchedulePage(context: Context) {
        VoiceRtcDiag.i(TAG, "openSchedulePage from schedule card")
        // With a live NavController the schedule route is pushed on top of the current stack;
        // without one, openRoute falls back to launching MainActivity with the route extra.
        if (NavControllerHolder.navController != null) {
            pushRouteKeepingBackStack(context, "schedule", prepareMic = false)
        } else {
            openRoute(context.applicationContext, "schedule")
        }
    }

    fun openTranslationPage(
        context: Context,
        sourceLanguage: String? = null,
        targetLanguage: String? = null,
        /** 已在 AI 助手内时：仅 push 路由，不释放助手 */
        preserveBackStack: Boolean = false,
    ) {
        if (preserveBackStack) {
            // In this path no mic handoff token is reserved, so the translation auto-start is
            // armed without one.
            VoiceFeatureAutoStartBus.armTranslation(sourceLanguage, targetLanguage)
            pushRouteKeepingBackStack(context, "translation", prepareMic = false)
            return
        }
        releaseAssistantThenOpenTranslation(context, sourceLanguage, targetLanguage)
    }

    fun openRecordingPage(context: Context, preserveBackStack: Boolean = false) {
        // Recording auto-start is armed before either branch, so it is set whichever way the page
        // is opened.
        VoiceFeatureAutoStartBus.armRecording()
        if (preserveBackStack) {
            /** 录制页需要麦克风，push 路由前先准备 */
            pushRouteKeepingBackStack(context, "bridgeRecording", prepareMic = true)
            return
        }
        releaseAssistantThenOpenRecording(context)
    }

    private fun pushRouteKeepingBackStack(
        context: Context,
        route: String,
        prepareMic: Boolean,
    ) {
        val app = context.applicationContext
        // The coroutine starts on the main dispatcher and moves to IO only for mic preparation; a
        // prep failure is logged and navigation still goes ahead.
        scope.launch {
            if (prepareMic) {
                withContext(Dispatchers.IO) {
                    runCatching { BridgeRecordingPrepCoordinator.prepareMicForBridgeRecording(app) }
                        .onFailure { VoiceRtcDiag.w(TAG, "prepareMic for skill bar failed: ${it.message}") }
                }
            }
            val runOnMain = {
                val nav = NavControllerHolder.navController
                if (nav != null) {
                    runCatching {
                        // launchSingleTop stops a second copy of the route being stacked when it
                        // is already on top.
                        nav.navigate(route) { launchSingleTop = true }
                        VoiceRtcDiag.i(TAG, "navController keepBackStack → $route ok")
                    }.onFailure { VoiceRtcDiag.w(TAG, "keepBackStack navigate failed: ${it.message}") }
                } else {
                    VoiceRtcDiag.w(TAG, "navController null，keepBackStack 无法跳转 route=$route")
                }
            }
            // After withContext returns, the coroutine is back on Main.immediate, so this check
            // normally takes the direct branch.
            if (Looper.myLooper() == Looper.getMainLooper()) runOnMain()
            else Handler(Looper.getMainLooper()).post { runOnMain() }
        }
    }

    private fun releaseAssistantThenOpenTranslation(
        context: Context,
        sourceLanguage: String?,
        targetLanguage: String?,
    ) {
        val app = context.applicationContext
        // A null token means no mic guard handoff was reserved; prepareMicForTranslationHandoff
        // receives only whether one exists.
        val handoffToken: Long? = app.beginTranslationMicGuardHandoff()
        scope.launch {
            val rtcIdle = withContext(Dispatchers.IO) {
                BridgeRecordingPrepCoordinator.prepareMicForTranslationHandoff(
                    app,
                    handoffToken != null,
                )
            }
            // The token is kept only if RTC reached idle; otherwise the reserved guard is
            // cancelled with a reason string and null is handed on.
            val handoff = if (rtcIdle) {
                handoffToken
            } else {
                /** RTC 未进入空闲：撤销已预留的麦克风守卫 */
                if (handoffToken != null) {
                    app.cancelTranslationMicGuardHandoff(
                        handoffToken,
                        "translation_handoff_rtc_not_idle",
                    )
                }
                VoiceRtcDiag.w(
                    TAG,
                    "translation handoff RTC did not reach IDLE; defer mic start until foreground",
                )
                null
            }
            // Arming happens after the idle decision, so the bus gets the handoff token only in
            // the idle case and null otherwise.
            VoiceFeatureAutoStartBus.armTranslation(
                sourceLanguage,
                targetLanguage,
                handoff,
            )
            withContext(Dispatchers.IO) {
                BridgeRecordingPrepCoordinator.dismissAssistForTranslationHandoff(app)
                // The 350 ms pause follows dismissing the assistant and comes before navigation;
                // openRoute runs only once this IO block returns.
                delay(350)
            }
            openRoute(app, "translation")
        }
    }

    private fun releaseAssistantThenOpenRecording(context: Context) {
        val app = context.applicationContext
        scope.launch {
            withContext(Dispatchers.IO) {
                // Both calls share one runCatching, so if mic prep throws, dismissAssistIfOpen is
                // skipped; the delay and navigation still run.
                runCatching {
                    BridgeRecordingPrepCoordinator.prepareMicForBridgeRecording(app)
                    BridgeRecordingPrepCoordinator.dismissAssistIfOpen(app)
                }.onFailure { VoiceRtcDiag.w(TAG, "prep leave assistant failed: ${it.message}") }
                delay(350)
            }
            openRoute(app, "bridgeRecording")
        }
    }

    private fun openRoute(context: Context, route: String) {
        VoiceRtcDiag.d(TAG, "openRoute=$route")
        val runOnMain = {
            val nav = NavControllerHolder.navController
            if (nav != null) {
                runCatching {
                    nav.navigate(route) {
                        // Clears every destination above "main" while keeping "main", so the new
                        // route sits directly on top of it.
                        popUpTo("main") { inclusive = false }
                        launchSingleTop = true
                    }
                    VoiceRtcDiag.i(TAG, "navController → $route ok")
                }.onFailure { VoiceRtcDiag.w(TAG, "navController navigate failed: ${it.message}") }
            } else {
                // With no NavController, only the Intent below carries the route.
                // startMainWithRoute runs even after a successful navigate.
                VoiceRtcDiag.d(TAG, "navController null，依赖 Intent TARGET_ROUTE=$route")
            }
            startMainWithRoute(context, route)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runOnMain()
        } else {
            Handler(Looper.getMainLooper()).post { runOnMain() }
        }
    }

    private fun startMainWithRoute(context: Context, route: String) {
        VoiceRtcDiag.i(TAG, "startMainWithRoute TARGET_ROUTE=$route")
        val i = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context passed in here is the application context
            // rather than an Activity. CLEAR_TOP with SINGLE_TOP delivers the intent to an
            // existing MainActivity on top of the task instead of creating another instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            // The route travels as the TARGET_ROUTE string extra for MainActivity to read.
            putExtra("TARGET_ROUTE", route)
        }
        context.startActivity(i)
    }
}
