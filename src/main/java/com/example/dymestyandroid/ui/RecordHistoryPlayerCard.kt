/*
 * Renders a playback card for one history recording. It plays the local file when that file exists
 * and is non-empty, and otherwise plays a presigned URL once a HEAD request or a one-byte Range
 * GET has shown the URL can be fetched. Several LaunchedEffects share Compose state. One loads the
 * waveform from the local file with retries and staleness checks, falling back to seeded sine
 * placeholders. Others reconcile the duration from the cloud value, the list hint, the file's
 * metadata and the player. Each detailId gets its own ExoPlayer, which is reset on a new detail id
 * or presign nonce; a snapshotFlow over the latest path and URL then prepares the media, and all
 * states are passed to RecordHistoryPlayerCardContent.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import com.example.dymestyandroid.audio.PeakNormalizePlayback
import com.example.dymestyandroid.audio.TranslationPlaybackWaveforms
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.utils.DurationFormatter
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

private const val HISTORY_AUDIO_TRACE = "HistoryAudio"
/**
 * These four values are passed to DefaultLoadControl in historyExoPlayer in the order min, max,
 * buffer-for-playback and buffer-after-rebuffer, so playback can start after only 150 ms of audio
 * is buffered (100 ms after a rebuffer).
 */
private const val HISTORY_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 100
private const val HISTORY_BUFFER_FOR_PLAYBACK_MS = 150
private const val HISTORY_MAX_BUFFER_MS = 30000
private const val HISTORY_MIN_BUFFER_MS = 5000
/**
 * With a 500 ms delay after each failed attempt, 60 attempts wait about 30 seconds in total for
 * the local file to become loadable.
 */
private const val HISTORY_WAVEFORM_RETRY_COUNT = 60
private const val HISTORY_WAVEFORM_RETRY_DELAY_MS = 500L
private const val HISTORY_WAVEFORM_RETRY_WINDOW_MS = 30000L

/**
 * Built lazily once and shared by every URL probe; the 15 s connect and read timeouts bound each
 * probe, and redirects are followed, including between http and https.
 */
private val probeClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
}

/**
 * True only when the current item has exactly this URI and the player is READY or BUFFERING, so
 * callers can skip setMediaItem and prepare and keep the position; IDLE or ENDED returns false and
 * causes a re-prepare.
 */
internal fun ExoPlayer.isPreparedFor(uri: Uri): Boolean {
    if (mediaItemCount <= 0) return false
    val curUri = currentMediaItem?.localConfiguration?.uri
    if (curUri != uri) return false
    return playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING
}

/**
 * Builds a one-line stats string for trace logs only; null and empty arrays get short markers
 * instead of numbers.
 */
private fun waveformDebugSummary(arr: FloatArray?): String {
    if (arr == null) return "null"
    if (arr.isEmpty()) return "size=0"
    var sum = 0.0
    var sumSq = 0.0
    var max = Float.NEGATIVE_INFINITY
    var min = Float.POSITIVE_INFINITY
    var nonZero = 0
    for (v in arr) {
        if (v < min) min = v
        if (v > max) max = v
        // nonZero counts values above 0.001, the same threshold the waveform loader uses to decide
        // whether a loaded waveform is silent.
        if (v > 0.001f) nonZero++
        val dv = v.toDouble()
        sum += dv
        sumSq += dv * dv
    }
    val n = arr.size.coerceAtLeast(1).toDouble()
    val mean = (sum / n).toFloat()
    // Variance is computed as E[x²] − mean² and clamped at 0, so float rounding cannot make sqrt
    // return NaN.
    val std = sqrt((sumSq / n - mean.toDouble() * mean.toDouble()).coerceAtLeast(0.0)).toFloat()
    return "size=${arr.size} min=$min max=$max mean=$mean std=$std nonZero=$nonZero"
}

/**
 * 云端时长可能为秒或毫秒：有列表毫秒提示时取更接近的解释，否则 1..1000 视为秒。
 */
