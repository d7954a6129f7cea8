/*
 * Drives several meeting clients through a shared MeetingRig and checks what each client sees of
 * the others: roster join and leave callbacks, per-participant audio updates, a host muting and
 * kicking a peer, broadcast messages with a send limit, server-driven pins, and a server-driven
 * move to another meeting. Each test joins its clients to its own meeting id. Remote effects are
 * awaited with eventually rather than fixed sleeps. rig.close() runs after every test.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.MeetingRig
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.answer
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetingsEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.eventually
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.self.errors.AudioError
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The roster, per-participant listeners, host moderation, broadcasts and meeting switches between meeting clients. */
@RunWith(RobolectricTestRunner::class)
class ParticipantsTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with its own rig.
     */
    private val rig = MeetingRig()

    /**
     * Runs after each test whether it passes or fails, so the rig is closed even when a test stops
     * early.
     */
    @After
    fun tearDown() = rig.close()

    /**
     * Records roster callbacks in the order they arrive. The lists are copy-on-write, so the test
     * thread can read them while callbacks append from another thread.
     */
    private class Roster : RtkParticipantsEventListener {
        val joined = CopyOnWriteArrayList<String>()
        val left = CopyOnWriteArrayList<String>()
        // Each broadcast is stored as its type paired with its payload, so a test can check both.
        val broadcasts = CopyOnWriteArrayList<Pair<String, JsonObject>>()
        override fun onParticipantJoin(participant: RtkRemoteParticipant) { joined.add(participant.id) }
        override fun onParticipantLeave(participant: RtkRemoteParticipant) { left.add(participant.id) }
        override fun onNewBroadcastMessage(type: String, payload: JsonObject) { broadcasts.add(type to payload) }
    }

    @Test
    fun rosterListenersAndHostModeration() = runBlocking {
        // Alice joins and registers the listener before Bob joins, so Bob's arrival is the one
        // join the listener records.
        val alice = rig.join("p1", "alice")
        val roster = Roster()
        alice.controller.participantController.addListener(roster)
        val bob = rig.join("p1", "bob")
        // Waits until Alice's roster contains Bob before asserting on the listener's list.
        eventually { alice.participants.joined.any { it.id == bob.localUser.id } }
        assertEquals(listOf(bob.localUser.id), roster.joined)
        // single() also asserts that Bob is the only joined participant Alice sees.
        val bobSeen = alice.participants.joined.single()
        eventually { bobSeen in alice.participants.active }
        // With one remote participant, the grid fits on one page and has no next page.
        val grid = alice.controller.participantController.gridPagesInfo
        assertEquals(1, grid.totalPages)
        assertFalse(grid.hasNextPage)

        // Holds the audio states reported for Bob, in order; the tests below wait on the last
        // entry.
        val heard = CopyOnWriteArrayList<Boolean>()
        alice.controller.participantController.addParticipantUpdateListener(bobSeen, object : RtkParticipantUpdateListener {
            override fun onAudioUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) { heard.add(isEnabled) }
        })
        // The assertion expects the callback to report no AudioError.
        assertNull(answer<AudioError?> { bob.localUser.disableAudio(it) })
        eventually { heard.lastOrNull() == false }
        assertNull(answer<AudioError?> { bob.localUser.enableAudio(it) })
        eventually { heard.lastOrNull() == true && bobSeen.audioEnabled }

        // From here Alice acts on her own view of Bob: muting him remotely must turn off Bob's own
        // audio.
        assertNull(bobSeen.disableAudio())
        eventually { !bob.localUser.audioEnabled }
        // Completed by Bob's self listener when he is removed. It is registered before the kick so
        // the callback cannot be missed.
        val removed = CompletableDeferred<Unit>()
        bob.localUser.selfController.addListener(object : RtkSelfEventListener {
            override fun onRemovedFromMeeting() { removed.complete(Unit) }
        })
        assertNull(bobSeen.kick())
        // Fails the test with a timeout if Bob does not hear his removal within ten seconds.
        withTimeout(10_000) { removed.await() }
        eventually { alice.participants.joined.isEmpty() }
        // The kick also counts as a leave in Alice's roster listener.
        assertEquals(listOf(bob.localUser.id), roster.left)
    }

    @Test
    fun broadcastsReachTheOtherPeersWithinTheRateLimit() = runBlocking {
        val alice = rig.join("p2", "alice")
        val bob = rig.join("p2", "bob")
        val roster = Roster()
        bob.controller.participantController.addListener(roster)
        // Six broadcasts are sent back to back. The first five return true and the sixth returns
        // false, so five is the limit for this burst.
        val sent = (1..6).map { alice.participants.broadcastMessage("wave", mapOf("n" to it)) }
        assertEquals(listOf(true, true, true, true, true, false), sent)
        // Waits for five messages. The checks below compare sets, so arrival order is not
        // asserted.
        eventually { roster.broadcasts.size == 5 }
        assertEquals(setOf("wave"), roster.broadcasts.map { it.first }.toSet())
        // The n values 1 through 5 show which sends got through; n = 6 is absent from the expected
        // set.
        assertEquals((1..5).toSet(), roster.broadcasts.map { it.second["n"]!!.jsonPrimitive.int }.toSet())
    }

    @Test
    fun aPinByTheServerReachesThePeersAndALaterJoiner() = runBlocking {
        val alice = rig.join("p3", "alice")
        val bob = rig.join("p3", "bob")
        // Holds the pin events Alice hears, as text, in order.
        val seen = CopyOnWriteArrayList<String>()
        alice.controller.participantController.addListener(object : RtkParticipantsEventListener {
            override fun onParticipantPinned(participant: RtkRemoteParticipant) { seen.add("pinned ${participant.id}") }
            override fun onParticipantUnpinned(participant: RtkRemoteParticipant) { seen.add("unpinned ${participant.id}") }
        })
        // Holds Bob's own pin changes: true for pinned, false for unpinned.
        val selfPins = CopyOnWriteArrayList<Boolean>()
        bob.localUser.selfController.addListener(object : RtkSelfEventListener {
            override fun onPinned() { selfPins.add(true) }
            override fun onUnpinned() { selfPins.add(false) }
        })
        // Waits until Alice sees Bob before the server pins him.
        eventually { alice.participants.joined.any { it.id == bob.localUser.id } }
        rig.server.pinPeer("p3", bob.localUser.id)
        eventually { seen == listOf("pinned ${bob.localUser.id}") && selfPins == listOf(true) && bob.localUser.isPinned }
        // A null peer id unpins. Both Alice and Bob must hear the unpin after the pin.
        rig.server.pinPeer("p3", null)
        eventually { seen.size == 2 && seen[1] == "unpinned ${bob.localUser.id}" && selfPins == listOf(true, false) }
        // Bob is pinned again before Carol joins, so Carol's first roster must already show the
        // pin.
        rig.server.pinPeer("p3", bob.localUser.id)
        val carol = rig.join("p3", "carol")
        // This is checked right after the join with no wait, so the pin must arrive as part of the
        // join state.
        assertTrue(carol.participants.joined.single { it.id == bob.localUser.id }.isPinned())
    }

    @Test
    fun aMoveByTheServerSwitchesToTheConnectedMeeting() = runBlocking {
        val alice = rig.join("main", "alice")
        // Completed by the first switch callback, with the target meeting id and any error.
        val switched = CompletableDeferred<Pair<String, MeetingError?>>()
        alice.controller.connectedMeetingsEventListeners.addListener(object : RtkConnectedMeetingsEventListener {
            override fun onMeetingSwitched(meetingId: String, error: MeetingError?) { switched.complete(meetingId to error) }
        })
        // The join is complete (and switches are heard) once its call-join report has reached the server.
        eventually { rig.server.callStatsEvents("main").isNotEmpty() }
        // The server moves Alice from main to breakout.
        rig.server.moveToMeeting("main", alice.localUser.id, "breakout")
        // Expects the switch to reach breakout with no error within thirty seconds.
        assertEquals("breakout" to null, withTimeout(30_000) { switched.await() })
        // After the move, the server counts Alice as joined in breakout, and main then empties.
        assertTrue(alice.localUser.id in rig.server.joinedPeerIds("breakout"))
        eventually { rig.server.joinedPeerIds("main").isEmpty() }
    }
}
