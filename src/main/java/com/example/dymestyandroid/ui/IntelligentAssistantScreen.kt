/*
 * Builds the assistant chat page in Compose, plus the helpers it uses for network checks, session
 * teardown, the handoff to AssistFallbackActivity, attachments, skill taps and bubble rendering.
 * IntelligentAssistantScreen reads AssistantChatViewModel's uiState and the shared
 * RealtimeVoiceSessionManager, keeps dialog and composer state in remembered holders, and passes
 * those holders down to AssistantTopBarContent and IntelligentAssistantContent, which draws
 * messages through ChatBubble and TypewriterText. Resume arguments are stored in the back stack
 * entry's SavedStateHandle, and the values read back from it drive model.bootstrap. A registered
 * broadcast receiver starts exitThenOpenAssistFallback, which aborts the stream, arms chat
 * continuity, ends the voice session, pops this page and then starts the fallback activity, with
 * IntelligentAssistantHandoffGate marking that span. Network changes, glasses connection changes
 * and lifecycle resumes each raise a dialog or refresh the chat.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.assistant.ACTION_ASSIST_FALLBACK_OPENED
import com.example.dymestyandroid.assistant.ACTION_EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK
import com.example.dymestyandroid.assistant.AssistFallbackActivity
import com.example.dymestyandroid.assistant.IntelligentAssistantHandoffGate
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.logging.FlowTrace
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.assistant.AssistantChatFontSize
import com.example.dymestyandroid.ui.components.assistant.AssistantAttachmentTrayItem
import com.example.dymestyandroid.ui.components.assistant.AssistantComposerPromptKind
import com.example.dymestyandroid.ui.components.assistant.AssistantComposerQuickSkillsBar
import com.example.dymestyandroid.ui.components.assistant.AssistantInputAttachmentSection
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteDefaults
import com.example.dymestyandroid.ui.components.assistant.AssistantQuickPromptCards
import com.example.dymestyandroid.ui.components.assistant.AssistantSelectedAttachmentsTray
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourcePickerSheet
import com.example.dymestyandroid.ui.components.assistant.VoiceResourcePickerMode
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import com.example.dymestyandroid.ui.components.assistant.rememberHomeGlassesConnected
import com.example.dymestyandroid.ui.components.assistant.resourceKey
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.AssistantBubbleActionBar
import com.example.dymestyandroid.ui.components.common.AssistantTtsUiState
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.AssistantBubbleBg
import com.example.dymestyandroid.ui.theme.AssistantPageBgBottom
import com.example.dymestyandroid.ui.theme.AssistantPageBgMid
import com.example.dymestyandroid.ui.theme.AssistantPageBgTop
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextDark
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.UserBubbleBg
import com.example.dymestyandroid.ui.theme.backgroundDialogOutside
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AssistantChatEffect
import com.example.dymestyandroid.ui.viewmodel.AssistantChatUiState
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.utils.ToastUtils
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText
import com.halilibo.richtext.ui.string.RichTextStringStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import timber.log.Timber

/** Android agent id. */
@Suppress("unused")
private const val ANDROID_AGENT_ID = "YOUR_AGENT_ID"

/**
 * Keys in the current back stack entry's SavedStateHandle. persistResumeToHandle writes the same
 * key strings as literals, so if one of these values changes without the other, the screen's
 * getStateFlow readers stop seeing what the history side sheet stores.
 */
const val ASSISTANT_RESUME_ANCHOR_MESSAGE_ID = "assistantResumeAnchorMessageId"
const val ASSISTANT_RESUME_CHAT_TYPE = "assistantResumeChatType"
const val ASSISTANT_RESUME_SESSION_ID = "assistantResumeSessionId"
const val ASSISTANT_RESUME_SOURCE_TYPE = "assistantResumeSourceType"
const val ASSISTANT_RESUME_WITHOUT_CREATE = "assistantResumeWithoutCreate"

/**
 * Pause after a non-idle realtime session has been ended and the mic guard stopped, before the
 * recording or translation page is opened.
 */
private const val ASSISTANT_SKILL_POST_RTC_END_DELAY_MS = 250L
/**
 * Also sets how long voice/text mode toggles are ignored after a voice hold ends: a hold ending at
 * elapsed 10_000 ms blocks toggles until 10_500 ms.
 */
private const val ASSISTANT_SKILL_TAP_DEBOUNCE_MS = 500L
/**
 * Extra wait before AssistFallbackActivity starts. It runs after this page has left the back
 * stack, or after the 2 s wait for that has run out.
 */
private const val EXIT_THEN_OPEN_FALLBACK_DELAY_MS = 450L
/**
 * Wait after startActivity succeeds and before IntelligentAssistantHandoffGate.completeHandoff is
 * called. A failed start skips this wait.
 */
private const val POST_HANDOFF_DISPOSE_SETTLE_MS = 600L

/**
 * Owns the page-level state and side effects. Remembered holders are created here and handed to
 * the top bar, the content body and the dialogs. Effects bootstrap the model from the resume
 * values, watch glasses, network and lifecycle changes, and register the handoff receiver. Because
 * many effects are keyed on Unit, they run once for each time the screen enters composition.
 */
