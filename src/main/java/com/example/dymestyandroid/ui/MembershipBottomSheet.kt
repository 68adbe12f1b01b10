/*
 * Shows a modal sheet where the user picks a subscription plan and billing period and buys it
 * through Google Play. It first shows the membership record from a local cache, then refreshes it
 * through MembershipRefreshGate, which may skip the network call. From that record it derives the
 * effective package type, which decides which plan combos are visible, available or blocked.
 * Packages load once from the API, and Play prices reload every five minutes while the sheet is
 * resumed; both feed the options section and the footer. A purchase tap reloads packages, rechecks
 * the selected combo against the PaymentGuardConfig rules, and only then starts the Play purchase,
 * dismissing the sheet on success.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import com.example.dymestyandroid.BuildConfig
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.ALL_SUBSCRIPTION_PLANS
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionPurchaseGuard
import com.example.dymestyandroid.billing.SubscriptionPurchaseHelper
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.hasAnyVisibleSubscriptionCombo
import com.example.dymestyandroid.billing.isSubscriptionComboAvailable
import com.example.dymestyandroid.billing.isSubscriptionComboVisibleForUser
import com.example.dymestyandroid.billing.resolveSubscriptionSku
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.GlassOverlayHost
import com.example.dymestyandroid.ui.theme.PrimaryBlueDark
import com.example.dymestyandroid.utils.MembershipRefreshGate
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.formatSelectedPlanRenewalPrice
import com.example.dymestyandroid.billing.playPriceKey
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.accentPurple
import com.example.dymestyandroid.ui.theme.primaryBlue
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse

/**
 * Switches for the purchase guard and the options section, all true by default; this sheet only
 * ever builds the default instance and passes it to shouldBlockPurchase and
 * MembershipBottomSheetSubscriptionOptionsSection.
 */
data class PaymentGuardConfig(
        val forbidPurchaseWhenSubscribed: Boolean = true,
        val forbidPurchaseWhenLifetime: Boolean = true,
        val blockOnlyTTPWhenTTP: Boolean = true,
        val blockOnlyGooglePayWhenGoogle: Boolean = true,
        val forbidSwitchingToStandard: Boolean = true,
        val showStatusHintUnderButton: Boolean = true,
        val disableButton: Boolean = true,
        val hideUnavailableCombos: Boolean = true,
        val showMonthlyQuarterlyDiscounts: Boolean = true,
        val defaultSelectYearly: Boolean = true
)

