/*
 * Unwraps the DTO from a history detail response and logs what the server sent as the summary. It
 * returns null and logs a warning when the response has no data.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import timber.log.Timber

/** 取出详情响应中的 DTO，并记录服务端返回的摘要情况。 */
class MergedDetailLogger(
    private val resp: ApiResponse<TranslationHistoryDetailDto>,
    private val historyId: Long,
    private val silentRefresh: Boolean,
) {
    fun run(): TranslationHistoryDetailDto? {
        val d =
            resp.data ?: run {
                Timber.tag("HistoryDetailSummary").w(
                    "[history/detail] historyId=$historyId silentRefresh=$silentRefresh resp.data=null（业务码成功但无 DTO，检查反序列化/网关）",
                )
                return null
            }
        val raw = d.summaryContent
        val isNull = raw == null
        val len = raw?.length
        // isBlank is also true for null, so it flags both missing and whitespace-only summaries.
        val isBlank = raw == null || raw.isBlank()
        val snippet =
            if (raw == null) {
                ""
            } else {
                // The snippet keeps at most the first three lines joined by a marker, capped at
                // 240 chars; a ten-line summary logs only lines one to three.
                raw.lineSequence().take(3).joinToString(" ⏎ ").take(240)
            }
        Timber.tag("HistoryDetailSummary").d(
            "[history/detail] historyId=$historyId silentRefresh=$silentRefresh " +
                "summaryStatus=${d.summaryStatus} summaryFromServer: isNull=$isNull isBlank=$isBlank " +
                "len=$len snippet=<$snippet>",
        )
        return d
    }
}
