/*
 * Hosts the AI chat screen: it obtains an AiChatViewModel, starts its bootstrap from the
 * navigation arguments, and renders top bar, body, side sheet and edit dialog from the single
 * uiState it collects. One-shot effects from the view model drive navigation and the location
 * permission request, whose result is sent back to the view model. Most of the logic is three
 * LaunchedEffect blocks that keep the message list at its bottom: once per session on first load,
 * while a reply streams (only if the user is already near the bottom), and while the input has
 * focus as the keyboard moves.
 */
package com.example.dymestyandroid.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.locale.stringForSttLanguage
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.components.assistant.AiChatQuickPromptCards
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.AssistantBubbleActionBar
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.components.common.VoiceHoldRecordingOverlay
import com.example.dymestyandroid.ui.components.common.VoiceHoldToTalkButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.components.common.editModeSelectedBg
import com.example.dymestyandroid.ui.components.common.editModeSelectionPrimary
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.theme.glassInputFill
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.secondaryBg
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.viewmodel.AiChatEffect
import com.example.dymestyandroid.ui.viewmodel.AiChatUiState
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel
import com.example.dymestyandroid.utils.ToastUtils
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.string.RichTextStringStyle
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

@Composable
fun AiChatScreen(
    navController: NavHostController,
    sessionIdArg: String,
    recordingServerIdArg: Long = -1L,
    chatTypeArg: String = "recording",
    operationIdArg: String = "",
    onCloseRequest: (() -> Unit)? = null,
    topBarDragModifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // The view model is built with the AndroidViewModelFactory, so AiChatViewModel must take an
    // Application, and it is scoped to the current ViewModelStoreOwner.
    val application = context.applicationContext as Application
    val viewModel: AiChatViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val sessionId = uiState.activeSessionId
    val messages = uiState.uiMessages
    val sessionBootstrapLoading = uiState.sessionBootstrapLoading
    val creatingSession = uiState.creatingSession
    val sessionList = uiState.sessionItems
    val sessionListLoading = uiState.sessionListLoading
    val inputText = uiState.inputText
    val voiceInputMode = uiState.voiceInputMode
    val sideSheetExpanded = uiState.sideSheetExpanded
    // True while the view model is either bootstrapping the session or creating a new one; every
    // scroll effect below returns early while it is set.
    val sessionContentLoading = sessionBootstrapLoading || creatingSession
    // These four flags are keyed on sessionId, so switching to another session resets them to
    // their initial values.
    var prevMessageCountForStick by remember(sessionId) { mutableStateOf(0) }
    var prevGenerating by remember(sessionId) { mutableStateOf(false) }
    var initialScrollToBottomDone by remember(sessionId) { mutableStateOf(false) }
    var keepBottomByInputFocus by remember(sessionId) { mutableStateOf(false) }
    var voiceHoldVisual by remember {
        mutableStateOf(VoiceHoldVisual(false, false, emptyList(), false))
    }
    var dragOffset by remember {
        mutableStateOf(Pair<Float, Float>(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))
    }
    var editDialogOpen by remember { mutableStateOf(false) }
    var editingMessage by remember { mutableStateOf<String?>(null) }
    var editText by remember { mutableStateOf("") }
    var enterPageLogged by remember { mutableStateOf(false) }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val finalGranted = hasLocationPermissions(context) ||
            AssistantLocationPermission.fineAndCoarseGranted(grants)
        viewModel.onLocationPermissionResult(finalGranted)
    }

    // Any change to the four arguments cancels a running bootstrap and starts a new one.
    LaunchedEffect(sessionIdArg, recordingServerIdArg, chatTypeArg, operationIdArg) {
        viewModel.bootstrap(
            sessionIdArg,
            recordingServerIdArg,
            chatTypeArg,
            operationIdArg,
        )
    }

    // Keyed on Unit, so the leave event is logged once, when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            logAiChatPageEvent(context, chatTypeArg, recordingServerIdArg, sessionId, "leave_page")
        }
    }

    // Collects the view model's effects for as long as the screen is composed.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                AiChatEffect.OpenRecordingDetail -> navController.navigateHomeAtRecordingTab()
                AiChatEffect.RequestLocationPermission ->
                    locationPermissionLauncher.launch(AssistantLocationPermission.locationPermissionsArray())
            }
        }
    }

    // A reply counts as active if the last message is still streaming, the view model reports
    // streaming, or it is waiting for location.
    val uiMessagesLastStreaming = messages.lastOrNull()?.isStreaming == true
    val bottomReplyActive = uiMessagesLastStreaming || uiState.streaming ||
        uiState.awaitingLocation
    // Recomputed only when a new messages list arrives, and -1 when no message has the assistant
    // role.
    val lastAssistantIdx = remember(messages) {
        messages.indexOfLast { it.role.equals("assistant", ignoreCase = true) }
    }

    val density = LocalDensity.current
    // The list counts as pinned when the last item is within 80dp of the viewport end.
    val isPinnedToBottom by remember(listState, density) {
        derivedStateOf {
            val lay = listState.layoutInfo
            if (lay.totalItemsCount == 0) return@derivedStateOf true
            val last = lay.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf true
            // Only the last two items can count as pinned: with 10 items, a last visible index of
            // 7 gives false, while 8 or 9 goes on to the distance check.
            if (last.index < lay.totalItemsCount - 2) return@derivedStateOf false
            // Example: viewport end 2000px and last item at offset 1800 with size 150 leaves a
            // 50px gap, under 80dp (220px at density 2.75), so the list is pinned.
            lay.viewportEndOffset - (last.offset + last.size) <= with(density) { 80.dp.toPx() }
        }
    }

    // Loading has ended, yet no session id exists and nothing is streaming, so the body shows its
    // failure state.
    val sessionInitFailed = !sessionContentLoading && sessionId.isBlank() && !uiState.streaming

    LaunchedEffect(sessionContentLoading, sessionInitFailed) {
        // enterPageLogged is not keyed on sessionId, so the enter event is logged at most once per
        // composition, on the first successful load.
        if (!sessionContentLoading && !sessionInitFailed && !enterPageLogged) {
            enterPageLogged = true
            logAiChatPageEvent(context, chatTypeArg, recordingServerIdArg, sessionId, "enter_page")
        }
    }

    LaunchedEffect(sessionId, sessionContentLoading, messages.size) {
        if (sessionInitFailed) return@LaunchedEffect
        // An empty list clears the flag so that the first message that arrives later triggers the
        // initial jump.
        if (messages.isEmpty()) {
            initialScrollToBottomDone = false
            return@LaunchedEffect
        }
        if (initialScrollToBottomDone) return@LaunchedEffect
        initialScrollToBottomDone = true
        // Yielding lets the new items reach layout before the scroll runs; runCatching absorbs the
        // failure or cancellation of the scroll.
        yield()
        runCatching { scrollAiChatToTrueBottom(listState, messages.lastIndex) }
    }

    // The keys include the last message's content and suggestions, so every streamed chunk
    // restarts this effect and cancels any pending delayed scroll.
    LaunchedEffect(
        messages.size,
        messages.lastOrNull()?.stableKey,
        messages.lastOrNull()?.isStreaming,
        messages.lastOrNull()?.content,
        messages.lastOrNull()?.suggestions,
        uiState.streaming,
        sessionContentLoading,
    ) {
        if (sessionContentLoading) return@LaunchedEffect
        if (messages.isEmpty()) {
            prevMessageCountForStick = 0
            prevGenerating = false
            return@LaunchedEffect
        }
        val lastIdx = messages.lastIndex
        val newSize = messages.size
        yield()
        // With no reply active, a scroll happens only right after generation ends or when the tail
        // is a finished assistant message with text.
        if (!bottomReplyActive) {
            // Generation has just ended: two scrolls 48ms and a further 120ms later reach the
            // bottom again after the final content settles its height.
            if (prevGenerating) {
                prevGenerating = false
                delay(48)
                runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
                delay(120)
                runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
                prevMessageCountForStick = newSize
            } else {
                val last = messages.lastOrNull()
                val isStreamingReplyTail = last != null &&
                    last.role.equals("assistant", ignoreCase = true) &&
                    last.content.isNotBlank() && !last.isStreaming
                // isStreamingReplyTail is true here for a completed, non-streaming assistant
                // message with non-blank content.
                if (isStreamingReplyTail) {
                    delay(48)
                    runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
                    delay(100)
                    runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
                }
            }
            return@LaunchedEffect
        }
        // Generation is active, so the next inactive pass will treat it as just finished.
        prevGenerating = true
        // When the user has scrolled away from the bottom, the list is left alone and only the
        // count is recorded.
        if (!isPinnedToBottom) {
            prevMessageCountForStick = newSize
            return@LaunchedEffect
        }
        runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
        prevMessageCountForStick = newSize
    }

    // The keyboard inset in pixels changes as the keyboard animates, restarting the effect below
    // on each change.
    val imeBottom = WindowInsets.ime.getBottom(density)
    LaunchedEffect(
        keepBottomByInputFocus,
        imeBottom,
        messages.size,
        messages.lastOrNull()?.stableKey,
        sessionContentLoading,
    ) {
        if (sessionContentLoading) return@LaunchedEffect
        // Follows the bottom only while the input holds focus and there are messages.
        if (!keepBottomByInputFocus || messages.isEmpty()) return@LaunchedEffect
        val lastIdx = messages.lastIndex
        yield()
        // An animated scroll comes first, then an instant scroll to make sure the very bottom is
        // reached.
        runCatching { animateScrollAiChatToBottom(listState, lastIdx) }
        runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
        // With no keyboard showing, nothing further needs to be adjusted.
        if (imeBottom <= 0) return@LaunchedEffect
        // Two more passes at 48ms and a further 96ms track the keyboard's final inset.
        delay(48)
        runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
        delay(96)
        runCatching { scrollAiChatToTrueBottom(listState, lastIdx) }
    }

    // Children of the Box are stacked in order, so the side sheet and the edit dialog are drawn
    // above the scaffold.
    Box(Modifier.fillMaxSize()) {
        // The scaffold records its content into this backdrop, and the side sheet reads it through
        // localLayerBackdrop.
        val backdrop = rememberLayerBackdrop()

        AppScaffold(
            modifier = Modifier
                .background(Color.Transparent)
                .layerBackdrop(backdrop),
            topBar = {
                AiChatTopBar(
                    onCloseRequest = onCloseRequest,
                    navController = navController,
                    topBarDragModifier = topBarDragModifier,
                    viewModel = viewModel,
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            AiChatBody(
                paddingValues = padding,
                sessionInitFailed = sessionInitFailed,
                bottomReplyActive = bottomReplyActive,
                voiceInputMode = voiceInputMode,
                viewModel = viewModel,
                focusManager = focusManager,
                keepBottomByInputFocus = keepBottomByInputFocus,
                inputText = inputText,
                context = context,
                chatTypeArg = chatTypeArg,
                recordingServerIdArg = recordingServerIdArg,
                sessionId = sessionId,
                sessionContentLoading = sessionContentLoading,
                messages = messages,
                uiState = uiState,
                voiceHoldVisual = voiceHoldVisual,
                listState = listState,
                clipboardManager = clipboardManager,
                lastAssistantIdx = lastAssistantIdx,
                editingMessage = editingMessage,
                editText = editText,
                editDialogOpen = editDialogOpen,
                dragOffset = dragOffset,
            )
        }
        // Providing the backdrop lets the side sheet render over the recorded chat content.
        CompositionLocalProvider(localLayerBackdrop provides backdrop) {
            AiChatSideSheet(
                sideSheetExpanded = sideSheetExpanded,
                viewModel = viewModel,
                sessionList = sessionList,
                sessionListLoading = sessionListLoading,
            )
        }
        // Dismissing the dialog clears both the open flag and the message being edited.
        AiChatEditUserMessageDialog(
            visible = editDialogOpen,
            editText = editText,
            onDismiss = {
                editDialogOpen = false
                editingMessage = null
            },
            onSend = remember(viewModel) {
                { text ->
                    submitEditedUserMessage(
                        viewModel = viewModel,
                        editingMessage = editingMessage,
                        onEditDialogOpenChange = { editDialogOpen = it },
                        newText = text,
                    )
                }
            },
        )
    }
}

/*
 * Supports the AI chat screen with four kinds of code: small accessors that read or write Compose
 * MutableState values, a logging helper that sends chat events to DetailAnalytics with a
 * normalized session id, a quick-prompt handler that logs the tapped prompt and then submits it to
 * AiChatViewModel, and AiChatTopBar, which builds the screen's top bar. The top bar's remembered
 * click handlers call the same view model to start a new chat session or expand the session list.
 * Quick prompts always log before sending, so the analytics event records the exact text that is
 * submitted.
 */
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
        onBackClick = onBackClick,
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

/*
 * Lays out the AI chat screen body inside a scaffold: a message area above a bottom input section,
 * with a voice-recording overlay stacked over both. The message area shows exactly one of four
 * views, checked in priority order: the open-failure text, a loading spinner, quick-prompt cards
 * for an empty chat, or the message list. Every changing value is hoisted to the caller and
 * arrives either as a plain value or as a State or MutableState holder, which this code reads and
 * writes only through helper functions. User actions go to AiChatViewModel. The overlay writes its
 * offset into overlayOffsetState and the input section reads it back, so both must be given the
 * same holder.
 */
/**
 * Keeps no remembered state of its own, so it recomposes from whatever the caller passes.
 * inputText and voiceMode are snapshots for this composition, while the MutableState parameters
 * are shared holders that child callbacks write back into.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun AiChatScaffoldContent(
    showOpenFailed: Boolean,
    inputEnabled: Boolean,
    voiceMode: Boolean,
    model: AiChatViewModel,
    manager: FocusManager,
    voiceModeState: MutableState<Boolean>,
    inputText: String,
    context: Context,
    sessionId: String,
    recordId: Long,
    sessionTitle: String,
    isLoadingMessages: Boolean,
    messages: List<AiChatMessageUi>,
    uiState: State<AiChatUiState>,
    voiceHoldState: MutableState<VoiceHoldVisual>,
    listState: LazyListState,
    clipboardManager: ClipboardManager,
    position: Int,
    messageActionState: MutableState<LongPressMessageAction?>,
    actionMenuVisibleState: MutableState<Boolean>,
    actionTargetMessageState: MutableState<AiChatMessageUi?>,
    overlayOffsetState: MutableState<Pair<Float, Float>>,
    innerPadding: PaddingValues,
) {
    // The layout direction is needed so the scaffold's start and end insets resolve to the correct
    // physical left and right sides in right-to-left layouts.
    val direction = LocalLayoutDirection.current
    // Scaffold padding without the bottom inset
    val paddingAdjusted = PaddingValues(
        innerPadding.calculateLeftPadding(direction),
        innerPadding.calculateTopPadding(),
        innerPadding.calculateRightPadding(direction),
        0.dp,
    )
    // The outer box fills the screen without padding and only hosts the padded box.
    Box(modifier = Modifier.fillMaxSize()) {
        // This box stacks the chat column and the recording overlay. The overlay is added last and
        // also has zIndex 48f, so it draws above both the message area and the input section.
        Box(
            modifier = Modifier
                .padding(paddingAdjusted)
                .fillMaxSize()
                .background(Color.Transparent),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the message area all the height left after the input section is
                // measured, which keeps the input pinned to the bottom of the column.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The branches are tested from top to bottom and the first match wins. For
                    // example, with showOpenFailed and isLoadingMessages both true, only the
                    // failure text is shown.
                    when {
                        showOpenFailed -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.record_detail_ai_chat_open_failed),
                                    color = TextPrimary,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                        // Loading applies only when opening did not fail.
                        isLoadingMessages -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(color = PrimaryBlue)
                                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                                    Text(
                                        text = stringResource(R.string.common_loading),
                                        color = TextSecondary,
                                        fontSize = 14.sp,
                                    )
                                }
                            }
                        }
                        // The quick-prompt cards need all three conditions: no messages, no
                        // streaming reply, and no speech-to-text in progress. With an empty list
                        // but streaming true, this branch is skipped and the list branch below is
                        // used instead.
                        messages.isEmpty() && !readUiState(uiState).streaming && !readVoiceHold(voiceHoldState).sttLoading -> {
                            // The tapped card's index is forwarded to onQuickPromptClick together
                            // with the session id, record id and title.
                            AiChatQuickPromptCards(
                                onPromptClick = { index ->
                                    onQuickPromptClick(context, model, sessionId, recordId, sessionTitle, index)
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            )
                        }
                        else -> {
                            // TextSelectionScrollGate supplies the selectionActive flag, which is
                            // passed through to buildChatContent along with the shared action-menu
                            // and voice-hold holders.
                            TextSelectionScrollGate { selectionActive ->
                                buildChatContent(
                                    listState = listState,
                                    messages = messages,
                                    clipboardManager = clipboardManager,
                                    context = context,
                                    sessionId = sessionId,
                                    recordId = recordId,
                                    sessionTitle = sessionTitle,
                                    position = position,
                                    model = model,
                                    messageActionState = messageActionState,
                                    actionMenuVisibleState = actionMenuVisibleState,
                                    actionTargetMessageState = actionTargetMessageState,
                                    voiceHoldState = voiceHoldState,
                                    selectionActive = selectionActive,
                                )
                            }
                        }
                    }
                }
                // The input section is dropped entirely when opening failed, so no send, stop or
                // voice action is available. The weighted message area then takes the full height.
                if (!showOpenFailed) {
                    // onSend passes the inputText captured in this composition. Voice results are
                    // sent with submitSend using skipQuote = true and a null second argument.
                    // Logging events go to logAiChatPageEvent with the session context. Both
                    // overlay offsets are read from the same holder the overlay writes into.
                    AiChatBottomInputSection(
                        voiceMode = voiceMode,
                        onVoiceModeChange = { newVal ->
                            model.onVoiceInputModeChange(newVal)
                            if (newVal) {
                                // Focus is cleared only when switching into voice input, which
                                // moves focus away from the text field. Switching back to text
                                // leaves focus as it is.
                                manager.clearFocus()
                                setVoiceMode(voiceModeState, false)
                            }
                        },
                        inputText = inputText,
                        onInputTextChange = model::onInputTextChange,
                        onVoiceModeStateChange = { setVoiceMode(voiceModeState, it) },
                        inputEnabled = inputEnabled,
                        onSend = { clearFocusAndSend(manager, model, inputText) },
                        onStop = model::stopStreamingGeneration,
                        onVoiceHoldChange = { setVoiceHold(voiceHoldState, it) },
                        onVoiceCommit = { content -> model.submitSend(content, null, skipQuote = true) },
                        onVoiceCancel = {},
                        onLogEvent = { eventName, params, status -> logAiChatPageEvent(context, sessionId, recordId, sessionTitle, eventName, status, extra = params) },
                        voiceHoldVisual = readVoiceHold(voiceHoldState),
                        overlayOffsetX = readOverlayOffset(overlayOffsetState).first,
                        overlayOffsetY = readOverlayOffset(overlayOffsetState).second,
                    )
                }
            }
            // Voice recording overlay drawn above the chat content
            VoiceHoldRecordingOverlay(
                visual = readVoiceHold(voiceHoldState),
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(48f),
                onOverlayOffset = { ox, oy -> setOverlayOffset(overlayOffsetState, ox to oy) },
            )
        }
    }
}

/*
 * Helpers for the AI chat screen. One applies a confirmed message edit through the view model. Two
 * scroll a lazy chat list to its last item, one instantly with correction passes and one animated.
 * The last turns a session timestamp string into local "yyyy-MM-dd HH:mm" text, trying parsers in
 * a fixed order and falling back to the raw input.
 */
/** Closes the edit sheet, clears the editing id and submits the new text for that message. */
private fun onEditConfirmed(
    model: AiChatViewModel,
    editingIdState: MutableState<Long?>,
    editBottomState: MutableState<Boolean>,
    newText: String,
) {
    // Read the id before clearing the state, or the target message is lost; a null id still closes
    // the sheet but submits nothing.
    val id = editingIdState.value
    editBottomState.value = false
    editingIdState.value = null
    if (id != null) {
        model.submitEditUserMessage(id, newText)
    }
}

/** 多次根据真实 viewport / item 位置修正，避免滚动到「倒数第二项」。 */
private suspend fun scrollAiChatToTrueBottom(lazyListState: LazyListState, lastIndex: Int) {
    // A negative index means an empty list, so there is nothing to scroll to.
    if (lastIndex < 0) return
    try {
        lazyListState.scrollToItem(lastIndex, 0)
        // Each of up to eight passes yields so layout can catch up, re-jumps if the item is not
        // laid out yet, and otherwise closes the gap between the item's bottom and the viewport
        // end.
        repeat(8) {
            yield()
            val info = lazyListState.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == lastIndex }
            if (item == null) {
                lazyListState.scrollToItem(lastIndex, 0)
                return@repeat
            }
            val itemBottom = item.offset + item.size
            val viewportEnd = info.viewportEndOffset
            val delta = itemBottom - viewportEnd
            // A gap of 2 px or less counts as reaching the bottom. For example, an item bottom of
            // 1210 against a viewport end of 1200 gives a delta of 10, so the list scrolls by 10.
            if (delta <= 2) return
            lazyListState.scroll { scrollBy(delta.toFloat()) }
        }
    } catch (e: Throwable) {
        // Scrolling failures are ignored.
    }
}

