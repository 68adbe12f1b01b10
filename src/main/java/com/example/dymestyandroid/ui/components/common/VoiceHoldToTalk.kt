/*
 * Implements press-and-hold voice input: a button records microphone audio while held, streams it
 * to a realtime transcription session and submits the resulting text on release, and a full-screen
 * overlay shows the partial transcript, a live level waveform and a cancel target. A press checks
 * the microphone permission, resets per-hold state, starts the recorder and emits a visible
 * snapshot through onVisualChange. Recorder chunks feed the session and the waveform sampler, and
 * partial results update the bubble text. The overlay reports its cancel band as a window Y, the
 * same kind of value the button reads as cancelHitBottomPx. Dragging the finger into that band and
 * releasing discards the hold. A normal release waits for the final text, falls back to the last
 * partial, hides the overlay and then submits; remembered plain objects carry this shared state
 * without recomposing, and a generation counter lets only the newest finish job clean up.
 */
package com.example.dymestyandroid.ui.components.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump
import com.example.dymestyandroid.ui.theme.GlassDeleteRed
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * Fraction of the variable bar height, after vertical padding and the minimum bar height, that a
 * full-level bar may use, so a value of 1 still leaves a margin.
 */
private const val VoiceHoldWaveBarAmplitudeHeightRatio = 0.9f
/**
 * Holds shorter than this, measured with uptimeMillis from press to release, are treated as
 * accidental and cancelled instead of transcribed.
 */
private const val MIN_VOICE_HOLD_STT_DURATION_MS = 250L
private const val VOICE_HOLD_LOG_TAG = "VoiceHoldToTalk"
/** Logcat：Hold 全链路诊断 Tag=HoldDiag */
private const val HOLD_DIAG_LOG_TAG = "HoldDiag"

/**
 * Gives one tactile tick when a hold starts. On API 29 and above it uses the predefined heavy
 * click; below that it uses a 40 ms one-shot at amplitude 255. Any exception is logged and
 * swallowed, so haptics can never abort the gesture handler that calls this.
 */
private fun composerHoldHaptic(context: Context) {
    try {
        val vibrator = context.getSystemService(Vibrator::class.java)
        // Devices without a vibrator return silently, without logging.
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= 29) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
            return
        }
        vibrator.vibrate(VibrationEffect.createOneShot(40L, 255))
    } catch (e: Exception) {
        Timber.tag(VOICE_HOLD_LOG_TAG).w("composerHoldHaptic failed: ${e.message}")
    }
}

/**
 * Normalizes the envelope to exactly 42 values before drawing. Longer lists keep only the newest
 * 42. Shorter lists are left-padded with 0.09, so the newest samples always sit at the right edge;
 * for example, 10 samples become 32 pads followed by those 10. An empty list draws flat bars at
 * 0.12.
 */
@Composable
private fun VoiceHoldWaveBars(
    waveEnv: List<Float>,
    modifier: Modifier = Modifier,
    lightBars: Boolean = false,
) {
    val barWidth = 2.dp
    val gap = 3.dp
    val minBarHeight = 4.dp
    val verticalPadding = 3.dp
    val n = 42
    val src = when {
        waveEnv.isEmpty() -> List(n) { 0.12f }
        waveEnv.size >= n -> waveEnv.takeLast(n)
        else -> List(n - waveEnv.size) { 0.09f } + waveEnv
    }
    // Values are clamped to 0..1 here because drawWaveBars treats them as fractions of the wave
    // span.
    val values = FloatArray(n) { i -> src[i].coerceIn(0f, 1f) }
    val barColor = if (lightBars) Color.White else Color(0xFF9E9E9E)
    val barFadeColor = if (lightBars) Color.White.copy(alpha = 0.75f) else Color(0xFFBDBDBD)
    // Height is fixed at 32dp. Width comes from the caller's modifier, and drawWaveBars fits its
    // bar count to that width.
    Box(modifier.fillMaxWidth().height(32.dp)) {
        Canvas(Modifier.fillMaxSize()) {
            drawWaveBars(barWidth, gap, minBarHeight, verticalPadding, values, barColor, barFadeColor, this)
        }
    }
}

/**
 * Draws the envelope as rounded vertical bars. It computes how many bars fit the canvas width,
 * resamples the input to that count, then centers the row horizontally. Each bar is centered
 * vertically with a height proportional to its value.
 */
