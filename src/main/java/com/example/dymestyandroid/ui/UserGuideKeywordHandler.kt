/*
 * Wraps a view model's keyword update as a plain function value and passes each string through
 * unchanged.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.UserGuideListViewModel

private class UserGuideKeywordHandler(
    private val receiver: UserGuideListViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onKeywordChange(p1)
    }
}
