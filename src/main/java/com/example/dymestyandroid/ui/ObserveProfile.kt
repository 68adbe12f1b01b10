/*
 * Fills profile screen state from local preferences: scenario types are loaded first, then stored
 * user fields are copied, but only the nickname unless isUpdate is set.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun observeProfile(
    ctx: Context,
    selectedScenarioTypes: MutableState<List<Int>>,
    isUpdate: MutableState<Boolean>,
    ui: MutableState<ProfileUi>
) {
    selectedScenarioTypes.value = UserPrefs.loadUsageScenarioTypes(ctx)
    // Without a stored user, only the scenario selection changes.
    val user = UserPrefs.loadUser(ctx) ?: return
    if (!isUpdate.value) {
        ui.value = ui.value.copy(
            nickname = user.nickname.orEmpty()
        )
        return
    }
    // Blank or unparseable stored values keep the field's current value instead of clearing it.
    ui.value = ui.value.copy(
        nickname = user.nickname.orEmpty(),
        gender = mapGender(user.gender),
        dob = parseProfileBirthday(user.birthday) ?: ui.value.dob,
        country = user.country.orEmpty().ifBlank { ui.value.country },
        occupation = user.occupation.orEmpty().ifBlank { ui.value.occupation }
    )
}
