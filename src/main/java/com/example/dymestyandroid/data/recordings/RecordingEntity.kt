/*
 * Holds one recording's record in a single value: its local file location, transcription text and
 * timed segments, AI summary outputs, rename flags and cloud sync state. Most fields are
 * read-only, so changing them means making a copy with new values.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.api.Segment

/**
 * The four summary and topic-directory fields are var and can be changed in place, with no copy.
 * Equality and hashing cover every field. createdAt is read from the clock at construction, so two
 * instances built apart differ unless it is passed in. A new instance starts with id 0 and sync
 * status PENDING.
 */
data class RecordingEntity(
    val id: Long = 0,
    val uid: Int,                                 // 用户ID
    val folderName: String,                      // 文件夹名称
    val fileName: String,                        // 文件名
    val filePath: String,                        // 本地文件路径
    val originalName: String?,                   // 原始文件名
    val title: String? = null,                   // 自定义标题
    val text: String? = null,                    // 转写内容
    val language: String? = null,                // 语言类型
    val isRenamed: Boolean = false,               // 是否已重命名
    val createdAt: Long = System.currentTimeMillis(), // 创建时间
    val autoSmartRenameDone: Boolean = false,    // 是否已完成自动智能重命名
    var summary: String? = null,                  // AI 总结文本
    var summaryMindMap: String? = null,           // 思维导图总结
    var topicDirectoryStatus: String? = null,     // 章节目录状态
    var topicDirectoryChapters: String? = null,   // 章节目录内容

    // 同步相关字段
    val operationId: String? = null,              // 操作ID
    val syncStatus: SyncStatus = SyncStatus.PENDING,                               // 同步状态
    val lastSyncTime: Long? = null,                                                 // 最后同步时间
    val serverUpdatedAt: Long? = null,                                              // 云端更新时间
    val syncError: String? = null,                                                  // 同步错误信息
    
    // ASR 时间戳结果
    val transcribeSegments: List<Segment>? = null,  // ASR 分段结果
    
    // 音频时长（毫秒）
    val durationMs: Long? = null,                            // 音频时长（毫秒）
    
    val skipPostSummaryAutoTitle: Boolean = false,  // 是否跳过录后摘要自动标题
)
