/*
 * Renders the edit-profile screen as a full-size column. It holds a weighted scrollable area whose
 * content comes from editProfileScrollContent and, only while the profile gate flag is set, a
 * bottom button that calls saveAndCompleteOrExit. The constructor keeps MutableState holders owned
 * by the caller and forwards them unchanged to both the scroll content and the button handler. A
 * change made by either one is therefore seen by the other and by this composable when it
 * recomposes. The button stays disabled until onboardingRequirementsMet is true and no save is
 * running.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own; every field is a dependency or state holder that is forwarded on each
 * invoke.
 */
internal class EditProfileScreenBody(
    private val navController: NavHostController,
    private val onboardingRequirementsMet: State<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val ui: MutableState<ProfileUi>,
    private val genderExpanded: MutableState<Boolean>,
    private val profileGateActive: MutableState<Boolean>,
    private val profileSaving: MutableState<Boolean>,
    private val lastSavedSnapshot: MutableState<ProfileFormSnapshot>,
    private val selectedScenarioTypes: MutableState<List<Int>>,
    private val countryQuery: MutableState<String>,
    private val countrySheetVisible: MutableState<Boolean>,
    private val occupationExpanded: MutableState<Boolean>
) {
    /**
     * Lets callers use an instance like a composable function; pad is applied before fillMaxSize,
     * so the column fills only the area inside that padding.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The remembered scroll position survives recomposition, and one instance goes to both
            // the content builder and the scrollbar so they track the same position.
            val scrollState = rememberScrollState()
            val scrollContent = editProfileScrollContent(
                scrollState = scrollState,
                ui = ui,
                navController = navController,
                context = ctx,
                scope = scope,
                genderExpanded = genderExpanded,
                profileGateActive = profileGateActive,
                profileSaving = profileSaving,
                lastSavedSnapshot = lastSavedSnapshot,
                selectedScenarioTypes = selectedScenarioTypes,
                countryQuery = countryQuery,
                countrySheetVisible = countrySheetVisible,
                occupationExpanded = occupationExpanded
            )
            // weight(1f) gives the scroll area all the height the button leaves over, which keeps
            // the button pinned below the scrolling content.
            WithVerticalScrollbar(
                scrollState = scrollState,
                modifier = Modifier.weight(1f),
                content = scrollContent
            )
            // When the flag is false the button is not composed at all, and the scroll area takes
            // the full height.
            if (profileGateActive.value) {
                val label = stringResource(R.string.go_to_home)
                // Example: requirements met but profileSaving true gives enabled false, so a
                // second save cannot start while one is running.
                val enabled = onboardingRequirementsMet.value && !profileSaving.value
                PrimaryFullButton(
                    text = label,
                    enabled = enabled,
                    onClick = remember(
                        navController,
                        onboardingRequirementsMet,
                        scope,
                        ctx
                    ) {
                        {
                            // The lambda passes the state holders themselves rather than their
                            // current values, so remembering it across recompositions does not
                            // freeze those values.
                            saveAndCompleteOrExit(
                                navController = navController,
                                scope = scope,
                                profileGateActive = profileGateActive,
                                onboardingRequirementsMet = onboardingRequirementsMet,
                                profileSaving = profileSaving,
                                context = ctx,
                                ui = ui,
                                lastSavedSnapshot = lastSavedSnapshot,
                                selectedScenarioTypes = selectedScenarioTypes
                            )
                        }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp)
                )
            }
        }
    }
}
