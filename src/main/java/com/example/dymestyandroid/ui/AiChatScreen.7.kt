/*
 * Composable that docks the AI chat input bar at the bottom of the screen. A full-width
 * transparent column lifts itself above whichever is taller, the on-screen keyboard or the
 * navigation bar. It then applies the page's horizontal padding and a 16dp bottom gap. Inside, a
 * LiquidGlassSurface hosts aiChatBottomInputSectionContent, which receives every piece of state
 * and every callback unchanged, plus the current Context. The section holds no state of its own;
 * the caller owns the text, voice mode, overlay state and generation flag and updates them through
 * the callbacks.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding

// Bottom input section composable: lays out the input surface and forwards its state to the inner content.
// Members used here but declared elsewhere in this file:
//   private fun BoxScope.aiChatBottomInputSectionContent(assistantGenerating: Boolean, voiceInputMode: Boolean, onVoiceInputModeChange: (Boolean) -> Unit, voiceOverlayState: VoiceHoldVisual, onVoiceHoldVisualChange: (VoiceHoldVisual) -> Unit, onAiChatAnalytics: (String, Map<String, String>, Int) -> Unit, onSubmitVoiceTranscript: (String) -> Unit, onVoiceHoldStart: () -> Unit, context: Context, cancelHitTopPx: Float, cancelHitBottomPx: Float, onTextInputFocusChanged: (Boolean) -> Unit, inputText: String, onInputTextChange: (String) -> Unit, onSendFromIme: () -> Unit, onStopGeneration: () -> Unit)
@Composable
private fun AiChatBottomInputSection(
    voiceInputMode: Boolean,
    onVoiceInputModeChange: (Boolean) -> Unit,
    inputText: String,
    onInputTextChange: (String) -> Unit,
    onTextInputFocusChanged: (Boolean) -> Unit,
    assistantGenerating: Boolean,
    onSendFromIme: () -> Unit,
    onStopGeneration: () -> Unit,
    onVoiceHoldVisualChange: (VoiceHoldVisual) -> Unit,
    onSubmitVoiceTranscript: (String) -> Unit,
    onVoiceHoldStart: () -> Unit,
    onAiChatAnalytics: (String, Map<String, String>, Int) -> Unit = { _, _, _ -> },
    voiceOverlayState: VoiceHoldVisual,
    /** 取消判定区域上边界（px） */
    cancelHitTopPx: Float = Float.POSITIVE_INFINITY,
    /** 取消判定区域下边界（px） */
    cancelHitBottomPx: Float = Float.POSITIVE_INFINITY,
) {
    // The Context is read once per composition from the composition local and handed down
    // explicitly, because the inner content takes it as a plain parameter rather than reading it
    // itself.
    val context = LocalContext.current

    // 输入框壳
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
            .padding(horizontal = pageContentHorizontalPadding)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 输入面使用轻玻璃 pill
        LiquidGlassSurface(
            Modifier.fillMaxWidth(),
            24.dp,
        ) {
            // Every argument is forwarded by name. When the caller omits the cancel-region bounds,
            // both arrive as Float.POSITIVE_INFINITY. When the caller omits onAiChatAnalytics, it
            // arrives as a lambda that ignores its three arguments, so analytics calls from the
            // content do nothing. Changing a parameter here means changing the content's signature
            // too.
            aiChatBottomInputSectionContent(
                voiceInputMode = voiceInputMode,
                onVoiceInputModeChange = onVoiceInputModeChange,
                inputText = inputText,
                onInputTextChange = onInputTextChange,
                onTextInputFocusChanged = onTextInputFocusChanged,
                assistantGenerating = assistantGenerating,
                onSendFromIme = onSendFromIme,
                onStopGeneration = onStopGeneration,
                onVoiceHoldVisualChange = onVoiceHoldVisualChange,
                onSubmitVoiceTranscript = onSubmitVoiceTranscript,
                onVoiceHoldStart = onVoiceHoldStart,
                voiceOverlayState = voiceOverlayState,
                onAiChatAnalytics = onAiChatAnalytics,
                context = context,
                cancelHitTopPx = cancelHitTopPx,
                cancelHitBottomPx = cancelHitBottomPx,
            )
        }
    }
}
