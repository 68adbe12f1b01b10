package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.ProvideAppLocaleForPopup

/**
 * 模式菜单项。菜单内容包在 [ProvideAppLocaleForPopup] 中，使弹出菜单文案使用应用语种。
 */
@Composable
private fun ColumnScope.DualScreenModeMenu(
    navController: NavHostController,
    modeMenuExpanded: MutableState<Boolean>
) {
    ProvideAppLocaleForPopup {
        DropdownMenuItem(
            text = { ModeMenuBackItemText() },
            onClick = remember(navController) {
                {
                    // Closed before navigating, so the menu stays shut even if popBackStack finds
                    // nothing to pop and this screen remains.
                    modeMenuExpanded.value = false
                    navController.popBackStack()
                }
            }
        )
        // This item only closes the menu and never navigates.
        DropdownMenuItem(
            text = { ModeMenuDismissItemText() },
            onClick = remember { { modeMenuExpanded.value = false } }
        )
    }
}
