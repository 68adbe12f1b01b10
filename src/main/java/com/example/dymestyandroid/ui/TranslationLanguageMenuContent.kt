/*
 * Renders the body of the source-language dropdown: one row per code in translationLanguageCodes,
 * then an accent divider and a last row that opens the language selection screen. Each language
 * row highlights itself when it matches fromLang. Clicking a row closes the menu, stores the
 * canonical code in fromLang, persists the settings and, if a stream is running, calls
 * stopStreaming with every streaming-related state this class holds. The click lambdas are kept in
 * the composer's remembered slots and rebuilt only when one of their checked inputs changes, so
 * the rows get the same callback instance across recompositions.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.theme.accentPurple
import com.example.dymestyandroid.ui.theme.backgroundTertiary
import com.example.dymestyandroid.ui.theme.dividerColor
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
 * Acts as a composable content lambda of type (ColumnScope, Composer, Int) -> Unit, so the menu
 * calls invoke with its composer. Most constructor values are not used for drawing; they are held
 * only so the click handler can pass them to stopStreaming unchanged. The order of
 * translationLanguageCodes sets the row order, and the class does not check for duplicate codes,
 * so a repeated code shows as a repeated row.
 */
internal class TranslationLanguageMenuContent(
    private val translationLanguageCodes: List<String>,
    private val navController: NavHostController,
    private val fromLang: MutableState<String>,
    private val toLang: MutableState<String>,
    private val speechRate: MutableState<Double>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sessionDiag: TranslationSessionDiag,
    private val pendingMicGuardHandoffToken: AtomicReference<Long>,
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
    private val fromMenuExpanded: MutableState<Boolean>,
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
) : (ColumnScope, Composer, Int) -> Unit {
    // Emits the rows in a fixed order: language rows with dividers between them, one accent
    // divider, then the selection-screen row. The start and end group calls must stay paired and
    // in the same sequence on every pass, because the composer lines up remembered values by their
    // position.
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the caller reports no changed inputs and the composer allows skipping, the whole
        // body is reused as is. It returns before the trace section starts, so a skipped pass
        // writes no trace event.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // A trace section is opened only while system tracing is active, and the check at the end
        // closes it under the same condition.
        if (isTraceInProgress()) {
            traceEventStart(
                -1570128726,
                changed,
                -1,
                "com.example.dymestyandroid.ui.TranslationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TranslationScreen.kt:4121)",
            )
        }
        // Wraps the loop in one group, so a list that grows or shrinks only changes the slots
        // inside this group and not the slots of the rows after it.
        composer.startReplaceGroup(-1100396904)
        val translationLanguageCodes = translationLanguageCodes
        val translationLanguageCodes_iterator = translationLanguageCodes.iterator()
        var translationLanguageCodes_index = 0
        // An empty list emits no language rows, but the accent divider and the selection row below
        // are still shown.
        while (translationLanguageCodes_iterator.hasNext()) {
            val translationLanguageCodes_item = translationLanguageCodes_iterator.next()
            // The index is read before it is incremented, so the first row gets 0. With three
            // codes the indices are 0, 1 and 2, lastIndex is 2, and dividers follow rows 0 and 1
            // only.
            val translationLanguageCodes_loopIndex = translationLanguageCodes_index++
            val englishLabel = translationLanguageCodes_item == "auto"
            // These locals are what the click lambda captures. Values such as isConnecting,
            // captureJob or ws are not copied here; the lambda still reaches them through this
            // instance's fields.
            val scope = scope
            val context = context
            val sessionDiag = sessionDiag
            val pendingMicGuardHandoffToken = pendingMicGuardHandoffToken
            val translationMicGuardLeaseRef = translationMicGuardLeaseRef
            val user = user
            val networkMonitor = networkMonitor
            val resumableWasReconnecting = resumableWasReconnecting
            val intentionalWsClose = intentionalWsClose
            val streamingConnectGeneration = streamingConnectGeneration
            val activeWsRef = activeWsRef
            val localMicWavFileRef = localMicWavFileRef
            val localMicWavRafRef = localMicWavRafRef
            val localMicWavDataSizeRef = localMicWavDataSizeRef
            val resumableClientRef = resumableClientRef
            val audioUplinkRef = audioUplinkRef
            val pendingFinishingClientRef = pendingFinishingClientRef
            val audioQueueManager = audioQueueManager
            val ttsController = ttsController
            val autoTtsPlayer = autoTtsPlayer
            val audioManager = audioManager
            val fromLang = fromLang
            val toLang = toLang
            val speechRate = speechRate
            val fromMenuExpanded = fromMenuExpanded
            val isStreaming = isStreaming
            // The label is computed again on every composition of the row, from the context and
            // the raw code, not from the canonical form.
            val languageLabel = translationLangLabel(context, translationLanguageCodes_item)
            // Keeps the row's text composable across recompositions. The englishLabel flag (true
            // only for the code "auto") and the computed label are passed into
            // TranslationLanguageItemContent.
            val itemText = rememberComposableLambda(
                -953339468,
                true,
                TranslationLanguageItemContent(
                    englishLabel = englishLabel,
                    languageLabelForEnglish = languageLabel,
                ),
                composer,
                54,
            )
            // Groups the remembered click lambda of this row, so each iteration owns its own
            // remembered slot.
            composer.startReplaceGroup(-616216058)
            // The dirty flag starts from whether this row's code changed and is then combined with
            // the checks below. If any of them reports a change, or no lambda has been stored yet,
            // a new onClick is built.
            var invalid = composer.changed(translationLanguageCodes_item)
            val from_lang_change_from_dropdown = fromLang
            val to_lang_change_from_dropdown = toLang
            val speech_rate_change_from_dropdown = speechRate
            val context_change_from_dropdown = context
            val scope_change_from_dropdown = scope
            val session_diag_change_from_dropdown = sessionDiag
            val pending_mic_guard_handoff_token_change_from_dropdown = pendingMicGuardHandoffToken
            val translation_mic_guard_lease_ref_change_from_dropdown = translationMicGuardLeaseRef
            val user_change_from_dropdown = user
            val network_monitor_change_from_dropdown = networkMonitor
            val was_reconnecting_change_from_dropdown = resumableWasReconnecting
            val intentional_close_change_from_dropdown = intentionalWsClose
            val generation_change_from_dropdown = streamingConnectGeneration
            val web_socket_change_from_dropdown = activeWsRef
            val local_mic_wav_file_change_from_dropdown = localMicWavFileRef
            val local_mic_wav_raf_change_from_dropdown = localMicWavRafRef
            val local_mic_wav_size_change_from_dropdown = localMicWavDataSizeRef
            val resumable_client_change_from_dropdown = resumableClientRef
            val uplink_change_from_dropdown = audioUplinkRef
            val pending_change_from_dropdown = pendingFinishingClientRef
            val queue_change_from_dropdown = audioQueueManager
            // In Compose, changed compares with equals, while changedInstance compares by
            // reference. So a new but equal user value does not rebuild the lambda, but a new
            // context or scope object does.
            invalid = (((((invalid or composer.changed(from_lang_change_from_dropdown)) or composer.changed(to_lang_change_from_dropdown)) or composer.changed(speech_rate_change_from_dropdown)) or composer.changedInstance(context_change_from_dropdown)) or composer.changedInstance(scope_change_from_dropdown)) or composer.changedInstance(session_diag_change_from_dropdown)
            invalid = invalid or composer.changedInstance(pending_mic_guard_handoff_token_change_from_dropdown) or composer.changedInstance(translation_mic_guard_lease_ref_change_from_dropdown) or composer.changed(user_change_from_dropdown) or composer.changedInstance(network_monitor_change_from_dropdown) or composer.changedInstance(was_reconnecting_change_from_dropdown) or composer.changedInstance(intentional_close_change_from_dropdown) or composer.changedInstance(generation_change_from_dropdown) or composer.changedInstance(web_socket_change_from_dropdown) or composer.changedInstance(local_mic_wav_file_change_from_dropdown) or composer.changedInstance(local_mic_wav_raf_change_from_dropdown) or composer.changedInstance(local_mic_wav_size_change_from_dropdown) or composer.changedInstance(resumable_client_change_from_dropdown) or composer.changedInstance(uplink_change_from_dropdown) or composer.changedInstance(pending_change_from_dropdown) or composer.changedInstance(queue_change_from_dropdown)
            // The checks are split across separate values, but they still run in a fixed order.
            // The composer records each checked value in sequence, so adding or reordering checks
            // changes which stored value each one is compared with.
            val ttsControllerChanged = composer.changedInstance(ttsController)
            val invalidBeforeAudioManager = (invalid or ttsControllerChanged) or composer.changedInstance(
                autoTtsPlayer,
            )
            // The audio manager check is done separately and combined below with a
            // non-short-circuit or. That way every changed call runs on every pass, even after an
            // earlier one has already returned true.
            val audioManagerChanged = composer.changedInstance(audioManager)
            var onClick: Any? = composer.rememberedValue()
            // The Empty sentinel means nothing has been remembered in this slot yet, for example
            // on the first composition of a new row. In that case the lambda is built no matter
            // what the checks returned.
            if (audioManagerChanged or invalidBeforeAudioManager || onClick === Composer.Companion.Empty) {
                // Selecting a source language persists it and restarts nothing: an active stream is stopped.
                onClick = {
                    fromMenuExpanded.value = false
                    val canon = canonicalTranslationLang(translationLanguageCodes_item)
                    fromLang.value = canon
                    persistSingleTranslationSettings(context, scope, fromLang, toLang, speechRate, canon)
                    if (isStreaming.value) {
                        // This runs only when isStreaming is true at click time. fromLang has
                        // already been set to canon, and currentFromCode passes that same value,
                        // so stopStreaming sees the new source code. The reason and source strings
                        // label why and where the stop came from.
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
                            isStreaming = isStreaming,
                            isConnecting = isConnecting,
                            isConnected = isConnected,
                            captureJob = captureJob,
                            heartbeatJob = heartbeatJob,
                            audioUplinkRef = audioUplinkRef,
                            pendingFinishingClientRef = pendingFinishingClientRef,
                            context = context,
                            micGuardAcquireJob = micGuardAcquireJob,
                            streamingSessionStartMs = streamingSessionStartMs,
                            user = user,
                            fromLang = fromLang,
                            toLang = toLang,
                            streamingReadyLoggedGen = streamingReadyLoggedGen,
                            scoWarmupJob = scoWarmupJob,
                            localMicWavFileRef = localMicWavFileRef,
                            localMicWavRafRef = localMicWavRafRef,
                            localMicWavDataSizeRef = localMicWavDataSizeRef,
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
                            audioManager = audioManager,
                            originalNotificationVolume = originalNotificationVolume,
                            currentTranslationHistoryId = currentTranslationHistoryId,
                            reason = "lang_change",
                            source = "fromLangDropdown",
                            currentFromCode = canon,
                        )
                    }
                    Unit
                }
                // Storing the lambda means later passes return this same instance from
                // rememberedValue until one of the checked inputs changes.
                composer.updateRememberedValue(onClick)
            }
            // Closes the per-row group opened before the dirty checks. It must happen before the
            // row is emitted, so the group holds only the remembered lambda.
            composer.endReplaceGroup()
            // The highlight reads fromLang.value while composing, so a change to fromLang
            // recomposes this content and moves the highlight. Matching goes through
            // isSameTranslationLanguageCode rather than ==, so the selected row is whichever one
            // that function accepts for the stored value.
            DropdownMenuItem(
                itemText,
                onClick as () -> Unit,
                Modifier.background(if (isSameTranslationLanguageCode(
                        fromLang.value,
                        translationLanguageCodes_item,
                    )) {
                        // Rows that match get the tertiary background; all others stay
                        // transparent.
                        backgroundTertiary
                    } else {
                        Color.Transparent
                    },
                ),
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                6,
                0x1f8,
            )
            // Wraps the conditional divider in its own group, so emitting or skipping it does not
            // shift the slots of the rows after it.
            composer.startReplaceGroup(-1100320221)
            // lastIndex is read from the same list being iterated, so for a list of one code no
            // divider is drawn inside the loop.
            if (translationLanguageCodes_loopIndex != translationLanguageCodes.lastIndex) {
                HorizontalDivider(
                    Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
                    0.dp,
                    dividerColor,
                    composer,
                    6,
                    2,
                )
            }
            composer.endReplaceGroup()
        }
        // Ends the loop group opened before iteration, which keeps the divider and the selection
        // row in stable slots whatever the list length.
        composer.endReplaceGroup()
        // Drawn once, after all language rows and in the accent colour, to separate the language
        // list from the selection-screen row. It is drawn even when the list is empty.
        HorizontalDivider(
            Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            0.dp,
            accentPurple,
            composer,
            6,
            2,
        )
        // This row's text is a shared composable lambda that is not rebuilt per composition,
        // unlike the per-language item text above.
        val languageSelectText = `ComposableSingletons$TranslationScreenKt`.`lambda-5`
        composer.startReplaceGroup(-1100278000)
        // Only the navController's identity is checked here. The lambda is rebuilt when a
        // different controller instance is passed, or when nothing has been stored yet.
        val navControllerChanged = composer.changedInstance(navController)
        var languageSelectOnClick: Any? = composer.rememberedValue()
        if (navControllerChanged || languageSelectOnClick === Composer.Companion.Empty) {
            // Closes the menu before navigating. It passes side=from as a query argument on the
            // language_select route.
            languageSelectOnClick = {
                fromMenuExpanded.value = false
                navController.navigate("language_select?side=from")
                Unit
            }
            // Stores the navigation lambda, so recompositions with the same controller reuse one
            // callback instance.
            composer.updateRememberedValue(languageSelectOnClick)
        }
        composer.endReplaceGroup()
        // No modifier is given here, so this row never gets the selected-language background.
        DropdownMenuItem(
            languageSelectText,
            languageSelectOnClick as () -> Unit,
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            composer,
            6,
            0x1fc,
        )
        // Closes the trace section opened at the start of this pass, under the same tracing check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
