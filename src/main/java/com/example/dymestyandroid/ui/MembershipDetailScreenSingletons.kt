/*
 * Holds fixed content for the membership detail screen: an empty glass-card body and two section
 * titles. The titles read string resources, so they only work when called inside composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

/**
 * An empty body for a card whose content slot is required but should show nothing.
 */
internal val glassCardEmptyContent: @Composable BoxScope.() -> Unit = {}

/**
 * Both record titles share the same 14sp normal-weight style and differ only in their string
 * resource.
 */
internal val membershipSubscriptionRecordsTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.membership_detail_subscription_records),
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal
    )
}

internal val membershipDeductionRecordsTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.membership_detail_deduction_records),
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal
    )
}
