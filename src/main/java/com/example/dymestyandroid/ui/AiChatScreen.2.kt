/*
 * Supports the AI chat screen with four kinds of code: small accessors that read or write Compose
 * MutableState values, a logging helper that sends chat events to DetailAnalytics with a
 * normalized session id, a quick-prompt handler that logs the tapped prompt and then submits it to
 * AiChatViewModel, and AiChatTopBar, which builds the screen's top bar. The top bar's remembered
 * click handlers call the same view model to start a new chat session or expand the session list.
 * Quick prompts always log before sending, so the analytics event records the exact text that is
 * submitted.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.locale.stringForSttLanguage
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/**
 * Each read/write pair only reads or assigns state.value; assigning a MutableState makes the
 * composables that read it recompose.
 */
private fun readSelectedIndex(state: MutableState<Int>): Int = state.value

private fun writeSelectedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFourthFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFifthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFifthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVoiceHoldVisual(state: MutableState<VoiceHoldVisual>): VoiceHoldVisual = state.value

private fun readDragOffset(state: MutableState<Pair<Float, Float>>): Pair<Float, Float> = state.value

private fun readSessionId(state: MutableState<Long?>): Long? = state.value

private fun readTitle(state: MutableState<String?>): String? = state.value

/**
 * Sends one event, defaulting to value = 1 with no position or extra map, so a call that passes
 * only an action counts as a single occurrence.
 */
private fun logAiChatPageEvent(
    context: Context,
    pageName: String,
    boundChatSessionId: Long,
    pageTitle: String,
    action: String,
    value: Int? = 1,
    position: Int? = null,
    extra: Map<String, String>? = null,
) {
    // Non-positive ids count as no bound session: 0L or -5L log chatId as null, while 42L logs 42.
    val sid = if (boundChatSessionId <= 0L) null else boundChatSessionId
    DetailAnalytics.logAiChat(
        context = context,
        event = action,
        screen = pageName,
        chatId = sid,
        title = pageTitle,
        value = value,
        position = position,
        extra = extra,
    )
}

private fun onQuickPromptClick(
    context: Context,
    model: AiChatViewModel,
    pageName: String,
    boundChatSessionId: Long,
    pageTitle: String,
    promptResId: Int,
) {
    // The prompt text is resolved once through stringForSttLanguage, and that same string is both
    // logged under the extra key "text" and sent, so the analytics record matches what the model
    // receives.
    val promptText = stringForSttLanguage(context, promptResId)
    logAiChatPageEvent(
        context,
        pageName,
        boundChatSessionId,
        pageTitle,
        "quick_prompt_tap",
        extra = mapOf("text" to promptText),
    )
    // Sending happens only after logging; forceSend = true is passed with null as the second
    // argument.
    model.submitSend(promptText, null, forceSend = true)
}

/**
 * 智能體頁頂欄：對 [com.example.dymestyandroid.ui.components.layout.AppTopBar] 的封裝
 *（透明底、藍色內容、返回），右側為新對話與對話列表兩個 [GlassCircleIconButton]。
 *
 * 回退：有 [onBack] 時呼叫它，否則 popBackStack。
 */
@Composable
fun AiChatTopBar(
    onBack: (() -> Unit)?,
    navHostController: NavHostController,
    modifier: Modifier = Modifier,
    model: AiChatViewModel,
) {
    val title = stringResource(R.string.ai_chat_title)

    // Keyed on onBack and navHostController, so the same lambda instance survives recompositions
    // until one of them changes.
    val onBackClick = remember<() -> Unit>(onBack, navHostController) {
        {
            if (onBack != null) onBack() else navHostController.popBackStack()
            // popBackStack returns a Boolean; the trailing Unit discards it, so the lambda fits ()
            // -> Unit in both branches.
            Unit
        }
    }
    // Keyed on model, so these handlers are rebuilt only when a different view model is passed in;
    // onOpenList asks the model to expand the side sheet by passing true.
    val onNewChat = remember(model) { { model.startNewChatSession() } }
    val onOpenList = remember(model) { { model.onSideSheetExpanded(true) } }

    AppTopBar(
        title = title,
        onBack = onBackClick,
        modifier = modifier,
        containerColor = Color.Transparent,
        contentColor = primaryBlue,
        actions = {
            GlassCircleIconButton(
                iconResId = R.drawable.new_session,
                onClick = onNewChat,
                size = 40.dp,
            )
            GlassCircleIconButton(
                iconResId = R.drawable.open_list,
                onClick = onOpenList,
                size = 40.dp,
            )
        },
    )
}
