/*
 * Wraps caller-supplied composable content in an AppCard that always fills the available width,
 * with a 14dp rounded shape by default. All three functions take the same styling parameters and
 * differ only in placement: the first two run content directly in AppCard's own scope, while the
 * last wraps it in an extra Column.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.theme.borderPrimary

@Composable
fun CardContent(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(14.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 6.dp),
    dividerColor: Color = borderPrimary,
    dividerThickness: Dp = 0.5.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier comes first and fillMaxWidth is chained after it, so the card always
    // stretches to full width whatever modifier is passed.
    AppCard(
        modifier = modifier.fillMaxWidth(),
        shape = shape
    ) {
        // The ColumnScope receiver comes implicitly from AppCard's content scope, so the children
        // follow AppCard's own layout.
        content()
    }
}

/**
 * Contenedor de contenido para tarjetas basado en AppCard
 */
@Composable
fun CardContentWithDividers(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(14.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 6.dp),
    dividerColor: Color = borderPrimary,
    dividerThickness: Dp = 0.5.dp,
    horizontalPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    AppCard(
        modifier = modifier.fillMaxWidth(),
        shape = shape
    ) {
        content()
    }
}

/**
 * Contenedor de contenido para tarjetas basado en AppCard, con el contenido dentro de un Column
 */
@Composable
fun CardContentWithAutoDividers(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(14.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 6.dp),
    dividerColor: Color = borderPrimary,
    dividerThickness: Dp = 0.5.dp,
    horizontalPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    AppCard(
        modifier = modifier.fillMaxWidth(),
        shape = shape
    ) {
        // This Column supplies the innermost ColumnScope, so the children stack vertically inside
        // it rather than directly in AppCard's scope.
        Column {
            content()
        }
    }
}
