/*
 * Holds the search text, the placeholder, the focus manager and the callbacks, and when invoked
 * inside a box it draws a full-width rounded AppSearchBar that forwards text edits and focus
 * changes.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import com.example.dymestyandroid.ui.components.common.AppSearchBar
import com.example.dymestyandroid.ui.components.common.SearchBarStyle

@Suppress("unused")
private class SearchBarContent(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val placeholder: String,
    private val focusManager: FocusManager,
    private val onFocusChange: ((Boolean) -> Unit)?,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // On clear, the text is first emptied through onValueChange, then focus is dropped, and
        // then false is reported to onFocusChange if one was supplied.
        AppSearchBar(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            style = SearchBarStyle.ROUNDED,
            onClear = {
                onValueChange("")
                focusManager.clearFocus()
                onFocusChange?.invoke(false)
            },
            onFocusChanged = onFocusChange,
        )
    }
}