private suspend fun animateScrollAiChatToBottom(lazyListState: LazyListState, lastIndex: Int) {
    if (lastIndex < 0) return
    // Animation failures are swallowed.
    runCatching { lazyListState.animateScrollToItem(lastIndex, 0) }
}

/**
 * 将会话的 last_message_at（ISO-8601 / OffsetDateTime 等形式）转为本地时区下易读显示。
 */
fun formatSessionLastMessageAt(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return ""
    val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val zone = ZoneId.systemDefault()
    // Text carrying an offset keeps its instant and is shifted to the local zone; zone-less forms
    // below are read as local time.
    return runCatching {
        OffsetDateTime.parse(trimmed).atZoneSameInstant(zone).format(pattern)
    }.getOrNull()
        ?: runCatching {
            Instant.parse(trimmed).atZone(zone).format(pattern)
        }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .atZone(zone)
                .format(pattern)
        }.getOrNull()
        ?: runCatching {
            // A space separator becomes 'T', and the text is cut to 19 characters, which drops
            // anything past the seconds.
            val normalized = (
                if (trimmed.contains(' ') && !trimmed.contains('T')) {
                    trimmed.replaceFirst(" ", "T")
                } else {
                    trimmed
                }
                ).take(19)
            LocalDateTime.parse(normalized)
                .atZone(zone)
                .format(pattern)
        }.getOrNull()
        ?: run {
            val epochK = trimmed.toLongOrNull()
            if (epochK != null) {
                // Values below 10^12 are taken as epoch seconds, so 1700000000 becomes
                // 1700000000000 ms.
                val ms = if (epochK < 1_000_000_000_000L) epochK * 1000L else epochK
                runCatching {
                    Instant.ofEpochMilli(ms).atZone(zone).format(pattern)
                }.getOrNull()
            } else null
        }
        ?: raw
}

