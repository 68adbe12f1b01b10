/*
 * Draws a centred column of plan entries and defines small typed setters that write values into
 * Compose state holders. Each entry is matched by kind: text is drawn in white, and an icon is
 * loaded from a drawable resource. Every entry sits in its own fixed-height cell, so the column's
 * height depends only on how many entries there are. The setters simply assign to a MutableState's
 * value, so any composable reading that state recomposes after the write.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.YearOrMonth

// Centred column of plan items: each item sits in a fixed-height cell, with a small gap between cells.
@Composable
private fun PlanCenterColumn(
    items: List<PlanColumnItem>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The index is used only to decide whether a spacer follows the cell; an empty list draws
        // an empty column.
        items.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                // Text entries take their size and weight from the item, and icons are fitted
                // within the item's width and height. Icons have no content description, so
                // accessibility services treat them as decorative.
                when (item) {
                    is PlanColumnItem.TextItem -> Text(
                        text = item.text,
                        color = Color.White,
                        fontSize = item.fontSize,
                        fontWeight = item.fontWeight
                    )

                    is PlanColumnItem.IconItem -> Image(
                        painter = painterResource(id = item.resId),
                        contentDescription = null,
                        modifier = Modifier
                            .width(item.width)
                            .height(item.height),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // Gaps go only between cells, so three entries take 3 × 56 + 2 × 4 = 176dp.
            if (index != items.lastIndex) {
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Null is stored as given and clears any previous record.
 */
private fun setRecordTimeState(state: MutableState<UserRecordTimeData?>, value: UserRecordTimeData?) {
    state.value = value
}

private fun setLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setPlanState(state: MutableState<SubscriptionPlan>, value: SubscriptionPlan) {
    state.value = value
}

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setYearOrMonthState(state: MutableState<YearOrMonth>, value: YearOrMonth) {
    state.value = value
}

/**
 * Null and an empty list are kept as distinct values, because the value is assigned unchanged.
 */
private fun setVipPackagesState(state: MutableState<List<UserVipPackage>?>, value: List<UserVipPackage>?) {
    state.value = value
}

private fun setPriceMapState(state: MutableState<Map<String, PlayLocalizedPrice>>, value: Map<String, PlayLocalizedPrice>) {
    state.value = value
}

/**
 * Passing null clears the stored guard response.
 */
private fun setGuardResponseState(
    state: MutableState<SubscriptionPurchaseGuardResponse?>,
    value: SubscriptionPurchaseGuardResponse?
) {
    state.value = value
}
