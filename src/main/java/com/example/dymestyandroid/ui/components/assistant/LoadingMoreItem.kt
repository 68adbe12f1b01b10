/*
 * Draws the footer of a lazy list according to the shared loading flag. While the flag is true, it
 * shows a 28 dp spinner in primaryBlue, centred in a full-width box with 16 dp vertical padding.
 * Otherwise it shows an 8 dp gap. Each branch opens a replace group with its own key, so switching
 * between spinner and gap does not reuse the other branch's slots.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.primaryBlue

/**
 * Footer item of the resource list: a spinner while more entries are loading,
 * otherwise a small gap.
 */
internal class LoadingMoreItem(val loadingMoreDelegate: MutableState<Boolean>) :
  Function3<LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(
    `$this$item`: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // When the 0x11 bits read 16 (bit 4 set, bit 0 clear) and skipping is allowed, the footer
    // keeps its last output.
    if (`$changed` and 17 == 16 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -458368517,
          `$changed`,
          -1,
          "com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourcePickerSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AssistantVoiceResourcePickerSheet.kt:602)",
        )
      }
      // Reading the state's value here makes the footer recompose whenever the loading flag flips.
      if (loadingMoreDelegate.value) {
        `$composer`.startReplaceGroup(-961073938)
        Box(
          modifier =
            Modifier.fillMaxWidth()
              .padding(
                horizontal = 0.dp,
                vertical = 16.dp,
              ),
          contentAlignment = Alignment.Center,
        ) {
          // 0x36 marks the modifier and colour arguments as fixed, so the indicator need not
          // compare them.
          CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = primaryBlue,
            composer = `$composer`,
            `$changed` = 0x36,
          )
        }
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(-960370765)
        // The flag 6 likewise marks the modifier as fixed.
        Spacer(Modifier.height(8.dp), `$composer`, 6)
        `$composer`.endReplaceGroup()
      }
      // This closes the trace section opened above, and only while tracing is active.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
