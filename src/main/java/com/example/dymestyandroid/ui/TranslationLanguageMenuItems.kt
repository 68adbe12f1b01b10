/*
 * Builds the items of a language dropdown for either the source or the target slot of the
 * translation screen, as a callable class that the dropdown invokes with its column scope. Most
 * constructor arguments are never read here and are only passed on to
 * `persistSingleTranslationSettings` or `stopStreaming`, so the class keeps no mutable state of
 * its own beyond these shared references. A pick flows from an item's click into the language
 * state, then to persistence, and, only while a session is streaming, into teardown of that
 * session. The last entry skips choosing a code and navigates to a separate selection screen
 * instead.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.WebSocket
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Arguments named `...Delegate` are forwarded as the state objects, not as their values, so the
 * click handlers read `.value` when the click happens rather than when the menu was composed. The
 * `Array` and `LongArray` arguments reach `stopStreaming` by reference, so any element it writes
 * is seen by every holder of the same array. `side` selects a branch only by comparing with
 * "from": any other string writes the target slot, hides "auto" and passes null for both overrides
 * and both language arguments of `stopStreaming`. With "to", the stop source becomes
 * "toLangDropdown".
 */
internal class TranslationLanguageMenuItems(
    private val translationLanguageCodes: List<String>,
    private val navController: NavHostController,
    private val toLangDelegate: MutableState<String>,
    private val fromLangDelegate: MutableState<String>,
    private val speechRateDelegate: MutableState<Double>,
    private val context: Context,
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
    private val menuExpandedDelegate: MutableState<Boolean>,
    private val isStreamingDelegate: MutableState<Boolean>,
    private val isConnectingDelegate: MutableState<Boolean>,
    private val isConnectedDelegate: MutableState<Boolean>,
    private val captureJobDelegate: MutableState<Job?>,
    private val heartbeatJobDelegate: MutableState<Job?>,
    private val micGuardAcquireJobDelegate: MutableState<Job?>,
    private val streamingSessionStartMsDelegate: MutableLongState,
    private val streamingReadyLoggedGenDelegate: MutableIntState,
    private val scoWarmupJobDelegate: MutableState<Job?>,
    private val aecDelegate: MutableState<AcousticEchoCanceler?>,
    private val nsDelegate: MutableState<NoiseSuppressor?>,
    private val audioRecordDelegate: MutableState<AudioRecord?>,
    private val wsDelegate: MutableState<WebSocket?>,
    private val ephemeralTimeoutJobDelegate: MutableState<Job?>,
    private val isDuckingDelegate: MutableState<Boolean>,
    private val translateJobDelegate: MutableState<Job?>,
    private val acceptTranslationTtsDelegate: MutableState<Boolean>,
    private val pendingReleaseTranslationRouteDelegate: MutableState<Boolean>,
    private val translationRouteLeaseHeldDelegate: MutableState<Boolean>,
    private val previousAudioModeDelegate: MutableState<Int>,
    private val previousSpeakerphoneOnDelegate: MutableState<Boolean>,
    private val originalNotificationVolumeDelegate: MutableIntState,
    private val currentTranslationHistoryIdDelegate: MutableState<Long?>,
    // The language slot the menu edits, named as the selection screen's `side` argument: "to"
    // (target) or "from" (source).
    private val side: String = "to",
) {
    // The `ColumnScope` receiver of the function type arrives as this parameter. The menu emits
    // one item per code of its side, then a divider and an entry to the full selection screen.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // "auto" is offered as a source language only
        translationLanguageCodes.filter { it != "auto" || side == "from" }.forEach { code ->
            val label = translationLangLabel(context, code)
            // The click order matters. The menu closes first, then the canonical code is written
            // to state and persisted. Streaming is stopped only after that, so the language state
            // already holds the new pick when it is handed to `stopStreaming`.
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    menuExpandedDelegate.value = false
                    val newCode = canonicalTranslationLang(code)
                    (if (side == "from") fromLangDelegate else toLangDelegate).value = newCode
                    persistSingleTranslationSettings(
                        context = context,
                        scope = scope,
                        fromLang = fromLangDelegate,
                        toLang = toLangDelegate,
                        speechRate = speechRateDelegate,
                        fromLangOverride = newCode.takeIf { side == "from" },
                        toLangOverride = newCode.takeIf { side == "to" },
                    )
                    if (isStreamingDelegate.value) {
                        // A running session was started for the old language, so it is torn down
                        // here. Nothing in this handler starts a new session. `newCode` goes in as
                        // `currentFromCode` or `sessionStartLang`, and the two stage strings
                        // identify this caller to `stopStreaming`. The check is on
                        // `isStreamingDelegate` alone, so when it is false no teardown runs from here.
                        stopStreaming(
                            sessionDiag = sessionDiag,
                            resumableWasReconnecting = resumableWasReconnecting,
                            intentionalWsClose = intentionalWsClose,
                            streamingConnectGeneration = streamingConnectGeneration,
                            pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                            translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                            activeWsRef = activeWsRef,
                            scope = scope,
                            resumableClientRef = resumableClientRef,
                            networkMonitor = networkMonitor,
                            audioQueueManager = audioQueueManager,
                            autoTtsPlayer = autoTtsPlayer,
                            ttsController = ttsController,
                            isStreaming = isStreamingDelegate,
                            isConnecting = isConnectingDelegate,
                            isConnected = isConnectedDelegate,
                            captureJob = captureJobDelegate,
                            heartbeatJob = heartbeatJobDelegate,
                            audioUplinkRef = audioUplinkRef,
                            pendingFinishingClientRef = pendingFinishingClientRef,
                            context = context,
                            micGuardAcquireJob = micGuardAcquireJobDelegate,
                            streamingSessionStartMs = streamingSessionStartMsDelegate,
                            user = user,
                            fromLang = fromLangDelegate,
                            toLang = toLangDelegate,
                            streamingReadyLoggedGen = streamingReadyLoggedGenDelegate,
                            scoWarmupJob = scoWarmupJobDelegate,
                            localMicWavFileRef = localMicWavFileRef,
                            localMicWavRafRef = localMicWavRafRef,
                            localMicWavDataSizeRef = localMicWavDataSizeRef,
                            aec = aecDelegate,
                            ns = nsDelegate,
                            audioRecord = audioRecordDelegate,
                            ws = wsDelegate,
                            ephemeralTimeoutJob = ephemeralTimeoutJobDelegate,
                            isDucking = isDuckingDelegate,
                            translateJob = translateJobDelegate,
                            acceptTranslationTts = acceptTranslationTtsDelegate,
                            pendingReleaseTranslationRoute = pendingReleaseTranslationRouteDelegate,
                            translationRouteLeaseHeld = translationRouteLeaseHeldDelegate,
                            previousAudioMode = previousAudioModeDelegate,
                            previousSpeakerphoneOn = previousSpeakerphoneOnDelegate,
                            audioManager = audioManager,
                            originalNotificationVolume = originalNotificationVolumeDelegate,
                            currentTranslationHistoryId = currentTranslationHistoryIdDelegate,
                            reason = "lang_change",
                            source = side + "LangDropdown",
                            currentFromCode = newCode.takeIf { side == "from" },
                            sessionStartLang = newCode.takeIf { side == "to" },
                        )
                    }
                },
            )
        }
        // The divider and the entry below are emitted once, after the loop, even when filtering
        // leaves no codes: a list holding only "auto" with side "to" shows just these two. Unlike
        // the items above, this entry writes no language state, calls no persistence and stops no
        // running session.
        HorizontalDivider()
        // The `side` query argument tells the selection screen which language slot to edit. The
        // route string must match a destination in the nav graph, because `navigate` throws when
        // no destination matches. The menu is collapsed before navigating, as in the items above.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.language_select_screen_label)) },
            onClick = {
                menuExpandedDelegate.value = false
                navController.navigate("language_select?side=$side")
            },
        )
    }
}
