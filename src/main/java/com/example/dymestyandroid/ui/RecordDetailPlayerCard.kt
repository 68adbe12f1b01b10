/*
 * Shows an audio player card in Compose with a play/pause button, a draggable waveform, a speed
 * menu and position/duration labels. The card drives a MediaPlayer whose instance, playing flag,
 * position, duration and speed are all owned by the caller and reported through value/callback
 * pairs. PlayerCard first prepares a player on the raw file once it exists. It then asks
 * PeakNormalizePlayback for a play path and re-prepares on that path while playback is idle. A
 * generation counter and a CompletableDeferred keep overlapping asynchronous prepares apart.
 * Waveform amplitudes load in the background with retries behind a seeded placeholder, and
 * WaveformProgressBar resamples them into bars, paints the played share with a gradient and turns
 * horizontal drags into seeks.
 */
package com.example.dymestyandroid.ui

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.audio.MediaPlaybackRouteGuard
import com.example.dymestyandroid.audio.OfflineWaveformExtractor
import com.example.dymestyandroid.audio.PeakNormalizePlayback
import com.example.dymestyandroid.audio.TranslationPlaybackWaveforms
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppDropdownMenu
import com.example.dymestyandroid.ui.theme.audioColor3
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.DurationFormatter
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Stands in as the total length whenever the caller's durationMs is not positive, so the waveform
 * and the end label have a span of 180,000 ms, or 3:00.
 */
private const val DETAIL_AUDIO_DURATION_PLACEHOLDER_MS = 180_000
private const val DETAIL_WAVEFORM_RETRY_DELAY_MS = 500L
private const val DETAIL_WAVEFORM_RETRY_WINDOW_MS = 30_000L
/**
 * 30,000 / 500 gives 60 extraction attempts spaced 500 ms apart.
 */
private const val DETAIL_WAVEFORM_RETRY_COUNT =
    (DETAIL_WAVEFORM_RETRY_WINDOW_MS / DETAIL_WAVEFORM_RETRY_DELAY_MS).toInt()
private const val DOWNLOAD_TO_PLAY_TAG = "DownloadToPlay"
/**
 * Share of the free vertical range, above the minimum bar height, that a full-scale amplitude may
 * take.
 */
private const val WAVE_BAR_AMPLITUDE_HEIGHT_RATIO = 0.7f

/**
 * Builds a one-line log summary of an amplitude array. The early return on an empty array avoids
 * dividing by zero and printing infinite min/max values. nonZero uses the same 0.001 threshold as
 * extractWaveformWithRetries.
 */
private fun waveformStats(label: String, arr: FloatArray): String {
    if (arr.isEmpty()) return "$label:size=0"
    var minValue = Float.POSITIVE_INFINITY
    var maxValue = Float.NEGATIVE_INFINITY
    var sum = 0.0
    var nonZero = 0
    arr.forEach {
        if (it < minValue) minValue = it
        if (it > maxValue) maxValue = it
        if (it > 0.001f) nonZero++
        sum += it.toDouble()
    }
    val mean = (sum / arr.size).toFloat()
    return "$label:size=${arr.size} min=$minValue max=$maxValue mean=$mean nonZero=$nonZero"
}

/**
 * Files larger than 10 MiB, or recordings longer than 10 minutes, wait 1 s before waveform
 * extraction begins.
 */
private const val WAVEFORM_DEFER_FILE_BYTES = 10L * 1024 * 1024
private const val WAVEFORM_DEFER_DURATION_MS = 10 * 60 * 1000
private const val WAVEFORM_DEFER_DELAY_MS = 1000L

/**
 * Returns the wait before extraction. usingOriginal short-circuits to zero before any size check,
 * so a 12 MB file gets 0 with it and 1000 without it. File.length() is 0 for a missing file, so a
 * missing file never defers.
 */
private fun waveformDeferDelayMs(
    file: File,
    durationMs: Int,
    usingOriginal: Boolean
): Long {
    if (usingOriginal) return 0L
    if (file.length() > WAVEFORM_DEFER_FILE_BYTES) return WAVEFORM_DEFER_DELAY_MS
    // Callers here pass totalDurationMs, which falls back to 180,000 ms, so an unknown duration
    // never triggers this branch.
    if (durationMs > WAVEFORM_DEFER_DURATION_MS) return WAVEFORM_DEFER_DELAY_MS
    return 0L
}

