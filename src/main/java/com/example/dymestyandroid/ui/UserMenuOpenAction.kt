/*
 * Shows the user message menu by setting its shared visibility state to true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

internal class UserMenuOpenAction(
    private val userMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userMenu.value = true
    }
}
