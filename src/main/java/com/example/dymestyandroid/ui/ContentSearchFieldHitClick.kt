/*
 * Binds a content search hit and one of its field matches to a two-argument callback, giving a
 * no-argument click action. The callback accepts a nullable match, but this class always passes a
 * non-null one.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp

internal class ContentSearchFieldHitClick(
    private val onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp?) -> Unit,
    private val hit: UserContentSearchHitItemResp,
    private val m: UserContentSearchFieldMatchResp,
) : () -> Unit {
    override fun invoke() = onHitClick(hit, m)
}