// Polls the file until a non-empty waveform can be extracted, or gives up after the retry window.
internal suspend fun extractWaveformWithRetries(path: String): FloatArray? {
    // The File is rebuilt on every attempt, so a file that appears or grows during the window is
    // picked up. A missing or empty file simply waits out the delay.
    repeat(DETAIL_WAVEFORM_RETRY_COUNT) { attempt ->
        val file = File(path)
        if (file.exists() && file.length() > 0L) {
            val amps = runCatching {
                OfflineWaveformExtractor.extractNormalizedSourceAmps(file)
            }.onFailure {
                Timber.tag("PlayerCard").w(it, "%s", "Failed to load waveform source amps attempt=${attempt + 1}")
            }.getOrNull()
            // Only a null or empty result, or an exception, leads to another attempt. An
            // all-near-zero array is logged but still returned.
            if (amps != null && amps.isNotEmpty()) {
                val nonZero = amps.count { it > 0.001f }
                if (nonZero == 0) {
                    Timber.tag("PlayerCard").w(
                        "%s",
                        "Waveform all-near-zero attempt=${attempt + 1} size=${amps.size} fileSize=${file.length()}"
                    )
                } else {
                    Timber.tag("PlayerCard").d(
                        "%s",
                        "Waveform loaded attempt=${attempt + 1} size=${amps.size} nonZero=$nonZero fileSize=${file.length()}"
                    )
                }
                return amps
            }
            Timber.tag("PlayerCard").w(
                "%s",
                "Waveform empty attempt=${attempt + 1} fileSize=${file.length()} path=${path.takeLast(48)}"
            )
        }
        // The worst case is 60 waits of 500 ms plus the time spent extracting on each attempt.
        delay(DETAIL_WAVEFORM_RETRY_DELAY_MS)
    }
    return null
}

/**
 * The caller owns the MediaPlayer and the playback values; this composable creates, prepares and
 * releases players and reports every change through the on* callbacks. When scope is null,
 * waveform jobs run in the composition's own scope.
 */