/*
 * Shows a side drawer that lists AI chat sessions and supports selecting several of them in an
 * edit mode. The main composable keeps edit mode and the selected session ids in local remembered
 * state. It passes per-row flags and callbacks to the private row composable, which reports taps
 * and long presses back up. A long press on any row turns on edit mode and selects that row. While
 * edit mode is on, taps toggle selection instead of opening a session, the header shows select-all
 * or cancel plus done, and a bottom bar shows how many rows are selected.
 */
/** AI 会话历史抽屉 */
@SuppressLint("UnrememberedMutableState")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiChatSessionsSideSheet(
    sessions: List<SessionList>,
    loading: Boolean,
    open: Boolean,
    onClose: () -> Unit,
    selectedSessionId: String?,
    onToggleEditMode: (Boolean) -> Unit = {},
    onSessionClick: (SessionList) -> Unit,
    onNewSession: () -> Unit,
    onDeleteSession: (SessionList) -> Unit,
    sessionListState: LazyListState = rememberLazyListState(),
    userInfo: GetUserInfo? = null,
    onUserInfoClick: () -> Unit = {},
    onInviteClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    drawerCloseRequest: MutableState<Boolean> = remember { mutableStateOf(false) },
    onDeleteSelected: (List<SessionList>, Set<String>) -> Unit = { _, _ -> },
    deleteSelectedEnabled: Boolean = true,
    selectAllRequest: MutableState<Boolean>? = null,
    selectedSnapshot: MutableState<Set<String>>? = null
) {
    // Edit mode and selection live only in this composable's remembered state, so they survive
    // recomposition but reset when the drawer leaves composition.
    var editMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var selectAllRequested by remember { mutableStateOf(false) }
    var pendingDeleteSessions by remember { mutableStateOf(emptyList<SessionList>()) }

    // Clears the selection along with the flag, so entering edit mode again later never shows rows
    // still checked from an earlier pass.
    fun exitEditMode() {
        editMode = false
        selectedIds = emptySet()
    }

    // Both status-bar and navigation-bar insets are applied, so the title and the bottom bar are
    // not drawn under the system bars.
    LiquidGlassSurface {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // 标题行（无分组 tab）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title take whatever width the edit buttons leave, and it is
                // cut to one line with an ellipsis when space runs short.
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.ai_chat_history_title),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 2.dp, end = 8.dp, top = 2.dp),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                if (editMode) {
                    // Compares counts only. For example, 3 sessions with 3 selected ids gives
                    // true, and the button reads cancel. The isNotEmpty check keeps an empty list
                    // with no selection (0 == 0) from counting as all selected.
                    val allSelected = selectedIds.size == sessions.size && sessions.isNotEmpty()
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // One button toggles both ways: when everything is selected it clears the
                        // set, otherwise it replaces the set with every current session id.
                        EditModeActionButton(
                            text = androidx.compose.ui.res.stringResource(if (allSelected) R.string.common_cancel else R.string.common_all),
                            backgroundColor = Color.White,
                            contentColor = textPrimary,
                            onClick = { selectedIds = if (allSelected) emptySet() else sessions.map { it.sessionId }.toSet() }
                        )
                        // Done leaves edit mode through exitEditMode, so the selection is dropped
                        // as well.
                        EditModeActionButton(
                            text = androidx.compose.ui.res.stringResource(R.string.common_done),
                            backgroundColor = editModeDoneBackground,
                            contentColor = Color.White,
                            onClick = { exitEditMode() }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // Weight 1f gives the list area all the height left over, which keeps the delete bar
            // and the final spacer pinned to the bottom of the column.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The branches are checked in order, so loading wins even when sessions are
                // already present. The empty-state text only appears once loading is false and the
                // list is empty.
                when {
                    loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Sized to a fixed 120 by 4 dp bar with rounded ends, centered in the
                            // list area.
                            LinearProgressIndicator(modifier = Modifier.width(120.dp).height(4.dp).clip(RoundedCornerShape(2.dp)), color = primaryBlue, trackColor = rippleColor)
                        }
                    }
                    sessions.isEmpty() -> {
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.ai_chat_session_untitled),
                            modifier = Modifier.padding(8.dp),
                            color = textSecondary,
                            fontSize = 14.sp
                        )
                    }
                    else -> {
                        AppLazyColumn(
                            state = sessionListState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                        ) {
                            // Rows are keyed by sessionId so that Compose keeps each row's state
                            // attached to the right session when the list changes. Ids must be
                            // unique, because lazy lists reject duplicate keys.
                            items(count = sessions.size, key = { sessions[it].sessionId }) { index ->
                                val session = sessions[index]
                                AiChatSessionItemDrawer(
                                    session = session,
                                    isSelected = selectedIds.contains(session.sessionId),
                                    isEditMode = editMode,
                                    onSessionClick = {
                                        if (editMode) selectedIds = if (selectedIds.contains(session.sessionId)) selectedIds - session.sessionId else selectedIds + session.sessionId
                                        else onSessionClick(session)
                                    },
                                    onLongPress = { editMode = true; selectedIds = selectedIds + session.sessionId }
                                )
                            }
                        }
                    }
                }
            }

            // The bar is only composed in edit mode, and its count is read from selectedIds on
            // each recomposition.
            if (editMode) {
                val selectedCount = selectedIds.size
                EditModeSelectedDeleteBar(
                    selectedCount = selectedCount,
                    onSelectAllRequest = { selectAllRequested = true },
                    onDeleteClick = {
                        // 记录待删除的已选会话
                        pendingDeleteSessions = sessions.filter { it.sessionId in selectedIds }
                    }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/** 会话列表项（编辑模式选中框 + 长按进入编辑） */
@Composable
private fun AiChatSessionItemDrawer(
    session: SessionList,
    isSelected: Boolean,
    isEditMode: Boolean,
    onSessionClick: () -> Unit,
    onLongPress: () -> Unit
) {
    // The title is recomputed only when session.title changes, so the regex is not rerun on every
    // recomposition. A null or empty title becomes an empty string.
    val formattedTitle = remember(session.title) {
        val raw = session.title?.takeIf { it.isNotEmpty() }
            ?: ""
        // 仅去除开头的多个 # 及紧随的空格（如 "### " "# "），不删普通 #
        Regex("^#+\\s+").replace(raw, "")
    }
    // The highlighted background needs both edit mode and selection, so a selected id never tints
    // a row outside edit mode.
    val cardBg = if (isEditMode && isSelected) editModeSelectedBg
    else secondaryBg
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(cardBg)
            .combinedClickable(
                indication = if (isEditMode) null else LocalIndication.current,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onSessionClick,
                onLongClick = onLongPress
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The check icon and its spacer are only added in edit mode. Outside edit mode the
            // title starts at the row's left padding.
            if (isEditMode) {
                Icon(
                    imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isSelected) editModeSelectionPrimary else textTertiary
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = formattedTitle,
                modifier = Modifier.weight(1f),
                color = if (isSelected) editModeSelectionPrimary else textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
        }
    }
}

/*
 * Shows a modal dialog for editing a user's chat message. It keeps a local copy of the text and
 * lets the user change it in one styled field. The text goes back to the caller only on confirm,
 * while cancel or dismissal drops the edit.
 */
@Composable
private fun AiChatEditUserMessageDialog(
    visible: Boolean,
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Returning before remember is called drops the edit state whenever the dialog is hidden, so
    // reopening starts again from initialText.
    if (!visible) return
    // Keyed on visible and initialText so that a different message resets the field instead of
    // keeping text typed for an earlier one.
    val editedText = remember(visible, initialText) { mutableStateOf(initialText) }

    GlassDialogScaffold(onDismissRequest = onDismiss) {
        GlassDialogTitle(stringResource(R.string.edit_content))
        // The box stays between 44dp and 230dp tall whatever the text length, and its rounded fill
        // and padding act as the field's visible frame.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp, max = 230.dp)
                .background(glassInputFill, RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // decorationBox draws only the inner field, so the field has no placeholder or border
            // of its own.
            BasicTextField(
                value = editedText.value,
                onValueChange = { editedText.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = textPrimary,
                    fontSize = 18.sp
                ),
                decorationBox = { innerTextField -> innerTextField() }
            )
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // Confirm passes the current text as it stands, even if empty or unchanged. Nothing here
        // hides the dialog, so the caller must set visible to false.
        GlassDialogButtonRow(
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { onConfirm(editedText.value) },
            dismissText = stringResource(R.string.common_cancel),
            onDismiss = onDismiss
        )
    }
}

/*
 * Composable that docks the AI chat input bar at the bottom of the screen. A full-width
 * transparent column lifts itself above whichever is taller, the on-screen keyboard or the
 * navigation bar. It then applies the page's horizontal padding and a 16dp bottom gap. Inside, a
 * LiquidGlassSurface hosts aiChatBottomInputSectionContent, which receives every piece of state
 * and every callback unchanged, plus the current Context. The section holds no state of its own;
 * the caller owns the text, voice mode, overlay state and generation flag and updates them through
 * the callbacks.
 */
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

/*
 * Builds the bottom input bar of an AI chat screen as a stateless composable: text, mode and
 * loading state all come from the caller, and every user action goes back out through callbacks. A
 * leading icon switches between a hold-to-talk voice button and a multi-line text field. The
 * caller must flip isVoiceInputMode in response, because nothing here stores it. While
 * requestNetLoading is true, the controls are disabled or dimmed and a send/stop button stays
 * visible. Voice starts, cancels, results and failures are reported through onTrackEvent before
 * the matching callback runs.
 */
/**
 * In onTrackEvent, the third argument is 1 on the start, cancel and successful-send paths and 0
 * only for a failed transcription. On failure the map carries the failure message instead of the
 * text length.
 */
@Composable
fun AiChatBottomInputSection(
    inputText: String,
    onInputChange: (String) -> Unit,
    onInputFocusChanged: (Boolean) -> Unit,
    sendMsg: () -> Unit,
    onVoiceSend: (String) -> Unit,
    onStop: () -> Unit,
    requestNetLoading: Boolean,
    isVoiceInputMode: Boolean,
    onVoiceInputModeChange: (Boolean) -> Unit,
    onSwitchToVoice: () -> Unit,
    btnVisual: VoiceHoldVisual,
    onReleaseModeToTextChange: (Boolean) -> Unit,
    cancelThreshold: Float,
    releaseToTextThreshold: Float,
    onTrackEvent: (String, Map<String, String>?, Int) -> Unit,
) {
    // The context is read here, during composition, because the failure lambda runs later, outside
    // it. It is used only for the toast.
    val ctx = LocalContext.current

    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        ) {
            // The icon shows the mode a tap would switch to: keyboard while in voice mode, voice
            // otherwise. The content description is the same string in both modes. While loading,
            // taps are ignored and the icon is dimmed to 0.38 alpha.
            Image(
                painter = painterResource(
                    if (isVoiceInputMode) R.drawable.keyboard else R.drawable.say_icon,
                ),
                contentDescription = stringResource(R.string.ai_chat_voice_switch_to_keyboard),
                modifier = Modifier
                    .size(28.dp)
                    .alpha(if (requestNetLoading) 0.38f else 1f)
                    .noRippleClick(enabled = !requestNetLoading) {
                        // This only asks the caller to flip the mode. The icon and input area
                        // change once the caller passes the new value back in.
                        onVoiceInputModeChange(!isVoiceInputMode)
                    },
            )
            if (isVoiceInputMode) {
                // On a successful transcription, two events fire in order: the result with the
                // text length (for "hello", text_len is "5"), then the send. Only after both does
                // onVoiceSend get the text. Starting a hold also calls onSwitchToVoice so the
                // caller can react when recording begins.
                VoiceHoldToTalkButton(
                    enabled = !requestNetLoading,
                    systemVisual = btnVisual,
                    onReleaseModeToTextChange = onReleaseModeToTextChange,
                    onTranscribeSend = { text ->
                        onTrackEvent(
                            "voice_stt_result",
                            mapOf("text_len" to text.length.toString()),
                            1,
                        )
                        onTrackEvent("voice_record_send", null, 1)
                        onVoiceSend(text)
                    },
                    onBeginHold = {
                        onTrackEvent("voice_record_start", null, 1)
                        onSwitchToVoice()
                    },
                    onHoldCancel = {
                        onTrackEvent("voice_record_cancel", null, 1)
                    },
                    onTranscribeFailed = { msg ->
                        onTrackEvent("voice_stt_result", mapOf("reason" to msg), 0)
                        ToastUtils.showShort(ctx, msg)
                    },
                    cancelThreshold = cancelThreshold,
                    releaseToTextThreshold = releaseToTextThreshold,
                    modifier = Modifier.weight(1f),
                    height = 44.dp,
                )
            } else {
                // While loading, the field is readOnly instead of removed, so it keeps its text
                // but refuses edits. weight(1f) makes it fill the width left by the icon and
                // button. It grows from 44 to 120 dp, up to 5 lines.
                BasicTextField(
                    value = inputText,
                    onValueChange = onInputChange,
                    readOnly = requestNetLoading,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp, max = 120.dp)
                        .onFocusChanged { fs -> onInputFocusChanged(fs.isFocused) }
                        .alpha(if (requestNetLoading) 0.55f else 1f),
                    textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    singleLine = false,
                    maxLines = 5,
                    cursorBrush = SolidColor(primaryBlue),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder appears only for a truly empty string.
                            // Whitespace-only input hides it, even though sending stays blocked.
                            if (inputText.isEmpty()) {
                                Text(
                                    stringResource(R.string.assistant_pleaseholder),
                                    color = textTertiary,
                                    fontSize = 15.sp,
                                )
                            }
                            // inner is drawn after the placeholder, so the typed text and cursor
                            // sit on top of it in the same Box.
                            inner()
                        }
                    },
                )
            }
            // In voice mode the button is only shown while a request runs, so it can be stopped
            if (!isVoiceInputMode || requestNetLoading) {
                // canSend is true only in text mode, with non-blank input and no running request.
                // For example, input of two spaces in text mode gives false. isBusy passes the
                // loading flag so the same button can offer onStop.
                AiChatSendStopButton(
                    isBusy = requestNetLoading,
                    canSend = !isVoiceInputMode && inputText.isNotBlank() && !requestNetLoading,
                    onSend = sendMsg,
                    onStop = onStop,
                )
            }
        }

    }
}

