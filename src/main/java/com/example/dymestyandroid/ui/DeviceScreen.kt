/*
 * Renders the device info page: per-ear battery and privacy badges, device name, firmware version,
 * a firmware-update row and a serial number derived from the device MAC. DeviceScreen holds the
 * state. It seeds a DeviceInfo from DeviceInfoManager, falling back to SharedPreferences, and
 * keeps it current through a broadcast receiver that lives as long as the screen. Effects and
 * AutoRefreshTicker send query commands through BleConnectionManager while the device is
 * connected. DeviceScreenContent, BatteryRow and DeviceInfoItem only draw the values they are
 * passed. The firmware row runs a coroutine check that shows a loading overlay, then an alert or a
 * toast depending on the outcome.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.rennorio.blebridge.ble.BleConnectionManager
import com.example.dymestyandroid.R
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.PageAlignLog
import com.example.dymestyandroid.ota.FirmwarePromptResult
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.ota.OtaViewModel
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.primaryBlueDark
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.BleConnectionStatus
import com.example.dymestyandroid.utils.ToastUtils
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

//
//  DeviceScreen.kt
//  Device Info View
//
//  Shows battery and privacy per ear, firmware update check,
//  and a simple list item for device name and serial number.
private const val TAG = "DeviceScreen"

// MD5(mac) 取前10位十六进制大写
private fun String.md5_10_upper(): String {
    // The input is hashed as Kotlin's default UTF-8 bytes, so the same MAC text always yields the
    // same serial.
    val md5 = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    // Each of the 16 digest bytes becomes two uppercase hex digits, because %X formats a negative
    // byte as its unsigned value. That gives 32 characters, of which the first 10 are kept.
    val hex = md5.joinToString("") { "%02X".format(it) }
    return if (hex.length >= 10) hex.substring(0, 10) else hex
}

/**
 * 把任意 mac 字符串转换成 serialNumber（10位MD5大写）。
 * - 若 mac 为空，返回 "None"
 * - 否则返回 mac.md5_10_upper()
 */
internal fun serialFrom(mac: String?): String =
    mac?.takeIf { it.isNotBlank() }?.md5_10_upper() ?: "None"

// 1..100 → "xx%"；其余 → "--%"
private fun fmtPct(v: Int): String = if (v in 1..100) "$v%" else "--%"

/**
 * Stateful entry point. It owns the DeviceInfo state, the cached MAC/serial pair, the
 * firmware-check flags and the receiver lifetime, and passes plain values down to
 * DeviceScreenContent.
 */
