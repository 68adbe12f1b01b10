/*
 * Wraps the AI chat backend endpoints as suspend calls and keeps no state between calls. Most
 * methods send one request through ApiProvider.service and unwrap it with handle.
 * getAllMessageList feeds getMessageList into AiChatMessageListPager.collectAll and rebuilds a
 * single page from the merged rows. resolveOrCreateSession calls getSessionsList first and
 * createSession only when no listed session matches. The delete methods pick the translation or
 * recording endpoint from chatType.
 */
package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.api.AiChatSttResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.DeleteAllSessionsReq
import com.example.dymestyandroid.api.DeleteSessionReq
import com.example.dymestyandroid.api.GetMessageListReq
import com.example.dymestyandroid.api.GetSessionsListReq
import com.example.dymestyandroid.api.MessageListBack
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.api.RenameSessionReq
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.SessionCreateBody
import com.example.dymestyandroid.api.SessionCreateResp
import com.example.dymestyandroid.api.SessionListBack
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.api.handle

import java.time.ZoneId

import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * AI Chat 数据访问（messageList / sessionsList / stream / rename / stt）。
 */
class AiChatRepository {

  suspend fun getMessageList(
    sessionId: String,
    pageNum: Int = 1,
    pageSize: Int = 50,
  ): ApiResponse<MessageListBack> =
    ApiProvider.service.getMessageList(
      GetMessageListReq(pageNum = pageNum, pageSize = pageSize, sessionId = sessionId)
    ).handle()

  /**
   * 拉取并合并该会话全部消息行；接口为分页时逐页拼接。
   */
  @Suppress("UNCHECKED_CAST")
  suspend fun getAllMessageList(sessionId: String): ApiResponse<MessageListBack> {
    // A blank id returns 400 at once, so no request is sent.
    val key = sessionId.trim()
    if (key.isEmpty()) {
      return ApiResponse<MessageListBack?>(400, "empty sessionId", null) as ApiResponse<MessageListBack>
    }
    // The paging lambda writes these two captured variables. A failed page leaves its response in
    // lastError and makes the lambda return null. If collectAll then yields null, that last
    // failure is returned, or a -1 response if no failure was recorded.
    var lastError: ApiResponse<MessageListBack>? = null
    var lastOk: MessageListBack? = null
    val merged =
      AiChatMessageListPager.collectAll { page ->
        val all = getMessageList(key, pageNum = page, pageSize = 50)
        if (all.code != 200 || all.data == null) {
          lastError = all
          null
        } else {
          lastOk = all.data
          all.data
        }
      }
        ?: return lastError ?: ApiResponse<MessageListBack?>(-1, "load messages failed", null) as ApiResponse<MessageListBack>
    // Totals and page numbers come from the last page that succeeded. If none did, totalElements
    // falls back to the merged row count, and page values fall back to 1.
    val last = lastOk
    val tePath = last?.totalElements ?: merged.size
    val tpPath = last?.totalPages ?: 1
    val pnPath = last?.pageNumber ?: 1
    // All rows are packed into one page with first and last set to true, so callers see a complete
    // list. For example, if the last fetched page reports totalPages 2 and pageNumber 2, those
    // numbers are kept, while content holds every merged row.
    val synthetic =
      MessageListBack(
        content = merged,
        totalElements = tePath,
        totalPages = tpPath,
        pageNumber = pnPath,
        pageSize = 50,
        first = true,
        last = true,
        empty = merged.isEmpty(),
      )
    return ApiResponse(200, "ok", synthetic)
  }

  suspend fun getSessionsList(
    chatType: String?,
    businessId: Long?,
  ): ApiResponse<SessionListBack> =
    ApiProvider.service.getSessionsList(
      GetSessionsListReq(pageNum = 1, pageSize = 50, chatType = chatType, id = businessId)
    ).handle()

  suspend fun createSession(
    chatType: String?,
    businessId: Long?,
    selectedResources: List<RealtimeVoiceSelectedResource>? = null,
  ): ApiResponse<SessionCreateResp> =
    ApiProvider.service.createSession(
      SessionCreateBody(
        chatType = chatType,
        id = businessId,
        timezone = ZoneId.systemDefault().id,
        selectedResources = selectedResources?.takeIf { it.isNotEmpty() },
      ),
    ).handle()

