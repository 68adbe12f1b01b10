/*
 * Shows a membership detail page: a card summarising the user's recording time, then two tabs
 * listing subscription records and time deductions. MembershipDetailScreen seeds the card from
 * MembershipStatusCache, then runs loadMembershipData in a LaunchedEffect keyed by the user id.
 * That function fetches the record-time summary, the subscription list and the usage page one
 * after another, and hands each result back through a setter lambda. The raw API rows are mapped
 * into SubscriptionRecord and TimeDeductionRecord before display. The private helpers turn seconds
 * into whole minutes or "1h4m3s" strings and normalise expiry values into yyyy-MM-dd dates.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.UserRecordingUsageListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.IPage
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserRecordingUsage
import com.example.dymestyandroid.api.UserVipSubscription
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.membershipCardTheme
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Tag passed to Timber for every warning logged while loading this page.
 */
private const val TAG = "MembershipDetail"

/**
 * 会员详情页：展示会员时长信息与会员时长操作明细（订阅时长记录、时长抵扣记录）。
 */
@Composable
fun MembershipDetailScreen(
    navController: NavHostController
) {
    val context = LocalContext.current
    // Takes the first component of what UserDataUtils.rememberUser returns as the user; a missing
    // user gives id 0, which the effect below treats as not logged in.
    val (user) = UserDataUtils.rememberUser(context)
    val userId = user?.id ?: 0L
    // Keyed by userId so that switching user re-reads the cache; a cached summary lets the card
    // render at once instead of behind a spinner.
    var recordTimeInfo by remember(userId) {
        mutableStateOf(if (userId > 0) MembershipStatusCache.load(context, userId) else null)
    }
    var subscriptionList by remember { mutableStateOf<List<UserVipSubscription>>(emptyList()) }
    var usagePage by remember { mutableStateOf<IPage<UserRecordingUsage>?>(null) }
    // The full-page spinner starts only when no cached summary exists; with a cache hit, fresh
    // data replaces the card silently once loading ends.
    var overviewLoading by remember(userId) { mutableStateOf(recordTimeInfo == null) }
    var listsLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Read-only holders passed as the source-breakdown minutes; while both are null,
    // MembershipDetailContent hides the breakdown row.
    val subscriptionMinutes by remember { mutableStateOf<Int?>(null) }
    val extraPackageMinutes by remember { mutableStateOf<Int?>(null) }

    // Restarts whenever userId changes, which cancels any load still running for the previous id.
    LaunchedEffect(userId) {
        // A non-positive id clears both spinners and shows the login prompt text, so no network
        // call is made without a user.
        if (userId <= 0) {
            error = "请先登录"
            overviewLoading = false
            listsLoading = false
            return@LaunchedEffect
        }
        error = null
        listsLoading = true
        // Keeps a cached summary on screen; only an empty card gets the full-page spinner.
        if (recordTimeInfo == null) {
            overviewLoading = true
        }
        try {
            // Failures that loadMembershipData does not catch itself propagate out of this scope
            // into the catch below.
            coroutineScope {
                loadMembershipData(context, userId, { recordTimeInfo = it }, { subscriptionList = it }, { usagePage = it })
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.tag(TAG).w(e, "%s", "load failed: ${e.message}")
            // The error text replaces the page only when there is no summary to show, so a cached
            // or partial result stays visible after a failure.
            if (recordTimeInfo == null) {
                error = e.message ?: "加载失败"
            }
        } finally {
            // Runs on success and failure alike, so neither spinner can stay on after the load
            // ends; a cancelled load leaves them to the load that replaced it.
            if (isActive) {
                overviewLoading = false
                listsLoading = false
            }
        }
    }

    PageScaffold(
        title = stringResource(R.string.membership_detail_title),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { pad ->
        when {
            overviewLoading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primaryBlue)
            }
            error != null -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text(
                    error.orEmpty(),
                    fontSize = 14.sp,
                    color = textSecondary
                )
            }
            else -> MembershipDetailContent(
                modifier = Modifier.padding(pad),
                recordTimeInfo = recordTimeInfo,
                subscriptionMinutes = subscriptionMinutes,
                extraPackageMinutes = extraPackageMinutes,
                subscriptionList = subscriptionList,
                usageRecords = usagePage?.records ?: emptyList(),
                listsLoading = listsLoading
            )
        }
    }
}

/**
 * Builds the card and the tabbed record lists from already-loaded data; it fetches nothing and
 * keeps only the selected-tab index as state.
 */