private fun drawWaveBars(
    barWidth: Dp,
    gap: Dp,
    minBarHeight: Dp,
    verticalPadding: Dp,
    values: FloatArray,
    barColor: Color,
    barFadeColor: Color,
    scope: DrawScope,
) {
    val w = scope.size.width
    val h = scope.size.height
    val plumW = with(scope) { barWidth.toPx() }
    val plumGap = with(scope) { gap.toPx() }
    val plumMinH = with(scope) { minBarHeight.toPx() }
    val plumPad = with(scope) { verticalPadding.toPx() }
    val slot = plumW + plumGap
    // n bars need n widths and n-1 gaps, so adding one gap to w and dividing by the slot gives the
    // bar count. Example: 2px bars, 3px gaps and w=100 give floor(103/5)=20 bars, which take
    // 20*2+19*3=97px. At least one bar is always drawn, even on a very narrow canvas.
    val maxBars =
        floor(((w + plumGap) / slot).toDouble()).toInt().coerceAtLeast(1)
    // 将输入包络重采样到可容纳的柱数：不足时线性插值，超出时分段取最大值
    val envNorm =
        if (values.isEmpty()) {
            // Empty input draws flat bars at 0.12.
            FloatArray(maxBars) { 0.12f }
        } else if (values.size == maxBars) {
            values
        } else if (values.size < maxBars) {
            // Upsamples by linear interpolation so the first and last bars map exactly to the
            // first and last inputs. Example: 3 values onto 5 bars gives t=i*2/4, that is 0, 0.5,
            // 1, 1.5 and 2; bar 1 is an even blend of values[0] and values[1].
            FloatArray(maxBars) { i ->
                if (maxBars <= 1 || values.size <= 1) {
                    // With a single input value, or room for a single bar, every bar copies the
                    // first value.
                    values[0].coerceIn(0f, 1f)
                } else {
                    val t = i.toFloat() * (values.size - 1) / (maxBars - 1)
                    val lo = floor(t).toInt().coerceIn(0, values.lastIndex)
                    val hi = min(lo + 1, values.lastIndex)
                    val f = (t - lo).coerceIn(0f, 1f)
                    (values[lo] * (1f - f) + values[hi] * f).coerceIn(0f, 1f)
                }
            }
        } else {
            // Downsamples by taking the maximum over each bar's proportional source window, so
            // short peaks are not averaged away. Example: 42 inputs onto 20 bars gives window 0..2
            // for bar 0 (2.1 truncated) and 2..4 for bar 1 (4.2 truncated).
            FloatArray(maxBars).also { out ->
                val srcN = values.size
                for (i in 0 until maxBars) {
                    val i0 = ((i.toDouble() * srcN) / maxBars.toDouble()).toInt().coerceIn(0, srcN - 1)
                    // The end index is forced to at least i0+1, so every window holds at least one
                    // sample even when truncation would make it empty.
                    val i1 = (((i + 1.0) * srcN) / maxBars.toDouble()).toInt().coerceIn(i0 + 1, srcN)
                    // The running maximum starts at 0, so negative inputs read as 0.
                    var m = 0f
                    for (j in i0 until i1) {
                        if (values[j] > m) m = values[j]
                    }
                    out[i] = m.coerceIn(0f, 1f)
                }
            }
        }
    val n = envNorm.size.coerceAtLeast(1)
    val totalW = n * plumW
    // gap2 is the gap that would stretch the bars across the full width. Taking the smaller of it
    // and the configured gap means bars never overflow and never spread wider than intended.
    // Example: w=100 with 20 bars of 2px gives gap2=60/19≈3.16, so the gap stays 3, contentW=97
    // and startX=1.5.
    val gap2 = if (n <= 1) 0f else (w - totalW) / (n - 1)
    val effectiveGap = minOf(plumGap, gap2).coerceAtLeast(0f)
    val contentW = totalW + effectiveGap * (n - 1).coerceAtLeast(0)
    val startX = ((w - contentW) / 2f).coerceAtLeast(0f)
    // Only the part of the height above the minimum bar height varies with level. Example: h=96px
    // with 9px padding and a 12px minimum gives (78-12)*0.9=59.4px of span.
    val waveSpan = (max(plumMinH, h - plumPad * 2f) - plumMinH) * VoiceHoldWaveBarAmplitudeHeightRatio
    val plumR = plumW / 2f
    for (i in 0 until n) {
        // The floor of 0.06 keeps silent bars slightly taller than the minimum height, so the row
        // never looks empty.
        val v = envNorm[i].coerceIn(0.06f, 1f)
        val barH = v * waveSpan + plumMinH
        // Bars grow symmetrically up and down around the vertical center.
        val top = (h - barH) / 2f
        val bottom = top + barH
        // The top is nearly opaque barColor. The bottom fade alpha rises with level from 0.55
        // toward 0.9, so louder bars look more solid.
        val vg = Brush.verticalGradient(
            colors = listOf(
                barColor.copy(alpha = 0.95f),
                barFadeColor.copy(alpha = v * 0.35f + 0.55f),
            ),
            startY = top,
            endY = bottom,
        )
        // Bars are placed from the centered start at one bar width plus the effective gap apart.
        // The corner radius of half the width gives pill-shaped ends.
        val x = startX + i * (plumW + effectiveGap)
        scope.drawRoundRect(
            brush = vg,
            topLeft = Offset(x, top),
            size = Size(plumW, barH),
            cornerRadius = CornerRadius(plumR, plumR),
        )
    }
}

