/*
 * Drives a profile-editing screen from an EditProfileViewModel: on first composition it loads user
 * data and clears any old status message, and it calls onResumeFromChildScreen on every lifecycle
 * resume. The view model's flows are collected as Compose state, and keyed effects clear
 * short-lived state on timers or pop the back stack after a successful save outside onboarding.
 * While loading, the function returns before defining its helpers.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewModel
import kotlinx.coroutines.delay

@Composable
fun EditProfileScreen(
    navController: NavHostController,
    fromOnboarding: Boolean = false,
    editProfileViewModel: EditProfileViewModel
) {
    var showUnsavedAlert by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on Unit, so this runs once per entry into composition, loading first and then
    // resetting the status message.
    LaunchedEffect(Unit) {
        editProfileViewModel.loadUserData()
        editProfileViewModel.resetStatusMessage()
    }

    // Keyed on lifecycleOwner, so the observer is re-registered if the owner changes, and
    // onDispose removes it so resumes stop reaching the view model once the screen leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                editProfileViewModel.onResumeFromChildScreen()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    val isSaving by editProfileViewModel.isSaving.collectAsState()
    val saveEnabled by editProfileViewModel.saveEnabled.collectAsState()
    val statusMessage by editProfileViewModel.statusMessage.collectAsState()
    val saveSuccess by editProfileViewModel.saveSuccess.collectAsState()
    val isLoading by editProfileViewModel.isLoading.collectAsState()
    var avatarJustSaved by remember { mutableStateOf(false) }

    // Runs again whenever the flag changes; setting it back to false relaunches the effect, which
    // then does nothing.
    LaunchedEffect(avatarJustSaved) {
        if (avatarJustSaved) {
            delay(1600)
            avatarJustSaved = false
        }
    }

    // A new message within the 4000 ms changes the key, cancelling the pending delay, so each
    // message gets its own full 4 seconds.
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            delay(4000)
            editProfileViewModel.resetStatusMessage()
        }
    }

    // During onboarding a successful save never navigates here.
    LaunchedEffect(saveSuccess) {
        if (saveSuccess && !fromOnboarding) {
            delay(1500)
            navController.popBackStack()
        }
    }

    // Nothing after this point is composed or defined while loading.
    if (isLoading) {
        return
    }

    // During onboarding the profile is saved and onboarding completed; otherwise the screen is left.
    fun saveAndCompleteOrExit() {
        if (fromOnboarding) {
            // With saving disabled the call returns without saving.
            if (!saveEnabled) return
            editProfileViewModel.saveProfile(markOnboardingCompleted = true)
        } else {
            navController.popBackStack()
        }
    }

    fun pickDate() {
        showDatePicker = true
    }

    // Gives section content a full-width card with 14 dp corners on cardBackground.
    @Composable
    fun CardSection(content: @Composable ColumnScope.() -> Unit) {
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            containerColor = cardBackground,
            content = content
        )
    }

}
