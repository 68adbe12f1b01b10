/*
 * Shows the signed-in user's login-device records as a scrollable list of cards, with loading,
 * error and empty states. TrustedDevicesScreen reads the user id, and once it is positive a
 * LaunchedEffect calls loadDevices. loadDevices fetches the records through ApiProvider on the
 * screen's coroutine scope, turns each one into a LoginDevice with a shortened device name and a
 * formatted time, and writes the outcome into a shared UiStateManager. The screen recomposes from
 * that manager's loading, error and data fields and hands a non-empty list to DevicesList, which
 * renders one DeviceListItem per entry.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.state.EmptyState
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.state.UiStateManager
import com.example.dymestyandroid.ui.state.rememberUiState
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlueDark
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 格式化 ISO 时间字符串
 *
 * @deprecated 使用 [DateTimeFormatter.formatISODateTime] 替代
 */
@Deprecated(
    "使用 DateTimeFormatter.formatISODateTime() 替代",
    ReplaceWith("DateTimeFormatter.formatISODateTime(isoString)")
)
/**
 * Has no logic of its own and passes the string straight to DateTimeFormatter.formatISODateTime,
 * so both return the same text.
 */
fun formatISODateTime(isoString: String): String {
    return DateTimeFormatter.formatISODateTime(isoString) ?: isoString
}

/**
 * 从设备信息中提取设备名称（只取逗号前的部分）
 *
 * @param device 设备字符串
 * @return 处理后的设备名称
 */
fun getDeviceDisplayName(device: String): String {
    // Keeps only the text before the first comma, e.g. "Pixel 7,Android 14,arm64" becomes "Pixel
    // 7". A value without a comma is returned unchanged, and one that starts with a comma yields
    // an empty name.
    return if (device.contains(",")) {
        device.split(",")[0]
    } else {
        device
    }
}

// ========================= UI =========================

/**
 * 受信任设备页面
 */
@Composable
fun TrustedDevicesScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUser gives the user object and its numeric id, and that id is what drives the first
    // load.
    val (user, uid) = UserDataUtils.rememberUser(ctx)
    // One UiStateManager holds the data, loading flag and error for the list. loadDevices writes
    // to it, and the reads below pick up each change on recomposition, with null data read as an
    // empty list.
    val deviceManager = rememberUiState(emptyList<LoginDevice>())
    val devices = deviceManager.current.data ?: emptyList()
    val loading = deviceManager.current.loading
    val err = deviceManager.current.error
    
    // uid > 0 时加载数据
    androidx.compose.runtime.LaunchedEffect(uid) {
        if (uid > 0) {
            Timber.tag("TrustedDevicesScreen").d("LaunchedEffect 执行，uid=$uid")
            // The work is launched on the effect's own scope, so an effect restart on a uid
            // change cancels a request already in flight.
            loadDevices(deviceManager, ctx, this, uid)
        }
    }

    PageScaffold(
        stringResource(R.string.profile_trusted_devices),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .padding(top = pageContentTopSpacing)
        ) {
            Timber.tag("TrustedDevicesScreen").d("UI 状态: loading=$loading, error=$err, devices=${devices.size}")
            // Branch order sets priority: loading hides everything else, then a non-blank error,
            // then an empty list. Rows appear only when loading is false, there is no error and
            // the list is non-empty.
            when {
            loading -> {
                Timber.tag("TrustedDevicesScreen").d("显示: 加载中...")
                FullScreenLoading()
            }
            !err.isNullOrBlank() -> {
                Timber.tag("TrustedDevicesScreen").d("显示: 错误状态")
                // The retry passes the id taken from user?.id rather than uid. When the user is
                // null this is 0, and loadDevices then sets the no-data error again without
                // sending a request.
                EmptyState(
                    title = stringResource(R.string.common_request_failed),
                    subtitle = err ?: "",
                    actionText = stringResource(R.string.common_submit), // 使用"提交"作为重试按钮文案
                    onAction = { 
                        Timber.tag("TrustedDevicesScreen").d("点击重试")
                        loadDevices(deviceManager, ctx, scope, user?.id?.toInt() ?: 0) 
                    }
                )
            }
            devices.isEmpty() -> {
                Timber.tag("TrustedDevicesScreen").d("显示: 空状态")
                EmptyState(
                    title = stringResource(R.string.common_no_data)
                )
            }
            else -> {
                Timber.tag("TrustedDevicesScreen").d("显示: 设备列表（${devices.size} 条）")
                DevicesList(devices = devices)
            }
        }
    }
    }
}

/**
 * Fetches login records for uid and publishes the result through deviceManager. It returns at
 * once, and the request runs in a coroutine on scope. A non-positive uid sets the no-data error
 * synchronously and sends no request.
 */
