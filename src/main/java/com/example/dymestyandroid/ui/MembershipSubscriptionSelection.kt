/*
 * Renders a subscription picker: a month/year tab strip above one button each for the PRO and VIP
 * plans, with both filtered by billing visibility and availability helpers. The caller owns the
 * state. The selector reads selectedPlan and yearOrMonth and reports changes only through
 * onPlanSelected and onPeriodSelected. A LaunchedEffect moves a disallowed selection to an allowed
 * one by calling those same callbacks. Button texts come from formatPlanOptionDisplay, which uses
 * Play prices when supplied and the fallback labels otherwise. SubscriptionPeriodTab and
 * SubscriptionOptionButton are the leaf widgets that draw the tabs and plan buttons.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.ALL_SUBSCRIPTION_PLANS
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.formatPlanOptionDisplay
import com.example.dymestyandroid.billing.isBillingPeriodVisibleForUser
import com.example.dymestyandroid.billing.isSubscriptionComboAvailable
import com.example.dymestyandroid.billing.isSubscriptionComboVisibleForUser
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.colorA1A1A5
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/**
 * The same accent colours the underline of the selected period tab and the border of the active
 * plan button.
 */
private val SubscriptionSelectedColor = Color(0xFF2E5FD9)
private val SubscriptionCornerShape = RoundedCornerShape(20.dp)
private val SubscriptionPlanButtonHeight = 52.dp

/**
 * This composable is stateless about the selection. Every change, whether from a tap or from the
 * correcting effect, goes out through a callback and comes back as new parameters.
 */