@Composable
fun MembershipBottomSheet(
        onDismissRequest: () -> Unit,
        currentUserTier: String? = null,
        navController: NavHostController? = null
) {
    /**
     * Context serves the cache, the price loads and the toasts; the activity is required to launch
     * a Play purchase, so a null activity makes the purchase button do nothing.
     */
    val context = LocalContext.current
    val activity = LocalActivity.current
    /**
     * skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
     * half-expanded state.
     */
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val configuration = LocalConfiguration.current
    /**
     * The cap is 80% of the screen height, e.g. a 800dp screen gives 640dp; the content column
     * scrolls beyond it.
     */
    val maxHeight = (configuration.screenHeightDp * 0.8f).dp

    val scope = rememberCoroutineScope()

    // 读取当前用户
    val (user) = UserDataUtils.rememberUser(context)

    // 先用本地缓存显示包类型，再通过 MembershipRefreshGate 刷新 getUserRecordTime 并写入缓存；失败只记录日志，不 crash
    var userRecordTime by remember { mutableStateOf<UserRecordTimeData?>(null) }
    /**
     * Server time from the last successful refresh; it stays null when only cached data was shown,
     * and effectivePackageType then gets null.
     */
    var serverTimeMsFromTimestamp by remember { mutableStateOf<Long?>(null) }
    /**
     * Keyed on the user id, so it reruns when a different user is loaded and does nothing while
     * the user is still null.
     */
    LaunchedEffect(user?.id) {
        val u = user ?: return@LaunchedEffect
        val userId = u.id
        val cached = MembershipStatusCache.load(context, userId)
        // The cached record is only a placeholder: it is applied only while nothing newer is in
        // state, so a rerun never overwrites a fresher record with the cache.
        if (cached != null && userRecordTime == null) {
            userRecordTime = cached
            Timber.tag("MembershipBottomSheet").d("%s", "membership cache (placeholder) packageType=${cached.packageType} tier=${cached.tier}")
        }
        try {
            // Filled in by the fetch lambda only when the network call returns data, so a skipped
            // refresh leaves it null and the previous server time is kept.
            var refreshedServerTimeMs: Long? = null
            val result = MembershipRefreshGate.refresh(
                force = false,
                block = {
                    val res = ApiProvider.service.getUserRecordTime()
                    if (res.code == 200 && res.data != null) {
                        // Capture timestamp from server response body.
                        refreshedServerTimeMs = res.serverTime?.takeIf { it > 0L }
                            ?: System.currentTimeMillis()
                        // Returning null for an unsuccessful response or missing data gives the
                        // gate no record, so the branch below treats it like a failed fetch.
                        res.data
                    } else {
                        null
                    }
                }
            )
            // A skipped refresh falls back to the cached record
            val ur = result.data ?: if (result.skipped) MembershipStatusCache.load(context, userId) else null
            // A non-null record is written to state and back into the cache, so the next opening
            // of the sheet starts from it.
            if (ur != null) {
                userRecordTime = ur
                if (refreshedServerTimeMs != null) {
                    serverTimeMsFromTimestamp = refreshedServerTimeMs
                }
                MembershipStatusCache.save(context, userId, ur)
                // This is recomputed here only for the log line; the UI derives the same value
                // below from the state.
                val pt = MembershipState.effectivePackageType(ur, serverTimeMsFromTimestamp)
                Timber.tag("MembershipBottomSheet").d(
                    "%s",
                    "getUserRecordTime packageType=${ur.packageType} tier=${ur.tier} effectivePackageType=$pt " +
                        "networkCalled=${result.networkCalled} skipped=${result.skipped}"
                )
            } else if (result.skipped) {
                Timber.tag("MembershipBottomSheet").d("%s", "getUserRecordTime skipped reason=${result.reason}")
            }
        } catch (e: Exception) {
            // Any exception from the refresh is logged as a warning and swallowed, so the sheet
            // keeps showing the cached record or nothing.
            Timber.tag("MembershipBottomSheet").w("getUserRecordTime failed: ${e.message}")
        }
    }

    /**
     * Recomputed on every recomposition from the record and server time; before any record is
     * loaded it receives a null record.
     */
    val currentPackageUrl = MembershipState.effectivePackageType(
        userRecordTime,
        serverTimeMsFromTimestamp
    )
    val planCombos = ALL_SUBSCRIPTION_PLANS
    // Currently logged-in membership tier
    val currentTierNormalized = currentUserTier?.let { MembershipState.normalizeTier(it) }
    val isCurrentUserVIP = currentTierNormalized == "VIP"
    val isStandard = currentTierNormalized == "STANDARD"

    /**
     * PRO is the initial selection; for VIP users the SKU and availability logic below always use
     * PRO regardless of this value.
     */
    var selectedPlan by remember { mutableStateOf(SubscriptionPlan.PRO) }
    var weeklyFreeEligible by remember { mutableStateOf(false) }
    var productsLoaded by remember { mutableStateOf(false) }

    // Button text based on membership tier
    // VIP users: show "Update" (按钮内显示 update_update_button)
    // standard users: show "Subscribe" (continue)
    // Other users: show "Subscribe" (default)
    val initialButtonText =
            when {
                isCurrentUserVIP -> stringResource(R.string.update_update_button)
                else -> stringResource(R.string.membership_continue)
            }
    /**
     * remember has no key, so this keeps only the first text; later tier changes reach buttonText
     * through the effect below.
     */
    var buttonText by remember { mutableStateOf(initialButtonText) }

    // The button is enabled until products are loaded; afterwards only for purchasable combos
    var isButtonEnabled by remember { mutableStateOf(true) }

    val upgradeText = stringResource(R.string.update_update_button)
    val subscribeText = stringResource(R.string.membership_continue)

    // Update button text when membership tier changes
    LaunchedEffect(isCurrentUserVIP, isStandard) {
        buttonText =
                if (isCurrentUserVIP) {
                    upgradeText
                } else {
                    subscribeText
                }
    }

    var selectedMonthPackage by remember { mutableStateOf(YearOrMonth.Month) }
    var vipPackages by remember { mutableStateOf<List<UserVipPackage>>(emptyList()) }
    val playPricesState = remember { mutableStateOf<Map<String, PlayLocalizedPrice>>(emptyMap()) }
    var playPrices by playPricesState
    /**
     * Set to the combo a guard rejected, and cleared when the combo turned out unavailable;
     * nothing in this sheet reads it back.
     */
    var pendingGuardCombo by
        remember { mutableStateOf<com.example.dymestyandroid.billing.SubscriptionCombo?>(null) }
    var isGuardChecking by remember { mutableStateOf(false) }
    /**
     * Recomputed only when the package type or package list changes; when false, the options
     * section is hidden and only the footer shows.
     */
    val hasVisibleCombo = remember(currentPackageUrl, vipPackages) {
        hasAnyVisibleSubscriptionCombo(
                currentPackageType = currentPackageUrl,
                vipPackages = vipPackages,
                plans = planCombos
        )
    }
    
    // Calculate product ID for selected plan and month (VIP users always use PRO)
    val selectedProductId = remember(selectedPlan, selectedMonthPackage, vipPackages, isCurrentUserVIP) {
        // Returns null when no package in the list matches the plan and period; the click handler
        // then ignores taps.
        resolveSubscriptionSku(
                plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedPlan,
                period = selectedMonthPackage,
                packages = vipPackages
        )
    }
    
    // Calculate whether the selected combo can be purchased
    val selectedComboAvailable = remember(selectedPlan, selectedMonthPackage, vipPackages, isCurrentUserVIP, currentPackageUrl) {
        val plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedPlan
        // A combo must both exist among the loaded packages and be visible for the user's package
        // type to count as purchasable.
        isSubscriptionComboAvailable(vipPackages, plan, selectedMonthPackage) &&
            isSubscriptionComboVisibleForUser(
                currentPackageType = currentPackageUrl,
                plan = plan,
                period = selectedMonthPackage
            )
    }
    
    // Update button enabled state when products, availability or guard check change
    LaunchedEffect(productsLoaded, selectedComboAvailable, isGuardChecking) {
        // Before packages load the button stays enabled; once loaded it follows availability, and
        // it is always off during a guard check, e.g. loaded and unavailable gives false.
        isButtonEnabled = (!productsLoaded || selectedComboAvailable) && !isGuardChecking
    }

    // Load Android packages from API
    LaunchedEffect(Unit) {
        // Runs once per sheet instance; productsLoaded flips to true even if the list comes back
        // empty.
        vipPackages = SubscriptionPurchaseHelper.loadAndroidPackages()
        productsLoaded = true
    }

    // Keep Play prices fresh while this sheet is resumed.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below RESUMED and restarts
        // it on resume, so prices reload immediately each time the sheet comes back.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                loadPlayPrices(context, playPricesState)
                // 5 * 60 * 1000 ms is 300000 ms, a five-minute interval between price loads.
                delay(5 * 60 * 1000L)
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            containerColor = Color.Black,
            scrimColor = PrimaryBlueDark,
            dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        GlassOverlayHost {
            // Remembered inside the sheet content, so one guard instance lives as long as the
            // sheet content stays composed.
            val guard = remember { PaymentGuardConfig() }
            val scrollState = rememberScrollState()
            val hintUnavailableCurrent =
                    stringResource(R.string.membership_hint_unavailable_current_option)
            val hintAlreadySubscribed = stringResource(R.string.membership_hint_already_subscribed)
            // Discount hint
            val hintMonthlyDiscount = stringResource(R.string.membership_hint_monthly_discount)
            // heightIn caps the height at maxHeight, and verticalScroll lets longer content scroll
            // within that cap.
            Column(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .heightIn(max = maxHeight) // Limit content height to 80%
                                    .verticalScroll(
                                            scrollState
                                    ) // Enable vertical scrolling if needed
                                    .padding(horizontal = 16.dp)
                                    .padding(bottom = 24.dp)
            ) {
            MembershipBottomSheetHeaderRow(onClose = onDismissRequest)

            Spacer(modifier = Modifier.height(4.dp))

            // Debug builds always go on to the options and footer; release builds with no packages
            // stop after the header, showing neither options nor a purchase button.
            if (BuildConfig.DEBUG) {
            } else if (vipPackages.isEmpty()) {
                return@Column
            }

            if (hasVisibleCombo) {
                MembershipBottomSheetSubscriptionOptionsSection(
                    currentPackageUrl = currentPackageUrl,
                    products = vipPackages,
                    guard = guard,
                    selectedPlan = selectedPlan,
                    selectedMonth = selectedMonthPackage,
                    playPricesByProductId = playPrices,
                    onSelect = { plan, month ->
                        selectedPlan = plan
                        selectedMonthPackage = month
                    },
                    hintMonthlyDiscount = hintMonthlyDiscount,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }

            // The tier is normalized again here the same way as currentTierNormalized above.
            MembershipBottomSheetFooterActions(
                selectedProductId = selectedProductId,
                vipPackages = vipPackages,
                playPricesByProductId = playPrices,
                buttonText = buttonText,
                isCurrentUserVIP = isCurrentUserVIP,
                currentTierNormalized = currentUserTier?.let { MembershipState.normalizeTier(it) },
                isButtonEnabled = isButtonEnabled,
                isGuardChecking = isGuardChecking,
                onClick = button@ {
                    // Taps do nothing when no SKU resolved for the selection or no activity is
                    // available.
                    if (selectedProductId == null || activity == null) return@button

                    // Reload packages to avoid stale data causing mismatched prices.
                    scope.launch {
                        // Setting this turns the button off through the enabled effect for the
                        // whole reload, and the finally block turns it back on.
                        isGuardChecking = true
                        try {
                            // The reload runs on the IO dispatcher so a purchase is checked
                            // against fresh package data rather than the list loaded when the
                            // sheet opened.
                            val reloaded =
                                withContext(Dispatchers.IO) {
                                    SubscriptionPurchaseHelper.loadAndroidPackages()
                                }
                            vipPackages = reloaded
                            loadPlayPrices(context, playPricesState)

                            val combo =
                                com.example.dymestyandroid.billing.SubscriptionCombo(
                                    selectedPlan,
                                    selectedMonthPackage
                                )
                            // The SKU is resolved against the reloaded list to confirm the combo
                            // still maps to a product.
                            val reloadedProductId =
                                resolveSubscriptionSku(
                                    plan = selectedPlan,
                                    period = selectedMonthPackage,
                                    packages = reloaded
                                )

                            // All three checks use the reloaded data; failing any of them shows
                            // the unavailable hint and stops before any purchase starts.
                            if (reloadedProductId == null ||
                                            !isSubscriptionComboAvailable(
                                                reloaded,
                                                selectedPlan,
                                                selectedMonthPackage
                                            ) ||
                                            !isSubscriptionComboVisibleForUser(
                                                currentPackageType = currentPackageUrl,
                                                plan = selectedPlan,
                                                period = selectedMonthPackage
                                            )
                                    ) {
                                pendingGuardCombo = null
                                // Passes the localized hint along with an English text.
                                showMembershipHintToast(
                                                        context,
                                        hintUnavailableCurrent,
                                        "Please select an available option."
                                                )
                                return@launch
                            }

                            // shouldBlockPurchase applies the guard switches to the combo and the
                            // user's package type; when it blocks, the combo is recorded in
                            // pendingGuardCombo and the already-subscribed hint is shown.
                            if (shouldBlockPurchase(
                                            combo = combo,
                                            userPackageType = currentPackageUrl,
                                            guard = guard
                                    )) {
                                pendingGuardCombo = combo
                                val hint = hintAlreadySubscribed
                showMembershipHintToast(context, hint, hint)
                                return@launch
                            }
                        } catch (e: Exception) {
                            // A reload or guard failure is only logged here; the finally still
                            // clears the checking flag.
                            Timber.tag("MembershipBottomSheet").w("Guard reload failed: ${e.message}")
                        } finally {
                            isGuardChecking = false
                        }

                        // Proceed with purchase using stable product id.
                        val subscribeManager = SubscriptionManager.getInstance()
                        // The manager is given the user's tier before the purchase starts, when a
                        // tier was passed in.
                        currentUserTier?.let { tier ->
                            subscribeManager.setCurrentMembershipLevel(tier)
                        }
                        // The package refresh is launched on its own and not awaited, so it runs
                        // alongside the purchase.
                        scope.launch {
                            SubscriptionManager.getInstance().refreshVipPackages(context)
                        }
                        scope.launch(Dispatchers.IO) {
                            // The purchase call is started on the IO dispatcher, and results are
                            // posted back to Main because dismissing the sheet and showing a Toast
                            // must happen on the main thread.
                            SubscriptionPurchaseHelper.purchaseProduct(
                                    activity = activity,
                                    productId = selectedProductId,
                                    navController = navController,
                                    onResult = { result ->
                                scope.launch(Dispatchers.Main) {
                                    // Success dismisses the sheet, an error shows a long toast
                                    // with the message, and cancelled or pending results leave the
                                    // sheet open without feedback.
                                    when (result) {
                                        is SubscriptionPurchaseHelper.PurchaseResult.Success -> {
                                            onDismissRequest()
                                        }
                                        is SubscriptionPurchaseHelper.PurchaseResult.Cancelled -> {}
                                        is SubscriptionPurchaseHelper.PurchaseResult.Error -> {
                                            android.widget.Toast.makeText(
                                                            context,
                                                            "Purchase failed: ${result.message}",
                                                            android.widget.Toast.LENGTH_LONG
                                                    )
                                                    .show()
                                        }
                                        is SubscriptionPurchaseHelper.PurchaseResult.Pending -> {}
                                    }
                                }
                            }
                        )
                        }
                    }
                },
                onOpenPaymentMethods = {
                    // Payment methods live in Google Play's subscription management; the app has
                    // no screen of its own for them.
                    SubscriptionPurchaseGuard.openCancelSubscription(context, "ANDROID")
                },
                onTerms = {
                    // TODO: Navigate to Terms
                },
                onPrivacy = {
                    // TODO: Navigate to Privacy
                },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        }
    }
}

/*
 * Renders the scrollable body of a membership purchase sheet with Jetpack Compose and starts a
 * Play billing purchase from its button. All mutable data is hoisted: the caller owns the
 * MutableState holders for the selected plan, billing period, price map, button label and the
 * busy, loading and error flags, and this code only reads them to draw and writes them back. Plan
 * and period changes flow from the selector into planState and monthState, which then drive the
 * renewal-price text. A tap on the purchase button runs onSubscribeClick, which launches a
 * coroutine in the caller's scope, toggles loadingState around the billing call, and then either
 * records an error message or goes to the profile tab ("mine") of "main" and dismisses the
 * sheet.
 */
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
                    subLine = stringResource(com.example.dymestyandroid.R.string.membership_ai_transcription_fast),
                ),
                PlanRecordingItem(
                    title = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary),
                    subLine = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_features),
                ),
                PlanRecordingItem(
                    title = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_templates),
                    subLine = stringResource(com.example.dymestyandroid.R.string.membership_ai_summary_switch),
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
                PlanRecordingItem(title = stringResource(com.example.dymestyandroid.R.string.membership_ai_translation_desc1), subLine = ""),
                PlanRecordingItem(title = stringResource(com.example.dymestyandroid.R.string.membership_ai_translation_desc2), subLine = ""),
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
            // The selector takes no loading flag or badge, so selectionState and badgeResId stay
            // here; an empty package list leaves every visible combo available.
            MembershipSubscriptionSelector(
                selectedPlan = plan,
                onPlanSelected = onPlanChange,
                yearOrMonth = monthList,
                onPeriodSelected = onMonthChange,
                vipPackages = emptyList(),
                isCurrentUserVIP = isProSelected,
                playPrices = pricesState.value,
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
                period = monthState.value,
                monthPeriodLabel = stringResource(com.example.dymestyandroid.R.string.membership_price_period_month),
                yearPeriodLabel = stringResource(com.example.dymestyandroid.R.string.membership_price_period_year),
                fallback = stringResource(com.example.dymestyandroid.R.string.membership_trial_price_fallback),
                playPrices = pricesState.value,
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
            // ifEmpty falls back to skuKey when the SKU's price key is an empty string; otherwise
            // the price key (Play product id and base plan id) is used unchanged.
            val plans = playPriceKey(sku).ifEmpty { skuKey }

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
                // On success, goes to "mine", the profile tab of the "main" route: the tab switch
                // and membership refresh are left on main's entry, then main is navigated to with
                // launchSingleTop, so an existing top instance is reused instead of a duplicate
                // being pushed. The also block runs onDismiss only after navigate returns, which
                // closes the sheet.
                completeMembershipPurchaseNavigation(controller, popMembershipScreen = false)
                controller
                    .navigate("main") {
                        popUpTo("main")
                        launchSingleTop = true
                    }
                    .also { onDismiss() }
            }
        }
    }
}

