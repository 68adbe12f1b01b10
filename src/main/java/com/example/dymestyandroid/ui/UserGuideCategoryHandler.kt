/*
 * Wraps a view model's category selection as a plain function value that takes a nullable id.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.UserGuideListViewModel

private class UserGuideCategoryHandler(
    private val receiver: UserGuideListViewModel,
) : (Long?) -> Unit {
    override fun invoke(p1: Long?) {
        receiver.selectCategory(p1)
    }
}
