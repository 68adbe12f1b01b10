/*
 * Opens an authenticated translation socket for the streamer and builds its URL from uid, caps and
 * a token. The open callback stores the socket, sets connected, clears connecting, resets both
 * stream-ready flags, reports connectGen and posts an up state on the main dispatcher.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.openAuthenticatedTranslationSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class SocketOpener(
    private val fallbackToken: String,
    private val streamer: MicStreamer,
    private val holder: AtomicReference<ResumableTranslationClient?>,
    private val uid: String,
    private val caps: String,
    private val connectGen: Long
) {
    suspend operator fun invoke(ab: AtomicBoolean): WebSocket {
        // A token from TokenManager takes priority, and the constructor's token is used only when
        // that returns null.
        val token = TokenManager.getToken() ?: fallbackToken
        val url = streamer.connectBuildUrl(uid, caps, token)
        return openAuthenticatedTranslationSocket(
            url,
            streamer.client,
            ab,
            holder,
            { webSocket ->
                streamer.socket = webSocket
                streamer.connected = true
                streamer.connecting = false
                // Stream readiness is reset until the server reports it again.
                streamer.stream1Ready = false
                streamer.stream2Ready = false
                // Passes this attempt's generation number, and nothing is called when
                // onConnectionOpened is null.
                streamer.onConnectionOpened?.invoke(connectGen)
                streamer.scope.launch(Dispatchers.Main) { streamer.onWsStateMain(true) }
            }
        )
    }
}