@Composable
private fun MembershipDetailContent(
    modifier: Modifier = Modifier,
    recordTimeInfo: UserRecordTimeData?,
    subscriptionMinutes: Int? = null,
    extraPackageMinutes: Int? = null,
    subscriptionList: List<UserVipSubscription> = emptyList(),
    usageRecords: List<UserRecordingUsage> = emptyList(),
    listsLoading: Boolean = false
) {
    // API times are treated as seconds and negatives are clamped to 0; available and remaining
    // minutes round down. For example, 125 s available shows 2, and 119 s remaining shows 1.
    val availableSeconds = (recordTimeInfo?.availableRecordTime ?: 0L).coerceAtLeast(0L)
    val availableMin = if (availableSeconds > 0) (availableSeconds / 60).toInt() else 0
    // Used time is rounded up to whole minutes.
    val usedSeconds = (recordTimeInfo?.usedRecordTime ?: 0L).coerceAtLeast(0L)
    // Adding 59 before dividing rounds up, so 61 s used shows 2 and 60 s shows 1.
    val usedMin = if (usedSeconds == 0L) 0 else ((usedSeconds + 59) / 60).toInt()
    val remainingSeconds = (recordTimeInfo?.remainingTime ?: 0L).coerceAtLeast(0L)
    val remainingMin = if (remainingSeconds > 0) (remainingSeconds / 60).toInt() else 0
    val activeUntilStr = formatActiveUntilForDetail(recordTimeInfo?.activeUntil)
    val tierDisplay = MembershipState.normalizeTier(recordTimeInfo?.tier)
    // Only the value 1 counts as auto-renew on; null and every other value show the off text.
    val autoRenewStatus = (recordTimeInfo?.autoRenewStatus ?: 0L) == 1L
    // Needs at least one source value present and a positive sum; for example, null subscription
    // minutes with 0 extra minutes hides the row.
    val showSourceBreakdown = (subscriptionMinutes != null || extraPackageMinutes != null) &&
        (subscriptionMinutes ?: 0) + (extraPackageMinutes ?: 0) > 0
    // Keyed by the list instances, so mapping reruns only when a new list arrives, not on every
    // recomposition.
    val subscriptionRecords = remember(subscriptionList) { subscriptionList.map { toSubscriptionRecord(it) } }
    val deductionRecords = remember(usageRecords) { usageRecords.map { toDeductionRecord(it) } }
    // Tab 0 is the subscription list and tab 1 the deduction list; any other value would break the
    // indicator lookup below.
    var selectedTab by remember { mutableStateOf(0) }
    //会员卡顶部区域（含“每月续费”/“到期时间”）：仅普通用户（STANDARD）不显示
    val isStandard = tierDisplay.equals("STANDARD", ignoreCase = true)
    // The card colours are recomputed only when the normalised tier string changes.
    val theme = remember(tierDisplay) { membershipCardTheme(tierDisplay) }
    val cardShape = RoundedCornerShape(24.dp)
    val titleColor = theme.titleColor
    val mutedTextColor = theme.mutedTextColor
    val borderColor = theme.borderColor

    // Stacks the card, the tab row and a weighted box, so the list takes whatever height the card
    // and tabs leave.
    Column(modifier.fillMaxSize()) {
        // Membership card: glass background, theme border and shadow; time summary sits below the member row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = pageContentHorizontalPadding,
                    top = pageContentTopSpacing,
                    end = pageContentHorizontalPadding,
                    bottom = pageContentBottomPadding
                )
                .shadow(elevation = 6.dp, shape = cardShape, clip = false)
                .clip(cardShape)
                .background(theme.cardBackground)
                .border(1.dp, theme.borderColor, cardShape)
        ) {
            // Drawn first inside the Box so it sits behind the text column as a glass backdrop;
            // matchParentSize makes it follow the card's size without adding to it.
            GlassCard(
                modifier = Modifier.matchParentSize(),
                cornerRadius = 24.dp,
                tint = Color.White
            ) {
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
            ) {
                // Row 1: tier name + auto-renew (left), expiry (right).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            tierDisplay,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal,
                            color = titleColor
                        )
                        Spacer(Modifier.height(4.dp))
                        if (!isStandard) {
                            Text(
                                if (autoRenewStatus) stringResource(R.string.membership_detail_auto_renew_on)
                                else stringResource(R.string.membership_detail_auto_renew_off),
                                fontSize = 12.sp,
                                color = mutedTextColor
                            )
                        }
                    }
                    if (!isStandard) {
                        Column(horizontalAlignment = Alignment.End) {
                            Text(stringResource(R.string.membership_detail_expires), fontSize = 11.sp, color = mutedTextColor)
                            // Falls back to the no-date string when formatActiveUntilForDetail
                            // returns null for a blank or unparsable value.
                            Text(activeUntilStr ?: stringResource(R.string.membership_detail_no_date), fontSize = 13.sp, fontWeight = FontWeight.Normal, color = titleColor)
                        }
                    }
                }
                // Divider between member row and time info rows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(borderColor)
                )
                // Time summary in three columns.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // All three columns show whole minutes computed above, so available, used and
                    // remaining can differ by rounding: used rounds up, the others round down.
                    TimeSummaryItem(stringResource(R.string.membership_detail_total_available), availableMin, titleColor, mutedTextColor)
                    TimeSummaryItem(stringResource(R.string.membership_detail_used), usedMin, titleColor, mutedTextColor)
                    TimeSummaryItem(stringResource(R.string.membership_detail_remaining), remainingMin, titleColor, mutedTextColor)
                }
                if (showSourceBreakdown) {
                    // Divider before source breakdown row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(borderColor)
                    )
                    // Time source breakdown.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A null source shows as 0 min here, because the row is visible whenever
                        // the other source makes the sum positive.
                        TimeSourceItem(stringResource(R.string.membership_detail_from_subscription), subscriptionMinutes ?: 0, titleColor, mutedTextColor)
                        TimeSourceItem(stringResource(R.string.membership_detail_from_extra_package), extraPackageMinutes ?: 0, titleColor, mutedTextColor)
                    }
                }
            }
        }
        // The indicator indexes tabPositions with selectedTab, so selectedTab must stay within the
        // two tabs declared below.
        TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding),
            containerColor = Color.Transparent,
            contentColor = primaryBlue,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    Modifier
                        .tabIndicatorOffset(tabPositions[selectedTab])
                        .clip(RoundedCornerShape(50)),
                    color = Color.Black
                )
            }
        ) {
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text(stringResource(R.string.membership_detail_tab_subscription)) }
            )
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { Text(stringResource(R.string.membership_detail_tab_deduction)) }
            )
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The list spinner is separate from the page spinner, so the card can show while the
            // lists are still loading.
            if (listsLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = primaryBlue)
                }
            } else {
                // Any index other than 0 or 1 leaves the list area empty.
                when (selectedTab) {
                    0 -> SubscriptionRecordList(subscriptionRecords)
                    1 -> DeductionRecordList(deductionRecords)
                    else -> Unit
                }
            }
        }
    }
}

