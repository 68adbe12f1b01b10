/*
 * Requests one page of a conversation's history detail remotely and reduces every outcome to that
 * page's data or null; errors are logged under AiHistoryRepo, not thrown, and only cancellation
 * escapes.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle

import java.util.concurrent.CancellationException

private suspend fun fetchDetailPageFromRemote(
    page: Int,
    fetchSource: String,
    fetchConversationId: String,
    size: Int,
): AiConversationHistoryDetailResp? {
    val remoteRes =
        runCatching {
            ApiProvider.service.aiHistoryConversationsDetail(
                AiConversationHistoryDetailReq(
                    sourceType = fetchSource,
                    conversationId = fetchConversationId,
                    pageNum = page,
                    pageSize = size,
                ),
            ).handle()
        }.onFailure { err ->
            if (err is CancellationException) throw err
            // Cancellation is rethrown above so the coroutine stops; other throwables are logged
            // and become null.
            VoiceRtcDiag.e(
                "AiHistoryRepo",
                "detailRemote exception page=$page: ${err.message}",
                err,
            )
        }.getOrNull()
    // Needs code 200 and non-null data; code 500, or 200 with null data, both reach the warning.
    val data = remoteRes?.takeIf { it.code == 200 }?.data
    return if (data != null) {
        data
    } else {
        // After an exception this also logs, with code=null and msg=null.
        VoiceRtcDiag.w(
            "AiHistoryRepo",
            "detailRemote page=$page failed code=${remoteRes?.code} msg=${remoteRes?.message}",
        )
        null
    }
}
