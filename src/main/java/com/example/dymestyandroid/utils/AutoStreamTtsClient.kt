/*
 * Streams text to a text-to-speech server over an OkHttp WebSocket and plays the returned audio
 * through AutoTtsPlayer, either as base64 PCM or as OGG Opus decoded to PCM. A turn begins with
 * beginTurn or speakOnDemand. Text from appendText is sent as "append" JSON once a "start" for the
 * desired language has been answered by a matching "ready"; until then it waits in pendingText. A
 * requested "finish" is sent only after ready. Incoming frames go into a bounded channel and are
 * handled one at a time on applyScope, which routes ready, audio, final and error frames. Session
 * flags are guarded by sessionLock, language application and finish sending are serialized by
 * languageMutex, and the generation from ready filters out late frames. PCM the player emits can
 * be captured and committed to AssistantTtsPcmCache when playback goes idle after a final.
 */
package com.example.dymestyandroid.utils

import com.example.dymestyandroid.config.ApiConfig
import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.data.tts.StreamingOggOpusDecoder
import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import timber.log.Timber

/**
 * Auto-stream TTS：OkHttp WebSocket 收流，经 [AutoTtsPlayer] 播放（PCM 直接入队，或 OGG Opus 解码后入队）。
 */
class AutoStreamTtsClient(context: Context? = null) {
  /**
   * Pure classifiers for server error messages and encodings. Each compares exact strings ignoring
   * case, so a message with extra text around a code does not match.
   */
  companion object {
    const val opusFinalValidateFailureStopsPlayback = false
    private const val TAG = "AutoStreamTts"
    private const val RESP_TAG = ""
    private const val CACHE_TAG = "AssistantTtsCache"
    private const val WS_PATH = "/api/text-to-speech/auto-stream-input"
    /**
     * Bounds each await in ensureConnected, both when joining an open already in flight and when
     * starting a new one. It is separate from the OkHttp connect timeout set on the client.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000L
    /**
     * logWsResponse splits bodies longer than this into parts. An 8,000-character frame, for
     * example, is logged as 3 parts.
     */
    private const val LOG_CHUNK = 3500
    /** flush pending 时每次 WS append 的最大字符数。 */
    private const val PENDING_FLUSH_CHUNK_CHARS = 64
    /**
     * Rate used for PCM when ready carries no positive sampleRate.
     */
    private const val DEFAULT_SAMPLE_RATE = 24000
    /**
     * Rate handed to the player whenever ready announces opus; any sampleRate field is not read on
     * that path.
     */
    private const val OPUS_SAMPLE_RATE = 16_000

    /**
     * When this many frames are waiting, enqueueIncomingFrame blocks the socket callback thread
     * until the consumer takes one.
     */
    private const val INCOMING_FRAME_CAPACITY = 64
    /**
     * Backpressure warnings are logged at most once per this many milliseconds.
     */
    private const val BACKPRESSURE_LOG_MIN_INTERVAL_MS = 500L
    /**
     * Counted in base64 characters, not PCM bytes. Because 4800 is a multiple of 4, every slice
     * decodes on its own, and each slice carries 3600 PCM bytes.
     */
    private const val CACHED_PLAY_CHUNK_BYTES = 4800

    /**
     * Any value other than "opus" after trimming and lowercasing, including null, blank or unknown
     * codecs, becomes "pcm", so audio is then treated as raw base64 PCM.
     */
    internal fun normalizeWsEncoding(raw: String?): String =
      when (raw?.trim()?.lowercase(Locale.US)) {
        "opus" -> "opus"
        else -> "pcm"
      }

    /**
     * Only the queue-full code counts as backpressure; onError uses this to choose the source and
     * flush reason for a soft failure.
     */
    internal fun isRecoverableBackpressureError(message: String): Boolean =
      message.equals("audio_output_queue_full", ignoreCase = true)

    /**
     * These two codes mean the server-side session ended while local audio may still be queued.
     * onError routes them to the soft or hard failure path instead of the full reset.
     */
    internal fun isSoftSessionEndError(message: String): Boolean =
      message.equals("tts_ws_closed_before_session_finished", ignoreCase = true) ||
        message.equals("tts_session_finished_timeout", ignoreCase = true)

    /** 可软恢复：不必整轨 hard stop（背压 / WS 收尾类）。 */
    internal fun isSoftRecoverableError(message: String): Boolean =
      isRecoverableBackpressureError(message) || isSoftSessionEndError(message)
    /**
     * Matches the four locale or voice capability codes ignoring case. Nothing in this class calls
     * it; it is exposed as an internal helper.
     */
    internal fun isLocaleCapabilityError(message: String): Boolean =
      message.equals("tts_locale_unsupported", ignoreCase = true) ||
        message.equals("tts_voice_locale_mismatch", ignoreCase = true) ||
        message.equals("tts_preference_unavailable", ignoreCase = true) ||
        message.equals("tts_locale_match_unconfirmed", ignoreCase = true)
  }

  /**
   * seq is the value of incomingFrameSeq at enqueue time. The consumer compares it with the latest
   * seq to measure its backlog.
   */
  private data class QueuedFrame(val seq: Int, val text: String)