@Composable
fun IntelligentAssistantScreen(
    navController: NavHostController,
    autoStart: Boolean = false,
    resumeSessionId: String? = null,
    resumeChatType: String? = null,
    resumeHistorySourceType: String? = null,
    resumeWithoutCreate: Boolean = false,
    resumeAnchorMessageId: Long? = null,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // AndroidViewModelFactory needs an Application, hence the cast of applicationContext.
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so recomposition keeps
    // getting the same model and its uiState.
    val model: AssistantChatViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(context.applicationContext as Application),
    )
    val chatUi = model.uiState.collectAsState()
    // Keyed on context, so a different context fetches the shared manager again through
    // getInstance. Its state and isMuted flows are collected as Compose state for the top bar and
    // the chat items.
    val realtimeManager = remember(context) { RealtimeVoiceSessionManager.getInstance(context) }
    val realtimeSessionState by realtimeManager.state.collectAsState()
    val realtimeMuted = realtimeManager.isMuted.collectAsState()
    val glassesConnected = rememberHomeGlassesConnected()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    EnsureBluetoothRuntimePermissionOnResume()
    var showBluetoothChangeDialog by remember { mutableStateOf(false) }
    var showNetworkChangeDialog by remember { mutableStateOf(false) }
    var showNoDeviceDialog by remember { mutableStateOf(false) }
    // These dialog flags are MutableState holders rather than delegated vars because they are
    // passed down to child composables, the effect collector or onComposerSkillClick, which set
    // them from outside this function.
    val showNeedDeviceForMuteDialog = remember { mutableStateOf(false) }
    val showConnectionIssueDialog = remember { mutableStateOf(false) }
    val showCalendarSettingsDialog = remember { mutableStateOf(false) }
    val showRecordingBlockDialog = remember { mutableStateOf(false) }
    // Launches the fine/coarse location request on the model's behalf. The result counts as
    // granted if hasLocationPermissions already reports true, or if
    // AssistantLocationPermission.fineAndCoarseGranted accepts the returned grant map. Either way
    // the outcome goes back through onLocationPermissionResult.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val ok = hasLocationPermissions(context) || AssistantLocationPermission.fineAndCoarseGranted(grants)
        model.onLocationPermissionResult(ok)
    }
    // Time of the last composer-bar tap. onComposerSkillClick and onComposerPromptClick both
    // receive it for their debounce; 0 means no tap has happened yet.
    val lastComposerBarTapAt = remember { mutableLongStateOf(0L) }
    val editDialogVisible = remember { mutableStateOf(false) }
    val editUserMessageId = remember { mutableStateOf<Long?>(null) }
    val editInitialText = remember { mutableStateOf("") }
    // Seeded by a synchronous check, so the first poll or network callback only raises the change
    // dialog when the state really differs from what the page saw at entry.
    var isNetworkConnected by remember { mutableStateOf(isNetworkAvailable(context)) }
    var firstLayoutDone by remember { mutableStateOf(false) }
    val postFirstFrameChromeReady = remember { mutableStateOf(false) }
    var receiversReady by remember { mutableStateOf(false) }
    val historyMarkdownReady = remember { mutableStateOf(false) }
    // Defers chrome, receivers, history markdown and resource preload until after the first layout.
    val enterJankOpt = true

    // Runs once the scaffold has reported its first layout. Waiting one more frame lets the first
    // frame draw before the quick skills bar, the network callback and the resource preload start.
    LaunchedEffect(firstLayoutDone) {
        if (!enterJankOpt || !firstLayoutDone) return@LaunchedEffect
        withFrameNanos { }
        postFirstFrameChromeReady.value = true
        receiversReady = true
    }

    // History markdown rendering is switched on two frames after the first layout, and only once
    // there are messages. Once true it is never reset, so later message changes do not delay it
    // again.
    LaunchedEffect(firstLayoutDone, chatUi.value.messages.isNotEmpty()) {
        if (!enterJankOpt) return@LaunchedEffect
        if (!firstLayoutDone || chatUi.value.messages.isEmpty()) return@LaunchedEffect
        if (historyMarkdownReady.value) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        historyMarkdownReady.value = true
    }

    // Applies the assistant-page mute default for the connection state at entry. If no glasses are
    // connected then, the no-device dialog is shown once.
    LaunchedEffect(Unit) {
        AssistantMuteDefaults.applyDefault(
            realtimeManager,
            AssistantMuteDefaults.Surface.AssistantPage,
            glassesConnected.value,
        )
        if (!glassesConnected.value) showNoDeviceDialog = true
    }

    // Starts at the current connection state, so the transition effect below sees no change on its
    // first run and raises no dialog at entry.
    var wasGlassesConnected by remember { mutableStateOf(glassesConnected.value) }
    // Reacts only to real transitions. On connect, the user mute is cleared. On disconnect, mute
    // is forced and any chat TTS is interrupted with reason "glasses_disconnect". Both cases show
    // the Bluetooth change dialog, and the remembered previous value is updated on every run.
    LaunchedEffect(glassesConnected.value) {
        if (!wasGlassesConnected && glassesConnected.value) {
            realtimeManager.applyUserMuted(false)
            showBluetoothChangeDialog = true
        } else if (wasGlassesConnected && !glassesConnected.value) {
            AssistantMuteDefaults.forceMuteOnGlassesDisconnect(realtimeManager)
            model.interruptChatTTS("glasses_disconnect")
            showBluetoothChangeDialog = true
        }
        wasGlassesConnected = glassesConnected.value
    }

    // Polls connectivity every 2 s and shows the network-change dialog on a change.
    LaunchedEffect(Unit) {
        // Checks reachability every 2 s for as long as the screen is composed. A flip from
        // connected to disconnected, or back, updates the flag and shows the dialog once for that
        // flip; an unchanged state shows nothing.
        while (true) {
            delay(2_000L)
            val connected = isNetworkAvailable(context)
            if (isNetworkConnected != connected) {
                isNetworkConnected = connected
                showNetworkChangeDialog = true
            }
        }
    }

    // Remembered so that the same instance is registered and later unregistered. A glasses wake
    // while this page is open asks it to hand over to AssistFallback; once the overlay has taken
    // over, this page ends its session and leaves.
    val assistantHandoffReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // The exit action starts the handoff, and the opened action is the fallback
                // confirming it is up. Any other action the filter accepts, meaning its base
                // handoff action, only refreshes the chat.
                when (intent?.action) {
                    ACTION_EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK ->
                        exitThenOpenAssistFallback(context, model, navController)
                    // The gate is in progress while this page's own exitThenOpenAssistFallback
                    // runs, and that flow pops the page itself. Only a fallback opened some other
                    // way makes this branch tear down the session and pop here.
                    ACTION_ASSIST_FALLBACK_OPENED -> scope.launch {
                        if (!IntelligentAssistantHandoffGate.inProgress) {
                            finishIntelligentAssistantSession(model, context)
                            navController.popBackStack()
                        }
                    }
                    else -> scope.launch { refreshChatAfterVoiceReturn(model, navController) }
                }
            }
        }
    }

    // Rebuilt only when the model's message list instance changes. A role equal to "user" in any
    // letter case becomes Role.User; any other role, blank included, becomes Role.Ai.
    val messages = remember(chatUi.value.messages) {
        chatUi.value.messages.map { bubble ->
            ChatMessage(
                bubble.stableKey,
                if (bubble.role.equals("user", ignoreCase = true)) Role.User else Role.Ai,
                bubble.content,
                bubble.isStreaming,
                bubble.messageId,
                bubble.scheduleQuery,
                bubble.scheduleCreate,
                bubble.scheduleMutation,
            )
        }
    }
    // Waiting for a location answer counts as streaming, so sending, holding to talk and
    // attachments stay disabled during that wait as well.
    val streaming = chatUi.value.streaming || chatUi.value.awaitingLocation
    val voiceInputMode = remember { mutableStateOf(true) }
    // Elapsed-realtime deadline set when a voice hold ends; mode toggles before it are dropped. 0
    // lets every toggle through.
    val suppressVoiceModeToggleUntilElapsed = remember { mutableStateOf(0L) }
    val inputText = remember { mutableStateOf("") }
    val keepBottomByInputFocus = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val showConversationHistorySideSheet = remember { mutableStateOf(false) }
    // The preference flow is remembered so it is not re-created on recomposition. Level 2 is shown
    // until the first stored value arrives, and it is the same level ChatBubble uses as its
    // default.
    val chatFontSizeLevelFlow = remember { AssistantPrefs.observeChatFontSizeLevel(context) }
    val chatFontSizeLevel by chatFontSizeLevelFlow.collectAsState(initial = 2)
    val chatBodySp = AssistantChatFontSize.bodySp(chatFontSizeLevel)
    val chatBodyLineHeightSp = AssistantChatFontSize.bodyLineHeightSp(chatFontSizeLevel)
    val attachmentExpanded = remember { mutableStateOf(false) }
    val resourcePickerMode = remember { mutableStateOf<VoiceResourcePickerMode?>(null) }
    val attachmentTrayItems = remember { mutableStateOf<List<AssistantAttachmentTrayItem>>(emptyList()) }
    val canAddMoreAttachments = remember { mutableStateOf(true) }
    // Attachments are allowed only when nothing is streaming and the model's voice channel is
    // idle.
    val attachmentEnabled = !streaming && !model.isVoiceChannelBusy()
    // When attachments become disabled, the expanded panel and the resource picker are closed, so
    // neither stays open while a reply streams.
    LaunchedEffect(attachmentEnabled) {
        if (!attachmentEnabled) {
            attachmentExpanded.value = false
            resourcePickerMode.value = null
        }
    }

    // Rebuilds the tray whenever streaming flips, the conversation's selected resources change or
    // the session changes, keeping it in step with the model's view of the selection.
    LaunchedEffect(streaming, chatUi.value.conversationSelectedResources, chatUi.value.sessionId) {
        refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
    }

    val voiceHoldVisual = remember { mutableStateOf(VoiceHoldVisual(false, false, emptyList(), false)) }
    val cancelHitBand = remember { mutableStateOf(Float.POSITIVE_INFINITY to Float.POSITIVE_INFINITY) }
    val msgsEmpty = messages.isEmpty()
    val showQuickPromptsForDiag = msgsEmpty && !streaming && !voiceHoldVisual.value.sttLoading
    // Only logs these values for diagnosis; nothing else reads showQuickPromptsForDiag.
    LaunchedEffect(voiceInputMode.value, streaming, voiceHoldVisual.value.sttLoading, msgsEmpty, showQuickPromptsForDiag) {
        Timber.tag("HoldDiag").d(
            "%s",
            "screen voiceMode=${voiceInputMode.value} streaming=$streaming " +
                "sttLoading=${voiceHoldVisual.value.sttLoading} msgsEmpty=$msgsEmpty " +
                "showQuickPrompts=$showQuickPromptsForDiag holdEnabled=${!streaming}",
        )
    }
    LaunchedEffect(voiceInputMode.value) {
        Timber.tag("HoldDiag").d("voiceModeChanged to=${voiceInputMode.value}")
    }

    var wasStreamingForHoldGuard by remember { mutableStateOf(false) }
    // If streaming has just ended while the hold overlay is still visible and not waiting on
    // speech-to-text, the overlay is reset to hidden. A loading overlay is left alone.
    LaunchedEffect(streaming) {
        if (wasStreamingForHoldGuard && !streaming &&
            voiceHoldVisual.value.visible && !voiceHoldVisual.value.sttLoading
        ) {
            Timber.tag("HoldDiag").w("%s", "streaming ended with stuck overlay → force clear voiceHoldVisual")
            voiceHoldVisual.value = VoiceHoldVisual(false, false, emptyList(), false, "")
        }
        wasStreamingForHoldGuard = streaming
    }

    // Remembered at screen level and passed to IntelligentAssistantChatItem, so the list survives
    // list rows leaving and re-entering composition.
    val animatedIds = remember { mutableStateListOf<String>() }
    // Null when there is no current back stack entry. Every handle read below then falls back to
    // the navigation arguments.
    val resumeHandle = navController.currentBackStackEntry?.savedStateHandle

    // Seeds the resume arguments into the back stack entry unless a session id is already stored there.
    LaunchedEffect(resumeSessionId, resumeChatType, resumeHistorySourceType, resumeWithoutCreate, resumeAnchorMessageId) {
        // Writes the navigation arguments only when a non-blank session id was passed and none is
        // stored yet. A stored session, for example one written by persistResumeToHandle from the
        // history sheet, is never overwritten by these arguments.
        val handle = resumeHandle ?: return@LaunchedEffect
        val sessionId = resumeSessionId?.trim().orEmpty()
        if (sessionId.isNotEmpty()) {
            val stored = handle.get<String>(ASSISTANT_RESUME_SESSION_ID)
            if (stored.isNullOrBlank()) {
                handle[ASSISTANT_RESUME_SESSION_ID] = sessionId
                handle[ASSISTANT_RESUME_CHAT_TYPE] = resumeChatType?.trim().orEmpty()
                handle[ASSISTANT_RESUME_SOURCE_TYPE] = resumeHistorySourceType?.trim().orEmpty()
                handle[ASSISTANT_RESUME_WITHOUT_CREATE] = resumeWithoutCreate
                // A missing anchor is stored as 0, which the readers below treat as no anchor.
                handle[ASSISTANT_RESUME_ANCHOR_MESSAGE_ID] = resumeAnchorMessageId ?: 0L
            }
        }
    }

    // Each resume value is observed as a StateFlow from the handle, defaulting to the navigation
    // argument. Without a handle, a fixed MutableStateFlow holds the argument, so the readers have
    // the same shape either way.
    val resumeSessionIdFromHandle by (
        resumeHandle?.getStateFlow(ASSISTANT_RESUME_SESSION_ID, resumeSessionId ?: "")
            ?: MutableStateFlow(resumeSessionId ?: "")
        ).collectAsState()
    val resumeChatTypeFromHandle by (
        resumeHandle?.getStateFlow(ASSISTANT_RESUME_CHAT_TYPE, resumeChatType ?: "")
            ?: MutableStateFlow(resumeChatType ?: "")
        ).collectAsState()
    val resumeSourceTypeFromHandle by (
        resumeHandle?.getStateFlow(ASSISTANT_RESUME_SOURCE_TYPE, resumeHistorySourceType ?: "")
            ?: MutableStateFlow(resumeHistorySourceType ?: "")
        ).collectAsState()
    val resumeWithoutCreateFromHandle by (
        resumeHandle?.getStateFlow(ASSISTANT_RESUME_WITHOUT_CREATE, resumeWithoutCreate)
            ?: MutableStateFlow(resumeWithoutCreate)
        ).collectAsState()
    val resumeAnchorMessageIdFromHandle by (
        resumeHandle?.getStateFlow(ASSISTANT_RESUME_ANCHOR_MESSAGE_ID, resumeAnchorMessageId ?: 0L)
            ?: MutableStateFlow(resumeAnchorMessageId ?: 0L)
        ).collectAsState()

    // A non-blank handle value wins, otherwise the argument is used. resumeWithoutCreate is true
    // if either source is true. The anchor counts only when positive: handle 0 with argument 42
    // gives 42, and both 0 gives null.
    val effectiveResumeSessionId = resumeSessionIdFromHandle.takeIf { it.isNotBlank() } ?: resumeSessionId
    val effectiveResumeChatType = resumeChatTypeFromHandle.takeIf { it.isNotBlank() } ?: resumeChatType
    val effectiveResumeSourceType = resumeSourceTypeFromHandle.takeIf { it.isNotBlank() } ?: resumeHistorySourceType
    val effectiveResumeWithoutCreate = resumeWithoutCreateFromHandle || resumeWithoutCreate
    val effectiveResumeAnchorMessageId = resumeAnchorMessageIdFromHandle.takeIf { it > 0L }
        ?: resumeAnchorMessageId?.takeIf { it > 0L }

    // Effects are collected for the lifetime of this model and handled by AssistantEffectCollector.
    LaunchedEffect(model) {
        model.effects.collect(
            AssistantEffectCollector(context, locationPermissionLauncher, showCalendarSettingsDialog, navController),
        )
    }

    AppSettingsPermissionDialog(
        showCalendarSettingsDialog.value,
        { showCalendarSettingsDialog.value = false },
        stringResource(R.string.file_prompt),
        stringResource(R.string.permission_calendar_missing),
    )

    // Re-runs bootstrap whenever any effective resume value changes, for example when the history
    // sheet persists a new conversation to the handle.
    LaunchedEffect(
        effectiveResumeSessionId,
        effectiveResumeChatType,
        effectiveResumeSourceType,
        effectiveResumeWithoutCreate,
        effectiveResumeAnchorMessageId,
    ) {
        // Keeps the typed draft when no session is being resumed.
        val preserveDraft = effectiveResumeSessionId?.trim().orEmpty().isEmpty() && inputText.value.isNotBlank()
        // A missing chat type becomes "text" and a missing source becomes "ai_chat".
        model.bootstrap(
            effectiveResumeSessionId,
            effectiveResumeChatType ?: "text",
            effectiveResumeSourceType ?: "ai_chat",
            effectiveResumeWithoutCreate,
            preserveDraft,
            effectiveResumeAnchorMessageId,
        )
        // After a bootstrap that used an anchor, the stored anchor is set back to 0, which the
        // effective value treats as absent.
        if (effectiveResumeAnchorMessageId != null) {
            resumeHandle?.set(ASSISTANT_RESUME_ANCHOR_MESSAGE_ID, 0L)
        }
    }

    // Refreshes once on entry; the resume observer below covers later returns to the page.
    LaunchedEffect(Unit) {
        refreshChatAfterVoiceReturn(model, navController)
    }

    // Every ON_RESUME launches a refresh on the composition scope. The observer is removed when
    // the owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { refreshChatAfterVoiceReturn(model, navController) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    BackHandler(enabled = false) {
        if (showConversationHistorySideSheet.value) {
            showConversationHistorySideSheet.value = false
        } else {
            navController.popBackStack()
        }
    }

    // Remembered so the same callback object is registered and later unregistered. Like the poll,
    // it raises the dialog only on a change from the flag's current value, so the poll and the
    // callback do not both show it for the same flip.
    val networkCallback = remember {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (!isNetworkConnected) {
                    isNetworkConnected = true
                    showNetworkChangeDialog = true
                }
            }

            override fun onLost(network: Network) {
                if (isNetworkConnected) {
                    isNetworkConnected = false
                    showNetworkChangeDialog = true
                }
            }
        }
    }

    // Registered as not exported, so only this app's broadcasts reach it. The filter takes the
    // base handoff action plus the exit and fallback-opened actions. The result of
    // HandoffReceiverDisposable is what runs when the screen leaves composition.
    DisposableEffect(Unit) {
        ContextCompat.registerReceiver(
            context,
            assistantHandoffReceiver,
            IntentFilter("com.example.dymestyandroid.ASSISTANT_HANDOFF").apply {
                addAction(ACTION_EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK)
                addAction(ACTION_ASSIST_FALLBACK_OPENED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        HandoffReceiverDisposable(context, assistantHandoffReceiver, model)
    }

    // Does nothing until the first frame is ready. Then it registers the default-network callback,
    // re-reads reachability because the callback starts later than the seed, and unregisters on
    // dispose.
    DisposableEffect(receiversReady) {
        if (!receiversReady) return@DisposableEffect onDispose { }
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        isNetworkConnected = isNetworkAvailable(context)
        onDispose { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }

    // Entry work run once: marks the conversation surface for analytics, clears the shared demo
    // resource selection, rebuilds the tray from the model alone and logs enter_page.
    LaunchedEffect(Unit) {
        AssistantAnalytics.setVoiceUiSurface(AssistantAnalytics.VoiceUiSurface.Conversation)
        RealtimeVoiceDemoScope.clearSelectedResources()
        refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
        logAssistantEvent(context, "enter_page", 1)
        if (!enterJankOpt) {
            AssistantVoiceResourceCache.preload(context)
        }
    }

    // Preloads the voice resource cache once the first frame is ready, not during entry
    // composition.
    LaunchedEffect(postFirstFrameChromeReady.value) {
        if (enterJankOpt && postFirstFrameChromeReady.value) {
            AssistantVoiceResourceCache.preload(context)
        }
    }

    LaunchedEffect(autoStart) {
        if (autoStart) {
            // autoStart is only logged; the HTTP chat does not start on its own.
            logAssistantEvent(context, "auto_start", 1, mapOf("autoStart" to "true", "ignored" to "http_chat"))
        }
    }

    // The gradient fills the window behind a transparent scaffold, so the page background shows
    // through the top bar and the content.
    FancyVerticalGradientBackground {
        AppScaffold(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    AssistantEnterPerf.markFirstLayout()
                    // Each layout pass marks first layout for perf, but the flag is set only once;
                    // that single change starts the deferred effects above.
                    if (!firstLayoutDone) firstLayoutDone = true
                },
            topBar = {
                AssistantTopBarContent(
                    model,
                    scope,
                    realtimeManager,
                    context,
                    navController,
                    resumeHandle,
                    inputText,
                    attachmentTrayItems,
                    canAddMoreAttachments,
                    showConversationHistorySideSheet,
                    glassesConnected,
                    streaming,
                    showNeedDeviceForMuteDialog,
                    realtimeMuted,
                    showRecordingBlockDialog,
                )
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            IntelligentAssistantContent(
                innerPadding,
                messages,
                streaming,
                focusManager,
                attachmentEnabled,
                voiceHoldVisual,
                context,
                model,
                chatUi,
                clipboard,
                chatBodySp,
                chatBodyLineHeightSp,
                glassesConnected,
                realtimeMuted,
                density,
                postFirstFrameChromeReady,
                lastComposerBarTapAt,
                showConversationHistorySideSheet,
                attachmentExpanded,
                animatedIds,
                showCalendarSettingsDialog,
                editUserMessageId,
                editInitialText,
                editDialogVisible,
                historyMarkdownReady,
                keepBottomByInputFocus,
                scope,
                realtimeManager,
                navController,
                attachmentTrayItems,
                canAddMoreAttachments,
                showConnectionIssueDialog,
                voiceInputMode,
                suppressVoiceModeToggleUntilElapsed,
                inputText,
                resourcePickerMode,
                cancelHitBand,
            )
        }
        // Opening a conversation from the sheet closes it, clears the draft, stores the resume
        // values in the handle and bootstraps without creating a new session and without keeping
        // the draft. Settings closes the sheet before navigating.
        if (showConversationHistorySideSheet.value) {
            ConversationHistoryScreen(
                navController = navController,
                onDismissRequest = { showConversationHistorySideSheet.value = false },
                onOpenConversation = { conversationId, sourceType, chatType, anchorMessageId ->
                    showConversationHistorySideSheet.value = false
                    inputText.value = ""
                    persistResumeToHandle(navController, conversationId, sourceType, chatType, anchorMessageId)
                    model.bootstrap(
                        conversationId,
                        chatType,
                        sourceType,
                        true,
                        false,
                        anchorMessageId,
                    )
                },
                onOpenSettings = {
                    showConversationHistorySideSheet.value = false
                    navController.navigate("assistantChatSettings")
                },
            )
        }
        // Visible whenever a picker mode is set; dismissing clears the mode. A committed selection
        // rebuilds the tray, and the model's conversation resource keys are passed in with the
        // selection.
        AssistantVoiceResourcePickerSheet(
            expanded = resourcePickerMode.value != null,
            mode = resourcePickerMode.value,
            onDismiss = { resourcePickerMode.value = null },
            onSelectionCommitted = {
                refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
            },
            conversationResourceKeys = model.conversationResourceKeys(),
        )
        // Shown by the glasses transition effect for both connect and disconnect.
        AppDialog(
            visible = showBluetoothChangeDialog,
            onDismiss = { showBluetoothChangeDialog = false },
            title = stringResource(R.string.assistant_bluetooth_change_title),
            message = stringResource(R.string.assistant_bluetooth_change_message),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showBluetoothChangeDialog = false },
        )
        // Shown by either the 2 s poll or the network callback.
        AppDialog(
            visible = showNetworkChangeDialog,
            onDismiss = { showNetworkChangeDialog = false },
            title = stringResource(R.string.assistant_network_change_title),
            message = stringResource(R.string.assistant_network_change_message),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showNetworkChangeDialog = false },
        )
        // Shown only by the entry effect when no glasses are connected.
        AppDialog(
            visible = showNoDeviceDialog,
            onDismiss = { showNoDeviceDialog = false },
            title = stringResource(R.string.device_no_device_connected_title),
            message = stringResource(R.string.device_no_device_connected_message),
            confirmText = stringResource(R.string.device_no_device_connected_button),
            onConfirm = { showNoDeviceDialog = false },
        )
        AppDialog(
            visible = showNeedDeviceForMuteDialog.value,
            onDismiss = { showNeedDeviceForMuteDialog.value = false },
            message = stringResource(R.string.feature_requires_connected_device),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showNeedDeviceForMuteDialog.value = false },
        )
        AppDialog(
            visible = showRecordingBlockDialog.value,
            onDismiss = { showRecordingBlockDialog.value = false },
            message = stringResource(R.string.recording_in_progress_stop_before_continue),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showRecordingBlockDialog.value = false },
        )
        // Confirm clears the dialog state before submitting. A null message id means nothing is
        // submitted, and the edited text's trimmed length is logged before the model is asked to
        // apply the edit.
        AssistantEditUserMessageDialog(
            show = editDialogVisible.value,
            initialContent = editInitialText.value,
            onDismiss = {
                editDialogVisible.value = false
                editUserMessageId.value = null
            },
            onConfirm = { newText ->
                val id = editUserMessageId.value
                editDialogVisible.value = false
                editUserMessageId.value = null
                if (id != null) {
                    logAssistantEvent(
                        context,
                        "user_message_edit_commit",
                        1,
                        mapOf("text_len" to newText.trim().length.toString()),
                    )
                    model.submitEditUserMessage(id, newText)
                }
            },
        )
    }
}

