/*
 * The "mine" tab of the main screen: the membership card (nickname, email, tier badge, AI
 * transcription minutes, expiry and auto-renew, sync, upgrade and the hour-pack sheet) over two
 * menu sections drawn by ProfileTabScrollContent, plus the support call dialog. Membership comes from MembershipStatusCache
 * first and is then refreshed through MembershipRefreshGate when the tab is shown (refreshToken),
 * on resume, on the card's sync button and after a purchase (should_refresh_membership on the
 * "main" back-stack entry).
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TimePackageListReq
import com.example.dymestyandroid.api.TimePackageResp
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.billing.BillingManager
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.billing.PlayInAppLocalizedPrice
import com.example.dymestyandroid.billing.queryAndCachePlayInAppDetails
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.ui.state.rememberSimpleUiState
import com.example.dymestyandroid.ui.theme.membershipCardTheme
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.MembershipRefreshGate
import com.example.dymestyandroid.utils.MembershipRefreshSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/** 官网地址（与「关于我们」一致），「分享应用」分享的就是它。 */
private const val WEBSITE_URL = "https://www.lumora.example"

/**
 * Stateful profile tab. refreshToken rises each time the main screen switches to this tab, which
 * reloads the membership; the other refreshes come from resume, the sync button and a finished
 * purchase.
 */
