/*
 * Renders a debounced connect button for the BLE prompt dialog. A click sends an in-process
 * approval broadcast with the prompted device's address and name, then hides the dialog by
 * clearing the shared flag.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.DebounceButton

@Composable
internal fun BleApproveButton(
    context: Context,
    blePromptAddress: MutableState<String>,
    blePromptName: MutableState<String>,
    showBlePromptDialog: MutableState<Boolean>
) {
    DebounceButton(
        onClick = remember(context) {
            {
                // 通知蓝牙服务：用户同意连接该设备，并关闭提示弹窗
                val intent = Intent("BLE_CONNECT_APPROVE")
                intent.putExtra("device_address", blePromptAddress.value)
                intent.putExtra("device_name", blePromptName.value)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                showBlePromptDialog.value = false
            }
        },
        content = { Text(stringResource(R.string.ble_connect)) }
    )
}
