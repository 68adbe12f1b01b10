package com.example.dymestyandroid.data.recordings

import android.content.Context
import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.TopicDirectoryCache
import com.example.dymestyandroid.api.TopicDirectoryCodec
import com.example.dymestyandroid.storage.RecordingSummaryCache
import com.example.dymestyandroid.summary.SummaryMindMapCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps each recording read and write in withContext(Dispatchers.IO), so callers may suspend from
 * the main thread. The dao can be passed in, and otherwise comes from DatabaseProvider.
 */
class RecordingRepository(
    context: Context,
    internal val dao: RecordingDao = DatabaseProvider.recordingDao(context),
) {
    /**
     * Stores the application context, not the caller's, because RecordingSummaryCache calls use it
     * for the life of the repository.
     */
    private val appContext = context.applicationContext

    suspend fun saveSummary(id: Long, summary: String?) =
        withContext(Dispatchers.IO) {
            dao.updateSummary(id, summary)
        }

    suspend fun saveSummaryMindMap(id: Long, mindMap: SummaryMindMap?) =
        withContext(Dispatchers.IO) {
            // A null mind map writes null to the column. Otherwise the map is stored in the form
            // returned by SummaryMindMapCodec.encode.
            dao.updateSummaryMindMap(
                id,
                mindMap?.let { SummaryMindMapCodec.encode(it) },
            )
        }

    suspend fun clearSummaryMindMap(id: Long) =
        withContext(Dispatchers.IO) {
            dao.updateSummaryMindMap(id, null)
        }

    suspend fun getSummaryMindMap(id: Long): SummaryMindMap? =
        withContext(Dispatchers.IO) {
            // A missing recording passes null to the decoder.
            SummaryMindMapCodec.decode(dao.getRecordingById(id)?.summaryMindMap)
        }

    /** 統一寫入章節目錄狀態與內容；空白狀態存為 null。 */
    suspend fun saveTopicDirectory(
        id: Long,
        status: String?,
        chapters: List<RecordingTopicDirectoryChapter>,
    ) = withContext(Dispatchers.IO) {
        // Chapters are always re-encoded, even an empty list. For example, status "  ready " is
        // stored as "ready".
        dao.updateTopicDirectory(
            id = id,
            status = status?.trim()?.takeIf { it.isNotEmpty() },
            chaptersJson = TopicDirectoryCodec.encodeChapters(chapters),
        )
    }

    suspend fun getTopicDirectoryCache(id: Long) =
        withContext(Dispatchers.IO) {
            // If no row exists, both fields are built from null.
            val entity = dao.getRecordingById(id)
            TopicDirectoryCache(
                status = entity?.topicDirectoryStatus,
                chapters = TopicDirectoryCodec.decodeChapters(entity?.topicDirectoryChapters),
            )
        }

    suspend fun saveSummaryWithTemplateCache(
        id: Long,
        templateId: Int,
        summary: String,
    ) = withContext(Dispatchers.IO) {
        // The database summary is overwritten first, unconditionally, so a blank summary still
        // replaces the stored one.
        dao.updateSummary(id, summary)
        // 空白摘要不寫入模板快取
        if (summary.isNotBlank()) {
            RecordingSummaryCache.save(appContext, id, templateId, summary)
        }
    }

    /** 回傳該模板快取的摘要；預設模板（0）沒有快取時改讀資料庫中的摘要；皆為空白時回 null。 */
    suspend fun loadSummaryForTemplate(
        id: Long,
        templateId: Int,
    ): String? = withContext(Dispatchers.IO) {
        // A cached value that trims to empty counts as a miss. For example, "  " falls through,
        // while " A " returns "A".
        RecordingSummaryCache.load(appContext, id, templateId)?.trim()?.takeIf { it.isNotBlank() }?.let {
            return@withContext it
        }
        if (templateId != 0) return@withContext null
        dao.getRecordingById(id)?.summary?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * The language is stored as given, with no trimming, unlike the topic status.
     */
    suspend fun saveLanguage(id: Long, language: String) =
        withContext(Dispatchers.IO) {
            dao.updateLanguage(id, language)
        }

    suspend fun saveDurationMs(id: Long, durationMs: Long) =
        withContext(Dispatchers.IO) {
            dao.updateDurationMs(id, durationMs)
        }

}
