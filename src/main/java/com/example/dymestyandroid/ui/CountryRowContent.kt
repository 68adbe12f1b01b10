/*
 * Renders one selectable country row in a lazy list and, on tap, writes the chosen country into
 * the caller's profile state and hides the country sheet. Every piece of state is a MutableState
 * handed in by the caller, so the row edits the caller's form and flags directly. While the
 * profile gate is active, a tap saves the profile and logs out, launching any returned intent from
 * an Activity context. Otherwise it sends an update request and replaces the form with the user
 * the server returns. Both paths hold profileSaving true while their coroutine runs.
 */
package com.example.dymestyandroid.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CountryRowContent(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val navController: NavHostController,
    private val ui: MutableState<ProfileUi>,
    private val countrySheetVisible: MutableState<Boolean>,
    private val profileGateActive: MutableState<Boolean>,
    private val profileSaving: MutableState<Boolean>,
    private val lastSavedSnapshot: MutableState<ProfileUi?>,
    private val selectedScenarioTypes: MutableState<Set<String>>
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside items, so the caller must pass an index within the list.
        val c = items[i]
        // The click lambda is rebuilt only when the country, scope, context or navController
        // changes; the state holders are fields of this instance and are captured as they are.
        val onCountryClick: () -> Unit = remember(c, coroutineScope, context, navController) {
            {
                countryClick(c, ui, countrySheetVisible, profileGateActive, coroutineScope, context, profileSaving, lastSavedSnapshot, selectedScenarioTypes, navController)
            }
        }
        Row(
            modifier = with(UiUtil) {
                Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = onCountryClick)
            }
                .padding(horizontal = 0.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Reading ui.value during composition makes the row recompose after a tap changes the
            // country; with country "France" and c "France" the row shows "✓  France" in semibold.
            val isSelected = ui.value.country == c
            Text(
                text = if (isSelected) "✓  $c" else c,
                color = primaryBlue,
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * Handles a country click in the sheet.
 */
private fun countryClick(
    country: String,
    ui: MutableState<ProfileUi>,
    countrySheetVisible: MutableState<Boolean>,
    profileGateActive: MutableState<Boolean>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    profileSaving: MutableState<Boolean>,
    lastSavedSnapshot: MutableState<ProfileUi?>,
    selectedScenarioTypes: MutableState<Set<String>>,
    navController: NavHostController
) {
    // The country is stored before either save starts, so both branches send the newly picked
    // country.
    ui.value = ui.value.copy(country = country)
    countrySheetVisible.value = false
    if (profileGateActive.value) {
        coroutineScope.launch {
            profileSaving.value = true
            try {
                // This branch has no catch, so an exception here reaches the coroutine scope after
                // the finally block runs.
                val intent = ui.value.saveProfileAndLogout(context, navController)
                if (intent != null) {
                    (context as? Activity)?.startActivity(intent)
                }
            } finally {
                profileSaving.value = false
            }
        }
    } else {
        coroutineScope.launch {
            profileSaving.value = true
            try {
                // Any exception from the request or from unwrapOrThrow is caught below, so the
                // form keeps the picked country while lastSavedSnapshot stays unchanged.
                val user = updateUserInfoCall(ui.value.toUpdateRequest())
                    .unwrapOrThrow()
                val saved = user.toProfileUi()
                // The snapshot and the form get the same saved value, so they match right after a
                // successful save.
                lastSavedSnapshot.value = saved
                ui.value = saved
                AppEvents.publishProfileChanged()
                // Scenario types are recomputed from the occupation the server returned, not from
                // the local form.
                selectedScenarioTypes.value = scenarioTypesFor(saved.occupation)
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Couldn't save location: ${e.message ?: "unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Resetting in finally clears the saving flag after success, failure or
                // cancellation alike.
                profileSaving.value = false
            }
        }
    }
}