/** Parse API activeUntil (date string or epoch seconds/ms) to yyyy-MM-dd for display. */
internal fun formatActiveUntilForDetail(raw: String?): String? {
    // Digits-only input is an epoch number: 10 digits or fewer counts as seconds and is multiplied
    // by 1000, longer counts as milliseconds. Text shaped like yyyy-MM-ddTHH:mm:ss is cut to its
    // first 10 characters. Any other text is returned trimmed and unchanged. A number too large
    // for Long, or a formatDate exception, yields null.
    if (raw.isNullOrBlank()) return null
    val trimmed = raw.trim()
    return try {
        val ms = if (trimmed.all { it.isDigit() }) {
            val n = trimmed.toLongOrNull() ?: return null
            if (trimmed.length <= 10) n * 1000 else n
        } else {
            // This return exits the whole function, so date strings skip formatDate entirely.
            return if (trimmed.length >= 10 && trimmed[4] == '-' && trimmed[7] == '-') trimmed.take(10) else trimmed
        }
        DateTimeFormatter.formatDate(ms)
    } catch (_: Exception) { null }
}

/**
 * Shows a label over a minute count with a fixed "min" unit; the default for the textSecondary
 * parameter is written fully qualified because the parameter's own name hides the imported theme
 * colour.
 */
@Composable
private fun TimeSummaryItem(
    label: String,
    value: Int,
    textPrimary: Color = primaryBlue,
    textSecondary: Color = com.example.dymestyandroid.ui.theme.textSecondary
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 12.sp, color = textSecondary)
        Spacer(Modifier.height(4.dp))
        Text(value.toString(), fontSize = 20.sp, fontWeight = FontWeight.Normal, color = textPrimary)
        Text("min", fontSize = 11.sp, color = textSecondary)
    }
}

/**
 * Shows a single line such as "45 min" under its label, more compact than TimeSummaryItem.
 */
