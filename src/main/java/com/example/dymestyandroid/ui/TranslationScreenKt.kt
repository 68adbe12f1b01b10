/*
 * Builds the connect step for a translation stream as a suspend function that takes an abort flag.
 * Each run builds the socket URL with a token and passes the abort flag and client holder to
 * openAuthenticatedTranslationSocket. When the socket opens, shared UI state is updated in one
 * main-thread post.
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
 * The token is read each time the returned function runs, not when it is built, so every reconnect
 * attempt uses whatever token is stored at that moment.
 */
internal fun startStreamingClient(
    fallbackToken: String,
    httpClient: OkHttpClient,
    holder: AtomicReference<ResumableTranslationClient?>,
    wsBase: String,
    uidStr: String,
    activeWsRef: AtomicReference<WebSocket?>,
    audioQueueManager: AudioQueueManager,
    networkMonitor: TranslationNetworkMonitor,
    connectGen: Int,
    ws: MutableState<WebSocket?>,
    isConnecting: MutableState<Boolean>,
    isStreaming: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    audioManager: AudioManager,
    context: Context,
    mainHandler: Handler
): suspend (AtomicBoolean) -> WebSocket = { abort ->
    // Prefer the current stored token, fall back to the one captured at start
    val token = TokenManager.getToken() ?: fallbackToken
    val url = buildStreamingUrl(wsBase, uidStr, token)
    openAuthenticatedTranslationSocket(
        url, httpClient, abort, holder
    ) { webSocket ->
        // Socket opened: update UI state on the main thread
        runOnMain(mainHandler) {
            // ws and activeWsRef both get the new socket before the connection flags are set.
            ws.value = webSocket
            activeWsRef.set(webSocket)
            isConnecting.value = false
            isStreaming.value = true
            isConnected.value = true
            audioQueueManager.setAbortOnBluetoothLost(true)
            ensureTranslationVoiceCallVolume(audioManager)
            notifyGlassesTranslateMode(context, true)
            // connectGen is fixed when this function is built, so every attempt it makes reports
            // the same generation.
            networkMonitor.notifyConnectionOpened(connectGen.toLong())
        }
    }
}
