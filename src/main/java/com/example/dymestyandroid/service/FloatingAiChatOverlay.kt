/*
 * Opens the intelligent assistant screen in a fresh session, and can first select a recording or
 * translation resource for it. show() passes the entry gate first. It then stores the selected
 * resource in RealtimeVoiceDemoScope and caches the file's title and duration in
 * AssistantVoiceResourceCache. Last, it navigates through the shared NavController on the main
 * thread. When no controller is held, it starts MainActivity with a TARGET_ROUTE extra instead.
 * hide() does nothing.
 */
package com.example.dymestyandroid.service

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.consumeAiChatEntryNavigation
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.VoiceResourcePickItem
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import timber.log.Timber

object FloatingAiChatOverlay {

    private const val TAG = "FloatingAiChat"

    @Suppress("UNUSED_PARAMETER")
    fun show(
        activity: Activity? = null,
        sessionId: String = "",
        businessId: Long = -1L,
        chatType: String = "recording",
        operationId: String = "",
        fileTitle: String = "",
        fileDurationMs: Long = -1L
    ) {
        // When the entry gate returns false, the call is logged as debounced and nothing is
        // selected, cached or opened.
        if (!consumeAiChatEntryNavigation()) {
            Timber.tag(TAG).w("entry debounced, skip open")
            return
        }
        val normalizedOpId = operationId.trim()
        // A resource is selected only when at least one id is present. For example, businessId = 0
        // with operationId = "  " skips selection and only opens the screen.
        if (businessId > 0L || normalizedOpId.isNotEmpty()) {
            // Any chatType other than "translation", compared case-insensitively, is treated as
            // "recording".
            val resourceType = if (chatType.equals("translation", ignoreCase = true)) {
                "translation"
            } else {
                "recording"
            }
            // Non-positive ids and blank operation ids are sent as null rather than as the -1 or
            // empty defaults.
            val raw = RealtimeVoiceSelectedResource(
                type = resourceType,
                id = businessId.takeIf { it > 0L },
                operationId = normalizedOpId.takeIf { it.isNotEmpty() }
            )
            RealtimeVoiceDemoScope.selectedResources = listOf(raw.toSubmitRef())
            val normalizedTitle = fileTitle.trim()
            // Title and duration are cached independently. An empty title with fileDurationMs =
            // 90000 caches only the duration.
            if (normalizedTitle.isNotEmpty() || fileDurationMs > 0L) {
                val item = VoiceResourcePickItem(
                    type = resourceType,
                    id = businessId.coerceAtLeast(0L),
                    title = normalizedTitle,
                    operationId = normalizedOpId.takeIf { it.isNotEmpty() },
                    durationMs = fileDurationMs.takeIf { it > 0L }
                )
                if (normalizedTitle.isNotEmpty()) {
                    AssistantVoiceResourceCache.rememberTitles(listOf(item))
                }
                if (fileDurationMs > 0L) {
                    AssistantVoiceResourceCache.rememberDurations(listOf(item))
                }
            }
        }
        val route = "intelligentAssistant?forceNewSession=true&useAiChatQuickPromptIcons=true"
        val navController = NavControllerHolder.navController
        if (navController != null) {
            // Navigation failures are logged, not thrown. The trailing Unit makes the lambda a ()
            // -> Unit, so it can also be posted as a Runnable.
            val navigate = {
                runCatching {
                    navController.navigate(route) {
                        // With single-top off, a new assistant destination is pushed even if one
                        // is already on top, in line with forceNewSession=true.
                        launchSingleTop = false
                    }
                }.onFailure { error ->
                    Timber.tag(TAG).w(error, "%s", "navigate failed route=$route")
                }
                Unit
            }
            // NavController must be used on the main thread, so calls from other threads are
            // posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                navigate()
            } else {
                Handler(Looper.getMainLooper()).post(navigate)
            }
            return
        }
        // Fallback when no NavController is held: MainActivity receives the route as an extra.
        if (activity != null) {
            val intent = Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("TARGET_ROUTE", route)
            }
            activity.startActivity(intent)
            return
        }
        Timber.tag(TAG).w("no NavController and no Activity, cannot open route=$route")
    }

    fun hide() = Unit
}
