/*
 * Holds one chat message from Gson, which accepts camelCase or snake_case keys for the id,
 * language code and creation time.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class MessageList(
    @SerializedName(value = "id", alternate = ["messageId", "message_id"])
    val id: Long? = null,
    @SerializedName(value = "contentLanguageCode", alternate = ["content_language_code"])
    val contentLanguageCode: String? = null,
    val role: String,
    val content: String,
    @SerializedName(value = "createTime", alternate = ["create_time"])
    val createTime: Long? = null,
    val selectedResources: List<AiChatSelectedResourceResp>? = null
)