@Composable
fun DeviceScreen(navController: NavHostController) {
    val context = LocalContext.current
    val manager = remember(context) { BleManager.getInstance(context) }
    DisposableEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition, not on every
        // recomposition.
        PageAlignLog.enter(context, "app", "DeviceInfoViewController")
        onDispose { }
    }

    // Seeded synchronously, so the first frame already shows the stored or live values instead of
    // empty fields.
    val device = remember { mutableStateOf(getDeviceInfoSnapshot(context)) }
    var didPopOnDisconnect by remember { mutableStateOf(false) }
    var lastTick by remember { mutableStateOf(0L) }

    var deviceMac by remember { mutableStateOf<String?>(null) }
    // deviceMac starts as null while deviceSerial starts from the snapshot. Because of this, the
    // first broadcast handled by resolveSerialFromIntent always recomputes the serial.
    var deviceSerial by remember { mutableStateOf(device.value.serialNumber) }

    // 取广播中的 mac（缺省用当前 mac），mac 变化时重新计算序列号
    fun resolveSerialFromIntent(intent: Intent): String {
        // getStringExtra may return null, so the MAC currently held by DeviceInfoManager is used
        // instead. serialFrom is then rerun only when this MAC differs from the cached one, which
        // avoids hashing on every broadcast.
        val mac = intent.getStringExtra("mac") ?: DeviceInfoManager.macAddress
        if (mac != deviceMac) {
            val serial = serialFrom(mac)
            deviceMac = mac
            deviceSerial = serial
            return serial
        }
        return deviceSerial
    }

    // 首屏：先刷一次，已连接时再主动请求，然后查询快照
    LaunchedEffect(Unit) {
        // Re-reads the snapshot inside the effect because DeviceInfoManager may have changed
        // between the remember call and the launch. A query round is sent only when that fresh
        // read reports a connection.
        device.value = getDeviceInfoSnapshot(context)
        if (device.value.connected) {
            requestLatestFromDevice()
        }
        // SnapshotQueryGateDevice.trySend is called twice, 300 ms apart, with the same context.
        SnapshotQueryGateDevice.trySend(context)
        delay(300)
        SnapshotQueryGateDevice.trySend(context)
    }


    DisposableEffect(Unit) {
        // 稳定引用，交给 DisposableEffect 使用
        val deviceInfoReceiver = object : BroadcastReceiver() {
            // Runs on the main thread, so writing Compose state here triggers recomposition
            // directly.
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT",
                    "DEVICE_INFO_UPDATED" -> {
                        // The canonical MAC comes from DeviceInfoManager, not from the intent. If
                        // it is blank, the device is treated as detached and connected is forced
                        // to false, whatever isConnected reports.
                        val canonicalMac = DeviceInfoManager.macAddress
                        val serial = resolveSerialFromIntent(intent)
                        val attached = canonicalMac.isNotBlank()
                        val connected = if (attached) DeviceInfoManager.isConnected else false
                        val version = DeviceInfoManager.version

                        // Builds a whole new DeviceInfo from DeviceInfoManager. These broadcasts
                        // therefore replace every field, unlike the disconnect branches below,
                        // which copy the old value.
                        device.value = DeviceInfo(
                            name = "Rennorio AI Glasses",
                            version = version,
                            serialNumber = serial,
                            batteryLeft  = DeviceInfoManager.batteryLeft,
                            batteryRight = DeviceInfoManager.batteryRight,
                            connected    = connected,
                            privacyLeft  = DeviceInfoManager.privacyLeft,
                            privacyRight = DeviceInfoManager.privacyRight
                        )

                        lastTick = System.currentTimeMillis()
                    }
                    // 解绑：清空 MAC 与序列号
                    "NO_CONNECTED_DEVICES" -> {
                        // Resetting deviceMac to null makes the next info broadcast recompute the
                        // serial even if the same MAC comes back. device.value keeps its
                        // serialNumber until that broadcast arrives; only its connected flag is
                        // cleared here.
                        deviceMac = null
                        deviceSerial = "None"
                        device.value = device.value.copy(connected = false)
                    }

                    // 连接态刷新只负责更新连接位，不覆盖 name/version/serial
                    "BLE_DEVICE_DISCONNECTED" -> {
                        device.value = device.value.copy(connected = false)
                    }

                    else -> Unit
                }
            }
        }.also { receiver ->
            Timber.tag("DeviceScreen").i("🔧 Register receivers for DEVICE_INFO_UPDATED / BLE_DEVICE_DISCONNECTED / NO_CONNECTED_DEVICES")
            // The filter lists the same four actions handled in onReceive. An action added to one
            // must also be added to the other to have any effect.
            val filter = IntentFilter().apply {
                addAction("DEVICE_INFO_UPDATED")
                addAction("BLE_DEVICE_DISCONNECTED")
                addAction("NO_CONNECTED_DEVICES") // 解绑
                addAction("com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT")
            }
            // From API 33 a receiver for non-system broadcasts must declare its export flag, so
            // the three-argument overload is used there. Older releases take the two-argument
            // form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // 仅接收本应用内部广播
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // Before API 33 there is no export flag parameter, so this overload is the only
                // one available.
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
        }
        // Registration and unregistration share one Unit-keyed effect. The receiver is therefore
        // registered exactly once per composition and removed when the screen leaves it.
        onDispose {
            Timber.tag("DeviceScreen").i("🔻 Unregister SDK receivers")
            context.unregisterReceiver(deviceInfoReceiver)
        }
    }

    // Keyed on the connected flag, so it reruns only when the connection changes, not when battery
    // values update.
    LaunchedEffect(device.value.connected) {
        val isConnected = device.value.connected
        // A value of 0 or below on either ear counts as missing. For example, left 80 with right 0
        // still triggers the resend.
        val noBattery = device.value.batteryLeft <= 0 || device.value.batteryRight <= 0

        // 只有电量无效时才刷一轮 buildSnapshot
        if (isConnected && noBattery) {
            // Command 0x02 is sent twice, 300 ms apart. Any exception is swallowed so the effect
            // never crashes the screen.
            try {
                BleConnectionManager.sendCommand(0x02.toByte())
                delay(300)
                BleConnectionManager.sendCommand(0x02.toByte()) // 再发一次
            } catch (e: Throwable) { /* no-op */ }
        }
        if (device.value.connected) {
            didPopOnDisconnect = false
        }
    }

    // ==== Version-text ====
    val versionText = remember(device.value.version) {
        device.value.version.ifBlank { "—" }
    }
    val serialText = remember(device.value.serialNumber) {
        device.value.serialNumber.ifBlank { "—" }
    }

    // The view model is scoped to the hosting activity, so other screens using the same owner
    // share one instance. This requires LocalContext to be a ComponentActivity.
    val otaViewModel: OtaViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    val otaUi by otaViewModel.ui.collectAsState()
    val scope = rememberCoroutineScope()

    var firmwareChecking by remember { mutableStateOf(false) }
    val showNotConnectedAlert = remember { mutableStateOf(false) }
    val showFirmwareLatestAlert = remember { mutableStateOf(false) }

    // Each call launches in the composition scope and is cancelled if the screen leaves.
    // Connection is checked first, then a non-blank version, and only then the remote check.
    fun checkFirmwareUpdate() {
        scope.launch {
            // Set before any check so the loading overlay appears immediately. The finally block
            // clears it even on the early return@launch exits.
            firmwareChecking = true
            try {
                val bleConnected = BleConnectionStatus.isBleConnected(context)
                if (!bleConnected) {
                    showNotConnectedAlert.value = true
                    return@launch
                }
                // A blank version means the device has not reported its firmware yet, so the check
                // stops with the failure toast instead of querying.
                if (DeviceInfoManager.version.isBlank()) {
                    ToastUtils.showShort(context, R.string.firmware_check_failed)
                    return@launch
                }
                // Presented and Skipped show nothing here, since any prompt for those outcomes is
                // handled inside checkForPrompt.
                when (FirmwareUpdateChecker.checkForPrompt(context, true)) {
                    FirmwarePromptResult.UpToDate -> showFirmwareLatestAlert.value = true
                    FirmwarePromptResult.Failed,
                    FirmwarePromptResult.NotReady -> ToastUtils.showShort(context, R.string.firmware_check_failed)
                    FirmwarePromptResult.Presented,
                    FirmwarePromptResult.Skipped -> Unit
                }
            } finally {
                firmwareChecking = false
            }
        }
    }

    DeviceScreenContent(
        navController = navController,
        deviceInfo = device.value,
        versionText = versionText,
        serialText = serialText,
        firmwareUpdateAvailable = otaUi.updateAvailable,
        onFirmwareUpdateClick = { checkFirmwareUpdate() }
    )

    // The alert is visible while showNotConnectedAlert is true. The trailing lambda clears that
    // flag on confirm.
    GlobalAlertDialog(
        showNotConnectedAlert.value,
        stringResource(id = R.string.device_no_device_connected_title),
        stringResource(id = R.string.firmware_error_not_connected),
        stringResource(id = R.string.common_confirm)
    ) {
        showNotConnectedAlert.value = false
    }

    // The title is empty, so this alert shows only the message and the confirm button.
    GlobalAlertDialog(
        showFirmwareLatestAlert.value,
        "",
        stringResource(id = R.string.update_firmware_latest),
        stringResource(id = R.string.common_confirm)
    ) {
        showFirmwareLatestAlert.value = false
    }

    // Drawn after the content and dialogs, so it covers them while a check is running.
    if (firmwareChecking) {
        FullScreenLoading()
    }

    // The ticker reacts to connected flipping, starting or cancelling its polling loop.
    AutoRefreshTicker(connected = device.value.connected)
}

