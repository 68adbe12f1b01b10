/*
 * Starts and stops a recording service in another app by sending explicit intents that name its
 * component directly. Start passes an optional session id and uses a foreground start, while stop
 * uses a plain service start.
 */
package com.example.dymestyandroid.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * ブリッジアプリ (com.rennorio.blebridge) のフォアグラウンド録音サービスを起動する。
 *
 * @param sessionId ブリッジアプリへ "sid" として渡すセッションID。空文字の場合は渡さない。
 */
fun startBridgeRecording(context: Context, sessionId: String = "") {
    val intent = Intent().apply {
        component = ComponentName(
            "com.rennorio.blebridge",
            "com.rennorio.blebridge.rec.RecordingService"
        )
        action = "com.rennorio.blebridge.action.START_REC"
        // An empty id adds no extra, so the service sees no "sid" key at all.
        if (sessionId.isNotEmpty()) {
            putExtra("sid", sessionId)
        }
    }
    // The started service must call startForeground promptly, or the system stops it.
    context.startForegroundService(intent)
}

/** ブリッジアプリ (com.rennorio.blebridge) の録音サービスを停止する */
fun stopBridgeRecording(context: Context) {
    val intent = Intent().apply {
        component = ComponentName(
            "com.rennorio.blebridge",
            "com.rennorio.blebridge.rec.RecordingService"
        )
        action = "com.rennorio.blebridge.action.STOP_REC"
    }
    context.startService(intent)
}
