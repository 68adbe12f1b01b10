/*
 * Opens the translation WebSocket and suspends until OkHttp reports it open or failed, or until
 * the shared abort flag stops it. The same listener completes the connect and then routes later
 * text, binary and close events to whichever client clientRef holds at that moment, so the client
 * can be set after connecting. A failure before open is thrown to the caller, and a failure after
 * open is reported as a disconnect. Cancelling the waiting coroutine sets abort and cancels the
 * socket.
 */
package com.example.dymestyandroid.network.audio.session

import com.example.dymestyandroid.logging.SensitiveLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

private const val TAG = "ResumableWsConnect"

private const val DIAG_TAG = "TranslationAudio"

/** Open the translation socket with an Origin header. */
internal suspend fun openAuthenticatedTranslationSocket(
    wsUrl: String,
    httpClient: OkHttpClient = OkHttpClient(),
    abort: AtomicBoolean,
    clientRef: AtomicReference<ResumableTranslationClient?>,
    /** Runs on the okhttp thread before [WebSocket] is returned. */
    onOpenExtra: ((WebSocket) -> Unit)? = null,
): WebSocket =
    suspendCancellableCoroutine { cont ->
        if (abort.get()) {
            // This check runs before any request is built, so an aborted attempt starts no network
            // work.
            cont.resumeWithException(IllegalStateException("aborted"))
            return@suspendCancellableCoroutine
        }
        val request = Request.Builder()
            .url(wsUrl)
            .header("Origin", "https://api.v2.example")
            .build()
        // The URL is redacted before logging.
        Timber.tag(TAG).d("connecting ${SensitiveLog.redactHttpUrlForLog(wsUrl)}")
        val ws = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Abort can be set while the handshake is in flight. In that case the opened
                    // socket is closed instead of being returned.
                    if (abort.get()) {
                        runCatching { webSocket.close(1000, "aborted") }
                        if (cont.isActive) cont.resumeWithException(IllegalStateException("aborted"))
                        return
                    }
                    onOpenExtra?.invoke(webSocket)
                    // The isActive check prevents a second resume, for example after cancellation
                    // has already ended the wait.
                    if (cont.isActive) cont.resume(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages that arrive while clientRef is null are dropped.
                    clientRef.get()?.onTextMessage(text, webSocket)
                }

                override fun onMessage(
                    webSocket: WebSocket,
                    bytes: ByteString,
                ) {
                    clientRef.get()?.onBinaryMessage(bytes)
                }

                override fun onClosed(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String,
                ) {
                    val detail = "closed code=$code reason=$reason"
                    Timber.tag(DIAG_TAG).w("ws $detail")
                    clientRef.get()?.onWebSocketDisconnected(detail, webSocket)
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?,
                ) {
                    val detail = "failure ${t.javaClass.simpleName}: ${t.message} http=${response?.code}"
                    Timber.tag(DIAG_TAG).e(t, "ws %s", detail)
                    // During connect, a failure fails the call itself and is not also reported as
                    // a disconnect.
                    if (cont.isActive) {
                        cont.resumeWithException(t)
                        return
                    }
                    clientRef.get()?.onWebSocketDisconnected(detail, webSocket)
                }
            },
        )
        cont.invokeOnCancellation {
            // Setting abort also makes a late onOpen close the socket.
            abort.set(true)
            runCatching { ws.cancel() }
        }
    }
