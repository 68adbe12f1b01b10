/*
 * Holds a private row-scoped composable lambda that emits no content.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val appTopBarRowContent: @Composable RowScope.() -> Unit = { }