// ── 网络检测工具 ──
private const val NetworkTag = "NetworkCheck"

/**
 * Reports true only when the active network has both the internet capability and the validated
 * capability, so a connected network that has not passed validation counts as offline. No active
 * network, no capabilities or any exception reading them gives false.
 */
internal fun isNetworkAvailable(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        Timber.tag(NetworkTag).e(e, "%s", "检查网络状态失败")
        false
    }
}

/**
 * 中止流式响应，停止播放，结束尚未空闲的实时语音会话，最后停止麦克风守护。
 */
private suspend fun finishIntelligentAssistantSession(
    viewModel: AssistantChatViewModel,
    context: Context,
    skipAdvisorLinger: Boolean = false,
) {
    // 0. 中止正在进行的流式响应
    viewModel.abortStream()
    // 1. 停止播放
    val realtimeManager = RealtimeVoiceSessionManager.getInstance(context)
    // Stops playback on the shared manager before ending the session, the same order as the
    // handoff teardown below.
    realtimeManager.stopPlaying()
    // 2. 会话未处于 IDLE 时结束会话
    if (realtimeManager.state.value != AIConvState.IDLE) {
        // end() is called only for a session that is not idle; this function does not wait for the
        // state to reach IDLE.
        realtimeManager.end()
    }
    // 3. 停止 Background Mic Guard，失败只记录日志
    runCatching { context.stopMicGuard() }
        .onFailure { Timber.tag("IntelligentAssistantScreen").w(it, "%s", "stopMicGuard during handoff failed") }
}

