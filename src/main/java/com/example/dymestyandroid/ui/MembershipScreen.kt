/*
 * Shows the membership paywall, where the user picks a plan and a billing period and starts a
 * subscription purchase. The membership record is first shown from the local cache and then
 * refreshed from the server. That record and the server time are the only inputs to packageType,
 * isMembershipActive and effectiveTier, which are recomputed on every recomposition. Those values
 * decide which periods can be chosen, which SKU is bought and whether the subscribe capsule is
 * enabled. Three effects load data: packages load once, Play prices load on every resume, and the
 * user record loads whenever the user id changes. Any guard response set during a purchase is
 * shown in a dialog placed outside the scaffold.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.BillingManager
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionPurchaseHelper
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.billing.queryAndCachePlaySubscriptionDetails
import com.example.dymestyandroid.billing.isSubscriptionComboAvailable
import com.example.dymestyandroid.billing.isSubscriptionComboVisibleForUser
import com.example.dymestyandroid.billing.resolveSubscriptionSku
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LocalLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.utils.MembershipRefreshGate
import com.example.dymestyandroid.utils.UserDataUtils
import com.google.gson.Gson
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Reads the JSON stored under "membership_" plus the user id in the private "rennorio_membership"
 * preferences, parses it as UserRecordTimeData and normalizes its tier. A missing key returns null
 * early from the whole function, because runCatching is inline. Any exception, such as malformed
 * JSON or a parsed null record, is caught and becomes null too.
 */
private fun readMembershipTierFromCache(context: Context, userId: String): String? {
    return runCatching {
        val prefs = context.getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
        val json = prefs.getString("membership_$userId", null) ?: return null
        val cached = Gson().fromJson(json, UserRecordTimeData::class.java)
        MembershipState.normalizeTier(cached.tier)
    }.getOrNull()
}

/**
 * currentUserTier is an optional tier supplied by the caller. It is only used while userRecord is
 * still null: for the provisional log line and as the fallback for effectiveTier.
 */
