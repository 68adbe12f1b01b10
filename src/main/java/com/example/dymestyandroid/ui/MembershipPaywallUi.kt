/*
 * Builds the membership paywall pieces in Jetpack Compose: a plan tab bar, monthly and yearly
 * price cards, a feature comparison table and a footer of links. Prices come from
 * membershipPeriodPrice, which prefers Play Billing prices looked up by playPriceKey and falls
 * back to fixed strings, and derives the yearly per-month label and save badge from micros. The
 * selected plan and period are hoisted: these composables only report choices through callbacks.
 * LaunchedEffect blocks in the tab bar and the cards call onPeriodSelected to move off a period
 * that isMembershipPeriodEnabled rejects for the current package type, so callers must feed the
 * updated plan and period back in.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.formatPlayCurrencyAmount
import com.example.dymestyandroid.billing.isSubscriptionComboVisibleForUser
import com.example.dymestyandroid.billing.playPriceKey
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlin.math.roundToInt

/**
 * Colors private to this file, in Compose ARGB form; PaywallSelectedFill and
 * PaywallColumnHighlight use 0x1A and 0x33 alpha bytes, so they tint whatever is drawn behind
 * them, while the rest are opaque.
 */
private val PaywallPrimary = Color(0xFF1E3A63)
private val PaywallPrimaryAlt = Color(0xFF1D3961)
private val PaywallHeaderDark = Color(0xFF18345D)
private val PaywallMuted = Color(0xFF5E6277)
private val PaywallFooter = Color(0xFF727B86)
private val PaywallLink = Color(0xFF5F6469)
private val PaywallTabTrack = Color(0xFFF5F6F8)
private val PaywallUnselectedBorder = Color(0xFFD2D2D2)
private val PaywallSaveBadge = Color(0xFFFBA422)
private val PaywallSelectedFill = Color(0x1A18345D)
private val PaywallColumnHighlight = Color(0x3318345D)
private val PaywallHeaderGray = Color(0xFFD9D9D9)
private val PaywallDisabled = Color(0xFFD9D9D9)
private val PaywallRadioOutline = Color(0xFFE6E8EA)
private val PaywallUnselectedTab = Color(0xFF5B5B5B)
/**
 * The only public color here, with the same value as PaywallDisabled, so code outside this file
 * can match the gray used for disabled cards, radios and badges.
 */
val MembershipSubscribeDisabledColor = PaywallDisabled

/**
 * Display strings for one price card. monthlyEquivalent and saveBadge stay null for monthly
 * prices. MembershipPeriodCard treats null or blank as absent: it hides the badge and draws a
 * transparent placeholder line.
 */
data class MembershipPeriodPrice(
    val price: String,
    val monthlyEquivalent: String? = null,
    val saveBadge: String? = null
)

/**
 * Returns the card text for one plan and period. Without a usable Play price (no entry for the
 * key, or a blank formattedPrice) it returns the static fallback. A monthly Play price yields only
 * the price. A yearly one also gets a per-month label and a save badge computed against the same
 * plan's monthly Play price. playPrices defaults to empty, so callers without billing data always
 * get the fallback.
 */