/*
 * Draws a full-width glass card that lists items, each with a check mark and white text. The card
 * takes up to three inputs. The optional icon and title are laid out only when they are supplied.
 * The items list becomes one row per entry. No state is held here, so every recomposition rebuilds
 * the layout straight from the arguments.
 */
/**
 * Glass card listing plan recording items: an optional leading icon, an optional title
 * above the list, and one check-marked row per item with an optional sub line.
 */
@Composable
fun PlanRecordingRow(
    items: List<PlanRecordingItem>,
    leadingIconRes: Int? = null,
    rightTitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth is appended after it, so any width or
    // padding the caller sets is applied before the card stretches.
    LiquidGlassSurface(modifier.fillMaxWidth(), 16.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When leadingIconRes is null, both the icon and its spacer are left out, so the text
            // column starts right at the 16.dp padding edge.
            leadingIconRes?.let { iconRes ->
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    contentScale = ContentScale.Fit,
                )
                // This gap lives inside the let, so with an icon the text starts 32 + 12 = 44.dp
                // further right.
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                // isNullOrBlank treats a title like "   " the same as null, so neither the text
                // nor its trailing gap is drawn.
                if (!rightTitle.isNullOrBlank()) {
                    Text(
                        text = rightTitle,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                }
                // With an empty items list only the title, if any, and its following componentGap
                // spacer are shown.
                items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With Alignment.Top the 14.dp check mark lines up with the top of the
                        // title rather than the middle of a two-line entry.
                        Image(
                            painter = painterResource(R.drawable.plan_right),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text whatever width is left after 14 + 8 = 22.dp,
                        // so long titles wrap instead of pushing past the card.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = item.title,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal,
                            )
                            // Copying into a local val lets the compiler smart-cast it to String
                            // for Text after the blank check.
                            val subLine = item.subLine
                            if (!subLine.isNullOrBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = subLine,
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // Gap between items, none after the last one
                    if (index != items.lastIndex) {
                        // For example, three items get two gaps, placed after the first and second
                        // items.
                        Spacer(Modifier.height(AppDimens.componentGap))
                    }
                }
            }
        }
    }
}