/*
 * Draws two pieces of a chat screen: an icon button that switches between send and stop, and a
 * user message bubble pinned to the trailing edge. The button takes its icon, accessibility label,
 * dimming and click action from the same generating flag, so all four stay in step. The bubble
 * limits its width against the parent's constraints and stacks caller content beneath it in the
 * same column.
 */
/**
 * Shared corner radius passed to GlassCard as its shape, so every bubble is rounded alike.
 */
private val AiChatBubbleCornerRadius = 18.dp

@Composable
private fun AiChatSendStopButton(
    generating: Boolean,
    sendEnabled: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit
) {
    val showAsStop = generating
    // While generating the button stays clickable so the user can stop.
    val effectiveEnabled = generating || sendEnabled
    
    // Generating wins over sendEnabled: generating=true shows stop even when sendEnabled=false,
    // while generating=false with sendEnabled=false shows send at 0.38 alpha.
    val iconId = if (showAsStop) R.drawable.stop else R.drawable.send
    val description = if (showAsStop) {
        stringResource(R.string.ai_chat_stop)
    } else {
        stringResource(R.string.ai_chat_send)
    }
    
    Image(
        painter = painterResource(iconId),
        contentDescription = description,
        modifier = UiUtil.noRippleClick(
            Modifier
                .size(32.dp)
                .alpha(if (effectiveEnabled) 1f else 0.38f),
            enabled = effectiveEnabled
        ) {
            // Reads the same showAsStop used for the icon, so the action taken matches what is
            // drawn.
            if (showAsStop) {
                onStop()
            } else {
                onSend()
            }
        }
    )
}