/**
 * 交接前收束会话：停止播放，结束会话并最多等待 12 秒直到状态回到 IDLE，
 * 然后停止麦克风守护，并短暂延迟。
 */
private suspend fun awaitHandoffSessionTeardown(context: Context, forceStop: Boolean = false) {
    // Uses the same shared manager as the screen, so the teardown ends the session the page was
    // using.
    val manager = RealtimeVoiceSessionManager.getInstance(context)
    manager.stopPlaying()
    if (manager.state.value != AIConvState.IDLE) {
        manager.end()
        // Waits at most 12 s for the state flow to report IDLE. On timeout a warning is logged and
        // teardown goes on, so the handoff is never blocked by a session that will not settle.
        val idleReached = withTimeoutOrNull(12_000L) {
            manager.state.first { it == AIConvState.IDLE }
        }
        if (idleReached == null) {
            Timber.tag("IntelligentAssistantScreen")
                .w("%s", "交接收束：等待会话 IDLE 超时，AssistFallback 仍将尝试自动连接")
        }
    }
    // The mic guard is stopped whether or not IDLE was reached; a failure is logged and does not
    // abort the handoff.
    runCatching { context.stopMicGuard() }
        .onFailure { Timber.tag("IntelligentAssistantScreen").w(it, "%s", "stopMicGuard during handoff failed") }
    // Short pause after teardown before the caller pops the page.
    delay(200)
}

/**
 * Sends one analytics event. agentId is put in the metadata first and extra is merged after, so an
 * extra entry with the key "agentId" replaces it. A null viewName falls back to
 * "ConversationViewController".
 */
internal fun logAssistantEvent(
    context: Context,
    eventName: String,
    responseTimeMs: Int? = null,
    extra: Map<String, String>? = null,
    viewName: String? = "ConversationViewController",
    messageSize: Int? = null
) {
    val metadata = mutableMapOf("agentId" to "AGENT_ID_PLACEHOLDER")
    extra?.let { metadata.putAll(it) }
    AssistantAnalytics.log(
        context,
        eventName,
        viewName ?: "ConversationViewController",
        responseTimeMs,
        messageSize,
        metadata
    )
}

/**
 * Runs the glasses-wake handoff from this page to AssistFallbackActivity. Work is launched on the
 * activity's lifecycleScope, not the composition scope, because popping this page cancels the
 * composition scope while the handoff still has to finish. The gate marks the whole span, and
 * completeHandoff is called on both the success path and the failure path.
 */
