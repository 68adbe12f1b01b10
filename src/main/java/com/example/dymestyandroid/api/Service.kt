/*
 * Declares the app's HTTP endpoints as a Retrofit interface, plus an extension that watches parsed
 * replies for the token-expired code 2004. Most methods are suspend functions whose reply is
 * converted into ApiResponse<T>; a caller runs them in a coroutine and can chain handle() so that
 * a 2004 reply reaches ApiProvider.handleTokenExpired before the caller reads it. The streaming
 * methods return a raw ResponseBody, or a Call for autoSynthesizeStream, which the caller reads as
 * data arrives and must close. A few calls return other shapes, such as Response<Void>, where only
 * the HTTP status is checked.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.assistant.location.LocationCancelReq
import com.example.dymestyandroid.assistant.location.LocationQueryReq
import com.example.dymestyandroid.assistant.location.LocationResumeReq
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.model.User

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

import timber.log.Timber

/**
 * 处理 API 响应
 * 如果响应码为 2004（Token 过期），交给 Token 过期处理函数
 */
fun <T> ApiResponse<T>.handle(): ApiResponse<T> {
    // 检查是否为 Token 过期错误码
    if (this.code == 2004) {
        // This function keeps no flag, so every response carrying 2004 repeats both the log line
        // and the handleTokenExpired call.
        Timber.tag("ApiResponse").e("🚨 检测到 Token 过期 (2004)，自动处理")
        // 调用 Token 过期处理函数
        ApiProvider.handleTokenExpired()
    }
    // The same object comes back for every code, 2004 included, and nothing is thrown here, so a
    // caller chaining handle() still has to check code and data itself.
    return this
}

/**
 * Same as [ApiResponse.handle], in the call form `handle(response)` that many callers use.
 */
@JvmName("handleResponse")
fun <T> handle(response: ApiResponse<T>): ApiResponse<T> = response.handle()

/**
 * Retrofit builds this interface at runtime. Every path starts with a slash, so it resolves
 * against the host root of the base URL. Suspend methods that return a parsed type throw
 * HttpException on a non-2xx status, while those returning Response<...> leave the status to the
 * caller.
 */
interface Service {
    // login, register and oauthLogin share the ApiResponse<User> result type, so code that reads
    // the signed-in user works the same way for all three.
    @POST("/api/user/login")
    suspend fun login(@Body body: LoginBody): ApiResponse<User>

    @POST("/api/user/register")
    suspend fun register(@Body body: RegisterBody): ApiResponse<User>

    @POST("/api/user/oauth-login")
    suspend fun oauthLogin(@Body body: OAuthLoginBody): ApiResponse<User>

    // ApiResponse<Any?> leaves the payload unparsed, so callers of this call and of resetPassword
    // can rely only on the response code.
    @POST("/api/verification/sendEmail")
    suspend fun sendEmail(@Body body: SendEmailBody): ApiResponse<Any?>

    @POST("/api/user/reset-password")
    suspend fun resetPassword(@Body body: ResetPwdBody): ApiResponse<Any?>

    @POST("/api/user/deactivate")
    suspend fun deactivate(@Body body: deactivateBody): ApiResponse<Long>

    // The uid goes in the query string. For example, getMembershipStatus(7) sends GET
    // /api/subscription/status?uid=7.
    @GET("/api/subscription/status")
    suspend fun getMembershipStatus(@Query("uid") uid: Long): ApiResponse<MembershipStatusResponse>

    // The reply uses the same MembershipStatusResponse model as getMembershipStatus, so the status
    // after a verify is read the same way as a fetched status.
    @POST("/api/subscription/verify")
    suspend fun verifySubscription(@Body body: VerifySubscriptionRequest): ApiResponse<MembershipStatusResponse>

    @POST("/api/subscription/verify-product")
    suspend fun verifyProduct(@Body body: VerifyProductRequest): ApiResponse<Any?>

    @GET("/api/subscription/purchase-guard")
    suspend fun getSubscriptionPurchaseGuard(): ApiResponse<SubscriptionPurchaseGuardResponse>

    @POST("/api/subscription/acknowledge")
    suspend fun acknowledgeSubscription(@Body body: AcknowledgeSubscriptionRequest): ApiResponse<Any?>

    @GET("/api/user/vip/package/list")
    suspend fun getVipPackageList(): ApiResponse<List<UserVipPackage>>

    // Unlike the GET package lists around it, this call is a POST that carries its filters in
    // TimePackageListReq.
    @POST("/api/user/vip/package/time-package/list")
    suspend fun getTimePackageList(@Body body: TimePackageListReq): ApiResponse<List<TimePackageResp>>

