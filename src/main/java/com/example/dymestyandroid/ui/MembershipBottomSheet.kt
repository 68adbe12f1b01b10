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
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.ALL_SUBSCRIPTION_PLANS
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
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
                fetch = {
                    val res = generatedApi.getUserRecordTime()
                    if (res.success == true && res.data != null) {
                        // Capture timestamp from server response body.
                        refreshedServerTimeMs = res.timestamp?.takeIf { it > 0L }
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
    var playPrices by remember { mutableStateOf<Map<String, PlayLocalizedPrice>>(emptyMap()) }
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
                userPackageType = currentPackageUrl,
                vipPackages = vipPackages,
                planCombos = planCombos
        )
    }
    
    // Calculate product ID for selected plan and month (VIP users always use PRO)
    val selectedProductId = remember(selectedPlan, selectedMonthPackage, vipPackages, isCurrentUserVIP) {
        // Returns null when no package in the list matches the plan and period; the click handler
        // then ignores taps.
        resolveSubscriptionSku(
                plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedPlan,
                month = selectedMonthPackage,
                vipPackages = vipPackages
        )
    }
    
    // Calculate whether the selected combo can be purchased
    val selectedComboAvailable = remember(selectedPlan, selectedMonthPackage, vipPackages, isCurrentUserVIP, currentPackageUrl) {
        val plan = if (isCurrentUserVIP) SubscriptionPlan.PRO else selectedPlan
        // A combo must both exist among the loaded packages and be visible for the user's package
        // type to count as purchasable.
        isSubscriptionComboAvailable(vipPackages, plan, selectedMonthPackage) &&
            isSubscriptionComboVisibleForUser(
                userPackageType = currentPackageUrl,
                plan = plan,
                month = selectedMonthPackage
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
                loadPlayPrices(context, playPrices)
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
                            // forceRefresh runs on the IO dispatcher so a purchase is checked
                            // against fresh package data rather than the list loaded when the
                            // sheet opened.
                            val reloaded =
                                withContext(Dispatchers.IO) {
                                    SubscriptionPurchaseHelper.loadAndroidPackages(forceRefresh = true)
                                }
                            vipPackages = reloaded
                            loadPlayPrices(context, playPrices)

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
                                    month = selectedMonthPackage,
                                    vipPackages = reloaded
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
                                                userPackageType = currentPackageUrl,
                                                plan = selectedPlan,
                                                month = selectedMonthPackage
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
                    navController?.navigate("paymentMethods")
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