  /**
   * Read and write timeouts of zero turn off per-operation timeouts, so a long, quiet stream is
   * not cut. The 20 s ping keeps the socket alive and lets OkHttp detect a dead peer.
   */
  private val client = OkHttpClient.Builder()
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .writeTimeout(0, TimeUnit.MILLISECONDS)
    .connectTimeout(12, TimeUnit.SECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .build()

  /**
   * Holds the application context rather than the caller's context. It is null when no context was
   * given, and then finishPcmCapture discards every capture instead of committing it.
   */
  private val appContext: Context? = context?.applicationContext

  internal val player: AutoTtsPlayer = AutoTtsPlayer(context)

  /**
   * Guards the session flags, pendingText, the Opus decoder fields and the diag counters.
   * WebSocket sends happen while it is held, so appends and finish keep their order.
   */
  private val sessionLock = Any()
  /** 串行化语种应用与重连，避免并发 disconnect+open。 */
  private val languageMutex = Mutex()
  /**
   * SupervisorJob keeps the frame consumer alive if a cache commit or reconnect child fails. The
   * scope is cancelled only in disconnect.
   */
  private val applyScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Frames are queued here instead of being handled on the OkHttp thread, so each frame is parsed
   * and played strictly in arrival order by the single consumer started in init.
   */
  private val incomingFrames = Channel<QueuedFrame>(INCOMING_FRAME_CAPACITY)
  /**
   * Incremented per received frame. Together with consumingFrameSeq it gives the consumer's
   * backlog, for example 35 received and 12 consumed gives a backlog of 23.
   */
  private val incomingFrameSeq = AtomicInteger(0)
  @Volatile
  private var consumingFrameSeq = 0
  /**
   * Elapsed-realtime of the last backpressure warning, updated by compare-and-set so that only one
   * thread logs per interval.
   */
  private val lastBackpressureLogElapsedMs = AtomicLong(0L)
  /**
   * Set by compare-and-set in openSocket so only one socket is being built at a time. It is
   * cleared on open, on token failure, on socket loss and in closeAndDropSocket.
   */
  private val connecting = AtomicBoolean(false)
  /**
   * Bumped by every language request and by abortSession. A queued apply whose seq no longer
   * equals the latest value is skipped, so only the newest request reaches the socket and an abort
   * cancels queued applies.
   */
  private val languageApplySeq = AtomicInteger(0)

  /** onOpen 时 complete；preconnect 与开流可并发等待 */
  private var openDeferred: CompletableDeferred<Unit>? = null

  @Volatile private var webSocket: WebSocket? = null
  @Volatile private var connected = false
  @Volatile private var ready = false
  @Volatile private var started = false
  /** 本轮是否已发出 finish。 */
  @Volatile private var finishSent = false
  /**
   * Set by abortSession. Nearly every entry point returns early while it is true. It is cleared by
   * beginTurn, speakOnDemand, onContentLanguageCode, preconnect and when a new start is sent.
   */
  @Volatile internal var aborted = false
  /** 用户/业务侧要求的目标语种；与 [currentLanguageCode] 不一致时重连并重新 start。 */
  @Volatile private var desiredLanguageCode: String? = null
  /**
   * When true, onReady accepts a ready only if its language equals the desired one and
   * localeMatchConfirmed is true; otherwise the turn is aborted with tts_locale_match_unconfirmed.
   */
  @Volatile private var desiredRequireLocaleMatch = false
  @Volatile private var currentLanguageCode: String? = null
  /**
   * Gate for openSocket and for reconnecting after socket loss. ensureConnected sets it; abort,
   * final, soft drain, auth errors and closeAndDropSocket clear it.
   */
  @Volatile private var desiredOpen = false
  /**
   * turnIdGen hands out ids; turnId holds the current turn's id and is used only in log lines.
   */
  private val turnIdGen = AtomicInteger(0)
  @Volatile private var turnId = 0

  /**
   * Per-turn counters, reset by resetDiagLocked. They feed only log lines and the no-audio hint
   * chosen in onFinal.
   */
  private var diagAppendCalls = 0
  private var diagAppendChars = 0
  private var diagAppendWsSends = 0
  private var diagPendingBuffered = 0
  private var diagAudioPkts = 0
  private var diagAudioBytes = 0L
  private var diagAudioIgnored = 0
  private var diagReadyCount = 0
  private var diagReadyIgnored = 0
  private var diagStartCount = 0
  private var diagTurnStartMs = 0L
  private var diagFirstAudioMs = 0L
  private var diagReadyMs = 0L
  private var diagLastDownType: String? = null
  private var diagJsonFail = 0

  /**
   * Called under sessionLock from beginTurn. It also zeroes both frame sequence counters, so
   * backlog measurement restarts for the new turn.
   */
  private fun resetDiagLocked() {
    diagAppendCalls = 0
    diagAppendChars = 0
    diagAppendWsSends = 0
    diagPendingBuffered = 0
    diagAudioPkts = 0
    diagAudioBytes = 0
    diagAudioIgnored = 0
    diagReadyCount = 0
    diagReadyIgnored = 0
    diagStartCount = 0
    diagTurnStartMs = 0L
    diagFirstAudioMs = 0L
    diagReadyMs = 0L
    diagLastDownType = null
    diagJsonFail = 0
    incomingFrameSeq.set(0)
    consumingFrameSeq = 0
  }

  /**
   * Timings are relative to diagTurnStartMs and are -1 when either timestamp is unset. For
   * example, a turn started at 1000 with ready at 1350 gives readyMs=350.
   */
  private fun snapshotDiag(extra: String = ""): String {
    val now = System.currentTimeMillis()
    val elapsed = if (diagTurnStartMs > 0L) now - diagTurnStartMs else -1L
    val readyMs = if (diagReadyMs > 0L && diagTurnStartMs > 0L) diagReadyMs - diagTurnStartMs else -1L
    val audioMs = if (diagFirstAudioMs > 0L && diagTurnStartMs > 0L) diagFirstAudioMs - diagTurnStartMs else -1L
    val ex = if (extra.isNotEmpty()) " $extra" else ""
    return "turn=$turnId connected=$connected started=$started ready=$ready aborted=$aborted " +
      "desired=$desiredLanguageCode cur=$currentLanguageCode gen=$activeGeneration " +
      "opusFail=$opusDecodeFailed finishReq=$finishRequested finishSent=$finishSent " +
      "appendCalls=$diagAppendCalls appendChars=$diagAppendChars wsAppends=$diagAppendWsSends " +
      "pendingBuffered=$diagPendingBuffered pendingNow=${pendingText.size} " +
      "starts=$diagStartCount readys=$diagReadyCount readyIgn=$diagReadyIgnored" +
      "$diagAudioPkts audioBytes~$diagAudioBytes audioIgn=$diagAudioIgnored " +
      "jsonFail=$diagJsonFail lastDown=$diagLastDownType " +
      "elapsedMs=$elapsed readyMs=$readyMs firstAudioMs=$audioMs player=${player.diagSnapshot()}$ex"
  }

  /**
   * Logs the snapshot at warn or info level. Callers choose warn for aborts and finals where text
   * was appended but no audio packet arrived.
   */
  private fun logSummary(event: String, levelWarn: Boolean = false) {
    val line = "tts_diag SUMMARY event=$event ${snapshotDiag()}"
    if (levelWarn) Timber.tag(TAG).w(line) else Timber.tag(TAG).i(line)
  }

  /**
   * Generation from the most recent accepted ready. Audio, final and error frames carrying a
   * different generation are dropped. When either side is null, no filtering happens.
   */
  @Volatile private var activeGeneration: Long? = null

  /**
   * ready 下发的 codec：`pcm`（base64 直接入 [player]）或 `opus`
   * （OGG Opus → [StreamingOggOpusDecoder] → PCM → [player]）。
   */
  @Volatile private var activeEncoding: String = "pcm"
  /**
   * Created per opus ready and replaced on the next one. opusGeneration records which generation
   * the current decoder serves.
   */
  private var opusDecoder: StreamingOggOpusDecoder? = null
  private var opusGeneration: Long? = null
  /** Opus 解码失败后本轮后续 audio 一律丢弃；会话收尾/清理时重置。 */
  @Volatile private var opusDecodeFailed = false
  /**
   * Throttles stale-frame warnings to the first three and then every 20th. It is reset on each
   * start and each accepted ready.
   */
  private var staleDownLogCount = 0
  /** 已发 finish / 收到 final 后等待本地播放排空；播放空闲时清除。 */
  @Volatile private var turnPlaybackDraining = false

  /**
   * Listeners are read at call time, so replacing one affects only later events. Error messages
   * are the server's message or local failure codes.
   */
  @Volatile private var onTtsError: ((String) -> Unit)? = null
  @Volatile private var onPlaybackStart: (() -> Unit)? = null
  @Volatile private var onPlaybackIdle: (() -> Unit)? = null

  fun setOnTtsError(listener: ((String) -> Unit)?) {
    onTtsError = listener
  }

  fun setOnPlaybackStart(listener: (() -> Unit)?) {
    onPlaybackStart = listener
  }

  fun setOnPlaybackIdle(listener: (() -> Unit)?) {
    onPlaybackIdle = listener
  }

  /**
   * Chunks that arrived before the session could take them, kept in order. flushPendingLocked
   * joins them and resends the text in 64-character pieces. A language switch keeps them; an
   * abort, error or soft failure clears them.
   */
  private val pendingText = ArrayList<String>()

  /**
   * Active capture, or null. The player's pcmCapture hook appends every emitted PCM chunk into it
   * until it is committed or discarded.
   */
  @Volatile
  private var pcmCaptureSession: AssistantTtsPcmCache.CaptureSession? = null

  /**
   * Starts the only consumer of incomingFrames, so dispatch never runs concurrently with itself.
   * The block also wires the player callbacks to this client's listeners and capture.
   */
  init {
    applyScope.launch {
      for (item in incomingFrames) {
        consumingFrameSeq = item.seq
        // Warns when the backlog first reaches 21 and again at each multiple of 50, for example at
        // 21, 50 and 100, instead of on every frame.
        val backlog = incomingFrameSeq.get() - item.seq
        if (backlog > 20 && (backlog <= 21 || backlog % 50 == 0)) {
          Timber.tag(TAG).w(
            "",
            "HYP_MIDSTOP backlog=$backlog frameSeq=${item.seq} enqueuedUpTo=${incomingFrameSeq.get()} turn=$turnId",
          )
        }
        // One bad frame is logged and skipped so the loop keeps consuming. Cancellation is
        // rethrown so that applyScope.cancel in disconnect ends the loop.
        try {
          dispatchFullFrame(item.text)
          runCatching { logWsResponse(item.text) }
            .onFailure { e ->
              Timber.tag(TAG).w("", "tts_diag logWsResponse fail seq=${item.seq} len=${item.text.length}: ${e.message}")
            }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Timber.tag(TAG).e(e, "", "tts_diag frame consumer err seq=${item.seq} turn=$turnId")
        }
      }
    }
    player.onPlaybackStart = {
      onPlaybackStart?.invoke()
    }
    // Playback going idle ends the draining state and commits or discards the capture before the
    // outside listener runs.
    player.onPlaybackIdle = {
      turnPlaybackDraining = false
      maybeCommitPcmCapture()
      onPlaybackIdle?.invoke()
    }
    // The sample rate is set on each chunk, so the session keeps the rate of the latest PCM the
    // player reported.
    player.pcmCapture = { pcm, sampleRate ->
      pcmCaptureSession?.let {
        it.setSampleRate(sampleRate)
        it.appendPcm(pcm)
      }
    }
  }

  /**
   * A blank key is ignored. Any existing capture is discarded first, so only one session records
   * at a time.
   */
  fun startPcmCapture(cacheKey: String) {
    val trimmed = cacheKey.trim()
    if (trimmed.isEmpty()) return
    finishPcmCapture(commit = false)
    pcmCaptureSession = AssistantTtsPcmCache.CaptureSession(trimmed)
    Timber.tag(CACHE_TAG).i("capture start key=$trimmed")
  }

  /** 更换当前采集会话的缓存 key。 */
  fun rebindPcmCaptureKey(newKey: String) {
    val trimmed = newKey.trim()
    if (trimmed.isEmpty()) return
    // No session or an unchanged key is a no-op. Only the key changes; the bytes already captured
    // stay.
    val session = pcmCaptureSession ?: return
    val oldKey = session.key
    if (oldKey == trimmed) return
    session.key = trimmed
    Timber.tag(CACHE_TAG).i("capture rebind $oldKey -> $trimmed bytes=${session.byteCount()}")
  }

  /**
   * The field is cleared before committing, so PCM arriving afterwards cannot land in the session
   * being written. The commit runs on applyScope. Without an application context the session is
   * discarded.
   */
  fun finishPcmCapture(commit: Boolean) {
    val session = pcmCaptureSession ?: return
    pcmCaptureSession = null
    if (!commit) {
      Timber.tag(CACHE_TAG).i("", "discard key=${session.key} bytes=${session.byteCount()} sawFinal=${session.sawFinal}")
      session.discard()
      return
    }
    val ctx = appContext
    if (ctx == null) {
      Timber.tag(CACHE_TAG).w("commit skip no_context key=${session.key}")
      session.discard()
      return
    }
    applyScope.launch {
      // commit empties the session, so its size and rate are read first for the log lines.
      val bytes = session.byteCount()
      val sampleRate = session.sampleRateHz
      val ok = AssistantTtsPcmCache.commit(ctx, session)
      if (ok) {
        Timber.tag(CACHE_TAG).i(
          "commit ok key=${session.key} bytes=$bytes sampleRate=$sampleRate",
        )
      } else {
        Timber.tag(CACHE_TAG).w("commit fail key=${session.key} bytes=$bytes")
      }
    }
  }

  /**
   * Commits only when a final was seen and some PCM was captured. Idle after an error or with no
   * audio discards instead, so partial turns are not cached.
   */
  private fun maybeCommitPcmCapture() {
    val session = pcmCaptureSession ?: return
    if (session.sawFinal && session.byteCount() > 0) {
      finishPcmCapture(commit = true)
    } else {
      finishPcmCapture(commit = false)
    }
  }

  /**
   * Called by onFinal before input ends, so the idle callback that follows finds sawFinal set and
   * commits.
   */
  private fun markPcmCaptureFinal() {
    val session = pcmCaptureSession ?: return
    session.sawFinal = true
    Timber.tag(CACHE_TAG).i("capture final key=${session.key} bytes=${session.byteCount()}")
  }

  /** 磁盘重播：裸 PCM 分块入 [player]；不经 WS/finish。 */
  suspend fun playCachedWav(path: String) {
    // Replays a cached WAV without the socket. The PCM is re-encoded to base64 because the
    // player's feed path takes base64 slices, and activeGeneration is passed through as it stands.
    withContext(Dispatchers.IO) {
      val wav = AssistantTtsPcmCache.readPcm16MonoWav(path)
      if (wav == null || wav.pcm.isEmpty()) {
        Timber.tag(CACHE_TAG).w("play read fail path=$path")
        return@withContext
      }
      val pcm = wav.pcm
      val sampleRate = wav.sampleRate
      Timber.tag(CACHE_TAG).i("play start path=$path pcmBytes=${pcm.size} sampleRate=$sampleRate")
      // Prepares the player for mono PCM at the file's rate before any slice is queued.
      player.onReady(sampleRate, 1, activeGeneration)
      val base64 = Base64.encodeToString(pcm, Base64.NO_WRAP)
      var offset = 0
      var feedCount = 0
      // Checks coroutine cancellation and aborted before each slice, so abort stops feeding
      // partway through. For example, 36,000 PCM bytes become 48,000 base64 characters, which are
      // fed as 10 slices.
      while (offset < base64.length) {
        coroutineContext.ensureActive()
        if (aborted) {
          Timber.tag(CACHE_TAG).i("play abort offset=$offset")
          return@withContext
        }
        val end = minOf(offset + CACHED_PLAY_CHUNK_BYTES, base64.length)
        val segment = base64.substring(offset, end)
        player.enqueueBase64Pcm(segment, activeGeneration)
        offset = end
        feedCount++
      }
      // Same closing order as onFinal: mark the turn finished, flush the prebuffer into playback,
      // then declare input ended.
      player.markTurnFinished()
      player.flushPrebufferAndPlay("cache_stream_tail")
      player.markInputEnded("cache_stream")
      Timber.tag(CACHE_TAG).i(
        "play stream ok path=$path pcmBytes=${pcm.size} playedPackets=${player.playedPacketCount()} feedChunks=$feedCount",
      )
    }
  }

  /** 仅预先建立 WebSocket 连接；失败只记日志。 */
  suspend fun preconnect() {
    // Clears aborted and opens the socket ahead of a turn. Any failure, including a missing token
    // or a timeout, is only logged.
    try {
      aborted = false
      ensureConnected()
      Timber.tag(TAG).i("preconnect ok")
    } catch (e: Throwable) {
      Timber.tag(TAG).w("preconnect failed: ${e.message}")
    }
  }

  /** 新轮开始：清掉旧会话与播放并换代；[reuseConnection]=true 时保留已连接的 Socket。 */
  fun beginTurn(reuseConnection: Boolean = false) {
    // The new id is taken first, but abortSession still logs under the previous turnId. The abort
    // reason starting with begin_turn keeps the player's idle callback from firing for this
    // clearing.
    val newTurn = turnIdGen.incrementAndGet()
    Timber.tag(TAG).i("", "tts_diag beginTurn turn=$newTurn connected=$connected reuse=$reuseConnection")
    abortSession(
      reason = if (reuseConnection) "begin_turn_reuse" else "begin_turn",
      dropSocket = !reuseConnection,
      clearDesiredLanguage = true,
    )
    // Fast start is preferred exactly when the existing socket is reused.
    player.setPreferFastStart(reuseConnection)
    // Installs the new turn, zeroes diagnostics and clears aborted so new text is accepted.
    synchronized(sessionLock) {
      turnId = newTurn
      resetDiagLocked()
      diagTurnStartMs = System.currentTimeMillis()
      aborted = false
    }
  }

  fun setPreferFastStart(enabled: Boolean) {
    player.setPreferFastStart(enabled)
  }

  /**
   * 清空旧流 → start（语种）→ append（全文）→ finish。
   */
  suspend fun speakOnDemand(
    text: String,
    languageCode: String?,
    /** 非空时同时把本次播放的 PCM 采集进缓存。 */
    captureKey: String? = null,
    /** true：仅 `ready` 确认 locale 匹配时放行。 */
    requireLocaleMatch: Boolean = false,
  ) {
    // A blank language makes the call return without speaking. Empty text also returns, but only
    // after the language check.
    val want = normalizeLang(languageCode) ?: run {
      Timber.tag(TAG).w("tts_diag speakOnDemand IGNORE blank_lang")
      return
    }
    if (text.isEmpty()) return
    // Resets the session while keeping the socket, so the new start can go over an existing
    // connection.
    beginTurn(reuseConnection = true)
    aborted = false
    val key = captureKey?.trim().orEmpty()
    if (key.isNotEmpty()) startPcmCapture(key)
    desiredLanguageCode = want
    desiredRequireLocaleMatch = requireLocaleMatch
    // Its seq is compared under the mutex. A later language request or an abort while waiting
    // causes a stale skip, and then no text or finish is sent.
    val seq = languageApplySeq.incrementAndGet()
    Timber.tag(TAG).i("", "tts_diag speakOnDemand lang=$want requireLocale=$requireLocaleMatch len=${text.length} seq=$seq connected=$connected turn=$turnId capture=${captureKey != null}")
    // Connects if needed and sends start. This suspends until start is sent, not until ready
    // arrives.
    languageMutex.withLock {
      if (seq != languageApplySeq.get()) {
        Timber.tag(TAG).i("tts_diag speakOnDemand SKIP stale seq=$seq")
        return
      }
      applyDesiredLanguageLocked()
    }
    // Goes straight to the socket if ready has already come for this language; otherwise the text
    // waits in pendingText until onReady flushes it.
    appendText(text)
    // Taking languageMutex means finish cannot overtake a language apply that holds the mutex. If
    // ready has not arrived, trySendFinishLocked only records the request and onReady sends it
    // later.
    languageMutex.withLock {
      synchronized(sessionLock) {
        if (aborted) return
        finishRequested = true
        trySendFinishLocked()
      }
    }
  }

  /** 设置目标语种，并在后台串行应用到 WS 会话。 */
  fun onContentLanguageCode(code: String?, requireLocaleMatch: Boolean = false) {
    // Returns at once; the apply runs on applyScope under languageMutex. A blank code is ignored
    // and leaves the previous target in place.
    val want = normalizeLang(code) ?: run {
      Timber.tag(TAG).w("tts_diag onLang IGNORE blank='$code' turn=$turnId")
      return
    }
    aborted = false
    val prev = desiredLanguageCode
    desiredLanguageCode = want
    desiredRequireLocaleMatch = requireLocaleMatch
    val seq = languageApplySeq.incrementAndGet()
    Timber.tag(TAG).i(
      "",
      "tts_diag onLang code=$want requireLocale=$requireLocaleMatch prevDesired=$prev seq=$seq turn=$turnId " +
        "started=$started ready=$ready cur=$currentLanguageCode connected=$connected",
    )
    // Only the apply whose seq is still the latest runs, so a burst of changes such as en, fr, de
    // ends with only de applied.
    applyScope.launch {
      languageMutex.withLock {
        if (seq != languageApplySeq.get()) {
          Timber.tag(TAG).i("tts_diag applyLang SKIP stale seq=$seq latest=${languageApplySeq.get()}")
          return@withLock
        }
        applyDesiredLanguageLocked()
      }
    }
  }

  /** 流式追加文本；会话未就绪或语种不符时先暂存到 pending。 */
  fun appendText(chunk: String) {
    // aborted is checked again under the lock because an abort can happen between the first check
    // and taking the lock.
    if (chunk.isEmpty()) {
      Timber.tag(TAG).d("tts_diag append skip empty turn=$turnId")
      return
    }
    if (aborted) {
      Timber.tag(TAG).d("tts_diag append DROP aborted len=${chunk.length} turn=$turnId")
      return
    }
    synchronized(sessionLock) {
      if (aborted) return
      diagAppendCalls++
      diagAppendChars += chunk.length
      player.noteAppendedChars(chunk.length)
      // Direct send needs a sent start, a received ready and a current language equal to the
      // desired one. Otherwise the chunk waits so that it is never spoken in the wrong language.
      if (started && ready && languageMatchesDesiredLocked()) {
        val sent = sendAppendLocked(chunk)
        diagAppendWsSends++
        Timber.tag(TAG).i(
          "",
          "tts_diag append\u2192WS ok=$sent len=${chunk.length} wsAppends=$diagAppendWsSends chars=$diagAppendChars turn=$turnId preview=${chunk.take(24)}",
        )
        return
      }
      // Buffered chunks are sent in order ahead of any later text, because every direct send
      // requires ready and onReady flushes the buffer under the same lock.
      pendingText.add(chunk)
      diagPendingBuffered++
      val reason =
        when {
          !started -> "not_started"
          !ready -> "not_ready"
          else -> "lang_mismatch cur=$currentLanguageCode desired=$desiredLanguageCode"
        }
      Timber.tag(TAG).i(
        "",
        "tts_diag append\u2192PENDING len=${chunk.length} reason=$reason pendingChunks=${pendingText.size} appendChars=$diagAppendChars turn=$turnId preview=${chunk.take(24)}",
      )
    }
  }

  /**
   * The finish is queued on applyScope behind languageMutex, so a language apply that holds the
   * mutex sends its start before this runs.
   */
  fun finishTurn() {
    if (aborted) {
      Timber.tag(TAG).d("tts_diag finishTurn DROP aborted turn=$turnId")
      return
    }
    Timber.tag(TAG).i(
      "",
      "tts_diag finishTurn REQUEST turn=$turnId started=$started ready=$ready pending=${pendingText.size} appendChars=$diagAppendChars${diagAudioPkts} finishSent=$finishSent",
    )
    applyScope.launch {
      languageMutex.withLock {
        synchronized(sessionLock) {
          if (aborted) return@launch
          finishRequested = true
          trySendFinishLocked()
        }
      }
    }
  }

  /** 以默认参数调用 [abort]。 */
  fun abortCurrentSpeak(reason: String = "abort") =
    abort(reason)

  /** 丢弃播放与待发文本并断开 Socket。 */
  fun abort(
    reason: String = "abort",
    clearDesiredLanguage: Boolean = true,
  ) {
    // Also drops the socket. clearDesiredLanguage=false keeps the target language for a later
    // apply.
    Timber.tag(TAG).i("tts_diag abort reason=$reason turn=$turnId")
    abortSession(
      reason = reason,
      dropSocket = true,
      clearDesiredLanguage = clearDesiredLanguage,
    )
  }

  /**
   * Ends the client for good: the frame channel is closed and applyScope is cancelled, so no
   * further frames, reconnects or cache commits run afterwards.
   */
  fun disconnect() {
    abortSession(reason = "disconnect", dropSocket = true, clearDesiredLanguage = true)
    player.release()
    incomingFrames.close()
    applyScope.cancel()
    Timber.tag(TAG).i("tts_diag disconnect")
  }

  /**
   * Bumps languageApplySeq first so queued applies see a stale seq. aborted is set before taking
   * the lock so concurrent paths bail early. The player's busy state and play time are read before
   * clearing, for the log.
   */
  private fun abortSession(
    reason: String,
    dropSocket: Boolean,
    clearDesiredLanguage: Boolean,
  ) {
    languageApplySeq.incrementAndGet()
    val playbackWasBusy = player.isBusy()
    val playElapsedBeforeAbort = player.playElapsedMs()
    aborted = true
    desiredOpen = false
    finishPcmCapture(commit = false)
    synchronized(sessionLock) {
      Timber.tag(TAG).w(
        "",
        "HYP_MIDSTOP abort reason=$reason playingBusy=$playbackWasBusy playMs=$playElapsedBeforeAbort " +
          "opusFail=$opusDecodeFailed started=$started ready=$ready " +
          "gen=$activeGeneration${diagAudioPkts} turn=$turnId",
      )
      logSummary(
        "abort:$reason",
        levelWarn = diagAppendChars > 0 && diagAudioPkts == 0,
      )
      // Returns every session flag to the pre-start state, so the next apply sends a fresh start.
      started = false
      ready = false
      finishSent = false
      finishRequested = false
      activeGeneration = null
      currentLanguageCode = null
      if (clearDesiredLanguage) {
        desiredLanguageCode = null
        desiredRequireLocaleMatch = false
      }
      pendingText.clear()
      staleDownLogCount = 0
      opusDecodeFailed = false
      turnPlaybackDraining = false
      discardOpusDecoderLocked()
      // begin_turn 类清场不通知播放回调。
      val allowPlaybackIdle = !reason.startsWith("begin_turn")
      player.stopAndClear("abort:$reason", allowPlaybackIdle)
    }
    // The socket is closed after the lock is released.
    if (dropSocket) {
      closeAndDropSocket(reason)
    }
  }

  /**
   * Fails any pending open so waiters in ensureConnected throw instead of timing out. webSocket is
   * nulled before closing, so this socket's later onClosed or onFailure reaches the AFTER_DROP
   * branch of onSocketGone and causes no reconnect.
   */
  private fun closeAndDropSocket(reason: String) {
    desiredOpen = false
    connecting.set(false)
    openDeferred?.completeExceptionally(IllegalStateException("close_and_drop:$reason"))
    openDeferred = null
    val ws = webSocket
    webSocket = null
    connected = false
    if (ws != null) {
      // A close message is sent before the normal 1000 close; failures of either are ignored.
      runCatching { ws.send(JSONObject().put("type", "close").toString()) }
      runCatching { ws.close(1000, "abort_drop") }
    }
    Timber.tag(TAG).i("tts_diag abort close+disconnect reason=$reason turn=$turnId")
  }

  /**
   * Marks that finish should go out as soon as started and ready both hold. It is set by
   * speakOnDemand and finishTurn and cleared by every reset.
   */
  @Volatile private var finishRequested = false

  /**
   * Also resets activeEncoding to pcm, so any frame without a fresh ready is not handed to a stale
   * decoder.
   */
  private fun discardOpusDecoderLocked() {
    opusDecoder?.close()
    opusDecoder = null
    opusGeneration = null
    activeEncoding = "pcm"
  }

  /**
   * 将 WS 会话对齐到 [desiredLanguageCode]：同语且已就绪时只补发 pending/finish；
   * 换语时先停播放并断开，再连接并发送 start。
   */
  private suspend fun applyDesiredLanguageLocked() {
    // Caller must hold languageMutex. targetRaw is the target at entry and is compared at the end
    // to catch a change made while this call was suspended.
    val targetRaw = desiredLanguageCode ?: run {
      Timber.tag(TAG).w("tts_diag applyLang ABORT desired=null turn=$turnId")
      return
    }
    // Recorded under the lock; the socket is closed only after the lock is released.
    var dropForSwitch = false
    synchronized(sessionLock) {
      val target = desiredLanguageCode
      if (target == null) {
        Timber.tag(TAG).w("tts_diag applyLang ABORT desired cleared turn=$turnId")
        return
      }
      if (started && languagesEqual(currentLanguageCode, target) && opusDecodeFailed) {
        // 本轮 Opus 已解码失败：不再重发 start。
        Timber.tag(TAG).i(
          "",
          "tts_diag applyLang NOOP opus_decode_failed draining lang=$target willRestartStart=false turn=$turnId",
        )
        return
      }
      // The session is already right, so only buffered text and a requested finish are sent.
      if (started && ready && languagesEqual(currentLanguageCode, target)) {
        Timber.tag(TAG).i(
          "tts_diag applyLang NOOP same+ready lang=$target pending=${pendingText.size}",
        )
        flushPendingLocked()
        trySendFinishLocked()
        return
      }
      // Start already went out for this language, so a second start is not sent while its ready is
      // awaited.
      if (started && languagesEqual(currentLanguageCode, target) && !ready) {
        Timber.tag(TAG).i(
          "tts_diag applyLang WAIT_READY lang=$target turn=$turnId",
        )
        return
      }
      // Another language is active. Playback is stopped and the socket dropped, but pendingText is
      // kept so that text is spoken in the new language.
      if (started) {
        val cur = currentLanguageCode
        Timber.tag(TAG).i(
          "",
          "tts_diag applyLang SWITCH close+disconnect cur=$cur$target keepPending=${pendingText.size} turn=$turnId",
        )
        discardOpusDecoderLocked()
        opusDecodeFailed = false
        player.stopAndClear("lang_switch")
        started = false
        ready = false
        finishSent = false
        activeGeneration = null
        currentLanguageCode = null
        dropForSwitch = true
      }
    }
    if (dropForSwitch) {
      closeAndDropSocket("lang_switch")
    }
    // If connecting fails, no start is sent and pending text stays buffered; a later apply or
    // reconnect can retry.
    try {
      ensureConnected()
    } catch (e: Exception) {
      Timber.tag(TAG).w("tts_diag applyLang CONNECT_FAIL turn=$turnId err=${e.message}")
      return
    }
    // Re-checked after the suspension, because another path may have sent start or cleared the
    // target meanwhile.
    synchronized(sessionLock) {
      val target = desiredLanguageCode ?: return
      if (started && languagesEqual(currentLanguageCode, target)) {
        if (ready) {
          flushPendingLocked()
          trySendFinishLocked()
        }
        return
      }
      // OPUS is always requested. The encoding announced in ready decides whether audio is decoded
      // or treated as PCM.
      aborted = false
      started = true
      ready = false
      finishSent = false
      currentLanguageCode = target
      staleDownLogCount = 0
      opusDecodeFailed = false
      discardOpusDecoderLocked()
      val require = desiredRequireLocaleMatch
      val startMsg =
        JSONObject()
          .put("type", "start")
          .put("languageCode", target)
          .put("voiceName", JSONObject.NULL)
          .put("audioFormat", "OPUS")
      if (require) startMsg.put("requireLocaleMatch", true)
      val sent = sendRawLocked(startMsg)
      diagStartCount++
      Timber.tag(TAG).i(
        "",
        "tts_diag start SENT ok=$sent lang=$target requireLocale=$require audioFormat=OPUS finishReq=$finishRequested pending=${pendingText.size} starts=$diagStartCount turn=$turnId",
      )
    }
    // desiredLanguageCode can change during connecting. For example, with targetRaw "en" and the
    // target set to "fr" in the meantime, the recursive call, still under the same mutex hold,
    // switches the session to fr.
    val after = desiredLanguageCode
    if (after != null && !languagesEqual(after, targetRaw)) {
      Timber.tag(TAG).i("tts_diag applyLang RECURSE latestWas=$targetRaw now=$after")
      applyDesiredLanguageLocked()
    }
  }

  /**
   * False when no target is set, so text is held until a language has been chosen.
   */
  private fun languageMatchesDesiredLocked(): Boolean {
    val d = desiredLanguageCode ?: return false
    return languagesEqual(currentLanguageCode, d)
  }

  /**
   * Sends nothing unless the session is ready in the desired language. Pending text is joined and
   * cut into 64-character pieces; for example 150 characters go out as 64, 64 and 22.
   */
  private fun flushPendingLocked() {
    if (pendingText.isEmpty()) return
    if (!started || !ready || !languageMatchesDesiredLocked()) {
      Timber.tag(TAG).w(
        "",
        "tts_diag flushPending BLOCKED chunks=${pendingText.size} started=$started ready=$ready cur=$currentLanguageCode desired=$desiredLanguageCode",
      )
      return
    }
    val chunks = pendingText.toList()
    pendingText.clear()
    val joined = chunks.joinToString("")
    if (joined.isEmpty()) return
    var sent = 0
    var sentChars = 0
    // 合并后按 PENDING_FLUSH_CHUNK_CHARS 分片逐次 append。
    var offset = 0
    while (offset < joined.length) {
      val end = minOf(offset + PENDING_FLUSH_CHUNK_CHARS, joined.length)
      val piece = joined.substring(offset, end)
      sendAppendLocked(piece)
      diagAppendWsSends++
      sentChars += piece.length
      sent++
      offset = end
    }
    Timber.tag(TAG).i(
      "",
      "tts_diag flushPending OK srcChunks=${chunks.size} pieces=$sent chars=$sentChars chunk=$PENDING_FLUSH_CHUNK_CHARS wsAppends=$diagAppendWsSends turn=$turnId",
    )
  }

  /**
   * Sent at most once per session. Pending text is flushed first so all text precedes finish.
   * Marking the player's turn finished and setting draining tells later code to let queued audio
   * play out.
   */
  private fun trySendFinishLocked() {
    if (!finishRequested) return
    if (finishSent) {
      Timber.tag(TAG).d("tts_diag finish already sent turn=$turnId")
      return
    }
    if (!started || !ready) {
      Timber.tag(TAG).w(
        "",
        "tts_diag finish DEFERRED started=$started ready=$ready desired=$desiredLanguageCode pending=${pendingText.size} appendChars=$diagAppendChars turn=$turnId — 若之后无 ready 则本轮无声",
      )
      return
    }
    flushPendingLocked()
    finishSent = true
    turnPlaybackDraining = true
    player.markTurnFinished()
    val ok = sendRawLocked(JSONObject().put("type", "finish"))
    Timber.tag(TAG).i(
      "",
      "tts_diag finish SENT ok=$ok lang=$currentLanguageCode wsAppends=$diagAppendWsSends appendChars=$diagAppendChars turn=$turnId",
    )
  }

  private fun sendAppendLocked(text: String): Boolean {
    if (text.isEmpty()) return false
    return sendRawLocked(JSONObject().put("type", "append").put("text", text))
  }

  /**
   * Returns false without sending when there is no connected socket. OkHttp's send returns false
   * when it cannot queue the message.
   */
  private fun sendRawLocked(payload: JSONObject): Boolean {
    val ws = webSocket
    if (ws == null || !connected) {
      Timber.tag(TAG).w("send fail: not connected type=${payload.optString("type")}")
      return false
    }
    val out = payload.toString()
    val ok = ws.send(out)
    if (!ok) Timber.tag(TAG).w("send fail type=${payload.optString("type")}")
    return ok
  }

  /**
   * Returns at once when already connected. Otherwise it joins an open in flight, or creates a new
   * deferred, opens a socket and waits up to 12 s. A timeout becomes ws_connect_timeout, and an
   * exceptional completion such as token_required is thrown to the caller.
   */
  private suspend fun ensureConnected() {
    if (connected && webSocket != null) return
    desiredOpen = true
    val pending = openDeferred
    if (pending != null && !pending.isCompleted) {
      // 已有连接在建立中：先等它。
      withTimeout(CONNECT_TIMEOUT_MS) { pending.await() }
      // The shared attempt finished without a connected socket, so the code falls through to a
      // fresh attempt.
      if (connected) return
    }
    val deferred = CompletableDeferred<Unit>()
    openDeferred = deferred
    openSocket()
    try {
      withTimeout(CONNECT_TIMEOUT_MS) { deferred.await() }
    } catch (_: TimeoutCancellationException) {
      throw IllegalStateException("ws_connect_timeout")
    }
    if (!connected) throw IllegalStateException("ws_not_connected")
  }

  /**
   * Does nothing unless an open is wanted and no other open is in progress. Any previous socket is
   * cancelled, and a blank token fails the pending open instead of connecting.
   */
  private fun openSocket() {
    if (!desiredOpen) return
    if (!connecting.compareAndSet(false, true)) return
    runCatching { webSocket?.cancel() }
    webSocket = null
    connected = false
    val token = TokenManager.getToken().orEmpty()
    if (token.isBlank()) {
      connecting.set(false)
      openDeferred?.completeExceptionally(IllegalStateException("token_required"))
      openDeferred = null
      Timber.tag(TAG).w("openSocket abort: empty token")
      return
    }
    val wsBase = normalizeWsHandshakeBase("")
    // The token goes in the query string, URL-encoded.
    val url = "$wsBase$WS_PATH?token=${URLEncoder.encode(token, "UTF-8")}"
    val origin = originForWebSocketHandshake(wsBase)
    Timber.tag(TAG).i("connecting… turn=$turnId")
    val req = Request.Builder()
      .url(url)
      .header("Origin", origin)
      .build()
    // The listener receives its own socket, so onSocketGone can tell this socket's events apart
    // from those of a newer one.
    webSocket = client.newWebSocket(
      req,
      object : WebSocketListener() {
        // Marks the socket connected before completing the deferred, so waiters see connected=true
        // when they resume.
        override fun onOpen(webSocket: WebSocket, response: Response) {
          connecting.set(false)
          connected = true
          Timber.tag(TAG).i("connected http=${response.code} turn=$turnId")
          Timber.tag(TAG).i("onOpen code=${response.code}")
          Timber.tag(RESP_TAG).i("event=onOpen http=${response.code} message=${response.message}")
          openDeferred?.complete(Unit)
          openDeferred = null
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          enqueueIncomingFrame(text)
        }

        // Binary frames are decoded as UTF-8 and handled like text JSON; empty ones are only
        // logged.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
          if (bytes.size > 0) enqueueIncomingFrame(bytes.utf8())
          else Timber.tag(RESP_TAG).i("event=onMessage bytes empty")
        }

        // Answers the peer's close with the same code so the close handshake completes and
        // onClosed follows.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          Timber.tag(RESP_TAG).i("event=onClosing code=$code reason=$reason")
          webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          Timber.tag(TAG).i("onClosed code=$code reason=$reason")
          Timber.tag(RESP_TAG).i("event=onClosed code=$code reason=$reason")
          // A blank reason is replaced by closed_ plus the code, so onSocketGone always gets a
          // non-empty reason.
          onSocketGone(webSocket, reason.ifBlank { "closed_$code" })
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          Timber.tag(TAG).w("onFailure msg=${t.message} http=${response?.code}")
          Timber.tag(RESP_TAG).w("", "event=onFailure message=${t.message} http=${response?.code}")
          onSocketGone(webSocket, t.message ?: "failure")
        }
      },
    )
  }

  private fun logWsResponse(raw: String) {
    // 超过 LOG_CHUNK 的回包分段记录。
    if (raw.length <= LOG_CHUNK) {
      Timber.tag(RESP_TAG).i("down len=${raw.length} body=$raw")
      return
    }
    // Ceiling division; for example, 7,001 characters give (7001 + 3499) / 3500 = 3 parts.
    val total = (raw.length + LOG_CHUNK - 1) / LOG_CHUNK
    var offset = 0
    var part = 1
    while (offset < raw.length) {
      val end = minOf(offset + LOG_CHUNK, raw.length)
      Timber.tag(RESP_TAG).i("down len=${raw.length} part=$part/$total body=${raw.substring(offset, end)}")
      offset = end
      part++
    }
  }

  /**
   * Runs on the OkHttp reader thread. When the channel is full, runBlocking suspends that thread
   * until the consumer frees a slot. While it waits, no further frames are read, so backpressure
   * reaches the server through the connection.
   */
  private fun enqueueIncomingFrame(text: String) {
    val seq = incomingFrameSeq.incrementAndGet()
    val item = QueuedFrame(seq = seq, text = text)
    val sent = incomingFrames.trySend(item)
    if (sent.isSuccess) return
    // After disconnect closes the channel, frames are dropped with a log line.
    if (sent.isClosed) {
      Timber.tag(TAG).w("", "tts_diag frame DROP enqueueFail seq=$seq len=${text.length} closed=true turn=$turnId")
      return
    }
    // 队列已满：阻塞等待消费者腾出空间。
    val blockStart = SystemClock.elapsedRealtime()
    try {
      runBlocking {
        incomingFrames.send(item)
      }
    } catch (e: ClosedSendChannelException) {
      Timber.tag(TAG).w("", "tts_diag frame DROP enqueueFail seq=$seq len=${text.length} closed=true turn=$turnId")
      return
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Timber.tag(TAG).w("", "tts_diag frame DROP enqueueFail seq=$seq len=${text.length} err=${e.message} turn=$turnId")
      return
    }
    val waitMs = SystemClock.elapsedRealtime() - blockStart
    val nowElapsed = SystemClock.elapsedRealtime()
    val prevLogElapsed = lastBackpressureLogElapsedMs.get()
    // At most one thread wins the compare-and-set per 500 ms window, so bursts of blocking produce
    // a single warning.
    if (waitMs > 0L && (nowElapsed - prevLogElapsed) >= BACKPRESSURE_LOG_MIN_INTERVAL_MS) {
      if (lastBackpressureLogElapsedMs.compareAndSet(prevLogElapsed, nowElapsed)) {
        Timber.tag(TAG).w(
          "",
          "HYP_MIDSTOP backpressure waitMs=$waitMs capacity=$INCOMING_FRAME_CAPACITY frameSeq=$seq turn=$turnId",
        )
      }
    }
  }

  /**
   * Unparseable frames are counted and dropped, and the turn continues. aborted is checked before
   * and after parsing so an abort during parsing stops dispatch.
   */
  private suspend fun dispatchFullFrame(text: String) {
    if (aborted) {
      Timber.tag(TAG).d("", "tts_diag dispatch DROP aborted seq=$consumingFrameSeq len=${text.length} turn=$turnId")
      return
    }
    val obj =
      try {
        JSONObject(text)
      } catch (e: Exception) {
        diagJsonFail++
        val textLen = text.length
        val head = text.take(80)
        val tail = text.takeLast(40)
        Timber.tag(TAG).e(
          e,
          "",
          "tts_diag json fail count=$diagJsonFail frameSeq=$consumingFrameSeq frameLen=$textLen head=$head tail=$tail " +
            "turn=$turnId — 若只有 AutoTtsWs part=* 而无本行，说明未走整帧；若有本行说明完整帧仍坏",
        )
        return
      }
    if (aborted) {
      return
    }
    val type = obj.optString("type")
    diagLastDownType = type
    Timber.tag(TAG).i(
      "",
      "tts_diag dispatch_ok type='$type' frameSeq=$consumingFrameSeq frameLen=${text.length} " +
        "hasAudio=${obj.has("audio")} gen=${obj.optLong("generation", -1)} turn=$turnId",
    )
    // Unknown or missing types are logged and otherwise ignored.
    when (type) {
      "ready" -> onReady(obj)
      "audio" -> onAudio(obj)
      "error" -> onError(obj)
      "final" -> onFinal(obj)
      else ->
        Timber.tag(TAG).e(
          "",
          "tts_diag json ok but unknown/empty type='$type' frameLen=${text.length} keys=${obj.keys().asSequence().toList()} hasAudio=${obj.has("audio")} turn=$turnId",
        )
    }
  }

  /**
   * Fields are parsed before the lock. A missing generation, or a negative one, becomes null.
   * localeMatchConfirmed is null when it is absent or JSON null, so the strict check can tell "not
   * confirmed" from false.
   */
  private fun onReady(obj: JSONObject) {
    if (aborted) return
    val ready = obj.optString("languageCode").takeIf { it.isNotBlank() }
    val generation = obj.optLong("generation", -1).takeIf { it >= 0 }
    val localeMatchConfirmed =
      if (obj.has("localeMatchConfirmed") && !obj.isNull("localeMatchConfirmed")) {
        obj.optBoolean("localeMatchConfirmed", false)
      } else {
        null
      }
    if (generation == null) {
      Timber.tag(TAG).w(
        "tts_diag ready WARN_NO_GENERATION lang=$ready turn=$turnId — 仍接受本帧",
      )
    }
    var rate = DEFAULT_SAMPLE_RATE
    var channels = 1
    var opusStreamStartFailed = false
    synchronized(sessionLock) {
      if (aborted) return
      val desiredLang = desiredLanguageCode
      // A ready for a language other than the current target belongs to an earlier start and is
      // ignored.
      if (desiredLang != null && ready != null && !languagesEqual(ready, desiredLang)) {
        diagReadyIgnored++
        Timber.tag(TAG).w(
          "",
          "tts_diag ready IGNORED_STALE lang=$ready desired=$desiredLang gen=$generation turn=$turnId",
        )
        return
      }
      // Without a started session there is nothing to bind a ready to.
      if (!started) {
        diagReadyIgnored++
        Timber.tag(TAG).w(
          "",
          "tts_diag ready IGNORED_NOT_STARTED lang=$ready gen=$generation turn=$turnId (通常是上一轮 final 误清会话后晚到的 ready)",
        )
        return
      }
      // In strict mode any missing field or an unconfirmed match fails the turn. Only a flag is
      // set here; the abort and error callback run after the lock is released.
      if (desiredRequireLocaleMatch) {
        if (desiredLang == null ||
          ready == null ||
          !languagesEqual(ready, desiredLang) ||
          localeMatchConfirmed != true
        ) {
          Timber.tag(TAG).w(
            "",
            "tts_diag ready LOCALE_STRICT_FAIL lang=$ready desired=$desiredLang localeMatchConfirmed=$localeMatchConfirmed turn=$turnId",
          )
          opusStreamStartFailed = true
          return@synchronized
        }
      }
      this.ready = true
      diagReadyCount++
      diagReadyMs = System.currentTimeMillis()
      staleDownLogCount = 0
      opusDecodeFailed = false
      // The server's language replaces the current one, so later comparisons use what the server
      // confirmed.
      if (ready != null) currentLanguageCode = normalizeLang(ready) ?: currentLanguageCode
      activeGeneration = generation
      val nextEncoding = normalizeWsEncoding(obj.optString("encoding"))
      // Each ready replaces the decoder, so Opus state never carries over between generations.
      discardOpusDecoderLocked()
      activeEncoding = nextEncoding
      if (nextEncoding == "opus") {
        opusGeneration = generation
        // The callback compares its captured generation with the live opusGeneration. Once a newer
        // ready installs another generation, output still coming from this decoder is dropped.
        opusDecoder =
          StreamingOggOpusDecoder { pcm ->
            if (aborted) return@StreamingOggOpusDecoder
            // 仅把当前 generation 的解码结果送入播放。
            if (generation == null || opusGeneration == null || generation == opusGeneration) {
              player.enqueuePcm(pcm, generation)
            }
          }
        rate = OPUS_SAMPLE_RATE
      } else {
        rate = obj.optInt("sampleRate", DEFAULT_SAMPLE_RATE).takeIf { it > 0 }
          ?: DEFAULT_SAMPLE_RATE
      }
      // Channels default to 1, and values below 1 are raised to 1.
      channels = obj.optInt("channels", 1).coerceAtLeast(1)
      Timber.tag(TAG).i(
        "",
        "tts_diag ready OK provider=${obj.optString("provider")} voice=${obj.optString("voiceName")} " +
          "lang=$currentLanguageCode encoding=$nextEncoding container=${obj.optString("container")} " +
          "localeMatchConfirmed=$localeMatchConfirmed " +
          "rate=$rate gen=$generation pending=${pendingText.size} finishReq=$finishRequested turn=$turnId",
      )
      // Text buffered before ready and a deferred finish go out now, in that order.
      flushPendingLocked()
      trySendFinishLocked()
    }
    if (opusStreamStartFailed) {
      abortSession(
        reason = "tts_locale_match_unconfirmed",
        dropSocket = true,
        clearDesiredLanguage = true,
      )
      onTtsError?.invoke("tts_locale_match_unconfirmed")
      return
    }
    // The player is prepared outside the lock. A ready rejected by the strict check returns before
    // this line.
    player.onReady(rate, channels, generation)
  }

  /**
   * The lock is held only to validate the frame and snapshot the encoding and decoder. Base64
   * decoding, Opus feeding and player calls happen after it is released.
   */
  private suspend fun onAudio(obj: JSONObject) {
    if (aborted) return
    val incomingGeneration = obj.optLong("generation", -1).takeIf { it >= 0 }
    var encoding: String? = null
    var decoder: StreamingOggOpusDecoder? = null
    val base64 = synchronized(sessionLock) {
      if (aborted) return
      if (!ready) {
        diagAudioIgnored++
        diagLogStaleDown("audio", incomingGeneration)
        return
      }
      // Filtering applies only when both generations are known; if either is null the frame is
      // accepted.
      if (incomingGeneration != null && activeGeneration != null && incomingGeneration != activeGeneration) {
        diagAudioIgnored++
        diagLogStaleDown("audio", incomingGeneration, activeGeneration)
        return
      }
      // 本轮 Opus 已解码失败：丢弃后续 audio。
      if (opusDecodeFailed) {
        diagAudioIgnored++
        if (diagAudioIgnored <= 3 || diagAudioIgnored % 20 == 0) {
          Timber.tag(TAG).w(
            "",
            "tts_diag audio IGNORED_OPUS_DECODE_FAILED gen=$incomingGeneration count=$diagAudioIgnored turn=$turnId",
          )
        }
        return
      }
      val b64 = obj.optString("audio")
      if (b64.isNullOrBlank()) {
        diagAudioIgnored++
        Timber.tag(TAG).e("tts_diag audio blank_b64 gen=$incomingGeneration turn=$turnId")
        return
      }
      // Estimate for logs: every 4 base64 characters hold 3 bytes, so 400 characters count as 300
      // bytes, padding ignored.
      val approxBytes = (b64.length * 3L) / 4L
      diagAudioPkts++
      diagAudioBytes += approxBytes
      encoding = activeEncoding
      decoder = opusDecoder
      if (diagFirstAudioMs == 0L) {
        diagFirstAudioMs = System.currentTimeMillis()
        Timber.tag(TAG).i(
          "",
          "tts_diag audio FIRST pkt=1 frameSeq=$consumingFrameSeq ~bytes=$approxBytes encoding=$encoding gen=$incomingGeneration " +
            "sinceTurnMs=${diagFirstAudioMs - diagTurnStartMs} turn=$turnId",
        )
      } else if (diagAudioPkts <= 3 || diagAudioPkts % 10 == 0) {
        Timber.tag(TAG).i(
          "",
          "$diagAudioPkts frameSeq=$consumingFrameSeq ~bytes=$diagAudioBytes encoding=$encoding " +
            "gen=$incomingGeneration turn=$turnId",
        )
      }
      b64
    }
    // PCM, or any encoding other than opus, goes to the player as base64 unchanged.
    if (encoding != "opus") {
      player.enqueueBase64Pcm(base64, incomingGeneration)
      return
    }
    val opus = decoder
    // Opus audio without a decoder fails the stream through the same soft or hard path as a decode
    // error.
    if (opus == null) {
      Timber.tag(TAG).e("tts_diag audio OPUS but no decoder gen=$incomingGeneration turn=$turnId")
      failCurrentOpus("opus_decoder_missing", incomingGeneration)
      return
    }
    val pages =
      try {
        Base64.decode(base64, Base64.DEFAULT)
      } catch (e: Exception) {
        Timber.tag(TAG).e(e, "", "tts_diag audio OPUS base64 fail gen=$incomingGeneration turn=$turnId")
        failCurrentOpus("opus_base64_fail", incomingGeneration)
        return
      }
    if (pages.isEmpty()) {
      diagAudioIgnored++
      Timber.tag(TAG).e("tts_diag audio OPUS empty_bytes gen=$incomingGeneration turn=$turnId")
      return
    }
    // A decode error after an abort is ignored; otherwise it fails the current Opus stream.
    try {
      opus.feed(pages)
    } catch (e: Exception) {
      if (aborted) return
      Timber.tag(TAG).e(e, "", "tts_diag audio OPUS decode fail gen=$incomingGeneration turn=$turnId")
      failCurrentOpus(e.message ?: "opus_decode_fail", incomingGeneration)
    }
  }

  /**
   * Ends the server session. The lock is held while validating, logging and resetting the flags;
   * the decoder's finish and the player's tail calls run after the lock is released.
   */
  private suspend fun onFinal(obj: JSONObject) {
    if (aborted) return
    val finalGeneration = obj.optLong("generation", -1).takeIf { it >= 0 }
    var needFinish = false
    val decoderToFinish =
      synchronized(sessionLock) {
        if (aborted) return
        // 未 ready 时到达的 final 属于旧通道，保留当前 start。
        if (!ready) {
          Timber.tag(TAG).w(
            "",
            "tts_diag final IGNORED_AWAITING_READY gen=$finalGeneration started=$started " +
              "desired=$desiredLanguageCode pending=${pendingText.size} turn=$turnId — 旧通道收尾，保留当前 start",
          )
          return
        }
        if (finalGeneration != null && activeGeneration != null && finalGeneration != activeGeneration) {
          Timber.tag(TAG).w(
            "",
            "tts_diag final IGNORED_STALE gen=$finalGeneration active=$activeGeneration turn=$turnId",
          )
          return
        }
        val enq = player.playedPacketCount()
        val writtenBytes = player.writtenBytes()
        val audioIgnoredBeforeFinal = diagAudioIgnored
        // Diagnostics only. A final with 1 to 7999 ms of playback, combined with an Opus failure
        // or at least 20 ignored audio frames, is flagged as a possible early final.
        val idleAudioIgnored = audioIgnoredBeforeFinal >= 20
        val playElapsedBeforeFinal = player.playElapsedMs()
        val suspectEarlyFinal =
          playElapsedBeforeFinal in 1 until 8000 && (opusDecodeFailed || idleAudioIgnored)
        Timber.tag(TAG).i(
          "",
          "tts_diag onFinal gen=$finalGeneration encoding=$activeEncoding playedPackets=$enq " +
            "clientPkts=$diagAudioPkts turn=$turnId",
        )
        Timber.tag(TAG).w(
          "",
          "HYP_MIDSTOP final gen=$finalGeneration playMs=$playElapsedBeforeFinal enqueuedPkts=$enq " +
            "writtenBytes=$writtenBytes${diagAudioPkts} audioIgn=$diagAudioIgnored " +
            "opusFail=$opusDecodeFailed pendingPkts=${player.pendingPacketCount()} " +
            "SUSPECT_EARLY=$suspectEarlyFinal turn=$turnId",
        )
        val zeroAudioIssue = diagAudioPkts == 0
        logSummary(
          if (zeroAudioIssue) "final_NO_AUDIO" else "final_ok",
          levelWarn = zeroAudioIssue,
        )
        if (zeroAudioIssue) {
          // The first matching condition is chosen, so for example a JSON failure hides every
          // later cause.
          val hint =
            when {
              diagJsonFail > 0 -> "有 json fail，整帧可能未解析进 onAudio"
              diagAppendChars == 0 -> ""
              diagStartCount == 0 -> "未发出 start(语种未到或 WS 未连?)"
              diagReadyCount == 0 -> "发了 start 但未收到 ready(被忽略或服务端未回?)"
              !finishSent -> "未发出 finish(DEFERRED 后未补发?)"
              diagAppendWsSends == 0 -> "文本只进 pending 未真正 WS append"
              diagAudioIgnored > 0 -> "audio 全被 IGNORED(generation/ready?)"
              else -> "已 finish 但无有效 audio 入队(解码失败或上游空包?)"
            }
          Timber.tag(TAG).w(
            "",
            "tts_diag ★无语音排查 turn=$turnId$hint appendChars=$diagAppendChars " +
              "wsAppends=$diagAppendWsSends starts=$diagStartCount readys=$diagReadyCount " +
              "readyIgn=$diagReadyIgnored audioIgn=$diagAudioIgnored finishSent=$finishSent " +
              "desired=$desiredLanguageCode",
          )
        }
        // 仅在本轮收到过 audio 且未解码失败时对 Opus 解码器做 finish；解码器总会被关闭。
        val decoder =
          if (activeEncoding == "opus") {
            val dec = opusDecoder
            needFinish = diagAudioPkts > 0 && dec != null && !opusDecodeFailed
            opusDecoder = null
            opusGeneration = null
            activeEncoding = "pcm"
            dec
          } else {
            null
          }
        // The session is reset but the socket and desiredLanguageCode stay, so the next apply on
        // this connection sends a new start. desiredOpen=false stops a later socket loss from
        // reconnecting.
        started = false
        ready = false
        finishSent = false
        finishRequested = false
        activeGeneration = null
        currentLanguageCode = null
        opusDecodeFailed = false
        // 本地仍可能有待播 PCM：标记 draining，等播放空闲再清除。
        turnPlaybackDraining = true
        desiredOpen = false
        decoder
      }
    // finish can emit the last PCM through the decoder callback. close runs whether or not finish
    // ran or failed.
    decoderToFinish?.let { dec ->
      try {
        if (needFinish) dec.finish()
      } catch (e: Exception) {
        if (!aborted) {
          Timber.tag(TAG).e(
            e,
            "",
            "HYP_FINISH_KILL err=${e.message} gen=$finalGeneration enqueuedPkts=${player.playedPacketCount()} " +
              "primed=${player.isPrimed()} willStopAndClear=false turn=$turnId",
          )
          Timber.tag(TAG).e(e, "", "tts_diag final OPUS finish fail gen=$finalGeneration turn=$turnId")
          onTtsError?.invoke(e.message ?: "opus_finish_fail")
        }
      } finally {
        dec.close()
      }
    }
    // The capture is marked final before the player is told input ended, so the idle callback that
    // follows commits it.
    markPcmCaptureFinal()
    player.flushPrebufferAndPlay("final")
    player.markInputEnded("final")
  }

  private fun onError(obj: JSONObject) {
    if (aborted) return
    val message = obj.optString("message").ifBlank { "tts_error" }
    val errGeneration = obj.optLong("generation", -1).takeIf { it >= 0 }
    // text_required is ignored entirely and does not reach the listener.
    if (message == "text_required") {
      Timber.tag(TAG).d(
        "tts_diag error IGNORE text_required gen=$errGeneration turn=$turnId",
      )
      return
    }
    synchronized(sessionLock) {
      if (aborted) return
      val active = activeGeneration
      // An error tagged with a generation that arrives while awaiting ready is taken to belong to
      // the previous start and is dropped.
      if (!ready && started && errGeneration != null) {
        Timber.tag(TAG).w(
          "",
          "tts_diag error IGNORED_AWAITING_READY message=$message gen=$errGeneration turn=$turnId",
        )
        return
      }
      if (errGeneration != null && active != null && errGeneration != active) {
        Timber.tag(TAG).w(
          "",
          "tts_diag error IGNORED_STALE message=$message gen=$errGeneration active=$active turn=$turnId",
        )
        return
      }
    }
    // Soft codes go through the soft or hard path with a close on soft, which keeps already queued
    // audio when some has been played.
    if (isSoftRecoverableError(message)) {
      failCurrentStreamSoftOrHard(
        message = message,
        generation = errGeneration,
        source = if (isRecoverableBackpressureError(message)) "ws_backpressure" else "ws_session_end",
        sendCloseOnSoft = true,
        softFlushReason =
          if (isRecoverableBackpressureError(message)) "ws_queue_full_soft" else "ws_session_end_soft",
        hardStopReason = "ws_error:$message",
      )
      return
    }
    // Hard error: decoder, playback, session flags and pending text are all cleared. The socket
    // stays open.
    synchronized(sessionLock) {
      if (aborted) return
      logSummary("error:$message", levelWarn = true)
      discardOpusDecoderLocked()
      opusDecodeFailed = false
      turnPlaybackDraining = false
      player.stopAndClear("ws_error:$message")
      started = false
      ready = false
      finishSent = false
      finishRequested = false
      activeGeneration = null
      currentLanguageCode = null
      pendingText.clear()
    }
    // After an auth failure no reconnect is attempted when the socket goes away.
    when (message) {
      "token_required", "auth_failed",
      -> desiredOpen = false
    }
    onTtsError?.invoke(message)
  }

  /**
   * Opus failures use the soft or hard path without closing the socket.
   */
  private fun failCurrentOpus(message: String, generation: Long? = null) {
    failCurrentStreamSoftOrHard(
      message = message,
      generation = generation,
      source = "opus_feed",
      sendCloseOnSoft = false,
      softFlushReason = "opus_feed_soft_fail",
      hardStopReason = "opus_feed_hard",
    )
  }

  /**
   * 已有音频入队时软失败：保留已入队音频并结束输入；否则硬停并清空播放。
   */
  private fun failCurrentStreamSoftOrHard(
    message: String,
    generation: Long?,
    source: String,
    sendCloseOnSoft: Boolean,
    softFlushReason: String,
    hardStopReason: String,
  ) {
    // Soft means the player already holds played packets. Then audio is kept and input ended;
    // otherwise playback is stopped and cleared.
    val enqueuedPackets = player.playedPacketCount()
    val primed = player.isPrimed()
    val soft = enqueuedPackets > 0
    val backlog = (incomingFrameSeq.get() - consumingFrameSeq).coerceAtLeast(0)
    val playMs = player.playElapsedMs()
    val queuedMs = player.queuedMsInt()
    val acceptedPages = opusDecoder?.pagesAccepted ?: -1L
    Timber.tag(TAG).e(
      "",
      "HYP_FEED_KILL msg=$message source=$source gen=$generation frameSeq=$consumingFrameSeq " +
        "enqueuedPkts=$enqueuedPackets primed=$primed willStopAndClear=${!soft} " +
        "willRestartStart=${!soft} turn=$turnId",
    )
    Timber.tag(TAG).e(
      "",
      "HYP_MIDSTOP softFail=$soft errKind=${if (soft) "soft" else "hard"} msg=$message source=$source gen=$generation " +
        "frameSeq=$consumingFrameSeq backlog=$backlog " +
        "enqueuedPkts=$enqueuedPackets queuedMs=$queuedMs playMs=$playMs primed=$primed pagesAccepted=$acceptedPages " +
        "willStopAndClear=${!soft} willRestartStart=false turn=$turnId",
    )
    synchronized(sessionLock) {
      if (aborted) return
      // A second soft failure in the same stream returns here and does not invoke the error
      // listener again.
      if (soft && opusDecodeFailed) return
      logSummary("error:$message", levelWarn = true)
      discardOpusDecoderLocked()
      // Soft keeps started and ready but sets opusDecodeFailed, so onAudio drops further audio and
      // applyDesiredLanguageLocked sends no new start for this language.
      if (soft) {
        opusDecodeFailed = true
        turnPlaybackDraining = true
        pendingText.clear()
      } else {
        opusDecodeFailed = false
        turnPlaybackDraining = false
        started = false
        ready = false
        finishSent = false
        finishRequested = false
        activeGeneration = null
        currentLanguageCode = null
        pendingText.clear()
        player.stopAndClear(hardStopReason)
      }
    }
    // Queued audio is flushed and input declared ended, so the player plays out what it has and
    // then reports idle.
    if (soft) {
      if (sendCloseOnSoft) closeAndDropSocket("soft:$message")
      player.flushPrebufferAndPlay(softFlushReason)
      player.markInputEnded(softFlushReason)
    }
    onTtsError?.invoke(message)
  }

  private fun diagLogStaleDown(
    type: String,
    generation: Long?,
    active: Long? = null,
  ) {
    // Counts every stale frame, but logs only the first three and every 20th.
    staleDownLogCount++
    if (staleDownLogCount <= 3 || staleDownLogCount % 20 == 0) {
      Timber.tag(TAG).w(
        "",
        "$type IGNORED_NOT_READY gen=$generation active=$active count=$staleDownLogCount started=$started turn=$turnId",
      )
    }
  }

  /**
   * Events from a socket that is no longer current are ignored. After a deliberate drop webSocket
   * is already null, so the AFTER_DROP branch returns before any state changes.
   */
  private fun onSocketGone(closed: WebSocket?, reason: String) {
    val current = webSocket
    if (closed != null && current != null && current !== closed) {
      Timber.tag(TAG).i("tts_diag socketGone IGNORE_STALE reason=$reason turn=$turnId")
      return
    }
    if (closed != null && current == null) {
      Timber.tag(TAG).i("tts_diag socketGone AFTER_DROP reason=$reason turn=$turnId")
      return
    }
    connecting.set(false)
    connected = false
    webSocket = null
    openDeferred?.completeExceptionally(IllegalStateException(reason))
    openDeferred = null
    // 本轮已有本地音频时软排空：保留已入队播放，不重连。
    val softDrain = !aborted && shouldSoftDrainLocalPlayback()
    val busyBeforeSocketGone = player.isBusy()
    val playMsBeforeSocketGone = player.playElapsedMs()
    var reconnect = false
    synchronized(sessionLock) {
      Timber.tag(TAG).w(
        "",
        "HYP_MIDSTOP socketGone reason=$reason softDrain=$softDrain started=$started ready=$ready " +
          "draining=$turnPlaybackDraining busy=$busyBeforeSocketGone playMs=$playMsBeforeSocketGone " +
          "opusFail=$opusDecodeFailed gen=$activeGeneration turn=$turnId",
      )
      started = false
      ready = false
      activeGeneration = null
      currentLanguageCode = null
      // Soft drain: local audio is kept and allowed to finish, and no reconnect follows.
      if (softDrain) {
        desiredOpen = false
        turnPlaybackDraining = true
        pendingText.clear()
        discardOpusDecoderLocked()
      } else {
        opusDecodeFailed = false
        turnPlaybackDraining = false
        // Reconnects only when an open is still wanted, the client is not aborted and a target
        // language exists. Without a reconnect, pending text is dropped.
        reconnect = desiredOpen && !aborted && desiredLanguageCode != null
        if (!reconnect) {
          desiredOpen = false
          pendingText.clear()
        }
        discardOpusDecoderLocked()
        player.stopAndClear("socketGone:$reason")
      }
    }
    if (softDrain) {
      Timber.tag(TAG).i(
        "",
        "tts_diag socketGone SOFT_DRAIN reason=$reason enqueued=${player.playedPacketCount()} primed=${player.isPrimed()} busy=$busyBeforeSocketGone turn=$turnId",
      )
      player.flushPrebufferAndPlay("socketGone_soft")
      player.markInputEnded("socketGone_soft")
    } else {
      Timber.tag(TAG).i(
        "",
        "tts_diag socketGone HARD_CLEAR reason=$reason reconnect=$reconnect desired=$desiredLanguageCode turn=$turnId",
      )
      if (reconnect) {
        // Reconnecting under languageMutex and then applying sends a fresh start, after which
        // onReady flushes the pending text kept above.
        applyScope.launch {
          languageMutex.withLock {
            runCatching {
              ensureConnected()
              applyDesiredLanguageLocked()
            }.onFailure { e ->
              Timber.tag(TAG).w("tts_diag reconnect fail: ${e.message}")
            }
          }
        }
      }
    }
  }

  /**
   * Any sign that local audio exists or that this turn has ended its input counts as a reason to
   * drain instead of reconnecting.
   */
  private fun shouldSoftDrainLocalPlayback(): Boolean =
    turnPlaybackDraining ||
      finishSent ||
      player.isBusy() ||
      player.isPrimed() ||
      player.playedPacketCount() > 0

  /**
   * Only trims; case is kept and compared later with languagesEqual, which ignores case.
   */
  private fun normalizeLang(code: String?): String? {
    val trimmed = code?.trim().orEmpty()
    if (trimmed.isBlank()) return null
    return trimmed
  }

  /**
   * A null or blank side is never equal, even to another blank, so an unset language never
   * matches.
   */
  private fun languagesEqual(a: String?, b: String?): Boolean {
    if (a.isNullOrBlank() || b.isNullOrBlank()) return false
    return a.equals(b, ignoreCase = true)
  }

  /** 规整 WebSocket 握手地址；为空时使用默认地址。 */
  private fun normalizeWsHandshakeBase(raw: String): String {
    // The input is trimmed, and a blank base falls back to ApiConfig.WS_URL.
    val base = raw.trim().trimEnd()
    if (base.isEmpty())
      return ApiConfig.WS_URL
    val lower = base.lowercase(Locale.US)
    val authorityPath = stripAfterScheme(base)
    return when {
      lower.startsWith("https://") -> "$authorityPath"
      lower.startsWith("http://") -> "$authorityPath"
      lower.startsWith("") || lower.startsWith("") -> base
      else -> "$base"
    }
  }

  /** 握手时显式设置的 `Origin`（HTTP(S) 形式）。 */
  private fun originForWebSocketHandshake(wsBase: String): String {
    // The Origin header is the part after the scheme, prefixed with an http or https scheme.
    val b = wsBase.trim().trimEnd()
    val lower = b.lowercase(Locale.US)
    val host = stripAfterScheme(b)
    return when {
      lower.startsWith("") -> "https://$host"
      lower.startsWith("https://") -> "https://$host"
      lower.startsWith("") -> "http://$host"
      lower.startsWith("http://") -> "http://$host"
      else -> "https://$host"
    }
  }

  private fun stripAfterScheme(url: String): String {
    val idx = url.indexOf("://")
    return if (idx >= 0) url.substring(idx + 3) else url
  }
}
