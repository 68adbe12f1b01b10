/*
 * Draws one row of a single-choice folder list inside a lazy list. The caller passes an index, and
 * the row reads the name/id pair at that index and compares it with the shared picked state. A
 * click writes that pair into the state. Because every row reads the same state, picking one row
 * recomposes the others, so only rows equal to the picked pair show the selected look.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Строка выбора папки.
 * items — пары "название" + "id"
 */
internal class FolderRecordingItem(
    private val items: List<Pair<String, Long>>,
    private val pickedState: MutableState<Pair<String, Long>?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise this throws IndexOutOfBoundsException.
        val pair = items[index]
        val label = pair.first
        // Pair equality compares both name and id, so two identical pairs in items would both look
        // selected. A null state selects nothing.
        val selected = pickedState.value == pair
        Row(
            modifier = with(UiUtil) {
                // Background and click come before padding, so the rounded fill and the tap area
                // both cover the padded space.
                Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (selected) selectedBackground else cardBackground,
                        shape = RoundedCornerShape(20.dp)
                    )
                    .noRippleClick { pickedState.value = pair }
            }
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.icon_folder),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = primaryBlue
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the label take the leftover width, which pushes the check icon to
            // the row's end.
            Text(
                text = label,
                fontSize = 16.sp,
                color = primaryBlue,
                modifier = Modifier.weight(1f)
            )
            // Color.Unspecified keeps the drawable's own colors instead of tinting them.
            Icon(
                painter = painterResource(
                    if (selected) R.drawable.ic_check_on_button else R.drawable.ic_check_off
                ),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}
