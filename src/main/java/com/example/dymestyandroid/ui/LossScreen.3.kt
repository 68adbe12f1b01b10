/*
 * Builds the loss-alert settings screen from the view model's uiState, which supplies the enabled
 * flag, the repeat options and the current label. On entry it starts UserActivityMonitor, may
 * request the activity-recognition permission, and sends a device-state query broadcast. Each time
 * the "loss" route becomes current it refreshes the settings. Dialog, calibration and permission
 * state live in remembered holders created here and passed by reference to the dialog and card
 * helpers, so all of them read and write the same values. The calibration coroutine's Job is kept
 * in one holder so it can be cancelled when the screen leaves composition.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.dymestyandroid.R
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
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextDarkGray
import com.example.dymestyandroid.ui.theme.TextGray
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import kotlinx.coroutines.Job
import timber.log.Timber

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
    // Null means no permission result has arrived in this composition yet; true or false records
    // the last result.
    val activityRecognitionGranted = remember { mutableStateOf<Boolean?>(null) }
    // Every permission result goes to onActivityRecognitionResult, together with the preferences
    // and both permission holders.
    val activityRecognitionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onActivityRecognitionResult(context, lossScreenPrefs, activityRecognitionGranted, arSecondPromptDone, granted)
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
    // The value of observeLossLifecycle is the block's last expression, so it serves as this
    // effect's disposal result. The effect is rebuilt if the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        observeLossLifecycle(lifecycleOwner, context)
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
            LossCalibrationDialogContent(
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
                    LossAlertToggleCardContent(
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
                                        anchorTopLeft = anchorTopLeft,
                                        anchorSize = anchorSize,
                                        onDismissRequest = { dropdownExpanded.value = false },
                                        minWidth = 140.dp,
                                        maxWidth = 280.dp,
                                    ) {
                                        // Each option is destructured into seconds and label. Only
                                        // the seconds value goes to selectLossRepeatOption,
                                        // together with the expanded holder, so the selection
                                        // handler can close the menu.
                                        options.forEachIndexed { index, (seconds, label) ->
                                            Box(
                                                modifier =
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .clickable {
                                                            selectLossRepeatOption(viewModel, seconds, dropdownExpanded)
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
