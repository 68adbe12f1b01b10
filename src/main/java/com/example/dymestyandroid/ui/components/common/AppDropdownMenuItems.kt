/*
 * Builds the rows of a Material 3 dropdown menu from a list of DropdownMenuItemData, each showing
 * an optional icon before its text. The internal composable walks the list and wires each row's
 * click to the caller's callbacks, while the private helper draws the row's content.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AppDropdownMenuItemText(data: DropdownMenuItemData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the text starts flush at the row's edge, with no spacer before it.
        data.icon?.let {
            it()
            // Horizontal padding on an empty Spacer adds 8dp on each side, so the gap is 16dp
            // wide.
            Spacer(modifier = Modifier.padding(horizontal = 8.dp))
        }
        Text(
            text = data.text,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Menu content: one item per entry; a click reports the item's index and then dismisses the menu.
 */
@Composable
internal fun AppDropdownMenuItems(
    items: List<DropdownMenuItemData>,
    onItemClick: (value: Int) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The index comes from the item's position in the list, so an empty list renders nothing.
    // Remember keys on both callbacks and the index, so each row keeps the same click lambda
    // across recompositions until one of them changes.
    items.forEachIndexed { index, item ->
        val onClickMenuItem = remember(onItemClick, index, onDismissRequest) {
            {
                // The selection is reported before the dismiss request is made.
                onItemClick(index)
                onDismissRequest()
            }
        }
        DropdownMenuItem(
            text = { AppDropdownMenuItemText(data = item) },
            onClick = onClickMenuItem,
        )
    }
}
