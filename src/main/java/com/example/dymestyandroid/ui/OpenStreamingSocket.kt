/*
 * Opens the authenticated translation WebSocket and, once it opens, publishes it to the app's
 * connection state. openStreamingSocket builds the URL from the base, user id and token, then
 * hands an open callback to openAuthenticatedTranslationSocket. That callback is posted through
 * mainHandler to onStreamingSocketOpened, which stores the socket, sets the connection flags,
 * adjusts audio and glasses mode, and reports the open to the network monitor.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.openAuthenticatedTranslationSocket
import com.example.dymestyandroid.utils.AudioQueueManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Returns whatever socket openAuthenticatedTranslationSocket gives back; abortFlag and holder are
 * passed straight through to it.
 */
internal suspend fun openStreamingSocket(
    abortFlag: AtomicBoolean,
    token: String,
    httpClient: OkHttpClient,
    holder: AtomicReference<ResumableTranslationClient?>,
    wsBase: String,
    uidStr: String,
    activeWsRef: AtomicReference<WebSocket?>,
    audioQueueManager: AudioQueueManager,
    networkMonitor: TranslationNetworkMonitor,
    connectGen: Int,
    wsState: MutableState<WebSocket?>,
    isConnecting: MutableState<Boolean>,
    isStreaming: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    audioManager: AudioManager,
    context: Context,
    mainHandler: Handler
): WebSocket {
    // Prefer the current stored token, falling back to the one captured at start.
    val jwt = TokenManager.getToken() ?: token
    val url = buildStreamingUrl(wsBase, uidStr, jwt)
    return openAuthenticatedTranslationSocket(url, httpClient, abortFlag, holder, { opened ->
        runOnMain(mainHandler) {
            // connectGen is the value captured when this connect began, not a value read at open
            // time.
            onStreamingSocketOpened(
                socket = opened,
                activeWsRef = activeWsRef,
                audioQueueManager = audioQueueManager,
                networkMonitor = networkMonitor,
                connectGen = connectGen,
                wsState = wsState,
                isConnecting = isConnecting,
                isStreaming = isStreaming,
                isConnected = isConnected,
                audioManager = audioManager,
                context = context
            )
        }
    })
}

// Runs on the main thread once the socket has opened.
private fun onStreamingSocketOpened(
    socket: WebSocket,
    activeWsRef: AtomicReference<WebSocket?>,
    audioQueueManager: AudioQueueManager,
    networkMonitor: TranslationNetworkMonitor,
    connectGen: Int,
    wsState: MutableState<WebSocket?>,
    isConnecting: MutableState<Boolean>,
    isStreaming: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    audioManager: AudioManager,
    context: Context
) {
    // The socket goes into both the Compose state, for the UI, and the atomic reference, for code
    // outside Compose.
    wsState.value = socket
    activeWsRef.set(socket)
    // The flags change in one main-thread pass, so the UI never sees "connecting" and "connected"
    // both true.
    isConnecting.value = false
    isStreaming.value = true
    isConnected.value = true
    audioQueueManager.setAbortOnBluetoothLost(true)
    ensureTranslationVoiceCallVolume(audioManager)
    notifyGlassesTranslateMode(context, true)
    // The generation is widened to Long for the monitor's call.
    networkMonitor.notifyConnectionOpened(connectGen.toLong())
}