    @GET("/api/user/vip/subscription/list")
    suspend fun getUserVipSubscriptionList(): ApiResponse<List<UserVipSubscription>>

    // ---- 录音文件相关 ----
    @GET("/api/user/record")
    suspend fun getRecord(@Query("operationId") operationId: String): ApiResponse<RecordData>

    // 转录接口（表单提交）
    @FormUrlEncoded
    @POST("/api/v2speech/re-recognize")
    suspend fun reRecognize(
        @Field("operationId") operationId: String,
        @Field("uid") uid: Long
    ): ApiResponse<ReRecognizeResult>

    // ---- AI流式接口 ----

    @POST("/api/event/log")
    suspend fun logEvent(@Body body: com.example.dymestyandroid.analytics.AppEventLogRequest): ApiResponse<Any?>

    // @Streaming stops Retrofit from buffering the body, so summary text can be read as
    // server-sent events arrive. The caller owns the returned ResponseBody and must close it, or
    // the connection stays held.
    @Streaming
    @POST("/api/recording/summary/stream")
    @Headers("Accept: text/event-stream")
    suspend fun streamRecordingSummary(@Body body: SummarizeStreamReq): ResponseBody

    // Follows the same streaming and closing rules as streamRecordingSummary, but for a
    // translation history summary.
    @Streaming
    @POST("/api/v2/translation/history/summary/stream")
    @Headers("Accept: text/event-stream")
    suspend fun streamTranslationHistorySummary(@Body body: TranslationHistorySummaryStreamReq): ResponseBody

    // ---- 基础接口 ----
    @GET("/api/user/getUserInfo")
    suspend fun getUserInfo(): ApiResponse<UserInfoResp>


    // One path serves three verbs: POST adds scenarios, PUT replaces them and GET reads them. All
    // three return UserUsageScenarioListResp, so the caller can take the list from any of them.
    @POST("/api/user/usage-scenarios")
    suspend fun addUsageScenarios(@Body body: UserUsageScenarioTypesReq): ApiResponse<UserUsageScenarioListResp>

    @PUT("/api/user/usage-scenarios")
    suspend fun updateUsageScenarios(@Body body: UserUsageScenarioTypesReq): ApiResponse<UserUsageScenarioListResp>

    @GET("/api/user/usage-scenarios")
    suspend fun getUsageScenarios(): ApiResponse<UserUsageScenarioListResp>


    // The conversation list, detail and delete calls all POST JSON bodies, so ids travel in the
    // body and not in the URL.
    @POST("/api/elevenlabs/conversations/list")
    suspend fun elevenConversationsList(@Body body: ElevenConversationListReq): ApiResponse<ElevenConversationListData>

    @POST("/api/elevenlabs/conversations/detail")
    suspend fun elevenConversationsDetail(@Body body: ElevenConversationDetailReq): ApiResponse<ElevenConversationDetailData>

    @POST("/api/elevenlabs/conversations/delete")
    suspend fun deleteElevenConversation(@Body body: DeleteElevenConversationReq): ApiResponse<Any>

    // Returns a parsed TextToSpeechResponse rather than raw audio bytes; the byte stream comes
    // from autoSynthesizeStream instead.
    @POST("/api/text-to-speech/synthesize")
    suspend fun synthesizeSpeech(@Body body: TextToSpeechReq): ApiResponse<TextToSpeechResponse>

    // Each voice-setting call has a plain path and a /v2/ twin that take the same request and
    // result types, so switching versions only changes which method is called.
    @POST("/api/text-to-speech/voice-settings/get")
    suspend fun getTtsVoiceSetting(@Body body: TtsVoiceSettingGetReq): ApiResponse<TtsUserVoiceSetting>

    @POST("/api/text-to-speech/v2/voice-settings/get")
    suspend fun getTtsVoiceSettingV2(@Body body: TtsVoiceSettingGetReq): ApiResponse<TtsUserVoiceSetting>

    @POST("/api/text-to-speech/voice-settings/save")
    suspend fun saveTtsVoiceSetting(@Body body: TtsVoiceSettingSaveReq): ApiResponse<TtsUserVoiceSetting>

    @POST("/api/text-to-speech/v2/voice-settings/save")
    suspend fun saveTtsVoiceSettingV2(@Body body: TtsVoiceSettingSaveReq): ApiResponse<TtsUserVoiceSetting>

    @POST("/api/text-to-speech/voice-settings/delete")
    suspend fun deleteTtsVoiceSetting(@Body body: TtsVoiceSettingDeleteReq): ApiResponse<Any?>

