/*
 * Invoking this zero-argument function object writes the chosen country name into the profile UI
 * state and hides the country sheet. It then passes the shared state holders to one of two
 * routines: saveDraftToLocalPrefs while the profile gate flag is set, and saveToPrefs otherwise.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class EditProfileCountrySelectAction(
    private val name: String,
    private val ui: MutableState<ProfileUi>,
    private val countrySheetVisible: MutableState<Boolean>,
    private val profileGateActive: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val profileSaving: MutableState<Boolean>,
    private val lastSavedSnapshot: MutableState<ProfileFormSnapshot>,
    private val selectedScenarioTypes: MutableState<List<Int>>,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        val u = ui.value
        // copy replaces the whole ProfileUi value, so the MutableState gets a new object and only
        // the country field differs.
        ui.value = u.copy(country = name)
        countrySheetVisible.value = false
        // The flag is read after the ui update, so whichever routine runs receives state that
        // already holds the new country.
        if (profileGateActive.value) {
            saveDraftToLocalPrefs(
                scope = scope,
                profileGateActive = profileGateActive,
                ui = ui,
                context = ctx
            )
        } else {
            saveToPrefs(
                profileGateActive = profileGateActive,
                scope = scope,
                profileSaving = profileSaving,
                context = ctx,
                ui = ui,
                lastSavedSnapshot = lastSavedSnapshot,
                selectedScenarioTypes = selectedScenarioTypes,
                navController = navController
            )
        }
    }
}