private fun historyDurationToMs(rawDuration: Int?, listDurationMsHint: Int? = null): Int {
    // An unknown or non-positive duration maps to 0, which every caller treats as "no duration
    // yet".
    if (rawDuration == null) return 0
    if (rawDuration <= 0) return 0
    var ms = rawDuration.toLong()
    // The value is widened to Long first, so 1000 × Int.MAX_VALUE cannot overflow before the clamp
    // below.
    val asSecondsMs = 1000L * ms
    val hint = listDurationMsHint?.takeIf { it > 0 }?.toLong()
    // Example with hint 12500: raw 12 gives a distance of 500 as seconds against 12488 as ms, so
    // the result is 12000; raw 12000 gives 500 as ms against about 12 million as seconds, so it
    // stays 12000.
    if (hint != null) {
        if (abs(asSecondsMs - hint) < abs(ms - hint)) ms = asSecondsMs
    } else if (rawDuration in 1..1000) {
        ms = asSecondsMs
    }
    return ms.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Returns the container's duration metadata in ms, or null for a blank path, missing, non-numeric
 * or non-positive metadata, or any exception thrown by setDataSource.
 */
internal fun readLocalAudioDurationMs(path: String): Int? {
    val p = path.trim()
    if (p.isEmpty()) return null
    return runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(p)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
        } finally {
            // Release is wrapped separately so that a failure here cannot replace the result
            // computed in the try block.
            runCatching { retriever.release() }
        }
    }.getOrNull()
}

/**
 * The scheme is compared in lowercase, so "HTTPS" matches; a null URI or one without a scheme
 * returns false.
 */
internal fun isNetworkUri(uri: Uri?): Boolean {
    val scheme = uri?.scheme?.lowercase(Locale.ROOT) ?: return false
    return scheme == "http" || scheme == "https"
}

/**
 * 历史录音播放卡片：本地 [localFilePath] 优先，本地文件不可用时使用预签名 URL。
 * [historyDurationRaw] 可能为秒或毫秒，由 [historyDurationToMs] 换算。
 */
