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

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.clickable
import androidx.compose.animation.AnimatedVisibilityScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.SnackbarHostState
import android.app.Application
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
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
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.AssistantBubbleActionBar
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.EditNameDialog
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.glassInputFill
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AiChatEffect
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel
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
    sessionId: String,
    businessId: Long = -1L,
    chatType: String = "recording",
    operationId: String = "",
    onCloseRequest: (() -> Unit)? = null,
    topBarDragModifier: Modifier = Modifier,
) {
    // The route arguments under the names the body uses; sessionId itself is taken over below by
    // the view model's active session.
    val sessionIdArg = sessionId
    val recordingServerIdArg = businessId
    val chatTypeArg = chatType
    val operationIdArg = operationId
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
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    @Suppress("NAME_SHADOWING")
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
    // The holders below are also handed to the body, whose children write them back.
    val keepBottomByInputFocusState = remember(sessionId) { mutableStateOf(false) }
    var keepBottomByInputFocus by keepBottomByInputFocusState
    val voiceHoldVisualState = remember {
        mutableStateOf(VoiceHoldVisual(false, false, emptyList(), false))
    }
    val dragOffsetState = remember {
        mutableStateOf(Pair<Float, Float>(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))
    }
    val editDialogOpenState = remember { mutableStateOf(false) }
    var editDialogOpen by editDialogOpenState
    val editingMessageState = remember { mutableStateOf<Long?>(null) }
    var editingMessage by editingMessageState
    val editTextState = remember { mutableStateOf("") }
    val editText by editTextState
    var enterPageLogged by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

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
    val latestSessionId by rememberUpdatedState(sessionId)
    DisposableEffect(Unit) {
        onDispose {
            logAiChatPageEvent(context, chatTypeArg, recordingServerIdArg, latestSessionId, "leave_page")
        }
    }

    // Collects the view model's effects for as long as the screen is composed.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                AiChatEffect.OpenRecordingDetail -> navController.navigateHomeAtRecordingTab()
                AiChatEffect.RequestLocationPermission ->
                    locationPermissionLauncher.launch(locationRuntimePermissionsArray())
                is AiChatEffect.NavigateToSession ->
                    AiChatEffectCollector(navController, locationPermissionLauncher).emit(effect)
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
            snackbarHost = { AiChatSnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
        ) { padding ->
            AiChatContentLambda(
                bootstrapFailed = sessionInitFailed,
                assistantOutputActive = bottomReplyActive,
                voiceInputMode = voiceInputMode,
                viewModel = viewModel,
                focusManager = focusManager,
                keepBottomByInputFocus = keepBottomByInputFocusState,
                inputText = inputText,
                context = context,
                chatTypeArg = chatTypeArg,
                recordingServerIdArg = recordingServerIdArg,
                activeSessionId = sessionId,
                snackbarHostState = snackbarHostState,
                scope = scope,
                sessionContentLoading = sessionContentLoading,
                uiMessages = messages,
                uiState = uiStateHolder,
                voiceHoldVisual = voiceHoldVisualState,
                listState = listState,
                clipboard = clipboardManager,
                lastAssistantIndex = lastAssistantIdx,
                editUserMessageId = editingMessageState,
                editInitialText = editTextState,
                editDialogVisible = editDialogOpenState,
                cancelHitBand = dragOffsetState,
            )(padding)
        }
        // Providing the backdrop lets the side sheet render over the recorded chat content.
        CompositionLocalProvider(localLayerBackdrop provides backdrop) {
            AiChatSideSheet(
                overlayActive = sideSheetExpanded,
                chatSessions = sessionList,
                sessionsLoading = sessionListLoading,
                viewModel = viewModel,
            )
        }
        // Dismissing the dialog clears both the open flag and the message being edited.
        AiChatEditUserMessageDialog(
            visible = editDialogOpen,
            initialText = editText,
            onDismiss = {
                editDialogOpen = false
                editingMessage = null
            },
            onConfirm = remember(viewModel) {
                { text: String ->
                    onEditConfirmed(
                        model = viewModel,
                        editingIdState = editingMessageState,
                        editBottomState = editDialogOpenState,
                        newText = text,
                    )
                }
            },
        )
    }
}

