/*
 * Shows a settings page where the user picks how the assistant opens by default, choosing one of
 * two mode keys. The stored choice comes from AssistantPrefs as a flow and is collected into
 * Compose state. Tapping a row writes the chosen key back through AssistantPrefs in a coroutine.
 * The screen keeps no selection of its own, so the highlighted row changes only when the flow
 * emits the new stored value.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.SelectableItemRow
import com.example.dymestyandroid.ui.theme.AppDimens
import kotlinx.coroutines.launch

@Composable
fun AssistantDefaultOpenModeScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    // Tied to this composition, so a write still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The flow is created once per composition and shows "lastSession" until the stored value arrives
    val openModeFlow = remember { AssistantPrefs.observeDefaultOpenMode(ctx) }
    // Until the first emission, the last-session row shows as selected, whatever is actually
    // stored.
    val openMode by openModeFlow.collectAsState(initial = "lastSession")
    // Each pair's first value is compared with openMode, so a stored value other than these two
    // keys leaves no row selected.
    val items = listOf(
        "newSession" to stringResource(R.string.assistant_open_mode_new_session),
        "lastSession" to stringResource(R.string.assistant_open_mode_last_session)
    )
    // Back pops this destination and needs no save step, because each tap has already been
    // written.
    PageScaffold(
        title = stringResource(R.string.assistant_default_open_mode),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        AppLazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            contentPadding = PaddingValues(
                start = pageContentHorizontalPadding,
                top = pageContentTopSpacing,
                end = pageContentHorizontalPadding,
                bottom = pageContentBottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
        ) {
            // The mode string is used as the item key, so the two keys must stay distinct.
            items(items, key = { it.first }) { (mode, label) ->
                SelectableItemRow(
                    title = label,
                    selected = openMode == mode,
                    onClick = {
                        scope.launch {
                            // The row shows as selected only after this write is observed through
                            // openModeFlow.
                            AssistantPrefs.setDefaultOpenMode(ctx, mode)
                        }
                    }
                )
            }
        }
    }
}
