/*
 * Measures the signal strength (RSSI) of the connected BLE device by averaging readings spread
 * evenly over a fixed calibration window. readRssiOnce turns the callback-based readRemoteRssi
 * into a suspending call that returns null when not connected or on timeout. collectAveragedRssi
 * calls it once per time slice and retries inside the slice.
 */
package com.example.dymestyandroid.ui

import com.rennorio.blebridge.ble.BleConnectionManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.theme.GlassInputFill
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextTertiary
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.dymestyandroid.device.UserActivityMonitor
import com.example.dymestyandroid.diag.TrackPageEnterLeave
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.GlassAnchoredDropdownOverlay
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.PageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.theme.TextDarkGray
import com.example.dymestyandroid.ui.theme.TextGray
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import kotlinx.coroutines.Job
import timber.log.Timber
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.LossAlignLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.example.dymestyandroid.ui.theme.SwitchOffColor
import com.example.dymestyandroid.ui.theme.TextBlack90

private const val LossScreenPrefsName = "loss_screen_prefs"
private const val LossSwitchCalibrationSucceededKey = "loss_switch_calibration_succeeded"
private const val LossArSecondPromptDoneKey = "loss_ar_second_prompt_done"
private const val LossOperEntryPrefsName = "loss_oper_entry_prefs"
private const val LossOperCalibrationAcknowledgedKey = "loss_oper_calibration_acknowledged"

private const val RSSI_READ_TIMEOUT_MS = 3_000L
private const val RSSI_SAMPLE_COUNT = 3
private const val CALIBRATION_DURATION_MS = 5_000L

private suspend fun readRssiOnce(timeoutMs: Long = RSSI_READ_TIMEOUT_MS): Int? {
    if (!BleConnectionManager.isConnected()) return null
    return suspendCancellableCoroutine { cont ->
        var done = false
        val timeoutJob = CoroutineScope(cont.context).launch {
            delay(timeoutMs)
            if (!done && cont.isActive) {
                done = true
                cont.resume(null)
            }
        }
        // Cancelling the caller also stops the pending timer.
        cont.invokeOnCancellation { timeoutJob.cancel() }
        BleConnectionManager.readRemoteRssi { rssi ->
            timeoutJob.cancel()
            if (!done && cont.isActive) {
                done = true
                cont.resume(rssi)
            }
        }
    }
}

/**
 * 5秒間で [sampleCount] 回とれるように等分振り分けで平均値を計算して返す。
 * サンプル取得に失敗した場合は区間内で少なくとも1回は成功するまでリトライする（テンポに影響しない）。
 * 全サンプル失敗した場合は null。
 */
internal suspend fun collectAveragedRssi(
    sampleCount: Int = RSSI_SAMPLE_COUNT,
    durationMs: Long = CALIBRATION_DURATION_MS
): Int? {
    val samples = mutableListOf<Int>()
    val start = System.currentTimeMillis()
    for (i in 0 until sampleCount) {
        // Slices start at even offsets using integer division, e.g. 3 samples over 5000 ms start
        // at 0, 1666 and 3333 ms.
        val scheduledTime = start + i * durationMs / sampleCount
        val sleep = scheduledTime - System.currentTimeMillis()
        if (sleep > 0) delay(sleep)

        // この区間内で最低1回成功するまでリトライ。全失敗も許容する
        val sliceEnd = if (i < sampleCount - 1) start + (i + 1) * durationMs / sampleCount
                       else start + durationMs
        while (System.currentTimeMillis() < sliceEnd) {
            val timeLeft = sliceEnd - System.currentTimeMillis()
            if (timeLeft <= 0) break
            // The timeout is clipped to the time left, so a read never runs past its slice.
            val timeout = minOf(RSSI_READ_TIMEOUT_MS, timeLeft)
            val r = readRssiOnce(timeout)
            if (r != null) {
                samples.add(r)
                break
            }
            delay(100)
        }
    }
    val elapsed = System.currentTimeMillis() - start
    // Waits out the rest, so the call takes at least durationMs even when reads finish early.
    if (elapsed < durationMs) delay(durationMs - elapsed)
    // toInt truncates toward zero, e.g. -60, -61, -61 average -60.67 and give -60.
    return if (samples.isEmpty()) null else samples.average().toInt()
}