@Composable
fun ProfileTab(modifier: Modifier = Modifier, navController: NavHostController, refreshToken: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The flow is remembered so that recomposition keeps one collection. The state stays null
    // until the first user arrives, which keeps the card empty and makes the refresh effects
    // return early.
    val userState = remember { UserPrefs.observeUser(ctx) }.collectAsState(null)
    // The initial value is true so that the logout effect below cannot send the user to login
    // before the stored flag has been read.
    val loggedIn = remember { UserPrefs.isLoggedIn(ctx) }.collectAsState(true)
    // This holds the loading flag that swaps the sync icon for a spinner, and the error set when a
    // refresh fails.
    val uiState = rememberSimpleUiState()
    // This one holder is shared by the cache load, every refresh path, the card and the hour-pack
    // sheet. Writing it anywhere updates all of them.
    val recordTimeInfo = remember { mutableStateOf<UserRecordTimeData?>(null) }
    // This is the tap guard for navigateToMembershipSafely. It stays true from a tap until the 800
    // ms reset.
    val isNavigatingToMembership = remember { mutableStateOf(false) }
    val showCallDialog = remember { mutableStateOf(false) }
    val profileTabScrollState = rememberScrollState()
    // The string is read here in composition because stringResource cannot be called from the
    // click lambdas that use it later.
    val faq = stringResource(R.string.profile_faq)

    // 数据分析：进入「我的」
    DisposableEffect(Unit) {
        // This is logged once, when the tab enters composition, because the effect's key never
        // changes.
        ModuleAnalytics.logApp(ctx, "enter_page", ModuleAnalytics.Pages.PERSONAL)
        // The block must end with a dispose result, and the result of ProfileTabDisposeEffectA
        // fills that role.
        ProfileTabDisposeEffectA()
    }

    // 切到本 tab（令牌变化）或用户变化：先显示缓存，再刷新会员信息
    LaunchedEffect(refreshToken, userState.value?.id) {
        // A new refreshToken or user id cancels the running pass and starts a new one. Until a
        // user is known there is nothing to show or refresh.
        val user = userState.value ?: return@LaunchedEffect
        // The cache is read only while nothing is shown. A later tab switch therefore never
        // replaces newer server numbers with older cached ones.
        if (recordTimeInfo.value == null) {
            recordTimeInfo.value = MembershipStatusCache.load(ctx, user.id)
        }
        // With refreshToken = false the stored token is not checked again. The call still returns
        // at once when loggedIn is false.
        refreshMembershipStatus(
            user = user,
            membershipManager = uiState,
            canManualRefresh = loggedIn,
            serverRecordTime = recordTimeInfo,
            context = ctx,
            refreshToken = false,
            source = MembershipRefreshSource.TabSwitch,
        )
    }

    // 购买完成后会员页在 "main" 上置 should_refresh_membership：强制刷新后清掉标记
    val mainEntry = remember(navController) {
        // getBackStackEntry throws when there is no "main" entry, and runCatching turns that into
        // null. remember repeats the lookup only when the controller changes.
        runCatching { navController.getBackStackEntry("main") }.getOrNull()
    }
    // Without the entry, a local state that is always false is used, so the purchase-return effect
    // never does any work.
    val shouldRefreshMembership = mainEntry
        ?.savedStateHandle
        ?.getStateFlow("should_refresh_membership", false)
        ?.collectAsState(false) ?: remember { mutableStateOf(false) }
    LaunchedEffect(shouldRefreshMembership.value, userState.value?.id) {
        // The effect restarts on every change of the flag or the user, but only a true flag leads
        // to a refresh.
        if (!shouldRefreshMembership.value) return@LaunchedEffect
        val user = userState.value ?: return@LaunchedEffect
        // force = true reaches the gate as byUser and skips the debounce, so the numbers bought a
        // moment ago are fetched even right after another refresh.
        refreshMembershipStatus(
            user = user,
            membershipManager = uiState,
            canManualRefresh = loggedIn,
            serverRecordTime = recordTimeInfo,
            context = ctx,
            refreshToken = false,
            force = true,
            source = MembershipRefreshSource.PurchaseReturn,
        )
        // The flag is reset only after refreshMembershipStatus returns, which waits for the
        // request. Going back to false lets the next purchase's true count as a change, because a
        // StateFlow does not emit a value equal to the current one.
        mainEntry?.savedStateHandle?.set("should_refresh_membership", false)
    }

    // 回到前台时刷新会员（membershipOnResume 内部延迟 400 ms 并确认仍可见）
    DisposableEffect(lifecycleOwner) {
        // The observer reads userState at event time, so each resume uses the user current then,
        // not the one present at registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val user = userState.value ?: return@LifecycleEventObserver
                // The work is launched so the callback does not suspend. Because it runs in the
                // composition scope, it is cancelled when the tab leaves composition.
                scope.launch {
                    membershipOnResume(lifecycleOwner, user, uiState, loggedIn, recordTimeInfo, ctx)
                }
            }
        }
        // When a lifecycle is already resumed, a new observer is sent the missed events up to
        // ON_RESUME. So this also fires a resume refresh as soon as the effect runs on a visible
        // screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its return value ends the DisposableEffect block, so it supplies what runs when the
        // owner changes or the tab leaves.
        ProfileTabLifecycleDisposeEffect(lifecycleOwner, observer)
    }

    // 已退出登录且没有 token：清空本地用户数据并回到登录页
    LaunchedEffect(loggedIn.value) {
        // Only a logged-out flag starts this check.
        if (loggedIn.value) return@LaunchedEffect
        // If the flag turns true again within these 200 ms, the key changes and this run is
        // cancelled before anything is cleared.
        delay(200)
        // A token that still exists after the wait keeps the session, so the logged-out flag alone
        // never signs the user out.
        if (TokenManager.hasToken()) return@LaunchedEffect
        Timber.tag("ProfileTab").w("⚠️ 用户未登录且无Token，跳转到登录页")
        // Local user data is cleared before navigating, so the login screen starts with no stored
        // user.
        clearUserData(ctx)
        navController.navigate("login") {
            // popUpTo(0) with inclusive empties the back stack, so pressing back from login cannot
            // return to this tab.
            popUpTo(0) { inclusive = true }
        }
    }

    val user = userState.value
    Box(modifier = modifier.fillMaxSize()) {
        // With no user the box stays empty, but the support dialog below is still composed.
        if (user == null) return@Box
        val info = recordTimeInfo.value
        // Seconds from the server; used minutes round up, the others down.
        val totalMinutes = ((info?.availableRecordTime ?: 0L).coerceAtLeast(0L) / 60).toInt()
        // Seconds become minutes. For example, 3599 available seconds give 59 total minutes, and
        // 61 used seconds give (61 + 59) / 60 = 2 used minutes. Zero used stays 0, and negative
        // server values are clamped to 0 before any division.
        val usedSeconds = (info?.usedRecordTime ?: 0L).coerceAtLeast(0L)
        val usedMinutes = if (usedSeconds == 0L) 0 else ((usedSeconds + 59) / 60).toInt()
        val remainingSeconds = (info?.remainingTime ?: 0L).coerceAtLeast(0L)
        // This is the share of remaining time over available time, clamped to 0..1 for the bar.
        // For example, 1800 of 3600 seconds gives 0.5. A zero or missing total gives 0 and avoids
        // dividing by zero, and the !! holds because a positive total means info is not null.
        val remainingPercent = if ((info?.availableRecordTime ?: 0L) > 0L) {
            (remainingSeconds.toFloat() / info!!.availableRecordTime).coerceIn(0f, 1f)
        } else {
            0f
        }
        // For example, 2 used and 59 total minutes give "2/59 " followed by the localized label.
        val usageLabel = "$usedMinutes/$totalMinutes ${stringResource(R.string.profile_min_ai_transcription)}"
        // The normalized tier is compared with "STANDARD" here and in the card. It also picks the
        // card colours and goes into the membership route.
        val displayTier = MembershipState.normalizeTier(info?.tier)
        // A paid tier whose expiry has passed; STANDARD never expires.
        val isExpired = displayTier != "STANDARD" && info?.activeUntil != null &&
            !MembershipState.isActive(info, null)
        // Only 1 means on. A null or any other value shows the off text.
        val autoRenewEnabled = info?.autoRenewStatus == 1L
        val autoRenewText = stringResource(R.string.membership_detail_auto_renew) + ": " + stringResource(
            if (autoRenewEnabled) R.string.membership_detail_auto_renew_on else R.string.membership_detail_auto_renew_off
        )
        // The wrapper and the content share one scroll state so the bar follows the content.
        // ProfileTabScrollContent returns a lambda, which is applied to the wrapper's receiver
        // through invoke(this).
        WithVerticalScrollbar(
            scrollState = profileTabScrollState,
            modifier = Modifier.fillMaxSize(),
            content = { ProfileTabScrollContent(
                profileTabScrollState = profileTabScrollState,
                nickname = user.nickname?.takeIf { it.isNotBlank() } ?: user.email.substringBefore('@'),
                email = user.email.ifBlank { stringResource(R.string.profile_no_email) },
                totalMinutes = totalMinutes,
                usedMinutes = usedMinutes,
                usageLabel = usageLabel,
                activeUntilDate = formatActiveUntilForDetail(info?.activeUntil).orEmpty(),
                autoRenewEnabled = autoRenewEnabled,
                autoRenewText = autoRenewText,
                remainingPercent = remainingPercent,
                membershipLoading = uiState.current.loading,
                displayTier = displayTier,
                isExpired = isExpired,
                navController = navController,
                scope = scope,
                user = user,
                loggedIn = loggedIn,
                uiState = uiState,
                recordTimeInfo = recordTimeInfo,
                ctx = ctx,
                faq = faq,
                isNavigatingToMembership = isNavigatingToMembership,
                showCallDialog = showCallDialog
            ).invoke(this) }
        )
    }

    // 客服电话：展示热线与拨打提示，确认后打开拨号盘
    val hotline = stringResource(R.string.profile_hotline)
    // The dialog is shown while showCallDialog is true. Confirm closes it and opens the dialler
    // with the hotline filled in through ACTION_DIAL, which places no call by itself.
    AppDialog(
        visible = showCallDialog.value,
        onDismiss = { showCallDialog.value = false },
        title = stringResource(R.string.profile_contact_support),
        message = hotline + "\n" + stringResource(R.string.profile_call_tips),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = {
            showCallDialog.value = false
            ctx.startActivitySafely(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", hotline, null)))
        }
    )
}

