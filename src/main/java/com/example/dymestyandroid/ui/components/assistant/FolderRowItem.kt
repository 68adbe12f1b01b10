/*
 * Renders one folder row of a lazy list. It takes the entry at the given index from the shared
 * items list, casts it to VoiceResourceFolderItem, and passes its title and count to
 * PickerFolderRow. The click handler is a BrowseFolderAction built from that folder and the shared
 * browsing state. It is stored in the composer's remembered slot and rebuilt only when either of
 * those two changes.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Renders one folder entry; tapping it opens that folder. */
internal class FolderRowItem(
  private val items: List<Any?>,
  private val browsingFolderDelegate: MutableState<VoiceResourceFolderBrowse?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    var `$dirty` = `$changed`
    sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
    // Bits 0x6 describe the scope argument; if the caller left them unset, the scope is compared
    // here and 4 (changed) or 2 (same) is recorded.
    if (`$changed` and 0x6 == 0) {
      `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
    }
    if (`$changed` and 0x30 == 0) {
      `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
    }
    // The masked value is 146 (2 + 16 + 128) only when scope and index are both marked unchanged,
    // so the row keeps its previous output.
    if (`$dirty` and 0x93 == 146 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -632812321,
        `$dirty`,
        -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
      )
    }
    // An index outside the list, or an entry of another type, throws here.
    val folding = items[index] as VoiceResourceFolderItem
    `$composer`.startReplaceGroup(-966235344)
    val title = folding.title
    val count = folding.count
    `$composer`.startReplaceGroup(1215762621)
    // A non-short-circuit or makes both changed checks always run, so the composer's comparison
    // slots stay aligned.
    val invalid =
      `$composer`.changed(browsingFolderDelegate) or
        `$composer`.changed(folding)
    var it = `$composer`.rememberedValue()
    // Empty means nothing has been stored yet, as on first composition.
    if (invalid || it == Composer.Companion.Empty) {
      val value = BrowseFolderAction(folding, browsingFolderDelegate)
      it = value
      `$composer`.updateRememberedValue(it)
    }
    `$composer`.endReplaceGroup()
    PickerFolderRow(
      title,
      count,
      it as Function0<Unit>,
      `$composer`,
      0,
    )
    `$composer`.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
