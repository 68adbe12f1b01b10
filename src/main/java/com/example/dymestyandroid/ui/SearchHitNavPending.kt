/*
 * Keeps one pending record id and search-hit intent in memory; set replaces any earlier pair, and
 * consume returns it once.
 */
package com.example.dymestyandroid.ui

import timber.log.Timber

/** 从全局搜索进记录详情时暂存的命中意图 */
object SearchHitNavPending {
    private var pending: Pair<Long, SearchHitLaunchIntent>? = null

    fun set(recordId: Long, intent: SearchHitLaunchIntent) {
        pending = recordId to intent
        Timber.tag(SEARCH_HIT_NAV_LIST).d("setPending recordId=$recordId intent=$intent")
    }

    /** 仅当 [recordId] 与暂存一致时取出并清空 */
    fun consume(recordId: Long): SearchHitLaunchIntent? {
        val p = pending ?: return null
        // A different id returns null but leaves the pair stored for its own record.
        if (p.first != recordId) return null
        pending = null
        Timber.tag(SEARCH_HIT_NAV_LIST).d("consumePending recordId=$recordId intent=${p.second}")
        return p.second
    }
}