private fun exitThenOpenAssistFallback(
    context: Context,
    model: AssistantChatViewModel,
    nav: NavHostController
) {
    Timber.tag("IntelligentAssistantScreen")
        .i("%s", "📣 眼镜双击：先取消流式（若有）再收束 IntelligentAssistant，打开 AssistFallback")
    FlowTrace.step(
        "assistant_call",
        "handoff_from_full_assistant",
        null,
        null,
        "source" to "exitThenOpenAssistFallback"
    )
    // A context that is not a ComponentActivity has no lifecycleScope to run on, so the handoff is
    // abandoned after logging and the gate is never begun.
    val activity = context as? ComponentActivity
    if (activity == null) {
        Timber.tag("IntelligentAssistantScreen").e("无法交接：Context 不是 ComponentActivity")
        return
    }
    activity.lifecycleScope.launch {
        // The gate is begun before anything else, so the fallback-opened broadcast handled by this
        // page's receiver sees a handoff in progress and does not pop the page a second time.
        IntelligentAssistantHandoffGate.begin()
        try {
            // The stream is aborted, and idle awaited, before the session id and messages are
            // read, so the snapshot passed to continuity does not change underneath it.
            model.abortStreamAndAwaitIdle()
            val sid = model.currentSessionId()
            // Continuity is armed only for a real session. With an empty id, the fallback still
            // opens but with nothing to continue from.
            if (sid.isNotEmpty()) {
                AiChatVoiceContinuityHandoff.beginContinueFromChat(
                    sid,
                    model.currentChatType(),
                    model.currentHistorySourceType()
                )
                // The current bubbles are mapped into continued history for the fallback to pick
                // up after it starts.
                AiChatVoiceContinuityHandoff.prepareContinuedHistory(
                    ContinuedHistoryMapper.fromChatBubbles(model.uiState.value.messages)
                )
                Timber.tag("IntelligentAssistantScreen")
                    .d("%s", "📣 已武装续聊 session=${sid.take(8)} 再交接 AssistFallback")
            }
            // Voice teardown happens before the pop, so the session is ended or timed out before
            // this page leaves.
            awaitHandoffSessionTeardown(context, false)
            // A failed pop is only logged. The loop below then waits out its 2 s limit if the page
            // is still on the back stack.
            val popped = nav.popBackStack()
            if (!popped) {
                Timber.tag("IntelligentAssistantScreen")
                    .w("%s", "popBackStack 未弹出，仍等待导航收束后打开 AssistFallback")
            }
            // 最多等待 2 秒，直到 IntelligentAssistant 离开返回栈
            val deadline = System.currentTimeMillis() + 2_000L
            // Polls every 50 ms for up to 2 s, by wall clock, until the navigation holder no
            // longer reports this screen on the back stack.
            while (NavControllerHolder.isIntelligentAssistantScreenOnBackStack() &&
                System.currentTimeMillis() < deadline
            ) {
                delay(50)
            }
            delay(EXIT_THEN_OPEN_FALLBACK_DELAY_MS)
            Timber.tag("IntelligentAssistantScreen")
                .d("%s", "📣 IntelligentAssistant 已退出，启动 AssistFallback")
            // The extras mark the start as coming from this handoff and ask for automatic
            // conversation start. NEW_TASK is needed because the start may come from a
            // non-activity path, and CLEAR_TOP with SINGLE_TOP reuse an existing fallback instance
            // instead of stacking another.
            val intent = Intent(context, AssistFallbackActivity::class.java).apply {
                putExtra(
                    "from_intelligent_assistant_handoff",
                    true
                )
                putExtra(
                    "auto_start_conversation",
                    true
                )
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            // A failed start is logged and the settle delay is skipped; in both cases the gate is
            // completed right after.
            runCatching { context.startActivity(intent) }
                .onFailure { e ->
                    Timber.tag("IntelligentAssistantScreen")
                        .e(e, "%s", "打开 AssistFallback 失败: ${e.message}")
                }
                .onSuccess {
                    delay(POST_HANDOFF_DISPOSE_SETTLE_MS)
                }
            IntelligentAssistantHandoffGate.completeHandoff()
        } catch (e: Exception) {
            Timber.tag("IntelligentAssistantScreen")
                .e(e, "%s", "exitThenOpenAssistFallback 失败: ${e.message}")
            // Any exception from the steps above, including one from continuity or teardown, still
            // completes the gate, so it does not stay in progress.
            IntelligentAssistantHandoffGate.completeHandoff()
        }
    }
}

/**
 * Rebuilds the attachment tray from the model's conversation selection plus the shared demo
 * selection, merged by mergeSelectedResources. It also sets the add-more flag and tells the model
 * the selection changed.
 */
internal fun refreshSelectedFilesUi(
    model: AssistantChatViewModel,
    trayItemsState: MutableState<List<AssistantAttachmentTrayItem>>,
    canAddMoreState: MutableState<Boolean>
) {
    val demoSelected = RealtimeVoiceDemoScope.selectedResources
    val conversationSelected = model.conversationSelectedResources()
    // Keys of resources that already belong to the conversation; the tray's fourth field is true
    // only for merged resources missing from this set.
    val selectedKeys = conversationSelected.map { it.resourceKey() }.toSet()
    val merged = mergeSelectedResources(
        conversationSelected,
        demoSelected
    )
    // Titles are matched to merged resources by index. A missing title falls back to the
    // resource's type and id joined by '#'.
    val resolvedTitles = AssistantVoiceResourceCache.resolveTitles(merged)
    trayItemsState.value = merged.mapIndexed { index, resource ->
        AssistantAttachmentTrayItem(
            resource,
            resolvedTitles.getOrElse(index) { "${resource.type}#${resource.id}" },
            AssistantVoiceResourceCache.resolveDurationMs(resource),
            resource.resourceKey() !in selectedKeys
        )
    }
    // Adding stays allowed while fewer than 5 resources are merged: 3 conversation plus 1 demo
    // resource allows more, and 3 plus 2 does not.
    canAddMoreState.value = merged.size < 5
    model.onMultiFileSelectionChanged()
}

/** 保存续聊 resume 参数到当前 back stack entry */
internal fun persistResumeToHandle(
    nav: NavHostController,
    sessionId: String?,
    sourceType: String?,
    chatType: String?,
    anchorMessageId: Long? = null
) {
    // Does nothing when there is no current entry. The literal keys match the ASSISTANT_RESUME_*
    // constants, so the screen's handle readers pick these values up; resume-without-create is
    // always stored as true, and a null or non-positive anchor is stored as 0.
    nav.currentBackStackEntry?.savedStateHandle?.apply {
        set("assistantResumeSessionId", sessionId)
        set("assistantResumeChatType", chatType)
        set("assistantResumeSourceType", sourceType)
        set("assistantResumeWithoutCreate", true)
        set("assistantResumeAnchorMessageId", anchorMessageId?.takeIf { it > 0 } ?: 0L)
    }
}

// Handles a tap on a composer skill chip: debounce, recording and network checks,
// then a coroutine that dispatches the chosen skill.
fun onComposerSkillClick(
    dismissOverlay: Boolean,
    streaming: Boolean,
    model: AssistantChatViewModel,
    context: Context,
    scope: CoroutineScope,
    debounce: MutableLongState,
    busy: MutableState<Boolean>,
    overlayOpen: MutableState<Boolean>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    offlineWarning: MutableState<Boolean>,
    manager: RealtimeVoiceSessionManager,
    controller: NavHostController,
    skillId: String,
) {
    // Returns early unless consumeComposerBarDebounce accepts this tap, and also while busy is
    // set. The screen passes its history side sheet flag as busy.
    if (!consumeComposerBarDebounce(debounce) || busy.value) {
        return
    }
    // The screen passes the attachment panel as overlayOpen, so with dismissOverlay set, a skill
    // tap collapses the panel before doing anything else.
    if (overlayOpen.value && dismissOverlay) {
        overlayOpen.value = false
    }
    // Voice skills are ignored while a recording is already running.
    if ((skillId == "call" || skillId == "interpret" || skillId == "transcribe") &&
        isBubbleOrGlobalRecording(context, voiceHoldVisual)
    ) {
        return
    }
    // Weak networks are treated like offline ones: the connection issue dialog is shown and no
    // skill runs.
    val quality = NetworkMonitor.quality.value
    if (quality == NetworkQuality.Offline || quality == NetworkQuality.Weak) {
        offlineWarning.value = true
        return
    }
    // The support skill sends a chat message, so it is refused while a reply is streaming, and
    // refused with a toast while the voice channel is busy.
    if (skillId == "support") {
        if (streaming || model.isStreaming()) {
            return
        }
        if (model.isVoiceChannelBusy()) {
            ToastUtils.showShort(context, R.string.assistant_chat_channel_busy)
            return
        }
    }
    // The remaining work runs on the given scope because loading the user and ending a realtime
    // session are suspending steps.
    scope.launch {
        // With no stored user, a login failure toast is shown and nothing is logged or dispatched.
        val user = UserPrefs.loadUser(context)
        if (user == null) {
            ToastUtils.showShort(context, R.string.auth_login_failed)
            return@launch
        }
        logAssistantEvent(
            context,
            "assistant_skill_tap",
            1,
            mapOf("skill" to skillId),
            "ConversationViewController",
        )
        // Skill ids not listed here are only logged.
        when (skillId) {
            "support" -> {
                submitChatText(context, model, context.getString(R.string.assistant_skill_send_support))
            }
            "transcribe" -> {
                // The recording page needs the microphone, so the chat stream is aborted and a
                // non-idle realtime session is stopped and ended, waiting up to 8 s for idle,
                // before the page opens.
                model.abortStream()
                if (manager.state.value != AIConvState.IDLE) {
                    manager.stopPlaying()
                    manager.endAndAwaitIdle(timeoutMs = 8000L)
                    // Stop the mic guard, ignoring failures, then let the session settle.
                    runCatching { context.stopMicGuard() }
                    delay(ASSISTANT_SKILL_POST_RTC_END_DELAY_MS)
                }
                RealtimeVoiceClientActionHandler.openRecordingPage(context, false)
            }
            "call" -> {
                // The call skill is handed to navigateToAssistantCall together with the streaming
                // flag and the realtime manager, tagged "skill_call".
                navigateToAssistantCall(scope, streaming, model, manager, controller, context, "skill_call")
            }
            "guide" -> {
                // The guide skill only interrupts chat TTS before navigating, and leaves the
                // stream and the realtime session running.
                model.interruptChatTTS("skill_guide")
                controller.navigate("userGuide")
            }
            "interpret" -> {
                // Same teardown as transcribe: abort the stream, then end a non-idle session with
                // an 8 s idle wait and a short settle before opening translation.
                model.abortStream()
                if (manager.state.value != AIConvState.IDLE) {
                    manager.stopPlaying()
                    manager.endAndAwaitIdle(timeoutMs = 8000L)
                    // Stop the mic guard, ignoring failures, then let the session settle.
                    runCatching { context.stopMicGuard() }
                    delay(ASSISTANT_SKILL_POST_RTC_END_DELAY_MS)
                }
                // The handler arms the translation page's auto-start before opening it.
                RealtimeVoiceClientActionHandler.openTranslationPage(context)
            }
        }
    }
}

// Dialog for editing a user message; the edited text is kept locally until confirmed.
@Composable
private fun AssistantEditUserMessageDialog(
    show: Boolean,
    initialContent: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    if (!show) return
    // The draft is keyed on show and initialContent, so opening the dialog for a different message
    // starts from that message's text instead of a stale edit.
    var edited by remember(show, initialContent) { mutableStateOf(initialContent) }

    Box(
        // Tapping the dimmed backdrop dismisses the dialog.
        modifier = with(UiUtil) {
            Modifier
                .fillMaxSize()
                .background(backgroundDialogOutside)
                .noRippleClick { onDismiss() }
        }
    ) {
        // The dialog window sits over a full-screen dimmed box; both an outside tap and a tap on
        // the box call onDismiss.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(dismissOnClickOutside = true)
        ) {
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .background(Color.White, RoundedCornerShape(18.dp)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(22.dp))
                Text(
                    stringResource(R.string.edit_content),
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(15.dp))

                Box(
                    modifier = Modifier
                        .widthIn(min = 300.dp)
                        .heightIn(max = 230.dp)
                        .padding(horizontal = 20.dp)
                        .background(backgroundPrimary, RoundedCornerShape(10.dp))
                ) {
                    // The field has no decoration besides the inner text field; the rounded box
                    // around it supplies the background.
                    BasicTextField(
                        value = edited,
                        onValueChange = { edited = it },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        textStyle = TextStyle(color = Color.Black, fontSize = 18.sp),
                        decorationBox = { innerTextField -> innerTextField() }
                    )
                }

                Spacer(modifier = Modifier.height(17.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 50.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Confirm passes the current draft as it is, unchanged or blank included; the
                    // caller decides what to do with it.
                    UiUtil.ImageButtonClick(
                        onClick = { onConfirm(edited) },
                        color = primaryBlue,
                        radius = 18,
                        text = stringResource(R.string.common_confirm),
                        textSize = 18,
                        textColor = Color.White
                    )
                    UiUtil.ImageButtonClick(
                        onClick = onDismiss,
                        modifier = Modifier.border(1.dp, Color.Black, RoundedCornerShape(18.dp)),
                        text = stringResource(R.string.common_cancel),
                        textSize = 18,
                        textColor = Color.Black
                    )
                }
                Spacer(modifier = Modifier.height(36.dp))
            }
        }
    }
}

