/*
 * Wraps the Material 3 Scaffold so screens share one background colour and one rule for window
 * insets, and builds titled pages on top of it. AppScaffold passes its slots straight through,
 * limits the content insets to the top and horizontal system bars, and hands the content a
 * PaddingValues rebuilt from the Scaffold's inner padding. PageScaffold always puts AppTopBar in
 * the top slot and forwards every other argument to AppScaffold. It offers no floating action
 * button slot.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.BackgroundPrimary
import com.example.dymestyandroid.ui.theme.TextPrimary

/**
 * Also the default horizontalPadding of PageScaffold, where it reaches only AppTopBar and not the
 * page content.
 */
val PageContentHorizontalPadding: Dp = 12.dp
val PageContentTopSpacing: Dp = 16.dp
val PageContentBottomPadding: Dp = 16.dp

// The screens read the page paddings under these camelCase names; each is the value above.
@get:JvmName("pageContentHorizontalPadding")
val pageContentHorizontalPadding: Dp = PageContentHorizontalPadding
@get:JvmName("pageContentTopSpacing")
val pageContentTopSpacing: Dp = PageContentTopSpacing
@get:JvmName("pageContentBottomPadding")
val pageContentBottomPadding: Dp = PageContentBottomPadding

/**
 * The content receives padding but none is applied for it, so a screen that ignores the
 * PaddingValues draws under the top bar.
 */
@Composable
fun AppScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    containerColor: Color = BackgroundPrimary,
    content: @Composable (PaddingValues) -> Unit
) {
    // The bottom system bar is left out. With a 24.dp status bar, a 48.dp navigation bar and no
    // bottomBar, the top padding gets the 24.dp plus the top bar height. The 48.dp is not counted,
    // so content reaches the bottom edge.
    val systemBarsInsets = WindowInsets.systemBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)

    Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        containerColor = containerColor,
        contentWindowInsets = systemBarsInsets
    ) { innerPadding ->
        val layoutDirection = LocalLayoutDirection.current
        val topPadding = innerPadding.calculateTopPadding()
        val bottomPadding = innerPadding.calculateBottomPadding()

        // Holds the same four values as innerPadding, with start and end resolved for the current
        // layout direction, so in a right-to-left layout start is the right side.
        val adjustedPadding = PaddingValues(
            start = innerPadding.calculateStartPadding(layoutDirection),
            top = topPadding,
            end = innerPadding.calculateEndPadding(layoutDirection),
            bottom = bottomPadding
        )

        content(adjustedPadding)
    }
}

/**
 * horizontalPadding here sets only the top bar's side inset. The content still gets AppScaffold's
 * padding unchanged.
 */
@Composable
fun PageScaffold(
    title: String,
    titleColor: Color = TextPrimary,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    containerColor: Color = BackgroundPrimary,
    horizontalPadding: Dp = PageContentHorizontalPadding,
    content: @Composable (PaddingValues) -> Unit
) {
    // The top bar reuses containerColor so that it matches the page behind it. onBack is
    // required even when showBackButton is false.
    AppScaffold(
        modifier = modifier,
        topBar = {
            AppTopBar(
                title = title,
                contentColor = titleColor,
                onBackClick = onBack,
                showBackButton = showBackButton,
                actions = actions,
                containerColor = containerColor,
                horizontalPadding = horizontalPadding
            )
        },
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        containerColor = containerColor,
        content = content
    )
}
