/*
 * Reads the secure setting that names the active voice-interaction service, checks whether it
 * points at this app's service, logs that status, and opens a system settings screen for choosing
 * the default assistant. The check and the log both go through currentVoiceInteractionService, so
 * a missing or blank setting counts as no assistant and is never a match.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import android.content.Intent
import android.provider.Settings

import timber.log.Timber

/**
 * 检测 / 打开系统「默认数字助手应用」设置。
 */
object SystemDefaultAssistantHelper {

    private const val RENNORIO_VOICE_INTERACTION_SERVICE =
        "com.example.dymestyandroid.assistant.RennorioVoiceInteractionService"
    private const val SETTING_VOICE_INTERACTION_SERVICE = "voice_interaction_service"
    private const val TAG = "RennorioVoice"

    fun currentVoiceInteractionService(context: Context): String? {
        return Settings.Secure.getString(
            context.contentResolver,
            SETTING_VOICE_INTERACTION_SERVICE,
        ).takeIf { !it.isNullOrBlank() }
    }

    fun isRennorioDefaultAssistant(context: Context): Boolean {
        val service = currentVoiceInteractionService(context) ?: return false
        // A match needs either the full service class name, or both this app's package name and
        // "VoiceInteraction"; && binds tighter than ||, so the last two tests are paired.
        return service.contains(RENNORIO_VOICE_INTERACTION_SERVICE) ||
            service.contains(context.packageName) && service.contains("VoiceInteraction")
    }

    fun logAssistantStatus(context: Context, source: String) {
        val current = currentVoiceInteractionService(context)
        Timber.tag(TAG).d(
            "[%s] voice_interaction_service=%s, isRennorioDefault=%s",
            source,
            current,
            isRennorioDefaultAssistant(context),
        )
    }

    fun openDefaultAssistantSettings(context: Context): Boolean {
        val intents = listOf(
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
        )
        // Intents are tried in list order, and only the first one that resolves to an activity is
        // started; if none resolves, nothing starts and false is returned.
        for (intent in intents) {
            // The flag is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                Timber.tag(TAG).d("已打开系统默认助手设置: action=${intent.action}")
                return true
            }
        }
        Timber.tag(TAG).w("无法打开系统默认助手设置页")
        return false
    }
}