@Composable
private fun TimeSourceItem(
    label: String,
    minutes: Int,
    textPrimary: Color = primaryBlue,
    textSecondary: Color = com.example.dymestyandroid.ui.theme.textSecondary
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 12.sp, color = textSecondary)
        Spacer(Modifier.height(4.dp))
        Text("$minutes min", fontSize = 15.sp, fontWeight = FontWeight.Normal, color = textPrimary)
    }
}

/**
 * An empty list shows a centred placeholder and returns early, so no lazy column is built.
 */
@Composable
private fun SubscriptionRecordList(records: List<SubscriptionRecord>) {
    if (records.isEmpty()) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(stringResource(R.string.membership_detail_no_records), fontSize = 14.sp, color = com.example.dymestyandroid.ui.theme.textSecondary)
        }
        return
    }
    // Measured from the navigation-bar inset so that the trailing spacer lets the last row scroll
    // clear of the system bar.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageContentHorizontalPadding, 8.dp, pageContentHorizontalPadding, 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(records) { rec ->
            SubscriptionRecordRow(rec)
        }
        // The fixed key keeps the spacer's identity apart from the record items.
        item(key = "subscription_list_bottom_spacer") {
            // Use navigationBars bottom padding plus 20dp.
            Spacer(Modifier.height(bottomPadding + 20.dp))
        }
    }
}

/**
 * Follows the same empty and padding rules as SubscriptionRecordList, for deduction rows.
 */
@Composable
private fun DeductionRecordList(records: List<TimeDeductionRecord>) {
    if (records.isEmpty()) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(stringResource(R.string.membership_detail_no_records), fontSize = 14.sp, color = com.example.dymestyandroid.ui.theme.textSecondary)
        }
        return
    }
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageContentHorizontalPadding, 8.dp, pageContentHorizontalPadding, 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(records) { rec ->
            DeductionRecordRow(rec)
        }
        item(key = "deduction_list_bottom_spacer") {
            // Use navigationBars bottom padding plus 20dp.
            Spacer(Modifier.height(bottomPadding + 20.dp))
        }
    }
}

/** Format duration in seconds as 1h4m3s, 3m1s, 3s, etc. */
private fun formatDurationSeconds(totalSeconds: Long): String {
    // Negative input is clamped to 0. For example, 3843 s gives 1h, 4m and 3s, so "1h4m3s". 3600
    // gives "1h", because zero parts are dropped. Seconds are always written when both hours and
    // minutes are zero, so 0 gives "0s".
    val s = totalSeconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    val sb = StringBuilder()
    if (h > 0) sb.append("${h}h")
    if (m > 0) sb.append("${m}m")
    if (sec > 0 || (h == 0L && m == 0L)) sb.append("${sec}s")
    return sb.toString()
}

/**
 * Missing start or end times become empty strings, so the row's date range can show a blank side.
 */
private fun toSubscriptionRecord(sub: UserVipSubscription): SubscriptionRecord {
    val startDate = sub.subStartTime?.let { DateTimeFormatter.formatDate(it) } ?: ""
    val endDate = sub.subEndTime?.let { DateTimeFormatter.formatDate(it) } ?: ""
    // Prefer remaining time; fall back to available time when nothing remains.
    val minutes = ((if (sub.remainingTime > 0) sub.remainingTime else sub.availableRecordTime) / 60).toInt()
    return SubscriptionRecord(sub.id.toString(), sub.packageType, startDate, endDate, minutes, "subscription")
}

private fun toDeductionRecord(usage: UserRecordingUsage): TimeDeductionRecord {
    // A null creation time leaves the time line empty.
    val time = usage.createTime?.let { DateTimeFormatter.formatDateTime(it, "yyyy-MM-dd HH:mm:ss") } ?: ""
    val durationSeconds = usage.usedRecordTime.coerceAtLeast(0L)
    val name = usage.recordName?.trim() ?: ""
    // Map a record name like "-xxxx.wav" to its base name "-xxxx".
    val baseName = if (name.contains(".")) name.substringBeforeLast(".") else name
    return TimeDeductionRecord(usage.id.toString(), time, durationSeconds, baseName)
}

@Composable
internal fun SubscriptionRecordRow(record: SubscriptionRecord, modifier: Modifier = Modifier) {
    // The label comes from the package-type code via subscriptionPackageLabelRes, so unknown codes
    // still get a string.
    val packageLabel = stringResource(subscriptionPackageLabelRes(record.packageType))
    val primary = primaryBlue
    val secondary = textSecondary
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                packageLabel,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                color = primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Shows the minutes computed by toSubscriptionRecord, which are remaining time or,
            // when nothing remains, available time.
            Text("${record.minutes} min", fontSize = 14.sp, fontWeight = FontWeight.Normal, color = primary)
        }
        Spacer(Modifier.height(4.dp))
        Text("${record.startDate} – ${record.endDate}", fontSize = 12.sp, color = secondary)
    }
}

