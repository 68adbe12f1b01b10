/*
 * Helpers for the AI chat screen. One applies a confirmed message edit through the view model. Two
 * scroll a lazy chat list to its last item, one instantly with correction passes and one animated.
 * The last turns a session timestamp string into local "yyyy-MM-dd HH:mm" text, trying parsers in
 * a fixed order and falling back to the raw input.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.yield

/** Closes the edit sheet, clears the editing id and submits the new text for that message. */
private fun onEditConfirmed(
    model: AiChatViewModel,
    editingIdState: MutableState<Long?>,
    editBottomState: MutableState<Boolean>,
    newText: String,
) {
    // Read the id before clearing the state, or the target message is lost; a null id still closes
    // the sheet but submits nothing.
    val id = editingIdState.value
    editBottomState.value = false
    editingIdState.value = null
    if (id != null) {
        model.submitEditUserMessage(id, newText)
    }
}

/** 多次根据真实 viewport / item 位置修正，避免滚动到「倒数第二项」。 */
private suspend fun scrollAiChatToTrueBottom(lazyListState: LazyListState, lastIndex: Int) {
    // A negative index means an empty list, so there is nothing to scroll to.
    if (lastIndex < 0) return
    try {
        lazyListState.scrollToItem(lastIndex, 0)
        // Each of up to eight passes yields so layout can catch up, re-jumps if the item is not
        // laid out yet, and otherwise closes the gap between the item's bottom and the viewport
        // end.
        repeat(8) {
            yield()
            val info = lazyListState.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == lastIndex }
            if (item == null) {
                lazyListState.scrollToItem(lastIndex, 0)
                return@repeat
            }
            val itemBottom = item.offset + item.size
            val viewportEnd = info.viewportEndOffset
            val delta = itemBottom - viewportEnd
            // A gap of 2 px or less counts as reaching the bottom. For example, an item bottom of
            // 1210 against a viewport end of 1200 gives a delta of 10, so the list scrolls by 10.
            if (delta <= 2) return
            lazyListState.scroll { scrollBy(delta.toFloat()) }
        }
    } catch (e: Throwable) {
        // Scrolling failures are ignored.
    }
}

private suspend fun animateScrollAiChatToBottom(lazyListState: LazyListState, lastIndex: Int) {
    if (lastIndex < 0) return
    // Animation failures are swallowed.
    runCatching { lazyListState.animateScrollToItem(lastIndex, 0) }
}

/**
 * 将会话的 last_message_at（ISO-8601 / OffsetDateTime 等形式）转为本地时区下易读显示。
 */
fun formatSessionLastMessageAt(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return ""
    val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val zone = ZoneId.systemDefault()
    // Text carrying an offset keeps its instant and is shifted to the local zone; zone-less forms
    // below are read as local time.
    return runCatching {
        OffsetDateTime.parse(trimmed).atZoneSameInstant(zone).format(pattern)
    }.getOrNull()
        ?: runCatching {
            Instant.parse(trimmed).atZone(zone).format(pattern)
        }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .atZone(zone)
                .format(pattern)
        }.getOrNull()
        ?: runCatching {
            // A space separator becomes 'T', and the text is cut to 19 characters, which drops
            // anything past the seconds.
            val normalized = (
                if (trimmed.contains(' ') && !trimmed.contains('T')) {
                    trimmed.replaceFirst(" ", "T")
                } else {
                    trimmed
                }
                ).take(19)
            LocalDateTime.parse(normalized)
                .atZone(zone)
                .format(pattern)
        }.getOrNull()
        ?: run {
            val epochK = trimmed.toLongOrNull()
            if (epochK != null) {
                // Values below 10^12 are taken as epoch seconds, so 1700000000 becomes
                // 1700000000000 ms.
                val ms = if (epochK < 1_000_000_000_000L) epochK * 1000L else epochK
                runCatching {
                    Instant.ofEpochMilli(ms).atZone(zone).format(pattern)
                }.getOrNull()
            } else null
        }
        ?: raw
}