@Composable
fun PlayerCard(
    filePath: String,
    mediaPlayer: MediaPlayer?,
    onMediaPlayer: (MediaPlayer?) -> Unit,
    playing: Boolean,
    onPlaying: (Boolean) -> Unit,
    positionMs: Int,
    onPosition: (Int) -> Unit,
    durationMs: Int,
    onDuration: (Int) -> Unit,
    speed: Float,
    onSpeed: (Float) -> Unit,
    controlsEnabled: Boolean,
    isEditing: Boolean,
    onWaveformScrubbingChanged: (Boolean) -> Unit = {},
    seekMsOnFirstPrepared: Int? = null,
    onConsumedSeekMsOnFirstPrepared: () -> Unit = {},
    scope: CoroutineScope? = null
) {
    val context = LocalContext.current
    val fallbackScope = rememberCoroutineScope()
    val mpScope = scope ?: fallbackScope
    // Read through rememberUpdatedState, so listeners registered at prepare time see the latest
    // caller values, not the ones captured when the listener was created.
    val seekMsOnFirstPreparedSlot by rememberUpdatedState(seekMsOnFirstPrepared)
    val onConsumedSeekMsOnFirstPreparedSlot by rememberUpdatedState(onConsumedSeekMsOnFirstPrepared)

    val normalizedPath = remember(filePath) { filePath.trim() }
    // A blank path becomes null, which disables play and leaves only the placeholder waveform.
    val availableFilePath = remember(normalizedPath) { normalizedPath.takeIf { it.isNotEmpty() } }
    // Holds the source path of the most recently prepared player. The waveform follows it before
    // falling back to the current file path.
    var playerBoundPath by remember { mutableStateOf<String?>(null) }
    val waveformPath = playerBoundPath ?: availableFilePath
    // Keyed on filePath, so every new file starts with its own seeded placeholder.
    var sourceAmps by remember(filePath) {
        mutableStateOf(TranslationPlaybackWaveforms.randomSinePlaceholder(seed = filePath.hashCode()))
    }

    val totalDurationMs = if (durationMs > 0) {
        durationMs
    } else {
        DETAIL_AUDIO_DURATION_PLACEHOLDER_MS
    }

    var waveformJob by remember { mutableStateOf<Job?>(null) }
    // Temp file produced by peak normalisation that this card owns and must delete.
    var peakNormTempPath by remember { mutableStateOf<String?>(null) }
    var currentPlayPath by remember { mutableStateOf<String?>(null) }
    // Last play path returned by PeakNormalizePlayback for the current file; resolvedPeakPlayPath
    // checks it before the click handler uses it.
    var cachedPeakPlayPath by remember { mutableStateOf<String?>(null) }
    var isPlayerPrepared by remember { mutableStateOf(false) }
    var isPreparing by remember { mutableStateOf(false) }
    var prepareFailed by remember { mutableStateOf(false) }
    // Set when playback should begin as soon as the in-flight prepare finishes; the prepared
    // listener consumes it.
    var pendingStart by remember { mutableStateOf(false) }
    // Grows by one per prepare; listeners compare it with their captured value to ignore stale
    // players.
    var prepareGeneration by remember { mutableStateOf(0) }
    // Limits error recovery to one automatic re-prepare. It is reset by a successful prepare or a
    // change of file.
    var errorAutoRetryUsed by remember { mutableStateOf(false) }
    // Completed with true on prepared and with false on error, supersede or dispose, so the
    // prepare pipeline can await the outcome.
    var prepareSettle by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }

    val speedSlot by rememberUpdatedState(speed)
    val playingSlot by rememberUpdatedState(playing)
    val mediaPlayerSlot by rememberUpdatedState(mediaPlayer)
    val onMediaPlayerSlot by rememberUpdatedState(onMediaPlayer)
    val onPlayingSlot by rememberUpdatedState(onPlaying)
    val onDurationSlot by rememberUpdatedState(onDuration)
    val onPositionSlot by rememberUpdatedState(onPosition)
    val positionMsSlot by rememberUpdatedState(positionMs)

    // Deletes the owned temp file, if any, and forgets it.
    fun clearPeakNormTemp() {
        PeakNormalizePlayback.deleteTemp(peakNormTempPath)
        peakNormTempPath = null
    }

    // isPlaying and stop are wrapped in runCatching because both can throw on a player in an error
    // or released state. isPreparing is left as is; the caller of this function resets it.
    fun releaseCurrentPlayer() {
        mediaPlayerSlot?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.release() }
        }
        onMediaPlayerSlot(null)
        isPlayerPrepared = false
        currentPlayPath = null
    }

    // sourcePath is the recording the waveform binds to, and playPath is the file actually handed
    // to MediaPlayer, either the raw file or the peak-normalised one.
    fun createAndPreparePlayer(
        sourcePath: String,
        playPath: String,
        autoStart: Boolean,
        startPositionMs: Int = 0
    ) {
        // Each prepare gets a new generation so callbacks from older players are ignored.
        val generation = prepareGeneration + 1
        prepareGeneration = generation
        // Completes the previous settle with false so any await on it returns instead of hanging.
        prepareSettle?.let { if (!it.isCompleted) it.complete(false) }
        val settle = CompletableDeferred<Boolean>()
        prepareSettle = settle
        // The old player is released and reported as null before the new one exists.
        releaseCurrentPlayer()
        pendingStart = autoStart
        isPlayerPrepared = false
        isPreparing = true
        prepareFailed = false
        val prepareBeginMs = SystemClock.elapsedRealtime()
        // A negative resume position is treated as 0.
        val resumeMs = startPositionMs.coerceAtLeast(0)
        val mp = MediaPlayer()
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        mp.setDataSource(context, Uri.fromFile(File(playPath)))
        mp.setOnPreparedListener { prepared ->
            if (generation != prepareGeneration) return@setOnPreparedListener
            isPreparing = false
            prepareFailed = false
            errorAutoRetryUsed = false
            isPlayerPrepared = true
            onDurationSlot(prepared.duration)
            // A caller-supplied first seek wins over resumeMs and is reported as consumed even
            // when the duration is 0, so it applies once. For example, a seekMs of 200,000 against
            // a 150,000 ms file lands at 150,000.
            val seekMs = seekMsOnFirstPreparedSlot
            if (seekMs != null) {
                val duration = prepared.duration
                if (duration > 0) {
                    val target = seekMs.coerceIn(0, duration)
                    prepared.seekTo(target)
                    onPositionSlot(target)
                }
                onConsumedSeekMsOnFirstPreparedSlot()
            } else if (resumeMs > 0) {
                val duration = prepared.duration
                if (duration > 0) {
                    val target = resumeMs.coerceIn(0, duration)
                    prepared.seekTo(target)
                    onPositionSlot(target)
                }
            }
            Timber.tag(DOWNLOAD_TO_PLAY_TAG).d(
                "T2 prepareAsync done play=${playPath.takeLast(40)} elapsedMs=${SystemClock.elapsedRealtime() - prepareBeginMs} autoStart=$pendingStart"
            )
            // pendingStart is read when the callback runs, so a play click made during
            // preparation, which sets it to true, starts playback here.
            if (pendingStart) {
                pendingStart = false
                prepared.start()
                onPlayingSlot(true)
                // Speed is applied after start() using the latest speed value.
                prepared.playbackParams = prepared.playbackParams.setSpeed(speedSlot)
                Timber.tag(DOWNLOAD_TO_PLAY_TAG).d("T3 start() play=${playPath.takeLast(40)}")
            }
            settle.complete(true)
        }
        // On completion the position goes back to 0 while the player stays prepared, so the next
        // click takes the prewarmed start path.
        mp.setOnCompletionListener {
            onPlayingSlot(false)
            onPositionSlot(0)
            pendingStart = false
        }
        mp.setOnErrorListener { _, what, extra ->
            Timber.tag("PlayerCard").e("MediaPlayer error what=$what extra=$extra path=${playPath.takeLast(48)}")
            // Returning true marks the error handled, which keeps MediaPlayer from also calling
            // the completion listener for a stale player.
            if (generation != prepareGeneration) return@setOnErrorListener true
            // A single automatic retry is allowed when the user was waiting for playback.
            val shouldRetry = pendingStart && !errorAutoRetryUsed
            isPreparing = false
            prepareFailed = true
            isPlayerPrepared = false
            pendingStart = false
            onPlayingSlot(false)
            runCatching { mp.release() }
            onMediaPlayerSlot(null)
            currentPlayPath = null
            Timber.tag(DOWNLOAD_TO_PLAY_TAG).w(
                "T2 prepareAsync failed play=${playPath.takeLast(40)} what=$what extra=$extra retry=$shouldRetry"
            )
            // The settle is completed before the retry, and the retry then opens its own
            // generation and settle.
            settle.complete(false)
            if (shouldRetry) {
                errorAutoRetryUsed = true
                // Re-prepares the same paths with autoStart and the same resume position.
                // errorAutoRetryUsed blocks a second automatic attempt.
                createAndPreparePlayer(sourcePath, playPath, true, resumeMs)
            }
            true
        }
        // Both paths are recorded before prepareAsync so click checks made during preparation
        // match this player.
        playerBoundPath = sourcePath
        currentPlayPath = playPath
        Timber.tag(DOWNLOAD_TO_PLAY_TAG).d("T2 prepareAsync begin play=${playPath.takeLast(40)} autoStart=$autoStart")
        mp.prepareAsync()
        // The player reaches the caller while still preparing; isPreparing and isPlayerPrepared
        // tell the two states apart.
        onMediaPlayerSlot(mp)
    }

    // Returns the cached play path only when it is a non-empty file that is either the source
    // itself or the temp file this card owns. Otherwise it returns null and callers fall back to
    // the source path.
    fun resolvedPeakPlayPath(sourcePath: String): String? {
        val cached = cachedPeakPlayPath?.takeIf { it.isNotBlank() } ?: return null
        val file = File(cached)
        if (file.isFile && file.length() > 0L && (cached == sourcePath || peakNormTempPath == cached)) {
            return cached
        }
        return null
    }

    fun scheduleWaveformLoad(path: String, forceImmediate: Boolean) {
        // Only one waveform job runs at a time; a new request cancels the previous one.
        waveformJob?.cancel()
        val placeholderSeed = path.hashCode()
        waveformJob = mpScope.launch {
            val file = File(path)
            // Unlike extraction, this check does not retry: a missing file at launch means no load
            // for this call.
            if (!file.exists() || file.length() <= 0L) return@launch
            val deferMs = waveformDeferDelayMs(file, totalDurationMs, forceImmediate)
            if (deferMs > 0L) delay(deferMs)
            if (!isActive) return@launch
            val loaded = withContext(Dispatchers.IO) { extractWaveformWithRetries(path) }
            if (!isActive) return@launch
            // The fallback seed is altered from the one used at reset, so a failed load shows a
            // different placeholder pattern from the one shown while loading.
            sourceAmps = loaded
                ?: TranslationPlaybackWaveforms.randomSinePlaceholder(seed = placeholderSeed xor 0x5f3759df)
            if (loaded == null) {
                Timber.tag("PlayerCard").w("Waveform still empty after retries path=${path.takeLast(48)}")
            }
        }
    }

    // Runs when the card leaves composition. It deletes the owned temp file and releases any
    // coroutine awaiting prepareSettle; the MediaPlayer itself is not touched here.
    DisposableEffect(Unit) {
        onDispose {
            clearPeakNormTemp()
            cachedPeakPlayPath = null
            prepareSettle?.complete(false)
        }
    }

    // Keyed on the path, so the old file's temp output is deleted and the retry allowance restored
    // before the effects for the new path run.
    DisposableEffect(availableFilePath) {
        onDispose {
            clearPeakNormTemp()
            cachedPeakPlayPath = null
            errorAutoRetryUsed = false
        }
    }

    // When the caller drops the player and nothing is preparing, the waveform rebinds to the
    // current path. A failed prepare keeps its flags so the next click or pipeline run recreates
    // the player.
    LaunchedEffect(mediaPlayer, availableFilePath) {
        if (mediaPlayer == null && !isPreparing) {
            playerBoundPath = availableFilePath
            if (!prepareFailed) {
                isPlayerPrepared = false
                currentPlayPath = null
            }
        }
    }

    // Prepare pipeline: a raw prepare first, so play is available quickly, then peak normalisation
    // on IO, then a switch to the normalised file if playback is idle.
    LaunchedEffect(availableFilePath) {
        val path = availableFilePath ?: return@LaunchedEffect
        val file = File(path)
        if (!file.isFile || file.length() <= 0L) return@LaunchedEffect
        // Skips the raw prepare when a player is already bound and has not failed. Awaiting the
        // settle lets the raw prepare finish or fail before normalisation starts.
        if (mediaPlayerSlot == null || currentPlayPath == null || prepareFailed) {
            createAndPreparePlayer(path, path, false)
            prepareSettle?.await()
            if (!isActive) return@LaunchedEffect
        }
        val peakResult = withContext(Dispatchers.IO) { PeakNormalizePlayback.prepare(path, context.cacheDir) }
        // On cancellation, a freshly created temp file would otherwise be left behind, so it is
        // deleted before returning.
        if (!isActive) {
            if (peakResult.isTempFile) PeakNormalizePlayback.deleteTemp(peakResult.playPath)
            return@LaunchedEffect
        }
        // The previous temp file is deleted before the new one is recorded, so at most one is
        // owned at a time.
        clearPeakNormTemp()
        if (peakResult.isTempFile) {
            peakNormTempPath = peakResult.playPath
        }
        cachedPeakPlayPath = peakResult.playPath
        Timber.tag(DOWNLOAD_TO_PLAY_TAG).d(
            "peak ready source=${path.takeLast(40)} play=${peakResult.playPath.takeLast(40)} temp=${peakResult.isTempFile} gain=${peakResult.appliedGain}"
        )
        // The switch happens only while not playing, so a running playback is never cut. The
        // current pendingStart and position carry over, so a tap made during the raw prepare still
        // starts and resumes in the right place.
        if (!playingSlot &&
            (peakResult.playPath != currentPlayPath || !isPlayerPrepared || prepareFailed)
        ) {
            createAndPreparePlayer(path, peakResult.playPath, pendingStart, positionMsSlot)
        }
    }

    // A route guard session exists per player and playing pair and is unregistered whenever either
    // changes. Its isPlaying check runs in runCatching because isPlaying throws on a player in an
    // invalid state.
    DisposableEffect(mediaPlayer, playing) {
        val session = if (mediaPlayer != null) {
            MediaPlaybackRouteGuard.Session(
                context.applicationContext,
                { mediaPlayer },
                { playing && runCatching { mediaPlayer.isPlaying }.getOrDefault(false) }
            ).also { it.register() }
        } else {
            null
        }
        onDispose {
            session?.unregister()
        }
    }

    // Each change of waveform path resets the bars to a placeholder and schedules a fresh load;
    // leaving the effect cancels the job.
    DisposableEffect(waveformPath, mpScope) {
        sourceAmps = TranslationPlaybackWaveforms.randomSinePlaceholder(seed = (waveformPath ?: filePath).hashCode())
        if (waveformPath == null) {
            Timber.tag("PlayerCard").d("PlayerCard: filePath is empty")
        } else {
            scheduleWaveformLoad(waveformPath, false)
        }
        onDispose {
            waveformJob?.cancel()
        }
    }

    AppCard(
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 70.dp, max = 80.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    modifier = Modifier.size(40.dp),
                    onClick = {
                        runCatching {
                            // Clicks do nothing except log when the path is blank or the file is
                            // gone; any exception below is caught and reverts to not playing.
                            if (!availableFilePath.isNullOrBlank() && File(availableFilePath).exists()) {
                                if (playing) {
                                    mediaPlayer?.pause()
                                    onPlaying(false)
                                    pendingStart = false
                                } else {
                                    // Prefers the verified normalised file so the click matches
                                    // the player the pipeline prepared.
                                    val playPath = resolvedPeakPlayPath(availableFilePath) ?: availableFilePath
                                    // Prewarmed case: the player already prepared on this exact
                                    // path starts at once with the current speed.
                                    if (mediaPlayer != null && isPlayerPrepared && currentPlayPath == playPath) {
                                        mediaPlayer.start()
                                        onPlaying(true)
                                        mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
                                        Timber.tag(DOWNLOAD_TO_PLAY_TAG)
                                            .d("T3 start() (prewarmed) play=${playPath.takeLast(40)}")
                                    } else if (mediaPlayer != null && isPreparing && !prepareFailed &&
                                        currentPlayPath == playPath
                                    ) {
                                        // Same path is still preparing, so the click only flags a
                                        // start, and the prepared listener performs it.
                                        pendingStart = true
                                        Timber.tag(DOWNLOAD_TO_PLAY_TAG)
                                            .d("pendingStart wait prepare play=${playPath.takeLast(40)}")
                                    } else {
                                        Timber.tag(DOWNLOAD_TO_PLAY_TAG).d(
                                            "click recreate autoStart prepared=$isPlayerPrepared failed=$prepareFailed preparing=$isPreparing play=${playPath.takeLast(40)}"
                                        )
                                        // Any other state, such as no player, a failure or a
                                        // different path, rebuilds the player and auto-starts from
                                        // the current position.
                                        createAndPreparePlayer(availableFilePath, playPath, true, positionMs)
                                    }
                                }
                            } else {
                                Timber.tag("PlayerCard").w(
                                    "Play ignored: filePath unavailable path=${availableFilePath?.takeLast(48)}"
                                )
                            }
                        }.onFailure {
                            // Any failure in the click path leaves the card showing paused with no
                            // pending start.
                            Timber.tag("PlayerCard").e(
                                it,
                                "%s",
                                "Player action failed path=${availableFilePath?.takeLast(48)}"
                            )
                            onPlaying(false)
                            pendingStart = false
                        }
                    },
                    enabled = controlsEnabled && !isEditing
                ) {
                    // The icon is dimmed to 38% opacity whenever the button is disabled, which is
                    // during editing or when controls are off.
                    Icon(
                        painter = painterResource(
                            if (playing) R.drawable.ic_pause else R.drawable.ic_play
                        ),
                        modifier = Modifier.size(16.dp),
                        contentDescription = null,
                        tint = if (controlsEnabled && !isEditing) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        }
                    )
                }
                // Gets the display duration, which may be the placeholder. The bar seeks the
                // player itself on release, so onSeek here only reports the position.
                WaveformProgressBar(
                    sourceAmps = sourceAmps,
                    player = mediaPlayer,
                    positionMs = positionMs,
                    durationMs = totalDurationMs,
                    playing = playing,
                    onSeek = { newPositionMs ->
                        onPosition(newPositionMs)
                    },
                    modifier = Modifier.weight(1f),
                    onScrubbingChanged = onWaveformScrubbingChanged
                )

                var showSpeedMenu by remember { mutableStateOf(false) }
                Box(modifier = Modifier.wrapContentSize()) {
                    // Speed shows with one decimal in the device locale, so 1.5 reads "1.5X", or
                    // "1,5X" where a comma is the decimal separator.
                    Text(
                        text = "${String.format(Locale.getDefault(), "%.1f", speed)}X",
                        modifier = with(UiUtil) { Modifier.noRippleClick { showSpeedMenu = true } },
                        color = audioColor3,
                        fontSize = 14.sp
                    )
                    // The index maps back into the same four-value list. The speed is pushed to
                    // the player only while playing; otherwise it is applied on the next start.
                    AppDropdownMenu(
                        expanded = showSpeedMenu,
                        onDismissRequest = { showSpeedMenu = false },
                        items = listOf(2.0f, 1.5f, 1.0f, 0.5f).map { "${it}X" },
                        onItemClick = { index ->
                            val selected = listOf(2.0f, 1.5f, 1.0f, 0.5f)[index]
                            onSpeed(selected)
                            if (mediaPlayer != null && playing) {
                                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(selected)
                            }
                        }
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = DurationFormatter.formatTime(positionMs),
                    color = textBlack30,
                    fontSize = 14.sp
                )
                Text(
                    text = DurationFormatter.formatTime(totalDurationMs),
                    color = textBlack30,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Draws amplitudes as bars with the played share highlighted. Drags move the displayed position
 * continuously and commit a real seek only when the drag ends or is cancelled.
 */
@Composable
fun WaveformProgressBar(
    sourceAmps: FloatArray,
    player: MediaPlayer?,
    positionMs: Int,
    durationMs: Int,
    playing: Boolean,
    onSeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
    customSeek: ((Int) -> Unit)? = null,
    onSeekEnd: ((Int) -> Unit)? = null,
    onScrubbingChanged: ((Boolean) -> Unit)? = null,
    controlsEnabled: Boolean = true
) {
    // A duration of 1 avoids dividing by zero; for example 45,000 of 180,000 ms gives a progress
    // of 0.25.
    val safeDuration = if (durationMs > 0) durationMs else 1
    val waveformProgress = (positionMs.toFloat() / safeDuration)
        .takeUnless { it.isInfinite() || it.isNaN() }
        ?.coerceIn(0f, 1f) ?: 0f

    LaunchedEffect(sourceAmps, positionMs, durationMs, playing) {
        Timber.tag("HistoryAudio").d(
            "wave input->bar positionMs=$positionMs durationMs=$durationMs safeDuration=$safeDuration waveformProgress=$waveformProgress " +
                "playing=$playing " +
                waveformStats("sourceAmps", sourceAmps)
        )
    }

    // The pointerInput block is keyed only on durationMs, so these slots let its long-lived
    // lambdas read the latest player, callbacks and progress.
    val playerSlot by rememberUpdatedState(player)
    val customSeekSlot by rememberUpdatedState(customSeek)
    val onSeekEndSlot by rememberUpdatedState(onSeekEnd)
    val onScrubbingChangedSlot by rememberUpdatedState(onScrubbingChanged)
    val waveformProgressSlot by rememberUpdatedState(waveformProgress)
    val durationMsSlot by rememberUpdatedState(durationMs)

    val barWidth = 2.dp
    val barSpacing = 3.dp
    val minBarHeight = 3.dp
    val verticalPadding = 3.dp
    // Unplayed bars use a flat fill, and played bars are painted over it with a vertical gradient.
    val futureColor = remember { Color(0xFFD9D9D9) }
    val pastBrush = remember {
        Brush.verticalGradient(
            listOf(
                Color(0xFFC8BCFF),
                Color(0xFF9D85FF),
                Color(0xFF8769FF)
            )
        )
    }

    // Starts as true so the first real waveform grows in from zero height.
    var lastWasPlaceholder by remember { mutableStateOf(true) }
    // Multiplies every bar height, from 0 to 1.
    val revealAnimatable = remember { Animatable(1f) }
    val revealAnim = revealAnimatable.value

    // Treats empty, silent or flat placeholder data as "no real waveform yet".
    fun isPlaceholder(amps: FloatArray): Boolean {
        if (amps.isEmpty()) return true
        val maxAmp = amps.maxOrNull() ?: return true
        if (maxAmp < 1e-6f) return true
        // Arrays longer than 60 count as real; an array of exactly 60 counts as placeholder, as
        // does any array whose values all lie within 0.02 of 0.22.
        if (amps.size > 60) return false
        if (amps.all { abs(it - 0.22f) < 0.02f }) return true
        return amps.size == 60
    }

    // A switch from placeholder to real data snaps to 0 and grows over 350 ms. A real-to-real
    // switch animates from the current value, normally 1, so nothing visibly moves.
    LaunchedEffect(sourceAmps) {
        val currentPlaceholder = isPlaceholder(sourceAmps)
        val revealFromZero = lastWasPlaceholder && !currentPlaceholder
        lastWasPlaceholder = currentPlaceholder
        // Snaps to 0 first so the reveal always animates from zero up to full height.
        if (revealFromZero) revealAnimatable.snapTo(0f)
        revealAnimatable.animateTo(1f, tween(durationMillis = 350))
    }

    // Used during a drag to move only the displayed position, never the player; a fraction of 0.4
    // over 180,000 ms reports 72,000.
    fun applyUiProgressFraction(fraction: Float) {
        val f = fraction.takeUnless { it.isInfinite() || it.isNaN() }?.coerceIn(0f, 1f) ?: 0f
        val totalDurationMs = durationMsSlot.takeIf { it > 0 } ?: return
        onSeek((f * totalDurationMs).toInt().coerceIn(0, totalDurationMs))
    }

    // With customSeek, the caller seeks. With a player, the target uses the player's own duration,
    // which can differ from the displayed one: 0.5 of a 90,000 ms file seeks to 45,000. A player
    // with no positive duration gets no seek and no onSeek.
    fun commitSeekFraction(fraction: Float) {
        val f = fraction.takeUnless { it.isInfinite() || it.isNaN() }?.coerceIn(0f, 1f) ?: 0f
        val totalDurationMs = durationMsSlot.takeIf { it > 0 } ?: return
        val targetMs = (totalDurationMs * f).toInt().coerceIn(0, totalDurationMs)
        val seek = customSeekSlot
        if (seek != null) {
            seek(targetMs)
            onSeek(targetMs)
            return
        }
        val mp = playerSlot
        if (mp != null) {
            val duration = mp.duration.takeIf { it > 0 } ?: return
            val playerTargetMs = (f * duration).toInt().coerceIn(0, duration)
            mp.seekTo(playerTargetMs)
            onSeek(playerTargetMs)
        } else {
            onSeek(targetMs)
        }
    }

    // The end position uses the displayed duration, or 1 if none, and is reported even when the
    // commit above returned early; scrubbing is always signalled as finished.
    fun finishScrub(fraction: Float) {
        commitSeekFraction(fraction)
        val totalDurationMs = durationMsSlot.takeIf { it > 0 } ?: 1
        val endMs = (fraction * totalDurationMs).toInt().coerceIn(0, totalDurationMs)
        onSeekEndSlot?.invoke(endMs)
        onScrubbingChangedSlot?.invoke(false)
    }

    Box(
        modifier = modifier
            .height(48.dp)
            .fillMaxWidth()
            .then(
                if (controlsEnabled) {
                    // A change in duration restarts the gesture detector, which resets these
                    // locals.
                    Modifier.pointerInput(durationMs) {
                        var dragAccum = 0f
                        var dragStartFraction = 0f
                        var currentFraction = 0f
                        // Dragging is relative: it starts from the current progress, not the touch
                        // point, so a tap alone does not seek. On a 300 px bar starting at 0.2, a
                        // drag of +60 px gives 0.4.
                        detectHorizontalDragGestures(
                            onDragStart = {
                                onScrubbingChangedSlot?.invoke(true)
                                dragAccum = 0f
                                dragStartFraction = waveformProgressSlot
                                currentFraction = dragStartFraction
                            },
                            onDragEnd = { finishScrub(currentFraction) },
                            onDragCancel = { finishScrub(currentFraction) }
                        ) { change, dragAmount ->
                            dragAccum += dragAmount
                            val widthPx = size.width.coerceAtLeast(1).toFloat()
                            currentFraction = (dragStartFraction + dragAccum / widthPx).coerceIn(0f, 1f)
                            applyUiProgressFraction(currentFraction)
                            change.consume()
                        }
                    }
                } else {
                    Modifier
                }
            )
    ) {
        // Remembers the last logged geometry so the log line is written only when something
        // changes, not on every frame.
        var lastLogKey by remember { mutableStateOf<String?>(null) }
        Canvas(modifier = Modifier.fillMaxSize()) {
            val totalWidth = size.width
            val totalHeight = size.height

            val barWidthPx = barWidth.toPx()
            val gap = barSpacing.toPx()
            val minBarHeightPx = minBarHeight.toPx()
            val verticalPaddingPx = verticalPadding.toPx()

            // Counts how many bar-plus-gap cells fit, with the trailing gap counted free. At 200
            // px with 6 px bars and 9 px gaps, (200 + 9) / 15 = 13.9, so 13 bars.
            val maxSlots = floor((totalWidth + gap) / (barWidthPx + gap)).toInt().coerceAtLeast(1)
            // An empty source becomes 1024 zeros, so every bar renders at its minimum height.
            val base = if (sourceAmps.isEmpty()) FloatArray(1024) { 0f } else sourceAmps
            // Resample the source to one value per bar: interpolate when upsampling, take peaks when downsampling.
            val waveform = when {
                base.isEmpty() -> FloatArray(maxSlots) { 0f }
                base.size == maxSlots -> base
                // Upsampling interpolates linearly between neighbouring samples. Three samples
                // over five bars sample the source at positions 0, 0.5, 1, 1.5 and 2.
                base.size < maxSlots -> when {
                    maxSlots <= 1 -> FloatArray(maxSlots) { base[0].coerceIn(0f, 1f) }
                    base.size <= 1 -> FloatArray(maxSlots) { base[0].coerceIn(0f, 1f) }
                    else -> FloatArray(maxSlots) { i ->
                        val pos = i.toFloat() * (base.size - 1) / (maxSlots - 1)
                        val lo = floor(pos).toInt().coerceIn(0, base.lastIndex)
                        val hi = min(lo + 1, base.lastIndex)
                        val t = (pos - lo).coerceIn(0f, 1f)
                        (base[lo] * (1f - t) + base[hi] * t).coerceIn(0f, 1f)
                    }
                }
                else -> FloatArray(maxSlots) { i ->
                    val n = base.size
                    // Downsampling gives bar i the samples from floor(i*n/m) up to
                    // floor((i+1)*n/m), always at least one, and keeps their peak. With n = 100
                    // and m = 13, bar 0 covers samples 0 to 6.
                    val start = floor(i * n.toDouble() / maxSlots).toInt().coerceIn(0, n - 1)
                    val end = (start + 1).coerceAtLeast(
                        floor((i + 1) * n.toDouble() / maxSlots).toInt().coerceIn(0, n).coerceAtMost(n)
                    )
                    var peak = 0f
                    for (j in start until end) {
                        peak = max(peak, base[j])
                    }
                    peak.coerceIn(0f, 1f)
                }
            }
            val renderBars = waveform.size.coerceAtLeast(1)
            val renderBarsF = renderBars.toFloat()
            val barsWidth = renderBarsF * barWidthPx
            // The spacing shrinks when bars would overflow but never exceeds the nominal gap, and
            // any space left over is split on both sides. For 13 bars of 6 px at 9 px spacing, the
            // content is 186 px, so startX is 7 on a 200 px bar.
            val fitSpacing = if (renderBars > 1) (totalWidth - barsWidth) / (renderBars - 1) else 0f
            val spacing = max(0f, min(gap, fitSpacing))
            val startX = max(0f, (totalWidth - (barsWidth + max(0, renderBars - 1) * spacing)) / 2f)
            // Range above the minimum height, after vertical padding, scaled by 0.7. With a 144 px
            // height, 9 px padding and a 9 px minimum, this gives (126 - 9) * 0.7 = 81.9 px.
            val maxAmpRange = (max(minBarHeightPx, totalHeight - verticalPaddingPx * 2f) - minBarHeightPx) *
                WAVE_BAR_AMPLITUDE_HEIGHT_RATIO
            // A bar counts as played only once the progress has fully reached it; 0.25 of 13 bars
            // marks 3.
            val playedCount = floor(renderBarsF * waveformProgress).toInt().coerceIn(0, renderBars)

            val logKey = "${sourceAmps.size}|$positionMs|$durationMs|$renderBars|$playedCount|" +
                "${"%.1f".format(totalWidth)}|${"%.1f".format(totalHeight)}|" +
                "${"%.4f".format(waveformProgress)}|${"%.4f".format(spacing)}"
            if (lastLogKey != logKey) {
                lastLogKey = logKey
                Timber.tag("HistoryAudio").d(
                    "wave calc->bar canvas=${totalWidth}x$totalHeight maxBars=$maxSlots renderCount=$renderBars " +
                        "playedCount=$playedCount barWidthPx=$barWidthPx spacingPx=$spacing minBarHPx=$minBarHeightPx " +
                        "ampRangePx=$maxAmpRange revealAnim=$revealAnim " + waveformStats("render", waveform)
                )
            }

            // Half the bar width as the corner radius makes each bar a pill.
            val radius = barWidthPx / 2f
            for (i in 0 until renderBars) {
                // Height is amplitude times range plus the minimum, scaled by the reveal and
                // centred vertically; an amplitude of 0.5 gives 0.5 * 81.9 + 9 = 49.95 px.
                val whole = (waveform[i].coerceIn(0f, 1f) * maxAmpRange + minBarHeightPx) * revealAnim
                val barSize = Size(barWidthPx, whole)
                val tl = Offset(startX + i * (barWidthPx + spacing), (totalHeight - whole) / 2f)
                drawRoundRect(
                    color = futureColor,
                    topLeft = tl,
                    size = barSize,
                    cornerRadius = CornerRadius(radius, radius)
                )
                // Played bars are drawn twice, with the gradient covering the grey fill.
                if (i < playedCount) {
                    drawRoundRect(
                        brush = pastBrush,
                        topLeft = tl,
                        size = barSize,
                        cornerRadius = CornerRadius(radius, radius)
                    )
                }
            }
        }
    }
}