/**
 * Shows text with an optional typewriter reveal. With animate false it draws plain text and never
 * calls onFinished. With animate true, a change of text restarts the reveal from the start and
 * onFinished runs after the last character.
 */
@Composable
internal fun TypewriterText(
    text: String,
    color: Color,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 21.sp,
    speedMillisPerChar: Long = 15L,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    onFinished: (() -> Unit)? = null
) {
    if (!animate) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
            modifier = modifier
        )
        return
    }

    // Keyed on text, so new text resets the count to 0 until the effect sets the first reveal.
    val visibleCount = remember(text) { mutableStateOf(0) }
    LaunchedEffect(text) {
        // The first 24 characters appear at once; the rest are revealed one by one.
        val initialReveal = minOf(24, text.length)
        visibleCount.value = initialReveal

        // A 30-character text shows 24 at once, then characters 25 to 30 one per step, about 90 ms
        // at 15 ms a character. Texts of 24 characters or fewer skip the loop and finish at once.
        if (initialReveal < text.length) {
            for (index in (initialReveal + 1)..text.length) {
                visibleCount.value = index
                delay(speedMillisPerChar)
            }
        }
        // Runs only if the effect completes; a text change before the end cancels the effect, and
        // this call is skipped.
        onFinished?.invoke()
    }

    Text(
        text = text.take(visibleCount.value),
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        modifier = modifier
    )
}

// Lays out one chat message as a user bubble or an assistant bubble with optional rich text,
// typewriter animation, streaming indicator and action bar.
@Composable
fun ChatBubble(
    text: String,
    isUser: Boolean,
    animate: Boolean = false,
    isStreaming: Boolean = false,
    useMarkdown: Boolean = false,
    showActions: Boolean = false,
    ttsState: AssistantTtsUiState = AssistantTtsUiState.Idle,
    showSpeak: Boolean = true,
    onCopy: () -> Unit = {},
    onSpeak: () -> Unit = {},
    onRegenerate: () -> Unit = {},
    onAnimated: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    belowBubble: @Composable () -> Unit = {},
    bodySp: Float = AssistantChatFontSize.bodySp(2),
    bodyLineHeightSp: Float = AssistantChatFontSize.bodyLineHeightSp(2),
) {
    val meBg = UserBubbleBg
    val meTxt = TextPrimary
    val aiBubbleBg = AssistantBubbleBg
    val aiTxt = TextDark
    val bodyFontSize = bodySp.sp
    val bodyLineHeight = bodyLineHeightSp.sp
    // Rebuilt only when the body size changes. Paragraph spacing is 6 sp at a 16 sp body and 7.5
    // sp at 20 sp. Heading sizes and line heights come from AssistantChatFontSize for each level
    // and the body size.
    val mdStyle = remember(bodySp) {
        val codeShape = RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius)
        // Paragraph spacing scales with the body font size.
        val paragraphSpacing = (bodySp / 16f * 6f).sp
        RichTextStyle(
            paragraphSpacing = paragraphSpacing,
            headingStyle = { level, _ ->
                TextStyle(
                    color = PrimaryBlue,
                    fontSize = AssistantChatFontSize.headingSp(level, bodySp).sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = AssistantChatFontSize.headingLineHeightSp(level, bodySp).sp,
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(codeShape)
                    .background(Color.White),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = TextPrimary, fontWeight = FontWeight.SemiBold),
                italicStyle = SpanStyle(color = TextPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(color = TextPrimary, fontFamily = FontFamily.Monospace),
            ),
        )
    }
    val bubbleShape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 16.dp)
    // User messages are plain text right-aligned within 78% of the width. Assistant messages take
    // the full width with an icon and optional markdown and actions. belowBubble is drawn under
    // either kind.
    if (isUser) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // User bubbles take at most 78% of the available width, aligned to the end.
            val maxW = maxWidth * 0.78f
            Column(
                modifier = Modifier
                    .widthIn(max = maxW)
                    .align(Alignment.CenterEnd),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    modifier = modifier,
                    shape = bubbleShape,
                    color = meBg,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    SelectionContainer {
                        // Texts longer than 180 characters reveal at 4 ms a character instead of
                        // 15 ms: a 400-character text takes about 1.5 s instead of about 5.6 s
                        // after the first 24.
                        TypewriterText(
                            text,
                            meTxt,
                            bodyFontSize,
                            bodyLineHeight,
                            if (text.length > 180) 4L else 15L,
                            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            animate,
                            onAnimated,
                        )
                    }
                }
                belowBubble()
            }
        }
    } else {
        val assistantContentPadV = 6.dp
        val assistantActionsPadBottom = 6.dp
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(
                modifier = modifier.fillMaxWidth(),
                shape = bubbleShape,
                color = aiBubbleBg,
                tonalElevation = 0.dp,
                shadowElevation = 1.dp,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 6.dp, top = 6.dp)
                            .then(contentModifier),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.icon_message_star),
                            contentDescription = "AI",
                            modifier = Modifier
                                .size(14.dp)
                                .align(Alignment.TopStart),
                        )
                        // In markdown mode, a blank streaming reply shows the thinking indicator
                        // and a blank finished reply draws no text. A non-blank reply is plain
                        // text while streaming and rendered markdown once finished.
                        if (useMarkdown) {
                            val textModifier = Modifier.padding(
                                start = 20.dp,
                                top = assistantContentPadV,
                                end = 14.dp,
                                bottom = assistantContentPadV,
                            )
                            if (text.isBlank() && isStreaming) {
                                ThinkingWithDotsText(
                                    modifier = textModifier,
                                    color = aiTxt,
                                    fontSize = bodyFontSize,
                                    enabled = true,
                                )
                            } else if (text.isNotBlank()) {
                                // While streaming, TypewriterText is called with animate false, so
                                // growing text is redrawn in full each time instead of being
                                // revealed; markdown parsing starts only after the stream ends.
                                val body: @Composable () -> Unit = {
                                    if (isStreaming) {
                                        TypewriterText(
                                            text,
                                            aiTxt,
                                            bodyFontSize,
                                            bodyLineHeight,
                                            15L,
                                            Modifier,
                                            false,
                                            null,
                                        )
                                    } else {
                                        MarkdownBodyStatic(
                                            text = text,
                                            baseColor = aiTxt,
                                            fontSize = bodyFontSize,
                                            lineHeight = bodyLineHeight,
                                            style = mdStyle,
                                        )
                                    }
                                }
                                Box(modifier = textModifier) {
                                    // Text is only selectable once streaming has finished.
                                    if (isStreaming) {
                                        body()
                                    } else {
                                        SelectionContainer {
                                            body()
                                        }
                                    }
                                }
                                // In markdown mode onAnimated fires on every change of text or
                                // streaming state, not at the end of a reveal, since no reveal
                                // runs on this path.
                                LaunchedEffect(text, isStreaming) {
                                    onAnimated?.invoke()
                                }
                            }
                        } else {
                            // Without markdown, the assistant text uses the typewriter reveal with
                            // the same long-text speed rule as user bubbles, and onAnimated is
                            // called when the reveal ends.
                            TypewriterText(
                                text,
                                aiTxt,
                                bodyFontSize,
                                bodyLineHeight,
                                if (text.length > 180) 4L else 15L,
                                Modifier.padding(
                                    start = 20.dp,
                                    top = assistantContentPadV,
                                    end = 14.dp,
                                    bottom = assistantContentPadV,
                                ),
                                animate,
                                onAnimated,
                            )
                        }
                    }
                    // The action bar sits inside the assistant bubble below the text, with 25 dp
                    // icons on 32 dp hit areas.
                    if (showActions) {
                        Column(
                            modifier = Modifier
                                .padding(start = 20.dp, end = 14.dp, bottom = assistantActionsPadBottom),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            AssistantBubbleActionBar(
                                onCopy = onCopy,
                                onRegenerate = onRegenerate,
                                onSpeak = onSpeak,
                                ttsUiState = ttsState,
                                showSpeak = showSpeak,
                                copyIconSize = 25.dp,
                                copyHitSize = 32.dp,
                                regenerateIconSize = 25.dp,
                                regenerateHitSize = 32.dp,
                                speakIconSize = 25.dp,
                                speakPlayingIconSize = 25.dp,
                                speakHitSize = 32.dp,
                                verticalSpacing = 6.dp,
                            )
                        }
                    }
                }
            }
            belowBubble()
        }
    }
}