@Composable
fun RecordHistoryPlayerCard(
    historyDetailId: Long?,
    historyDurationRaw: Int?,
    localFilePath: String?,
    presignedUrl: String?,
    presignNonce: Int,
    onFirstPlayFromPresignedUrl: () -> Unit,
    isEditing: Boolean,
    formatDuration: (Int) -> String = { ms -> DurationFormatter.formatTime(ms) },
    /** 列表侧时长（毫秒），供 [historyDurationToMs] 判断云端时长单位 */
    listDurationMsHint: Int? = null,
) {
    val context = LocalContext.current
    // Null or non-positive ids collapse to 0; this value is the remember key for the player and
    // its peak-normalization state.
    val detailId = historyDetailId?.takeIf { it > 0L } ?: 0L
    // Checked against the file system on every recomposition; runCatching turns exceptions from
    // File access into "not valid".
    val hasValidLocal =
        !localFilePath.isNullOrBlank() &&
            runCatching { File(localFilePath).let { it.isFile && it.length() > 0L } }.getOrDefault(false)

    val presignUrlTrimmed = presignedUrl?.trim()?.takeIf { it.isNotEmpty() }
    // Keyed the same way as the probe effect below, so each new combination of inputs starts from
    // null, meaning pending or unknown; true or false is the probe result.
    val urlRemotePlayable = remember(presignNonce, presignUrlTrimmed, hasValidLocal) {
        mutableStateOf<Boolean?>(null)
    }
    LaunchedEffect(presignNonce, presignUrlTrimmed, hasValidLocal) {
        // A usable local file makes the network probe unnecessary, so the URL is simply marked
        // playable.
        if (hasValidLocal) {
            urlRemotePlayable.value = true
            return@LaunchedEffect
        }
        val u = presignUrlTrimmed
        if (u == null) {
            urlRemotePlayable.value = null
            return@LaunchedEffect
        }
        urlRemotePlayable.value = null
        // A probe that throws counts as not playable; the exception is logged rather than
        // propagated.
        urlRemotePlayable.value = runCatching { probeUrlPlayable(u) }
            .onFailure { Timber.tag(HISTORY_AUDIO_TRACE).w(it, "%s", "probe exception") }
            .getOrDefault(false)
        Timber.tag(HISTORY_AUDIO_TRACE).d("probe done playable=${urlRemotePlayable.value} urlLen=${u.length}")
    }
    // Controls stay disabled while the probe is pending (null) or has failed, unless a local file
    // is ready.
    val audioOk =
        hasValidLocal ||
            (presignUrlTrimmed != null && urlRemotePlayable.value == true)

    // Trace logging only; it relaunches whenever any of the source inputs change.
    LaunchedEffect(
        localFilePath,
        presignedUrl,
        hasValidLocal,
        urlRemotePlayable.value,
        presignNonce,
        historyDetailId,
    ) {
        val localTrimmed = localFilePath?.trim() ?: ""
        val localFile = localTrimmed.takeIf { it.isNotEmpty() }?.let { File(it) }
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "wave inputs detail=$historyDetailId nonce=$presignNonce localReady=$hasValidLocal " +
                "urlPlayable=${urlRemotePlayable.value} localPath.len=${localTrimmed.length} " +
                "local.exists=${localFile?.exists() ?: false} local.bytes=${localFile?.length() ?: -1L} " +
                "local.tail=${localTrimmed.takeLast(56)} presign.len=${presignedUrl?.length ?: 0}",
        )
    }

    // The initial shape is seeded by the path hash, or by the detail id hash when there is no
    // path, so the same recording shows the same placeholder before its real waveform loads.
    val sourceAmps = remember(localFilePath, historyDetailId) {
        mutableStateOf(
            if (!localFilePath.isNullOrBlank()) {
                TranslationPlaybackWaveforms.randomSinePlaceholder(seed = localFilePath.hashCode())
            } else {
                TranslationPlaybackWaveforms.randomSinePlaceholder(seed = (historyDetailId ?: 0L).hashCode())
            },
        )
    }
    // These hold the latest parameter values, so the waveform loop and the snapshotFlow can read
    // them without restarting; stillSameWaveJob compares against them.
    val currentPath = rememberUpdatedState(localFilePath)
    val currentDetailId = rememberUpdatedState(historyDetailId)
    val currentPresignUrl = rememberUpdatedState(presignUrlTrimmed)
    LaunchedEffect(historyDetailId, localFilePath) {
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "wave LaunchedEffect START detail=$historyDetailId " +
                "pathNull=${localFilePath.isNullOrBlank()} tail=${localFilePath?.trim()?.takeLast(56)}",
        )
        val path = localFilePath?.trim()?.takeIf { it.isNotEmpty() }
        if (path == null) {
            Timber.tag(HISTORY_AUDIO_TRACE).d("wave -> sine placeholder (path null/blank)")
            // historyDetailId.hashCode() is 0 for null; XOR with the constant makes this seed
            // differ from the id-hash seed used in the initial remember.
            sourceAmps.value =
                TranslationPlaybackWaveforms.randomSinePlaceholder(seed = historyDetailId.hashCode() xor 0x5f3759df)
            return@LaunchedEffect
        }
        Timber.tag(HISTORY_AUDIO_TRACE).d("wave -> sine placeholder then extract tail=${path.takeLast(56)}")
        sourceAmps.value =
            TranslationPlaybackWaveforms.randomSinePlaceholder(seed = path.hashCode())
        Timber.tag(HISTORY_AUDIO_TRACE).d("wave placeholder stats ${waveformDebugSummary(sourceAmps.value)}")
        // Each attempt checks for staleness, waits until the file exists and has bytes, loads on
        // IO and checks staleness again, then applies the result only if it contains signal; any
        // other outcome delays 500 ms and tries again.
        repeat(HISTORY_WAVEFORM_RETRY_COUNT) { attempt ->
            if (!stillSameWaveJob(path, historyDetailId, currentPath, currentDetailId)) {
                Timber.tag(HISTORY_AUDIO_TRACE).d("waveform job stale, drop attempt=${attempt + 1}")
                return@LaunchedEffect
            }
            val file = java.io.File(path)
            if (file.exists() && file.length() > 0L) {
                val loaded = runCatching {
                    withContext(Dispatchers.IO) { loadWaveform(file) }
                }
                    .onFailure { err ->
                        Timber.tag(HISTORY_AUDIO_TRACE).w(err, "%s", "waveform bars failed attempt=${attempt + 1}")
                    }
                    .getOrNull()
                // Recomputation and parameter changes can happen during the IO suspension, so the
                // job is checked again before it writes sourceAmps.
                if (!stillSameWaveJob(path, historyDetailId, currentPath, currentDetailId)) {
                    Timber.tag(HISTORY_AUDIO_TRACE).d("waveform stale after IO, drop attempt=${attempt + 1}")
                    return@LaunchedEffect
                }
                if (loaded != null && loaded.isNotEmpty()) {
                    val maxAmp = loaded.maxOrNull() ?: 0f
                    val nonZeroCount = loaded.count { it > 0.001f }
                    // A result that is entirely near zero (no value above 0.001, or a max of
                    // 0.0001 or less) is treated as not loaded yet, so the placeholder stays and
                    // the loop retries.
                    if (nonZeroCount == 0 || maxAmp <= 0.0001f) {
                        Timber.tag(HISTORY_AUDIO_TRACE)
                            .w(
                                "wave loaded all-zero, keep placeholder detail=$historyDetailId attempt=${attempt + 1} " +
                                    "fileSize=${file.length()} max=$maxAmp nonZero=$nonZeroCount",
                            )
                    } else {
                        Timber.tag(HISTORY_AUDIO_TRACE)
                            .d(
                                "wave -> applied loaded size=${loaded.size} max=$maxAmp fileSize=${file.length()} " +
                                    "detail=$historyDetailId attempt=${attempt + 1} stats=${waveformDebugSummary(loaded)}",
                            )
                        // A waveform with real signal replaces the placeholder and ends the
                        // retries.
                        sourceAmps.value = loaded
                        return@LaunchedEffect
                    }
                } else {
                    Timber.tag(HISTORY_AUDIO_TRACE)
                        .w(
                            "waveform empty attempt=${attempt + 1} fileSize=${file.length()} " +
                                "path=${path.takeLast(48)}",
                        )
                }
            } else {
                Timber.tag(HISTORY_AUDIO_TRACE)
                    .d(
                        "waveform wait file attempt=${attempt + 1} exists=${file.exists()} " +
                            "bytes=${file.length()} path=${path.takeLast(48)}",
                    )
            }
            delay(HISTORY_WAVEFORM_RETRY_DELAY_MS)
        }
        // After all 60 attempts, a job that is still current gets a placeholder with an XORed
        // seed, so it looks different from the initial path-seeded one.
        if (!stillSameWaveJob(path, historyDetailId, currentPath, currentDetailId)) {
            Timber.tag(HISTORY_AUDIO_TRACE).d("waveform fallback skipped (stale) path=${path.takeLast(48)}")
            return@LaunchedEffect
        }
        Timber.tag(HISTORY_AUDIO_TRACE).w("waveform still fallback after retries path=${path.takeLast(48)}")
        sourceAmps.value =
            TranslationPlaybackWaveforms.randomSinePlaceholder(seed = path.hashCode() xor 0x5f3759df)
        Timber.tag(HISTORY_AUDIO_TRACE).w("wave fallback stats ${waveformDebugSummary(sourceAmps.value)}")
    }
    // Trace logging only; it runs again each time a new waveform array is assigned.
    LaunchedEffect(sourceAmps.value, historyDetailId, localFilePath) {
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "wave render detail=$historyDetailId pathTail=${localFilePath?.takeLast(48)} ${waveformDebugSummary(sourceAmps.value)}",
        )
    }

    // Reset to false whenever the presign inputs or the local path change; it is passed to the
    // content as downloadKickoffDone.
    val downloadWarmupBusy = remember(presignNonce, presignUrlTrimmed, localFilePath) { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val isWaveformScrubbing = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0) }
    val speedNum = remember { mutableStateOf(1f) }
    // Starts from the converted cloud duration; later effects overwrite it with the file's
    // metadata or the player's duration when those become positive.
    val mediaDurationMs =
        remember(historyDetailId, historyDurationRaw, listDurationMsHint) {
            mutableStateOf(historyDurationToMs(historyDurationRaw, listDurationMsHint))
        }
    val displayDurationMs = mediaDurationMs.value.takeIf { it > 0 } ?: 0
    // Example: with a display duration of 0 and a list hint of 8000, the end label uses 8000; with
    // neither, it shows 0.
    val effectiveDurationMs =
        when {
            displayDurationMs > 0 -> displayDurationMs
            (listDurationMsHint ?: 0) > 0 -> listDurationMsHint!!
            else -> 0
        }
    val durationText = formatDuration(effectiveDurationMs)
    LaunchedEffect(
        historyDetailId,
        historyDurationRaw,
        displayDurationMs,
        listDurationMsHint,
        effectiveDurationMs,
        durationText,
    ) {
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "end label detail=$historyDetailId cloud.raw=$historyDurationRaw cloud.ms=${historyDurationToMs(historyDurationRaw, listDurationMsHint)} " +
                "displayDurationMs=$displayDurationMs listHintMs=$listDurationMsHint endLabelDurationMs=$effectiveDurationMs shown=\"$durationText\"",
        )
    }

    // Trace logging only; because progress.value is a key, this relaunches on every poll tick
    // (about every 80 ms) while playing.
    LaunchedEffect(
        historyDetailId,
        localFilePath,
        presignedUrl,
        presignNonce,
        audioOk,
        isEditing,
        progress.value,
        mediaDurationMs.value,
        displayDurationMs,
        isPlaying.value,
        isWaveformScrubbing.value,
        sourceAmps.value,
    ) {
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "wave call snapshot detail=$historyDetailId nonce=$presignNonce controlsEnabled=$audioOk " +
                "isEditing=$isEditing playing=${isPlaying.value} scrubbing=${isWaveformScrubbing.value} " +
                "posMs=${progress.value} durMs=${mediaDurationMs.value} displayDurMs=$displayDurationMs " +
                "localPath.tail=${localFilePath?.takeLast(48)} presign.len=${presignedUrl?.length ?: 0} " +
                "source=${waveformDebugSummary(sourceAmps.value)}",
        )
    }
    LaunchedEffect(
        historyDetailId,
        sourceAmps.value,
        progress.value,
        displayDurationMs,
        isPlaying.value,
        isWaveformScrubbing.value,
    ) {
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "wave pass->WaveformProgressBar sourceAmps=${waveformDebugSummary(sourceAmps.value)} mediaPlayer=null " +
                "positionMs=${progress.value} durationMs=$displayDurationMs playing=${isPlaying.value} " +
                "modifier=weight(1f) customSeekToMs=provided onSeekEnd=provided onScrubbingChanged=provided " +
                "detail=$historyDetailId scrubbing=${isWaveformScrubbing.value}",
        )
    }
    // Only a positive converted value is applied, so losing the raw duration does not erase a
    // duration already learned from the file or the player.
    LaunchedEffect(historyDurationRaw, listDurationMsHint) {
        val ms = historyDurationToMs(historyDurationRaw, listDurationMsHint)
        if (ms > 0) {
            mediaDurationMs.value = ms
        }
    }
    // Falls back to the file's metadata, read on IO, only when no cloud duration converts to a
    // positive value; the raw value and hint are read as they were at launch because they are not
    // keys.
    LaunchedEffect(localFilePath, historyDetailId) {
        val path = localFilePath?.trim()?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        if (!File(path).isFile) return@LaunchedEffect
        if (historyDurationToMs(historyDurationRaw, listDurationMsHint) > 0) return@LaunchedEffect
        val fromFile = withContext(Dispatchers.IO) { readLocalAudioDurationMs(path) } ?: return@LaunchedEffect
        if (fromFile <= 0) return@LaunchedEffect
        mediaDurationMs.value = fromFile
        Timber.tag(HISTORY_AUDIO_TRACE).d(
            "duration from local file detail=$historyDetailId durMs=$fromFile tail=${path.takeLast(56)}",
        )
    }

    // A new detailId builds a new ExoPlayer; the player is attached to PlayerManager when it is
    // created.
    val player = remember(detailId) { historyExoPlayer(context).also { PlayerManager.getInstance(context).attach(it) } }
    val scope = rememberCoroutineScope()
    // peakNormTmpPath is the temp file currently in use, and normForPath is the source path it was
    // made from; resolveLocalPlayUri reuses the pair and onDispose deletes the temp file.
    val peakNormTmpPath = remember(detailId) { mutableStateOf<String?>(null) }
    val normForPath = remember(detailId) { mutableStateOf<String?>(null) }
    DisposableEffect(player) {
        val listener =
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        // A READY state copies the real media duration over the cloud or metadata
                        // estimate.
                        val durMs = player.duration.takeIf { it > 0L }?.toInt() ?: 0
                        if (durMs > 0) mediaDurationMs.value = durMs
                    }
                }

                override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                    isPlaying.value = isPlayingNow
                    // The polling loop stops once playback stops, so the final position is
                    // captured here on pause or at the end.
                    if (!isPlayingNow) {
                        progress.value =
                            player.currentPosition.toInt().coerceAtLeast(0)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Timber.tag(HISTORY_AUDIO_TRACE).w(error, "ExoPlayer error")
                }
            }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            PeakNormalizePlayback.deleteTemp(peakNormTmpPath.value)
            peakNormTmpPath.value = null
            normForPath.value = null
        }
    }
    // On a new recording or nonce, the player and UI state are cleared first, then a collector
    // keeps the media item in sync with the latest path and URL.
    LaunchedEffect(historyDetailId, presignNonce) {
        player.stop()
        player.clearMediaItems()
        isPlaying.value = false
        isWaveformScrubbing.value = false
        progress.value = 0
        // Restores the cloud duration so the previous recording's player duration is not shown.
        mediaDurationMs.value =
            historyDurationToMs(historyDurationRaw, listDurationMsHint).takeIf { it > 0 } ?: 0
        downloadWarmupBusy.value = false
        Timber.tag(HISTORY_AUDIO_TRACE).d("ExoPlayer reset historyDetailId=$historyDetailId presignNonce=$presignNonce")
        val lp = currentPath
        val up = currentPresignUrl
        // The flow reads State objects, so it emits again when the path or URL changes without
        // restarting this effect; distinctUntilChanged prevents re-preparing for an identical
        // triple.
        snapshotFlow {
            val p = lp.value?.trim()?.takeIf { it.isNotEmpty() }
            val hasLocal = p != null && runCatching { File(p).let { it.isFile && it.length() > 0L } }.getOrDefault(false)
            Triple(p, hasLocal, up.value)
        }
            .distinctUntilChanged()
            .collect { (path, hasLocal, url) ->
                when {
                    // A local file takes priority over the URL.
                    path != null && hasLocal -> {
                        // When a peak-normalized temp file is playing, the current item's URI is
                        // that temp file, so this comparison is false and resolveLocalPlayUri is
                        // asked again; its cache then returns the same temp URI.
                        if (!player.isPreparedFor(Uri.fromFile(File(path)))) {
                            val play = resolveLocalPlayUri(normForPath, peakNormTmpPath, context, path)
                            player.setMediaItem(MediaItem.fromUri(play))
                            player.prepare()
                            // The source is prepared without auto-play; playback is started from
                            // the content composable.
                            player.playWhenReady = false
                        }
                    }
                    url != null -> {
                        val remoteUri = Uri.parse(url)
                        if (!player.isPreparedFor(remoteUri)) {
                            player.setMediaItem(MediaItem.fromUri(remoteUri))
                            player.prepare()
                            player.playWhenReady = false
                        }
                    }
                    else -> {
                        // With neither source available, the player is emptied so nothing stale
                        // can play.
                        player.stop()
                        player.clearMediaItems()
                    }
                }
            }
    }
    // Polls every 80 ms only while playing and not scrubbing, so a scrub's position is not
    // overwritten; the loop ends as soon as either key changes.
    LaunchedEffect(isPlaying.value, isWaveformScrubbing.value) {
        while (isPlaying.value && !isWaveformScrubbing.value) {
            progress.value = player.currentPosition.toInt().coerceAtLeast(0)
            val d = player.duration
            // A non-positive or unset player duration leaves the known duration unchanged.
            if (d > 0L && d != C.TIME_UNSET) {
                mediaDurationMs.value = d.toInt().coerceAtLeast(0)
            }
            delay(80)
        }
    }

    AppCard(
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
    ) {
        // Calls invoke on a content holder that receives the MutableStates themselves, so the
        // content can write playback, scrubbing, speed and probe state back into this composable.
        with(
            RecordHistoryPlayerCardContent(
                controlsEnabled = audioOk,
                isEditing = isEditing,
                localReady = hasValidLocal,
                localFilePath = localFilePath,
                exo = player,
                historyScope = scope,
                peakNormSourcePath = normForPath,
                peakNormTempPath = peakNormTmpPath,
                ctx = context,
                remote = presignUrlTrimmed,
                urlPlayable = urlRemotePlayable,
                downloadKickoffDone = downloadWarmupBusy,
                onFirstPlayFromPresignedUrl = onFirstPlayFromPresignedUrl,
                displayDurationMs = displayDurationMs,
                historyDetailId = historyDetailId,
                speed = speedNum,
                playingUi = isPlaying,
                sourceAmps = sourceAmps,
                positionMs = progress,
                isWaveformScrubbing = isWaveformScrubbing,
                formatTimeMs = formatDuration,
                endLabelDisplayText = durationText,
            )
        ) { invoke() }
    }
}

