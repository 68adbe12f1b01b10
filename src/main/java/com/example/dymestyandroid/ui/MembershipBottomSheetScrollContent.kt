/*
 * Builds the scrollable body of the membership sheet: a title row, two feature rows, a four-column
 * plan comparison table and, when subscription options are visible, a plan selector, a terms box
 * and a purchase button. Every piece of state comes in from the caller as a MutableState. The
 * selector writes the chosen plan and period back into that state, and the terms text is
 * recomputed from it on recomposition. Tapping the button runs in order: refresh Play prices on
 * the IO dispatcher, raise the checking flag, resolve purchase-guard eligibility, then start
 * billing, store the blocking response, or toast an error. The checking flag is cleared in a
 * finally block.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionPurchaseGuard
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.formatSelectedPlanRenewalPrice
import com.example.dymestyandroid.billing.queryAndCachePlaySubscriptionDetails
import com.example.dymestyandroid.ui.theme.accentPurple
import com.example.dymestyandroid.ui.theme.primaryBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared as a BoxScope extension, so it can only be called from a Box content lambda. The
 * MutableState parameters belong to the caller: writes here to the plan, period, prices, checking
 * flag and guard response reach whatever else reads that state, while the enabled flag and button
 * text are only read here.
 */
@Composable
internal fun BoxScope.MembershipBottomSheetScrollContent(
    scrollState: ScrollState,
    hasVisibleSubscriptionOptions: Boolean,
    isCurrentUserVIP: Boolean,
    currentPackageType: Int?,
    scope: CoroutineScope,
    context: Context,
    selectedSku: SubscriptionSku,
    currentUserTier: String,
    activity: ComponentActivity,
    navController: NavHostController,
    onDismissRequest: () -> Unit,
    selectedPlanDelegate: MutableState<SubscriptionPlan>,
    yearOrMonthDelegate: MutableState<YearOrMonth>,
    vipPackagesDelegate: MutableState<List<UserVipPackage>>,
    playPricesDelegate: MutableState<Map<String, PlayLocalizedPrice>>,
    isButtonEnabledDelegate: MutableState<Boolean>,
    isCheckingGuardDelegate: MutableState<Boolean>,
    guardDialogDataDelegate: MutableState<SubscriptionPurchaseGuardResponse?>,
    buttonTextDelegate: MutableState<String>
) {
    // fillMaxSize comes before verticalScroll, so the column takes the sheet's viewport and its
    // content scrolls inside it. The padding comes after verticalScroll, so it belongs to the
    // scrolled content and scrolls away with it instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(8.dp))

        // 标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.plan_left_leaf),
                contentDescription = null,
                modifier = Modifier
                    .width(30.dp)
                    .height(65.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the title whatever width is left after the two 30dp leaves and two
            // 8dp spacers, so the centred title sits midway between the leaves on any screen
            // width.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.membership_subscribe_title),
                    color = Color.White,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(id = R.drawable.plan_right_leaf),
                contentDescription = null,
                modifier = Modifier
                    .width(30.dp)
                    .height(65.dp),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 权益说明卡片 - 列表格式
        PlanRecordingRow(
            listOf(
                PlanRecordingItem(
                    stringResource(R.string.membership_ai_transcription_420),
                    stringResource(R.string.membership_ai_transcription_fast)
                ),
                PlanRecordingItem(
                    stringResource(R.string.membership_ai_summary),
                    stringResource(R.string.membership_ai_summary_features)
                ),
                PlanRecordingItem(
                    stringResource(R.string.membership_ai_summary_templates),
                    stringResource(R.string.membership_ai_summary_switch)
                )
            ),
            R.drawable.plan_recording,
            stringResource(R.string.membership_ai_recording)
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Same row layout as above, used for the translation section with two items.
        PlanRecordingRow(
            listOf(
                PlanRecordingItem(
                    stringResource(R.string.membership_ai_translation_desc1),
                    ""
                ),
                PlanRecordingItem(
                    stringResource(R.string.membership_ai_translation_desc2),
                    ""
                )
            ),
            R.drawable.plan_translation,
            stringResource(R.string.membership_ai_translation)
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fully qualified, but it is the same material3 Text that the imports bring in.
            androidx.compose.material3.Text(
                text = stringResource(R.string.membership_note_features),
                color = Color.White.copy(alpha = 0.3f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 四列套餐对比卡片
        // 列1: 标题列
        val titleColumn = listOf(
            PlanColumnItem.TextItem(stringResource(R.string.membership_plan), fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            PlanColumnItem.TextItem(stringResource(R.string.membership_price)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_noise_reduction)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_total_recording)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_single_limit)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_speaker_differentiation)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_summary)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_export)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_templates)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_templates_custom)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_beta))
        )

        // 列2: 体验版
        val trialColumn = listOf(
            PlanColumnItem.TextItem(stringResource(R.string.membership_trial), fontWeight = FontWeight.SemiBold),
            PlanColumnItem.TextItem(stringResource(R.string.membership_price_free)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem(stringResource(R.string.membership_total_recording_420)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_single_limit_120)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem("10"),
            PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp)
        )

        // 列3: VIP
        val vipColumn = listOf(
            PlanColumnItem.IconItem(R.drawable.plan_vip, 38.dp, 20.dp),
            PlanColumnItem.TextItem(stringResource(R.string.membership_price_vip)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem(stringResource(R.string.membership_total_recording_1800)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_single_limit_120)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem("10"),
            PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp)
        )

        // 列4: Pro
        val proColumn = listOf(
            PlanColumnItem.IconItem(R.drawable.plan_pro, 38.dp, 20.dp),
            PlanColumnItem.TextItem(stringResource(R.string.membership_price_pro)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem(stringResource(R.string.membership_total_recording_5400)),
            PlanColumnItem.TextItem(stringResource(R.string.membership_single_limit_120)),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.TextItem("10"),
            PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
            PlanColumnItem.IconItem(R.drawable.plan_right, 28.dp, 18.dp)
        )

        PlanFourColumnCard(
            titleColumn,
            trialColumn,
            vipColumn,
            proColumn
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 年付/月付及购买区域
        if (hasVisibleSubscriptionOptions) {
            // The selector holds no state of its own: it reads the current delegate values and
            // writes changes through the callbacks. A tap therefore recomposes this function and
            // updates the price shown in the terms box below.
            MembershipSubscriptionSelector(
                selectedPlan = selectedPlanDelegate.value,
                onPlanSelected = { selectedPlanDelegate.value = it },
                yearOrMonth = yearOrMonthDelegate.value,
                onPeriodSelected = { yearOrMonthDelegate.value = it },
                vipPackages = vipPackagesDelegate.value,
                isCurrentUserVIP = isCurrentUserVIP,
                currentPackageType = currentPackageType,
                playPrices = playPricesDelegate.value
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 备注文本
            Text(
                text = stringResource(R.string.membership_price_disclaimer),
                color = Color.White.copy(alpha = 0.3f),
                fontSize = 10.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // A VIP user is always priced as PRO whatever plan is selected, and only the period
            // follows the selector. For example, a non-VIP user who picks the VIP plan with a
            // yearly period gets the VIP yearly price. A VIP user with the same selection gets the
            // PRO yearly price. The period labels and the fallback text are resolved here, so they
            // follow the current locale.
            val selectedPriceDisplay = formatSelectedPlanRenewalPrice(
                plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedPlanDelegate.value,
                period = yearOrMonthDelegate.value,
                monthPeriodLabel = stringResource(R.string.membership_price_period_month),
                yearPeriodLabel = stringResource(R.string.membership_price_period_year),
                fallback = stringResource(R.string.membership_trial_price_fallback),
                playPrices = playPricesDelegate.value
            )

            // 条款文字框：明亮文字，放在立即购买按钮上方
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .background(
                        Color.White.copy(alpha = 0.08f),
                        RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The formatted renewal price is inserted as the format argument of the main terms
                // string.
                Text(
                    text = stringResource(R.string.membership_subscribe_terms_main, selectedPriceDisplay),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.membership_subscribe_cancel_hint),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 立即购买按钮 - 渐变背景
            val gradientBrush = Brush.horizontalGradient(
                colors = listOf(
                    accentPurple,
                    primaryBlue
                )
            )

            androidx.compose.material3.Button(
                onClick = {
                    // 校验进行中时忽略重复点击
                    if (isCheckingGuardDelegate.value) {
                        return@Button
                    }
                    scope.launch {
                        // The price query runs on the IO dispatcher and suspends this coroutine
                        // until it returns. Execution then resumes on the scope's dispatcher for
                        // the guard step.
                        withContext(Dispatchers.IO) {
                            try {
                                // Both products are requested with all four base plans, not just
                                // the selected one, so the price map covers every plan and period
                                // the selector can switch to.
                                // The map is built with context, so price labels follow the
                                // context's locale and resources.
                                playPricesDelegate.value = queryAndCachePlaySubscriptionDetails(context, true)
                            } catch (e: SecurityException) {
                                // A SecurityException is rethrown out of withContext and the
                                // launched coroutine, so the guard check never runs for that tap.
                                // Any other exception is swallowed: the previous price map stays
                                // in place and the flow continues to the guard check.
                                throw e
                            } catch (_: Exception) {
                            }
                        }

                        // The flag is set just before the try and reset in its finally block.
                        // Whatever happens during the guard call or the purchase launch, including
                        // an exception, the button accepts taps again afterwards.
                        isCheckingGuardDelegate.value = true
                        try {
                            // The resolver receives a toast callback for the not-logged-in case,
                            // the target SKU, the user's current tier and VIP flag, and a fetch
                            // lambda. The lambda ignores the tier argument it is given.
                            val guardEligibility = resolveSubscriptionPurchaseGuardEligibility(
                                showLoginRequired = { showNotLoggedInToast(context) },
                                targetSku = selectedSku,
                                currentTier = currentUserTier,
                                isCurrentVip = isCurrentUserVIP,
                                // The guard endpoint answers for the signed-in user whatever the
                                // target tier is.
                                requestGuardPermission = { _ ->
                                    SubscriptionPurchaseGuard.fetchPurchaseGuard()
                                }
                            )

                            // The three outcomes lead to exactly one action: start billing, show a
                            // blocking dialog through shared state, or show an optional toast.
                            when (guardEligibility) {
                                is SubscriptionPurchaseGuardEligibility.Allowed -> {
                                    // Billing is started with the tier that the guard approved,
                                    // not with currentUserTier.
                                    launchSubscriptionPurchaseFlow(activity, selectedSku, guardEligibility.allowedPurchaseTargetTier)
                                }

                                is SubscriptionPurchaseGuardEligibility.Blocked -> {
                                    // A blocking response is handed to the shared dialog state.
                                    // This function only sets that state and never clears it.
                                    guardDialogDataDelegate.value = guardEligibility.guardResponse
                                }

                                is SubscriptionPurchaseGuardEligibility.CheckFailed -> {
                                    val errorText = guardEligibility.errorText
                                    // A null or empty error text produces no toast, so that
                                    // failure is silent to the user.
                                    if (!errorText.isNullOrEmpty()) {
                                        Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } finally {
                            // Runs after every outcome, including exceptions, so a failed check
                            // cannot leave later taps ignored.
                            isCheckingGuardDelegate.value = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        brush = gradientBrush,
                        shape = RoundedCornerShape(999.dp)
                    )
                    .clip(RoundedCornerShape(999.dp)),
                enabled = isButtonEnabledDelegate.value,
                shape = RoundedCornerShape(999.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color.White.copy(alpha = 0.6f)
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The label comes from shared state and is not derived here from the selected plan
                // or period.
                androidx.compose.material3.Text(
                    text = buttonTextDelegate.value,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Bottom spacing follows either the purchase area or, when that area is hidden, the
        // comparison table.
        Spacer(modifier = Modifier.height(12.dp))
    }
}
