/*
 * Loads a user's login records, turns each one into a LoginDevice and publishes the result through
 * a single StateFlow of TrustedDevicesUiState. loadDevices sets loading before it launches a
 * coroutine on viewModelScope. Every exit path of that coroutine clears loading and then either
 * fills devices or sets error. Each update copies the current state, so fields that a step does
 * not set keep their earlier values.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.ui.LoginDevice
import com.example.dymestyandroid.ui.getDeviceDisplayName
import com.example.dymestyandroid.utils.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Within this class, context is used only to resolve string resources.
 */
class TrustedDevicesViewModel(private val context: Context) : ViewModel() {

    private val _uiState = MutableStateFlow(TrustedDevicesUiState())
    val uiState: StateFlow<TrustedDevicesUiState> = _uiState.asStateFlow()

    private val service = ApiProvider.getService()

    fun loadDevices(uid: Int) {
        // Non-positive ids never reach the API: the no-data message is shown, and loading and
        // devices are left as they are.
        if (uid <= 0) {
            _uiState.value = _uiState.value.copy(error = context.getString(R.string.common_no_data))
            return
        }
        // Error is cleared here because the success path that sets devices does not touch error.
        _uiState.value = _uiState.value.copy(loading = true, error = null)

        viewModelScope.launch {
            try {
                Timber.tag("TrustedDevicesViewModel").d("开始调用 API: uid=$uid")
                
                val response = service.fetchLoginRecords(uid.toLong()).handle()
                
                // A 200 code with null data falls through to the else branch and shows the
                // response message.
                if (response.code == 200 && response.data != null) {
                    val records = response.data
                    Timber.tag("TrustedDevicesViewModel").d("✅ 获取到 ${records.size} 条记录")
                    
                    // The model is read once and matched case-insensitively as a substring of each
                    // record's device string, so model "ab12" marks "Vendor AB12 Plus" as current.
                    // Several records can match.
                    val currentDeviceModel = Build.MODEL
                    
                    // mapNotNull drops records that lack a timestamp and records whose conversion
                    // throws, so one bad record does not fail the whole list.
                    val devices = records.mapNotNull { record ->
                        try {
                            // 检查时间戳是否有效
                            val timestamp = record.actualCreateTime ?: run {
                                Timber.tag("TrustedDevicesViewModel").w("跳过：时间戳为 null")
                                return@mapNotNull null
                            }
                            
                            /**
                             * createTime falls back to the raw timestamp when formatISODateTime
                             * returns null.
                             */
                            LoginDevice(
                                id = record.id,
                                device = getDeviceDisplayName(record.device),
                                version = record.version,
                                createTime = DateTimeFormatter.formatISODateTime(timestamp) ?: timestamp,
                                isCurrent = record.device.contains(currentDeviceModel, ignoreCase = true)
                            )
                        } catch (e: Exception) {
                            Timber.tag("TrustedDevicesViewModel").e(e, "%s", "转换单条记录失败")
                            null
                        }
                    }
                    
                    // An empty result, including one where every record was dropped, becomes the
                    // no-data error. Devices keeps its previous list.
                    if (devices.isEmpty()) {
                        _uiState.value = _uiState.value.copy(
                            loading = false,
                            error = context.getString(R.string.common_no_data)
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            loading = false,
                            devices = devices
                        )
                    }
                } else {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = response.message ?: "加载失败"
                    )
                }
            } catch (e: Exception) {
                // Any exception thrown inside the try ends up here and shows its message, or a
                // fallback text when the message is null.
                Timber.tag("TrustedDevicesViewModel").e(e, "%s", "❌ loadDevices failed")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: "加载失败"
                )
            }
        }
    }

    fun removeDevice(uid: Int, deviceId: Long) {
        _uiState.value = _uiState.value.copy(
            error = "删除功能暂未实现"
        )
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