/**
 * CLOSEST_SYNC makes seeks snap to a sync point for speed rather than exact position; passing true
 * to setAudioAttributes lets ExoPlayer handle audio focus itself.
 */
private fun historyExoPlayer(context: Context): ExoPlayer {
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            HISTORY_MIN_BUFFER_MS,
            HISTORY_MAX_BUFFER_MS,
            HISTORY_BUFFER_FOR_PLAYBACK_MS,
            HISTORY_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )
        .build()
    return ExoPlayer.Builder(context)
        .setLoadControl(loadControl)
        .setSeekParameters(SeekParameters.CLOSEST_SYNC)
        .build()
        .apply {
            repeatMode = Player.REPEAT_MODE_OFF
            val attrs =
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()
            setAudioAttributes(attrs, true)
            volume = 1f
        }
}
/**
 * Reuses the temp file when it was made for this same path and is still a non-empty file;
 * otherwise it prepares on IO and replaces the previous temp file.
 */
internal suspend fun resolveLocalPlayUri(
    normForPath: MutableState<String?>,
    peakNormTmpPath: MutableState<String?>,
    context: android.content.Context,
    path: String,
): Uri {
    val cachedTemp =
        normForPath.value == path &&
            !peakNormTmpPath.value.isNullOrBlank() &&
            File(peakNormTmpPath.value!!).let { it.isFile && it.length() > 0L }
    if (cachedTemp) {
        return Uri.fromFile(File(peakNormTmpPath.value!!))
    }
    val prep = withContext(Dispatchers.IO) { PeakNormalizePlayback.prepare(path, context.cacheDir) }
    // The old temp file is deleted even when the new result is not a temp file, so at most one
    // temp file is tracked per card.
    PeakNormalizePlayback.deleteTemp(peakNormTmpPath.value)
    peakNormTmpPath.value = null
    normForPath.value = null
    // Only temp outputs are recorded; a playPath that is not a temp file is never deleted here.
    if (prep.isTempFile) {
        peakNormTmpPath.value = prep.playPath
        normForPath.value = path
    }
    return Uri.fromFile(File(prep.playPath))
}

