/*
 * Draws one leading icon for a device info entry from a drawable resource ID at a size chosen by
 * the caller, and the instance is invoked like a composable function.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

// 设备信息条目左侧的图标
internal class DeviceInfoItemLeadingIcon(
    val leadingIconRes: Int?,
    val leadingIconSize: Dp  // 从外部传入尺寸参数
) {
    @Composable
    operator fun invoke() {
        // leadingIconRes must be non-null here, because the !! throws a NullPointerException
        // during composition otherwise.
        Image(
            painter = painterResource(id = leadingIconRes!!),
            contentDescription = null,
            modifier = Modifier.size(leadingIconSize) // Use size from constructor
        )
    }
}