  /** Looks up the file detail for [operationId] and returns its id when positive. */
  suspend fun resolveBusinessIdFromOperationId(operationId: String): Long? {
    val key = operationId.trim()
    if (key.isEmpty()) return null
    // runCatching turns a thrown request error into null, so lookup failures never propagate.
    val detail = runCatching {
      ApiProvider.service.getFileDetail(key).handle()
    }.getOrNull()
    // A null detail also fails this check, because null is not 200. After this line, data is known
    // to be non-null.
    if (detail?.code != 200 || detail.data == null) return null
    val id = detail.data.id
    return id.takeIf { it > 0 }
  }

  /**
   * Finds the session bound to [businessId], creating one when none exists.
   * [chatType] default `"recording"` when blank.
   */
  suspend fun resolveOrCreateSession(
    chatType: String,
    businessId: Long,
  ): ResolveSessionResult? {
    if (businessId <= 0) return null
    // A blank chatType becomes "recording", and the same value is used for both listing and
    // creating.
    val run = chatType.trim().ifBlank { "recording" }
    val list =
      runCatching { getSessionsList(chatType = run, businessId = businessId) }.getOrNull()
        ?: return null
    if (list.code != 200 || list.data == null) return null
    val sessions = list.data.content
    // A session matches when its audioRecordId equals businessId, and only the returned list is
    // searched.
    val hit = sessions.find { it.audioRecordId.toLong() == businessId }
    if (hit != null) {
      return ResolveSessionResult(
        sessionId = hit.sessionId,
        sessions = sessions,
        totalElements = list.data.totalElements,
      )
    }
    // sessions is the list fetched before creation, so it does not include the new session.
    val created = runCatching { createSession(chatType = run, businessId = businessId) }.getOrNull()
    if (created == null || created.code != 200) return null
    val sid = created.data?.sessionId?.trim().orEmpty()
    if (sid.isEmpty()) return null
    return ResolveSessionResult(
      sessionId = sid,
      sessions = sessions,
      totalElements = list.data.totalElements,
    )
  }

  /** Streaming chat — caller owns [ResponseBody] and must close it. */
  suspend fun streamChat(body: StreamChatReq): ResponseBody =
    ApiProvider.service.streamChat(body)

  /**
   * As with streamChat, the caller owns the returned body and must close it.
   */
  suspend fun restartStreamChat(body: RestartStreamChatReq): ResponseBody =
    ApiProvider.service.restartStreamChat(body)

  /**
   * Returns true only when the unwrapped code is 200.
   */
  suspend fun renameSession(sessionId: String, title: String): Boolean =
    ApiProvider.service.renameSession(
      RenameSessionReq(sessionId = sessionId, title = title)
    ).handle().code == 200

  suspend fun deleteSession(sessionId: String, chatType: String): Boolean =
    deleteSessions(listOf(sessionId), chatType)

  suspend fun deleteSessions(sessionIds: Collection<String>, chatType: String): Boolean {
    // Ids are normalized first. For example, ["a", " a ", ""] becomes ["a"], and an empty result
    // returns false without sending a request.
    val ids = sessionIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (ids.isEmpty()) return false
    val type = chatType.trim().ifBlank { "recording" }
    // Only the exact value "translation" uses the translation endpoint, and every other type
    // deletes recording sessions.
    val resp = if (type == "translation") {
      ApiProvider.service.deleteTranslationSession(
        DeleteSessionReq(sessionIds = ids)
      )
    } else {
      ApiProvider.service.deleteRecordingSession(
        DeleteSessionReq(sessionIds = ids)
      )
    }
    return resp.handle().code == 200
  }

  suspend fun deleteAllSessions(businessId: Long, chatType: String): Boolean {
    // A non-positive businessId returns false without any request.
    if (businessId <= 0L) return false
    val type = chatType.trim().ifBlank { "recording" }
    val resp = if (type == "translation") {
      ApiProvider.service.deleteAllTranslationSessions(
        DeleteAllSessionsReq(id = businessId)
      )
    } else {
      ApiProvider.service.deleteAllRecordingSessions(
        DeleteAllSessionsReq(id = businessId)
      )
    }
    return resp.handle().code == 200
  }

  /**
   * Sends the given body as the file part of the speech-to-text request.
   */
  suspend fun stt(body: RequestBody): ApiResponse<AiChatSttResp> =
    ApiProvider.service.aiChatStt(body = body).handle()
}