/**
 * S3 预签名 URL 跳过 HEAD，仅用 Range=0-0 的 GET 探测；其余先 HEAD，失败再用 Range GET。
 */
private suspend fun probeUrlPlayable(url: String): Boolean =
    withContext(Dispatchers.IO) {
        // Both the host and the signature query marker must appear before the HEAD request is
        // skipped.
        if (url.contains("amazonaws.com", ignoreCase = true) && url.contains("X-Amz-", ignoreCase = true)) {
            Timber.tag(HISTORY_AUDIO_TRACE).d("probe skip HEAD (S3 presigned), use Range GET only")
            return@withContext probeRangeGet(url)
        }
        val head = Request.Builder().url(url).head().build()
        val okHead = runCatching {
            probeClient.newCall(head).execute().use { resp ->
                Timber.tag(HISTORY_AUDIO_TRACE).d("probe HEAD code=${resp.code} success=${resp.isSuccessful}")
                resp.isSuccessful
            }
        }.getOrDefault(false)
        // A failed or throwing HEAD request falls through to the Range GET.
        if (okHead) true else probeRangeGet(url)
    }

/**
 * Asks for the first byte only; any 2xx, including 206 for an honoured range, counts as playable,
 * network errors give false, and use closes the response body.
 */
private fun probeRangeGet(url: String): Boolean =
    runCatching {
        val req = Request.Builder()
            .url(url)
            .header("Range", "bytes=0-0")
            .get()
            .build()
        probeClient.newCall(req).execute().use { resp ->
            val ok = resp.isSuccessful || resp.code == 206
            Timber.tag(HISTORY_AUDIO_TRACE).d("probe GET Range code=${resp.code} ok=$ok")
            ok
        }
    }.getOrElse { false }

