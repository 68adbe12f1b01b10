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

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.viewmodel.AiChatEffect
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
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
