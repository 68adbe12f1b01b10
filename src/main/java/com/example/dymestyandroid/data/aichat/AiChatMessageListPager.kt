/*
 * Reads a paged server message list from page 1 upward. collectAll calls the supplied loader for
 * each page, appends its content and asks resolveIsLastPage whether to stop. At most MAX_PAGES
 * pages are read, so at most 10,000 rows at the default size.
 */
package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.api.MessageListBack

/** Loads pages starting at 1 until the last page or [MAX_PAGES] is reached. */
object AiChatMessageListPager {
    const val PAGE_SIZE = 50
    const val MAX_PAGES = 200

    /**
     * A positive totalPages decides on its own. Otherwise the last flag decides, and failing that
     * a short page does: 30 rows against 50 ends the loop.
     */
    fun resolveIsLastPage(
        requestPage: Int,
        totalPages: Int,
        last: Boolean,
        contentCount: Int,
        requestPageSize: Int = PAGE_SIZE,
    ): Boolean =
        if (totalPages > 0) {
            requestPage >= totalPages
        } else if (last) {
            true
        } else {
            contentCount < requestPageSize
        }

    /** Returns concatenated [MessageList] rows, or null on any failed page load. */
    suspend fun collectAll(
        load: suspend (page: Int) -> MessageListBack?,
    ): List<MessageList>? {
        val all = mutableListOf<MessageList>()
        var page = 1
        while (page <= MAX_PAGES) {
            // A single failed page discards everything collected so far.
            val body = load(page) ?: return null
            all.addAll(body.content)
            val isLastPage =
                resolveIsLastPage(
                    requestPage = page,
                    totalPages = body.totalPages,
                    last = body.last,
                    contentCount = body.content.size,
                )
            // Reaching MAX_PAGES without a last page still returns the rows gathered.
            if (isLastPage) break
            page++
        }
        return all
    }
}
