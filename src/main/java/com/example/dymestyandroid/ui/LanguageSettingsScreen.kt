/*
 * Shows a scrollable list of the app's languages and marks the row equal to the view model's
 * current language. The view model's uiState flow feeds both the list and the selection. A tap
 * first calls requestAppLocaleChangeFromSettings, whose onSaved callback schedules a server
 * language sync. If the tapped language is not the current one, the view model is then asked to
 * preview it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.SelectableItemRow
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.viewmodel.LanguageSettingsViewModel

@Composable
fun LanguageSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember has no keys, so one view model lives for as long as this screen stays in
    // composition. It is built with the context from the first composition and is not rebuilt on
    // recomposition.
    val viewModel = remember { LanguageSettingsViewModel(context) }
    // Each new uiState emission recomposes the screen, which refreshes both the list and the
    // selected row.
    val uiState by viewModel.uiState.collectAsState()
    val languages = uiState.languages
    val selectedLanguage = uiState.currentLanguage

    PageScaffold(
        title = stringResource(R.string.settings_language_settings),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        AppLazyColumn(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            contentPadding = PaddingValues(
                start = pageContentHorizontalPadding,
                top = pageContentTopSpacing,
                end = pageContentHorizontalPadding,
                bottom = pageContentBottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
        ) {
            // Rows are not given keys, so Compose tracks them by position in the languages list.
            items(languages) { language ->
                LanguageRow(
                    language = language,
                    selected = language == selectedLanguage,
                    onClick = {
                        requestAppLocaleChangeFromSettings(
                            context = context,
                            navController = navController,
                            lang = language,
                            onSyncServer = { viewModel.scheduleServerLanguageSync(language) },
                        )
                        if (language != selectedLanguage) {
                            // A tap on the already selected row still issues the locale request,
                            // but it skips this preview step.
                            viewModel.previewLanguageSelection(language)
                        }
                    },
                )
            }
        }
    }
}

// Relaunches the app from a fresh task and kills the current process.
private fun restartApp(context: Context) {
    val appContext = context.applicationContext
    // getLaunchIntentForPackage gives the package's launcher entry, and the flags are added only
    // when that intent is non-null.
    val intent = appContext.packageManager
        .getLaunchIntentForPackage(appContext.packageName)
        ?.apply {
            // NEW_TASK is needed because the activity is started from the application context, not
            // an activity. CLEAR_TASK and CLEAR_TOP remove the existing back stack.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
    appContext.startActivity(intent)
    // The process ends right after the launch request, so the relaunched activity starts in a new
    // process.
    Runtime.getRuntime().exit(0)
}

@Composable
private fun LanguageRow(
    language: LocaleManager.AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The when covers every AppLanguage constant, so adding a constant without a label stops
    // compilation. Each label is the language's own name, so it reads the same in every locale.
    val label = when (language) {
        LocaleManager.AppLanguage.EN -> "English"
        LocaleManager.AppLanguage.ES -> "Español"
        LocaleManager.AppLanguage.DE -> "Deutsch"
        LocaleManager.AppLanguage.IT -> "Italiano"
        LocaleManager.AppLanguage.FR -> "Français"
        LocaleManager.AppLanguage.PT -> "Português"
        LocaleManager.AppLanguage.JA -> "日本語"
    }
    SelectableItemRow(
        title = label,
        selected = selected,
        onClick = onClick,
    )
}