/**
 * stateless 内容：DeviceInfo、两段文案、固件更新状态与点击回调
 */
@Composable
fun DeviceScreenContent(
    navController: NavHostController,
    deviceInfo: DeviceInfo,
    versionText: String,
    serialText: String,
    firmwareUpdateAvailable: Boolean = false,
    onFirmwareUpdateClick: () -> Unit = {}
) {
    // Back always pops the navigation stack, and the transparent container lets the page
    // background show through.
    PageScaffold(
        title = "",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        // 应用外层 innerPadding
        val scrollState = rememberScrollState()
        WithVerticalScrollbar(
            scrollState = scrollState,
            modifier = Modifier.padding(innerPadding).fillMaxSize()
        ) {
            // The inner padding sits after verticalScroll, so it scrolls with the content and the
            // bottom padding stays reachable at the end of the list.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(
                    top    = pageContentTopSpacing,
                    start  = pageContentHorizontalPadding,
                    end    = pageContentHorizontalPadding,
                    bottom = pageContentBottomPadding
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header card with image and battery row
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // ContentScale.Fit keeps the whole image visible inside the fixed 248 dp
                        // height, letterboxing rather than cropping.
                        Image(
                            painter = painterResource(id = R.drawable.glasses),
                            contentDescription = "Device Image",
                            modifier = Modifier.fillMaxWidth().height(248.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(modifier = Modifier.height(AppDimens.componentGap))
                        BatteryRow(
                            batteryLeft = deviceInfo.batteryLeft,
                            batteryRight = deviceInfo.batteryRight,
                            privacyLeft = deviceInfo.privacyLeft,
                            privacyRight = deviceInfo.privacyRight
                        )
                    }
                }

                // The four DeviceInfoItem rows below form one visual group. Only the first row
                // rounds its top corners and only the last its bottom corners, both at 16 dp.
                Spacer(modifier = Modifier.height(AppDimens.componentGap))

                // 以 DeviceInfo 为准的列表项
                DeviceInfoItem(
                    title = stringResource(id = R.string.device_name),
                    value = deviceInfo.name,
                    topStart = 16.dp, topEnd = 16.dp,
                    bottomEnd = 0.dp, bottomStart = 0.dp,
                    leadingIconRes = R.drawable.icon_device_1
                )

                DeviceInfoItem(
                    title = stringResource(id = R.string.firmware_version),
                    value = versionText,
                    topStart = 0.dp, topEnd = 0.dp,
                    bottomEnd = 0.dp, bottomStart = 0.dp,
                    leadingIconRes = R.drawable.icon_device_2
                )

                // The value is empty, so DeviceInfoItem skips the value text and shows only the
                // trailing icon. Taps on the row and its leading icon both start the check.
                DeviceInfoItem(
                    title = stringResource(id = R.string.device_glasses_firmware_update),
                    value = "",
                    topStart = 0.dp, topEnd = 0.dp,
                    bottomEnd = 0.dp, bottomStart = 0.dp,
                    leadingIconRes = R.drawable.hard_update,
                    leadingIconSize = 24.dp,
                    onClick = onFirmwareUpdateClick,
                    trailing = {
                        // 软件更新图标 + 有新固件时右上角红点
                        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                            Image(
                                painter = painterResource(id = R.drawable.soft_update),
                                contentDescription = null,
                                modifier = Modifier.size(36.dp)
                            )
                            // The 8 dp red dot is pinned to the top-end corner of the 40 dp box
                            // and nudged 2 dp right and 2 dp up. It shows only while the view
                            // model reports an update.
                            if (firmwareUpdateAvailable) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(x = 2.dp, y = (-2).dp)
                                        .size(8.dp)
                                        .background(error, CircleShape)
                                )
                            }
                        }
                    }
                )

                DeviceInfoItem(
                    title = stringResource(id = R.string.device_serial_number),
                    value = serialText,
                    topStart = 0.dp, topEnd = 0.dp,
                    bottomEnd = 16.dp, bottomStart = 16.dp,
                    leadingIconRes = R.drawable.icon_device_3
                )

            }
        }
    }
}

