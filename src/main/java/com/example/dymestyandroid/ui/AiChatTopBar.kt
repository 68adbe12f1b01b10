/*
 * Builds the chat screen's top bar on the shared AppTopBar. It shows a localized title and a back
 * action, and adds the new-chat and history buttons from TopBarActions. The bar is drawn with
 * primaryBlue content over a transparent background. The caller's drag modifier is applied to the
 * bar itself, so dragging the bar is handled wherever that modifier is built.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

@Composable
fun AiChatTopBar(onCloseRequest: (() -> Unit)?, navController: NavHostController, topBarDragModifier: Modifier, viewModel: AiChatViewModel) {
    val title = androidx.compose.ui.res.stringResource(id = R.string.ai_chat_title)
    // Prefer the caller's close handler; fall back to navigating back.
    val onBack = {
        if (onCloseRequest != null) {
            val closeHandler: () -> Unit = onCloseRequest
            closeHandler()
        } else {
            navController.popBackStack()
            // Ends this branch with Unit so both branches have the same type and onBack is a () ->
            // Unit. This drops the Boolean that popBackStack returns.
            Unit
        }
    }

    val actions: @Composable RowScope.() -> Unit = {
        TopBarActions(viewModel)
    }

    com.example.dymestyandroid.ui.components.layout.AppTopBar(
        title = title,
        onBackClick = onBack,
        actions = actions,
        containerColor = Color.Transparent,
        contentColor = primaryBlue,
        modifier = topBarDragModifier
    )
}
