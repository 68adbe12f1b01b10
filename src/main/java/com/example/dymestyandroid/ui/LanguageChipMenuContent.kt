/*
 * Renders dropdown rows whose clicks report back through callbacks, so the caller owns the menu's
 * open state and decides what a pick does.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R

// Menu content of the language chip: one entry per language, then a divider and a "more" entry.
@Composable
internal fun LanguageChipMenuContent(
    items: List<Pair<String, String>>,
    onExpandChange: (Boolean) -> Unit,
    moreClick: () -> Unit,
    onPick: (String, String) -> Unit,
) {
    // Each pair is (code, label). A click closes the menu before onPick gets both values, and an
    // empty list leaves only the divider and the more entry.
    items.forEach { (code, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                onExpandChange(false)
                onPick(code, label)
            },
        )
    }
    HorizontalDivider()
    // This entry also closes the menu before handing off to moreClick.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.search_language_more)) },
        onClick = {
            onExpandChange(false)
            moreClick()
        },
    )
}
