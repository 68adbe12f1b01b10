/*
 * Requests one page of a conversation's detail from the remote API. It returns the data only when
 * the response has code 200 and a non-null body, and logs any other outcome and returns null. A
 * null source or conversation id is sent as an empty string.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle

import java.util.concurrent.CancellationException

internal suspend fun fetchDetailPageFromRemote(
    page: Int,
    fetchSource: String?,
    fetchConversationId: String?,
    effectivePageSize: Int
): AiConversationHistoryDetailResp? {
    // Thrown errors become a null response, but cancellation is rethrown so it is not treated as a
    // failed request.
    val resp = runCatching {
        ApiProvider.service.aiHistoryConversationsDetail(
            AiConversationHistoryDetailReq(
                sourceType = fetchSource.orEmpty(),
                conversationId = fetchConversationId.orEmpty(),
                pageNum = page,
                pageSize = effectivePageSize
            )
        ).handle()
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        VoiceRtcDiag.e("AiHistoryRepo", "detailRemote exception page=$page: ${e.message}", e)
        null
    }
    val d = resp?.data
    // Both checks are required: a 200 with no data, or data with another code, falls through to
    // the warning and null.
    if (resp?.code == 200 && d != null) return d
    VoiceRtcDiag.w("AiHistoryRepo", "detailRemote page=$page failed code=${resp?.code} msg=${resp?.message}")
    return null
}
