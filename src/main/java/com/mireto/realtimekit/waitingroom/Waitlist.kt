/*
 * The waiting room: its contract, listener and the local participant's waitlist status.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.participants.RtkRemoteParticipant

/**
 * Host-side waitlist operations: the list of waiting remote participants, bulk and single accept
 * or reject, and a prefetch. Every action is a suspend call, so it must be called from a
 * coroutine.
 */
interface IWaitlistController {
    val waitlistedParticipants: List<RtkRemoteParticipant>
    suspend fun acceptAllWaitingRequests()
    suspend fun rejectAllWaitingRequests()
    suspend fun acceptWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)
    suspend fun rejectWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)
    suspend fun prefetchWaitlistIfHost()
}

/**
 * Every callback has an empty default body, so a listener overrides only the waitlist events it
 * handles and ignores the rest.
 */
interface RtkWaitlistEventListener {
    fun onWaitListParticipantJoined(participant: RtkRemoteParticipant) {}
    fun onWaitListParticipantAccepted(participant: RtkRemoteParticipant) {}
    fun onWaitListParticipantRejected(participant: RtkRemoteParticipant) {}
    fun onWaitListParticipantClosed(participant: RtkRemoteParticipant) {}
}

enum class WaitListStatus { NONE, WAITING, ACCEPTED, REJECTED }
