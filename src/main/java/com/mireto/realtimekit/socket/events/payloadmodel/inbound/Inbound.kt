/*
 * A peer as the meeting socket describes it.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

/**
 * This is a data class, so equality and copy cover all thirteen fields. The hidden state is held
 * twice, here and in flags; the room mapper fills both from one source.
 */
data class WebSocketMeetingPeerUser(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String?,
    val isPaused: Boolean,
    val flags: MeetingPeerFlags,
    val customParticipantId: String?,
    val joined: Boolean,
    val hiddenParticipant: Boolean,
    val metadata: MeetingPeerMetadata,
    val stageStatus: WebSocketStageStatus,
    val screenShareEnabled: Boolean,
    val recorderType: WebSocketRecorderType,
) {
    /**
     * An empty companion gives other code a receiver for factory extensions such as
     * WebSocketMeetingPeerUser.Companion.from(...).
     */
    companion object
}

data class MeetingPeerFlags(val hiddenParticipant: Boolean, val recorder: Boolean)

data class MeetingPeerMetadata(val deviceType: String?)

enum class WebSocketRecorderType { RECORDER, LIVESTREAMER, NONE }

/**
 * These four values map one to one onto StageStatus through StageStatus.fromWebsocketStageStatus.
 */
enum class WebSocketStageStatus { ON_STAGE, OFF_STAGE, REQUESTED_TO_JOIN_STAGE, ACCEPTED_TO_JOIN_STAGE }
