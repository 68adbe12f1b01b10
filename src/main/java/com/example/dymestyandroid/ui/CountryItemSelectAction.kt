/*
 * Handles a tap on a country row. It stores the chosen name in shared state, passes it back under
 * "selected_country" through a back-stack entry's saved state, and then pops the current screen.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import timber.log.Timber

internal class CountryItemSelectAction(
    private val item: CountryItem,
    private val scope: LazyItemScope,
    private val navController: NavHostController,
    private val selectedCountry: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCountry.value = item.displayName
        // getBackStackEntry throws when no "profile/edit" entry is on the back stack, and
        // runCatching turns that into ok = false instead of a crash.
        val ok = runCatching {
            navController.getBackStackEntry("profile/edit").savedStateHandle
                .set("selected_country", item.displayName)
        }.isSuccess
        if (!ok) {
            Timber.tag("CountryPicker").w("fallback previousBackStackEntry for selected_country")
            // The fallback writes to whichever entry lies below the current one; if there is none,
            // the value is not stored anywhere.
            navController.previousBackStackEntry?.savedStateHandle?.set("selected_country", item.displayName)
        }
        // The pop comes after the saved-state write, so the receiving entry already holds the
        // value when it becomes current.
        navController.popBackStack()
    }
}
