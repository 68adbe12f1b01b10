/*
 * Holds the fixed pieces of the intelligent assistant screen as top-level composable lambdas: a
 * list-item loading spinner, a pass-through text field decoration and an empty slot. Because each
 * is a single top-level value, every caller receives the same lambda object. None of them holds
 * state or reads shared data.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.primaryBlue

/**
 * A lazy-list item that centres a small blue spinner in a full-width row, with 8dp of padding
 * above and below it.
 */
internal val intelligentAssistantLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = primaryBlue,
            strokeWidth = 2.dp
        )
    }
}

/**
 * This adds no decoration. It must still call innerTextField, because the editable field is only
 * drawn where the decoration box invokes it.
 */
internal val intelligentAssistantTextFieldDecorator: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
    innerTextField()
}

/**
 * A no-op content lambda for slots that must be filled but should show nothing.
 */
internal val intelligentAssistantEmptySlot: @Composable () -> Unit = { }
