/*
 * Draws the live translation screen: a source-text card stacked above a translation card, a round
 * start/stop button over the translation card, a network banner and a connecting overlay.
 * TranslationScreenBody gets the screen's session state by reference: Compose states, atomics,
 * arrays and jobs. While composing, it reads the Compose states to decide what to show. Taps on
 * the language chips, the copy icon and the toggle hand those same references to the menus, the
 * header content, startStreaming and stopStreaming. Those helpers write new text, streaming flags
 * and banner state back, which recomposes this body and scrolls both panes. The caller invokes the
 * body from composition with its scaffold padding.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.service.FloatingSessionTimerOverlay
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.TranslationNetworkBanner
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.WebSocket
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Every argument is a shared holder owned by the caller, so the helpers this body forwards them to
 * change the same session state it renders. The body stores none of this state itself; its only
 * own state is the two remembered scroll positions. Keeping these parameters in their current form
 * matters: passing a plain value instead of its MutableState or atomic would give the helpers a
 * copy, and their writes would no longer reach the screen.
 */
internal class TranslationScreenBody(
    private val networkMonitor: TranslationNetworkMonitor,
    private val committedSource: MutableState<String>,
    private val ephemeralSource: MutableState<String>,
    private val isBottomExpanded: MutableState<Boolean>,
    private val fromLangLabel: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val user: UserPrefs.User?,
    private val fromLang: MutableState<String>,
    private val toLang: MutableState<String>,
    private val fromMenuExpanded: MutableState<Boolean>,
    private val translationLanguageCodes: List<String>,
    private val navController: NavHostController,
    private val speechRate: MutableState<Double>,
    private val sessionDiag: TranslationSessionDiag,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val resumableWasReconnecting: AtomicBoolean,
    private val intentionalWsClose: AtomicBoolean,
    private val streamingConnectGeneration: AtomicInteger,
    private val activeWsRef: AtomicReference<WebSocket?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val audioQueueManager: AudioQueueManager,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val audioManager: AudioManager,
    private val isStreaming: MutableState<Boolean>,
    private val isConnecting: MutableState<Boolean>,
    private val isConnected: MutableState<Boolean>,
    private val captureJob: MutableState<Job?>,
    private val heartbeatJob: MutableState<Job?>,
    private val micGuardAcquireJob: MutableState<Job?>,
    private val streamingSessionStartMs: MutableLongState,
    private val streamingReadyLoggedGen: MutableIntState,
    private val scoWarmupJob: MutableState<Job?>,
    private val aec: MutableState<AcousticEchoCanceler?>,
    private val ns: MutableState<NoiseSuppressor?>,
    private val audioRecord: MutableState<AudioRecord?>,
    private val ws: MutableState<WebSocket?>,
    private val ephemeralTimeoutJob: MutableState<Job?>,
    private val isDucking: MutableState<Boolean>,
    private val translateJob: MutableState<Job?>,
    private val acceptTranslationTts: MutableState<Boolean>,
    private val pendingReleaseTranslationRoute: MutableState<Boolean>,
    private val translationRouteLeaseHeld: MutableState<Boolean>,
    private val previousAudioMode: MutableState<Int>,
    private val previousSpeakerphoneOn: MutableState<Boolean>,
    private val originalNotificationVolume: MutableIntState,
    private val currentTranslationHistoryId: MutableState<Long?>,
    private val translatedText: MutableState<String>,
    private val toLangLabel: MutableState<String>,
    private val toMenuExpanded: MutableState<Boolean>,
    private val micPleaseSpeakText: String,
    private val micPleaseSpeakSourceText: String,
    private val micPleaseSpeakAutoText: String,
    private val micPermissionMissingText: String,
    private val ttsVoicePack: State<TtsVoicesPackData?>,
    private val glassesConnected: State<Boolean>,
    private val speechRateMenuExpanded: MutableState<Boolean>,
    private val speechRateRef: AtomicReference<Double>,
    private val voiceMenuExpanded: MutableState<Boolean>,
    private val hasMicPermission: MutableState<Boolean>,
    private val showOverlayPermissionDialog: MutableState<Boolean>,
    private val forceLegacyUplink: AtomicBoolean,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val busKey: String,
    private val lastTranslatedEphemeralLength: Ref.IntRef,
    private val committedLines: MutableSet<String>,
    private val translatedTexts: MutableSet<String>,
    private val segmentTracker: RealtimeTranslationSegmentTracker,
    private val pendingStartAfterPermission: MutableState<Boolean>,
    private val isRequestingMicPermission: MutableState<Boolean>,
    private val translationInputDeviceRef: AtomicReference<String?>,
    private val networkBannerState: State<TranslationNetworkMonitor.BannerState>,
    private val isPlaybackMuted: MutableState<Boolean>,
    private val textToSpeech: MutableState<TextToSpeech?>,
    private val lastProcessedSourceLength: MutableState<Int>,
    private val mainHandler: Handler,
    private val legacySpeechSequence: AtomicInteger,
    private val enableEphemeralTimeout: MutableState<Boolean>,
    private val ephemeralTimeout: Long,
    private val showTimeoutDialog: MutableState<Boolean>,
    private val activeUplink: MutableState<AudioUplinkClient?>,
    private val showNetworkConnectionIssueDialog: MutableState<Boolean>,
    private val lastCodecNetworkUpdateAt: AtomicLong,
    private val negotiateFallbackInProgress: AtomicBoolean
) {
    // The operator lets a caller render the body as `body(innerPadding)`. The outer Box applies
    // the scaffold padding first and then a 12 dp horizontal inset. Inside it go the pane column
    // and, drawn later and therefore on top, the network banner. The connecting overlay is emitted
    // after the Box closes, so it goes to the caller's layout rather than into this Box.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // A Box is used here rather than a Column so the banner can float over the panes at
        // TopCenter instead of pushing them down.
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The only child of this column is the weighted source Box, so that Box receives all
            // the height left after the scaffold padding.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                /* ---- Source box ---- */
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Both cards carry weight(1f) while the source card is open, so they share the
                    // height left after the 8 dp spacer equally. For example, 608 dp gives 8 dp to
                    // the spacer and 300 dp to each card. When isBottomExpanded is true, the
                    // unweighted CollapsedSourceHeader replaces the source card, and the
                    // translation card takes everything below it.
                    Column(modifier = Modifier.fillMaxSize()) {

                        // The scroll state is remembered before the if/else, so its call position
                        // stays the same when isBottomExpanded flips. The remembered offset
                        // survives collapsing and reopening the source card.
                        val scroll = rememberScrollState()

                        // The effect is keyed on both source strings, so any change to either one
                        // cancels the running effect and starts a new one. The new effect jumps to
                        // the bottom, keeping the newest recognised text in view.
                        LaunchedEffect(committedSource.value, ephemeralSource.value) {
                            scroll.scrollTo(scroll.maxValue)
                        }

                        // When the translation card is expanded, the source side shrinks to a
                        // one-line header showing the source language and a short tail of the
                        // text.
                        if (isBottomExpanded.value) {
                            CollapsedSourceHeader(
                                label = fromLangLabel.value,
                                tail = when {
                                    // Non-blank in-progress text wins and is shown whole. A
                                    // whitespace-only ephemeral string falls through to the
                                    // committed text here, even though the full card would still
                                    // draw it.
                                    ephemeralSource.value.isNotBlank() -> ephemeralSource.value
                                    // Only the last 24 characters of committed text are shown. For
                                    // example, a 100-character transcript shows characters 76 to
                                    // 99. A string shorter than 24 characters is shown unchanged.
                                    committedSource.value.isNotBlank() -> committedSource.value.takeLast(24)
                                    else -> ""
                                }
                            )
                        } else {
                            // The white rounded card takes its equal share of the inner column's
                            // height through weight(1f). Inside it, the header row, the scroll
                            // area and the copy icon share the card.
                            Box(
                                modifier = Modifier
                                    .background(Color.White, shape = RoundedCornerShape(20.dp))
                                    .fillMaxWidth()
                                    .weight(1f)
                            ) {
                                // The 40 dp header row is pinned to the top. zIndex(10f) draws it
                                // above the scroll content stacked in the same Box, so the
                                // language chip and its dropdown stay visible and tappable over
                                // the text.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp)
                                        .height(40.dp)
                                        .align(Alignment.TopStart)
                                        .zIndex(10f),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {

                                    // The chip is given the current source label, the open flag
                                    // and a setter that writes straight into fromMenuExpanded,
                                    // plus the literal 0. The trailing lambda supplies the menu
                                    // that opens under it.
                                    LanguageChip(
                                        fromLangLabel.value,
                                        fromMenuExpanded.value,
                                        { fromMenuExpanded.value = it },
                                        0
                                    ) {
                                        // The target chip's menu for the source side: a pick is
                                        // stored and stops a running session, and the last item
                                        // opens the selection screen with side=from.
                                        TranslationScreenLanguageMenu(
                                            translationLanguageCodes, navController, toLang, fromLang, speechRate,
                                            context, scope, sessionDiag, pendingMicGuardHandoffToken,
                                            translationMicGuardLeaseRef, user, networkMonitor, resumableWasReconnecting,
                                            intentionalWsClose, streamingConnectGeneration, activeWsRef,
                                            localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef,
                                            resumableClientRef, audioUplinkRef, pendingFinishingClientRef,
                                            audioQueueManager, ttsController, autoTtsPlayer, audioManager,
                                            fromMenuExpanded, isStreaming, isConnecting, isConnected, captureJob,
                                            heartbeatJob, micGuardAcquireJob, streamingSessionStartMs,
                                            streamingReadyLoggedGen, scoWarmupJob, aec, ns, audioRecord, ws,
                                            ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts,
                                            pendingReleaseTranslationRoute, translationRouteLeaseHeld,
                                            previousAudioMode, previousSpeakerphoneOn, originalNotificationVolume,
                                            currentTranslationHistoryId, side = "from",
                                        )
                                    }
                                }

                                // The 40 dp top padding clears the header row, and the 40 dp
                                // bottom padding keeps text out from under the copy icon. The
                                // scrollbar and verticalScroll share `scroll`, so the bar follows
                                // the same position that the LaunchedEffect above moves.
                                WithVerticalScrollbar(
                                    scroll,
                                    Modifier
                                        .fillMaxSize()
                                        .padding(top = 40.dp, bottom = 40.dp)
                                ) {
                                    // Committed text is always drawn, even when empty. In-progress
                                    // text gets its own Text below it, so new recognition never
                                    // rewrites the committed block.
                                    Column(modifier = Modifier.verticalScroll(scroll)) {
                                        Text(committedSource.value)
                                        // The second Text is skipped for an empty ephemeral
                                        // string, so an idle pane shows no blank trailing line.
                                        if (ephemeralSource.value.isNotEmpty()) {
                                            Text(ephemeralSource.value)
                                        }
                                    }
                                }
                                // The copy payload joins committed and in-progress text with a
                                // single space. For example, "Hello there" and "how are" become
                                // "Hello there how are" before normalizeWsTextPreserveNewlines
                                // runs. Without ephemeral text, only the committed text is
                                // normalised. The value is recomputed on every recomposition of
                                // this card, so it tracks the latest text.
                                val textContent = if (ephemeralSource.value.isNotEmpty()) {
                                    normalizeWsTextPreserveNewlines(committedSource.value + " " + ephemeralSource.value)
                                } else {
                                    normalizeWsTextPreserveNewlines(committedSource.value)
                                }
                                // The copy icon is shown only when the normalised text is
                                // non-empty, so there is nothing to copy while the pane is empty.
                                if (textContent.isNotEmpty()) {
                                    // The click handler captures the textContent computed in this
                                    // composition. It passes the language MutableState objects
                                    // rather than their values, together with isAutoCopy = true.
                                    IconButton(
                                        onClick = {
                                            copyToClipboard(
                                                text = textContent,
                                                context = context,
                                                scope = scope,
                                                user = user,
                                                lastFromLang = fromLang,
                                                lastToLang = toLang,
                                                isAutoCopy = true
                                            )
                                        },
                                        modifier = Modifier
                                            .align(Alignment.BottomEnd)
                                    ) {
                                        // The icon's content description is resolved from
                                        // resources during composition, so it follows the current
                                        // locale.
                                        Image(
                                            painter = painterResource(R.drawable.icon_copy),
                                            contentDescription = stringResource(R.string.app_copied_original),
                                            modifier = Modifier.size(20.dp)
                                        )
                                    }
                                }
                            }
                        }

                        // The 8 dp spacer is the only gap between the two cards and is counted
                        // before the weighted cards split the remaining height.
                        Spacer(Modifier.height(8.dp))
                        // The translation pane keeps its own scroll state, so scrolling one pane
                        // never moves the other.
                        val scrollRtl = rememberScrollState()

                        // The effect is keyed only on translatedText, so every new translated
                        // chunk snaps this pane to its bottom. Changes to the source text do not
                        // move it.
                        LaunchedEffect(translatedText.value) {
                            scrollRtl.scrollTo(scrollRtl.maxValue)
                        }
                        // The weighted translation Box holds the card Surface and, drawn after it,
                        // the toggle button column. The button therefore sits on top of the
                        // translation content.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) {
                            // matchParentSize sizes the Surface to the Box without letting its
                            // content change the Box's weighted height. The Surface encloses the
                            // header content, which is built and invoked at once with the trailing
                            // (). Because of that, a new instance is created on each recomposition
                            // of this block. micPermissionMissingText is passed only while
                            // permission is missing and as null otherwise.
                            Surface(
                                modifier = Modifier.matchParentSize(),
                                shape = RoundedCornerShape(20.dp),
                                shadowElevation = 0.dp
                            ) {
                                // The 40 dp header height mirrors the source pane's header, so both
                                // panes line up. The card holds the target-language chip, the
                                // expand toggle, the translation and the speed, voice and copy
                                // buttons.
                                TranslationScreenHeaderContent(
                                    40.dp, scrollRtl, context, toLangLabel, toMenuExpanded,
                                    translationLanguageCodes, navController, toLang, fromLang, speechRate,
                                    scope, sessionDiag, pendingMicGuardHandoffToken,
                                    translationMicGuardLeaseRef, user, networkMonitor,
                                    resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration,
                                    activeWsRef, localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef,
                                    resumableClientRef, audioUplinkRef, pendingFinishingClientRef,
                                    audioQueueManager, ttsController, autoTtsPlayer, audioManager, isStreaming,
                                    isConnecting, isConnected, captureJob, heartbeatJob, micGuardAcquireJob,
                                    streamingSessionStartMs, streamingReadyLoggedGen, scoWarmupJob, aec, ns,
                                    audioRecord, ws, ephemeralTimeoutJob, isDucking, translateJob,
                                    acceptTranslationTts, pendingReleaseTranslationRoute,
                                    translationRouteLeaseHeld, previousAudioMode, previousSpeakerphoneOn,
                                    originalNotificationVolume, currentTranslationHistoryId, isBottomExpanded,
                                    micPleaseSpeakText, micPleaseSpeakSourceText, micPleaseSpeakAutoText,
                                    micPermissionMissingText.takeIf { !hasMicPermission.value },
                                    translatedText, committedSource, ephemeralSource, ttsVoicePack,
                                    glassesConnected, speechRateMenuExpanded, speechRateRef, voiceMenuExpanded,
                                )()
                            }
                            // The column centres the toggle horizontally and lifts it 12 dp above
                            // the card's bottom edge, over the translation text.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The button is disabled while connecting or without microphone
                                // permission. An enabled tap therefore either starts a session
                                // from idle or stops one while isStreaming is true. The 48 dp
                                // button uses a transparent container and zero padding, so only
                                // TranslationButtonIcon is visible.
                                Button(
                                    onClick = {
                                        // Toggle streaming: start when idle, otherwise stop.
                                        if (!isStreaming.value && !isConnecting.value) {
                                            // A missing overlay permission only raises the dialog
                                            // flag. Streaming still starts right after, without
                                            // waiting for the user's answer.
                                            if (!FloatingSessionTimerOverlay.canShow(context)) {
                                                showOverlayPermissionDialog.value = true
                                            }
                                            // startStreaming receives the permission launcher and
                                            // the pending-start and requesting flags along with
                                            // the session state. It also gets the same connection,
                                            // job, audio and history references that the menus and
                                            // stopStreaming receive. Because of this, whatever
                                            // session it opens can later be torn down from any of
                                            // those places. Changing the references given here
                                            // without changing the other call sites would split
                                            // that shared state.
                                            startStreaming(
                                                forceLegacyUplink, micPermissionMissingText, requestPermissionLauncher,
                                                context, intentionalWsClose, localMicWavFileRef, localMicWavRafRef,
                                                localMicWavDataSizeRef, user, translationMicGuardLeaseRef,
                                                pendingMicGuardHandoffToken, scope, pendingFinishingClientRef,
                                                resumableClientRef, resumableWasReconnecting, busKey, ttsController,
                                                autoTtsPlayer, audioQueueManager, streamingConnectGeneration,
                                                activeWsRef, audioManager, lastTranslatedEphemeralLength,
                                                committedLines, translatedTexts, segmentTracker, sessionDiag,
                                                isStreaming, isConnecting, hasMicPermission,
                                                pendingStartAfterPermission, isRequestingMicPermission,
                                                ephemeralSource, micGuardAcquireJob, fromLang, toLang, speechRateRef,
                                                translationInputDeviceRef, networkMonitor, ttsVoicePack,
                                                glassesConnected, networkBannerState, streamingSessionStartMs,
                                                streamingReadyLoggedGen, pendingReleaseTranslationRoute,
                                                acceptTranslationTts, isPlaybackMuted, textToSpeech, ws,
                                                previousAudioMode, previousSpeakerphoneOn, committedSource,
                                                translatedText, lastProcessedSourceLength,
                                                currentTranslationHistoryId, ephemeralTimeoutJob, scoWarmupJob,
                                                translationRouteLeaseHeld, audioUplinkRef, isConnected, mainHandler,
                                                legacySpeechSequence, isDucking, enableEphemeralTimeout,
                                                ephemeralTimeout, translateJob, captureJob, heartbeatJob, aec, ns,
                                                audioRecord, originalNotificationVolume, showTimeoutDialog,
                                                activeUplink, showNetworkConnectionIssueDialog,
                                                lastCodecNetworkUpdateAt, negotiateFallbackInProgress
                                            )
                                        } else {
                                            // The stop path reuses the teardown references given
                                            // to the language menus. It passes the fixed labels
                                            // "user_stop" and "toggleButton" as its last two
                                            // arguments for this call site.
                                            stopStreaming(
                                                sessionDiag, resumableWasReconnecting, intentionalWsClose,
                                                streamingConnectGeneration, activeWsRef, resumableClientRef,
                                                audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
                                                audioQueueManager, autoTtsPlayer, ttsController, isStreaming,
                                                isConnecting, isConnected, captureJob, heartbeatJob,
                                                pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context,
                                                micGuardAcquireJob, streamingSessionStartMs, user, fromLang, toLang,
                                                streamingReadyLoggedGen, scoWarmupJob, localMicWavFileRef,
                                                localMicWavRafRef, localMicWavDataSizeRef, aec, ns, audioRecord, ws,
                                                ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts,
                                                pendingReleaseTranslationRoute, translationRouteLeaseHeld,
                                                previousAudioMode, previousSpeakerphoneOn, audioManager,
                                                originalNotificationVolume, currentTranslationHistoryId,
                                                "user_stop", "toggleButton"
                                            )
                                        }
                                    },
                                    modifier = Modifier
                                        .size(48.dp),
                                    enabled = !isConnecting.value && hasMicPermission.value,
                                    shape = RoundedCornerShape(34.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    // The icon receives the isStreaming state object rather than
                                    // its value, so it reads the flag itself and redraws when
                                    // streaming changes.
                                    TranslationButtonIcon(isStreaming)
                                }
                            }
                        }
                    }
                }
            }

            // Reading the banner state here subscribes this body to banner changes. Each new
            // banner state recomposes this block.
            val networkBanner = networkBannerState.value
            // Both callbacks are remembered per networkMonitor, so the banner receives the same
            // lambda instances across recompositions and is given new ones only if the monitor
            // instance changes. Because the banner is drawn last in the Box and aligned TopCenter,
            // it appears above the source card's header.
            TranslationNetworkBanner(
                state = networkBanner,
                onDismiss = remember(networkMonitor) { { networkMonitor.dismiss() } },
                onAutoDismissWeak = remember(networkMonitor) { { networkMonitor.autoDismissWeak() } },
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }

        // The overlay is shown only while isConnecting is true. Since it is emitted outside the
        // Box, the caller's layout decides where it sits. It disappears on the first recomposition
        // after the flag clears.
        if (isConnecting.value) {
            ConnectingOverlay(stringResource(R.string.translate_connecting))
        }
    }
}
