/*
 * Maps a lazy-list index to a content type by applying contentType to items[index]; an index
 * outside items throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SessionList

class SessionItemsContentType(
    private val contentType: (SessionList) -> Any?,
    private val items: List<SessionList>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
