/*
 * Plain JUnit checks, without Robolectric or an activity, of pure rules used by the chat pages.
 * They cover the aiChat route encoding, AssistantPrefs' mapping between local and cloud values,
 * the reading of a streamed reply line, plain and rich text from markdown table cells, and a
 * scrollbar's drag delta.
 */
package com.example.dymestyandroid.chat

import androidx.compose.foundation.gestures.ScrollableState
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.buildAiChatRoute
import com.example.dymestyandroid.ui.components.common.ScrollDeltaApplicator
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import com.example.dymestyandroid.ui.markdown.buildTableCellRichText
import com.example.dymestyandroid.ui.markdown.extractPlainTextFromTableCell
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the chat pages rest on: their routes, the settings' cloud scale and markdown tables. */
class ChatRulesTest {
    @Test
    fun aChatRouteKeepsIdsWithRouteCharactersAndMarksAnEmptySession() {
        // Reserved characters in the path segment are percent-encoded ("/" to %2F, "?" to %3F, "%"
        // to %25), and "&" in the query value becomes %26.
        assertEquals("aiChat/a%2Fb%3Fc%25/7/translation?operationId=op%261", buildAiChatRoute("a/b?c%", 7, "translation", "op&1"))
        // A blank id becomes "_", and the other path parts take the defaults -1 and recording.
        assertEquals("aiChat/_/-1/recording", buildAiChatRoute(" "))
        // "_" decodes back to an empty session id.
        assertEquals("", decodeAiChatSessionIdFromRoute("_"))
    }

    @Test
    fun assistantSettingsMapToTheCloudScaleAndBadValuesFallBack() {
        // Local size 0 maps to cloud 1.
        assertEquals(1, AssistantPrefs.localFontSizeToCloud(0))
        // An out-of-range cloud size, such as 9, maps to local 4, and cloud 0 maps to local 0.
        assertEquals(4, AssistantPrefs.cloudFontSizeToLocal(9))
        assertEquals(0, AssistantPrefs.cloudFontSizeToLocal(0))
        // The cloud value is trimmed before it is matched.
        assertEquals(AssistantPrefs.OPEN_MODE_NEW_SESSION, AssistantPrefs.cloudOpenModeToLocal(" new_session "))
        // An unknown local mode falls back to "LAST_SESSION".
        assertEquals("LAST_SESSION", AssistantPrefs.localOpenModeToCloud("bogus"))
    }

    @Test
    fun aReplyChunkWithANullDoneFieldKeepsItsText() = runBlocking {
        val events = mutableListOf<AiChatStreamEvent>()
        // A "done" field that is null must not drop the chunk; its text still arrives as one
        // TextDelta.
        AiChatStreamController().consumeSseLines(
            "data: {\"type\":\"text\",\"text\":\"Hi\",\"done\":null}\n".toResponseBody(),
        ) { events.add(it) }
        assertEquals(listOf<AiChatStreamEvent>(AiChatStreamEvent.TextDelta("Hi")), events)
    }

    @Test
    fun aTableCellWithStyledWordsShowsEachWordOnce() {
        val doc = Parser.builder().extensions(listOf(TablesExtension.create())).build()
            .parse("| Name |\n|---|\n| a *b* c |")
        // In commonmark, the document's first child is the table block, its last child is the
        // body, then the first row and its first cell.
        val cell = doc.firstChild.lastChild.firstChild.firstChild as TableCell
        // The cell holds "a", an emphasised "b" and "c"; the emphasis must not make "b" appear
        // twice in the rich text or the plain text.
        assertEquals("a b c", buildTableCellRichText(cell) {}.text)
        assertEquals("a b c", extractPlainTextFromTableCell(cell))
    }

    @Test
    fun aTableScrollbarDraggedPastTheEndComesBackAtOnce() {
        var offset = 0f
        val table = ScrollableState { d ->
            val next = (offset + d).coerceIn(0f, 100f)
            (next - offset).also { offset = next }
        }
        val drag = ScrollDeltaApplicator(table)
        // Three drags of 80 ask for 240, but the offset stops at 100; the later -10 gives 90, so
        // the overshoot is not held back.
        repeat(3) { drag.apply(80f) }
        drag.apply(-10f)
        assertEquals(90f, offset)
    }
}
