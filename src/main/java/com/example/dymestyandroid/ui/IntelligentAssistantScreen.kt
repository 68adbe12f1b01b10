package com.example.dymestyandroid.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.assistant.AssistantChatFontSize
import com.example.dymestyandroid.ui.components.assistant.AssistantAttachmentTrayItem
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteDefaults
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourcePickerSheet
import com.example.dymestyandroid.ui.components.assistant.VoiceResourcePickerMode
import com.example.dymestyandroid.ui.components.assistant.rememberHomeGlassesConnected
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.viewmodel.AssistantChatEffect
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** Android agent id. */
@Suppress("unused")
private const val ANDROID_AGENT_ID = "YOUR_AGENT_ID"

const val ASSISTANT_RESUME_ANCHOR_MESSAGE_ID = "assistantResumeAnchorMessageId"
const val ASSISTANT_RESUME_CHAT_TYPE = "assistantResumeChatType"
const val ASSISTANT_RESUME_SESSION_ID = "assistantResumeSessionId"
const val ASSISTANT_RESUME_SOURCE_TYPE = "assistantResumeSourceType"
const val ASSISTANT_RESUME_WITHOUT_CREATE = "assistantResumeWithoutCreate"

private const val ASSISTANT_SKILL_POST_RTC_END_DELAY_MS = 250L
private const val ASSISTANT_SKILL_TAP_DEBOUNCE_MS = 500L
private const val EXIT_THEN_OPEN_FALLBACK_DELAY_MS = 450L
private const val POST_HANDOFF_DISPOSE_SETTLE_MS = 600L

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
    // Uses the application-scoped factory, so the view model receives the Application rather than
    // the screen's context.
    val model: AssistantChatViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(context.applicationContext as Application),
    )
    val chatUi = model.uiState.collectAsState()
    // Remembered per context, so recomposition reuses the same manager instance.
    val realtimeManager = remember(context) { RealtimeVoiceSessionManager.getInstance(context) }
    val realtimeSessionState by realtimeManager.state.collectAsState()
    val realtimeMuted = realtimeManager.isMuted().collectAsState()
    val glassesConnected = rememberHomeGlassesConnected()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    EnsureBluetoothRuntimePermissionOnResume()
    var showBluetoothChangeDialog by remember { mutableStateOf(false) }
    var showNetworkChangeDialog by remember { mutableStateOf(false) }
    var showNoDeviceDialog by remember { mutableStateOf(false) }
    val showNeedDeviceForMuteDialog = remember { mutableStateOf(false) }
    val showConnectionIssueDialog = remember { mutableStateOf(false) }
    val showCalendarSettingsDialog = remember { mutableStateOf(false) }
    val showRecordingBlockDialog = remember { mutableStateOf(false) }
    // Location counts as granted if the check succeeds now or if the returned grants pass the
    // fine-and-coarse test.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val ok = hasLocationPermissions(context) || AssistantLocationPermission.fineAndCoarseGranted(grants)
        model.onLocationPermissionResult(ok)
    }
    val lastComposerBarTapAt = remember { mutableLongStateOf(0L) }
    val editDialogVisible = remember { mutableStateOf(false) }
    val editUserMessageId = remember { mutableStateOf<Long?>(null) }
    val editInitialText = remember { mutableStateOf("") }
    var isNetworkConnected by remember { mutableStateOf(isNetworkAvailable(context)) }
    var firstLayoutDone by remember { mutableStateOf(false) }
    val postFirstFrameChromeReady = remember { mutableStateOf(false) }
    var receiversReady by remember { mutableStateOf(false) }
    val historyMarkdownReady = remember { mutableStateOf(false) }
    // Defers chrome, receivers, history markdown and resource preload until after the first layout.
    val enterJankOpt = true

    // withFrameNanos suspends until the next frame, so the chrome and the receivers turn on one
    // frame after the first layout, not during it.
    LaunchedEffect(firstLayoutDone) {
        if (!enterJankOpt || !firstLayoutDone) return@LaunchedEffect
        withFrameNanos { }
        postFirstFrameChromeReady.value = true
        receiversReady = true
    }

    // Keyed on emptiness rather than on the list, so streamed updates do not restart it. Markdown
    // for history turns on two frames after the first layout with messages, and stays on once set.
    LaunchedEffect(firstLayoutDone, chatUi.value.messages.isNotEmpty()) {
        if (!enterJankOpt) return@LaunchedEffect
        if (!firstLayoutDone || chatUi.value.messages.isEmpty()) return@LaunchedEffect
        if (historyMarkdownReady.value) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        historyMarkdownReady.value = true
    }

    // The mute default is applied once on entry, using the glasses state at that moment.
    LaunchedEffect(Unit) {
        AssistantMuteDefaults.applyDefault(
            realtimeManager,
            AssistantMuteDefaults.Surface.AssistantPage,
            glassesConnected.value,
        )
        if (!glassesConnected.value) showNoDeviceDialog = true
    }

    // Starts at the current connection state, so the first run of the effect below sees no
    // transition and shows no dialog. The entry effect above handles the no-device case.
    var wasGlassesConnected by remember { mutableStateOf(glassesConnected.value) }
    // On connect, the user is unmuted. On disconnect, mute is forced and chat TTS is interrupted.
    // Both transitions show the Bluetooth dialog, and the stored state is updated after every run.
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
        while (true) {
            delay(2_000L)
            val connected = isNetworkAvailable(context)
            // Both the poll and the network callback compare before writing, so a change shows the
            // dialog once, whichever of them sees it first.
            if (isNetworkConnected != connected) {
                isNetworkConnected = connected
                showNetworkChangeDialog = true
            }
        }
    }

    // Remembered so that the same instance is registered and later unregistered.
    val assistantHandoffReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                scope.launch { refreshChatAfterVoiceReturn(model, navController) }
            }
        }
    }

    // Any role other than "user" (compared case-insensitively) is shown as an AI bubble.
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
    // Waiting for a location permission counts as streaming, so attachments and the hold-to-talk
    // guard act as if a reply is in progress.
    val streaming = chatUi.value.streaming || chatUi.value.awaitingLocation
    val voiceInputMode = remember { mutableStateOf(true) }
    val suppressVoiceModeToggleUntilElapsed = remember { mutableStateOf(0L) }
    val inputText = remember { mutableStateOf("") }
    val keepBottomByInputFocus = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val showConversationHistorySideSheet = remember { mutableStateOf(false) }
    val chatFontSizeLevelFlow = remember { AssistantPrefs.observeChatFontSizeLevel(context) }
    // Level 2 is used until the stored font size level is emitted.
    val chatFontSizeLevel by chatFontSizeLevelFlow.collectAsState(initial = 2)
    val chatBodySp = AssistantChatFontSize.bodySp(chatFontSizeLevel)
    val chatBodyLineHeightSp = AssistantChatFontSize.bodyLineHeightSp(chatFontSizeLevel)
    val attachmentExpanded = remember { mutableStateOf(false) }
    val resourcePickerMode = remember { mutableStateOf<VoiceResourcePickerMode?>(null) }
    val attachmentTrayItems = remember { mutableStateOf<List<AssistantAttachmentTrayItem>>(emptyList()) }
    val canAddMoreAttachments = remember { mutableStateOf(true) }
    val attachmentEnabled = !streaming && !model.isVoiceChannelBusy()
    // Losing attachment eligibility closes both the tray and the resource picker, so neither stays
    // open during a reply or a busy voice channel.
    LaunchedEffect(attachmentEnabled) {
        if (!attachmentEnabled) {
            attachmentExpanded.value = false
            resourcePickerMode.value = null
        }
    }

    // The tray is rebuilt when streaming flips, when the selected resources change, or when the
    // session changes.
    LaunchedEffect(streaming, chatUi.value.conversationSelectedResources, chatUi.value.sessionId) {
        refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
    }

    val voiceHoldVisual = remember { mutableStateOf(VoiceHoldVisual(false, false, emptyList(), false)) }
    val cancelHitBand = remember { mutableStateOf(Float.POSITIVE_INFINITY to Float.POSITIVE_INFINITY) }
    val msgsEmpty = messages.isEmpty()
    val showQuickPromptsForDiag = msgsEmpty && !streaming && !voiceHoldVisual.value.sttLoading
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

    // Clears the hold overlay only on a streaming true-to-false edge, while it is still visible
    // and not loading speech-to-text. A loading overlay is left alone.
    var wasStreamingForHoldGuard by remember { mutableStateOf(false) }
    LaunchedEffect(streaming) {
        if (wasStreamingForHoldGuard && !streaming &&
            voiceHoldVisual.value.visible && !voiceHoldVisual.value.sttLoading
        ) {
            Timber.tag("HoldDiag").w("%s", "streaming ended with stuck overlay → force clear voiceHoldVisual")
            voiceHoldVisual.value = VoiceHoldVisual(false, false, emptyList(), false, "")
        }
        wasStreamingForHoldGuard = streaming
    }

    val animatedIds = remember { mutableStateListOf<String>() }
    val resumeHandle = navController.currentBackStackEntry?.savedStateHandle

    // Seeds the resume arguments into the back stack entry unless a session id is already stored there.
    LaunchedEffect(resumeSessionId, resumeChatType, resumeHistorySourceType, resumeWithoutCreate, resumeAnchorMessageId) {
        val handle = resumeHandle ?: return@LaunchedEffect
        val sessionId = resumeSessionId?.trim().orEmpty()
        if (sessionId.isNotEmpty()) {
            val stored = handle.get<String>(ASSISTANT_RESUME_SESSION_ID)
            if (stored.isNullOrBlank()) {
                handle[ASSISTANT_RESUME_SESSION_ID] = sessionId
                handle[ASSISTANT_RESUME_CHAT_TYPE] = resumeChatType?.trim().orEmpty()
                handle[ASSISTANT_RESUME_SOURCE_TYPE] = resumeHistorySourceType?.trim().orEmpty()
                handle[ASSISTANT_RESUME_WITHOUT_CREATE] = resumeWithoutCreate
                handle[ASSISTANT_RESUME_ANCHOR_MESSAGE_ID] = resumeAnchorMessageId ?: 0L
            }
        }
    }

    // Each value is read from the back stack entry's saved state, with the nav argument as the
    // default. With no back stack entry, the nav argument is used as a fixed value.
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

    // A blank handle value falls back to the nav argument. Resume-without-create is true if either
    // source says so, and an anchor of 0 or less counts as no anchor.
    val effectiveResumeSessionId = resumeSessionIdFromHandle.takeIf { it.isNotBlank() } ?: resumeSessionId
    val effectiveResumeChatType = resumeChatTypeFromHandle.takeIf { it.isNotBlank() } ?: resumeChatType
    val effectiveResumeSourceType = resumeSourceTypeFromHandle.takeIf { it.isNotBlank() } ?: resumeHistorySourceType
    val effectiveResumeWithoutCreate = resumeWithoutCreateFromHandle || resumeWithoutCreate
    val effectiveResumeAnchorMessageId = resumeAnchorMessageIdFromHandle.takeIf { it > 0L }
        ?: resumeAnchorMessageId?.takeIf { it > 0L }

    // Effects are collected for the lifetime of this model. Effects not listed here are ignored on
    // this screen.
    LaunchedEffect(model) {
        model.effects.collect { effect ->
            when (effect) {
                AssistantChatEffect.NeedLocationPermission -> {
                    arrangeLocationPermissionRequest(context) { permissions ->
                        locationPermissionLauncher.launch(permissions)
                    }
                }
                AssistantChatEffect.OpenAppleCalendar -> {
                    openAppleCalendarOrShowSystem(context) { showCalendarSettingsDialog.value = true }
                }
                AssistantChatEffect.HapticSuccess -> hapticSubmitSuccessVibrate(context)
                else -> Unit
            }
        }
    }

    AppSettingsPermissionDialog(
        showCalendarSettingsDialog.value,
        { showCalendarSettingsDialog.value = false },
        stringResource(R.string.file_prompt),
        stringResource(R.string.permission_calendar_missing),
    )

    // Any change to the effective resume values reruns bootstrap. A missing chat type becomes
    // "text" and a missing source type becomes "ai_chat".
    LaunchedEffect(
        effectiveResumeSessionId,
        effectiveResumeChatType,
        effectiveResumeSourceType,
        effectiveResumeWithoutCreate,
        effectiveResumeAnchorMessageId,
    ) {
        // Keeps the typed draft when no session is being resumed.
        val preserveDraft = effectiveResumeSessionId?.trim().orEmpty().isEmpty() && inputText.value.isNotBlank()
        model.bootstrap(
            effectiveResumeSessionId,
            effectiveResumeChatType ?: "text",
            effectiveResumeSourceType ?: "ai_chat",
            effectiveResumeWithoutCreate,
            preserveDraft,
            effectiveResumeAnchorMessageId,
        )
        // Setting the handle anchor to 0 changes the effect key when the anchor came only from the
        // handle, so bootstrap runs once more with no anchor. An anchor passed as an argument
        // stays in effect, because the argument is the fallback.
        if (effectiveResumeAnchorMessageId != null) {
            resumeHandle?.set(ASSISTANT_RESUME_ANCHOR_MESSAGE_ID, 0L)
        }
    }

    LaunchedEffect(Unit) {
        refreshChatAfterVoiceReturn(model, navController)
    }

    // ON_RESUME refreshes the chat after returning from voice. An observer added while the
    // lifecycle is already resumed also receives ON_RESUME, so the refresh can run again on entry.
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

    DisposableEffect(Unit) {
        // RECEIVER_NOT_EXPORTED limits the handoff broadcast to senders inside this app.
        ContextCompat.registerReceiver(
            context,
            assistantHandoffReceiver,
            IntentFilter("com.example.dymestyandroid.ASSISTANT_HANDOFF"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { context.unregisterReceiver(assistantHandoffReceiver) }
    }

    // The default network callback is registered only after the first frame. Before that the
    // effect returns an empty dispose, so flipping receiversReady to true registers it exactly
    // once.
    DisposableEffect(receiversReady) {
        if (!receiversReady) return@DisposableEffect onDispose { }
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Resyncs the flag at registration without raising the dialog, since the network may have
        // changed before the callback was attached.
        isNetworkConnected = isNetworkAvailable(context)
        onDispose { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }

    // Entering the page clears the previously selected voice resources before the tray is first
    // filled. Preloading happens here only when first-frame deferral is off, and otherwise waits
    // for the effect below.
    LaunchedEffect(Unit) {
        AssistantAnalytics.setVoiceUiSurface(AssistantAnalytics.VoiceUiSurface.Conversation)
        RealtimeVoiceDemoScope.clearSelectedResources()
        refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
        logAssistantEvent(context, "enter_page", 1)
        if (!enterJankOpt) {
            AssistantVoiceResourceCache.preload(context)
        }
    }

    LaunchedEffect(postFirstFrameChromeReady.value) {
        if (enterJankOpt && postFirstFrameChromeReady.value) {
            AssistantVoiceResourceCache.preload(context)
        }
    }

    // autoStart is only logged and starts nothing.
    LaunchedEffect(autoStart) {
        if (autoStart) {
            // autoStart is only logged; the HTTP chat does not start on its own.
            logAssistantEvent(context, "auto_start", 1, mapOf("autoStart" to "true", "ignored" to "http_chat"))
        }
    }

    FancyVerticalGradientBackground {
        AppScaffold(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    AssistantEnterPerf.markFirstLayout()
                    if (!firstLayoutDone) firstLayoutDone = true
                },
            topBar = {
                IntelligentAssistantTopBar(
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
        // Picking a conversation clears the draft and stores the resume values in the handle
        // before bootstrapping with resume-without-create set.
        if (showConversationHistorySideSheet.value) {
            ConversationHistoryScreen(
                controller = navController,
                onDismiss = { showConversationHistorySideSheet.value = false },
                onOpenConversation = { conversationId, sourceType, chatType, anchorMessageId ->
                    showConversationHistorySideSheet.value = false
                    inputText.value = ""
                    persistResumeToHandle(navController, conversationId, sourceType, chatType, anchorMessageId)
                    model.bootstrap(
                        conversationId,
                        chatType,
                        sourceType,
                        true,
                        scrollToMessageId = anchorMessageId,
                    )
                },
                onOpenSettings = {
                    showConversationHistorySideSheet.value = false
                    navController.navigate("assistantChatSettings")
                },
            )
        }
        AssistantVoiceResourcePickerSheet(
            visible = resourcePickerMode.value != null,
            mode = resourcePickerMode.value,
            onDismiss = { resourcePickerMode.value = null },
            onRefresh = {
                refreshSelectedFilesUi(model, attachmentTrayItems, canAddMoreAttachments)
            },
            resourceKeys = model.conversationResourceKeys(),
        )
        AppDialog(
            visible = showBluetoothChangeDialog,
            onDismiss = { showBluetoothChangeDialog = false },
            title = stringResource(R.string.assistant_bluetooth_change_title),
            message = stringResource(R.string.assistant_bluetooth_change_message),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showBluetoothChangeDialog = false },
        )
        AppDialog(
            visible = showNetworkChangeDialog,
            onDismiss = { showNetworkChangeDialog = false },
            title = stringResource(R.string.assistant_network_change_title),
            message = stringResource(R.string.assistant_network_change_message),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { showNetworkChangeDialog = false },
        )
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
        AssistantEditUserMessageDialog(
            visible = editDialogVisible.value,
            initialText = editInitialText.value,
            onDismiss = {
                editDialogVisible.value = false
                editUserMessageId.value = null
            },
            onCommit = { newText ->
                val id = editUserMessageId.value
                editDialogVisible.value = false
                editUserMessageId.value = null
                if (id != null) {
                    // Only the trimmed length of the edit is logged, never the text.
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
