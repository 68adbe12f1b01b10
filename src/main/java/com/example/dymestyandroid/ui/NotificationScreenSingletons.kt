/*
 * Holds fixed pieces of the notification screen: a centred "done" label for a glass capsule and a
 * loading row for the end of a lazy list. Each is one top-level lambda shared by every caller.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.ui.theme.primaryBlue

/**
 * The text spans the capsule's width, inset 14dp on each side. It is centred and limited to one
 * line, so a longer translated label is cut off instead of wrapping.
 */
internal val glassCapsuleDoneText: @Composable BoxScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_done),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        color = primaryBlue,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}

/**
 * A full-width loading row for a lazy list, padded 12dp on every side, with the indicator centred
 * in it.
 */
internal val notificationLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        InlineLoading()
    }
}
