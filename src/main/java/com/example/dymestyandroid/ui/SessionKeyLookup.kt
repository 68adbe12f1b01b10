/*
 * Maps a list index to the key the supplied function computes for the session at that index.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SessionList

private class SessionKeyLookup(
    private val key: (SessionList) -> Any?,
    private val items: List<SessionList>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
