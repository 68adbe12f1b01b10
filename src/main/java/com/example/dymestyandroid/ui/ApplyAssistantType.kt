/*
 * Saves the chosen assistant type, copies it into the Compose state holders, switches a component
 * alias to match, closes the selector, and then reads again whether the system default assistant
 * is this app.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.assistant.SystemDefaultAssistantHelper
import com.example.dymestyandroid.storage.AssistantPrefs

/**
 * 应用助手类型设置
 */
internal suspend fun applyAssistantType(
    ctx: Context,
    type: String,
    assistantAliasName: String,
    assistantType: MutableState<String>,
    isAliasEnabled: MutableState<Boolean>,
    showAssistantSelector: MutableState<Boolean>,
    systemDefaultIsRennorio: MutableState<Boolean>
) {
    AssistantPrefs.setAssistantType(ctx, type)
    assistantType.value = type
    // Only the exact string "rennorio" turns the alias on; every other type turns it off.
    val rennorioTargetEnabled = type == "rennorio"
    setComponentAliasState(ctx, assistantAliasName, rennorioTargetEnabled)
    isAliasEnabled.value = rennorioTargetEnabled
    showAssistantSelector.value = false
    // This check runs after the alias has been switched.
    systemDefaultIsRennorio.value = SystemDefaultAssistantHelper.isRennorioDefaultAssistant(ctx)
}