fun membershipPeriodPrice(
    context: Context,
    plan: SubscriptionPlan,
    period: YearOrMonth,
    playPrices: Map<String, PlayLocalizedPrice> = emptyMap()
): MembershipPeriodPrice {
    /**
     * Loaded up front because both yearly fallbacks share it, and the Play yearly path passes it
     * on through fallback.saveBadge.
     */
    val saveStatic = context.getString(R.string.membership_paywall_save_17)
    /**
     * Fixed display strings used when Play has no price. The else branch covers any plan and
     * period pair not listed, since a when over a Pair is not exhaustive.
     */
    val fallback = when (plan to period) {
        SubscriptionPlan.VIP to YearOrMonth.Month -> MembershipPeriodPrice("$9.99")
        SubscriptionPlan.VIP to YearOrMonth.Year -> MembershipPeriodPrice(
            price = "$99.99",
            monthlyEquivalent = context.getString(R.string.membership_paywall_per_month_format, "$8.33"),
            saveBadge = saveStatic
        )

        SubscriptionPlan.PRO to YearOrMonth.Month -> MembershipPeriodPrice("$19.99")
        SubscriptionPlan.PRO to YearOrMonth.Year -> MembershipPeriodPrice(
            price = "$199.99",
            monthlyEquivalent = context.getString(R.string.membership_paywall_per_month_format, "$16.67"),
            saveBadge = saveStatic
        )

        else -> MembershipPeriodPrice("$9.99")
    }

    /**
     * An entry with a blank formattedPrice counts as absent, so the whole fallback is returned
     * rather than a mix of Play and static text.
     */
    val play = playPrices[playPriceKey(plan, period)]?.takeIf { it.formattedPrice.isNotBlank() }
        ?: return fallback

    /**
     * Monthly Play prices carry no per-month label or badge, matching the monthly fallbacks.
     */
    if (period == YearOrMonth.Month) {
        return MembershipPeriodPrice(price = play.formattedPrice)
    }

    /**
     * Integer division truncates: a yearly price of 99_990_000 micros gives 8_332_500 micros per
     * month, which formatPlayCurrencyAmount renders in the yearly price's currencyCode.
     */
    val monthlyMicros = play.priceAmountMicros / 12L
    val monthlyLabel = formatPlayCurrencyAmount(monthlyMicros, play.currencyCode)
    /**
     * The monthly entry is read without the blank-price check used above, since only its micros
     * matter here. If there is no entry, null is passed and the static badge is used.
     */
    val monthPlay = playPrices[playPriceKey(plan, YearOrMonth.Month)]
    val save = computeYearlySaveBadge(
        context = context,
        monthPriceMicros = monthPlay?.priceAmountMicros,
        yearPriceMicros = play.priceAmountMicros,
        fallback = fallback.saveBadge
    )

    /**
     * The yearly price keeps Play's own formatted text; only the per-month label is rebuilt from
     * micros.
     */
    return MembershipPeriodPrice(
        price = play.formattedPrice,
        monthlyEquivalent = context.getString(R.string.membership_paywall_per_month_format, monthlyLabel),
        saveBadge = save
    )
}

/**
 * Turns monthly and yearly Play prices into a percent label formatted by
 * membership_paywall_save_format. Example: month 9_990_000 and year 99_990_000 micros give
 * twelveMonths 119_880_000 and a difference of 19_890_000, which is 16.59% and rounds to 17.
 */
private fun computeYearlySaveBadge(
    context: Context,
    monthPriceMicros: Long?,
    yearPriceMicros: Long,
    fallback: String?
): String? {
    // Missing, zero or negative prices give no meaningful ratio, and a zero twelveMonths would
    // divide by zero, so the caller's static badge (possibly null) is returned.
    if (monthPriceMicros == null || monthPriceMicros <= 0L || yearPriceMicros <= 0L) {
        return fallback
    }
    val twelveMonths = monthPriceMicros * 12L
    // When twelve monthly payments cost no more than the yearly price there is no saving to show,
    // so the fallback is returned instead of a zero or negative percent.
    if (twelveMonths <= yearPriceMicros) return fallback
    // The division is done in Double so the percent is not truncated. The floor of 1 turns savings
    // below 0.5%, which would round to 0, into 1, so the label never shows zero.
    val savePercent = ((twelveMonths - yearPriceMicros) * 100.0 / twelveMonths)
        .roundToInt()
        .coerceAtLeast(1)
    return context.getString(R.string.membership_paywall_save_format, savePercent)
}

/**
 * Thin wrapper over isSubscriptionComboVisibleForUser. Every enable check in this file goes
 * through it, so the rule for which plan and period pairs a package type may choose sits in that
 * one call.
 */
fun isMembershipPeriodEnabled(
    currentPackageType: Int?,
    plan: SubscriptionPlan,
    period: YearOrMonth
): Boolean = isSubscriptionComboVisibleForUser(currentPackageType, plan, period)

/**
 * Picks the period to switch to when the current one is not allowed. Year wins when both are
 * enabled and Month comes next. Null means neither is offered, and callers then leave the
 * selection unchanged.
 */
private fun preferredEnabledPeriod(
    currentPackageType: Int?,
    plan: SubscriptionPlan
): YearOrMonth? {
    val yearOk = isMembershipPeriodEnabled(currentPackageType, plan, YearOrMonth.Year)
    val monthOk = isMembershipPeriodEnabled(currentPackageType, plan, YearOrMonth.Month)
    return when {
        yearOk -> YearOrMonth.Year
        monthOk -> YearOrMonth.Month
        else -> null
    }
}