@Composable
fun MembershipScreen(
    navController: NavHostController,
    currentUserTier: String? = null
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val coroutineScope = rememberCoroutineScope()
    // user may be null until it is available, so every effect that needs an id checks it first and
    // effectiveUserId is used as the effect key.
    val (user) = UserDataUtils.rememberUser(context)
    
    // 页面访问统计：进入 Membership 页面
    DisposableEffect(Unit) {
        // Keyed on Unit, so the entry event is logged once each time the screen enters
        // composition, not on every recomposition.
        ModuleAnalytics.logApp(context = context, action = "enter_page", page = "PlanViewController")
        
        onDispose {
        }
    }
    
    // 本地 BillingManager
    val billingManager = remember(context) {
        // Kept under remember(context), so a single BillingManager survives recompositions and is
        // rebuilt only when the context changes.
        BillingManager(context, object : BillingManager.BillingListener {
            override fun onPurchased(purchase: Purchase) {
            }

            override fun onPurchaseError(error: String) {
            }
        })
    }
    
    // 会员状态数据
    var userRecord by remember { mutableStateOf<UserRecordTimeData?>(null) }
    // Server time taken from the getUserRecordTime response. It stays null until a response
    // carries serverTimeMs, and it is passed to MembershipState together with userRecord in every
    // derived check.
    var membershipServerDate by remember { mutableStateOf<Long?>(null) }
    
    // 页面进入时记录临时 tier（等待会员接口返回）
    val effectiveUserId = user?.id
    // Reruns when the caller's tier or the user id changes. It does nothing once a real record is
    // loaded. The caller's tier takes precedence over the preference cache, and the result is only
    // logged.
    LaunchedEffect(currentUserTier, effectiveUserId) {
        if (userRecord != null) return@LaunchedEffect
        val provisional = currentUserTier
            ?: user?.let { readMembershipTierFromCache(context, it.id.toString()) }
        if (provisional != null) {
            Timber.tag("MembershipScreen").d(
                "membership placeholder tier=$provisional (awaiting getUserRecordTime)"
            )
        }
    }
    
    // 防抖标志位：防止快速重复点击返回按钮
    var isNavigatingBack by remember { mutableStateOf(false) }

    // 创建自定义返回函数（带防抖）
    fun navigateBackSafely() {
        // A second tap within 300 ms of a successful pop is ignored, so one gesture cannot pop two
        // screens.
        if (isNavigatingBack) {
            Timber.tag("MembershipScreen").d("⏸️ 正在返回中，忽略重复点击")
            return
        }
        
        // popBackStack returns false when nothing can be popped. In that case the flag is never
        // set, so later taps are not blocked.
        val success = navController.popBackStack()
        if (!success) {
            Timber.tag("MembershipScreen").w("⚠️ 无法返回，导航栈可能已空")
            return
        }
        
        // 设置防抖标志位
        isNavigatingBack = true
        Timber.tag("MembershipScreen").d("✅ 开始返回上一页")
        
        // The reset runs in the screen's composition scope, which is cancelled if the screen
        // leaves composition before the 300 ms delay ends.
        coroutineScope.launch {
            // 延迟重置标志位（300ms 防抖）
            delay(300L)
            isNavigatingBack = false
        }
    }
    
    // UI 状态
    var selectedPlan by remember { mutableStateOf(SubscriptionPlan.VIP) }
    var isPurchasing by remember { mutableStateOf(false) }
    var productsLoaded by remember { mutableStateOf(false) }
    var isSubscriptionButtonEnabled by remember { mutableStateOf(true) }
    var selectedPeriod by remember { mutableStateOf(YearOrMonth.Year) }
    var vipPackages by remember { mutableStateOf<List<UserVipPackage>>(emptyList()) }
    /** Play Billing 本地化价格 */
    var playPrices by remember { mutableStateOf<Map<String, PlayLocalizedPrice>>(emptyMap()) }
    var purchaseGuardResponse by remember { mutableStateOf<SubscriptionPurchaseGuardResponse?>(null) }
    var isCheckingPurchaseGuard by remember { mutableStateOf(false) }

    // These derived values are recalculated on every recomposition, so they follow userRecord and
    // membershipServerDate as soon as either one changes.
    val packageType = MembershipState.effectivePackageType(
        userRecord,
        membershipServerDate
    )
    val isMembershipActive = MembershipState.isActive(
        userRecord,
        membershipServerDate
    )
    // 兜底：userRecord 暂时为 null 时，使用传入的 tier 作为展示/购买识别兜底
    val effectiveTier = MembershipState.effectiveTier(
        userRecord,
        membershipServerDate
    ).let { tier ->
        if (userRecord == null && currentUserTier != null) {
            // The caller's tier replaces the computed tier only while no record has loaded. If
            // normalizing it yields null, the computed tier is kept.
            MembershipState.normalizeTier(currentUserTier) ?: tier
        } else {
            tier
        }
    }
    // The comparison ignores case, so "standard" counts. A null tier is not standard and gets the
    // upgrade label.
    val isStandardUser = effectiveTier?.uppercase() == "STANDARD"
    val currentUserLabel = stringResource(R.string.membership_upgrade)
    val currentUserActive = stringResource(R.string.membership_subscribe)
    // Standard users see the subscribe text. Everyone else, including users with an unknown tier,
    // sees the upgrade text.
    val subscribeButtonTitle = if (isStandardUser) currentUserActive else currentUserLabel

    /** 按 packageType 与所选套餐判断各周期是否可选 */
    val monthPeriodEnabled = remember(packageType, selectedPlan) {
        // Recomputed only when packageType or the selected plan changes. The selected period does
        // not affect whether each period is enabled.
        isMembershipPeriodEnabled(packageType, selectedPlan, YearOrMonth.Month)
    }
    val yearPeriodEnabled = remember(packageType, selectedPlan) {
        isMembershipPeriodEnabled(packageType, selectedPlan, YearOrMonth.Year)
    }
    // When neither period is enabled for this plan and package type, the subscribe capsule stays
    // disabled whatever else is true.
    val hasAnyPurchasablePeriod = monthPeriodEnabled || yearPeriodEnabled

    // Before the package list loads, the SKU is resolved against an empty list. It is resolved
    // again once vipPackages is filled.
    val subscriptionSku = remember(selectedPlan, selectedPeriod, vipPackages) {
        resolveSubscriptionSku(selectedPlan, selectedPeriod, vipPackages)
    }

    // hasAnyPurchasablePeriod + productsLoaded + canPurchase + isCheckingPurchaseGuard：
    //   - 未加载完成不因 canPurchase 禁用，防止首次渲染禁用后卡死
    //   - canPurchase：所选套餐组合不可用或对当前用户不可见时禁用
    //   - isCheckingPurchaseGuard：前置校验进行中时禁用，防止连点
    val canPurchase = remember(selectedPlan, selectedPeriod, vipPackages, packageType) {
        // A combination is purchasable only when it exists in the loaded package list and is
        // visible for the user's current packageType.
        isSubscriptionComboAvailable(vipPackages, selectedPlan, selectedPeriod) &&
            isSubscriptionComboVisibleForUser(packageType, selectedPlan, selectedPeriod)
    }
    // The result is written to state after composition, so the button reflects new inputs on the
    // following recomposition.
    LaunchedEffect(productsLoaded, canPurchase, isCheckingPurchaseGuard, hasAnyPurchasablePeriod) {
        // For example, before products load, with a period available and no guard check running,
        // the button is enabled even though canPurchase is false against the empty list. After
        // loading, a false canPurchase disables it.
        isSubscriptionButtonEnabled =
            hasAnyPurchasablePeriod &&
                (!productsLoaded || canPurchase) &&
                !isCheckingPurchaseGuard
    }

    // 初始化套餐信息
    LaunchedEffect(Unit) {
        // 获取 VIP 套餐信息
        vipPackages = SubscriptionPurchaseHelper.loadAndroidPackages()
        // 标记加载完成
        productsLoaded = true
    }

    // Play 本地化价格：每次 RESUMED 都拉取
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle restarts this block each time the screen reaches RESUMED and cancels
        // it when the screen drops below RESUMED. Returning from the Play purchase flow or from
        // the background therefore fetches prices again.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            playPrices = queryAndCachePlaySubscriptionDetails(context, true)
        }
    }

    // 页面进入时获取用户会员状态：先用本地缓存临时渲染，再后台刷新
    LaunchedEffect(effectiveUserId) {
        // Does nothing without a user, and runs again when the user id changes.
        val currentUser = user ?: return@LaunchedEffect
        val currentUserId = currentUser.id

        // 优先读本地缓存作为占位
        MembershipStatusCache.load(context, currentUserId)?.let { cached ->
            if (userRecord == null) {
                // The cached record fills in only when nothing is shown yet, so it never
                // overwrites a record that has already loaded.
                userRecord = cached
                Timber.tag("MembershipScreen").d(
                    "%s",
                    "membership cache (placeholder) packageType=${cached.packageType} tier=${cached.tier}"
                )
            }
        }
        
        try {
            // Captured by the fetch lambda. It stays null when the gate skips the network call.
            var serverTimeMs: Long? = null
            // With force false, the gate may skip the fetch. The outcome reports the data, whether
            // the fetch was skipped, whether the network was called and the reason.
            val outcome = MembershipRefreshGate.refresh(
                force = false,
                block = {
                    val response = ApiProvider.service.getUserRecordTime()
                    serverTimeMs = response.serverTime
                    response.data
                }
            )
            val parsed = outcome.data
            var resolved = parsed
            // A skipped refresh has no data, so the cache is read again as a fallback. A
            // non-skipped null result is left as null.
            if (resolved == null && outcome.skipped) {
                // 刷新被跳过时读本地缓存兜底
                MembershipStatusCache.load(context, currentUserId)?.let { cached ->
                    resolved = cached
                }
            }
            if (resolved != null) {
                userRecord = resolved
                // The server time is replaced only when the response supplied one, so a skipped
                // refresh keeps the previous value.
                serverTimeMs?.let { membershipServerDate = it }
                // The resolved record is written back to the cache even when it came from the
                // cache, keyed by the same user id.
                MembershipStatusCache.save(context, currentUserId, resolved)
                val isActive = MembershipState.isActive(
                    resolved,
                    membershipServerDate
                )
                val effectiveTierLoaded = MembershipState.effectiveTier(
                    resolved,
                    membershipServerDate
                )
                val effectivePackageType = MembershipState.effectivePackageType(
                    resolved,
                    membershipServerDate
                )
                // The prebuilt message is passed as the "%s" argument, so any percent signs in the
                // field values are not read as format specifiers.
                Timber.tag("MembershipScreen").d(
                    "%s",
                    "getUserRecordTime source=API packageType=${resolved.packageType} tier=${resolved.tier} " +
                        "activeUntil=${resolved.activeUntil} membershipActive=$isActive " +
                        "effectiveTier=$effectiveTierLoaded effectivePackageType=$effectivePackageType " +
                        "networkCalled=${outcome.networkCalled} skipped=${outcome.skipped}"
                )
            } else if (outcome.skipped) {
                Timber.tag("MembershipScreen").d(
                    "%s",
                    "getUserRecordTime skipped reason=${outcome.reason}"
                )
            }
        } catch (e: Exception) {
            // A failure is only logged. Any placeholder taken from the cache stays on screen.
            Timber.tag("MembershipScreen").w("getUserRecordTime failed: ${e.message}")
        }
    }

    AppScaffold(
        topBar = {
            AppTopBar(
                title = "",
                onBackClick = { navigateBackSafely() },
            containerColor = Color.Transparent,
            contentColor = Color(0xFF1E3A63),
            cornerRadius = 24.dp,
        )
    },
        containerColor = Color.Transparent,
    ) { padding ->
        val backdrop = rememberLayerBackdrop()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // This gradient layer fills the whole screen and is recorded as the backdrop that
            // glass components read through the LocalLayerBackdrop provided below.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .layerBackdrop(backdrop)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFFF2F7FD),
                                Color(0xFFCBE0FF),
                            ),
                        ),
                    ),
            )

            CompositionLocalProvider(LocalLayerBackdrop provides backdrop) {
                val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .navigationBarsPadding()
                        .padding(
                            start = 24.dp,
                            top = 8.dp,
                            end = 24.dp,
                            bottom = 24.dp,
                        ),
            verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
        ) {
                    // Tapping a combination that is not available for the user switches the
                    // selected period to the tapped one.
                    MembershipPlanTabBar(
                        selectedPlan = selectedPlan,
                        onPlanSelected = { selectedPlan = it },
                        currentPackageType = packageType,
                        yearOrMonth = selectedPeriod,
                        onPeriodSelected = { selectedPeriod = it },
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))

                    // PRO gets its own title. Every other plan shows the VIP title.
                    val paywallTitle = when (selectedPlan) {
                        SubscriptionPlan.PRO -> stringResource(R.string.membership_paywall_pro_title)
                        else -> stringResource(R.string.membership_paywall_vip_title)
                    }
                    Text(
                        text = paywallTitle,
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 26.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(AppDimens.componentGap))

                    MembershipPeriodCards(
                        selectedPlan = selectedPlan,
                        yearOrMonth = selectedPeriod,
                        onPeriodSelected = { selectedPeriod = it },
                        currentPackageType = packageType,
                        playPrices = playPrices,
                    )

                    Spacer(Modifier.height(AppDimens.componentGap))
                    // 购买前置校验进行中时禁用订阅按钮
                    val cardInteractionSource = remember { MutableInteractionSource() }
                    // The capsule accepts taps only while the button is enabled and no guard check
                    // is in progress.
                    val cardInteractable = isSubscriptionButtonEnabled && !isCheckingPurchaseGuard
                    GlassCapsule(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .pressScale(cardInteractionSource, pressedScale = 1.04f)
                            .clickable(
                                interactionSource = cardInteractionSource,
                                indication = null,
                                enabled = cardInteractable,
                            ) {
                                // The state is checked again at tap time, because the enabled flag
                                // comes from the last composition and may be stale.
                                if (!isSubscriptionButtonEnabled || isCheckingPurchaseGuard) return@clickable
                                // The purchase runs in the screen scope. The callbacks let it
                                // toggle the guard-check flag and publish a guard response for the
                                // dialog below.
                                coroutineScope.launch {
                                    startMembershipPurchase(
                                        context = context,
                                        product = subscriptionSku,
                                        isMembershipActive = isMembershipActive,
                                        effectiveTier = effectiveTier,
                                        packageType = packageType,
                                        activity = activity,
                                        setCheckingPurchaseGuard = { isCheckingPurchaseGuard = it },
                                        userRecord = userRecord,
                                        membershipServerDate = membershipServerDate,
                                        setPurchaseGuardResult = { purchaseGuardResponse = it },
                                        playPrices = playPrices,
                                        coroutineScope = coroutineScope,
                                        navController = navController,
                                    )
                                }
                            },
                        height = 48.dp,
                        tint = if (isSubscriptionButtonEnabled) HomeLiquidGlassParams.defaultTint else MembershipSubscribeDisabledColor,
                    ) {
                        // When the capsule is disabled, the label turns white on the disabled
                        // tint.
                        Text(
                            subscribeButtonTitle,
                            color = if (isSubscriptionButtonEnabled) primaryBlue else Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                        )
                    }

                    Spacer(Modifier.height(AppDimens.componentGap))

                    MembershipFeatureCompareTable(selectedPlan = selectedPlan)

                    Spacer(Modifier.height(AppDimens.componentGap))

                    Text(
                        text = stringResource(R.string.membership_paywall_cancel_note),
                        color = Color(0xFF727B86),
                        fontSize = 13.sp,
                        letterSpacing = 0.26.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    // Placed outside the scaffold, so it is not part of the scrolling column. Dismissing it clears
    // the stored response back to null.
    SubscriptionPurchaseGuardDialog(
        guard = purchaseGuardResponse,
        onDismiss = { purchaseGuardResponse = null },
    )

}