@Composable
fun UserChatBubble(
    text: String,
    modifier: Modifier = Modifier,
    belowBubble: @Composable () -> Unit = {}
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The bubble takes at most 85% of the available width.
        val bubbleMaxWidth = maxWidth * 0.85f
        val bubbleColor = primaryBlue
        val contentColor = Color.White
        
        // On a 400dp-wide parent the column is capped at 340dp; since only a maximum is set, short
        // text leaves a narrower column at the trailing edge.
        val alignment = Alignment.CenterEnd
        
        Column(
            modifier = Modifier
                .widthIn(max = bubbleMaxWidth)
                .align(alignment),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GlassCard (
                modifier = modifier,
                shape = AiChatBubbleCornerRadius,
                containerColor = bubbleColor
            ) {
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                )
            }
            // Shares the capped column and Start alignment, so it lines up under the bubble's
            // leading edge.
            belowBubble()
        }
    }
}

/*
 * Builds the markdown styling for an assistant chat bubble and passes it, along with the bubble's
 * text, state flags, suggestions and callbacks, to AssistantChatBubbleLambda3 inside a full-width
 * BoxWithConstraints. The RichTextStyle is wrapped in remember with no keys, so it is built once
 * and then reused on every recomposition of the bubble.
 */
/**
 * The translucent white fill is drawn behind fenced code blocks after the modifier clips them to
 * the rounded code corner radius.
 */