/*
 * Supports the AI chat screen with three kinds of code: small accessors that read or write Compose
 * MutableState values, a logging helper that sends chat events to DetailAnalytics with a
 * normalized session id, and a quick-prompt handler that logs the tapped prompt and then submits
 * it to AiChatViewModel (the top bar is AiChatTopBar in AiChatTopBar.kt). Quick prompts always log before sending, so the analytics event records the exact text that is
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
 * Sends one event, defaulting to value = 1 with no extra map, so a call that passes only an action
 * counts as a single occurrence.
 */
internal fun logAiChatPageEvent(
    context: Context,
    chatType: String,
    recordingServerId: Long,
    sessionId: String,
    action: String,
    value: Int? = 1,
    extras: Map<String, Any?>? = null,
) {
    // Non-positive ids count as no bound recording: 0L or -5L log bizId as null, while 42L logs 42.
    val bizId = if (recordingServerId <= 0L) null else recordingServerId
    DetailAnalytics.logAiChat(
        context = context,
        action = action,
        chatType = chatType,
        bizId = bizId,
        sessionId = sessionId.trim().ifBlank { null },
        result = value,
        ext = extras?.mapNotNull { (k, v) -> v?.let { k to it.toString() } }?.toMap(),
    )
}

internal fun onQuickPromptClick(
    context: Context,
    model: AiChatViewModel,
    chatType: String,
    recordingServerId: Long,
    sessionId: String,
    promptResId: Int,
) {
    // The prompt text is resolved once through stringForSttLanguage, and that same string is both
    // logged under the extra key "text" and sent, so the analytics record matches what the model
    // receives.
    val promptText = stringForSttLanguage(context, promptResId)
    logAiChatPageEvent(
        context,
        chatType,
        recordingServerId,
        sessionId,
        "quick_prompt_tap",
        extras = mapOf("text" to promptText),
    )
    // Sending happens only after logging; bypassVoiceInputMode = true is passed with null as the
    // second argument.
    model.submitSend(promptText, null, bypassVoiceInputMode = true)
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
 * LiquidGlassSurface hosts AiChatBottomInputSectionContent, which receives every piece of state
 * and every callback unchanged, plus the snackbar host and scope. The section holds no state of its own;
 * the caller owns the text, voice mode, overlay state and generation flag and updates them through
 * the callbacks.
 */
// Bottom input section composable: lays out the input surface and forwards its state to the inner content
// (AiChatBottomInputSectionContent).
@Composable
internal fun AiChatBottomInputSection(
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
    onAiChatAnalytics: (String, Map<String, String>?, Int) -> Unit = { _, _, _ -> },
    voiceOverlayState: VoiceHoldVisual,
    /** 取消判定区域上边界（px） */
    cancelHitTopPx: Float = Float.POSITIVE_INFINITY,
    /** 取消判定区域下边界（px） */
    cancelHitBottomPx: Float = Float.POSITIVE_INFINITY,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
) {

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
            AiChatBottomInputSectionContent(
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
                scope = scope,
                snackbarHostState = snackbarHostState,
                cancelHitTopPx = cancelHitTopPx,
                cancelHitBottomPx = cancelHitBottomPx,
            )()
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
internal fun AiChatSendStopButton(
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
                cornerRadius = AiChatBubbleCornerRadius,
                tint = bubbleColor,
                tintAlpha = 1f,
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
 * text, state flags, suggestions and callbacks, to AssistantChatBubbleBody inside a full-width
 * BoxWithConstraints. The RichTextStyle is wrapped in remember with no keys, so it is built once
 * and then reused on every recomposition of the bubble.
 */
/**
 * The translucent white fill is drawn behind fenced code blocks after the modifier clips them to
 * the rounded code corner radius.
 */
private val AiChatGlassCodeBackground = Color.White.copy(alpha = 0.35f)

@Composable
internal fun AssistantChatBubble(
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
        AssistantChatBubbleBody(suggestions, isStreaming, showActions, selectionClearKey, onClearTextSelection, markdownSource, headingTextStyle, onCopy, onRegenerate, onSuggestionClick, this)
    }
}

/**
 * The bubble itself, laid out in the BoxWithConstraints scope of AssistantChatBubble: a glass card
 * capped at 85% of the width holds assistantChatBubbleContent, and the suggested follow-up
 * questions follow below it once streaming has ended.
 */
@Composable
private fun AssistantChatBubbleBody(
    suggestions: List<String>,
    isStreaming: Boolean,
    showActions: Boolean,
    selectionClearKey: Int,
    onClearTextSelection: () -> Unit,
    markdownSource: String,
    style: RichTextStyle,
    onCopy: () -> Unit,
    onRegenerate: () -> Unit,
    onSuggestionClick: (String) -> Unit,
    scope: BoxWithConstraintsScope,
) {
    Column(
        modifier = Modifier
            .widthIn(max = scope.maxWidth * 0.85f)
            .padding(end = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = AiChatBubbleCornerRadius,
        ) {
            assistantChatBubbleContent(
                showActions = showActions,
                bubbleKey = selectionClearKey,
                onTap = onClearTextSelection,
                text = markdownSource,
                isStreaming = isStreaming,
                style = style,
                onAction = onCopy,
                onSecondaryAction = onRegenerate,
            )
        }
        if (suggestions.isNotEmpty() && !isStreaming) {
            Spacer(Modifier.height(AppDimens.componentGap))
            suggestions.forEach { raw ->
                val query = raw.trim()
                if (query.isNotEmpty()) {
                    GlassCard(
                        modifier = with(UiUtil) {
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .noRippleClick(onClick = { onSuggestionClick(query) })
                        },
                        cornerRadius = AiChatBubbleCornerRadius,
                    ) {
                        Text(
                            text = query,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = primaryBlue,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }
        }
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
                        enabled = true,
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
                        MarkdownTextStyleContent(
                            richStyle = style,
                            markdownSource = text,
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
                // The two callbacks are passed by position, with 6dp of vertical spacing.
                AssistantBubbleActionBar(
                    onAction,
                    onSecondaryAction,
                    verticalSpacing = 6.dp,
                )
            }
        }
    }
}

@Composable
private fun AiChatSideSheet(
    overlayActive: Boolean,
    chatSessions: List<SessionList>,
    sessionsLoading: Boolean,
    viewModel: AiChatViewModel,
) {
    // Each callback is remembered against viewModel, so the side sheet gets the same lambda
    // instances on every recomposition. New ones are made only when the view model changes.
    val closeSideSheet =
        remember(viewModel) {
            {
                viewModel.onSideSheetExpanded(false)
            }
        }
    val renameSessionFromSideSheet =
        remember(viewModel) {
            { item: SessionList, newTitle: String ->
                viewModel.renameSession(item, newTitle)
            }
        }
    val deleteSessionFromSideSheet =
        remember(viewModel) {
            { items: List<SessionList> ->
                viewModel.deleteSessions(items)
            }
        }
    val openSessionFromSideSheet =
        remember(viewModel) {
            { item: SessionList ->
                viewModel.openSession(item)
            }
        }
    // A zIndex of 800 draws the side sheet above its siblings in the same parent layout.
    AiChatSessionsSideSheet(
        modifier = Modifier.fillMaxSize().zIndex(800f),
        expanded = overlayActive,
        onDismiss = closeSideSheet,
        sessions = chatSessions,
        loading = sessionsLoading,
        onRenameSession = renameSessionFromSideSheet,
        onDeleteSessions = deleteSessionFromSideSheet,
        onOpenSession = openSessionFromSideSheet,
    )
}

/*
 * Draws a chat-session side sheet that fades in when `expanded` turns true and out when it turns
 * false, with its width set to 70% of the screen width. Five remembered state holders (edit mode, selected ids, delete confirmation,
 * rename target and too-long-title notice) are created here. The same holders go both to the
 * dialogs and to the list helper, so all of them act on one shared state. A non-null rename target
 * opens the rename dialog. The delete dialog's confirm hands the current sessions and the
 * selection to a helper that receives `onDeleteSessions`.
 */
// Side sheet listing the chat sessions, with its rename, title-too-long and delete dialogs.
@Composable
private fun AiChatSessionsSideSheet(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onDismiss: () -> Unit,
    sessions: kotlin.collections.List<SessionList>,
    loading: Boolean,
    onRenameSession: (SessionList, String) -> Unit,
    onDeleteSessions: (kotlin.collections.List<SessionList>) -> Unit,
    onOpenSession: (SessionList) -> Unit
) {
    // The holders stay composed while collapsed so the sheet can fade out; the effect below
    // leaves edit mode and clears the rename target when the sheet collapses.
    run {
        val configuration = LocalConfiguration.current
        // `screenWidthDp` is an Int, so multiplying by 0.7f gives a Float; a 360dp-wide screen
        // gives a 252.0dp sheet.
        val width = (configuration.screenWidthDp * 0.7f).dp
        val listState = rememberLazyListState()
        val editMode = remember { mutableStateOf(false) }
        // The ids live in an immutable Set, so repeated ids collapse and a change must assign a
        // new set for Compose to see it.
        val selectedIds = remember { mutableStateOf(emptySet<String>()) }
        val showDeleteDialog = remember { mutableStateOf(false) }
        // Null means no rename is in progress; any non-null session makes the rename dialog appear
        // below.
        val renameTarget = remember { mutableStateOf<SessionList?>(null) }
        val showTooLongDialog = remember { mutableStateOf(false) }

        // The effect is keyed on `sessions` as well as `expanded`, so a new session list also
        // restarts it and scrolls back to the first item.
        LaunchedEffect(expanded, sessions) {
            if (!expanded) {
                `AiChatSessionsSideSheet$exitEditMode`(editMode, selectedIds)
                `AiChatSessionsSideSheet$setRenameTarget`(renameTarget, null)
            } else {
                // Scroll failures are ignored
                runCatching { listState.scrollToItem(0) }
            }
        }

        // The target is read once into a local, so the dialog's initial name and its confirm
        // callback both refer to this same session.
        val renameSession = `AiChatSessionsSideSheet$readRenameTarget`(renameTarget)
        if (renameSession != null) {
            // Titles are capped at 80 characters in the field; the confirm helper also gets the
            // too-long flag holder and the rename target holder.
            EditNameDialog(
                visible = true,
                title = stringResource(id = R.string.ai_chat_rename_session),
                initialText = renameSession.title,
                maxLength = AI_CHAT_SESSION_TITLE_MAX,
                placeholder = stringResource(id = R.string.ai_chat_rename_session_placeholder),
                confirmText = stringResource(id = R.string.file_confirm),
                dismissText = stringResource(id = R.string.common_cancel),
                onDismiss = { `AiChatSessionsSideSheet$setRenameTarget`(renameTarget, null) },
                onSubmit = { input ->
                    `AiChatSessionsSideSheet$confirmRename`(
                        onRenameSession,
                        renameSession,
                        showTooLongDialog,
                        renameTarget,
                        input
                    )
                }
            )
        }

        // The dialog is always composed and its visibility follows `showTooLongDialog`; dismissing
        // it writes false back to that holder.
        SimpleDialog(
            visible = `AiChatSessionsSideSheet$readShowTooLongDialog`(showTooLongDialog),
            onDismiss = { `AiChatSessionsSideSheet$setShowTooLongDialog`(showTooLongDialog, false) },
            message = stringResource(id = R.string.ai_chat_session_title_too_long),
            confirmText = stringResource(id = R.string.file_confirm)
        )

        // The confirm lambda passes the state holders themselves rather than their values, so the
        // helper sees the selection as it is when the user confirms.
        ConfirmDialog(
            visible = `AiChatSessionsSideSheet$readShowDeleteDialog`(showDeleteDialog),
            onDismiss = { `AiChatSessionsSideSheet$setShowDeleteDialog`(showDeleteDialog, false) },
            onConfirm = {
                `AiChatSessionsSideSheet$confirmDelete`(
                    onDeleteSessions,
                    sessions,
                    selectedIds,
                    showDeleteDialog,
                    editMode
                )
            },
            title = stringResource(id = R.string.ai_chat_delete_session_title),
            message = stringResource(id = R.string.ai_chat_delete_session_confirm),
            confirmText = stringResource(id = R.string.file_confirm),
            dismissText = stringResource(id = R.string.common_cancel)
        )

        // Both the fade in and the fade out take 150 milliseconds.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(animationSpec = tween(durationMillis = 150)),
            exit = fadeOut(animationSpec = tween(durationMillis = 150))
        ) {
            // This helper gets the same holders as the dialogs, so changes it makes to edit mode,
            // the selection, the delete flag or the rename target also drive the dialogs above.
            `AiChatSessionsSideSheet$sheetContent`(
                modifier = modifier,
                onDismiss = onDismiss,
                width = width,
                expanded = expanded,
                editMode = editMode,
                selectedIds = selectedIds,
                sessions = sessions,
                loading = loading,
                listState = listState,
                onOpenSession = onOpenSession,
                showDeleteDialog = showDeleteDialog,
                renameTarget = renameTarget
            )
        }
    }
}

/**
 * Returns to the "main" entry and asks it, through its saved state, to select the recording tab
 * (index 1); without a "main" entry on the back stack, "main" is opened.
 */
internal fun NavHostController.navigateHomeAtRecordingTab() {
    val main = runCatching { getBackStackEntry("main") }.getOrNull()
    if (main == null) {
        navigate("main")
        return
    }
    main.savedStateHandle["switch_tab"] = 1
    popBackStack("main", inclusive = false)
}

// The side sheet's state helpers, under the names its body calls them by. Each takes the shared
// holders, so the dialogs and the list act on one state.

/** Leaves edit mode and drops the selection. */
private fun `AiChatSessionsSideSheet$exitEditMode`(
    editMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
) {
    editMode.value = false
    selectedIds.value = emptySet()
}

private fun `AiChatSessionsSideSheet$readRenameTarget`(renameTarget: MutableState<SessionList?>): SessionList? =
    renameTarget.value

private fun `AiChatSessionsSideSheet$setRenameTarget`(renameTarget: MutableState<SessionList?>, value: SessionList?) {
    renameTarget.value = value
}

private fun `AiChatSessionsSideSheet$readShowDeleteDialog`(showDeleteDialog: MutableState<Boolean>): Boolean =
    showDeleteDialog.value

private fun `AiChatSessionsSideSheet$setShowDeleteDialog`(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

private fun `AiChatSessionsSideSheet$readShowTooLongDialog`(showTooLongDialog: MutableState<Boolean>): Boolean =
    showTooLongDialog.value

private fun `AiChatSessionsSideSheet$setShowTooLongDialog`(showTooLongDialog: MutableState<Boolean>, value: Boolean) {
    showTooLongDialog.value = value
}

/**
 * Rename confirm: a title over [AI_CHAT_SESSION_TITLE_MAX] characters shows the too-long notice and
 * keeps the dialog; a blank one only closes it; otherwise the trimmed title is handed on.
 */
private fun `AiChatSessionsSideSheet$confirmRename`(
    onRenameSession: (SessionList, String) -> Unit,
    session: SessionList,
    showTooLongDialog: MutableState<Boolean>,
    renameTarget: MutableState<SessionList?>,
    input: String,
) {
    val title = input.trim()
    if (title.length > AI_CHAT_SESSION_TITLE_MAX) {
        showTooLongDialog.value = true
        return
    }
    renameTarget.value = null
    if (title.isNotEmpty()) onRenameSession(session, title)
}

private const val AI_CHAT_SESSION_TITLE_MAX = 80

/** Delete confirm: hands on the selected sessions, closes the dialog and leaves edit mode. */
private fun `AiChatSessionsSideSheet$confirmDelete`(
    onDeleteSessions: (List<SessionList>) -> Unit,
    sessions: List<SessionList>,
    selectedIds: MutableState<Set<String>>,
    showDeleteDialog: MutableState<Boolean>,
    editMode: MutableState<Boolean>,
) {
    val picked = sessions.filter { it.sessionId in selectedIds.value }
    showDeleteDialog.value = false
    `AiChatSessionsSideSheet$exitEditMode`(editMode, selectedIds)
    if (picked.isNotEmpty()) onDeleteSessions(picked)
}

/**
 * The sheet itself: a dim layer that closes it on tap, and the panel of the given width at the
 * start edge, drawn by AiChatSessionsSideSheetAnimatedContent.
 */
@Composable
private fun AnimatedVisibilityScope.`AiChatSessionsSideSheet$sheetContent`(
    modifier: Modifier,
    onDismiss: () -> Unit,
    width: Dp,
    expanded: Boolean,
    editMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    sessions: List<SessionList>,
    loading: Boolean,
    listState: LazyListState,
    onOpenSession: (SessionList) -> Unit,
    showDeleteDialog: MutableState<Boolean>,
    renameTarget: MutableState<SessionList?>,
) {
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = expanded,
                    onClick = onDismiss,
                ),
        )
        Box(modifier = Modifier.fillMaxHeight().width(width)) {
            val content = remember(sessions, editMode, selectedIds, loading, listState, onOpenSession, showDeleteDialog, renameTarget) {
                AiChatSessionsSideSheetAnimatedContent(
                    sessions = sessions,
                    editMode = editMode,
                    selectedIds = selectedIds,
                    loading = loading,
                    listState = listState,
                    onOpenSession = onOpenSession,
                    showDeleteConfirm = showDeleteDialog,
                    renameTarget = renameTarget,
                )
            }
            with(content) { Content() }
        }
    }
}