    @POST("/api/text-to-speech/v2/voice-settings/delete")
    suspend fun deleteTtsVoiceSettingV2(@Body body: TtsVoiceSettingDeleteReq): ApiResponse<Any?>

    // Not a suspend function: the caller must execute or enqueue the returned Call and can cancel
    // it. With @Streaming the body is read as it arrives and must be closed after use.
    @Streaming
    @POST("/api/text-to-speech/auto/synthesize-stream")
    fun autoSynthesizeStream(@Body body: AutoTtsSynthesizeReq): Call<ResponseBody>

    // The default argument builds a TtsVoicesReq from its no-argument constructor when the caller
    // passes nothing. Kotlin fills it in before Retrofit sees the call, so the body is never null.
    // listTtsVoicesV2 does the same.
    @POST("/api/text-to-speech/voices")
    suspend fun listTtsVoices(@Body body: TtsVoicesReq = TtsVoicesReq()): ApiResponse<TtsVoicesPackData>

    @POST("/api/text-to-speech/v2/voices")
    suspend fun listTtsVoicesV2(@Body body: TtsVoicesReq = TtsVoicesReq()): ApiResponse<TtsVoicesPackData>

    // summary returns the whole SummaryAIResp in one reply. summaryAsync returns only a start
    // response, and summaryAsyncStatus takes its own status request so the result can be queried
    // later.
    @POST("/api/recording/summary")
    suspend fun summary(@Body body: SummaryReq): ApiResponse<SummaryAIResp>

    @POST("/api/recording/summary/async")
    suspend fun summaryAsync(@Body body: SummaryAsyncReq): ApiResponse<SummaryAsyncStartResp>

    @POST("/api/recording/summary/async/status")
    suspend fun summaryAsyncStatus(@Body body: SummaryAsyncStatusReq): ApiResponse<SummaryAsyncStatusResp>

    // Two title endpoints take different request types but both answer with SummaryTitleResp, so
    // one reader serves both.
    @POST("/api/summary/title")
    suspend fun summaryTitle(@Body body: SummaryTitleReq): ApiResponse<SummaryTitleResp>

    @POST("/api/recording/summary/title")
    suspend fun summaryTitleV2(@Body body: SummaryTitleV2Req): ApiResponse<SummaryTitleResp>

    @POST("/api/device/status/log")
    suspend fun updateLog(@Body body: UpdateLogReq): ApiResponse<String>

    // In this multipart form the file part carries its own name and disposition, while the five
    // text fields get their part names from the @Part values. Callers must wrap plain strings as
    // RequestBody values first.
    @Multipart
    @POST("/api/user/client-log/upload")
    suspend fun uploadClientLog(
        @Part file: MultipartBody.Part,
        @Part("clientPlatform") clientPlatform: RequestBody,
        @Part("deviceModel") deviceModel: RequestBody,
        @Part("softwareVersion") softwareVersion: RequestBody,
        @Part("hardwareVersion") hardwareVersion: RequestBody,
        @Part("remark") remark: RequestBody
    ): ApiResponse<ClientLogUploadResp>

    // The feedback calls come in two shapes: submitFeedback, which returns no parsed payload, and
    // the attachment pair, where prepare returns FeedbackAttachmentsPrepareData and the final
    // submit returns FeedbackSubmitWithAttachmentsData.
    @POST("/api/feedback/attachments/prepare")
    suspend fun prepareFeedbackAttachments(
        @Body body: FeedbackAttachmentsPrepareRequest
    ): ApiResponse<FeedbackAttachmentsPrepareData>

    @POST("/api/feedback/submit")
    suspend fun submitFeedback(
        @Body body: FeedbackSubmitRequest
    ): ApiResponse<Any>

    @POST("/api/feedback/submit-with-attachments")
    suspend fun submitFeedbackWithAttachments(
        @Body body: FeedbackSubmitWithAttachmentsRequest
    ): ApiResponse<FeedbackSubmitWithAttachmentsData>

    // The language goes in the query. For example, firmwareLatest("en") sends GET
    // /api/firmware/latest?langCode=en.
    @GET("/api/firmware/latest")
    suspend fun firmwareLatest(
        @Query("langCode") langCode: String,
    ): ApiResponse<FirmwareLatestResp>

    @POST("/api/android/version/latest")
    suspend fun androidVersionLatest(
        @Body body: AndroidVersionReq
    ): ApiResponse<AndroidVersionResp>

    // Returns the same PresignGetResp model as presignGet below, but the lookup uses only the
    // operationId, on the translation history path.
    @GET("/api/v2/translation/history/presign-get")
    suspend fun getAudioOperationId(@Query("operationId") operationId: String): ApiResponse<PresignGetResp>