/**
 * Draws a calibration progress bar with a centered whole-number percentage under it; the label's
 * size comes from hintFontSizeSp, so the default of 14 gives a 13 sp label.
 */
@Composable
internal fun LossCalibrationProgressRow(progress: Float, hintFontSizeSp: Int = 14) {
    // Clamping stops out-of-range progress from overfilling the bar or showing labels such as 120%
    // or -5%; the label truncates, so 0.999 reads 99% and only exactly 1 reads 100%.
    val clamped = progress.coerceIn(0f, 1f)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The progress lambda returns the clamped value from this composition, so the bar and the
        // label always show the same fraction.
        DownloadLinearProgressIndicator(
            progress = { clamped },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp)),
            color = PrimaryBlue,
            trackColor = GlassInputFill,
        )
        // Fixed gap that separates the bar from the percentage label.
        Spacer(modifier = Modifier.height(8.dp))
        // Percentage label, one sp smaller than the hint font size
        Text(
            text = "${(clamped * 100).toInt()}%",
            modifier = Modifier.fillMaxWidth(),
            color = TextTertiary,
            fontSize = (hintFontSizeSp - 1).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Passes show as true, so the caller decides whether this dialog appears by composing it or not;
 * confirm and dismiss callbacks are forwarded unchanged.
 */
@Composable
private fun LossEnableAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        visible = true,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        message = stringResource(R.string.app_alert_enabled_desc),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
    )
}

/**
 * Mirrors the enable dialog, differing only in its body text; both use the same shared confirm and
 * cancel labels.
 */
@Composable
private fun LossDisableAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        visible = true,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        message = stringResource(R.string.app_alert_disabled_desc),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
    )
}