private fun loadDevices(
    deviceManager: UiStateManager<List<LoginDevice>>,
    ctx: Context,
    scope: CoroutineScope,
    uid: Int
) {
    Timber.tag("TrustedDevicesScreen").d("loadDevices 调用，uid=$uid")
    if (uid <= 0) {
        deviceManager.setError(ctx.getString(R.string.common_no_data))
        Timber.tag("TrustedDevicesScreen").w("uid <= 0，返回错误")
        return
    }
    
    // setLoading(true) runs before the request, and the finally block clears it unless the
    // coroutine was cancelled. The spinner therefore ends on success, on an API error and on an
    // exception alike.
    scope.launch {
        deviceManager.setLoading(true)
        try {
            Timber.tag("TrustedDevicesScreen").d("开始调用 API")
            val response = ApiProvider.service.fetchLoginRecords(uid.toLong()).handle()
            Timber.tag("TrustedDevicesScreen").d("API 返回: code=${response.code}, data size=${response.data?.size ?: 0}")
            
            // Only code 200 with non-null data counts as success. Any other code, or null data,
            // shows the server message, or the no-data string when that message is null.
            if (response.code == 200 && response.data != null) {
                Timber.tag("TrustedDevicesScreen").d("开始转换 ${response.data!!.size} 条记录")
                // mapNotNull drops records with no actualCreateTime and records whose conversion
                // throws, so one bad record does not fail the whole list. For example, three
                // records with one null time give two rows.
                val list = response.data!!.mapNotNull { record ->
                    try {
                        val actualCreateTime = record.actualCreateTime
                        Timber.tag("TrustedDevicesScreen").d("转换: id=${record.id}, device=${record.device}, version=${record.version}, time=$actualCreateTime")
                        if (actualCreateTime == null) {
                            Timber.tag("TrustedDevicesScreen").w("跳过：时间戳为 null")
                            null
                        } else {
                            // Every entry is built with isCurrent set to false. createTime holds
                            // already-formatted display text, not the raw ISO value.
                            LoginDevice(
                                id = record.id,
                                device = getDeviceDisplayName(record.device),
                                version = record.version,
                                createTime = DateTimeFormatter.formatISODateTime(actualCreateTime) ?: actualCreateTime,
                                isCurrent = false
                            )
                        }
                    } catch (e: Exception) {
                        Timber.tag("TrustedDevicesScreen").e(e, "%s", "转换单条记录失败: $record")
                        null
                    }
                }
                Timber.tag("TrustedDevicesScreen").d("转换完成，共 ${list.size} 条有效记录")
                // An empty result, whether the server sent no records or all were dropped, is
                // shown through the error branch with the no-data message, not through the
                // empty-state branch.
                if (list.isEmpty()) {
                    deviceManager.setError(ctx.getString(R.string.common_no_data))
                    Timber.tag("TrustedDevicesScreen").w("转换后列表为空")
                } else {
                    deviceManager.setData(list)
                    Timber.tag("TrustedDevicesScreen").d("devices 已更新: ${list.size} 条")
                }
            } else {
                deviceManager.setError(response.message ?: ctx.getString(R.string.common_no_data))
                Timber.tag("TrustedDevicesScreen").e("API 错误: code=${response.code}, message=${response.message}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything else thrown inside the try block surfaces its own message, falling back to the
            // network-error string when that message is null.
            deviceManager.setError(e.message ?: ctx.getString(R.string.error_network_error))
            Timber.tag("TrustedDevicesScreen").e(e, "%s", "异常捕获")
        } finally {
            if (isActive) deviceManager.setLoading(false)
        }
    }
}

/**
 * 设备列表组件
 */
@Composable
private fun DevicesList(devices: List<LoginDevice>) {
    Timber.tag("DevicesList").d("组建列表，共 ${devices.size} 条设备")
    // The navigation-bar bottom inset is read during composition so the last row can scroll clear
    // of the system bar.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            start = pageContentHorizontalPadding,
            end = pageContentHorizontalPadding,
            bottom = AppDimens.spaceMd
        ),
        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
    ) {
        // Rows are keyed by device.id, so ids must be unique within the list, because a lazy list
        // rejects duplicate keys.
        itemsIndexed(devices, key = { _, device -> device.id }) { _, device ->
            DeviceListItem(device = device)
        }
        // A trailing spacer with a fixed key, sized as the inset plus 20dp. With a 48dp navigation
        // bar it is 68dp tall, on top of the spaceMd bottom content padding.
        item(key = "trusted_devices_bottom_spacer") {
            Spacer(modifier = Modifier.height(bottomPadding + 20.dp))
        }
    }
}

/**
 * 设备列表单个条目组件
 *
 * @param device 设备信息
 */
@Composable
private fun DeviceListItem(device: LoginDevice) {
    // The card keeps at least listRowContent height even when its text is short.
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppDimens.listRowContent)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppDimens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSm)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) together with one line and ellipsis lets a long device name fill the
                // row's width and truncate instead of wrapping.
                Text(
                    text = device.device,
                    modifier = Modifier.weight(1f),
                    color = primaryBlueDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 14dp icon and a 4dp gap placed before the formatted creation time.
                Image(
                    painter = painterResource(id = R.drawable.icon_create_time),
                    contentDescription = "created at",
                    modifier = Modifier.size(14.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = device.createTime,
                    color = textTertiary,
                    fontSize = 12.sp
                )
            }
        }
    }
}
