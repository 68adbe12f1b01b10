/*
 * A callback that closes the user menu by setting the shared userMenu state to false.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

internal class CloseUserMenu(
    private val userMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userMenu.value = false
    }
}