    // History and folder listings share the generic TranslationPageResponse wrapper, typed by the
    // item DTO, so paging code can be shared.
    @POST("/api/v2/translation/history/list")
    suspend fun listTranslationHistories(@Body body: TranslationHistoryListReq): ApiResponse<TranslationPageResponse<TranslationHistoryItemDto>>

    @POST("/api/v2/translation/history/summary")
    suspend fun getTranslationSummary(@Body body: TranslationSummaryReq): ApiResponse<TranslationSummaryBack>

    @POST("/api/v2/translation/history/detail")
    suspend fun getTranslationHistoryDetail(@Body body: TranslationHistoryDetailReq): ApiResponse<TranslationHistoryDetailDto>

    // Removing histories and removing folders both take TranslationBatchRemoveReq and return an
    // unparsed payload.
    @POST("/api/v2/translation/history/remove")
    suspend fun removeTranslationHistories(@Body body: TranslationBatchRemoveReq): ApiResponse<Any>

    @POST("/api/v2/translation/history/update")
    suspend fun updateTranslationHistory(@Body body: TranslationHistoryUpdateReq): ApiResponse<Any>

    @POST("/api/v2/translation/folder/list")
    suspend fun listTranslationFolders(@Body body: TranslationFolderListReq): ApiResponse<TranslationPageResponse<TranslationFolderDto>>

    @POST("/api/v2/translation/folder/create")
    suspend fun createTranslationFolder(@Body body: TranslationFolderCreateReq): ApiResponse<TranslationFolderDto>

    @POST("/api/v2/translation/folder/update")
    suspend fun updateTranslationFolder(@Body body: TranslationFolderUpdateReq): ApiResponse<Any>

    @POST("/api/v2/translation/folder/remove")
    suspend fun removeTranslationFolders(@Body body: TranslationBatchRemoveReq): ApiResponse<Any>

    // The id fills the {id} path segment and the uid goes in the query. For example, markRead(42,
    // 7) sends POST /api/messages/42/read?uid=7.
    @POST("/api/messages/{id}/read")
    suspend fun markRead(@Path("id") id: Long, @Query("uid") uid: Long): ApiResponse<Boolean>

    // Both parameters default to null, and Retrofit drops null query values. So files() sends a
    // bare GET /api/user/files, and files(groupCode = "g1") sends ?groupCode=g1.
    @GET("/api/user/files")
    suspend fun files(
        @Query("uid") uid: Int? = null,
        @Query("groupCode") groupCode: String? = null
    ): ApiResponse<List<AudioUploadRecordListDTO>>

    // filePath is left out of the URL when it is null, so the request then carries only uid and
    // operationId.
    @GET("/api/user/files/presign-get")
    suspend fun presignGet(
        @Query("uid") uid: Int,
        @Query("operationId") operationId: String,
        @Query("filePath") filePath: String? = null
    ): ApiResponse<PresignGetResp>

    @GET("/api/user/file/detail")
    suspend fun getFileDetail(
        @Query("operationId") operationId: String
    ): ApiResponse<UserFileDetailResp>

    @POST("/api/user/files/update")
    suspend fun updateFile(
        @Body body: UserFileUpdateReq
    ): ApiResponse<Any>

    // The folder list, create, update and remove calls all POST bodies. Only list and create parse
    // a payload: a page of folders and the created folder.
    @POST("/api/user/folders/list")
    suspend fun listFolders(
        @Body body: UserFolderListReq
    ): ApiResponse<PageResponseUserFolderResp>

    @POST("/api/user/folders/create")
    suspend fun createFolder(
        @Body body: UserFolderCreateReq
    ): ApiResponse<UserFolderResp>

    @POST("/api/user/folders/update")
    suspend fun updateFolder(
        @Body body: UserFolderUpdateReq
    ): ApiResponse<Any>

    @POST("/api/user/folders/remove")
    suspend fun removeFolder(
        @Body body: UserFolderRemoveReq
    ): ApiResponse<Any>

    // @HTTP is needed because Retrofit's @DELETE does not accept a @Body. hasBody = true lets the
    // operation ids travel as JSON inside a DELETE request.
    @HTTP(method = "DELETE", path = "/api/user/remove/records", hasBody = true)
    suspend fun removeRecords(
        @Body body: RemoveRecordsRequest
    ): ApiResponse<Any?>

    // The /v2/ai paths lack the /api prefix that most other calls use, and they also resolve from
    // the host root.
    @POST("/v2/ai/chat/sessions/list")
    suspend fun getSessionsList(@Body body: GetSessionsListReq): ApiResponse<SessionListBack>

