/*
 * Renders the membership paywall as one scrolling column over a vertical gradient: plan tabs, a
 * plan title, period cards, a subscribe button, a feature comparison table, a footer with a
 * restore action, and a cancellation note. The caller owns all selection, price and guard state
 * and passes it in as MutableState holders. Taps here write back into those holders, and the
 * changed values reach the screen on the next recomposition. The subscribe button launches a
 * coroutine that may first run a purchase-guard check. That check refreshes the record time, picks
 * a PurchaseDisplay, and then either starts Google billing or publishes data for a guard dialog.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.billing.BillingManager
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain parameters are read as snapshots from the current composition. The MutableState parameters
 * are shared with the caller and read or written at click time, so writes here, such as
 * guardDialogData or membershipRecord, are visible to whatever else observes them.
 */
@Composable
internal fun MembershipScreenContent(
    currentPackageType: Int?,
    scope: CoroutineScope,
    ctx: Context,
    selectedSku: SubscriptionSku,
    membershipActive: Boolean,
    effectiveTier: String,
    activity: ComponentActivity,
    navController: NavHostController,
    billingManager: BillingManager,
    selectedPlan: MutableState<SubscriptionPlan>,
    yearOrMonth: MutableState<YearOrMonth>,
    playPrices: MutableState<Map<String, PlayLocalizedPrice>>,
    isButtonEnabled: MutableState<Boolean>,
    isCheckingGuard: MutableState<Boolean>,
    membershipRecord: MutableState<UserRecordTimeData?>,
    membershipServerTimeMs: MutableState<Long?>,
    guardDialogData: MutableState<SubscriptionPurchaseGuardResponse?>,
    buttonText: String,
    innerPadding: PaddingValues
) {
    // The background comes before padding(innerPadding) in the modifier chain, so the gradient
    // also fills the inset area while the content stays inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFF2F7FD), Color(0xFFCBE0FF)),
                ),
            )
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll state is remembered so the scroll offset survives recompositions caused by
        // the state changes below.
        val scroll = rememberScrollState()
        // verticalScroll comes before the navigation-bar and 24dp paddings, so those paddings
        // belong to the scrolled content. At the end of the scroll, the last item still clears the
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pro / VIP 切换：选中高亮 + 点击切换
            MembershipPlanTabBar(
                plan = selectedPlan.value,
                onPlanChange = remember { { p -> selectedPlan.value = p } },
                currentPackageType = currentPackageType,
                selectedPeriod = yearOrMonth.value,
                onPeriodChange = remember { { y -> yearOrMonth.value = y } },
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Only PRO gets the Pro title; every other plan value falls back to the VIP title.
            val planTitle = if (selectedPlan.value == SubscriptionPlan.PRO) {
                stringResource(R.string.membership_paywall_pro_title)
            } else {
                stringResource(R.string.membership_paywall_vip_title)
            }
            Text(
                text = planTitle,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // The period cards and the tab bar's onPeriodChange both write the same yearOrMonth
            // state, so a period picked in either place shows in both.
            MembershipPeriodCards(
                selectedPlan = selectedPlan.value,
                selected = yearOrMonth.value,
                onChange = remember { { v -> yearOrMonth.value = v } },
                currentPackageType = currentPackageType,
                playPrices = playPrices.value,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The click lambda is rebuilt only when one of these captured plain values changes.
            // The MutableState holders are not keys because their .value is read fresh at click
            // time.
            Button(
                onClick = remember(
                    scope,
                    ctx,
                    selectedSku,
                    membershipActive,
                    effectiveTier,
                    currentPackageType,
                    activity,
                    navController,
                ) {
                    {
                        // Both flags are checked when the tap happens. isCheckingGuard stays true
                        // while a guard check is running, so taps during that time start no second
                        // purchase flow.
                        if (isButtonEnabled.value && !isCheckingGuard.value) {
                            scope.launch {
                                val skuId = selectedSku.rawValue
                                // Only purchases that shouldInterceptPurchaseForDateBlock flags go
                                // through the guard check. All others go straight to billing in
                                // the else branch.
                                if (shouldInterceptPurchaseForDateBlock(
                                        membershipActive = membershipActive,
                                        effectiveTierCode = effectiveTier,
                                        billingSkuId = skuId,
                                        packageType = currentPackageType,
                                    )
                                ) {
                                    // The flag is set before the network call. Both arms of the
                                    // when below clear it, so the button can be used again
                                    // whatever the result.
                                    isCheckingGuard.value = true
                                    // The locally stored record is read before the refresh so it
                                    // can be restored into membershipRecord if the refresh fails.
                                    val prev = MembershipRecordTimeStore.loadFields(ctx)
                                    // serverMs is written both by the onServerNowMs callback and
                                    // by the success branch. A time reported through the callback
                                    // is kept even when the fold takes onFailure.
                                    var serverMs: Long? = null
                                    var guardFromServer: SubscriptionPurchaseGuardResponse? = null
                                    MembershipRecordApi.autoRefreshRecordTime(onServerNowMs = { serverMs = it })
                                        .fold(
                                            onSuccess = { result ->
                                                membershipRecord.value = result.user
                                                membershipServerTimeMs.value = result.serverTimeMs
                                                serverMs = result.serverTimeMs
                                                guardFromServer = result.guard
                                            },
                                            onFailure = {
                                                membershipRecord.value = prev
                                            },
                                        )

                                    // Without a server time, the device clock is used, so the
                                    // comparisons below then depend on the local clock.
                                    val displayServerMs = serverMs ?: java.lang.System.currentTimeMillis()
                                    // The server's guard response takes priority. If there is
                                    // none, the decision uses the membership record, which is the
                                    // refreshed one or the locally stored fallback. With no record
                                    // at all, the purchase proceeds.
                                    val display = when {
                                        guardFromServer != null ->
                                            decideMembershipPurchaseDisplay(guardFromServer!!, displayServerMs)
                                        membershipRecord.value != null -> {
                                            // The purchase is blocked only while the full trial
                                            // end is still in the future. For example, ftTs
                                            // 1_700_000_100_000 against displayServerMs
                                            // 1_700_000_000_000 takes the blocking branch. A null
                                            // parse result or a past time leads to Proceed.
                                            val ftTs = MembershipRemainingTime.parseSwiftIso8601(
                                                membershipRecord.value!!.fullTrialTime,
                                            )
                                            if (ftTs != null && ftTs > displayServerMs) {
                                                val yearTs = MembershipRemainingTime.parseSwiftIso8601(
                                                    membershipRecord.value!!.packageYearTime,
                                                )
                                                // A yearly package that is still active outranks
                                                // everything else and shows the do-not-repurchase
                                                // info dialog. Without one, PRO_MONTH leads to the
                                                // full-screen VIP upgrade, and any other SKU leads
                                                // to the cross-tier confirmation.
                                                val yearActive = yearTs != null && yearTs > displayServerMs
                                                when {
                                                    yearActive ->
                                                        PurchaseDisplay.InfoDialog(
                                                            R.string.membership_purchase_block_do_not_repurchase,
                                                        )
                                                    selectedSku == SubscriptionSku.PRO_MONTH ->
                                                        PurchaseDisplay.FullScreenVipUpgrade
                                                    else ->
                                                        PurchaseDisplay.ConfirmVipCrossTier
                                                }
                                            } else {
                                                PurchaseDisplay.Proceed
                                            }
                                        }
                                        else -> PurchaseDisplay.Proceed
                                    }

                                    // The specific non-Proceed display is not passed on. Every
                                    // blocking case publishes a guard response for the dialog
                                    // instead.
                                    when (display) {
                                        // The flag is cleared before billing starts, so it does
                                        // not stay set during the billing flow.
                                        PurchaseDisplay.Proceed -> {
                                            isCheckingGuard.value = false
                                            membershipStartGoogleBilling(
                                                activity = activity,
                                                skuId = skuId,
                                                currentPackageType = currentPackageType,
                                                playPrices = playPrices.value,
                                                scope = scope,
                                                navController = navController,
                                            )
                                        }
                                        else -> {
                                            // The server guard is used when present. Otherwise a
                                            // preview response is built from the plan code for
                                            // this SKU and package type, the same displayServerMs
                                            // used in the decision, and the current record.
                                            guardDialogData.value = guardFromServer ?: previewGuardResponse(
                                                selectedPlanCode = MembershipSubscriptionGuard.selectedPlanCode(
                                                    skuId,
                                                    currentPackageType,
                                                ),
                                                serverTimeMs = displayServerMs,
                                                record = membershipRecord.value,
                                                forceResponseSubType = null,
                                            )
                                            // The flag is cleared only after the dialog data is
                                            // published, so the button stays blocked until the
                                            // dialog state is in place.
                                            isCheckingGuard.value = false
                                        }
                                    }
                                } else {
                                    // On this path isCheckingGuard is never touched, and no
                                    // refresh or record read happens.
                                    membershipStartGoogleBilling(
                                        activity = activity,
                                        skuId = skuId,
                                        currentPackageType = currentPackageType,
                                        playPrices = playPrices.value,
                                        scope = scope,
                                        navController = navController,
                                    )
                                }
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = isButtonEnabled.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1E3A63),
                    contentColor = Color.White,
                    disabledContainerColor = MembershipSubscribeDisabledColor,
                    disabledContentColor = Color.White,
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                // The label text comes from the caller, so this composable does not change it for
                // the guard state or the selected plan.
                MembershipSubscribeLabel(buttonText)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The comparison table is driven only by the selected plan, not by the period.
            MembershipFeatureCompareTable(
                selectedPlan = selectedPlan.value,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The restore callback is remembered with billingManager and ctx as keys, so it is
            // recreated only when one of them changes.
            MembershipPaywallFooter(
                onRestore = remember(billingManager, ctx) {
                    {
                        // When restore succeeds, nothing is shown from here. When it fails, a
                        // toast appears only if the error message is not null or blank.
                        billingManager.restoreSubscriptions("PlanViewController") { ok, err ->
                            if (!ok) {
                                val msg = err
                                if (!msg.isNullOrBlank()) {
                                    ToastUtils.showShort(ctx, msg)
                                }
                            }
                        }
                    }
                },
                onPrivacyPolicy = remember { {} },
                onTermsOfUse = remember { {} },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The cancellation note is shown for every plan and period.
            Text(
                text = stringResource(R.string.membership_paywall_cancel_note),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF727B86),
                fontSize = 13.sp,
                letterSpacing = 0.26.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
