/*
 * Maps a lazy-list index to a key by applying key to items[index]; an index outside items throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SessionList

class SessionItemsKeyLambda(
    private val key: (SessionList) -> Any,
    private val items: List<SessionList>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
