/*
 * A zero-argument click handler for the hit itself. It passes the stored hit to onHitClick with a
 * null match, unlike the field-match handler.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp

/** 命中本体点击回调：不带匹配字段。 */
internal class ContentSearchHitClick(
    private val onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp?) -> Unit,
    private val hit: UserContentSearchHitItemResp,
) : () -> Unit {
    override fun invoke() {
        onHitClick(hit, null)
    }
}
