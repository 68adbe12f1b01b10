package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import com.example.dymestyandroid.utils.DurationFormatter
import java.util.Locale
import kotlinx.coroutines.yield

private fun parseTranscriptToBubbles(transcript: String): List<Pair<Boolean, String>> {
    // isUser=true => 用户（you:/user:）；false => agent
    val raw = transcript.trim()
    if (raw.isEmpty()) return listOf(false to "No transcript.")

    val lines = raw.split("\n")
    val result = ArrayList<Pair<Boolean, String>>()

    var currentIsUser = false
    val buf = StringBuilder()

    fun flush() {
        val s = buf.toString().trim()
        if (s.isNotEmpty()) result.add(currentIsUser to s)
        buf.setLength(0)
    }

    val agentPrefixes = listOf("agent:", "agent：")
    val youPrefixes = listOf("you:", "you：", "user:", "user：")

    for (ln0 in lines) {
        val ln = ln0.trim()
        if (ln.isEmpty()) {
            // 空行作为段落分隔
            flush()
            continue
        }

        // Locale.ROOT keeps prefix matching independent of the device locale.
        val low = ln.lowercase(Locale.ROOT)
        val ap = agentPrefixes.firstOrNull { low.startsWith(it) }
        val yp = youPrefixes.firstOrNull { low.startsWith(it) }

        if (ap != null) {
            flush()
            currentIsUser = false
            buf.append(ln.drop(ap.length).trim())
            buf.append('\n')
        } else if (yp != null) {
            flush()
            currentIsUser = true
            buf.append(ln.drop(yp.length).trim())
            buf.append('\n')
        } else {
            // Unprefixed lines stay with the current speaker, and text before any prefix counts as
            // agent. After a blank line, the same speaker starts a new bubble.
            buf.append(ln)
            buf.append('\n')
        }
    }
    flush()

    // A transcript holding only bare prefixes such as "agent:" adds no bubbles, so the whole raw
    // text falls back to a single agent bubble.
    if (result.isEmpty()) result.add(false to raw)
    return result
}

/**
 * 列表滚到“真正底部”。
 * 底部判定用 layoutInfo：最后一条的 offset+size 接近 viewportEndOffset。
 */
private suspend fun LazyListState.scrollAssistantToTrueBottom(lastIndex: Int) {
    if (lastIndex < 0) return
    try {
        scrollToItem(lastIndex, scrollOffset = 0)
        // 最多修正 8 轮，直到贴底。
        repeat(8) {
            // Yield so layoutInfo reflects the previous scroll before measuring.
            yield()
            val layout = layoutInfo
            // If the last item is not laid out yet, jump to it again and let the next round
            // re-measure; this still uses up one of the 8 rounds.
            val last = layout.visibleItemsInfo.firstOrNull { it.index == lastIndex } ?: run {
                scrollToItem(lastIndex, scrollOffset = 0)
                return@repeat
            }
            // A positive gap means the last item runs past the viewport end. For example, offset
            // 900 + size 300 − viewport end 1150 = 50, so the list scrolls 50px. A gap of up to
            // 2px counts as flush.
            val bottomGap = (last.offset + last.size) - layout.viewportEndOffset
            if (bottomGap > 2) {
                scroll { scrollBy(bottomGap.toFloat()) }
            } else {
                return
            }
        }
    } catch (e: Throwable) {
        // ignore
    }
}

private suspend fun LazyListState.animateScrollAssistantToBottom(lastIndex: Int) {
    if (lastIndex < 0) return
    try {
        animateScrollToItem(lastIndex, scrollOffset = 0)
    } catch (e: Throwable) {
        // ignore
    }
}

/** 自开始起已过时长。 */
@Deprecated("使用 DurationFormatter.formatElapsedShort() 替代", ReplaceWith("DurationFormatter.formatElapsedShort(startAtMillis)"))
private fun formatElapsedShort(startAtMillis: Long): String {
    return DurationFormatter.formatElapsedShort(startAtMillis)
}

/** 以秒数表示的时长。 */
@Deprecated("使用 DurationFormatter.formatDurationShort() 替代", ReplaceWith("DurationFormatter.formatDurationShort(totalSeconds)"))
private fun formatDurationShort(totalSeconds: Long?): String {
    return DurationFormatter.formatDurationShort(totalSeconds)
}