/*
 * Builds the loss-alert settings screen from the view model's uiState, which supplies the enabled
 * flag, the repeat options and the current label. On entry it starts UserActivityMonitor, may
 * request the activity-recognition permission, and sends a device-state query broadcast. Each time
 * the "loss" route becomes current it refreshes the settings. Dialog, calibration and permission
 * state live in remembered holders created here and passed by reference to the dialog and card
 * helpers, so all of them read and write the same values. The calibration coroutine's Job is kept
 * in one holder so it can be cancelled when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LossScreen(navController: NavHostController) {
    val context = LocalContext.current
    TrackPageEnterLeave(context, "loss", "LossAlertViewController")
    // The view model is created with remember, so it lasts only as long as this composition and is
    // recreated whenever the screen is composed from scratch.
    val viewModel = remember { LossViewModel(context) }
    val uiState by viewModel.uiState.collectAsState()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Keyed on context so the preferences handle is looked up again only if the context changes.
    val lossScreenPrefs = remember(context) { context.getSharedPreferences("loss_screen_prefs", Context.MODE_PRIVATE) }
    // The preference is read once, when the holder is first created. A later write to the
    // preferences shows up here only if the holder is also updated, which is why the permission
    // callback receives the holder itself.
    val arSecondPromptDone = remember {
        mutableStateOf(lossScreenPrefs.getBoolean("loss_ar_second_prompt_done", false))
    }
    // Holds the enable step that waits for the permission result (see runEnableWithOptionalArRequest);
    // null when none is pending.
    val activityRecognitionGranted = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Every permission result goes to onArPermissionResult, together with the preferences and both
    // permission holders.
    val activityRecognitionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onArPermissionResult(context, lossScreenPrefs, activityRecognitionGranted, arSecondPromptDone, granted)
        }

    // 进入页面时启动传感器，未授权且未做过第二次提示时请求活动识别权限。
    LaunchedEffect(Unit) {
        // Logs the permission state and prompt flag that the request decision below is based on.
        Timber.tag("UserActivityMonitor").i(
            "%s",
            "LossScreen enter -> start sensor; AR_perm=" + UserActivityMonitor.hasPermission(context) +
                " secondPromptDone=" + arSecondPromptDone.value,
        )
        // The monitor is started on every entry, whether or not the permission is held.
        UserActivityMonitor.start(context)
        // The request is made only on API 29 or later, where ACTIVITY_RECOGNITION is a runtime
        // permission. It is also skipped once the second-prompt flag is set, so a user who
        // declined twice is not asked again on entry.
        if (!UserActivityMonitor.hasPermission(context) && !arSecondPromptDone.value && Build.VERSION.SDK_INT >= 29) {
            Timber.tag("UserActivityMonitor").i("LossScreen requesting ACTIVITY_RECOGNITION (enter #1)")
            activityRecognitionLauncher.launch("android.permission.ACTIVITY_RECOGNITION")
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The value of lossObserverEffect is the block's last expression, so it serves as this
    // effect's disposal result. The effect is rebuilt if the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        lossObserverEffect(lifecycleOwner, context, this)
    }

    // 回到本页面时刷新设置。
    val currentRoute = navBackStackEntry?.destination?.route
    // Keyed on the route string, so the effect runs on first composition and again whenever the
    // top destination changes. Example: open another page and come back, and the route goes from
    // "loss" to something else and back to "loss", which triggers a refresh.
    LaunchedEffect(currentRoute) {
        // Reads the live back-stack entry rather than the captured key, so a refresh happens only
        // while "loss" is actually on top.
        if (navBackStackEntry?.destination?.route == "loss") {
            viewModel.refreshSettings()
        }
    }

    val options = uiState.options
    val currentLabel = uiState.currentLabel
    val dropdownExpanded = remember { mutableStateOf(false) }
    val showCalibrationInfoDialog = remember { mutableStateOf(false) }
    val showCalibrationDialog = remember { mutableStateOf(false) }
    val enabled = uiState.settings.enabled
    val showConnectGlassesDialog = remember { mutableStateOf(false) }
    // Holds which confirmation alert is pending. Null means neither the enable nor the disable
    // alert is shown.
    val pendingToggleAlert = remember { mutableStateOf<LossToggleAlertDialog?>(null) }
    val isCalibrating = remember { mutableStateOf(false) }
    val calibrationProgress = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Shared by the calibration dialog, the toggle card and the dispose handler, so whichever one
    // starts calibration leaves a Job that the others can cancel.
    val calibrationJob = remember { mutableStateOf<Job?>(null) }
    val operEntryPrefs = remember(context) { context.getSharedPreferences("loss_oper_entry_prefs", Context.MODE_PRIVATE) }
    // Starts as true and is corrected from preferences in the first effect below, so the first
    // frame can briefly show the not-acknowledged state.
    val isOperNok = remember { mutableStateOf(true) }
    val hasSwitchCalibrationSucceeded = remember { mutableStateOf(false) }
    val calibrationCompleted = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The stored flag is read inside an effect rather than a remember initializer, so its
        // value reaches the UI one frame after the first composition.
        val acknowledged = operEntryPrefs.getBoolean("loss_oper_calibration_acknowledged", false)
        isOperNok.value = !acknowledged
        hasSwitchCalibrationSucceeded.value = lossScreenPrefs.getBoolean("loss_switch_calibration_succeeded", false)
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(
            Intent("com.rennorio.blebridge.ACTION_QUERY_DEVICE_STATE").setPackage(context.packageName),
        )
    }

    // Keyed on Unit, so the cleanup runs only when the whole screen leaves composition. It cancels
    // any calibration still in progress.
    DisposableEffect(Unit) {
        onDispose {
            calibrationJob.value?.cancel()
        }
    }

    // Rendered only while the flag is set. Both the dialog content and the toggle card can change
    // that flag.
    if (showCalibrationDialog.value) {
        GlassDialogScaffold(
            {
                // Any dismiss request, including back, is ignored while calibration runs. Clicks
                // outside are also turned off through dismissOnClickOutside below.
                if (!isCalibrating.value) {
                    dismissLossCalibrationDialog(
                        calibrationJob,
                        isCalibrating,
                        calibrationProgress,
                        showCalibrationDialog,
                        calibrationCompleted,
                    )
                }
            },
            DialogProperties(
                dismissOnClickOutside = !isCalibrating.value,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The content receives the shared holders, so progress, the job, completion and the
            // follow-up dialogs are all updated in place.
            lossDialogContent(
                scope,
                context,
                viewModel,
                lossScreenPrefs,
                isCalibrating,
                calibrationProgress,
                calibrationJob,
                showCalibrationDialog,
                calibrationCompleted,
                showConnectGlassesDialog,
                showCalibrationInfoDialog,
                hasSwitchCalibrationSucceeded,
            )
        }
    }

    // A simple dialog driven by showConnectGlassesDialog. Both the calibration flow and the toggle
    // flows can raise it, and closing it only clears the flag.
    SimpleDialog(
        showConnectGlassesDialog.value,
        { showConnectGlassesDialog.value = false },
        stringResource(R.string.app_connect_glasses),
        stringResource(R.string.common_close),
    )

    // Only one confirmation alert can be visible at a time, because both are chosen from the
    // single pendingToggleAlert value.
    when (pendingToggleAlert.value) {
        LossToggleAlertDialog.Enable ->
            LossEnableAlertDialog(
                { pendingToggleAlert.value = null },
                {
                    // Confirming passes the launcher and both permission holders, so turning the
                    // alert on can lead to a permission request.
                    applyOpenLossAlert(
                        pendingToggleAlert,
                        viewModel,
                        context,
                        showConnectGlassesDialog,
                        activityRecognitionLauncher,
                        arSecondPromptDone,
                        activityRecognitionGranted,
                    )
                },
            )
        // Cancel on either alert only clears the pending value and does not change the settings.
        LossToggleAlertDialog.Disable ->
            LossDisableAlertDialog(
                { pendingToggleAlert.value = null },
                { applyCloseLossAlert(viewModel, pendingToggleAlert) },
            )
        null -> Unit
    }

    // Shows the calibration info message while its flag is set. The calibration dialog content can
    // raise it.
    SimpleDialog(
        showCalibrationInfoDialog.value,
        { showCalibrationInfoDialog.value = false },
        stringResource(R.string.jiao_zhun),
        stringResource(R.string.common_close),
    )

    // The scaffold background is transparent, so whatever is drawn behind this Box shows through.
    Box(modifier = Modifier.fillMaxSize()) {
        PageScaffold(
            title = "",
            onBack = { navController.popBackStack() },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            Column(
                modifier =
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                        .padding(
                            start = PageContentHorizontalPadding,
                            top = PageContentTopSpacing,
                            end = PageContentHorizontalPadding,
                            bottom = PageContentBottomPadding,
                        ),
            ) {
                AppCard(
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = CardBackground,
                    shape = RoundedCornerShape(20.dp),
                ) {
                    // The toggle card gets almost every shared holder, because switching the alert
                    // on or off can open the alerts, the calibration dialog or the connect prompt.
                    LossScreenCardContent(
                        enabled,
                        context,
                        activityRecognitionLauncher,
                        viewModel,
                        operEntryPrefs,
                        hasSwitchCalibrationSucceeded,
                        showConnectGlassesDialog,
                        pendingToggleAlert,
                        arSecondPromptDone,
                        activityRecognitionGranted,
                        calibrationCompleted,
                        isOperNok,
                        showCalibrationDialog,
                        calibrationJob,
                        isCalibrating,
                        calibrationProgress,
                    )
                }
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                // The repeat-reminder card exists only while the alert is enabled. Disabling it
                // removes the card along with its anchor state and dropdown.
                if (enabled) {
                    AppCard(
                        modifier = Modifier.fillMaxWidth(),
                        containerColor = CardBackground,
                        shape = RoundedCornerShape(20.dp),
                    ) {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row is split 2:1 between the description and the picker. The
                            // picker is still kept at least 140dp wide.
                            Box(modifier = Modifier.weight(2f)) {
                                Column(
                                    verticalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // Both texts are limited to two lines each with an ellipsis,
                                    // so long translations cannot push the picker out of the row.
                                    Text(
                                        text = stringResource(R.string.alert_repeat_reminder),
                                        color = TextDarkGray,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 20.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                    )
                                    Text(
                                        text = stringResource(R.string.alert_repeat_reminder_alert),
                                        color = TextGray,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 20.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                    )
                                }
                            }

                            // The anchor's window position and size are stored in remembered state
                            // inside the card. They are reset to zero whenever the card re-enters
                            // composition and are filled in again after the next layout.
                            var anchorTopLeft by remember { mutableStateOf(IntOffset.Zero) }
                            var anchorSize by remember { mutableStateOf(IntSize.Zero) }

                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .widthIn(min = 140.dp),
                            ) {
                                with(UiUtil) {
                                    // 记录胶囊在窗口中的位置和尺寸，供下拉浮层锚定。
                                    LiquidGlassSurface(
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 46.dp)
                                            .onGloballyPositioned { coords ->
                                                val position = coords.positionInWindow()
                                                // The window coordinates are floats and are
                                                // truncated toward zero. For example, (123.7, 88.2)
                                                // becomes IntOffset(123, 88).
                                                anchorTopLeft = IntOffset(position.x.toInt(), position.y.toInt())
                                                anchorSize = coords.size
                                            }
                                            .noRippleClick {
                                                // A click toggles the menu, so tapping the capsule
                                                // while the menu is open closes it.
                                                dropdownExpanded.value = !dropdownExpanded.value
                                            },
                                        24.dp,
                                    ) {
                                        Row(
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
                                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // With a single line and no soft wrap, a long label is
                                            // cut off with an ellipsis instead of growing the
                                            // capsule.
                                            Text(
                                                text = currentLabel,
                                                color = PrimaryBlue,
                                                fontSize = 13.sp,
                                                lineHeight = 18.sp,
                                                overflow = TextOverflow.Ellipsis,
                                                softWrap = false,
                                                maxLines = 1,
                                                modifier = Modifier.weight(1f),
                                            )
                                            // The arrow icon follows the same expanded flag that
                                            // the overlay uses.
                                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded.value)
                                        }
                                    }

                                    // The overlay is positioned from the recorded window
                                    // coordinates and size, and its width stays between 140dp and
                                    // 280dp. Dismissing it only clears the expanded flag.
                                    GlassAnchoredDropdownOverlay(
                                        expanded = dropdownExpanded.value,
                                        anchorOffset = anchorTopLeft,
                                        anchorSize = anchorSize,
                                        onDismissRequest = { dropdownExpanded.value = false },
                                        minWidth = 140.dp,
                                        maxWidth = 280.dp,
                                    ) {
                                        // Each option is destructured into seconds and label. Only
                                        // the seconds value goes to setMinutesAndClose,
                                        // together with the expanded holder, so the selection
                                        // handler can close the menu.
                                        options.forEachIndexed { index, (seconds, label) ->
                                            Box(
                                                modifier =
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .clickable {
                                                            setMinutesAndClose(viewModel, seconds, dropdownExpanded)
                                                        }
                                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                                contentAlignment = Alignment.CenterStart,
                                            ) {
                                                Text(
                                                    text = label,
                                                    color = TextPrimary,
                                                    fontSize = 14.sp,
                                                    fontWeight = FontWeight.Normal,
                                                )
                                            }
                                            // Dividers go only between items. For example, three
                                            // options give dividers after index 0 and index 1 but
                                            // not after index 2, and an empty list draws nothing.
                                            if (index < options.lastIndex) {
                                                HorizontalDivider(
                                                    modifier = Modifier.padding(horizontal = PageContentHorizontalPadding),
                                                    thickness = 0.5.dp,
                                                    color = DividerColor.copy(alpha = 0.45f),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The weighted spacer takes up the leftover height, which keeps the cards at the
                // top of the column.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/*
 * Runs one loss-alert calibration pass in a coroutine. It marks the UI state as calibrating,
 * samples an averaged RSSI baseline while updating progress, and hands the result to the BLE
 * monitor notification step. It logs start, success or failure with sensor snapshots. The
 * calibration job stored in shared state lets a later call cancel this run, and the run clears
 * that reference only if it still owns it.
 */
