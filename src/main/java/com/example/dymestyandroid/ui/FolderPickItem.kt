/*
 * Renders one row of a lazy folder-pick list. It reads the folder at `index`, compares it with the
 * shared `picked` state to choose the background and the check icon, and writes the folder into
 * that state when tapped. Every row reads the same `picked` state, so one tap changes which row
 * shows as selected across the whole list.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/** 文件夹选择项：点击后把该文件夹设为选中。 */
@Composable
fun LazyItemScope.FolderPickItem(
    index: Int,
    items: List<String>,
    picked: MutableState<String>
) {
    // `index` must lie within `items`, or this throws.
    val folder = items[index]
    // Selection is exact string equality against the raw folder string.
    val selected = picked.value == folder
    val displayFolder = normalizeLocalFolderName(folder)
    // Only the label changes: if the normalized name is "Default", the localized `file_default`
    // string is shown. Otherwise the raw `folder` is shown, not `displayFolder`.
    val displayName =
        if (displayFolder == "Default") stringResource(R.string.file_default) else folder
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) selectedBackground else cardBackground,
                shape = RoundedCornerShape(20.dp)
            )
            .noRippleClick {
                // Stores the raw `folder` rather than the display name, so the equality check
                // above matches on the next recomposition.
                picked.value = folder
            }
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.icon_folder),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = primaryBlue
        )
        Spacer(Modifier.width(14.dp))
        // `weight(1f)` lets the text fill the remaining width, which pushes the check icon to the
        // row's end.
        Text(displayName, modifier = Modifier.weight(1f), color = primaryBlue, fontSize = 16.sp)
        // `Color.Unspecified` keeps the drawable's own colors instead of tinting it.
        Icon(
            painter = painterResource(
                id = if (selected) R.drawable.ic_check_on_button else R.drawable.ic_check_off
            ),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.Unspecified
        )
    }
}