/** 焦点层预览：气泡铺满可用区域，长文可滚动；用户消息右对齐纯文本，助手消息按 Markdown 渲染。 */
@Composable
private fun ChatBubbleFocusPreview(
    text: String,
    isUser: Boolean,
    fontSize: Float = AssistantChatFontSize.bodySp(2),
    lineHeight: Float = AssistantChatFontSize.bodyLineHeightSp(2),
) {
    val shape = RoundedCornerShape(16.dp)
    val bodySp = fontSize.sp
    val bodyLh = lineHeight.sp
    val richStyle = remember(fontSize) {
        RichTextStyle(
            paragraphSpacing = (fontSize / 16f * 6f).sp,
            headingStyle = { level, _ ->
                TextStyle(
                    color = PrimaryBlue,
                    fontSize = AssistantChatFontSize.headingSp(level, fontSize).sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = AssistantChatFontSize.headingLineHeightSp(level, fontSize).sp,
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                    .background(Color.White),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = TextPrimary, fontWeight = FontWeight.SemiBold),
                italicStyle = SpanStyle(color = TextPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(color = TextPrimary, fontFamily = FontFamily.Monospace),
            ),
        )
    }
    val contentScroll = rememberScrollState()
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = shape,
        color = if (isUser) UserBubbleBg else AssistantBubbleBg,
        tonalElevation = 0.dp,
        shadowElevation = if (isUser) 0.dp else 1.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(contentScroll)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (isUser) {
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End,
                    color = TextPrimary,
                    fontSize = bodySp,
                    lineHeight = bodyLh,
                )
            } else {
                ProvideTextStyle(
                    TextStyle(color = TextDark, fontSize = bodySp, lineHeight = bodyLh)
                ) {
                    RichText(style = richStyle) {
                        chatBubbleFocusMarkdown(text)
                    }
                }
            }
        }
    }
}

