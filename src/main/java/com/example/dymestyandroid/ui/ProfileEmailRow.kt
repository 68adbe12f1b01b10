/*
 * Shows the profile email as a titled row without a chevron, taking its value from shared profile
 * state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R

@Composable
internal fun ColumnScope.ProfileEmailRow(ui: MutableState<ProfileUi>) {
    // Reading ui.value here makes the row recompose when the email changes.
    EditProfileScreenItemRow(
        title = stringResource(R.string.profile_email),
        value = ui.value.email,
        showChevron = false
    )
}
