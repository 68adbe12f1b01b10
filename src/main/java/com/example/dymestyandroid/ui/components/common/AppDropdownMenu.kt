/*
 * Renders the app's two popup menu variants: one with plain string titles, and one with rows that
 * pair an optional icon with text. Both use a rounded container at least 180dp wide, with a
 * translucent white default background. Each menu wraps its items in ProvideAppLocaleForPopup. A
 * click reports the item's list index to the caller and then calls onDismissRequest, so the caller
 * owns visibility through expanded.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.locale.ProvideAppLocaleForPopup
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary

/** 浅色半透明菜单容器 */
private val GlassMenuContainer = Color.White.copy(alpha = 0.72f)

/**
 * 应用统一下拉菜单，统一背景壳和项样式
 *
 * - 字色使用 theme 的 textPrimary
 * - 菜单内容通过 [ProvideAppLocaleForPopup] 使用应用语言
 */
@Composable
fun AppDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    items: List<String>,
    onItemClick: (index: Int) -> Unit,
    backgroundColor: Color = GlassMenuContainer
) {
    // The caller's modifier is extended rather than replaced; widthIn sets only a minimum, so long
    // titles can still widen the menu.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.widthIn(min = 180.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = backgroundColor
    ) {
        ProvideAppLocaleForPopup {
            // The index is the position in items, so the third title reports 2. An empty list
            // opens a menu with no rows. onItemClick always runs before onDismissRequest.
            items.forEachIndexed { index, title ->
                DropdownMenuItem(
                    text = { Text(title, color = textPrimary) },
                    onClick = {
                        onItemClick(index)
                        onDismissRequest()
                    }
                )
            }
        }
    }
}

/**
 * 带图标的菜单项；内部同样 [ProvideAppLocaleForPopup]，标题随应用语言
 */
@Composable
fun AppDropdownMenuWithIcons(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    items: List<DropdownMenuItemData>,
    onItemClick: (index: Int) -> Unit,
    backgroundColor: Color = GlassMenuContainer
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.widthIn(min = 180.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = backgroundColor
    ) {
        ProvideAppLocaleForPopup {
            // Indices follow the order of the DropdownMenuItemData list, exactly as in the plain
            // variant.
            items.forEachIndexed { index, item ->
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                        ) {
                            // A null icon adds no child, and spacedBy only spaces between
                            // children, so the text then starts with no leading gap.
                            item.icon?.invoke()
                            // Text colour stays textPrimary whatever backgroundColor the caller
                            // passes.
                            Text(item.text, color = textPrimary)
                        }
                    },
                    onClick = {
                        onItemClick(index)
                        onDismissRequest()
                    }
                )
            }
        }
    }
}
