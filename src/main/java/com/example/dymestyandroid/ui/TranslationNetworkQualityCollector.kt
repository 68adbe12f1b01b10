/*
 * Watches a stream of NetworkQuality values and acts only on Offline, and only while a session
 * without a resumable client is streaming or connecting. Each Offline emission passes through a
 * chain of early returns. It is ignored if the socket is being closed on purpose, if no stream is
 * running or connecting, or if a resumable client exists. When every check passes, the collector
 * forwards the whole bundle of shared session state it was built with to
 * endTranslationForNetworkIssue, with the log tag path_offline. The collector keeps no state of
 * its own. Everything it reads and hands on is shared with other code through atomics, Compose
 * state holders and one-element arrays.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.TranslationSessionFailureKind
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

import okhttp3.WebSocket

import timber.log.Timber

/**
 * Collects network quality and, when the path goes offline during a non-resumable session,
 * ends the translation for a network issue.
 */
internal class TranslationNetworkQualityCollector(
    private val intentionalWsClose: AtomicBoolean,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val isStreaming: MutableState<Boolean>,
    private val isConnecting: MutableState<Boolean>,
    private val context: Context,
    private val terminalFailureTipKind: MutableState<TranslationSessionFailureKind?>,
    private val showNetworkConnectionIssueDialog: MutableState<Boolean>,
    private val sessionDiag: TranslationSessionDiag,
    private val resumableWasReconnecting: AtomicBoolean,
    private val streamingConnectGeneration: AtomicInteger,
    private val activeWsRef: AtomicReference<WebSocket?>,
    private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    private val scope: CoroutineScope,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val networkMonitor: TranslationNetworkMonitor,
    private val audioQueueManager: AudioQueueManager,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val isConnected: MutableState<Boolean>,
    private val captureJob: MutableState<Job?>,
    private val heartbeatJob: MutableState<Job?>,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val micGuardAcquireJob: MutableState<Job?>,
    private val streamingSessionStartMs: MutableLongState,
    private val user: UserPrefs.User?,
    private val fromLang: MutableState<String>,
    private val toLang: MutableState<String>,
    private val streamingReadyLoggedGen: MutableIntState,
    private val scoWarmupJob: MutableState<Job?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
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
    private val audioManager: AudioManager,
    private val originalNotificationVolume: MutableIntState,
    private val currentTranslationHistoryId: MutableState<Long?>,
    private val mainHandler: Handler,
) : FlowCollector<NetworkQuality> {
    // Flow collectors are called one value at a time, so the next quality is not handled until
    // this call, including any teardown below, has returned.
    override suspend fun emit(value: NetworkQuality) {
        // Every quality other than Offline is ignored here, including a return to a working
        // network, so this collector only ever ends sessions and never restores them.
        if (value != NetworkQuality.Offline) return
        // When intentionalWsClose is set, the socket is being closed on purpose, so losing the
        // network at that point is not treated as a session failure.
        if (intentionalWsClose.get()) return
        // Either flag is enough, so a drop during the connect phase ends the attempt just like a
        // drop mid-stream; for example isStreaming=false with isConnecting=true still continues
        // past the next check.
        val streamingExpected = isStreaming.value || isConnecting.value
        if (!streamingExpected) return
        // A non-null resumable client means the session has its own reconnect path, so this
        // collector only logs and leaves recovery to that client instead of ending the session.
        if (resumableClientRef.get() != null) {
            Timber.tag("TranslationDiag")
                .i("[path_offline] resumable — defer to session resume")
            return
        }
        // Every shared reference is passed through unchanged, so the teardown routine works on the
        // very state the live session uses rather than on copies; logTag records that this
        // teardown came from the network path going offline.
        endTranslationForNetworkIssue(
            intentionalWsClose = intentionalWsClose,
            context = context,
            terminalFailureTipKind = terminalFailureTipKind,
            isStreaming = isStreaming,
            isConnecting = isConnecting,
            showNetworkConnectionIssueDialog = showNetworkConnectionIssueDialog,
            sessionDiag = sessionDiag,
            resumableWasReconnecting = resumableWasReconnecting,
            streamingConnectGeneration = streamingConnectGeneration,
            activeWsRef = activeWsRef,
            resumableClientRef = resumableClientRef,
            audioUplinkRef = audioUplinkRef,
            scope = scope,
            pendingFinishingClientRef = pendingFinishingClientRef,
            networkMonitor = networkMonitor,
            audioQueueManager = audioQueueManager,
            autoTtsPlayer = autoTtsPlayer,
            ttsController = ttsController,
            isConnected = isConnected,
            captureJob = captureJob,
            heartbeatJob = heartbeatJob,
            pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef = translationMicGuardLeaseRef,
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
            mainHandler = mainHandler,
            logTag = "path_offline",
        )
    }
}