/**
 * Codes 1, 2 and 3 share one label; every code not listed, including 0 and negatives, maps to the
 * "other" string.
 */
private fun subscriptionPackageLabelRes(packageType: Int): Int = when (packageType) {
    1, 2, 3 -> R.string.membership_package_vip
    4 -> R.string.membership_package_pro
    5 -> R.string.membership_package_hour_pack
    6 -> R.string.membership_package_vip_yearly
    7 -> R.string.membership_package_pro_yearly
    else -> R.string.membership_package_other
}

@Composable
internal fun DeductionRecordRow(record: TimeDeductionRecord, modifier: Modifier = Modifier) {
    // Fills a format string with two fixed words and the record's base name; a blank name falls
    // back to the default file string.
    val reason = stringResource(
        R.string.membership_usage_reason_format,
        stringResource(R.string.membership_usage_ai),
        stringResource(R.string.membership_usage_transcription),
        record.recordName.takeIf { it.isNotBlank() } ?: stringResource(R.string.membership_usage_default_file)
    )
    val primary = primaryBlue
    val secondary = textSecondary
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                reason,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                color = primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // The minus sign marks time taken from the balance; the amount is written in h/m/s
            // form by formatDurationSeconds.
            Text("-${formatDurationSeconds(record.durationSeconds)}", fontSize = 14.sp, color = secondary)
        }
        Spacer(Modifier.height(4.dp))
        Text(record.time, fontSize = 12.sp, color = secondary)
    }
}

/**
 * Runs three fetches in order on the IO dispatcher. Each one's failure is logged and replaced with
 * null or an empty list, so later fetches still run. Each setter is called as soon as its own
 * fetch finishes.
 */
private suspend fun loadMembershipData(
    context: android.content.Context,
    userId: Long,
    setRecordTime: (UserRecordTimeData?) -> Unit,
    setSubscriptionList: (List<UserVipSubscription>) -> Unit,
    setUsagePage: (IPage<UserRecordingUsage>?) -> Unit
) {
    val api = ApiProvider.service
    // Reads only the first value from the email preference flow; a blank email counts as absent,
    // which disables the fallback below.
    val userEmail = UserPrefs.userEmailFlow(context).first()?.takeIf { it.isNotBlank() }

    val recordTimeInfo = try {
        val raw = withContext(Dispatchers.IO) {
            // Queries the signed-in user's overview. If that fails and an email is known, it retries
            // once; otherwise it rethrows the original failure into the outer catch.
            runCatching { api.userRecordTime() }.getOrElse {
                if (!userEmail.isNullOrEmpty()) {
                    runCatching { api.userRecordTime() }.getOrThrow()
                } else {
                    throw it
                }
            }
        }
        // The cache is written only after a successful fetch, and that cached value seeds the card
        // on the next visit.
        MembershipStatusCache.save(context, userId, raw)
        raw
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Timber.tag(TAG).w(e, "getUserRecordTime failed: %s", e.message ?: "")
        null
    }
    // Called with null when both lookups failed.
    setRecordTime(recordTimeInfo)

    val subList = try {
        withContext(Dispatchers.IO) {
            // The whole list comes in one call, and null data becomes an empty list.
            val page = api.getUserVipSubscriptionList().handle()
            page.data ?: emptyList()
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Timber.tag(TAG).w(e, "getUserVipSubscriptions failed: %s", e.message ?: "")
        emptyList()
    }
    setSubscriptionList(subList)

    val usage = try {
        withContext(Dispatchers.IO) {
            // Returns the whole page object; the screen reads its records and treats a null page
            // or null records as empty.
            api.userRecordingUsageList(UserRecordingUsageListReq(1, 1000)).handle().data
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Timber.tag(TAG).w(e, "getUserRecordingUsage failed: %s", e.message ?: "")
        null
    }
    setUsagePage(usage)
}

/**
 * The signed-in user's record time overview; the server reads the user from the token. A non-200
 * answer or one without data throws, like a failed request.
 */
private suspend fun Service.userRecordTime(): UserRecordTimeData {
    val response = getUserRecordTime().handle()
    return response.data?.takeIf { response.code == 200 }
        ?: throw IllegalStateException(response.message)
}