private val AiChatGlassCodeBackground = Color.White.copy(alpha = 0.35f)

@Composable
private fun AssistantChatBubble(
    markdownSource: String,
    isStreaming: Boolean,
    showActions: Boolean,
    selectionClearKey: Int = 0,
    onClearTextSelection: () -> Unit = {},
    suggestions: List<String> = emptyList(),
    onSuggestionClick: (String) -> Unit = {},
    onCopy: () -> Unit,
    onRegenerate: () -> Unit,
) {
    /** Heading sizes and line heights for h1 and h2; every deeper level uses the h3 values. */
    val headingTextStyle = remember {
        // Any level other than 1 or 2 falls to 16.sp, including 0 or negative values, so an h6
        // renders the same size as an h3.
        fun headingFont(level: Int) = when (level) {
            1 -> 18.sp
            2 -> 17.sp
            else -> 16.sp
        }
        // Each line height is the font size plus 8.sp, for example 18/26 for h1 and 16/24 for h3
        // and deeper.
        fun headingLineHeight(level: Int) = when (level) {
            1 -> 26.sp
            2 -> 25.sp
            else -> 24.sp
        }
        // Headings and bold spans both use FontWeight.Normal, so headings are set apart by
        // primaryBlue and size, and bold spans only get textPrimary coloring.
        RichTextStyle(
            paragraphSpacing = 8.sp,
            headingStyle = { level, _ ->
                TextStyle(
                    color = primaryBlue,
                    fontSize = headingFont(level),
                    fontWeight = FontWeight.Normal,
                    lineHeight = headingLineHeight(level),
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                    .background(AiChatGlassCodeBackground),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = textPrimary, fontWeight = FontWeight.Normal),
                italicStyle = SpanStyle(color = textPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(
                    color = textPrimary,
                    fontFamily = FontFamily.Monospace,
                ),
            ),
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The arguments are positional and not in this function's parameter order. The
        // BoxWithConstraints scope is passed as this, which exposes the measured width
        // constraints.
        AssistantChatBubbleLambda3(suggestions, isStreaming, showActions, selectionClearKey, onClearTextSelection, markdownSource, headingTextStyle, onCopy, onRegenerate, onSuggestionClick, this)
    }
}

/*
 * Renders the body of an assistant chat bubble inside a Box. Blank text shows animated thinking
 * dots only while streaming, and otherwise shows nothing. Non-blank text goes through
 * assistantChatBubbleText under a fixed 16sp text style, and it is wrapped in a SelectionContainer
 * only once streaming has stopped. When showActions is true, an action bar is added below the
 * text, and taps on that area call onTap.
 */
// Box content of the assistant chat bubble: the message text or thinking dots, then the optional action bar.
@Composable
private fun BoxScope.assistantChatBubbleContent(
    showActions: Boolean,
    bubbleKey: Int,
    onTap: () -> Unit,
    text: String,
    isStreaming: Boolean,
    style: RichTextStyle,
    onAction: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    // The outer column fills the width the Box allows, so the text block and the action bar share
    // one width.
    val assistantContentWeightMod = Modifier.fillMaxWidth()
    Column(modifier = assistantContentWeightMod) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
            // Blank text that is not streaming renders no body, leaving only the padding and, if
            // shown, the action bar.
            if (text.isBlank()) {
                if (isStreaming) {
                    ThinkingWithDotsText(
                        color = textPrimary,
                        fontSize = 16.sp,
                        dotsEnabled = true,
                    )
                }
            } else {
                // Built once so that the streaming branch and the selectable branch render
                // identically styled text.
                val bubbleRichTextColumnContent: @Composable () -> Unit = {
                    ProvideTextStyle(
                        value = TextStyle(
                            color = textPrimary,
                            fontSize = 16.sp,
                            // Extra line spread.
                            lineHeight = 22.sp,
                        ),
                    ) {
                        assistantChatBubbleText(
                            style = style,
                            text = text,
                            isStreaming = isStreaming,
                        )
                    }
                }
                // Streaming text skips the SelectionContainer, so selection is only available on
                // finished text.
                if (isStreaming) {
                    bubbleRichTextColumnContent()
                } else {
                    // Finished messages are selectable; keyed per bubble.
                    key(bubbleKey) {
                        SelectionContainer {
                            bubbleRichTextColumnContent()
                        }
                    }
                }
            }
        }
        if (showActions) {
            // Keyed on onTap, so the same handler instance survives recomposition until a
            // different onTap lambda arrives.
            val tapBelowThoughtPinHandler = remember(onTap) {
                PointerInputEventHandler { detectTapGestures(onTap = { onTap() }) }
            }
            // pointerInput is keyed on bubbleKey, tying the tap detection for this area to the
            // bubble's identity.
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 6.dp)
                    .pointerInput(bubbleKey, tapBelowThoughtPinHandler),
            ) {
                // The two callbacks are passed by position, with the bar in its non-compact form
                // and 6dp of vertical padding.
                AssistantBubbleActionBar(
                    onAction,
                    onSecondaryAction,
                    compact = false,
                    verticalPadding = 6.dp,
                )
            }
        }
    }
}
