/*
 * Settings page of the assistant chat, opened from the conversation history side sheet. It lists
 * the assistant's own settings pages: voice (voice packs), default open mode and chat font size.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * Builds a list page of three rows, and each row opens its own destination; the back action pops
 * this page off the back stack. The titles are resolved with stringResource on every composition,
 * so they follow the current locale.
 */
@Composable
fun AssistantChatSettingsScreen(navController: NavHostController) {
    // Each entry is a route of MainActivity's NavHost and the title of the page it opens.
    val entries = listOf(
        "assistantVoiceSettings" to stringResource(R.string.assistant_voice_settings),
        "assistantDefaultOpenMode" to stringResource(R.string.assistant_default_open_mode),
        "assistantFontSizeSettings" to stringResource(R.string.assistant_font_size),
    )
    // The list applies the scaffold's innerPadding first and then fills what is left. Its
    // contentPadding and componentGap then space the rows inside that area.
    PageScaffold(
        title = stringResource(R.string.assistant_settings_title),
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
            // The route doubles as the item key. Lazy list keys must be unique, and the three
            // routes listed are distinct. Tapping a row pushes that route on top of this page, so
            // going back returns here.
            items(entries, key = { it.first }) { (route, title) ->
                NavigationListItem(
                    title = title,
                    onClick = { navController.navigate(route) }
                )
            }
        }
    }
}