/*
 * Builds a membership comparison sheet: a full-width banner image and a glass card that lays plan
 * features out as a four-column grid. PlanFourColumnCard splits its row into one wide label column
 * and three narrow value columns. Every column stacks its items in fixed-height cells with the
 * same gaps, so the item at a given index lines up across all columns. The first column holds only
 * text. The other three columns can mix text and icons.
 */
@Composable
fun GlassesBanner(modifier: Modifier = Modifier) {
    // ContentScale.Fit keeps the drawable's aspect ratio inside the full-width 186 dp box, so the
    // image is letterboxed rather than cropped.
    Image(
        painter = painterResource(R.drawable.glasses),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(186.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun PlanFourColumnCard(
    column1: List<PlanColumnItem.TextItem>,
    column2: List<PlanColumnItem>,
    column3: List<PlanColumnItem>,
    column4: List<PlanColumnItem>,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied to the glass surface, and fillMaxWidth is then added on top
    // of it.
    LiquidGlassSurface(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 16.dp
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weights share out the width left after the 32 dp of padding and the three 8 dp
            // spacers. For example, a 360 dp card leaves 304 dp, which gives 121.6 dp for the
            // labels and 60.8 dp for each value column.
            PlanLeftColumn(
                items = column1,
                modifier = Modifier.weight(0.4f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                items = column2,
                modifier = Modifier.weight(0.2f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                items = column3,
                modifier = Modifier.weight(0.2f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                items = column4,
                modifier = Modifier.weight(0.2f)
            )
        }
    }
}

@Composable
private fun PlanLeftColumn(
    items: List<PlanColumnItem.TextItem>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each cell is exactly 56 dp high with a 4 dp gap after it, so item i always starts at i ×
        // 60 dp. Rows stay aligned across columns only while all four lists have the same length.
        items.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = item.text,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = item.fontSize,
                    fontWeight = item.fontWeight
                )
            }
            // The gap goes only between items, not after the last one, so three items take 3 × 56
            // + 2 × 4 = 176 dp.
            if (index != items.lastIndex) {
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/*
 * Draws a centred column of plan entries and defines small typed setters that write values into
 * Compose state holders. Each entry is matched by kind: text is drawn in white, and an icon is
 * loaded from a drawable resource. Every entry sits in its own fixed-height cell, so the column's
 * height depends only on how many entries there are. The setters simply assign to a MutableState's
 * value, so any composable reading that state recomposes after the write.
 */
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
