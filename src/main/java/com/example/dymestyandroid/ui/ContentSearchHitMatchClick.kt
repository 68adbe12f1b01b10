/*
 * A zero-argument click handler that passes the stored hit and its clicked field match to
 * onHitClick, so a card can take a plain () -> Unit.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp

/** 命中卡点击回调：携带所点的匹配字段。 */
internal class ContentSearchHitMatchClick(
    private val onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp) -> Unit,
    private val hit: UserContentSearchHitItemResp,
    private val m: UserContentSearchFieldMatchResp,
) : () -> Unit {
    override fun invoke() {
        onHitClick(hit, m)
    }
}
