/*
 * Draws a draggable round orb over its container that opens the AI chat on a tap, and after a drag
 * snaps the orb to the nearer side edge and saves where it rests. The orb's position is held in a
 * nullable offset state. An effect fills that state from saved fractions, or from a bottom-right
 * default, whenever the container size changes. The gesture handler then moves the orb and
 * persists its position. A tap is told apart from a drag by total pointer travel, and taps are
 * rate-limited with elapsed-realtime timestamps.
 */
package com.example.dymestyandroid.ui.components

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AiChatPrefs
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import kotlin.math.hypot

private val OrbDp = 42.dp

/**
 * A tap is accepted only if at least this many milliseconds have passed since the last accepted
 * tap.
 */
private const val ORB_TAP_DEBOUNCE_MS = 500L

@Composable
fun FloatingAiChatOrbOverlay(
  visible: Boolean,
  contentDescription: String,
  onOpenAiChat: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Returning before the remember calls lets the remembered state leave composition while hidden,
  // so the position is read again from prefs when the orb reappears.
  if (!visible) return

  val density = LocalDensity.current
  val appContext = LocalContext.current.applicationContext
  var offsetPx by remember { mutableStateOf<Offset?>(null) }
  var lastTapElapsedMs by remember { mutableLongStateOf(0L) }

  BoxWithConstraints(modifier = modifier.fillMaxSize()) {
    val maxWPx = with(density) { maxWidth.toPx() }
    val maxHPx = with(density) { maxHeight.toPx() }
    val orbPx = with(density) { OrbDp.toPx() }
    val topMarginPx = with(density) { 56.dp.toPx() }
    val maxX = (maxWPx - orbPx).coerceAtLeast(0f)
    // Keeping maxY at least topMarginPx means every later coerceIn(topMarginPx, maxY) has a valid
    // range, even in a very short container.
    val maxY = (maxHPx - orbPx).coerceAtLeast(topMarginPx)
    // Sits 48dp above the bottom edge. For example, with maxHPx 2000, orbPx 126 and 48dp = 144px,
    // this gives 1730.
    val defaultRestingY = (maxHPx - orbPx - with(density) { 48.dp.toPx() }).coerceIn(topMarginPx, maxY)

    // Saved fractions take priority over the current offset, so after a resize the stored position
    // is mapped onto the new bounds.
    LaunchedEffect(maxWPx, maxHPx, maxX, maxY, topMarginPx, defaultRestingY) {
      // Skips the run until the container has a real size.
      if (maxWPx <= 0f || maxHPx <= 0f) return@LaunchedEffect
      val frac = AiChatPrefs.getFloatingAiOrbPositionFrac(appContext)
      val current = offsetPx
      when {
        frac != null -> {
          val x = (frac.first * maxX).coerceIn(0f, maxX)
          // For example, with frac.second 0.5, topMarginPx 150 and maxY 1850, y becomes 150 + 0.5
          // × 1700 = 1000.
          val y = (topMarginPx + frac.second * (maxY - topMarginPx)).coerceIn(topMarginPx, maxY)
          offsetPx = Offset(x, y)
        }
        current == null -> {
          offsetPx = Offset(maxX, defaultRestingY)
        }
        else -> {
          offsetPx = Offset(
            current.x.coerceIn(0f, maxX),
            current.y.coerceIn(topMarginPx, maxY),
          )
        }
      }
    }

    // Nothing is drawn until the effect has set a position.
    val off = offsetPx ?: return@BoxWithConstraints

    LiquidGlassSurface(
      modifier = Modifier
        .offset { IntOffset(off.x.toInt(), off.y.toInt()) }
        .size(OrbDp)
        .pointerInput(maxWPx, maxHPx, orbPx, topMarginPx, maxX, maxY) {
          awaitEachGesture {
            // A down that a child has already consumed still starts a gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            val start = offsetPx ?: return@awaitEachGesture
            var pos = start
            var totalDrag = 0f
            drag(down.id) { change ->
              val pc = change.positionChange()
              // Adds up the path length rather than the net distance, so a back-and-forth wiggle
              // still counts toward a drag.
              totalDrag += hypot(pc.x.toDouble(), pc.y.toDouble()).toFloat()
              pos = Offset(
                (pos.x + pc.x).coerceIn(0f, maxX),
                (pos.y + pc.y).coerceIn(topMarginPx, maxY),
              )
              offsetPx = pos
              change.consume()
            }
            // Travel under 24 pixels counts as a tap.
            if (totalDrag < 24f) {
              val now = SystemClock.elapsedRealtime()
              if (now - lastTapElapsedMs >= ORB_TAP_DEBOUNCE_MS) {
                lastTapElapsedMs = now
                onOpenAiChat()
              }
            } else {
              // Snap to the nearer horizontal edge and remember the position.
              val centerX = pos.x + orbPx / 2f
              // For example, with width 1080, orbPx 126 and pos.x 400, the center is 463, which is
              // less than 540, so the orb goes left.
              val leftSide = centerX < maxWPx / 2f
              val snappedX = if (leftSide) 0f else maxX
              val snapped = pos.copy(x = snappedX)
              offsetPx = snapped
              persistOrbPosition(maxX, maxY, topMarginPx, appContext, snapped)
            }
          }
        },
      OrbDp / 2,
    ) {
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        Image(
          painter = painterResource(id = R.drawable.icon_rennorio),
          contentDescription = contentDescription,
          modifier = Modifier.fillMaxSize(0.8f),
        )
      }
    }
  }
}

private fun persistOrbPosition(
  maxX: Float,
  maxY: Float,
  topMarginPx: Float,
  context: Context,
  offset: Offset,
) {
  // A zero-width range stores 0 instead of dividing by zero.
  val fx = if (maxX > 0f) offset.x / maxX else 0f
  // When maxY equals topMarginPx, this floor keeps the divisor above zero and fy comes out 0.
  val rangeY = (maxY - topMarginPx).coerceAtLeast(1e-6f)
  val fy = (offset.y - topMarginPx) / rangeY
  AiChatPrefs.saveFloatingAiOrbPositionFrac(context, fx.coerceIn(0f, 1f), fy.coerceIn(0f, 1f))
}