@Composable
fun MembershipPlanTabBar(
    selectedPlan: SubscriptionPlan,
    onPlanSelected: (SubscriptionPlan) -> Unit,
    currentPackageType: Int?,
    yearOrMonth: YearOrMonth,
    onPeriodSelected: (YearOrMonth) -> Unit,
    modifier: Modifier = Modifier
) {
    // Move to an enabled period when the selected one is not offered for this plan.
    LaunchedEffect(currentPackageType, yearOrMonth, selectedPlan) {
        // Runs on first composition and whenever the package type, period or plan changes. A
        // selection that is already enabled is left alone.
        if (isMembershipPeriodEnabled(currentPackageType, selectedPlan, yearOrMonth)) return@LaunchedEffect
        // With no enabled period at all the effect stops, so the disabled period stays selected
        // and the cards show neither card as selected.
        val fallback = preferredEnabledPeriod(currentPackageType, selectedPlan) ?: return@LaunchedEffect
        // This guard keeps the callback from firing with the value already selected.
        if (fallback != yearOrMonth) onPeriodSelected(fallback)
    }

    // The clip comes before the background so the gray track gets the rounded corners, and the
    // inner padding leaves a margin around the selected pill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(PaywallTabTrack)
            .border(2.dp, Color.White, RoundedCornerShape(16.dp))
            .padding(horizontal = 6.dp, vertical = 5.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // A click selects the plan and, if the current period is not allowed for it, reports
            // the preferred period at once. The LaunchedEffect above, keyed on selectedPlan, would
            // otherwise correct it only after the next recomposition.
            MembershipPlanTab(
                label = stringResource(R.string.membership_package_vip),
                selected = selectedPlan == SubscriptionPlan.VIP,
                onClick = {
                    onPlanSelected(SubscriptionPlan.VIP)
                    if (!isMembershipPeriodEnabled(currentPackageType, SubscriptionPlan.VIP, yearOrMonth)) {
                        preferredEnabledPeriod(currentPackageType, SubscriptionPlan.VIP)
                            ?.let(onPeriodSelected)
                    }
                },
                modifier = Modifier.weight(1f)
            )
            // Same steps for PRO. The check uses the clicked plan, because selectedPlan inside
            // this lambda still holds the plan from the current composition.
            MembershipPlanTab(
                label = stringResource(R.string.membership_package_pro),
                selected = selectedPlan == SubscriptionPlan.PRO,
                onClick = {
                    onPlanSelected(SubscriptionPlan.PRO)
                    if (!isMembershipPeriodEnabled(currentPackageType, SubscriptionPlan.PRO, yearOrMonth)) {
                        preferredEnabledPeriod(currentPackageType, SubscriptionPlan.PRO)
                            ?.let(onPeriodSelected)
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * One segment of the tab bar. The selected tab gets the dark pill and white text; the other is
 * transparent over the track, with gray text.
 */
@Composable
private fun MembershipPlanTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = with(UiUtil) {
            modifier
                .height(37.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) PaywallPrimaryAlt else Color.Transparent)
                .noRippleClick(onClick = onClick)
        },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else PaywallUnselectedTab,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shows the monthly and yearly cards side by side for the selected plan. Each card is priced
 * through membershipPeriodPrice, and any period that isMembershipPeriodEnabled rejects is grayed
 * out.
 */
@Composable
fun MembershipPeriodCards(
    selectedPlan: SubscriptionPlan,
    yearOrMonth: YearOrMonth,
    onPeriodSelected: (YearOrMonth) -> Unit,
    currentPackageType: Int?,
    playPrices: Map<String, PlayLocalizedPrice> = emptyMap(),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Recomputed on every recomposition and passed as effect keys, so the effect runs again when
    // availability changes.
    val monthEnabled = isMembershipPeriodEnabled(currentPackageType, selectedPlan, YearOrMonth.Month)
    val yearEnabled = isMembershipPeriodEnabled(currentPackageType, selectedPlan, YearOrMonth.Year)

    // When only one period is offered, make sure it is the selected one.
    LaunchedEffect(currentPackageType, selectedPlan, yearOrMonth, monthEnabled, yearEnabled) {
        // Only the two single-period cases switch. With both periods enabled nothing needs to
        // change, and with both disabled there is nothing valid to pick.
        when {
            !monthEnabled && yearEnabled && yearOrMonth == YearOrMonth.Month ->
                onPeriodSelected(YearOrMonth.Year)
            monthEnabled && !yearEnabled && yearOrMonth == YearOrMonth.Year ->
                onPeriodSelected(YearOrMonth.Month)
        }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A card counts as selected only when its period is both chosen and enabled, so a disabled
        // card never shows the selected style even while the hoisted yearOrMonth still names it.
        // The disabled state reaches the click through the enabled parameter.
        MembershipPeriodCard(
            label = stringResource(R.string.membership_billing_monthly),
            price = membershipPeriodPrice(context, selectedPlan, YearOrMonth.Month, playPrices),
            selected = yearOrMonth == YearOrMonth.Month && monthEnabled,
            onClick = { onPeriodSelected(YearOrMonth.Month) },
            modifier = Modifier.weight(1f),
            enabled = monthEnabled
        )
        MembershipPeriodCard(
            label = stringResource(R.string.membership_billing_yearly),
            price = membershipPeriodPrice(context, selectedPlan, YearOrMonth.Year, playPrices),
            selected = yearOrMonth == YearOrMonth.Year && yearEnabled,
            onClick = { onPeriodSelected(YearOrMonth.Year) },
            modifier = Modifier.weight(1f),
            enabled = yearEnabled
        )
    }
}

/**
 * Draws one price card: a Column of label, price and per-month line, with a radio circle and an
 * optional save badge layered over it in the same Box.
 */
@Composable
private fun MembershipPeriodCard(
    label: String,
    price: MembershipPeriodPrice,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Disabled cards use PaywallDisabled for all text, the radio outline and the badge background.
    val titleColor = if (enabled) Color.Black else PaywallDisabled
    val subColor = if (enabled) Color(0xFF4B4C57) else PaywallDisabled

    Box(modifier = modifier) {
        Column(
            modifier = with(UiUtil) {
                // The border is 3dp when selected and 1dp otherwise. Padding comes after the click
                // modifier, so the whole bordered area, padding included, takes the tap.
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 80.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) PaywallSelectedFill else Color.White)
                    .border(
                        width = if (selected) 3.dp else 1.dp,
                        color = if (selected) PaywallPrimary else PaywallUnselectedBorder,
                        shape = RoundedCornerShape(16.dp)
                    )
                    .noRippleClick(enabled, onClick = onClick)
                    .padding(horizontal = 10.dp, vertical = 12.dp)
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                color = titleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = price.price,
                color = titleColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // A blank placeholder keeps both cards the same height.
            Text(
                text = price.monthlyEquivalent?.takeIf { it.isNotBlank() } ?: " ",
                color = if (price.monthlyEquivalent.isNullOrBlank()) Color.Transparent else subColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        // The radio indicator is pinned to the top-start corner. When selected it is a filled
        // circle with a white check and no border; otherwise it is an outline only.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 6.dp, top = 8.dp)
                .size(15.dp)
                .clip(CircleShape)
                .background(if (selected) PaywallPrimary else Color.Transparent)
                .border(
                    width = if (selected) 0.dp else 1.dp,
                    color = if (enabled) PaywallRadioOutline else PaywallDisabled,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = Color.White
                )
            }
        }
        // The badge is drawn only for non-blank text. The negative y offset lifts it 9dp above the
        // card's top edge, and the outer Box applies no clip, so the overhang stays visible.
        price.saveBadge?.takeIf { it.isNotBlank() }?.let { badge ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 8.dp)
                    .offset(y = (-9).dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (enabled) PaywallSaveBadge else PaywallDisabled)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = badge,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Builds a two-column comparison whose columns depend on the plan. With PRO selected it compares
 * VIP against PRO; otherwise it compares Free against VIP. The right column always belongs to the
 * selected plan.
 */
@Composable
fun MembershipFeatureCompareTable(
    selectedPlan: SubscriptionPlan,
    modifier: Modifier = Modifier
) {
    val isProSelected = selectedPlan == SubscriptionPlan.PRO
    // Same value as PaywallSaveBadge; used for the right-column cells marked larger in the PRO
    // rows.
    val proAccent = Color(0xFFFBA422)
    val col1Title = if (isProSelected) {
        stringResource(R.string.membership_package_vip)
    } else {
        stringResource(R.string.membership_paywall_free)
    }
    val col2Title = if (isProSelected) {
        stringResource(R.string.membership_package_pro)
    } else {
        stringResource(R.string.membership_package_vip)
    }
    // Labels resolved once per composition and shared by both row lists below.
    val noiseReduction = stringResource(R.string.membership_noise_reduction)
    val totalRecording = stringResource(R.string.membership_total_recording)
    val recordingSummary = stringResource(R.string.membership_paywall_recording_summary)
    val translation = stringResource(R.string.membership_translation)
    val aiChat = stringResource(R.string.membership_paywall_ai_chat)
    val templatesCustom = stringResource(R.string.membership_templates_custom)
    val beta = stringResource(R.string.membership_beta)
    val speakerDifferentiation = stringResource(R.string.membership_speaker_differentiation)
    val aiTranslation = stringResource(R.string.membership_ai_translation)
    val totalRecording1800 = stringResource(R.string.membership_total_recording_1800)
    val totalRecording5400 = stringResource(R.string.membership_total_recording_5400)

    // Local type for one value cell. larger raises the font to 14sp and the line height to 16sp,
    // up from 12sp and 14sp.
    data class Cell(val text: String, val color: Color, val larger: Boolean = false)

    // Each row is a Triple of feature label, left cell and right cell. Both branches hold seven
    // rows, and the highlight strip's height is computed from that count.
    val rows = if (isProSelected) {
        listOf(
            Triple(
                noiseReduction,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                totalRecording,
                Cell(totalRecording1800, PaywallMuted),
                Cell(totalRecording5400, proAccent, larger = true)
            ),
            Triple(
                recordingSummary,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                translation,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                aiChat,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                templatesCustom,
                Cell("\u2014", PaywallMuted),
                Cell("\u2713", proAccent, larger = true)
            ),
            Triple(
                beta,
                Cell("\u2014", PaywallMuted),
                Cell("\u2713", proAccent, larger = true)
            )
        )
    } else {
        // Free versus VIP rows: an em dash marks a feature the free column lacks, and a check mark
        // one it has.
        listOf(
            Triple(
                noiseReduction,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                speakerDifferentiation,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                aiTranslation,
                Cell("\u2713", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                totalRecording,
                Cell("\u2014", PaywallMuted),
                Cell(totalRecording1800, PaywallPrimary)
            ),
            Triple(
                recordingSummary,
                Cell("\u2014", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                translation,
                Cell("\u2014", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            ),
            Triple(
                aiChat,
                Cell("\u2014", PaywallMuted),
                Cell("\u2713", PaywallPrimary)
            )
        )
    }

    // A header row above a body. The 3:1:1 weights in the header match those in each body row, so
    // the columns line up.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
    ) {
        // The header is 44dp tall, the same fixed height as each body row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .weight(3f)
                    .height(44.dp)
                    .background(PaywallHeaderGray)
                    .padding(start = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = stringResource(R.string.membership_paywall_feature),
                    color = PaywallMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(PaywallHeaderGray),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = col1Title,
                    color = PaywallMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            // The right header cell is drawn in the dark color with only its top-end corner
            // rounded, matching the table's outer 12dp clip.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(
                        RoundedCornerShape(
                            topEnd = 12.dp
                        )
                    )
                    .background(PaywallHeaderDark),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = col2Title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The Box stacks the strip under the row Column, so the rows paint over it. The strip's
        // 0.2 width matches the 1 of 3+1+1 weights, and its height is 44dp per row: seven rows
        // give 308dp.
        Box(modifier = Modifier) {
            // Highlight strip behind the last column of all rows.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.2f)
                    .height((44 * rows.size).dp)
                    .clip(
                        RoundedCornerShape(
                            bottomEnd = 12.dp
                        )
                    )
                    .background(PaywallColumnHighlight)
            )
            Column {
                // Destructures each Triple into the feature label and its left and right cells.
                rows.forEach { (feature, c1, c2) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The feature label takes the 3f share and may wrap within the row.
                        Text(
                            text = feature,
                            modifier = Modifier.weight(3f),
                            color = Color.Black,
                            fontSize = 12.sp,
                            lineHeight = 15.sp
                        )
                        Text(
                            text = c1.text,
                            modifier = Modifier.weight(1f),
                            color = c1.color,
                            fontSize = if (c1.larger) 14.sp else 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = if (c1.larger) 16.sp else 14.sp
                        )
                        Text(
                            text = c2.text,
                            modifier = Modifier.weight(1f),
                            color = c2.color,
                            fontSize = if (c2.larger) 14.sp else 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = if (c2.larger) 16.sp else 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Footer with the cancellation note and three tappable labels for the restore, terms and privacy
 * strings. Each label calls only its own callback, and the dot separators between them are plain,
 * non-clickable text.
 */
@Composable
fun MembershipPaywallFooter(
    onRestore: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.membership_paywall_cancel_note),
            color = PaywallFooter,
            fontSize = 13.sp,
            letterSpacing = 0.26.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.membership_paywall_restore),
                color = PaywallLink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onRestore) }
            )
            Text(" · ", color = PaywallLink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                text = stringResource(R.string.membership_paywall_terms),
                color = PaywallLink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onTerms) }
            )
            Text(" · ", color = PaywallLink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                text = stringResource(R.string.membership_paywall_privacy),
                color = PaywallLink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onPrivacy) }
            )
        }
    }
}
