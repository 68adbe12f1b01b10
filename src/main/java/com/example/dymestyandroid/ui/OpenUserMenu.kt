/*
 * A callback that opens the user menu by setting the shared userMenu state to true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

private class OpenUserMenu(
    private val userMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userMenu.value = true
    }
}