/**
 * 会员状态刷新（经 MembershipRefreshGate 去重）：成功后写入 serverRecordTime 与 MembershipStatusCache。
 * canManualRefresh 为 false（未登录）时不刷新；refreshToken 为 true 时先重新读取 token，没有 token 则不请求；
 * force 跳过 2 秒防抖（仍会加入进行中的请求）。
 */
internal suspend fun refreshMembershipStatus(
    user: UserPrefs.User,
    membershipManager: SimpleUiStateManager,
    canManualRefresh: State<Boolean>,
    serverRecordTime: MutableState<UserRecordTimeData?>,
    context: Context,
    refreshToken: Boolean,
    force: Boolean = false,
    source: MembershipRefreshSource,
) {
    // The login state is read at call time, so a logout that happened while a refresh was waiting
    // also stops it here.
    if (!canManualRefresh.value) {
        Timber.tag("ProfileTab").d("skip membership refresh: not logged in, source=$source")
        return
    }
    // The token check applies only when a caller asks for it with refreshToken = true. Every call
    // in this file passes false.
    if (refreshToken && !TokenManager.hasToken()) {
        Timber.tag("ProfileTab").d("skip membership refresh: no token, source=$source")
        return
    }
    // coroutineScope suspends the caller until whatever executeAsync starts in this scope
    // finishes. Cancelling the caller, for example by restarting a LaunchedEffect, cancels that
    // work too.
    coroutineScope {
        membershipManager.executeAsync(
            scope = this,
            operation = { MembershipRefreshGate.loadOverview(context, byUser = force) },
            onSuccess = { outcome ->
                // A debounced skip carries no data and keeps what is shown.
                outcome.data?.let { data ->
                    serverRecordTime.value = data
                    // The data is saved under the user id, so the next time the tab opens with
                    // nothing shown, these numbers appear from the cache first.
                    MembershipStatusCache.save(context, user.id, data)
                }
                Timber.tag("ProfileTab").d(
                    "membership refreshed source=$source tier=${outcome.data?.tier} skipped=${outcome.skipped}"
                )
            },
            onError = { e ->
                Timber.tag("ProfileTab").e(e, "%s", "❌ 刷新会员信息失败 source=$source")
                membershipManager.setError(e.message ?: "Unknown error")
            }
        )
    }
}

