/*
 * Wraps a group-title callback together with its group as a no-argument click action.
 */
package com.example.dymestyandroid.ui

internal class AiHistoryGroupTitleClick(
    private val onGroupTitleClick: (AiHistorySearchHitGroup) -> Unit,
    private val group: AiHistorySearchHitGroup,
) : () -> Unit {
    override fun invoke() = onGroupTitleClick(group)
}