    @POST("/api/user/audio-record-update/edit")
    suspend fun editAudioRecord(@Body body: AudioRecordUpdateReq): ApiResponse<AudioRecordUpdateAck>

    // ensure and detail take the same RecordingTopicDirectoryReq and return the same
    // RecordingTopicDirectoryData, so one model covers both.
    @POST("/api/v2/recording/topic-directory/ensure")
    suspend fun ensureRecordingTopicDirectory(
        @Body body: RecordingTopicDirectoryReq
    ): ApiResponse<RecordingTopicDirectoryData>

    @POST("/api/v2/recording/topic-directory/detail")
    suspend fun getRecordingTopicDirectoryDetail(
        @Body body: RecordingTopicDirectoryReq
    ): ApiResponse<RecordingTopicDirectoryData>

    // Opens the correction family. The detail, result, findings page, candidates page, decide,
    // accept-all, retry, cancel, revert and window-state calls below each post their own request
    // type.
    @POST("/api/v2/recording/correction/start")
    suspend fun startRecordingCorrection(
        @Body body: RecordingCorrectionStartReq
    ): ApiResponse<RecordingCorrectionStartResp>

    @POST("/api/v2/recording/correction/detail")
    suspend fun getRecordingCorrectionDetail(
        @Body body: RecordingCorrectionRunIdReq
    ): ApiResponse<RecordingCorrectionDetailResp>

    @POST("/api/v2/recording/correction/result")
    suspend fun getRecordingCorrectionResult(
        @Body body: RecordingCorrectionResultReq
    ): ApiResponse<RecordingCorrectionResultResp>

    @POST("/api/v2/recording/correction/findings/page")
    suspend fun getRecordingCorrectionFindingsPage(
        @Body body: RecordingCorrectionFindingsPageReq
    ): ApiResponse<RecordingCorrectionFindingsPageResp>

    @POST("/api/v2/recording/correction/candidates/page")
    suspend fun getRecordingCorrectionCandidatesPage(
        @Body body: RecordingCorrectionCandidatesPageReq
    ): ApiResponse<RecordingCorrectionCandidatesPageResp>

    @POST("/api/v2/recording/correction/decide")
    suspend fun decideRecordingCorrection(
        @Body body: RecordingCorrectionDecideReq
    ): ApiResponse<RecordingCorrectionDecideResp>

    @POST("/api/v2/recording/correction/accept-all")
    suspend fun acceptAllRecordingCorrections(
        @Body body: RecordingCorrectionAcceptAllReq
    ): ApiResponse<RecordingCorrectionAcceptAllResp>

    @POST("/api/v2/recording/correction/retry")
    suspend fun retryRecordingCorrection(
        @Body body: RecordingCorrectionRetryReq
    ): ApiResponse<RecordingCorrectionRetryResp>

    @POST("/api/v2/recording/correction/cancel")
    suspend fun cancelRecordingCorrection(
        @Body body: RecordingCorrectionCancelReq
    ): ApiResponse<RecordingCorrectionCancelResp>

    // Revert answers with the same RecordingCorrectionDecideResp as decide, so one handler can
    // apply either outcome.
    @POST("/api/v2/recording/correction/revert")
    suspend fun revertRecordingCorrection(
        @Body body: RecordingCorrectionRevertReq
    ): ApiResponse<RecordingCorrectionDecideResp>

    @POST("/api/v2/recording/correction/window-state")
    suspend fun updateRecordingCorrectionWindowState(
        @Body body: RecordingCorrectionWindowStateReq
    ): ApiResponse<RecordingCorrectionWindowStateResp>

    @POST("/api/v2/recording/correction/observations/detail")
    suspend fun getRecordingCorrectionObservationDetail(
        @Body body: RecordingCorrectionObservationReq
    ): ApiResponse<RecordingCorrectionObservationResp>

    // Summary window state is sent on its own path, separate from the correction window-state
    // call, with its own request and response types.
    @POST("/api/recording/summary/window-state")
    suspend fun updateRecordingSummaryWindowState(
        @Body body: SummaryWindowStateReq
    ): ApiResponse<SummaryWindowStateResp>

    @POST("/v2/ai/chat/sessions/create")
    suspend fun createSession(@Body body: SessionCreateBody): ApiResponse<SessionCreateResp>