// Starts the loss calibration sampling coroutine, cancelling any previous calibration job,
// and clears the stored calibration job when the run ends.
internal fun beginLossCalibrationSampling(
    scope: CoroutineScope,
    isCalibrating: MutableState<Boolean>,
    calibrationJob: MutableState<Job?>,
    context: Context,
    calibrationProgress: MutableFloatState,
    viewModel: LossViewModel,
    lossScreenPrefs: SharedPreferences,
    isOpenCalibration: MutableState<Boolean>,
    pendingCalibrationFromSwitch: MutableState<Boolean>,
    isOpenNotConnect: MutableState<Boolean>,
    isSucceedState: MutableState<Boolean>,
    hasSwitchCalibrationSucceeded: MutableState<Boolean>,
) {
    // Ignore the request while a calibration is already running.
    if (readCalibrating(isCalibrating)) return
    calibrationJob(calibrationJob)?.cancel()
    val launched = scope.launch {
        // Captures this coroutine's own Job so the finally block can compare it by identity
        // against the stored job.
        val runningJob = coroutineContext[Job]
        withContext(Dispatchers.Main.immediate) {
            startLossCalibrationSampling(isCalibrating, calibrationProgress)
        }

        // A snapshot failure falls back to "sensors=na", so logging never aborts the calibration.
        val sensorsBeforeMeasure = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
        LossAlignLog.log(
            context,
            event = "calibrate_start",
            analyticsAction = "loss_alert_calibrate",
            fields = mapOf(
                "phase" to "start",
                "sensors" to sensorsBeforeMeasure,
            ),
        )

        var asyncFailure: Throwable? = null
        try {
            // coroutineScope waits for any children the sampling starts and rethrows their
            // failures into this try block.
            val baselineRssi = coroutineScope {
                averagedRssi(calibrationProgress)
            }
            withContext(Dispatchers.Main.immediate) {
                completeCalibrationProgress(calibrationProgress)
            }
            // The baseline is passed on even when it is null, so the notification step must handle
            // a failed measurement.
            notifyBleMonitorForegroundService(
                viewModel,
                context,
                lossScreenPrefs,
                calibrationJob,
                isCalibrating,
                calibrationProgress,
                isOpenCalibration,
                pendingCalibrationFromSwitch,
                isOpenNotConnect,
                isSucceedState,
                hasSwitchCalibrationSucceeded,
                baselineRssi,
            )
            val mac = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
            val deviceName =
                DeviceInfoManager.deviceType.ifBlank {
                    DeviceInfoManager.macAddress.ifBlank { "unknown" }
                }
            // A null baseline means sampling produced no average. It is logged as "calibrate_fail"
            // with ok = 0 rather than thrown.
            val calOk = baselineRssi != null
            LossAlignLog.log(
                context,
                event = if (calOk) "calibrate_ok" else "calibrate_fail",
                analyticsAction = "loss_alert_calibrate",
                result = if (calOk) 1 else 0,
                fields =
                    buildMap {
                        put("phase", if (calOk) "ok" else "fail")
                        // The "baseline_rssi" key appears only on success, so log readers cannot
                        // rely on its presence.
                        if (baselineRssi != null) {
                            put("baseline_rssi", baselineRssi.toString())
                        }
                        put("device_name", deviceName)
                        put("sensors", mac)
                    },
            )
        } catch (e: CancellationException) {
            // Cancellation is held back rather than logged, then rethrown after cleanup so the job
            // still ends as cancelled.
            asyncFailure = e
        } catch (e: Throwable) {
            // Any other error is logged and swallowed, so the job completes normally.
            val mac = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
            LossAlignLog.log(
                context,
                event = "calibrate_fail",
                analyticsAction = "loss_alert_calibrate",
                result = 0,
                fields =
                    mapOf(
                        "phase" to "fail",
                        "error" to (e.message ?: e.javaClass.simpleName),
                        "sensors" to mac,
                    ),
            )
        } finally {
            // NonCancellable lets this main-thread switch run even after cancellation, which would
            // otherwise skip stopCalibrating.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                stopCalibrating(isCalibrating)
            }
            // A newer run may already have stored its own job, so only this run's reference is
            // cleared.
            if (calibrationJob(calibrationJob) === runningJob) {
                setJob(calibrationJob, null)
            }
        }

        asyncFailure?.let { throw it }
    }
    // Storing the launched job lets the next call cancel it and lets the finally block recognise
    // it.
    setJob(calibrationJob, launched)
}