/**
 * Draws two ear badges side by side, 48 dp apart and centred, each with a percentage line below.
 */
@Composable
internal fun BatteryRow(
    batteryLeft: Int,
    batteryRight: Int,
    privacyLeft: Boolean,
    privacyRight: Boolean
) {
    // 左徽记颜色：隐私开启时灰化
    val badgeAnimatedColor by animateColorAsState(
        targetValue = if (privacyLeft) textSecondary else primaryBlueDark,
        animationSpec = tween(durationMillis = 120)
    )
    // 右徽记颜色：根据 privacyRight 切换灰化
    val rightBadgeColor by animateColorAsState(
        targetValue = if (privacyRight) textSecondary else primaryBlueDark,
        animationSpec = tween(120)
    )

    // Both badge colours animate over 120 ms. Toggling privacy fades between primaryBlueDark and
    // textSecondary instead of jumping.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // LEFT
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BatteryBadge(
                earLabel = "L",
                percentage = batteryLeft,
                badgeWidth = 64.dp,
                badgeHeight = 48.dp,
                fillColor = badgeAnimatedColor,
                labelSize = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // fmtPct shows "--%" for any value outside 1..100. For example, 0 or -1 reads "--%",
            // while 57 reads "57%".
            Text(
                text = fmtPct(batteryLeft),
                color = Color.Black.copy(alpha = 0.6f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        // RIGHT
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BatteryBadge(
                earLabel = "R",
                percentage = batteryRight,
                badgeWidth = 64.dp,
                badgeHeight = 48.dp,
                fillColor = rightBadgeColor,
                labelSize = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = fmtPct(batteryRight),
                color = Color.Black.copy(alpha = 0.6f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * One ear's battery: an outlined body filled from the left by percentage (anything outside 1..100
 * shows empty), the ear label in its centre and a small cap on the right, all in fillColor.
 */
@Composable
private fun BatteryBadge(
    earLabel: String,
    percentage: Int,
    badgeWidth: Dp,
    badgeHeight: Dp,
    fillColor: Color,
    labelSize: TextUnit
) {
    val level = if (percentage in 1..100) percentage / 100f else 0f
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .width(badgeWidth)
                .height(badgeHeight)
                .clip(RoundedCornerShape(10.dp))
                .border(2.dp, fillColor, RoundedCornerShape(10.dp))
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(level)
                        .clip(RoundedCornerShape(6.dp))
                        .background(fillColor.copy(alpha = 0.3f))
                )
            }
            Text(
                text = earLabel,
                color = fillColor,
                fontSize = labelSize,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.width(2.dp))
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(badgeHeight / 3)
                .clip(RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp))
                .background(fillColor)
        )
    }
}

