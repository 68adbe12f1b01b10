/*
 * Two composable effects tie the detail screen's chrome to a ScrollState through snapshotFlow.
 * AttachScrollState shows the chrome at the top or on an upward drag, and hides it on a downward
 * drag past tuned thresholds. PinScrollToBottomOnTopInset records whether content rests at the
 * bottom and scrolls back there when the chrome shows or the top padding changes.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp

/** Shows or hides the detail chrome as the given scroll state moves. */
@Composable
fun DetailScrollChromeState.AttachScrollState(
  scrollState: ScrollState,
  enabled: Boolean = true,
) {
  val state = this
  LaunchedEffect(state, scrollState, enabled) {
    if (!enabled) return@LaunchedEffect
    var lastValue = scrollState.value
    var dragging = scrollState.isScrollInProgress
    // The chrome starts shown unless a drag is already under way.
    if (!dragging) {
      state.show()
    }
    snapshotFlow { scrollState.value to scrollState.isScrollInProgress }.collect { (value, scrolling) ->
      val delta = value - lastValue
      when {
        value <= 0 -> state.show()
        !scrolling -> {
          if (dragging) {
            dragging = false
            lastValue = value
          }
        }
        // The first scrolling frame only resets the baseline, so the jump at the start of a drag
        // never counts as delta.
        scrolling && value > 0 && !dragging -> {
          dragging = true
          lastValue = value
        }
        // Example: lastValue 100 and value 130 give a delta of 30, which hides the chrome if it
        // exceeds dragHideDeltaPx.
        delta > EntryGlassTuning.detailChrome.dragHideDeltaPx -> state.hide()
        delta < -EntryGlassTuning.detailChrome.dragShowDeltaPx -> state.show()
      }
      // Delta is measured per emission, not from where the drag began.
      lastValue = value
    }
  }
}

/** When the top chrome changes height, keep the content at the bottom if it was already resting there. */
@Composable
fun PinScrollToBottomOnTopInset(
  scrollState: ScrollState,
  chromeVisible: Boolean,
  bodyTopPadding: Dp,
  enabled: Boolean = true,
) {
  var shouldPinBottom by remember(scrollState) { mutableStateOf(false) }
  LaunchedEffect(scrollState, enabled) {
    if (!enabled) return@LaunchedEffect
    snapshotFlow {
      // One pixel of slack counts a position just short of maxValue as the bottom, and content
      // with no scroll range always counts.
      val atBottom = scrollState.maxValue <= 0 || scrollState.value >= (scrollState.maxValue - 1)
      atBottom to scrollState.isScrollInProgress
    }.collect { (atBottom, scrolling) ->
      shouldPinBottom = atBottom && !scrolling
    }
  }
  // bodyTopPadding is a key only so that a change in padding reruns the pin.
  LaunchedEffect(chromeVisible, bodyTopPadding, enabled, shouldPinBottom) {
    if (!enabled || !chromeVisible || !shouldPinBottom) return@LaunchedEffect
    scrollState.scrollTo(scrollState.maxValue)
  }
}