/** 会员卡同步按钮：手动（强制）刷新会员信息，不等待结果。 */
internal class ProfileTabSyncAction(
    private val scope: CoroutineScope,
    private val user: UserPrefs.User,
    private val uiState: SimpleUiStateManager,
    private val loggedIn: State<Boolean>,
    private val recordTimeInfo: MutableState<UserRecordTimeData?>,
    private val ctx: Context
) {
    /**
     * The operator lets the card call the action like a function. It passes the captured state to
     * membershipManualLaunch and returns without waiting.
     */
    operator fun invoke() {
        membershipManualLaunch(scope, user, uiState, loggedIn, recordTimeInfo, ctx)
    }
}

/**
 * 打开会员页；导航进行中（防连点）时忽略，800 ms 后允许再次进入。
 */
internal fun navigateToMembershipSafely(
    navController: NavHostController,
    scope: CoroutineScope,
    isNavigatingToMembership: MutableState<Boolean>,
    displayTier: String
) {
    // A second tap while the guard is set does nothing, so rapid taps cannot push several
    // navigations.
    if (isNavigatingToMembership.value) return
    isNavigatingToMembership.value = true
    try {
        // The tier becomes a route argument, for example membership?tier=STANDARD. launchSingleTop
        // avoids stacking a second copy when that page is already on top.
        navController.navigate("membership?tier=$displayTier") {
            launchSingleTop = true
        }
    } catch (e: Exception) {
        // A navigation failure is only logged and is not rethrown to the click handler.
        Timber.tag("ProfileTab").e(e, "%s", "❌ 打开会员页失败")
    }
    // The reset runs after both success and failure, so a failed navigation cannot leave the guard
    // set.
    scope.launch {
        delay(800)
        isNavigatingToMembership.value = false
    }
}

