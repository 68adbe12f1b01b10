/*
 * Holds the shared page-size constants and decides whether a fetched message page is the last one.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.PagePayload
import com.example.dymestyandroid.api.UserMessageDTO

object MessagePagination {
    const val PAGE_SIZE = 20
    const val PRELOAD_OFFSET = 5

    fun resolveIsLastPage(
        payload: PagePayload<UserMessageDTO>,
        requestPage: Int,
        requestPageSize: Int = PAGE_SIZE
    ): Boolean {
        val loadedCount = payload.content.size
        val effectivePageSize = when {
            payload.size > 0 -> payload.size
            loadedCount > 0 -> loadedCount
            else -> requestPageSize
        }
        // totalPages wins when it is known: request page 3 with totalPages 3 is last. Otherwise
        // the last flag decides, and then a short page ends the list, such as 7 items against size
        // 20.
        return when {
            payload.totalPages > 0 -> requestPage >= payload.totalPages
            payload.last -> true
            loadedCount < effectivePageSize -> true
            else -> false
        }
    }
}