/** 路径文件名是否包含 h_<detailId>.wav 或 h_<detailId>.audio；detailId 缺失或非正时视为匹配 */
private fun pathMatchesHistoryDetailId(path: String, detailId: Long?): Boolean {
    // Example: detailId 42 matches ".../h_42.wav" or ".../h_42.audio" but not ".../h_43.wav".
    if (detailId == null || detailId <= 0L) return true
    if (!path.contains("h_${detailId}.wav") && !path.contains("h_${detailId}.audio")) return false
    return true
}

/**
 * Decides whether a waveform job started for expectedPath and expectedDetailId may still write its
 * result, given the latest path and id.
 */
private fun stillSameWaveJob(
    expectedPath: String,
    expectedDetailId: Long?,
    currentPath: State<String?>,
    currentDetailId: State<Long?>,
): Boolean {
    // A current path that is blank or different means a newer job owns the waveform.
    val p = currentPath.value?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    if (p != expectedPath) return false
    val d = currentDetailId.value
    if (expectedDetailId == d) return true
    // A job started without an id stays valid once an id arrives, provided the path's file name
    // carries that id, for example path h_42.wav when id 42 arrives.
    if (expectedDetailId == null && d != null && pathMatchesHistoryDetailId(expectedPath, d)) return true
    // An id that has since become null does not cancel a job whose path is unchanged.
    if (expectedDetailId != null && d == null) return true
    return false
}