    // Single deletes exist for translation sessions, recording sessions and plain sessions, all
    // taking DeleteSessionReq. The delete-all variants take DeleteAllSessionsReq.
    @POST("/v2/ai/chat/translation/sessions/delete")
    suspend fun deleteTranslationSession(@Body body: DeleteSessionReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/recording/sessions/delete")
    suspend fun deleteRecordingSession(@Body body: DeleteSessionReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/recording/sessions/delete-all")
    suspend fun deleteAllRecordingSessions(@Body body: DeleteAllSessionsReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/translation/sessions/delete-all")
    suspend fun deleteAllTranslationSessions(@Body body: DeleteAllSessionsReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/sessions/delete")
    suspend fun deleteSession(@Body body: DeleteSessionReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/sessions/rename")
    suspend fun renameSession(@Body body: RenameSessionReq): ApiResponse<Any?>

    @POST("/v2/ai/chat/sessions/messages")
    suspend fun getMessageList(@Body body: GetMessageListReq): ApiResponse<MessageListBack>

    @GET("/api/banners/list")
    suspend fun getBannerList(): ApiResponse<List<UserBannerResp>>

    // Posts to the loginOut path with a LoginOutReq body, despite the method name.
    @POST("/api/user/loginOut")
    suspend fun deleteToken(@Body body: LoginOutReq): ApiResponse<Any>

    // unreadCount takes a uid and returns the count as a Long, while hasUnread takes no parameters
    // and returns only a Boolean.
    @GET("/api/messages/unread-count")
    suspend fun unreadCount(@Query("uid") uid: Long): ApiResponse<Long>

    @GET("/api/messages/has-unread")
    suspend fun hasUnread(): ApiResponse<Boolean>

    // The page and size defaults are filled in by Kotlin. For example, listMessages(7) sends GET
    // /api/messages?uid=7&page=1&size=20.
    @GET("/api/messages")
    suspend fun listMessages(
        @Query("uid") uid: Long,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<PagePayload<UserMessageDTO>>

    // A POST with no body: the uid travels only in the query string.
    @POST("/api/messages/read-all")
    suspend fun markAllRead(@Query("uid") uid: Long): ApiResponse<Any>

    @POST("/api/messages/delete")
    suspend fun deleteMessage(@Body body: DeleteUserMessageReq): ApiResponse<Any?>

    // listTemplates and listTemplatesRaw hit the same URL. The declared return type alone decides
    // which model the converter builds from the JSON.
    @GET("/api/template/list")
    suspend fun listTemplates(@Query("uid") uid: Long): TemplateAPIResponse

    @GET("/api/template/list")
    suspend fun listTemplatesRaw(@Query("uid") uid: Long): TemplateGroup

    // langCode is left out of the URL when it is null. The trailing note marks that the reply is a
    // bare TemplateGroup.
    @GET("/api/template/list/v2")
    suspend fun listTemplatesRawV2(
        @Query("uid") uid: Long,
        @Query("langCode") langCode: String? = null
    ): TemplateGroup                 // 不包 ApiResponse

    @GET("/api/template/list/v2")
    suspend fun listTemplatesV2(
        @Query("uid") uid: Long,
        @Query("langCode") langCode: String? = null
    ): TemplateAPIResponse

    @POST("/api/template/ai/generate")
    suspend fun generateTemplatePrompt(
        @Body body: TemplatePromptGenerateReq
    ): ApiWrapper<TemplatePromptGenerateResp>


    // @JvmSuppressWildcards keeps the value type as Any in the Java signature. Retrofit rejects
    // parameter types containing wildcards, so removing it makes the call fail when it is created.
    @POST("/api/template/custom")
    suspend fun createTemplate(
        @Body  payload: Map<String, @JvmSuppressWildcards Any>
    ): ApiWrapper<Template>

    // Any? lets callers put null values in the map, unlike createTemplate, whose map values must
    // be non-null.
    @POST("/api/template/custom/save")
    suspend fun saveTemplate(
        @Body payload: Map<String, @JvmSuppressWildcards Any?>
    ): ApiWrapper<Template>

    // Response<Void> parses no body, and a non-2xx status does not throw, so success has to be
    // read from isSuccessful() or code(). For example, deleteTemplate(7, 3) sends DELETE
    // /api/template/delete?uid=7&templateId=3.
    @HTTP(method = "DELETE", path = "/api/template/delete", hasBody = false)
    suspend fun deleteTemplate(
        @Query("uid") uid: Long,
        @Query("templateId") templateId: Int
    ): Response<Void>

    // Follows the same Response<Void> rule: the caller checks the HTTP status itself.
    @POST("/api/push/register")
    suspend fun pushRegister(@Body body: PushRegisterReq): Response<Void>

    // The raw map is sent as one JSON object of string pairs, and the reply comes in
    // BaseResponse<Unit>.
    @POST("/api/invite/bind")
    suspend fun bindInviteCode(@Body body: Map<String, String>): BaseResponse<Unit>

    // The fields are form-encoded, and Retrofit skips a null field. So when recordTime stays null,
    // only fileUrl and uid are sent.
    @FormUrlEncoded
    @POST("/api/v2speech/v1/speech-to-text")
    suspend fun speechToText(
        @Field("fileUrl") fileUrl: String,
        @Field("uid") uid: String,
        @Field("recordTime") recordTime: Int? = null
    ): ApiResponse<SttData>

    // The v2 transcription is split into a start call and a status call that takes SttV2StatusReq.
    // Both return SttV2Data, so one model covers both starting and checking.
    @POST("/api/v2speech/v2/speech-to-text")
    suspend fun speechToTextV2Async(@Body body: SttV2StartReq): ApiResponse<SttV2Data>

    @POST("/api/v2speech/v2/speech-to-text/status")
    suspend fun speechToTextV2Status(@Body body: SttV2StatusReq): ApiResponse<SttV2Data>

    @POST("/api/translate/v2")
    suspend fun translate(@Body body: TranslateReq): ApiResponse<TranslateResp>


    // Like the other ResponseBody streams, the caller must read and close the returned body. No
    // Accept header is set here, unlike the summary streams.
    @POST("/v2/ai/chat/stream")
    @Streaming
    suspend fun streamChat(@Body body: StreamChatReq): ResponseBody

    @POST("/v2/ai/chat/stream/regenerate")
    @Streaming
    suspend fun restartStreamChat(@Body body: RestartStreamChatReq): ResponseBody

    // Chat location update and query both return LocationUpdateResp; resume returns a raw stream,
    // and cancel returns an unparsed payload.
    @POST("/v2/ai/chat/location/update")
    suspend fun updateChatLocation(@Body body: LocationUpdateReq): ApiResponse<com.example.dymestyandroid.assistant.location.LocationUpdateResp>

    @POST("/v2/ai/chat/location/query")
    suspend fun queryChatLocation(@Body body: LocationQueryReq): ApiResponse<com.example.dymestyandroid.assistant.location.LocationUpdateResp>

    @POST("/v2/ai/chat/location/resume")
    @Streaming
    suspend fun resumeChatLocation(@Body body: LocationResumeReq): ResponseBody

    @POST("/v2/ai/chat/location/cancel")
    suspend fun cancelChatLocation(@Body body: LocationCancelReq): ApiResponse<Any?>

    // The realtime voice session calls: create returns RealtimeVoiceSessionCreateResp,
    // refresh-token returns RealtimeVoiceSessionTokenResp for a session id, and end takes its own
    // request.
    @POST("/v2/ai/voice/session/create")
    suspend fun realtimeVoiceSessionCreate(@Body body: RealtimeVoiceSessionCreateReq): ApiResponse<RealtimeVoiceSessionCreateResp>

    @POST("/v2/ai/voice/session/refresh-token")
    suspend fun realtimeVoiceSessionRefreshToken(@Body body: RealtimeVoiceSessionIdReq): ApiResponse<RealtimeVoiceSessionTokenResp>

    @POST("/v2/ai/voice/session/end")
    suspend fun realtimeVoiceSessionEnd(@Body body: RealtimeVoiceSessionEndReq): ApiResponse<Any?>

    @POST("/v2/ai/voice/session/location/update")
    suspend fun updateVoiceSessionLocation(@Body body: LocationUpdateReq): ApiResponse<com.example.dymestyandroid.assistant.location.LocationUpdateResp>

    // Voice-session location query returns LocationSnapshotData, not the LocationUpdateResp that
    // the chat query returns, so the two are parsed differently.
    @POST("/v2/ai/voice/session/location/query")
    suspend fun queryVoiceSessionLocation(@Body body: LocationQueryReq): ApiResponse<com.example.dymestyandroid.assistant.location.LocationSnapshotData>

    @POST("/v2/ai/voice/session/location/cancel")
    suspend fun cancelVoiceSessionLocation(@Body body: LocationCancelReq): ApiResponse<com.example.dymestyandroid.assistant.location.LocationCancelResp>

    // The body is a raw RequestBody sent as-is, so the caller sets its media type. For example,
    // aiChatStt(body = audio) posts to /v2/ai/chat/stt?format=m4a.
    @POST("/v2/ai/chat/stt")
    suspend fun aiChatStt(
        @Query("format") format: String = "m4a",
        @Body body: RequestBody
    ): ApiResponse<AiChatSttResp>

    // The history list, search, detail and delete calls all POST bodies. List and search return
    // different page types, so their items are parsed separately.
    @POST("/v2/ai/history/conversations/list")
    suspend fun aiHistoryConversationsList(
        @Body body: AiConversationHistoryListReq
    ): ApiResponse<AiConversationHistoryPageResp>

    @POST("/v2/ai/history/conversations/search")
    suspend fun aiHistoryConversationsSearch(
        @Body body: AiConversationHistorySearchReq
    ): ApiResponse<AiConversationHistorySearchPageResp>

    @POST("/v2/ai/history/conversations/detail")
    suspend fun aiHistoryConversationsDetail(
        @Body body: AiConversationHistoryDetailReq
    ): ApiResponse<AiConversationHistoryDetailResp>

    @POST("/v2/ai/history/conversations/delete")
    suspend fun aiHistoryConversationsDelete(
        @Body body: AiConversationHistoryDeleteReq
    ): ApiResponse<Any?>

    @POST("/v2/ai/chat/workflow/ack")
    suspend fun ackAiChatWorkflow(
        @Body body: AiChatWorkflowAckReq
    ): ApiResponse<AiChatWorkflowAckResp>

    @GET("/api/user/login-records")
    suspend fun fetchLoginRecords(
        @Query("uid") uid: Long
    ): ApiResponse<List<LoginRecord>>

    // The usage list comes back as a generic IPage of UserRecordingUsage, inside ApiResponse.
    @POST("/api/user/recording/usage/list")
    suspend fun userRecordingUsageList(@Body body: UserRecordingUsageListReq): ApiResponse<IPage<UserRecordingUsage>>

    @GET("/api/translate/record/time/v2/getUserRecordTime")
    suspend fun getUserRecordTime(): ApiResponse<UserRecordTimeData>

    // Response<ResponseBody> gives the caller both the status and the raw bytes, and the caller
    // must close the body. deviceSyncV2 below takes the same body but parses it into
    // DeviceSyncV2Data.
    @POST("/api/device/sync")
    suspend fun deviceSync(@Body body: DeviceSyncReq): Response<ResponseBody>

    @POST("/api/device/sync/v2")
    suspend fun deviceSyncV2(@Body body: DeviceSyncReq): ApiResponse<DeviceSyncV2Data>

    // The update returns the refreshed User, the same model as the login calls, while the filename
    // update returns an unparsed payload.
    @POST("/api/user/update-info")
    suspend fun updateUserInfo(@Body body: UpdateUserInfoRequest): ApiResponse<User>

    @POST("/api/user/update/filename")
    suspend fun updateRecordFilename(@Body body: UpdateFilenameRequest): ApiResponse<Any>

    // Personal config get and delete share UserPersonalConfigModuleReq, while save takes
    // UserPersonalConfigSaveReq. Get and save both return UserPersonalConfigResp.
    @POST("/api/user/personal-config/get")
    suspend fun getPersonalConfig(@Body body: UserPersonalConfigModuleReq): ApiResponse<UserPersonalConfigResp>

    @POST("/api/user/personal-config/save")
    suspend fun savePersonalConfig(@Body body: UserPersonalConfigSaveReq): ApiResponse<UserPersonalConfigResp>

    @POST("/api/user/personal-config/delete")
    suspend fun deletePersonalConfig(@Body body: UserPersonalConfigModuleReq): ApiResponse<UserPersonalConfigDeleteResp>

    @POST("/api/v2/user/history/search")
    suspend fun historySearch(@Body body: UserContentSearchReq): ApiResponse<UserContentSearchPageResp>

    // Takes ScheduleListReq, which defaults to page 1 with 50 items, and returns a
    // UserSchedulePageResp.
    @POST("/api/v2/user/schedule/list")
    suspend fun userScheduleList(@Body body: ScheduleListReq): ApiResponse<UserSchedulePageResp>

    @POST("/api/v2/user/schedule/detail")
    suspend fun userScheduleDetail(@Body body: UserScheduleDetailReq): ApiResponse<UserScheduleResp>

    // Schedule push and sync each post their own request type and return a matching response type.
    @POST("/api/v2/user/schedule/push")
    suspend fun userSchedulePush(@Body body: UserSchedulePushReq): ApiResponse<UserSchedulePushResp>

    @POST("/api/v2/user/schedule/sync")
    suspend fun userScheduleSync(@Body body: UserScheduleSyncReq): ApiResponse<UserScheduleSyncResp>

    // The default body comes from the UserScheduleSyncStateReq no-argument constructor. Kotlin
    // supplies it, so calling userScheduleSyncState() with no arguments still sends a body.
    @POST("/api/v2/user/schedule/sync-state")
    suspend fun userScheduleSyncState(
        @Body body: UserScheduleSyncStateReq = UserScheduleSyncStateReq()
    ): ApiResponse<UserScheduleSyncStateResp>
}
