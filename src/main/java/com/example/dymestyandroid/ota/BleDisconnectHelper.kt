/*
 * Asks a BLE-owning component to disconnect by broadcasting a request within the app's own
 * package, then suspends until a completion broadcast arrives or the timeout passes. A one-shot
 * receiver is registered before the request goes out and is unregistered on completion, timeout or
 * cancellation. The timeout path falls back to tearing down the connection objects directly. The
 * reconnect helper starts the monitor and triggers a scan.
 */
package com.example.dymestyandroid.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.rennorio.blebridge.ble.BleConnectionManager
import com.rennorio.blebridge.ble.BleMonitor
import com.example.dymestyandroid.bluetooth.BleManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * 通过广播请求断开 BLE 连接的助手（跨进程通信）
 */
object BleDisconnectHelper {
    
    private const val TAG = "BleDisconnectHelper"
    
    /**
     * 广播 Intent Action：请求断开 BLE
     */
    const val ACTION_REQUEST_DISCONNECT = "com.rennorio.ble.ACTION_REQUEST_DISCONNECT"
    
    /**
     * 广播 Intent Action：断开完成通知
     */
    const val ACTION_DISCONNECT_COMPLETE = "com.rennorio.ble.ACTION_DISCONNECT_COMPLETE"
    
    /**
     * 广播 Intent Action：请求重连 BLE
     */
    const val ACTION_REQUEST_RECONNECT = "com.rennorio.ble.ACTION_REQUEST_RECONNECT"
    
    /**
     * 广播 Intent Action：重连完成通知
     */
    const val ACTION_RECONNECT_COMPLETE = "com.rennorio.ble.ACTION_RECONNECT_COMPLETE"
    
    /**
     * 发送 BLE 断开请求广播，并等待断开完成通知。
     * 超时后注销接收器并强制断开，同样返回 true。
     *
     * @param context 应用上下文
     * @param timeout 超时时间（毫秒），默认 3000
     */
    suspend fun requestDisconnect(context: Context, timeout: Long = 3000): Boolean {
        Timber.tag(TAG).d("📤 请求服务断开 BLE 连接...")
        
        // Either the receiver or the timer resumes the wait, and each first checks isActive;
        // cancellation ends the wait without a value.
        return suspendCancellableCoroutine<Boolean> { continuation ->
            // 监听断开完成通知
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == ACTION_DISCONNECT_COMPLETE) {
                        Timber.tag(TAG).d("✅ 收到断开完成通知")
                        
                        // 移除接收器
                        context?.let {
                            try {
                                // Unregistering inside onReceive makes the receiver one-shot, so
                                // later completion broadcasts are ignored.
                                it.unregisterReceiver(this)
                            } catch (e: Exception) {
                                // 接收器可能已经被移除
                            }
                        }
                        
                        // The timer may already have resumed the continuation, and resuming it a
                        // second time would throw.
                        if (continuation.isActive) {
                            continuation.resume(true)
                        }
                    }
                }
            }
            
            // 协程取消时清理接收器
            continuation.invokeOnCancellation {
                try {
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    // 接收器可能已经被移除
                }
            }
            
            // Registering before sending means a fast completion cannot be missed.
            val filter = IntentFilter(ACTION_DISCONNECT_COMPLETE)
            // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other
            // apps from delivering the completion action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            
            // 发送断开请求广播
            val intent = Intent(ACTION_REQUEST_DISCONNECT).apply {
                // Restricting the intent to this package limits delivery to the app's own
                // receivers.
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
            Timber.tag(TAG).d("📡 已发送系统广播（跨进程）")
            
            // 超时处理
            CoroutineScope(Dispatchers.Main).launch {
                // The timer's scope is separate from the wait and is not cancelled when the wait
                // ends, so it re-checks isActive after the delay.
                delay(timeout)
                if (continuation.isActive) {
                    Timber.tag(TAG).w("⏱️ 断开请求超时，使用强制断开")
                    
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (e: Exception) {
                        // 接收器可能已经被移除
                    }
                    
                    forceDisconnect(context)
                    
                    // A timeout still reports true, so callers cannot tell it apart from a
                    // confirmed disconnect.
                    continuation.resume(true)
                }
            }
        }
    }
    
    /**
     * 直接断开所有 BLE 连接并停止 BleMonitor
     */
    internal fun forceDisconnect(context: Context) {
        Timber.tag(TAG).d("🔨 强制断开 BLE（直接调用）")
        
        // 1. 断开 BleManager 连接
        try {
            // Each step has its own try block, so a failure here is logged and the remaining
            // disconnects still run.
            val bleManager = BleManager.getInstance(context)
            bleManager.disconnect()
            bleManager.cleanup()
            Timber.tag(TAG).d("✅ BleManager 已断开")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ BleManager 断开失败")
        }
        
        // 2. 断开 BleConnectionManager 连接
        try {
            BleConnectionManager.disconnect()
            Timber.tag(TAG).d("✅ BleConnectionManager 已断开")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ BleConnectionManager 断开失败")
        }
        
        // 3. 停止 BleMonitor
        try {
            BleMonitor.stop()
            Timber.tag(TAG).d("✅ BleMonitor 已停止")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ BleMonitor 停止失败")
        }
    }
    
    /**
     * 直接启动 BleMonitor 并触发 BLE 扫描
     */
    private fun forceReconnect(context: Context) {
        Timber.tag(TAG).d("🔨 强制重连 BLE（直接调用）")
        
        // 启动 BleMonitor
        try {
            // Failures are logged per step, so a monitor start error still lets the scan be
            // triggered.
            BleMonitor.start(context)
            Timber.tag(TAG).d("✅ BleMonitor 已启动")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ BleMonitor 启动失败")
        }
        
        // 触发扫描
        try {
            BleManager.getInstance(context).startScan()
            Timber.tag(TAG).d("✅ 已触发 BLE 扫描")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ 触发扫描失败")
        }
    }
}
