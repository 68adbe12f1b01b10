/*
 * Renders the profile editing screen by binding an EditProfileViewModel to the "profile/edit" back
 * stack entry and feeding its state into PageScaffold and editProfileContent. The dialog and
 * dropdown flags are held here as mutable state and passed down, so child content opens dialogs
 * that this function draws. A country chosen elsewhere comes back through the entry's saved state
 * handle and is applied once. Completion events from the view model navigate to the main route.
 * While the profile gate is active, back navigation is blocked and a chosen birthday is saved only
 * as a local draft.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Composable
fun EditProfileScreen(navController: NavHostController) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // Looked up once per controller; getBackStackEntry throws if "profile/edit" is not on the back
    // stack, so this screen must be reached through that route.
    val backEntry = remember(navController) {
        navController.getBackStackEntry("profile/edit")
    }
    // Scoping to the back stack entry keeps one view model instance across recompositions and
    // while the picker screen sits on top of this entry.
    val model: EditProfileViewModel = viewModel(
        viewModelStoreOwner = backEntry,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
    )
    val viewState by model.state.collectAsState()
    val ui = viewState.ui
    val profileGateActive = viewState.profileGateActive
    val saving = viewState.profileSaving
    val selectedScenarioTypes = viewState.selectedScenarioTypes
    // The lambda captures plain values rather than snapshot state, so only a change in one of
    // these three keys produces a new result.
    val requirementsMet = remember(ui.country, ui.occupation, selectedScenarioTypes) {
        derivedStateOf { profileOnboardingRequirementsMet(ui, selectedScenarioTypes) }
    }
    val retrofit = remember {
        Retrofit.Builder()
            .baseUrl("https://api.v2.backend.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val service = remember { retrofit.create(Service::class.java) }
    val showOccupationDialog = remember { mutableStateOf(false) }
    val showCountryDropdown = remember { mutableStateOf(false) }
    val showBirthdayDatePicker = remember { mutableStateOf(false) }
    // Keyed on the model, so this runs once per view model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.loadIfNeeded() }
    LaunchedEffect(model) {
        // Collects for as long as the screen is composed; each emission goes to MAIN and pops
        // everything from LOGIN upward, so back from main cannot return to login or this form.
        model.navigateToMainAfterComplete.collect {
            navController.navigate(Routes.MAIN) {
                popUpTo(Routes.LOGIN) {
                    inclusive = true
                }
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-run whenever the lifecycle owner changes; the helper gets the effect scope so it can
    // supply the onDispose cleanup.
    DisposableEffect(lifecycleOwner) { editProfileLifecycleEffect(lifecycleOwner, model, this) }
    // Country chosen on the picker screen comes back through the saved state handle.
    val selectedCountryFromPicker by backEntry.savedStateHandle
        .getStateFlow<String?>("selected_country", null)
        .collectAsState()
    LaunchedEffect(selectedCountryFromPicker) {
        val selectedCountry = selectedCountryFromPicker
        if (!selectedCountry.isNullOrBlank()) {
            // Clearing the key resets the flow to null, so the same country is not applied again
            // when this effect restarts, and a later pick of the same country still counts as a
            // change.
            backEntry.savedStateHandle.remove<String>("selected_country")
            model.applyCountry(selectedCountry)
        }
    }
    // Swallow back presses while the profile gate is active.
    BackHandler(enabled = profileGateActive) {}
    // The trailing Unit fixes the lambda type to () -> Unit, and the gate check makes the top bar
    // back a no-op during onboarding.
    val onBack = remember(profileGateActive, navController) {
        {
            if (!profileGateActive) {
                navController.popBackStack()
            }
            Unit
        }
    }
    PageScaffold(
        title = "",
        titleColor = textPrimary,
        onBack = onBack,
        showTopBarBack = !profileGateActive,
        containerColor = Color.Transparent,
        topBarHorizontalPadding = 16.dp,
    ) { paddingValues ->
        editProfileContent(
            profileGateActive,
            saving,
            navController,
            requirementsMet,
            model,
            ui,
            backEntry,
            showOccupationDialog,
            showBirthdayDatePicker,
            showCountryDropdown,
            selectedScenarioTypes,
            paddingValues
        )
    }
    if (showBirthdayDatePicker.value) {
        // Material date pickers work in UTC millis, so the date is taken at UTC midnight; a dob of
        // 1990-05-12 becomes 1990-05-12T00:00Z, and a null dob falls back to today.
        val initialSelectedDateMillis = remember(ui.dob) {
            (ui.dob ?: LocalDate.now()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialSelectedDateMillis)
        // Dismissing the dialog only hides it and changes no data.
        ProfileBirthdayDatePickerDialog({ showBirthdayDatePicker.value = false }) {
            ProfileBirthdayDatePickerContent(datePickerState)
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageContentHorizontalPadding)
            ) {
                GlassDialogButtonRow(
                    stringResource(R.string.common_confirm),
                    {
                        // Null when the user confirms without picking a day; in that case nothing
                        // is updated and the dialog just closes.
                        val selectedDateMillis = datePickerState.selectedDateMillis
                        if (selectedDateMillis != null) {
                            // Converted back through UTC to mirror the initial value, so
                            // 1990-05-12T00:00Z maps back to 12 May whatever the device zone.
                            val date = Instant.ofEpochMilli(selectedDateMillis)
                                .atZone(ZoneOffset.UTC)
                                .toLocalDate()
                            // The date is written into the UI state before either save call runs.
                            model.updateUi { it.copy(dob = date) }
                            // During onboarding only a local draft is kept.
                            if (profileGateActive) {
                                model.saveDraftToLocalPrefs()
                            } else {
                                model.saveToPrefs()
                            }
                        }
                        showBirthdayDatePicker.value = false
                    },
                    stringResource(R.string.common_cancel),
                    { showBirthdayDatePicker.value = false }
                )
            }
        }
    }
}