/** 分享官网链接（系统分享面板）。 */
internal fun shareWebsite(ctx: Context) {
    // A text/plain intent with EXTRA_TEXT is the form that share targets read for plain shared
    // text.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, WEBSITE_URL)
    }
    // createChooser shows the system share sheet titled with the share string each time, instead
    // of going straight to a default app.
    ctx.startActivitySafely(Intent.createChooser(send, ctx.getString(R.string.profile_share_app)))
}

/**
 * Membership card in the colours of membershipCardTheme(displayTier): user row with the tier
 * badge, AI transcription usage with the sync button and a bar of the remaining share, expiry and
 * auto-renew for paid tiers, and the call to action. A tap on the usage area opens the detail;
 * the add button opens the extra-plan (hour pack) sheet.
 */
@Composable
internal fun OptimizedMembershipCard(
    modifier: Modifier,
    nickname: String,
    email: String,
    recordTimeInfo: UserRecordTimeData?,
    totalMinutes: Int,
    usedMinutes: Int,
    usageLabel: String,
    activeUntilDate: String,
    autoRenewEnabled: Boolean,
    autoRenewText: String,
    remainingPercent: Float,
    membershipLoading: Boolean,
    displayTier: String,
    isExpired: Boolean,
    onMembershipClick: () -> Unit,
    onSyncClick: () -> Unit,
    onDetailClick: () -> Unit
) {
    // The theme is rebuilt only when the tier changes, not on every recomposition.
    val theme = remember(displayTier) { membershipCardTheme(displayTier) }
    val cardShape = RoundedCornerShape(24.dp)
    // This is local card state, so the hour-pack sheet goes away whenever the card leaves
    // composition.
    var showExtraPlanSheet by remember { mutableStateOf(false) }
    val isStandard = displayTier == "STANDARD"
    // shadow with clip = false comes before clip, so the shadow is drawn outside the rounded shape
    // while the background and border are clipped to it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = cardShape, clip = false)
            .clip(cardShape)
            .background(theme.cardBackground)
            .border(1.dp, theme.borderColor, cardShape)
    ) {
        // It is composed first and sized with matchParentSize, so it lies under the column and
        // takes the box's size without changing it.
        GlassCard(modifier = Modifier.matchParentSize(), cornerRadius = 24.dp, tint = Color.White) {}
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 用户与会员等级
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the name and email all width left over by the badge, and long
                // text ends in an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = nickname,
                        color = theme.titleColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = email,
                        color = theme.mutedTextColor,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The badge shows the normalized tier text exactly as given.
                Text(
                    text = displayTier,
                    color = theme.badgeTextColor,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(theme.badgeBackground)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }

            // 用量：文案 + 同步按钮 + 剩余比例条；点按打开会员详情
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(theme.quotaBoxBg)
                    .then(
                        if (theme.drawQuotaBorder) Modifier.border(1.dp, theme.quotaBoxBorder, RoundedCornerShape(16.dp))
                        else Modifier
                    )
                    .noRippleClick { onDetailClick() }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The label's weight pushes the add and sync buttons to the end of the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = usageLabel,
                        color = theme.quotaTextColor,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // 加购时长（小时包）
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(theme.addButtonBg)
                            .then(
                                if (theme.drawAddBorder) Modifier.border(1.dp, theme.addButtonBorder, CircleShape)
                                else Modifier
                            )
                            .noRippleClick { showExtraPlanSheet = true },
                        contentAlignment = Alignment.Center
                    ) {
                        // The button has only an icon, so this description is what accessibility
                        // services read for it.
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = stringResource(R.string.extra_plan_title),
                            tint = theme.addButtonIcon,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    Spacer(modifier = Modifier.size(8.dp))
                    // The fixed 24 dp slot keeps the row steady when the spinner replaces the
                    // icon. While loading there is no icon, so the sync button cannot start a
                    // second refresh.
                    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                        if (membershipLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = theme.checkColor,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Image(
                                painter = painterResource(R.drawable.icon_refresh),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(20.dp)
                                    .noRippleClick { onSyncClick() }
                            )
                        }
                    }
                }
                // The track always spans the full width, and the fill inside it shows the
                // remaining share.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(theme.progressTrack)
                ) {
                    // The width fraction is remainingPercent. For example, 0.5 fills half the
                    // track, and 0 draws no fill.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(remainingPercent)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(theme.progressFill)
                    )
                }
                // 付费会员：到期时间与自动续费
                if (!isStandard && recordTimeInfo != null) {
                    // Expiry and auto-renew are shown only for a non-STANDARD tier with loaded
                    // data. An empty formatted date shows the no-date text.
                    Row {
                        // An expired membership's date switches to the theme's error colour.
                        Text(
                            text = stringResource(R.string.profile_until) + " " +
                                activeUntilDate.ifBlank { stringResource(R.string.membership_detail_no_date) },
                            color = if (isExpired) com.example.dymestyandroid.ui.theme.error else theme.expiresTextColor,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // When auto-renew is on, the text uses the check colour; otherwise it uses
                        // the muted colour.
                        Text(
                            text = autoRenewText,
                            color = if (autoRenewEnabled) theme.checkColor else theme.mutedTextColor,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // 行动按钮：普通或已过期用户升级，会员查看会员页
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(theme.ctaBackground)
                    .noRippleClick { onMembershipClick() },
                contentAlignment = Alignment.Center
            ) {
                // STANDARD and expired members see the upgrade label. Active paid members see the
                // membership label. Both open through onMembershipClick.
                Text(
                    text = stringResource(
                        if (isStandard || isExpired) R.string.membership_upgrade else R.string.profile_membership
                    ),
                    color = theme.ctaTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    // 购买成功后按同步按钮的方式强制刷新会员信息
    if (showExtraPlanSheet) {
        // onPurchaseSuccess is the sync callback, so a finished hour-pack purchase reloads the
        // numbers the same way the sync button does.
        ExtraPlanSheet(
            recordTimeInfo = recordTimeInfo,
            onDismiss = { showExtraPlanSheet = false },
            onPurchaseSuccess = onSyncClick
        )
    }
}

/**
 * 加购时长（小时包）弹窗：服务端时长包列表配 Play 本地化价格，选中后经 Play 购买（INAPP）。
 * 购买结果由 ExtraPlanPurchaseListener 校验、消耗，成功后关闭弹窗并调用 onPurchaseSuccess。
 */
@Composable
private fun ExtraPlanSheet(
    recordTimeInfo: UserRecordTimeData?,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit
) {
    val ctx = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val isPurchasing = remember { mutableStateOf(false) }
    // The listener gets this same holder, so the sheet and the listener see one BillingManager.
    val billingManager = remember { mutableStateOf<BillingManager?>(null) }
    // null while loading
    var packages by remember { mutableStateOf<List<TimePackageResp>?>(null) }
    // Prices are keyed by product id. The map stays empty until the Play query returns, so rows
    // show "--" until then.
    var prices by remember { mutableStateOf<Map<String, PlayInAppLocalizedPrice>>(emptyMap()) }
    var loadFailed by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<TimePackageResp?>(null) }

    // The manager built last receives the purchase results, so it lives exactly as long as the sheet.
    DisposableEffect(Unit) {
        // One manager is built each time the sheet opens. The listener gets the sheet's scope, the
        // purchase flag, the holder and both callbacks.
        billingManager.value = BillingManager(
            ctx,
            ExtraPlanPurchaseListener(scope, isPurchasing, billingManager, ctx, onDismiss, onPurchaseSuccess)
        )
        // The sheet's reference is dropped when it leaves composition. The purchase button uses ?.
        // on the holder, so it launches nothing once the holder is empty.
        onDispose { billingManager.value = null }
    }

    // The package list loads once each time the sheet opens.
    LaunchedEffect(Unit) {
        try {
            val response = handle(ApiProvider.service.getTimePackageList(TimePackageListReq(platform = "ANDROID")))
            // Any code other than 200 counts as a failure and shows the load-failed text.
            if (response.code != 200) {
                Timber.tag("ProfileTab").w("时长包列表加载失败: code=${response.code} msg=${response.message}")
                loadFailed = true
                return@LaunchedEffect
            }
            // Null data becomes an empty list, which shows the empty text instead of a spinner
            // that never ends.
            val list = response.data.orEmpty()
            packages = list
            // The first package is preselected so the buy button is enabled at once. An empty list
            // leaves nothing selected.
            selected = list.firstOrNull()
            // packages is already set, so the rows appear before this price query returns.
            prices = queryAndCachePlayInAppDetails(ctx, list.map { it.productId })
        } catch (e: Exception) {
            // Any exception here, including one from the price query after the list was set, marks
            // failure. Because loadFailed is checked first below, the failure text then replaces
            // the list.
            Timber.tag("ProfileTab").e(e, "%s", "❌ 时长包列表加载失败")
            loadFailed = true
        }
    }

    // While a purchase is running, swiping or tapping outside does not close the sheet.
    ModalBottomSheet(onDismissRequest = { if (!isPurchasing.value) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(R.string.extra_plan_title),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
            // Remaining seconds are floored to minutes; for example, 179 gives 2. Negative values
            // show 0.
            val remainingMinutes = (recordTimeInfo?.remainingTime ?: 0L).coerceAtLeast(0L) / 60
            Text(
                text = stringResource(R.string.extra_plan_remaining_quota) + ": " + remainingMinutes + " " +
                    stringResource(R.string.extra_plan_minutes_format),
                color = textSecondary,
                fontSize = 13.sp
            )
            Text(text = stringResource(R.string.extra_plan_select_spec), color = textPrimary, fontSize = 14.sp)
            val list = packages
            // Branch order matters: failure wins over everything, null means still loading, and
            // only a non-empty list draws rows.
            when {
                loadFailed -> Text(stringResource(R.string.extra_plan_load_failed), color = textSecondary, fontSize = 14.sp)
                list == null -> CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primaryBlue)
                list.isEmpty() -> Text(stringResource(R.string.extra_plan_empty), color = textSecondary, fontSize = 14.sp)
                else -> list.forEach { pkg ->
                    val isSelected = selected?.id == pkg.id
                    // Selection is matched by package id, and the selected row gets a thicker blue
                    // border.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                width = if (isSelected) 2.dp else 1.dp,
                                color = if (isSelected) primaryBlue else textSecondary.copy(alpha = 0.3f),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .noRippleClick { selected = pkg }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = pkg.packageName, color = textPrimary, fontSize = 15.sp)
                            Text(
                                text = stringResource(R.string.extra_plan_quota_format) + ": " + (pkg.recordTime / 60) +
                                    " " + stringResource(R.string.extra_plan_minutes_format),
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        }
                        // The lookup trims the product id. A package with no matching Play price
                        // shows "--".
                        Text(
                            text = prices[pkg.productId.trim()]?.formattedPrice ?: "--",
                            color = textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
            // The button is enabled only with a selection and no purchase running. The click still
            // checks selected again and launches through the current manager with the ADD_MINUTES
            // page for analytics.
            AppButton(
                text = stringResource(R.string.extra_plan_recharge_now),
                onClick = {
                    val pkg = selected ?: return@AppButton
                    billingManager.value?.launchInAppPurchase(activity, pkg.productId, ModuleAnalytics.Pages.ADD_MINUTES)
                },
                enabled = selected != null && !isPurchasing.value,
                loading = isPurchasing.value,
                fullWidth = true
            )
            // This leaves space under the button at the bottom of the sheet.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

/** A titled card of menu rows: each item is (label, icon, click). */
@Composable
internal fun ProfileSection(
    title: String,
    items: List<Triple<String, Int, () -> Unit>>
) {
    // The title sits above one AppCard, and the rows stack inside it in list order.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
        )
        AppCard(modifier = Modifier.fillMaxWidth()) {
            // Each Triple is unpacked into label, drawable id and click. The icon's description is
            // null because the title text sits beside it.
            items.forEach { (label, iconRes, onClick) ->
                NavigationListItem(
                    title = label,
                    onClick = onClick,
                    icon = {
                        Image(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                )
            }
        }
    }
}
