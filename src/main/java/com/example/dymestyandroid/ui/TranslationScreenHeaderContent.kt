/*
 * Draws the translation screen's main card as one composable. It has a top row with the
 * target-language chip and an expand/collapse toggle, a scrollable transcript area, and a bottom
 * row of controls. Every value it reads or writes is a Compose state or atomic reference owned by
 * the caller and passed in through the constructor. The language menu receives the whole
 * streaming-session state: the WebSocket, mic capture, recording file, TTS and audio-routing
 * fields. The speed and voice pickers appear only when glasses are connected and the chosen
 * language has voices. A copy button is always shown.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.data.tts.TtsVoicePackRepository
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.TranslationSpeechRates
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.theme.backgroundPurple
import com.example.dymestyandroid.ui.theme.backgroundPurpleLight
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.WebSocket

/**
 * Keeps no state of its own and owns none of the references it holds, so the caller decides their
 * lifetime. The only values it writes are the four UI flags (toMenuExpanded, isBottomExpanded,
 * speechRateMenuExpanded, voiceMenuExpanded). Because those are MutableState, a write recomposes
 * whatever reads them, here or in the caller. The session fields are not touched here. They pass
 * straight through to TranslationScreenLanguageMenu and its siblings, so a menu action there can
 * change the live session.
 */
