package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 用户音频上传记录列表DTO
 *
 * 部分字段:
 * - id: 记录ID
 * - uid: 用户ID
 * - filename: 上传的文件名
 * - localPath: 用户上传的文件存放地址
 * - operationId: 操作ID
 * - summaryStatus: 总结状态
 * - createdAt: 创建时间
 * - userGroupCode: 用户所属组织
 * - groupName: 用户所属组织名字
 */
data class AudioUploadRecordListDTO(
    val id: Long,
    val uid: Long,
    val filename: String,
    @SerializedName(value = "localPath", alternate = ["local_path"])
    val localPath: String?,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String?,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"])
    val summaryStatus: String?,
    @SerializedName(value = "transcribeStatus", alternate = ["transcribe_status"])
    val transcribeStatus: String? = null,
    @SerializedName(value = "aiSummaryStatus", alternate = ["ai_summary_status"])
    val aiSummaryStatus: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String?,
    @SerializedName(value = "userGroupCode", alternate = ["user_group_code"])
    val userGroupCode: String?,
    @SerializedName(value = "groupName", alternate = ["group_name"])
    val groupName: String?,
    /** 音频时长；可能为空 */
    val duration: Int? = null,
    @SerializedName(value = "hasTranscript", alternate = ["has_transcript"])
    val hasTranscript: Boolean,
    @SerializedName(value = "hasSummary", alternate = ["has_summary"])
    val hasSummary: Boolean
    ,
    @SerializedName(value = "summaryLanguage", alternate = ["summary_language"])
    val summaryLanguage: String? = null
    ,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String? = null
)