/**
 * A reusable list row: a leading icon button, a title, a right-aligned value and an optional
 * trailing slot. Each corner radius is set separately so rows can stack into one rounded group.
 */
@Composable
fun DeviceInfoItem(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.White.copy(alpha = 0.35f),
    topStart: Dp = 20.dp,
    topEnd: Dp = 20.dp,
    bottomEnd: Dp = 20.dp,
    bottomStart: Dp = 20.dp,
    leadingIconRes: Int? = null,
    onLeadingIconClick: (() -> Unit)? = null,
    leadingButtonSize: Dp = 40.dp,
    leadingIconSize: Dp = 24.dp,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    val shape = RoundedCornerShape(
        topStart = topStart, topEnd = topEnd, bottomEnd = bottomEnd, bottomStart = bottomStart
    )
    // The 1 dp vertical padding comes before the background, leaving a thin gap between stacked
    // rows. The click modifier comes after the background but before the inner padding, so the
    // whole padded row is tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(backgroundColor, shape)
            .then(if (onClick != null) with(UiUtil) { Modifier.noRippleClick(onClick = { onClick() }) } else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIconRes != null) {
            // The icon uses onLeadingIconClick when given, otherwise the row's onClick. If both
            // are null, tapping the icon does nothing.
            IconButton(
                onClick = { (onLeadingIconClick ?: onClick)?.invoke() },
                modifier = Modifier.size(leadingButtonSize)
            ) {
                Image(
                    painter = painterResource(id = leadingIconRes),
                    contentDescription = null,
                    modifier = Modifier.size(leadingIconSize)
                )
            }
            Spacer(modifier = Modifier.width(4.dp))
        }
        Text(
            text = title,
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )
        // The weighted spacer takes all free width, pushing the value and trailing content to the
        // end edge.
        Spacer(modifier = Modifier.weight(1f))
        if (value.isNotEmpty()) {
            Text(
                text = value,
                color = Color.Black.copy(alpha = 0.6f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
        if (trailing != null) {
            trailing()
        }
    }
}

/**
 * Reads live values from DeviceInfoManager and patches missing ones from the ble_state
 * preferences. The serial is derived from whichever MAC results.
 */
private fun getDeviceInfoSnapshot(context: Context): DeviceInfo {
    var version    = DeviceInfoManager.version
    var mac        = DeviceInfoManager.macAddress
    val batL       = DeviceInfoManager.batteryLeft
    val batR       = DeviceInfoManager.batteryRight
    val connected  = DeviceInfoManager.isConnected
    val privL      = DeviceInfoManager.privacyLeft
    val privR      = DeviceInfoManager.privacyRight

    // 从 ble_state 兜底恢复
    val prefs = context.getSharedPreferences("ble_state", Context.MODE_PRIVATE)
    // Only a blank live value falls back to the stored one. If the key is absent the live value is
    // kept, so the result is never null.
    if (version.isBlank()) version = prefs.getString("version", version) ?: version
    if (mac.isBlank())     mac     = prefs.getString("mac", mac) ?: mac
    // Only a negative reading is replaced. For example, -1 with a stored 80 gives 80, while a live
    // 0 is kept as 0.
    val batteryL = if (batL < 0) prefs.getInt("batteryLeft", batL) else batL
    val batteryR = if (batR < 0) prefs.getInt("batteryRight", batR) else batR
    // Privacy values are always read from preferences, with the live value used only as the
    // default. A stored key therefore takes precedence over DeviceInfoManager.
    val pL       = prefs.getBoolean("privacyLeft", privL)
    val pR       = prefs.getBoolean("privacyRight", privR)

    // A blank MAC after fallback produces the serial "None".
    val serial = serialFrom(mac)

    return DeviceInfo(
        name          = "Rennorio AI Glasses",
        version       = version,
        serialNumber  = serial,
        batteryLeft   = batteryL,
        batteryRight  = batteryR,
        connected     = connected,
        privacyLeft   = pL,
        privacyRight  = pR
    )
}

/** 主动查询一轮设备信息 */
private suspend fun requestLatestFromDevice() {
    // Sends commands 0x00, 0x01, 0x02, 0x03 and 0x05 in order, 120 ms apart, so one round takes
    // about 480 ms. An exception stops the remaining sends and is only logged.
    try {
        // 依次发送 00/01/02/03/05 查询
        BleConnectionManager.sendCommand(0x00.toByte())
        delay(120)
        BleConnectionManager.sendCommand(0x01.toByte())
        delay(120)
        BleConnectionManager.sendCommand(0x02.toByte())
        delay(120)
        BleConnectionManager.sendCommand(0x03.toByte())
        delay(120)
        BleConnectionManager.sendCommand(0x05.toByte())
        Timber.tag(TAG).d("📨 requested latest device info (00/01/02/03/05)")
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Timber.tag(TAG).w("requestLatestFromDevice failed: ${e.message}")
    }
}

/**
 * Polls the device while connected, for as long as this composable stays in composition.
 */
@Composable
private fun AutoRefreshTicker(connected: Boolean) {
    // When connected changes, Compose cancels the running loop and relaunches, so a disconnect
    // stops the polling.
    LaunchedEffect(connected) {
        if (!connected) return@LaunchedEffect
        // 立即先查一轮
        requestLatestFromDevice()

        while (true) {
            // Each cycle waits 5 s and then spends about 480 ms sending commands, so rounds start
            // roughly every 5.5 s.
            delay(5_000)     // 5 秒刷新一次
            requestLatestFromDevice()
        }
    }
}
