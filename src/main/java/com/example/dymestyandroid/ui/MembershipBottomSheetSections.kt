/*
 * The sections MembershipBottomSheet lays out: the header row, the plan options, the footer with
 * the purchase button and links, plus the sheet's guard rule, its hint toast and the shared
 * SubscriptionManager that remembers the tier and packages of the last purchase attempt.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionCombo
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionPurchaseHelper
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.formatSelectedPlanRenewalPrice
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.utils.UiUtil

/** Title and close icon at the top of the sheet. */
@Composable
internal fun MembershipBottomSheetHeaderRow(onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.membership_subscribe_title),
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 20.sp,
        )
        Image(
            painter = painterResource(R.drawable.plan_wrong),
            contentDescription = stringResource(R.string.common_close),
            modifier = with(UiUtil) { Modifier.size(24.dp).noRippleClick(onClick = onClose) },
        )
    }
}

/**
 * Plan and period picker. The selector reports one half of the selection at a time, so each
 * change is passed on together with the other, unchanged half.
 */
@Composable
internal fun MembershipBottomSheetSubscriptionOptionsSection(
    currentPackageUrl: Int?,
    products: List<UserVipPackage>,
    guard: PaymentGuardConfig,
    selectedPlan: SubscriptionPlan,
    selectedMonth: YearOrMonth,
    playPricesByProductId: Map<String, PlayLocalizedPrice>,
    onSelect: (SubscriptionPlan, YearOrMonth) -> Unit,
    hintMonthlyDiscount: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        MembershipSubscriptionSelector(
            selectedPlan = selectedPlan,
            onPlanSelected = { onSelect(it, selectedMonth) },
            yearOrMonth = selectedMonth,
            onPeriodSelected = { onSelect(selectedPlan, it) },
            // With hideUnavailableCombos off, an empty list lets every visible combo through.
            vipPackages = if (guard.hideUnavailableCombos) products else emptyList(),
            isCurrentUserVIP = false,
            currentPackageType = currentPackageUrl,
            playPrices = playPricesByProductId,
        )
        // The yearly-saving hint is shown under a monthly selection only.
        if (guard.showMonthlyQuarterlyDiscounts && selectedMonth == YearOrMonth.Month) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = hintMonthlyDiscount,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renewal terms for the selected SKU, the purchase button and the links below it. The button is
 * off without a SKU and shows its loading state during the guard check.
 */
@Composable
internal fun MembershipBottomSheetFooterActions(
    selectedProductId: SubscriptionSku?,
    vipPackages: List<UserVipPackage>,
    playPricesByProductId: Map<String, PlayLocalizedPrice>,
    buttonText: String,
    isCurrentUserVIP: Boolean,
    currentTierNormalized: String?,
    isButtonEnabled: Boolean,
    isGuardChecking: Boolean,
    onClick: () -> Unit,
    onOpenPaymentMethods: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (selectedProductId != null) {
            // A VIP user always buys PRO, so the terms price PRO whatever the selected plan is.
            val plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedProductId.plan
            val renewalPrice = formatSelectedPlanRenewalPrice(
                plan = plan,
                period = selectedProductId.period,
                monthPeriodLabel = stringResource(R.string.membership_price_period_month),
                yearPeriodLabel = stringResource(R.string.membership_price_period_year),
                fallback = stringResource(R.string.membership_trial_price_fallback),
                playPrices = playPricesByProductId,
            )
            Text(
                text = stringResource(R.string.membership_subscribe_terms_main, renewalPrice),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        AppButton(
            text = buttonText,
            onClick = onClick,
            type = AppButtonType.PRIMARY,
            enabled = isButtonEnabled && selectedProductId != null,
            loading = isGuardChecking,
            fullWidth = true,
        )
        // Subscriptions and their payment are managed in Google Play.
        Text(
            text = stringResource(R.string.membership_paywall_cancel_note),
            modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onOpenPaymentMethods) },
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = stringResource(R.string.membership_paywall_terms),
                modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onTerms) },
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Text(
                text = stringResource(R.string.membership_paywall_privacy),
                modifier = with(UiUtil) { Modifier.noRippleClick(onClick = onPrivacy) },
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * With forbidPurchaseWhenSubscribed, buying the package type the user already holds is blocked.
 */
internal fun shouldBlockPurchase(
    combo: SubscriptionCombo,
    userPackageType: Int?,
    guard: PaymentGuardConfig,
): Boolean {
    if (!guard.forbidPurchaseWhenSubscribed || userPackageType == null) return false
    return SubscriptionPlan.packageType(combo.plan, combo.month) == userPackageType
}

/** Shows the localized hint, or the English text when the localized one is blank. */
internal fun showMembershipHintToast(context: Context, hint: String, fallback: String) {
    Toast.makeText(context, hint.ifBlank { fallback }, Toast.LENGTH_SHORT).show()
}

/**
 * Process-wide record of the tier a purchase starts from and of the Android packages loaded for
 * it.
 */
class SubscriptionManager private constructor() {
    @Volatile
    var currentMembershipLevel: String? = null
        private set

    @Volatile
    var vipPackages: List<UserVipPackage> = emptyList()
        private set

    fun setCurrentMembershipLevel(tier: String) {
        currentMembershipLevel = MembershipState.normalizeTier(tier)
    }

    /** Loads the packages again; an empty answer keeps the ones loaded before. */
    suspend fun refreshVipPackages(context: Context) {
        val packages = SubscriptionPurchaseHelper.loadAndroidPackages()
        if (packages.isNotEmpty()) vipPackages = packages
    }

    companion object {
        @Volatile
        private var instance: SubscriptionManager? = null

        fun getInstance(): SubscriptionManager =
            instance ?: synchronized(this) {
                instance ?: SubscriptionManager().also { instance = it }
            }
    }
}
