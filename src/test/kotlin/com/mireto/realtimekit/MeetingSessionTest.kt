/*
 * Runs a meeting client under Robolectric against a loopback meeting server that each test starts
 * afresh. setUp moves Dispatchers.Main onto a private thread, starts the server, points the
 * base-domain property at it and grants audio permissions; tearDown clears the property, stops the
 * server and restores Main, so no server, property or thread carries into the next test.
 * Callback-style client calls become suspend calls through await, which yields null on success and
 * the MeetingError on failure, so assertNull reads as "the call succeeded". Events records what
 * the client reports so each test can check it afterwards.
 */
package com.mireto.realtimekit

import android.Manifest
import android.app.Activity
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.selbelia.spring.data.LiveRealtimeKitAudioSession
import com.selbelia.spring.data.LiveRealtimeKitConnectionState
import com.selbelia.spring.data.LiveRealtimeKitCredentials
import com.selbelia.spring.stubs.meeting.MeetingStandInServer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's meeting path against the loopback meeting server: join, mute, leave, and the meeting's end. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MeetingSessionTest {
    private lateinit var server: MeetingStandInServer
    /**
     * A dedicated thread serves as Dispatchers.Main; tearDown closes it only after resetMain, so
     * Main never points at a closed context.
     */
    private val mainThread = newSingleThreadContext("test-main")

    /**
     * Records listener callbacks; the copy-on-write lists and the volatile flag let updates made
     * on another thread be seen by the test's polling loops.
     */
    private class Events : RtkMeetingRoomEventListener {
        val media = CopyOnWriteArrayList<MediaConnectionUpdate>()
        val sockets = CopyOnWriteArrayList<SocketState>()
        @Volatile var ended = false
        override fun onMediaConnectionUpdate(update: MediaConnectionUpdate) { media.add(update) }
        override fun onSocketConnectionUpdate(newState: SocketConnectionState) { sockets.add(newState.socketState) }
        override fun onMeetingEnded() { ended = true }
    }

    @Before
    fun setUp() {
        Dispatchers.setMain(mainThread)
        server = MeetingStandInServer.start()
        // Set before any test builds a client, and cleared in tearDown so a later test never
        // inherits a stopped server's URL.
        System.setProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY, server.baseUrl)
        // Robolectric's shadow application records these as already granted, so the client finds
        // them held with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun tearDown() {
        System.clearProperty(RtkMeetingInfo.BASE_DOMAIN_PROPERTY)
        server.stop()
        Dispatchers.resetMain()
        mainThread.close()
    }

    /**
     * Builds a token in the three-part, unpadded base64url shape of a JWT: a header naming alg
     * none, claims carrying the given meeting and participant IDs, and an empty third part, hence
     * the trailing dot; token("m1", "host-1") yields claims with meetingId m1 and participantId
     * host-1.
     */
    private fun token(meetingId: String, participantId: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"orgId":"org","meetingId":"$meetingId","participantId":"$participantId","presetName":"host","name":"Host"}"""
        return encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(claims.toByteArray()) + "."
    }

    /**
     * The 15 s timeout turns a callback that never fires into a failed test instead of a hung
     * runBlocking; the success callback resumes with null, the failure callback with the error.
     */
    private suspend fun await(operation: (() -> Unit, (MeetingError) -> Unit) -> Unit) = withTimeout(15_000) {
        suspendCancellableCoroutine<MeetingError?> { cont ->
            operation({ cont.resume(null) }, { cont.resume(it) })
        }
    }

    private suspend fun joinedClient(meetingId: String, events: Events): RealtimeKitClient {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = RealtimeKitMeetingBuilder.build(activity)
        // Added before init and join so the socket and media updates those calls cause are
        // recorded.
        client.addMeetingRoomEventListener(events)
        assertNull(await { ok, fail -> client.init(RtkMeetingInfo(token(meetingId, "host-1"), true, false), ok, fail) })
        assertNull(await { ok, fail -> client.joinRoom(ok, fail) })
        return client
    }

    @Test
    fun joinForAudioConnectsTheSocketAndTheMedia() = runBlocking {
        val events = Events()
        val client = joinedClient("m1", events)
        assertTrue(client.localUser.audioEnabled)
        assertTrue(client.localUser.id in server.joinedPeerIds("m1"))
        assertTrue(SocketState.CONNECTED in events.sockets)
        // Membership, not the last element: the producing transport must have reported CONNECTED
        // at some point during the join.
        assertTrue(MediaConnectionUpdate(TransportType.PRODUCING, TransportState.CONNECTED) in events.media)
    }

    @Test
    fun anInitThatFailedCanBeRetried() = runBlocking {
        val client = RealtimeKitMeetingBuilder.build(Robolectric.buildActivity(Activity::class.java).setup().get())
        // "not-a-token" lacks the three dot-separated parts and is rejected with InvalidAuthToken;
        // the second init on the same client must then succeed, so a failed init has to leave the
        // client reusable.
        assertTrue(await { ok, fail -> client.init(RtkMeetingInfo("not-a-token", true, false), ok, fail) } is MeetingError.InvalidAuthToken)
        assertNull(await { ok, fail -> client.init(RtkMeetingInfo(token("m5", "host-5"), true, false), ok, fail) })
    }

    @Test
    fun appSessionConnectsMutesUnmutesAndStops() = runBlocking {
        val states = CopyOnWriteArrayList<LiveRealtimeKitConnectionState>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val session = LiveRealtimeKitAudioSession(
            activity,
            LiveRealtimeKitCredentials.forHost("m2", token("m2", "host-2")),
            publishesAudio = true,
            onConnectionState = { states.add(it) },
        )
        withTimeout(15_000) { session.start() }
        assertTrue(LiveRealtimeKitConnectionState.CONNECTED in states)
        session.setMicrophoneMuted(true)
        session.setMicrophoneMuted(false)
        session.stop()
        // The server may still list the peer right after stop returns, so the room is polled every
        // 20 ms for up to 5 s until it empties.
        withTimeout(5_000) { while (server.joinedPeerIds("m2").isNotEmpty()) delay(20) }
    }

    @Test
    fun leaveThenReleaseBothSucceedAndFreeTheRoom() = runBlocking {
        val events = Events()
        val client = joinedClient("m3", events)
        assertNull(await { ok, fail -> client.leaveRoom(ok, fail) })
        assertNull(await { ok, fail -> client.release(ok, fail) })
        withTimeout(5_000) { while (server.joinedPeerIds("m3").isNotEmpty()) delay(20) }
        // The last media update must be DISCONNECTED; last() throws if no media update was ever
        // recorded, which also fails the test.
        assertEquals(TransportState.DISCONNECTED, events.media.last().state)
    }

    @Test
    fun meetingEndReachesTheApp() = runBlocking {
        val events = Events()
        joinedClient("m4", events)
        // Ends m4 from the server side; the client must pass that on through onMeetingEnded, which
        // flips ended, within 5 s.
        server.endMeeting("m4")
        withTimeout(5_000) { while (!events.ended) delay(20) }
    }
}
