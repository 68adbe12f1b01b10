/*
 * Provides a RowScope composable that draws nothing, for filling optional row slots.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val emptyRowScopeContent: @Composable RowScope.() -> Unit = { }
