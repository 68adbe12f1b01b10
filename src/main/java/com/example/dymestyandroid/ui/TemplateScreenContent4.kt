/*
 * Renders a template picker screen as a callable class: constructing it captures the screen's data
 * and caller-owned state, and invoking it inside a composable emits the UI. Invoking shows a
 * full-screen loader, otherwise an error state, otherwise a scrolling column of template rows.
 * Every row gets the same selectedSection and selectedIndex state, so they share one selection.
 * Only the custom row also gets navigation, record-time info and the pro-required dialog flag.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.state.EmptyState
import com.example.dymestyandroid.ui.components.state.FullScreenLoading

/**
 * The MutableState parameters belong to the caller, so changes a row makes to them are seen by the
 * caller and by the other rows.
 */
internal class TemplateScreenContent4(
    private val loading: Boolean,
    private val error: String?,
    private val ctx: Context,
    private val customItems: List<Template>,
    private val navController: NavHostController,
    private val fromProfile: Boolean,
    private val genericItems: List<Template>,
    private val officialItems: List<Template>,
    private val selectedSection: MutableState<Section>,
    private val selectedIndex: MutableState<Int>,
    private val recordTimeInfo: MutableState<UserRecordTimeData>,
    private val showProRequiredDialog: MutableState<Boolean>
) {
    /**
     * Takes the inner padding of the surrounding scaffold, so the class is called like a
     * composable function.
     */
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // The branches are checked in order, so if loading is true while an error is also set, the
        // loader is shown and the error is not.
        when {
            loading -> FullScreenLoading()
            // Shows a fixed request-failed title with the raw error text as the detail.
            error != null -> EmptyState(stringResource(R.string.common_request_failed), error!!)
            else -> {
                // The inner padding is applied to the list as a whole, and the page padding is
                // applied inside the scrollable content.
                AppLazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(inner),
                    contentPadding = PaddingValues(horizontal = pageContentHorizontalPadding, vertical = pageContentTopSpacing),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The custom row is always shown, even when the screen is opened from the
                    // profile.
                    item {
                        TemplateCustomRow(
                            ctx = ctx,
                            items = customItems,
                            navController = navController,
                            selectedSection = selectedSection,
                            selectedIndex = selectedIndex,
                            recordTimeInfo = recordTimeInfo,
                            showProRequiredDialog = showProRequiredDialog
                        )
                    }

                    // Generic and official template rows are hidden when opened from the profile
                    if (!fromProfile) {
                        // Unlike the custom row, this row and the official row get no
                        // navController or dialog state.
                        item {
                            TemplateGenericRow(
                                ctx = ctx,
                                items = genericItems,
                                selectedSection = selectedSection,
                                selectedIndex = selectedIndex
                            )
                        }
                    }

                    if (!fromProfile) {
                        item {
                            TemplateOfficialRow(
                                ctx = ctx,
                                items = officialItems,
                                selectedSection = selectedSection,
                                selectedIndex = selectedIndex
                            )
                        }
                    }

                    // Adds trailing space after the last row, on top of the 16dp gap between
                    // items.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}
