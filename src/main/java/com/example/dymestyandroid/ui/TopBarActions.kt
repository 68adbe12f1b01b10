/*
 * Adds two icon buttons to the top bar row. The first asks the view model to start a new chat
 * session. The second calls onSideSheetExpanded(true) to open the history side sheet.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

@Composable
fun RowScope.TopBarActions(viewModel: AiChatViewModel) {
    // These lambdas only forward to the view model, so any change to session or sheet state
    // happens there.
    val startNewChatAction = { viewModel.startNewChatSession() }
    val onSideSheetExpandedAction = { viewModel.onSideSheetExpanded(true) }
    IconButton(onClick = startNewChatAction) {
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_action_edit),
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.ai_chat_new),
        )
    }
    IconButton(onClick = onSideSheetExpandedAction) {
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_action_history),
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.ai_chat_history),
        )
    }
}