/**
 * 全屏录音态遮罩：上方为转写气泡与波形，下方为取消圆钮；取消区高亮时气泡与圆钮变为红色。
 */
@Composable
fun VoiceHoldRecordingOverlay(
    visual: VoiceHoldVisual,
    modifier: Modifier = Modifier,
    onCancelHitBandInWindow: (topY: Float, bottomY: Float) -> Unit = { _, _ -> },
) {
    // Nothing is drawn while visual.sttLoading is true, so during the wait for the final text this
    // overlay disappears even though visible stays true.
    val showTranscriptOverlay = visual.visible && !visual.sttLoading

    // This effect only logs. partialText is left out of the keys, so streaming text does not
    // trigger a log line.
    LaunchedEffect(showTranscriptOverlay, visual.visible, visual.sttLoading, visual.cancelZone) {
        Timber.tag(VOICE_HOLD_LOG_TAG).d(
            "%s",
            "overlayDecide show=$showTranscriptOverlay visible=${visual.visible} sttLoading=${visual.sttLoading} " +
                "cancel=${visual.cancelZone} partialLen=${visual.partialText.length}",
        )
    }

    // The early return means the overlay and its cancel band report are composed only while shown.
    // While it is hidden, onCancelHitBandInWindow is not called again.
    if (!showTranscriptOverlay) return

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Equals screenWidthDp/15; for example, 360dp gives a 24dp wide waveform.
    val waveBarsWidth = remember(configuration.screenWidthDp) { (configuration.screenWidthDp / 5f * 2f / 3f / 2f).dp }
    // Lifts the cancel button by 20% of the screen height; for example, 800dp gives 160dp of
    // bottom padding.
    val cancelBottomPadding = remember(configuration.screenHeightDp) { (configuration.screenHeightDp * 2f / 10f).dp }
    val cornerRadius = 20.dp

    //  背景模糊
    val enableNativeBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // 24dp is converted to whole pixels with the current density for applyStyle; at density 3 this
    // is 72.
    val blurProxyPx = with(density) { 24.dp.toPx() }.toInt()

    // 取消热区回调
    val onCancelHitBandInWindowState = rememberUpdatedState(onCancelHitBandInWindow)

    Box(
        modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The native backdrop view is added only on Android 12 (S) and above. Older versions get
        // only the dark scrim drawn next.
        if (enableNativeBlur) {
            // The factory creates the view once, while update reapplies the same style on every
            // recomposition.
            AndroidView(
                factory = { GlassBackdropLayout(it) },
                modifier = Modifier
                    .fillMaxSize(),
                update = { v ->
                    v.applyStyle(
                        blurProxyPx,
                        0f,
                        0.02f
                    )
                },
            )
        }

        // 全屏压暗
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
        )

        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With text, the bubble takes 85% of the width and puts the text left of the bars.
            // Without text, the bubble wraps tightly around the waveform alone.
            val hasPartial = visual.partialText.isNotBlank()
            LiquidGlassSurface(
                Modifier.then(
                    if (hasPartial) Modifier.fillMaxWidth(0.85f) else Modifier.wrapContentWidth()
                ),
                cornerRadius,
                if (visual.cancelZone) GlassDeleteRed else Color.White,
            ) {
                // In the cancel zone the bubble turns red, so the text switches to white to keep
                // contrast.
                val textContentColor = if (visual.cancelZone) Color.White else TextPrimary
                Box(
                    Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (hasPartial) {
                        Row(
                            Modifier
                                .fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                visual.partialText,
                                color = textContentColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Start,
                                softWrap = true,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            VoiceHoldWaveBars(
                                waveEnv = visual.waveEnv,
                                lightBars = visual.cancelZone,
                                modifier = Modifier.width(waveBarsWidth),
                            )
                        }
                    } else {
                        VoiceHoldWaveBars(
                            waveEnv = visual.waveEnv,
                            lightBars = visual.cancelZone,
                            modifier = Modifier.width(waveBarsWidth),
                        )
                    }
                }
            }
            // In the cancel zone only "release to cancel" is shown. Otherwise "release to send"
            // and "slide up to cancel" are joined with a middle dot.
            val hintText = if (visual.cancelZone) {
                stringResource(R.string.assistant_voice_release_to_cancel)
            } else {
                stringResource(R.string.assistant_voice_release_to_send) + "·" + stringResource(
                    R.string.assistant_voice_slide_up_to_cancel
                )
            }
            Text(
                hintText,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .padding(horizontal = PageContentHorizontalPadding)
            )
        }

        // 取消按钮（底部往上抬高）
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = cancelBottomPadding)
                .onGloballyPositioned { coords ->
                    val bottom = coords.positionInWindow().y + coords.size.height
                    // Reports a band from the window top (0) down to the bottom edge of the padded
                    // cancel container, in window pixels. It fires on every layout change and is
                    // read through updated state, so the newest callback is always used.
                    onCancelHitBandInWindowState.value.invoke(0f, bottom)
                },
            contentAlignment = Alignment.Center,
        ) {
            LiquidGlassSurface(
                Modifier,
                cornerRadius,
                if (visual.cancelZone) GlassDeleteRed else Color.Black,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}

/**
 * Hold-to-talk button that owns the recorder and the transcription session for the lifetime of
 * this composition's coroutine scope. It holds no visual state itself and pushes every overlay
 * state through onVisualChange; overlayVisual is read only for diagnostic logging. onHoldStart
 * fires once per hold, onHoldEnd fires when the hold is reset, onHoldCancel fires after a
 * cancelled or too-short hold, and onTranscript runs on Main after the overlay has been
 * hidden.
 */
@Composable
fun VoiceHoldToTalkButton(
    enabled: Boolean,
    overlayVisual: VoiceHoldVisual,
    onVisualChange: (VoiceHoldVisual) -> Unit,
    onTranscript: (String) -> Unit,
    onHoldStart: () -> Unit = {},
    onHoldEnd: () -> Unit = {},
    onHoldCancel: () -> Unit = {},
    onError: (String) -> Unit = {},
    /** 未使用，保留以兼容调用方。 */
    cancelHitTopPx: Float = Float.POSITIVE_INFINITY,
    /** 取消判定带底部的窗口 Y；指针窗口 Y 不大于该值即处于取消区。 */
    cancelHitBottomPx: Float = Float.POSITIVE_INFINITY,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only a positive uid produces a string. Otherwise uidStr is empty, and connection attempts
    // are skipped.
    val (_, currentUid) = UserDataUtils.rememberUser(context)
    val uidStr = currentUid.takeIf { it > 0 }?.toString() ?: ""

    // pointerInput(Unit) and the remembered session callbacks are created only once, so reading
    // through updated state gives them the latest callbacks, enabled flag and cancel band.
    val onVisualChangeState = rememberUpdatedState(onVisualChange)
    val enabledState = rememberUpdatedState(enabled)
    val cancelHitBottomPxState = rememberUpdatedState(cancelHitBottomPx)
    val uidStrState = rememberUpdatedState(uidStr)
    // Set from onGloballyPositioned; the gesture loop adds it to the pointer's local Y to get a
    // window Y.
    var buttonTopInWindow by remember { mutableFloatStateOf(0f) }
    // 以下对象在手势、识别回调与协程之间共享可变状态，修改时不触发重组
    val holdMerge = remember {
        object {
            var partialText = ""
            var cancelZone = false
            val sampler = VoiceHoldWaveSampler()

            /**
             * Always produces visible=true. A hidden state is emitted only by resetVoiceUi.
             */
            fun visibleSnap(sttLoading: Boolean): VoiceHoldVisual = VoiceHoldVisual(
                visible = true,
                sttLoading = sttLoading,
                waveEnv = sampler.snapshot(),
                cancelZone = cancelZone,
                partialText = partialText,
            )
        }
    }
    // True between beginHold and endHold. It gates partial-text updates, level updates and every
    // snapshot emission.
    val holdActiveSlot = remember { object { var active = false } }
    // Holds the running finish job so a new finish or disposal can cancel it.
    val endJobSlot = remember { object { var job: Job? = null } }
    // Each finish increments this counter. A job compares the value it captured to decide whether
    // it still owns the UI cleanup.
    val endJobGenSlot = remember { object { var gen = 0 } }
    // Set when the maximum-duration path has already finished the hold. The gesture loop then
    // skips its own release handling, and level updates stop.
    val autoFinishedSlot = remember { object { var done = false } }
    // Latched once finalization starts. It keeps sttLoading true in later snapshots and makes new
    // presses return early until resetVoiceUi clears it.
    val awaitingFinalSlot = remember { object { var awaiting = false } }
    // Indirection needed because the session is built inside remember before the block is
    // assigned. The session's callback reads the block only when it fires, and the block is
    // reassigned on every composition.
    val maxHoldAction = remember { object { var block: () -> Unit = {} } }
    // Records the last emitted visible and sttLoading values so only transitions are logged. The
    // skip flag limits the inactive warning to one log per inactive period.
    val lastEmittedUi = remember {
        object {
            var visible = false
            var sttLoading = false
            var loggedSkipWhileInactive = false
        }
    }

    val onSubmitTranscriptState = rememberUpdatedState(onTranscript)
    val onHoldCancelState = rememberUpdatedState(onHoldCancel)
    val onErrorState = rememberUpdatedState(onError)
    val onHoldStartState = rememberUpdatedState(onHoldStart)
    val onHoldEndState = rememberUpdatedState(onHoldEnd)

    // Returns without emitting while no hold is active, so late recorder or partial callbacks
    // cannot revive a hidden overlay. busy=true latches awaiting, so every later snapshot in the
    // same hold also reports sttLoading. The callback is always invoked; logging happens only on a
    // visible or sttLoading change.
    fun emitVisibleSnap(busy: Boolean = false, reason: String = "snap") {
        if (!holdActiveSlot.active) {
            if (!lastEmittedUi.loggedSkipWhileInactive) {
                lastEmittedUi.loggedSkipWhileInactive = true
                Timber.tag(VOICE_HOLD_LOG_TAG).w(
                    "%s",
                    "emitVisibleSnap SKIP inactive reason=$reason lastVisible=${lastEmittedUi.visible} lastSttLoading=${lastEmittedUi.sttLoading}",
                )
            }
            return
        }
        if (busy) awaitingFinalSlot.awaiting = true

        lastEmittedUi.loggedSkipWhileInactive = false
        val next = holdMerge.visibleSnap(busy || awaitingFinalSlot.awaiting)
        if (next.visible != lastEmittedUi.visible || next.sttLoading != lastEmittedUi.sttLoading) {
            Timber.tag(VOICE_HOLD_LOG_TAG).d(
                "%s",
                "emitVisibleSnap APPLY reason=$reason visible=${next.visible} sttLoading=${next.sttLoading} " +
                    "cancel=${next.cancelZone} partialLen=${next.partialText.length} " +
                    "(was visible=${lastEmittedUi.visible} sttLoading=${lastEmittedUi.sttLoading})",
            )
            lastEmittedUi.visible = next.visible
            lastEmittedUi.sttLoading = next.sttLoading
        }
        onVisualChangeState.value.invoke(next)
    }

    // Idempotent: a second call during the same hold neither repeats onHoldStart nor logs.
    fun beginHold() {
        if (holdActiveSlot.active) return
        holdActiveSlot.active = true
        Timber.tag(VOICE_HOLD_LOG_TAG).d("beginHold active=true enabled=${enabledState.value}")
        onHoldStartState.value()
    }

    // Idempotent, so repeated resets fire onHoldEnd only once per hold.
    fun endHold(reason: String = "end") {
        if (!holdActiveSlot.active) return
        holdActiveSlot.active = false
        Timber.tag(VOICE_HOLD_LOG_TAG).d("endHold reason=$reason active=false")
        onHoldEndState.value()
    }

    // Ends the hold first, so any emitVisibleSnap that runs afterwards is a no-op. It then clears
    // the text, cancel flag, waveform and awaiting latch, and emits an all-empty hidden visual. It
    // is reached from cancel, start failure, empty result, submission, job cancellation and
    // disposal.
    fun resetVoiceUi(reason: String) {
        Timber.tag(VOICE_HOLD_LOG_TAG).d(
            "%s",
            "resetVoiceUi reason=$reason wasActive=${holdActiveSlot.active} lastVisible=${lastEmittedUi.visible} " +
                "lastSttLoading=${lastEmittedUi.sttLoading} autoFinished=${autoFinishedSlot.done}",
        )
        endHold("reset:$reason")
        holdMerge.cancelZone = false
        holdMerge.partialText = ""
        holdMerge.sampler.reset()
        awaitingFinalSlot.awaiting = false
        lastEmittedUi.visible = false
        lastEmittedUi.sttLoading = false
        lastEmittedUi.loggedSkipWhileInactive = false
        onVisualChangeState.value.invoke(
            VoiceHoldVisual(
                visible = false,
                sttLoading = false,
                waveEnv = emptyList(),
                cancelZone = false,
                partialText = "",
            )
        )
    }

    // Partial text is stored only while a hold is active, and then emitted on Main.immediate.
    // During the final wait the hold is still active, so late partials keep updating the text.
    val session = remember(scope) {
        RealtimeTranscribeSession(
            scope,
            { utteranceId: String, text: String ->
                Timber.tag(VOICE_HOLD_LOG_TAG).d(
                    "%s",
                    "partial utt=$utteranceId len=${text.length} active=${holdActiveSlot.active} text=$text",
                )
                if (holdActiveSlot.active) {
                    holdMerge.partialText = text
                    scope.launch(Dispatchers.Main.immediate) {
                        emitVisibleSnap()
                    }
                }
            },
            { maxHoldAction.block() },
        )
    }
    // Every chunk goes to the session and to the PCM dump unconditionally. The level reaches the
    // waveform and the UI only while a hold is active and was not auto-finished; that push and the
    // emission run together on Main.immediate.
    val recorder = remember(scope, session) {
        RealtimePcmRecorder(scope) { pcm: ByteArray, length: Int, level: Float ->
            session.pushPcm(pcm, length)
            VoiceHoldSttPcmDump.append(pcm)
            if (holdActiveSlot.active && !autoFinishedSlot.done) {
                scope.launch(Dispatchers.Main.immediate) {
                    holdMerge.sampler.addSample(level)
                    emitVisibleSnap()
                }
            }
        }
    }

    // Order matters here: finish the dump, capture the trimmed partial as a fallback, cancel any
    // earlier job, bump the generation, then show the loading state before launching. Text
    // selection is a non-empty final result first, then the partial draft, otherwise nothing.
    fun finishHoldAwaitFinal(dumpReason: String, uiReason: String) {
        VoiceHoldSttPcmDump.finish(context, dumpReason)
        val partialDraft = holdMerge.partialText.trim()
        // The earlier job sees the new generation when its cancellation or cleanup runs, so it
        // leaves the UI to this job.
        endJobSlot.job?.cancel()
        endJobGenSlot.gen += 1
        val gen = endJobGenSlot.gen
        Timber.tag(VOICE_HOLD_LOG_TAG).d(
            "%s",
            "$uiReason await_final partialLen=${partialDraft.length} gen=$gen",
        )
        emitVisibleSnap(busy = true, reason = "$uiReason:await_final")
        endJobSlot.job = scope.launch {
            var sendText = ""
            var source = "empty"
            try {
                // Waiting for the final result runs on IO so the main thread is not held.
                val result = withContext(Dispatchers.IO) { session.endAwaitFinal() }
                val finalText = result.getOrNull()?.trim() ?: ""
                if (finalText.isNotEmpty()) {
                    sendText = finalText
                    source = "final"
                } else if (partialDraft.isNotEmpty()) {
                    sendText = partialDraft
                    source = "partial_fallback"
                    Timber.tag(VOICE_HOLD_LOG_TAG).w(
                        "%s",
                        "$uiReason endAwaitFinal fallback_partial fail=${result.exceptionOrNull()?.message}",
                    )
                } else {
                    Timber.tag(VOICE_HOLD_LOG_TAG).d(
                        "%s",
                        "$uiReason endAwaitFinal empty fail=${result.exceptionOrNull()?.message}",
                    )
                }
            } catch (e: CancellationException) {
                // Resets the UI only if no newer finish has started, for example on disposal. The
                // exception is rethrown so cancellation still completes.
                if (gen == endJobGenSlot.gen) {
                    resetVoiceUi("$uiReason:cancelled")
                }
                throw e
            } catch (e: Throwable) {
                // Any other failure falls back to the partial draft when one exists.
                if (partialDraft.isNotEmpty()) {
                    sendText = partialDraft
                    source = "partial_fallback"
                    Timber.tag(VOICE_HOLD_LOG_TAG).w("$uiReason endAwaitFinal exception fallback: ${e.message}")
                } else {
                    Timber.tag(VOICE_HOLD_LOG_TAG).w("$uiReason endAwaitFinal exception: ${e.message}")
                }
            }
            // 期间已开始新一轮结束流程时，交由新任务清理界面
            if (gen != endJobGenSlot.gen) {
                Timber.tag(VOICE_HOLD_LOG_TAG).d(
                    "%s",
                    "$uiReason cleanup skip gen=$gen current=${endJobGenSlot.gen}",
                )
                return@launch
            }
            // With neither a final nor a partial result, the overlay is hidden and nothing is
            // submitted.
            if (sendText.isEmpty()) {
                resetVoiceUi("$uiReason:empty")
                return@launch
            }
            Timber.tag(VOICE_HOLD_LOG_TAG).d(
                "%s",
                "$uiReason submit_$source len=${sendText.length}",
            )
            // The UI is reset before submitting, so the hold has ended and the overlay is hidden
            // before the caller receives the text.
            resetVoiceUi("$uiReason:submitted")
            withContext(Dispatchers.Main) {
                onSubmitTranscriptState.value(sendText)
            }
        }
    }

    // 达到最长录音时长时由识别会话触发
    maxHoldAction.block = {
        scope.launch(Dispatchers.Main.immediate) {
            // Ignored if no hold is running or it was already auto-finished. Setting done makes
            // the gesture loop return on release without stopping or finishing a second time.
            if (!holdActiveSlot.active || autoFinishedSlot.done) return@launch
            autoFinishedSlot.done = true
            recorder.stop()
            // Reaching the maximum duration while in the cancel zone discards the recording
            // instead of sending it.
            if (holdMerge.cancelZone) {
                session.cancel()
                resetVoiceUi("maxHold:cancel")
                onHoldCancelState.value()
                return@launch
            }
            finishHoldAwaitFinal("max_hold", "maxHold")
        }
    }

    // Connects again whenever the uid changes. A blank uid skips connecting; every press also
    // calls ensureConnected.
    LaunchedEffect(uidStr) {
        if (uidStr.isBlank()) {
            Timber.tag(VOICE_HOLD_LOG_TAG).d("LaunchedEffect skip ensureConnected uid empty")
            return@LaunchedEffect
        }
        Timber.tag(VOICE_HOLD_LOG_TAG).d("LaunchedEffect ensureConnected uidLen=${uidStr.length}")
        session.ensureConnected(uidStr)
    }

    // On disposal it cancels the finish job first, then stops recording, closes the session and
    // emits a hidden visual so the caller's overlay is cleared.
    DisposableEffect(Unit) {
        Timber.tag(VOICE_HOLD_LOG_TAG).d("DisposableEffect attach")
        onDispose {
            endJobSlot.job?.cancel()
            recorder.stop()
            session.release()
            resetVoiceUi("dispose")
        }
    }

    // Diagnostics only. It warns when the caller still shows the overlay (visible and not loading)
    // while no hold is active.
    LaunchedEffect(enabled, overlayVisual.visible, overlayVisual.sttLoading) {
        val covered = overlayVisual.visible && !overlayVisual.sttLoading
        val alphaHint = if (enabled) "1" else "0.55"
        Timber.tag(VOICE_HOLD_LOG_TAG).d(
            "%s",
            "buttonState enabled=$enabled alphaHint=$alphaHint overlayVisible=${overlayVisual.visible} " +
                "overlaySttLoading=${overlayVisual.sttLoading} coveredByOverlay=$covered active=${holdActiveSlot.active}",
        )
        Timber.tag(HOLD_DIAG_LOG_TAG).d(
            "%s",
            "button enabled=$enabled alphaHint=$alphaHint overlayVisible=${overlayVisual.visible} sttLoading=${overlayVisual.sttLoading} coveredByOverlay=$covered active=${holdActiveSlot.active}",
        )
        if (covered && !holdActiveSlot.active) {
            Timber.tag(VOICE_HOLD_LOG_TAG).w(
                "%s",
                "SUSPECT stuck overlay: parent shows overlay but hold inactive → Hold 按钮会被盖住",
            )
        }
    }

    // A denial reports a localized error. A grant does nothing more, so the user has to press
    // again to start recording.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        ModuleAnalytics.logPermission(context, "result_mic", "MicSessionCoordinator", if (granted) 1 else 0)
        if (!granted) {
            onError(context.getString(R.string.ai_chat_voice_permission_denied))
        }
    }

    // Disabled buttons are only dimmed here; the gesture handler itself checks enabledState. The
    // recorded window top is what the cancel-zone test uses.
    val holdSurfaceModifier = modifier
        .heightIn(min = height)
        .alpha(if (enabled) 1.0f else 0.55f)
        .onGloballyPositioned { coords ->
            buttonTopInWindow = coords.positionInWindow().y
        }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed=false so a press is still seen when a child has consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Presses while disabled or while a previous hold awaits its final text are left
                // unconsumed and ignored.
                if (!enabledState.value || awaitingFinalSlot.awaiting) return@awaitEachGesture
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Requests the permission and abandons this gesture; recording never starts on
                    // this press.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return@awaitEachGesture
                }
                down.consume()
                composerHoldHaptic(context)
                // Per-hold state is cleared before beginHold, so the first snapshot starts with no
                // text, no cancel zone and an empty waveform.
                autoFinishedSlot.done = false
                holdMerge.cancelZone = false
                holdMerge.partialText = ""
                holdMerge.sampler.reset()
                beginHold()
                val currentUidStr = uidStrState.value
                if (currentUidStr.isNotBlank()) session.ensureConnected(currentUidStr)
                // A start failure resets the UI, which also ends the hold, and reports the
                // exception message, or an empty string if it has none. The recorder reports a
                // failed start by returning false, and the session by returning no utterance id;
                // both become that exception.
                val started = runCatching {
                    check(recorder.start()) { context.getString(R.string.stt_failed_retry) }
                    val utt = session.begin() ?: run {
                        recorder.stop()
                        error(context.getString(R.string.stt_failed_retry))
                    }
                    VoiceHoldSttPcmDump.begin(utt)
                }
                if (started.isFailure) {
                    resetVoiceUi("start_failed")
                    onErrorState.value(started.exceptionOrNull()?.message ?: "")
                    return@awaitEachGesture
                }
                emitVisibleSnap(reason = "down")
                val downAtMs = SystemClock.uptimeMillis()
                var released = false
                while (true) {
                    // Only the original pointer is tracked. If it vanishes from an event, the loop
                    // exits with released=false, which is handled as a cancel.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        released = true
                        break
                    }
                    // 按钮顶部窗口坐标加指针相对位置，得到指针的窗口 Y
                    val bandBottom = cancelHitBottomPxState.value
                    // An infinite band bottom never counts as cancel. Example: button top at 1500,
                    // pointer local Y of -300 gives window Y 1200; a band bottom of 1250 puts it
                    // in the cancel zone. A snapshot is emitted only when the zone flips.
                    val inCancel = bandBottom.isFinite() && buttonTopInWindow + change.position.y <= bandBottom
                    if (inCancel != holdMerge.cancelZone) {
                        holdMerge.cancelZone = inCancel
                        emitVisibleSnap(reason = "cancel_zone")
                    }
                    change.consume()
                }
                // 已因最长录音时长自动结束
                if (autoFinishedSlot.done) return@awaitEachGesture
                recorder.stop()
                val heldMs = SystemClock.uptimeMillis() - downAtMs
                // Example: a clean release after 200 ms is below 250 and is cancelled as too
                // short. A lost pointer or a release inside the cancel zone is cancelled as well.
                if (!released || holdMerge.cancelZone || heldMs < MIN_VOICE_HOLD_STT_DURATION_MS) {
                    session.cancel()
                    resetVoiceUi(if (holdMerge.cancelZone) "cancel" else "too_short")
                    onHoldCancelState.value()
                    return@awaitEachGesture
                }
                // Only a clean, long-enough release outside the cancel zone reaches transcription.
                finishHoldAwaitFinal("release", "release")
            }
        }

    // Button face with a fixed single-line label that is ellipsized when the button is narrow.
    LiquidGlassSurface(
        holdSurfaceModifier,
        22.dp,
        Color.White,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.assistant_voice_hold_to_talk),
                color = Color.Black,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
