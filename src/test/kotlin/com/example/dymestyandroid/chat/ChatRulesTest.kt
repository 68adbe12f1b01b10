package com.example.dymestyandroid.chat

import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.buildAiChatRoute
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the chat pages rest on: their routes and the settings' cloud scale. */
class ChatRulesTest {
    @Test
    fun aChatRouteKeepsIdsWithRouteCharactersAndMarksAnEmptySession() {
        assertEquals("aiChat/a%2Fb%3Fc%25/7/translation?operationId=op%261", buildAiChatRoute("a/b?c%", 7, "translation", "op&1"))
        assertEquals("aiChat/_/-1/recording", buildAiChatRoute(" "))
        assertEquals("", decodeAiChatSessionIdFromRoute("_"))
    }

    @Test
    fun assistantSettingsMapToTheCloudScaleAndBadValuesFallBack() {
        assertEquals(1, AssistantPrefs.localFontSizeToCloud(0))
        assertEquals(4, AssistantPrefs.cloudFontSizeToLocal(9))
        assertEquals(0, AssistantPrefs.cloudFontSizeToLocal(0))
        assertEquals(AssistantPrefs.OPEN_MODE_NEW_SESSION, AssistantPrefs.cloudOpenModeToLocal(" new_session "))
        assertEquals("LAST_SESSION", AssistantPrefs.localOpenModeToCloud("bogus"))
    }

    @Test
    fun aReplyChunkWithANullDoneFieldKeepsItsText() = runBlocking {
        val events = mutableListOf<AiChatStreamEvent>()
        AiChatStreamController().consumeSseLines(
            "data: {\"type\":\"text\",\"text\":\"Hi\",\"done\":null}\n".toResponseBody(),
        ) { events.add(it) }
        assertEquals(listOf<AiChatStreamEvent>(AiChatStreamEvent.TextDelta("Hi")), events)
    }
}
