/*
 * Exercises the Sockrates websocket client directly against loopback meeting servers, with no
 * meeting client involved. Servers started by a test go into a list so tearDown stops every one,
 * and every test turns off client-initiated pings, so only server pings or their absence drive
 * liveness. States records each connection state the client reports, and awaitState polls it every
 * 10 ms for up to 10 s. The tests cover matching a response to its request ID, ping timeouts with
 * reconnection, retrying a refused first connect, and giving up after the maximum number of
 * reconnect attempts.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.internal.sockrates.backoff.ExponentialBackoff
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.utils.Result
import com.selbelia.spring.stubs.meeting.MeetingStandInServer
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The websocket client against the loopback meeting server. */
@OptIn(ExperimentalCoroutinesApi::class)
class SockratesTest {
    private val mainThread = newSingleThreadContext("test-main")
    private val servers = mutableListOf<MeetingStandInServer>()

    /**
     * Records each state the client reports; copy-on-write lets the test read the list while the
     * client may append from another thread.
     */
    private class States : SockratesWSListener {
        val states = CopyOnWriteArrayList<WebSocketConnectionState>()
        override fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {
            states.add(newState)
        }
    }

    @Before
    fun setUp() = Dispatchers.setMain(mainThread)

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        Dispatchers.resetMain()
        mainThread.close()
    }

    /**
     * Starts a server with the given ping interval, records it for tearDown, and returns the URL
     * for its port.
     */
    private fun url(pingInterval: kotlin.time.Duration): String =
        url(MeetingStandInServer.start(pingInterval = pingInterval).also { servers.add(it) }.port)

    private fun url(port: Int): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val token = encoder.encodeToString("{}".toByteArray()) + "." +
            encoder.encodeToString("""{"meetingId":"m","participantId":"u"}""".toByteArray()) + "."
        // The URL carries a fixed peer ID and a token whose empty-object header and claims for
        // meeting m and participant u are base64url-encoded, with an empty third part.
        return "ws://127.0.0.1:$port/ws?peerId=p1&authToken=$token"
    }

    private suspend fun awaitState(listener: States, match: (WebSocketConnectionState) -> Boolean) =
        withTimeout(10_000) { while (listener.states.none(match)) delay(10) }

    @Test
    fun requestGetsTheResponseCarryingItsId() = runBlocking {
        val sockrates = Sockrates(url(1.hours), SockratesConfiguration(clientInitiatedPings = false))
        // Before connect there is no open socket, so send returns a Failure.
        assertTrue(sockrates.send(RoomSocketEvent.JOIN_ROOM.id) is Result.Failure)
        assertTrue(sockrates.connect(States()) is Result.Success)
        // The response must carry the ID given with the request, here "request-7".
        val response = sockrates.requestResponse(RoomSocketEvent.GET_ROOM_PEERS_INFO.id, "request-7")
        assertEquals("request-7", (response as Result.Success).value.id)
        sockrates.disconnect()
    }

    @Test
    fun serverPingsKeepItOpenAndSilenceTimesOutThenReconnects() = runBlocking {
        val pinged = States()
        // The server pings every 100 ms against a 1 s timeout, so across 2.5 s the client must
        // never report Disconnected.
        val kept = Sockrates(url(100.milliseconds), SockratesConfiguration(pingTimeout = 1_000.milliseconds, clientInitiatedPings = false))
        kept.connect(pinged)
        delay(2_500)
        assertTrue(pinged.states.none { it is WebSocketConnectionState.Disconnected })
        kept.disconnect()

        val silent = States()
        val config = SockratesConfiguration(pingTimeout = 300.milliseconds, clientInitiatedPings = false)
        // With an hour between server pings and a 300 ms timeout, the client must drop the link
        // with code 3002, "Ping timeout", then reconnect; a 20 ms backoff without jitter keeps the
        // retry quick.
        val timedOut = Sockrates(url(1.hours), config, ExponentialBackoff(jitter = false, baseMillis = 20))
        timedOut.connect(silent)
        awaitState(silent) { it is WebSocketConnectionState.Reconnected }
        assertTrue(WebSocketConnectionState.Disconnected(3002, "Ping timeout") in silent.states)
        timedOut.disconnect()
    }

    @Test
    fun aConnectRetriedUntilTheServerIsUpLeavesEveryAttemptForLater() = runBlocking {
        // Learns a free port by binding to port 0 and closing, so the same port can be bound again
        // below and later by the meeting server.
        val port = ServerSocket(0).use { it.localPort }
        // Until the meeting server is up, the port turns every handshake away with 503.
        val busy = ServerSocket(port)
        val turnedAway = AtomicInteger()
        // Reads each request's headers up to the blank line and answers 503; runCatching ends the
        // loop when busy.close() makes accept throw.
        thread {
            runCatching {
                while (true) busy.accept().use { call ->
                    val request = call.getInputStream().bufferedReader()
                    while (!request.readLine().isNullOrEmpty()) Unit
                    call.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    turnedAway.incrementAndGet()
                }
            }
        }
        val backoff = ExponentialBackoff(jitter = false, baseMillis = 200)
        val sockrates = Sockrates(url(port), SockratesConfiguration(retryConnectionOnFailure = true, clientInitiatedPings = false), backoff)
        val connecting = async { sockrates.connect(States()) }
        // At least two refusals show that the client retried before any meeting server existed.
        withTimeout(10_000) { while (turnedAway.get() < 2) delay(10) }
        busy.close()
        servers.add(MeetingStandInServer.start(port = port, pingInterval = 1.hours))
        assertTrue(withTimeout(10_000) { connecting.await() } is Result.Success)
        // After the connect succeeds, the backoff's attempt count is back at 0.
        assertEquals(0, backoff.attemptsTillNow)
        sockrates.disconnect()
    }

    @Test
    fun reconnectGivesUpAfterTheMaximumAttempts() = runBlocking {
        val listener = States()
        val backoff = ExponentialBackoff(jitter = false, baseMillis = 20)
        val sockrates = Sockrates(url(1.hours), SockratesConfiguration(maxReconnectionAttempts = 3, clientInitiatedPings = false), backoff)
        sockrates.connect(listener)
        // removeAt also takes the server out of the list, so tearDown does not stop it a second
        // time.
        servers.removeAt(0).stop()
        awaitState(listener) { it is WebSocketConnectionState.ReconnectFailed }
        // With maxReconnectionAttempts = 3, three failed attempts are reported and counted by the
        // backoff before ReconnectFailed.
        assertEquals(3, listener.states.count { it is WebSocketConnectionState.ReconnectAttemptFailed })
        assertEquals(3, backoff.attemptsTillNow)
    }
}