/** 纵向三段渐变背景（上、中、下），内容铺满并从左上角排布。 */
@Composable
fun FancyVerticalGradientBackground(content: @Composable BoxScope.() -> Unit) {
    // Stops at 0, 0.75 and 1, so the mid colour takes over at three quarters of the height and the
    // bottom colour fills only the last quarter.
    val brush = Brush.verticalGradient(
        0f to AssistantPageBgTop,
        0.75f to AssistantPageBgMid,
        1f to AssistantPageBgBottom,
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(brush = brush),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

private fun parseTranscriptToBubbles(transcript: String): List<Pair<Boolean, String>> {
    // isUser=true => 用户（you:/user:）；false => agent
    val raw = transcript.trim()
    if (raw.isEmpty()) return listOf(false to "No transcript.")

    val lines = raw.split("\n")
    val result = ArrayList<Pair<Boolean, String>>()

    var currentIsUser = false
    val buf = StringBuilder()

    fun flush() {
        val s = buf.toString().trim()
        if (s.isNotEmpty()) result.add(currentIsUser to s)
        buf.setLength(0)
    }

    val agentPrefixes = listOf("agent:", "agent：")
    val youPrefixes = listOf("you:", "you：", "user:", "user：")

    for (ln0 in lines) {
        val ln = ln0.trim()
        if (ln.isEmpty()) {
            // 空行作为段落分隔
            flush()
            continue
        }

        val low = ln.lowercase(Locale.ROOT)
        val ap = agentPrefixes.firstOrNull { low.startsWith(it) }
        val yp = youPrefixes.firstOrNull { low.startsWith(it) }

        if (ap != null) {
            flush()
            currentIsUser = false
            buf.append(ln.drop(ap.length).trim())
            buf.append('\n')
        } else if (yp != null) {
            flush()
            currentIsUser = true
            buf.append(ln.drop(yp.length).trim())
            buf.append('\n')
        } else {
            buf.append(ln)
            buf.append('\n')
        }
    }
    flush()

    if (result.isEmpty()) result.add(false to raw)
    return result
}

/**
 * 列表滚到“真正底部”。
 * 底部判定用 layoutInfo：最后一条的 offset+size 接近 viewportEndOffset。
 */
internal suspend fun LazyListState.scrollAssistantToTrueBottom(lastIndex: Int) {
    // A negative index means an empty list, and nothing is scrolled.
    if (lastIndex < 0) return
    try {
        // Puts the last item's top at the viewport top; if the item is taller than what remains
        // visible, its bottom is still below the viewport, and the rounds below correct that.
        scrollToItem(lastIndex, scrollOffset = 0)
        // 最多修正 8 轮，直到贴底。
        repeat(8) {
            yield()
            val layout = layoutInfo
            // If layout has not yet placed the last item, the jump is repeated and the next round
            // checks again.
            val last = layout.visibleItemsInfo.firstOrNull { it.index == lastIndex } ?: run {
                scrollToItem(lastIndex, scrollOffset = 0)
                return@repeat
            }
            // Positive when the item's bottom lies below the viewport end. An item at offset 100
            // with size 900 in an 800 px viewport gives 200, so the list scrolls by 200.
            val bottomGap = (last.offset + last.size) - layout.viewportEndOffset
            // Within 2 px counts as the bottom, which ends the corrections before all 8 rounds are
            // used.
            if (bottomGap > 2) {
                scroll { scrollBy(bottomGap.toFloat()) }
            } else {
                return
            }
        }
    } catch (e: Throwable) {
        // ignore
    }
}

internal suspend fun LazyListState.animateScrollAssistantToBottom(lastIndex: Int) {
    if (lastIndex < 0) return
    try {
        // The animated variant only targets the top of the last item and does not correct for tall
        // items like scrollAssistantToTrueBottom does.
        animateScrollToItem(lastIndex, scrollOffset = 0)
    } catch (e: Throwable) {
        // ignore
    }
}

/** 自开始起已过时长。 */
@Deprecated("使用 DurationFormatter.formatElapsedShort() 替代", ReplaceWith("DurationFormatter.formatElapsedShort(startAtMillis)"))
private fun formatElapsedShort(startAtMillis: Long): String {
    return DurationFormatter.formatElapsedShort(startAtMillis)
}

/** 以秒数表示的时长。 */
@Deprecated("使用 DurationFormatter.formatDurationShort() 替代", ReplaceWith("DurationFormatter.formatDurationShort(totalSeconds)"))
private fun formatDurationShort(totalSeconds: Long?): String {
    return DurationFormatter.formatDurationShort(totalSeconds)
}

/**
 * Body of the assistant page inside the scaffold: the message list (or the quick prompt cards when
 * there is nothing to show yet), the attachment tray, the quick skills bar and the composer.
 */
@Composable
private fun IntelligentAssistantContent(
    innerPadding: PaddingValues,
    messages: List<ChatMessage>,
    streaming: Boolean,
    focusManager: FocusManager,
    attachmentEnabled: Boolean,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    context: Context,
    model: AssistantChatViewModel,
    chatUi: State<AssistantChatUiState>,
    clipboard: ClipboardManager,
    chatBodySp: Float,
    chatBodyLineHeightSp: Float,
    glassesConnected: State<Boolean>,
    realtimeMuted: State<Boolean>,
    density: Density,
    postFirstFrameChromeReady: MutableState<Boolean>,
    lastComposerBarTapAt: MutableLongState,
    showConversationHistorySideSheet: MutableState<Boolean>,
    attachmentExpanded: MutableState<Boolean>,
    animatedIds: SnapshotStateList<String>,
    showCalendarSettingsDialog: MutableState<Boolean>,
    editUserMessageId: MutableState<Long?>,
    editInitialText: MutableState<String>,
    editDialogVisible: MutableState<Boolean>,
    historyMarkdownReady: MutableState<Boolean>,
    keepBottomByInputFocus: MutableState<Boolean>,
    scope: CoroutineScope,
    realtimeManager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    attachmentTrayItems: MutableState<List<AssistantAttachmentTrayItem>>,
    canAddMoreAttachments: MutableState<Boolean>,
    showConnectionIssueDialog: MutableState<Boolean>,
    voiceInputMode: MutableState<Boolean>,
    suppressVoiceModeToggleUntilElapsed: MutableState<Long>,
    inputText: MutableState<String>,
    resourcePickerMode: MutableState<VoiceResourcePickerMode?>,
    cancelHitBand: MutableState<Pair<Float, Float>>,
) {
    // One list state for the whole page, used both by the scroll effects and by the history
    // observer.
    val listState = rememberLazyListState()
    val scrollToMessageId = chatUi.value.scrollToMessageId
    // The keyboard's bottom inset in pixels; a change of it re-runs the keep-at-bottom effect.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    // The newest message id, so only the last reply may play the typing animation.
    val lastMsgId = messages.lastOrNull()?.id
    // Prompt taps go to onComposerPromptClick with whether the draft is blank, the shared tap
    // clock, the side sheet and panel holders, and the chosen kind.
    val onPromptClick: (AssistantComposerPromptKind) -> Unit = { kind ->
        onComposerPromptClick(
            inputText.value.isBlank(),
            focusManager,
            context,
            lastComposerBarTapAt,
            showConversationHistorySideSheet,
            attachmentExpanded,
            model,
            kind,
        )
    }

    // Older history loads when the user scrolls near the top of the list.
    val userHasScrolledHistory = remember { mutableStateOf(false) }
    // The history observer runs for the lifetime of the list state, so it reads these values
    // through rememberUpdatedState to see the latest ones without being restarted.
    val currentHasOlder = rememberUpdatedState(chatUi.value.hasOlderHistory)
    val currentLoadingOlder = rememberUpdatedState(chatUi.value.loadingOlderHistory)
    val currentStreaming = rememberUpdatedState(streaming)
    val currentScrollToMsgId = rememberUpdatedState(scrollToMessageId)
    val currentMessages = rememberUpdatedState(messages)
    // Set by the history observer before older messages are prepended: the id of the row to keep
    // in place and its offset.
    val pendingPrependAnchorId = remember { mutableStateOf<String?>(null) }
    val pendingPrependAnchorOffset = remember { mutableStateOf(0) }
    LaunchedEffect(listState, model) {
        HistoryScrollObserver(
            listState,
            model,
            userHasScrolledHistory,
            currentHasOlder,
            currentLoadingOlder,
            currentStreaming,
            currentScrollToMsgId,
            currentMessages,
            pendingPrependAnchorId,
            pendingPrependAnchorOffset,
        )()
    }
    // After older messages were prepended, the row that was at the top keeps its place.
    LaunchedEffect(messages.firstOrNull()?.id) {
        // Runs when the first message id changes, which is when older rows have been prepended.
        // The anchor is cleared whether or not its row is found, and the list jumps back to it
        // with the saved offset only when it is.
        val anchorId = pendingPrependAnchorId.value ?: return@LaunchedEffect
        val idx = messages.indexOfFirst { it.id == anchorId }
        pendingPrependAnchorId.value = null
        if (idx >= 0) listState.scrollToItem(idx, pendingPrependAnchorOffset.value)
    }
    // Jumps to a message the model asked for, re-checked as messages arrive so a target that loads
    // later can still be reached.
    LaunchedEffect(scrollToMessageId, messages.size) {
        scrollToMessage(scrollToMessageId, messages, model, listState)
    }
    // The bottom-follow on new messages or speech-to-text loading is skipped while a prepend
    // anchor is pending, so loading older history does not pull the list down to the end.
    LaunchedEffect(messages.size, voiceHoldVisual.value.sttLoading) {
        if (pendingPrependAnchorId.value == null) {
            assistantScrollToBottomEffect(scrollToMessageId, messages, voiceHoldVisual, listState)
        }
    }
    // Re-runs when the keyboard inset changes or the last message's text length changes, so
    // streaming text and the keyboard opening can keep the list at the bottom.
    LaunchedEffect(imeBottomPx, messages.lastOrNull()?.text?.length) {
        assistantKeepBottomEffect(scrollToMessageId, messages, imeBottomPx, keepBottomByInputFocus, voiceHoldVisual, listState)
    }

    // imePadding lifts the whole column above the keyboard, so the composer stays visible while
    // typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .imePadding(),
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Quick prompt cards take the place of the list only when there are no messages,
            // nothing is streaming and no speech-to-text result is pending.
            if (messages.isEmpty() && !streaming && !voiceHoldVisual.value.sttLoading) {
                AssistantQuickPromptCards(
                    onPromptClick = onPromptClick,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            } else {
                val chatItem = IntelligentAssistantChatItem(
                    messages,
                    model,
                    lastMsgId,
                    animatedIds,
                    chatBodySp,
                    chatBodyLineHeightSp,
                    clipboard,
                    context,
                    showCalendarSettingsDialog,
                    chatUi,
                    editUserMessageId,
                    editInitialText,
                    editDialogVisible,
                    historyMarkdownReady,
                    glassesConnected,
                    realtimeMuted,
                )
                // Tapping the list clears focus, which closes the keyboard through the focus
                // manager. Rows are keyed by message id, so streaming updates and prepends keep
                // each row's state.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // A loading row is shown above the messages while older history loads.
                    if (chatUi.value.loadingOlderHistory) {
                        item(key = "older_loading") {
                            ThinkingWithDotsText(modifier = Modifier.padding(8.dp))
                        }
                    }
                    items(count = messages.size, key = { messages[it].id }) { index ->
                        chatItem(this, index)
                    }
                    // The speech-to-text placeholder follows the last message while it loads.
                    if (voiceHoldVisual.value.sttLoading) {
                        item(key = "stt_loading") {
                            ThinkingWithDotsText(modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            }
        }
        if (attachmentTrayItems.value.isNotEmpty()) {
            // Removing a resource filters it out of the shared demo selection by key and rebuilds
            // the tray. Add stays hidden once the limit is reached and is disabled while
            // attachments are disabled.
            AssistantSelectedAttachmentsTray(
                items = attachmentTrayItems.value,
                onRemove = { resource ->
                    val key = resource.resourceKey()
                    RealtimeVoiceDemoScope.selectedResources =
                        RealtimeVoiceDemoScope.selectedResources.filter { it.resourceKey() != key }
                    refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
                },
                onAddClick = { attachmentExpanded.value = true },
                addEnabled = attachmentEnabled && canAddMoreAttachments.value,
                showAddButton = canAddMoreAttachments.value,
            )
        }
        // The skills bar appears only after the first frame and only once the conversation has
        // messages.
        if (postFirstFrameChromeReady.value && messages.isNotEmpty()) {
            // The screen passes the history side sheet as onComposerSkillClick's busy flag, the
            // attachment panel as its overlay flag, and the connection issue dialog as its offline
            // warning.
            AssistantComposerQuickSkillsBar(
                onPromptClick = onPromptClick,
                onSkillClick = { skillId ->
                    onComposerSkillClick(
                        true,
                        streaming,
                        model,
                        context,
                        scope,
                        lastComposerBarTapAt,
                        showConversationHistorySideSheet,
                        attachmentExpanded,
                        voiceHoldVisual,
                        showConnectionIssueDialog,
                        realtimeManager,
                        navController,
                        skillId,
                    )
                },
            )
        }
        AssistantInputAttachmentSection(
            voiceInputMode = voiceInputMode.value,
            onVoiceInputModeChange = { voice ->
                // A toggle right after a hold gesture ends is ignored, so the release does not
                // also flip the mode.
                if (SystemClock.elapsedRealtime() >= suppressVoiceModeToggleUntilElapsed.value) {
                    voiceInputMode.value = voice
                }
            },
            inputText = inputText.value,
            onInputTextChange = { inputText.value = it },
            enabled = !streaming,
            onSend = {
                val text = inputText.value
                if (text.isNotBlank()) {
                    // Blank drafts are not sent; the draft is cleared only after a non-blank send.
                    submitChatText(context, model, text)
                    inputText.value = ""
                }
            },
            attachmentExpanded = attachmentExpanded.value,
            onAttachmentToggle = {
                focusManager.clearFocus()
                attachmentExpanded.value = !attachmentExpanded.value
            },
            attachmentEnabled = attachmentEnabled,
            onRecordingClick = {
                attachmentExpanded.value = false
                resourcePickerMode.value = VoiceResourcePickerMode.Recording
            },
            onTranslationClick = {
                attachmentExpanded.value = false
                resourcePickerMode.value = VoiceResourcePickerMode.Translation
            },
            canAddMoreAttachments = canAddMoreAttachments.value,
            isStreaming = streaming,
            onStopStreaming = { model.abortStream() },
            voiceHoldVisual = voiceHoldVisual.value,
            onVoiceHoldVisualChange = { voiceHoldVisual.value = it },
            onSubmitVoiceTranscript = { text -> submitChatText(context, model, text) },
            onVoiceHoldStart = { model.interruptChatTTS("voice_hold") },
            onVoiceHoldEnd = {
                suppressVoiceModeToggleUntilElapsed.value = SystemClock.elapsedRealtime() + ASSISTANT_SKILL_TAP_DEBOUNCE_MS
            },
            onVoiceError = { msg -> ToastUtils.showShort(context, msg) },
            onTextInputFocusChanged = { focused -> keepBottomByInputFocus.value = focused },
            cancelHitTopPx = cancelHitBand.value.first,
            cancelHitBottomPx = cancelHitBand.value.second,
        )
    }
    // Raised by onComposerSkillClick when the network quality is offline or weak.
    AppDialog(
        visible = showConnectionIssueDialog.value,
        onDismiss = { showConnectionIssueDialog.value = false },
        title = stringResource(R.string.network_connection_issue_title),
        message = stringResource(R.string.network_connection_issue_message),
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { showConnectionIssueDialog.value = false },
    )
}

/** Markdown body of a finished assistant reply, in the bubble's colour and text metrics. */
@Composable
private fun MarkdownBodyStatic(
    text: String,
    baseColor: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    style: RichTextStyle,
) {
    // The provided text style gives RichText its base colour and metrics; the style argument
    // controls headings, code blocks and inline spans.
    ProvideTextStyle(TextStyle(color = baseColor, fontSize = fontSize, lineHeight = lineHeight)) {
        RichText(style = style) {
            chatBubbleMarkdown(text, isStreaming = false)
        }
    }
}

/** Dialog that explains a missing permission and offers the app's system settings page. */
@Composable
private fun AppSettingsPermissionDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    message: String,
) {
    // Confirm closes the dialog first, then opens this app's details page in system settings. It
    // is started as a new task, and any failure to start is dropped by runCatching.
    val context = LocalContext.current
    AppDialog(
        visible = visible,
        onDismiss = onDismiss,
        title = title,
        message = message,
        confirmText = stringResource(R.string.common_go_settings),
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = {
            onDismiss()
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
    )
}
