/*
 * Converts scroll positions to scrollbar thumb offsets, and thumb drag pixels to scroll amounts.
 */
package com.example.dymestyandroid.ui.components.common

internal data class ThumbMetrics(
  val trackLength: Float,
  val thumbLength: Float,
) {
  /**
   * The floor of 1 avoids dividing by zero when the thumb fills the track.
   */
  fun thumbTravel(): Float = (trackLength - thumbLength).coerceAtLeast(1f)

  fun thumbOffset(scrollValue: Float, maxScroll: Float): Float {
    if (maxScroll <= 0f) return 0f
    val fraction = (scrollValue / maxScroll).coerceIn(0f, 1f)
    return fraction * thumbTravel()
  }

  fun scrollPerThumbPx(maxScroll: Float): Float = maxScroll / thumbTravel()
}
