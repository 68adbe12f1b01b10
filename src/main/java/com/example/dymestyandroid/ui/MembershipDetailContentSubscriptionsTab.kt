/*
 * Draws the label for the subscription-records tab, which is index 0 of the shared selectedTab
 * state. Reading selectedTab.value inside the composable makes the label recompose when the
 * selection changes. The label is SemiBold when selected and Normal otherwise.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

private class MembershipDetailContentSubscriptionsTab(
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val isSelected = selectedTab.value == 0
        Text(
            text = stringResource(R.string.membership_detail_subscription_records),
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
