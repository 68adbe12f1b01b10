/*
 * Renders the localized agree label in black text; invoke takes a RowScope so it fits a row-scoped
 * button content slot, and the scope is ignored.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.dymestyandroid.R

private class AgreeButtonText(private val context: Context) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // The string is read from the held context on each recomposition.
        Text(text = context.getString(R.string.app_agree), color = Color.Black)
    }
}