internal class TranslationScreenHeaderContent(
    private val headerHeight: Dp,
    private val dstScroll: ScrollState,
    private val context: Context,
    private val toLangLabel: MutableState<String>,
    private val toMenuExpanded: MutableState<Boolean>,
    private val translationLanguageCodes: List<String>,
    private val navController: NavHostController,
    private val toLang: MutableState<String>,
    private val fromLang: MutableState<String>,
    private val speechRate: MutableState<Double>,
    private val scope: CoroutineScope,
    private val sessionDiag: TranslationSessionDiag,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val user: UserPrefs.User?,
    private val networkMonitor: TranslationNetworkMonitor,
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
    private val isBottomExpanded: MutableState<Boolean>,
    private val micPleaseSpeakText: String,
    private val micPleaseSpeakSourceText: String,
    private val micPleaseSpeakAutoText: String,
    private val micPermissionMissingText: String?,
    private val translatedText: MutableState<String>,
    private val committedSource: MutableState<String>,
    private val ephemeralSource: MutableState<String>,
    private val ttsVoicePack: State<TtsVoicesPackData?>,
    private val glassesConnected: State<Boolean>,
    private val speechRateMenuExpanded: MutableState<Boolean>,
    private val speechRateRef: AtomicReference<Double>,
    private val voiceMenuExpanded: MutableState<Boolean>,
) {
    // As an operator, an instance can be called like a function inside composition. Each .value
    // read in the body registers that state, so a change to any of them re-runs this function.
    @Composable
    operator fun invoke() {
        // The five colours are spaced evenly at 0, 0.25, 0.5, 0.75 and 1. The three cardBackground
        // entries make the purple fade end halfway down, and the lower half is flat card colour.
        val backgroundBrush = Brush.verticalGradient(
            listOf(
                backgroundPurple,
                backgroundPurpleLight,
                cardBackground,
                cardBackground,
                cardBackground
            )
        )
        // The Box stacks its children: the header row at the top, the scroll area filling the
        // card, and the bottom row aligned to the bottom edge. They overlap, and the padding on
        // each child keeps them apart.
        Box(
            modifier = Modifier
                .background(backgroundBrush, RoundedCornerShape(20.dp))
                .fillMaxSize()
                .padding(top = 4.dp, bottom = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // In a Box, later children draw on top. zIndex 10 lifts this row above the scroll area
            // and bottom row declared after it, so the chip and toggle stay visible and receive
            // touches first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 6.dp)
                    .height(headerHeight)
                    .align(Alignment.TopStart)
                    .zIndex(10f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chip is controlled from outside. Its expanded flag lives in toMenuExpanded,
                // and the callback only writes that flag back.
                LanguageChip(
                    label = toLangLabel.value,
                    expanded = toMenuExpanded.value,
                    onExpandedChange = { toMenuExpanded.value = it },
                    iconRes = R.drawable.icon_message_star,
                ) {
                    // The same toMenuExpanded state is passed in as menuExpanded, so the menu can
                    // close itself. The session references are passed as the objects themselves,
                    // not copies of their values, so changes made inside the menu are seen by
                    // every other holder.
                    TranslationScreenLanguageMenu(
                        translationLanguageCodes = translationLanguageCodes,
                        navController = navController,
                        toLang = toLang,
                        fromLang = fromLang,
                        speechRate = speechRate,
                        context = context,
                        scope = scope,
                        sessionDiag = sessionDiag,
                        pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                        translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                        user = user,
                        networkMonitor = networkMonitor,
                        resumableWasReconnecting = resumableWasReconnecting,
                        intentionalWsClose = intentionalWsClose,
                        streamingConnectGeneration = streamingConnectGeneration,
                        activeWsRef = activeWsRef,
                        localMicWavFileRef = localMicWavFileRef,
                        localMicWavRafRef = localMicWavRafRef,
                        localMicWavDataSizeRef = localMicWavDataSizeRef,
                        resumableClientRef = resumableClientRef,
                        audioUplinkRef = audioUplinkRef,
                        pendingFinishingClientRef = pendingFinishingClientRef,
                        audioQueueManager = audioQueueManager,
                        ttsController = ttsController,
                        autoTtsPlayer = autoTtsPlayer,
                        audioManager = audioManager,
                        menuExpanded = toMenuExpanded,
                        isStreaming = isStreaming,
                        isConnecting = isConnecting,
                        isConnected = isConnected,
                        captureJob = captureJob,
                        heartbeatJob = heartbeatJob,
                        micGuardAcquireJob = micGuardAcquireJob,
                        streamingSessionStartMs = streamingSessionStartMs,
                        streamingReadyLoggedGen = streamingReadyLoggedGen,
                        scoWarmupJob = scoWarmupJob,
                        aec = aec,
                        ns = ns,
                        audioRecord = audioRecord,
                        ws = ws,
                        ephemeralTimeoutJob = ephemeralTimeoutJob,
                        isDucking = isDucking,
                        translateJob = translateJob,
                        acceptTranslationTts = acceptTranslationTts,
                        pendingReleaseTranslationRoute = pendingReleaseTranslationRoute,
                        translationRouteLeaseHeld = translationRouteLeaseHeld,
                        previousAudioMode = previousAudioMode,
                        previousSpeakerphoneOn = previousSpeakerphoneOn,
                        originalNotificationVolume = originalNotificationVolume,
                        currentTranslationHistoryId = currentTranslationHistoryId,
                    )
                }
                // The icon and its description both read isBottomExpanded. They always switch
                // together on the recomposition that follows a tap.
                Image(
                    painter = painterResource(
                        id = if (isBottomExpanded.value) {
                            R.drawable.icon_down
                        } else {
                            R.drawable.icon_up
                        }
                    ),
                    contentDescription = if (isBottomExpanded.value) {
                        "Collapse"
                    } else {
                        "Expand"
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .rotate(45f)
                        .clickable {
                            // Flips the caller-owned flag. Any other composable reading
                            // isBottomExpanded also recomposes.
                            isBottomExpanded.value = !isBottomExpanded.value
                        }
                )
            }
            // The top padding equal to headerHeight keeps the transcript below the header row. The
            // 40dp bottom padding leaves room for the 36dp button row so text does not scroll
            // under it.
            WithVerticalScrollbar(
                scrollState = dstScroll,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = headerHeight, bottom = 40.dp)
            ) {
                // The scroll content gets the same dstScroll as the scrollbar wrapper, so the
                // scrollbar tracks the content's real position.
                TranslationScreenScrollContent(
                    dstScroll = dstScroll,
                    micPleaseSpeakText = micPleaseSpeakText,
                    micPleaseSpeakSourceText = micPleaseSpeakSourceText,
                    micPleaseSpeakAutoText = micPleaseSpeakAutoText,
                    micPermissionMissingText = micPermissionMissingText,
                    translatedText = translatedText,
                    committedSource = committedSource,
                    ephemeralSource = ephemeralSource,
                )
            }
            // Voice packs need a concrete language, so "auto" falls back to en-US.
            val canonicalToLang = canonicalTranslationLang(toLang.value)
            // voicePackLangKey is the single key used for the voice list, the selected-voice
            // lookup and the voice menu. All three therefore agree on one language even when the
            // target is "auto".
            val voicePackLangKey = if (canonicalToLang == "auto") "en-US" else canonicalToLang
            // asReversed gives a reversed view of the repository's list, so voices appear in the
            // opposite order from how voicesForLanguage returns them. The list is rebuilt on every
            // recomposition of this body.
            val ttsVoices = TtsVoicePackRepository
                .voicesForLanguage(ttsVoicePack.value, voicePackLangKey)
                .asReversed()
            // Both conditions must hold. With glasses disconnected, or a language with no voices,
            // the speed and voice buttons are hidden and the bottom row shows only the spacer and
            // the copy button.
            val showRowAboveTalk = glassesConnected.value && ttsVoices.isNotEmpty()
            // The stored selection is looked up only when the voice menu can be shown. Otherwise
            // selectedVoiceId stays null and is never used, because the menu is not composed.
            val selectedVoiceId = if (showRowAboveTalk) {
                TtsVoicePackRepository.resolveSelected(
                    context = context,
                    languageCode = voicePackLangKey,
                    pack = ttsVoicePack.value,
                )
            } else {
                null
            }
            // With SpaceBetween and exactly two children, the first (the speed control or the
            // spacer) sits at the left edge and the inner row sits at the right edge.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                if (showRowAboveTalk) {
                    // This Box wraps both the click target and the DropdownMenu, so the menu
                    // anchors to the speed button. The -2dp offset raises it slightly above the
                    // row's shared bottom line.
                    Box(modifier = Modifier.height(36.dp).offset(y = -2.dp), contentAlignment = Alignment.TopStart) {
                        // Tapping only sets the flag to true. The menu closes through
                        // onDismissRequest or through the speed menu, which receives the same
                        // flag.
                        Box(
                            modifier = UiUtil.noRippleClick(Modifier.size(36.dp)) { speechRateMenuExpanded.value = true },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon and its accessibility label both come from the current
                            // speechRate.value, so they change as soon as a new rate is written.
                            Image(
                                painter = painterResource(TranslationSpeechRates.iconRes(speechRate.value)),
                                contentDescription = TranslationSpeechRates.label(speechRate.value),
                                modifier = Modifier.size(28.dp)
                            )
                        }
                        DropdownMenu(
                            expanded = speechRateMenuExpanded.value,
                            onDismissRequest = { speechRateMenuExpanded.value = false },
                            modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp))
                        ) {
                            // Receives both the MutableState and the AtomicReference form of the
                            // rate, along with the language pair, the scope and the user, so a
                            // choice made in the menu can update both forms.
                            TranslationScreenSpeedMenu(
                                speechRate = speechRate,
                                speechRateRef = speechRateRef,
                                fromLang = fromLang,
                                toLang = toLang,
                                context = context,
                                scope = scope,
                                user = user,
                                speechRateMenuExpanded = speechRateMenuExpanded,
                            )
                        }
                    }
                } else {
                    // Keeps the left slot at the speed button's 36dp width. Without it, the inner
                    // row would be the only child, and SpaceBetween would move the copy button to
                    // the left edge.
                    Spacer(modifier = Modifier.size(36.dp))
                }
                // Groups the optional voice button and the copy button so they stay side by side
                // at the right edge, aligned to the bottom.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    if (showRowAboveTalk) {
                        // Uses the same anchor pattern as the speed control: the DropdownMenu
                        // inside this Box opens from the voice button. This one has no vertical
                        // offset.
                        Box(modifier = Modifier.height(36.dp), contentAlignment = Alignment.TopStart) {
                            Box(
                                modifier = UiUtil.noRippleClick(Modifier.size(36.dp)) { voiceMenuExpanded.value = true },
                                contentAlignment = Alignment.Center,
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.voice_color),
                                    contentDescription = stringResource(id = R.string.tts_voice_select_cd),
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                            // The menu is at least 180dp wide, so voice names have room even when
                            // there are few entries.
                            DropdownMenu(
                                expanded = voiceMenuExpanded.value,
                                onDismissRequest = { voiceMenuExpanded.value = false },
                                modifier = Modifier
                                    .background(Color.White, RoundedCornerShape(12.dp))
                                    .widthIn(min = 180.dp)
                            ) {
                                // Receives the already reversed list and the resolved selection,
                                // so the menu shows the same order and highlight computed above.
                                // It also gets voicePackLangKey, the key used for that lookup.
                                TranslationScreenVoiceMenu(
                                    ttsVoices = ttsVoices,
                                    selectedVoiceId = selectedVoiceId,
                                    scope = scope,
                                    context = context,
                                    voicePackLangKey = voicePackLangKey,
                                    user = user,
                                    voiceMenuExpanded = voiceMenuExpanded,
                                )
                            }
                        }
                    }
                    // The copy button is always composed. A tap while translatedText is empty does
                    // nothing.
                    Box(
                        modifier = UiUtil.noRippleClick(Modifier.size(36.dp)) {
                            if (translatedText.value.isNotEmpty()) {
                                // Passes fromLang and toLang as state objects along with a
                                // snapshot of the translated text taken at tap time, plus the
                                // scope and the user.
                                copyToClipboard(
                                    context,
                                    scope,
                                    user,
                                    fromLang,
                                    toLang,
                                    translatedText.value,
                                    false
                                )
                            }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description comes from the app_copied_translated string resource,
                        // and the icon is 20dp, smaller than the 28dp icons used for the other
                        // buttons.
                        Image(
                            painter = painterResource(R.drawable.icon_copy),
                            contentDescription = stringResource(R.string.app_copied_translated),
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}