/*
 * Renders the loss-alert card: a header image and status label, a row pairing a description with
 * an ON/OFF switch, and a second row whose image acts as a calibration button, shown only while
 * alertEnabled is true. The composable holds no state of its own. Every MutableState, the
 * preferences, the view model and the launcher come from the caller and pass straight through to
 * toggleLossEnabled or beginLossCalibrationEntry. The switch position and the button row change only
 * when the caller's state changes and the card recomposes.
 */
// アラートカードの中身: 画像、通知状態、ON/OFFスイッチ、ONの際のキャリブレーションボタン
@Composable
private fun LossAlertContent(
    alertEnabled: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    lossViewModel: LossViewModel,
    prefs: SharedPreferences,
    showDistModal: MutableState<Boolean>,
    tmpAlert: MutableState<Boolean>,
    tmpAlert2: MutableState<LossToggleAlertDialog?>,
    tmpAlert3: MutableState<Boolean>,
    distSliderPos: MutableState<(() -> Unit)?>,
    tmpAlert5: MutableState<Boolean>,
    tmpAlert6: MutableState<Boolean>,
    tmpAlert7: MutableState<Boolean>,
    tmpAlert8: MutableState<Job?>,
    showCalibrationDialog: MutableState<Boolean>,
    calibrationValue: MutableFloatState,
) {
    // Everything sits inside AppCard, where the Column centers each child horizontally within 20dp
    // side and 22dp vertical padding.
    AppCard {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the image as decorative for accessibility services;
            // it spans the card's full width at a fixed 160dp height.
            Image(
                painter = painterResource(R.drawable.glasses),
                contentDescription = null,
                modifier = Modifier
                    .height(160.dp)
                    .fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.alert_notification_status),
                color = TextBlack90,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal
            )
            Spacer(modifier = Modifier.height(8.dp))

            // アラートON/OFF設定
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The 4f and 1f weights split the row width 4:1, so the text wraps within four
                // fifths and the switch gets one fifth. The calibration row below uses the same
                // split, so both right-hand controls line up.
                Text(
                    text = stringResource(R.string.app_alert_enabled_desc),
                    modifier = Modifier.weight(4f),
                    color = Color.Black,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Start
                )
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The switch is controlled: checked always mirrors the alertEnabled argument,
                    // so a tap shows the new position only after the caller recomposes with a
                    // changed value. The tapped value goes last to toggleLossEnabled, after the
                    // holders in that function's own positional order, which differs from the
                    // order beginLossCalibrationEntry takes.
                    Switch(
                        checked = alertEnabled,
                        onCheckedChange = { isChecked ->
                            toggleLossEnabled(
                                lossViewModel, showDistModal, context, tmpAlert, tmpAlert2, launcher, tmpAlert3,
                                distSliderPos, prefs, tmpAlert5, tmpAlert6, tmpAlert7, tmpAlert8, showCalibrationDialog,
                                calibrationValue, isChecked
                            )
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = PrimaryBlue,
                            checkedBorderColor = PrimaryBlue,
                            uncheckedThumbColor = CardBackground,
                            uncheckedTrackColor = SwitchOffColor,
                            uncheckedBorderColor = SwitchOffColor,
                        )
                    )
                }
            }
            // This gap is composed whatever alertEnabled is, so it still adds space at the bottom
            // of the card when the calibration row is hidden.
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // キャリブレーションボタン / ONの際のみ表示
            if(alertEnabled){
                // The whole row leaves composition while alertEnabled is false, so the calibration
                // button can be tapped only while the switch is on.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.loss_alert_text),
                        modifier = Modifier.weight(4f),
                        color = Color.Black,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        textAlign = TextAlign.Start
                    )
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The picture follows tmpAlert6: oper_sample while it is false and oper
                        // once it is true, so any change the calibration flow makes to tmpAlert6
                        // restyles this button on the next recomposition. ContentScale.Crop fills
                        // the box while keeping the aspect ratio and cuts off the overflow.
                        Image(
                            painter = painterResource(
                                if (!tmpAlert6.value) R.drawable.oper_sample else R.drawable.oper
                            ),
                            contentDescription = "cali_button",
                            modifier = with(UiUtil) {
                                // The 21dp corner radius is more than half the 32dp height (16dp),
                                // so the clipped ends come out fully rounded.
                                Modifier
                                    .size(52.dp, 32.dp)
                                    .clip(RoundedCornerShape(21.dp))
                                    .noRippleClick {
                                        // A tap passes the preferences, context and state holders
                                        // to beginLossCalibrationEntry. These include
                                        // showCalibrationDialog and calibrationValue, which
                                        // toggleLossEnabled also receives, so both entry points act
                                        // on the same holders.
                                        beginLossCalibrationEntry(
                                            prefs,
                                            tmpAlert5,
                                            tmpAlert6,
                                            context,
                                            tmpAlert7,
                                            tmpAlert,
                                            tmpAlert8,
                                            showCalibrationDialog,
                                            calibrationValue
                                        )
                                    }
                            },
                            contentScale = ContentScale.Crop
                            )
                    }
                }
            }
        }
    }
}
