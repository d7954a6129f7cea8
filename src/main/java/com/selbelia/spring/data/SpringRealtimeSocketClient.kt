/*
 * The live room socket: one connection at a time to the room signal URL from the join, carrying
 * the room signal token as a bearer token. Each text frame is one ApiLiveEvent. Callbacks run on
 * the main thread, and only for the current connection; a close the app did not ask for counts as
 * a failure.
 */
package com.selbelia.spring.data

import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SpringRealtimeSocketClient(
    private val apiBaseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var socket: WebSocket? = null

    /**
     * Without a signal URL the socket path is taken under the API base URL; onFailure receives the
     * error and the HTTP status of a refused upgrade, if any.
     */
    fun connect(
        roomId: String,
        signalUrl: String?,
        signalToken: String?,
        onEvent: (ApiLiveEvent) -> Unit,
        onFailure: (Throwable, Int?) -> Unit,
        onOpen: () -> Unit,
    ) {
        close()
        val url = signalUrl ?: apiBaseUrl.toHttpUrl().newBuilder()
            .addPathSegments("v1/live/rooms").addPathSegment(roomId).addPathSegment("socket").build().toString()
        val request = Request.Builder().url(url)
            .apply { if (!signalToken.isNullOrBlank()) header("Authorization", "Bearer $signalToken") }
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                deliver(webSocket) { onOpen() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val event = runCatching { json.decodeFromString<ApiLiveEvent>(text) }.getOrNull() ?: return
                deliver(webSocket) { onEvent(event) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                deliver(webSocket) {
                    socket = null
                    onFailure(IOException("Live socket closed by the server: $code $reason"), null)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                deliver(webSocket) {
                    socket = null
                    onFailure(t, response?.code)
                }
            }
        })
    }

    fun close() {
        socket?.close(1000, null)
        socket = null
    }

    private fun deliver(webSocket: WebSocket, action: () -> Unit) {
        mainHandler.post { if (socket === webSocket) action() }
    }
}
