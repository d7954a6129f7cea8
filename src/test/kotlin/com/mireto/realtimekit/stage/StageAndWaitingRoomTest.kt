/*
 * Runs a host and other clients against MeetingRig to check two admission flows. In the first, a
 * webinar listener moves through stage statuses as it requests, cancels, is denied, is granted,
 * joins and leaves the stage. In the second, the host accepts or rejects waiting guests, one at a
 * time or all at once. Each step acts on one client and waits for the effect on the other.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.MeetingRig
import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.eventually
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A webinar's stage requests and a meeting's waiting room, between a host and other meeting clients. */
@RunWith(RobolectricTestRunner::class)
class StageAndWaitingRoomTest {
    private val rig = MeetingRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun aViewerRequestsCancelsIsDeniedThenGrantedJoinsAndLeavesTheStage() = runBlocking {
        // Both clients join a webinar; the viewer uses the listener preset and starts off stage.
        val host = rig.join("s1", "host", meetingType = "WEBINAR")
        val viewer = rig.join("s1", "viewer", preset = "listener", meetingType = "WEBINAR")
        val me = viewer.localUser
        // Set by the stage listener when the host denies the request.
        var rejected = false
        viewer.controller.stageController.addListener(object : RtkStageEventListener {
            override fun onStageAccessRequestRejected() { rejected = true }
        })
        assertEquals(StageStatus.OFF_STAGE, me.stageStatus)
        // Each round requests access, waits until the host's list holds exactly this viewer, then
        // checks the viewer's own status.
        suspend fun request() {
            viewer.stage.requestAccess()
            eventually { host.stage.accessRequests.map { it.id } == listOf(me.id) }
            assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, me.stageStatus)
        }

        request()
        // Cancelling clears the host's list and returns the viewer to off stage.
        viewer.stage.cancelRequestAccess()
        eventually { host.stage.accessRequests.isEmpty() && me.stageStatus == StageStatus.OFF_STAGE }
        request()
        host.stage.denyAccess(listOf(me.id))
        eventually { rejected && host.stage.accessRequests.isEmpty() }
        request()
        // Granting moves the viewer to accepted; getting on stage takes a separate join.
        host.stage.grantAccess(listOf(me.id))
        eventually { me.stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE }
        viewer.stage.join()
        eventually { me.stageStatus == StageStatus.ON_STAGE }
        // The host's view of the viewer follows each stage change, on the way on and off.
        eventually { host.participants.joined.single().stageStatus == StageStatus.ON_STAGE }
        viewer.stage.leave()
        eventually { me.stageStatus == StageStatus.OFF_STAGE }
        eventually { host.participants.joined.single().stageStatus == StageStatus.OFF_STAGE }
    }

    /**
     * Tracks one guest's wait-list status through its self listener, starting at WAITING. The
     * field is volatile because the callback writes it while the test thread reads it.
     */
    private class Waiting(val client: RealtimeKitClient) : RtkSelfEventListener {
        @Volatile var status = WaitListStatus.WAITING
        /**
         * The listener is registered in init, so updates are tracked only from the moment the
         * joined guest is wrapped.
         */
        init { client.localUser.selfController.addListener(this) }
        override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) { status = waitListStatus }
    }

    @Test
    fun theHostAcceptsAndRejectsWaitingGuestsOneOrAll() = runBlocking {
        val host = rig.join("w1", "host")
        val waitlist = host.controller.waitlistController
        // Joins a guest and waits until the host's wait list contains it, so a later accept or
        // reject can find it.
        suspend fun guest(name: String) = Waiting(rig.join("w1", name, preset = "guest")).also { guest ->
            eventually { host.participants.waitlisted.any { it.id == guest.client.localUser.id } }
        }
        // Looks up the host's waitlisted entry for a guest; single fails if the entry is missing
        // or listed twice.
        fun waiting(guest: Waiting) = host.participants.waitlisted.single { it.id == guest.client.localUser.id }

        val first = guest("g1")
        val second = guest("g2")
        assertEquals(2, host.participants.waitlisted.size)
        // The first guest is accepted and the second rejected, so only the first ends up in the
        // host's joined list.
        waitlist.acceptWaitlistedRequest(waiting(first))
        waitlist.rejectWaitlistedRequest(waiting(second))
        eventually { first.status == WaitListStatus.ACCEPTED && second.status == WaitListStatus.REJECTED }
        eventually { host.participants.joined.map { it.id } == listOf(first.client.localUser.id) }

        val third = guest("g3")
        // Accept-all admits the third guest, bringing the joined count to two.
        waitlist.acceptAllWaitingRequests()
        eventually { third.status == WaitListStatus.ACCEPTED && host.participants.joined.size == 2 }
        val fourth = guest("g4")
        val fifth = guest("g5")
        // Reject-all turns away both waiting guests, empties the wait list and leaves the joined
        // count at two.
        waitlist.rejectAllWaitingRequests()
        eventually { fourth.status == WaitListStatus.REJECTED && fifth.status == WaitListStatus.REJECTED }
        assertEquals(emptyList<Any>(), host.participants.waitlisted)
        assertEquals(2, host.participants.joined.size)
    }
}
