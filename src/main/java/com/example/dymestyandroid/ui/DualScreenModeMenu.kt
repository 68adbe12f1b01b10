/*
 * Draws the dual-mode title with a down arrow at the top-start corner, plus a dropdown offering
 * solo and dual modes. One MutableState drives the menu for both the title row and the items.
 * Tapping the title sets it true, while dismissing the menu or picking any item sets it false.
 * Picking solo also pops the navigation back stack, and picking dual leaves navigation alone.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.ProvideAppLocaleForPopup
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * 左上角模式标题及其下拉菜单 — 统一处理标题显示与下拉逻辑
 */
class DualScreenModeMenu(
    private val modeMenuExpanded: MutableState<Boolean>,
    private val navController: NavHostController,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * DualScreenModeMenu(expanded, navController)().
     */
    @Composable
    operator fun invoke() {
        Box(Modifier, Alignment.TopStart) {
            // The no-ripple click only opens the menu. Closing is left to the dropdown's dismiss
            // callback and to the item handlers.
            Row(
                modifier = with(UiUtil) { Modifier.noRippleClick { modeMenuExpanded.value = true } },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.translate_dual_mode),
                    color = primaryBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.width(4.dp))
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_down),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = primaryBlue,
                )
            }

            // The DropdownMenu sits inside the same Box as the title row, so it is anchored to
            // that Box. Its visibility follows the shared state on every recomposition.
            DropdownMenu(
                expanded = modeMenuExpanded.value,
                onDismissRequest = { modeMenuExpanded.value = false },
                modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)),
            ) {
                DualScreenModeMenuItems(
                    navController = navController,
                    modeMenuExpanded = modeMenuExpanded,
                )
            }
        }
    }
}

/**
 * 模式菜单项。菜单内容包在 [ProvideAppLocaleForPopup] 中，使弹出菜单文案使用应用语种。
 */
@Composable
internal fun ColumnScope.DualScreenModeMenuItems(
    navController: NavHostController,
    modeMenuExpanded: MutableState<Boolean>
) {
    ProvideAppLocaleForPopup {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.translate_solo_mode)) },
            onClick = remember(navController) {
                {
                    // The menu is closed before popping, so it is not left open when control
                    // leaves this screen.
                    modeMenuExpanded.value = false
                    // The Boolean result of popBackStack is ignored. If nothing can be popped, the
                    // tap only closes the menu.
                    navController.popBackStack()
                }
            }
        )
        // Dual mode is what the title already shows, so picking it only collapses the menu.
        // Because remember has no keys, one lambda is kept for as long as this item stays in
        // composition.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.translate_dual_mode)) },
            onClick = remember { { modeMenuExpanded.value = false } }
        )
    }
}
