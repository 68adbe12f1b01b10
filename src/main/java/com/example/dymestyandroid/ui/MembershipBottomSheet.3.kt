/*
 * Renders the scrollable body of a membership purchase sheet with Jetpack Compose and starts a
 * Play billing purchase from its button. All mutable data is hoisted: the caller owns the
 * MutableState holders for the selected plan, billing period, price map, button label and the
 * busy, loading and error flags, and this code only reads them to draw and writes them back. Plan
 * and period changes flow from the selector into planState and monthState, which then drive the
 * renewal-price text. A tap on the purchase button runs onSubscribeClick, which launches a
 * coroutine in the caller's scope, toggles loadingState around the billing call, and then either
 * records an error message or navigates to the "mine" route and dismisses the sheet.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.formatSelectedPlanRenewalPrice
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.accentPurple
import com.example.dymestyandroid.ui.theme.primaryBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrollable body of the membership sheet: plan overview, plan comparison, plan selector and purchase button.
@Composable
private fun MembershipScrollContent(
    scrollState: ScrollState,
    showSelector: Boolean,
    isProSelected: Boolean,
    badgeResId: Int?,
    scope: CoroutineScope,
    context: Context,
    sku: SubscriptionSku,
    skuKey: String,
    activity: ComponentActivity,
    controller: NavHostController,
    onDismiss: () -> Unit,
    planState: MutableState<SubscriptionPlan>,
    monthState: MutableState<YearOrMonth>,
    selectionState: MutableState<Boolean>,
    pricesState: MutableState<Map<String, PlayLocalizedPrice>>,
    busyState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    labelState: MutableState<String>,
) {
    // verticalScroll comes before padding, so the 16dp inset is part of the scrolled content and
    // scrolls away with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // Small top gap before the title row.
        Spacer(modifier = Modifier.height(8.dp))

        // Title row: two fixed-size leaf images flank a weighted column, so the title gets all the
        // width left after 30dp plus 8dp on each side and stays centred between the leaves.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative image, so contentDescription is null and accessibility services skip it;
            // Fit keeps the drawable's aspect ratio inside the 30x65dp box.
            Image(
                painter = painterResource(id = R.drawable.plan_left_leaf),
                contentDescription = null,
                modifier = Modifier
                    .width(30.dp)
                    .height(65.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) makes this column absorb the remaining row width; without it the right
            // leaf would sit directly after the text instead of at the far edge.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(com.example.dymestyandroid.R.string.membership_subscribe_title),
                    color = Color.White,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Mirror of the left leaf; its size must match the left one for the title to stay
            // centred.
            Image(
                painter = painterResource(id = R.drawable.plan_right_leaf),
                contentDescription = null,
                modifier = Modifier
                    .width(30.dp)
                    .height(65.dp),
                contentScale = ContentScale.Fit,
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // Feature card for recording: three title/subtitle pairs plus an icon drawable and a
        // header string, passed positionally as items, icon, header.
        PlanRecordingRow(
            listOf(
                PlanRecordingItem(
                    title = stringResource(com.example.dymestyandroid.R.string.membership_ai_transcription_420),
                    subtitle = stringResource(com.example.dymestyandroid.R.string.membership_ai_transcription_fast),
                ),
                PlanRecordingItem(
                    title = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary),
                    subtitle = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_features),
                ),
                PlanRecordingItem(
                    title = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_templates),
                    subtitle = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_switch),
                ),
            ),
            R.drawable.plan_recording,
            stringResource(com.example.dymestyandroid.R.string.membership_ai_recording),
        )

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // The translation card uses the same row component with empty subtitles, since these
        // entries have only a one-line description.
        PlanRecordingRow(
            listOf(
                PlanRecordingItem(title = stringResource(com.example.dymestyandroid.R.string.membership_ai_translation_desc1), subtitle = ""),
                PlanRecordingItem(title = stringResource(com.example.dymestyandroid.R.string.membership_ai_translation_desc2), subtitle = ""),
            ),
            R.drawable.plan_translation,
            stringResource(com.example.dymestyandroid.R.string.membership_ai_translation),
        )

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Footnote for the feature cards, drawn at 30% white alpha and 10sp like the price
            // disclaimer further down, so both read as fine print.
            Text(text = stringResource(com.example.dymestyandroid.R.string.membership_note_features), color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp, textAlign = TextAlign.Center)
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // run only limits the scope of the four lists below to this block; it returns the card
        // call's Unit and adds no layout.
        run {
            // Row labels for the comparison table. Each of the four lists has 11 entries in the
            // same order (plan, price, noise reduction, total recording, single limit, speaker
            // differentiation, summary, export, templates, custom templates, beta), so adding or
            // removing a row means editing all four lists at the same position.
            val columns = listOf(
                PlanColumnItem.TextItem(
                    stringResource(com.example.dymestyandroid.R.string.membership_plan),
                    12.sp,
                    FontWeight.Normal,
                ),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_price)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_noise_reduction)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_total_recording)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_single_limit)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_speaker_differentiation)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_summary)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_export)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_templates)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_templates_custom)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_beta)),
            )

            // Free-trial column; the first entry overrides only fontWeight and keeps the
            // TextItem's other defaults. The plan_right and plan_wrong icons mark included and
            // excluded features at 14x14dp.
            val freeTrial = listOf<PlanColumnItem>(
                PlanColumnItem.TextItem(
                    stringResource(com.example.dymestyandroid.R.string.membership_trial),
                    fontWeight = FontWeight.Normal,
                ),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_price_free)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_total_recording_420)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_single_limit_120)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem("10"),
                PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
            )

            // VIP column: the header is a 38x20dp badge image instead of text, and its entries
            // differ from the trial only in the price and total-recording strings.
            val vipMax = listOf<PlanColumnItem>(
                PlanColumnItem.IconItem(R.drawable.plan_vip, 38.dp, 20.dp),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_price_vip)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_total_recording_1800)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_single_limit_120)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem("10"),
                PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_wrong, 14.dp, 14.dp),
            )

            // Pro column: same as VIP except for its price and total-recording strings and the
            // last two rows, which show plan_right where the others show plan_wrong; the final
            // icon is drawn larger at 28x18dp.
            val proMax = listOf<PlanColumnItem>(
                PlanColumnItem.IconItem(R.drawable.plan_pro, 38.dp, 20.dp),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_price_pro)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_total_recording_5400)),
                PlanColumnItem.TextItem(stringResource(com.example.dymestyandroid.R.string.membership_single_limit_120)),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.TextItem("10"),
                PlanColumnItem.IconItem(R.drawable.plan_right, 14.dp, 14.dp),
                PlanColumnItem.IconItem(R.drawable.plan_right, 28.dp, 18.dp),
            )

            // Columns are passed positionally: labels, trial, VIP, Pro.
            PlanFourColumnCard(
                columns,
                freeTrial,
                vipMax,
                proMax,
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // When showSelector is false, the selector, disclaimer, terms and purchase button are all
        // omitted, and the sheet ends after the comparison table.
        if (showSelector) {
            val plan = planState.value
            // remember with no keys keeps one lambda instance across recompositions, so the
            // selector does not receive a new callback object each time planState changes;
            // onMonthChange below works the same way.
            val onPlanChange = remember<(SubscriptionPlan) -> Unit> { { planState.value = it } }
            val monthList = monthState.value
            val onMonthChange = remember<(YearOrMonth) -> Unit> { { monthState.value = it } }
            // selectionState is passed as the selector's loading flag, separate from loadingState,
            // which tracks the purchase.
            MembershipSubscriptionSelector(
                plan = plan,
                onPlanChange = onPlanChange,
                yearOrMonth = monthList,
                onYearOrMonthChange = onMonthChange,
                loading = selectionState.value,
                isProSelected = isProSelected,
                badgeResId = badgeResId,
                planPrices = pricesState.value,
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            Text(
                text = stringResource(com.example.dymestyandroid.R.string.membership_price_disclaimer),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.3f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // isProSelected overrides the user's plan choice: when it is true the renewal text
            // always prices PRO, whatever planState holds. Example: with planState at VIP and
            // isProSelected true, the Pro price is shown.
            val effectivePlan = if (isProSelected) SubscriptionPlan.PRO else planState.value
            // The period suffixes and the unavailable-price fallback are resolved here with
            // stringResource, which needs composition, and are handed over as plain strings
            // together with the current price map; the result fills the placeholder of the terms
            // string below.
            val renewalPrice = formatSelectedPlanRenewalPrice(
                plan = effectivePlan,
                ym = monthState.value,
                monthSuffix = stringResource(com.example.dymestyandroid.R.string.membership_price_period_month),
                yearSuffix = stringResource(com.example.dymestyandroid.R.string.membership_price_period_year),
                priceUnavailable = stringResource(com.example.dymestyandroid.R.string.membership_trial_price_fallback),
                planPrices = pricesState.value,
            )
            // Glass panel around the auto-renew terms, so the price and the cancel hint read as
            // one block.
            LiquidGlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                cornerRadius = 12.dp,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // renewalPrice is substituted as the format argument of the terms string, so
                    // the text updates whenever the plan, period or prices change.
                    Text(
                        text = stringResource(
                            com.example.dymestyandroid.R.string.membership_subscribe_terms_main,
                            renewalPrice,
                        ),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(com.example.dymestyandroid.R.string.membership_subscribe_cancel_hint),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // 底部购买按钮：固定 48dp 高与胶囊圆角
            val pillShape = RoundedCornerShape(999.dp)
            // The gradient is drawn by background with the pill shape, and clip then cuts the
            // ripple and content to it. The Button's transparent container colours below let this
            // gradient show through in both the enabled and disabled states. RoundedCornerShape
            // caps each corner at half the smaller side, so 999dp on a 48dp-high button gives
            // fully round 24dp ends.
            val pillModifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    brush = Brush.horizontalGradient(colors = listOf(
                        accentPurple,
                        primaryBlue
                    )),
                    shape = pillShape,
                )
                .clip(pillShape)
            // The click lambda is rebuilt only when one of the listed keys changes. The state
            // holders are not keys; onSubscribeClick reads their .value at click time.
            val callback = remember(scope, context, sku, skuKey, isProSelected, activity, controller, onDismiss) {
                {
                    onSubscribeClick(
                        scope = scope,
                        loadingState = loadingState,
                        context = context,
                        sku = sku,
                        skuKey = skuKey,
                        isProSelected = isProSelected,
                        activity = activity,
                        errorState = errorState,
                        pricesState = pricesState,
                        controller = controller,
                        onDismiss = onDismiss,
                    )
                }
            }
            // enabled mirrors busyState.value directly: the button is clickable only while
            // busyState is true, and while it is false the label is drawn in white at 60% alpha
            // over the gradient.
            Button(
                onClick = callback,
                modifier = pillModifier,
                enabled = busyState.value,
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color.White.copy(alpha = 0.6f),
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                // contentPadding is zero, so this Box fills the whole 48dp pill and centres the
                // label in it.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The label comes from labelState and is limited to one line, so a long
                    // localized label cannot grow the fixed-height button.
                    Text(
                        text = labelState.value,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }

        // Bottom gap so the last item does not sit flush with the end of the scroll.
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
    }
}

// Starts the purchase flow unless one is already running.
private fun onSubscribeClick(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    context: Context,
    sku: SubscriptionSku,
    skuKey: String,
    isProSelected: Boolean,
    activity: ComponentActivity,
    errorState: MutableState<String?>,
    pricesState: MutableState<Map<String, PlayLocalizedPrice>>,
    controller: NavHostController,
    onDismiss: () -> Unit,
) {
    // Checked before launching, while loadingState is set to true only inside the coroutine; a tap
    // while a purchase is in progress returns without doing anything.
    if (!loadingState.value) {
        scope.launch {
            loadingState.value = true
            // Clears an earlier error so that a retry starts without a stale message.
            errorState.value = null
            // ifEmpty falls back to skuKey when platformSku is an empty string; otherwise
            // platformSku is used unchanged.
            val plans = sku.platformSku.ifEmpty { skuKey }

            // Suspends until the billing manager returns a result carrying ok and errorMessage.
            // The coroutine runs in the caller's scope, so it is cancelled together with that
            // scope.
            val result = com.example.dymestyandroid.billing.PlayBillingManager.startBillingResult(
                context = context,
                activity = activity,
                sku = plans,
                isProSelected = isProSelected,
            )
            // Reset before branching, so both the error path and the success path allow taps
            // again.
            loadingState.value = false

            // On failure the message is stored in errorState for the caller to display, and the
            // sheet stays open.
            if (!result.ok) {
                errorState.value = result.errorMessage
            } else {
                // On success, navigates to the "mine" route with launchSingleTop, so an existing
                // top instance is reused instead of a duplicate being pushed. The also block runs
                // onDismiss only after navigate returns, which closes the sheet.
                controller
                    .navigate("mine") { launchSingleTop = true }
                    .also { onDismiss() }
            }
        }
    }
}
