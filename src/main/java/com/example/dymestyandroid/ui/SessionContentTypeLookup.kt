/*
 * Maps a list index to the content type the supplied function gives for that session; an index
 * outside items throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SessionList

private class SessionContentTypeLookup(
    private val contentType: (SessionList) -> Any?,
    private val items: List<SessionList>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