@Composable
fun MembershipSubscriptionSelector(
    selectedPlan: SubscriptionPlan,
    onPlanSelected: (SubscriptionPlan) -> Unit,
    yearOrMonth: YearOrMonth,
    onPeriodSelected: (YearOrMonth) -> Unit,
    vipPackages: List<UserVipPackage>,
    isCurrentUserVIP: Boolean,
    currentPackageType: Int? = null,
    playPrices: Map<String, PlayLocalizedPrice> = emptyMap(),
    modifier: Modifier = Modifier,
    proFallbackLabel: String = stringResource(R.string.membership_pro_label),
    vipFallbackLabel: String = stringResource(R.string.membership_vip_label),
) {
    val allPlans = ALL_SUBSCRIPTION_PLANS
    // Visibility of each period tab is recomputed on every recomposition from the user's current
    // package type and the package list.
    val showMonthPeriod = isBillingPeriodVisibleForUser(currentPackageType, vipPackages, YearOrMonth.Month, allPlans)
    val showYearPeriod = isBillingPeriodVisibleForUser(currentPackageType, vipPackages, YearOrMonth.Year, allPlans)

    // A plan/period pair counts as usable only if it is visible for the current package type. When
    // vipPackages is non-empty, the pair must also be available in it. An empty list skips the
    // availability check, so visibility alone decides.
    fun packagesHasAvailableCombo(plan: SubscriptionPlan, orMonth: YearOrMonth): Boolean {
        return isSubscriptionComboVisibleForUser(currentPackageType, plan, orMonth) &&
            (vipPackages.isEmpty() || isSubscriptionComboAvailable(vipPackages, plan, orMonth))
    }

    // Moves the selection to a visible period and to a selectable plan/period combination.
    LaunchedEffect(currentPackageType, vipPackages, yearOrMonth, selectedPlan) {
        // This step applies only when exactly one period is visible and the other is selected. For
        // example, if Month is hidden, Year is shown and Month is selected, the selector switches
        // to Year. If both periods are hidden, nothing changes.
        if (!showMonthPeriod && showYearPeriod && yearOrMonth == YearOrMonth.Month) {
            onPeriodSelected(YearOrMonth.Year)
        } else if (showMonthPeriod && !showYearPeriod && yearOrMonth == YearOrMonth.Year) {
            onPeriodSelected(YearOrMonth.Month)
        }
        // This check uses the values captured when the effect launched, so it still tests the old
        // period even after the callback above. The effect is keyed on yearOrMonth, so once the
        // caller applies the change it relaunches and checks again.
        val currentSelectableCombo =
            packagesHasAvailableCombo(selectedPlan, yearOrMonth)
        if (!currentSelectableCombo) {
            // This takes the first plan, in ALL_SUBSCRIPTION_PLANS order, that has a usable pair
            // in any period.
            val planToPick = allPlans.firstOrNull { plan ->
                YearOrMonth.entries.any { month ->
                    packagesHasAvailableCombo(plan, month)
                }
            }
            // This takes the first period, in YearOrMonth entry order, in which planToPick is
            // usable.
            val monthSelectable = planToPick?.let { plan ->
                YearOrMonth.entries.firstOrNull { m -> packagesHasAvailableCombo(plan, m) }
            }
            // When nothing is usable both picks are null and no callback fires. Equal picks are
            // skipped so unchanged state is not written back.
            if (planToPick != null && planToPick != selectedPlan) {
                onPlanSelected(planToPick)
            }
            if (monthSelectable != null && monthSelectable != yearOrMonth) {
                onPeriodSelected(monthSelectable)
            }
        }
    }

    val monthSelectedStr = stringResource(R.string.month_selected)
    val yearSelectedStr = stringResource(R.string.year_selected)
    val monthLabel = stringResource(R.string.membership_price_period_month)

    // The display text is rebuilt for the currently selected period. Its primary part becomes the
    // main button label and its secondary part becomes the upper line.
    val proPlanDisplay = formatPlanOptionDisplay(
        tierShortName = "Pro",
        plan = SubscriptionPlan.PRO,
        period = yearOrMonth,
        fallbackLabel = proFallbackLabel,
        monthPeriodLabel = monthLabel,
        playPrices = playPrices,
    )
    val vipPlanDisplay = formatPlanOptionDisplay(
        tierShortName = "VIP",
        plan = SubscriptionPlan.VIP,
        period = yearOrMonth,
        fallbackLabel = vipFallbackLabel,
        monthPeriodLabel = monthLabel,
        playPrices = playPrices,
    )
    // These flags decide whether each button is drawn at all. Because of that, the enabled value
    // passed below is always true whenever a button is shown.
    val proSelectable = packagesHasAvailableCombo(SubscriptionPlan.PRO, yearOrMonth)
    val vipSelectable = packagesHasAvailableCombo(SubscriptionPlan.VIP, yearOrMonth)

    Column(modifier = modifier.fillMaxWidth()) {
        // The whole tab strip and its trailing spacer are left out when neither period is visible.
        if (showMonthPeriod || showYearPeriod) {
            LiquidGlassSurface(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (showMonthPeriod) {
                        SubscriptionPeriodTab(
                            label = monthSelectedStr,
                            selected = yearOrMonth == YearOrMonth.Month,
                            onClick = { onPeriodSelected(YearOrMonth.Month) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The year tab sits in a Box so the badge can overlay its top-end corner
                    // without taking width from the tab.
                    if (showYearPeriod) {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            SubscriptionPeriodTab(
                                label = yearSelectedStr,
                                selected = yearOrMonth == YearOrMonth.Year,
                                onClick = { onPeriodSelected(YearOrMonth.Year) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // A 999.dp corner radius exceeds half the badge height, so the
                            // background renders as a full pill.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color(0xFF1D9E75))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    text = "save 16%",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
            // The gap below the tab strip exists only when the strip is shown.
            Spacer(Modifier.height(AppDimens.componentGap))
        }

        if (proSelectable) {
            SubscriptionOptionButton(
                label = proPlanDisplay.primary,
                selected = selectedPlan == SubscriptionPlan.PRO,
                onClick = { onPlanSelected(SubscriptionPlan.PRO) },
                enabled = proSelectable,
                secondaryLabel = proPlanDisplay.secondary,
                isMonthly = yearOrMonth == YearOrMonth.Month,
            )
        }
        if (vipSelectable) {
            // The 8.dp gap is added only when both buttons are present, so a lone VIP button has
            // no leading space.
            if (proSelectable) {
                Spacer(Modifier.height(8.dp))
            }
            SubscriptionOptionButton(
                label = vipPlanDisplay.primary,
                selected = selectedPlan == SubscriptionPlan.VIP,
                onClick = { onPlanSelected(SubscriptionPlan.VIP) },
                enabled = vipSelectable,
                secondaryLabel = vipPlanDisplay.secondary,
                isMonthly = yearOrMonth == YearOrMonth.Month,
            )
        }
    }
}

/**
 * Draws a label over a 1.dp underline. When the tab is not selected, the underline is transparent
 * rather than removed, so tab height stays the same and the row does not shift when the selection
 * changes.
 */
@Composable
private fun SubscriptionPeriodTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.noRippleClick(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else colorA1A1A5,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 12.dp),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    if (selected) SubscriptionSelectedColor else Color.Transparent,
                ),
        )
    }
}

/**
 * Draws one fixed-height plan card. An optional secondary line appears above the main label, and
 * the label's size and opacity depend on whether the period is monthly.
 */
@Composable
fun SubscriptionOptionButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fontSize: TextUnit = 14.sp,
    secondaryLabel: String? = null,
    isMonthly: Boolean = false,
) {
    // A card counts as active only when it is both selected and enabled. That state drives the
    // full accent border and GlassCard's selected look.
    val active = selected && enabled
    val borderColor = when {
        active -> SubscriptionSelectedColor
        // A card that is selected but disabled keeps a half-transparent accent border, so the
        // selection stays visible while dimmed.
        selected -> SubscriptionSelectedColor.copy(alpha = 0.5f)
        else -> Color.White.copy(alpha = 0.1f)
    }
    // A disabled card is faded to 0.6 alpha, and its click is turned off through noRippleClick's
    // enabled flag.
    val contentAlpha = if (enabled) 1f else 0.6f
    // The smaller size is two sp below fontSize but never under 10. With the default 14.sp it is
    // 12.sp, and with 11.sp it is 10.sp instead of 9.
    val secondaryFontSize = (fontSize.value - 2f).coerceAtLeast(10f).sp

    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .height(SubscriptionPlanButtonHeight)
            .defaultMinSize(minHeight = 1.dp)
            .border(1.dp, borderColor, SubscriptionCornerShape)
            .alpha(contentAlpha)
            .noRippleClick(enabled = enabled, onClick = onClick),
        selected = active,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // A null or blank secondary label produces no line, so the main label sits alone in
            // the vertically centred column.
            if (!secondaryLabel.isNullOrBlank()) {
                Text(
                    text = secondaryLabel,
                    color = Color.White,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                )
            }
            // For monthly plans the main label is white at full size. For yearly plans it shrinks
            // and drops to 75% opacity, so the secondary line above it reads as the prominent
            // text.
            Text(
                text = label,
                color = if (isMonthly) Color.White else Color.White.copy(alpha = 0.75f),
                fontSize = if (isMonthly) fontSize else secondaryFontSize,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
