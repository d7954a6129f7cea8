/*
 * The participant's own info and the preset permissions that gate every feature.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.stage.StageStatus
import kotlinx.serialization.Serializable

/**
 * Decoded from /participant/self; presetInfo has no default, so a response without it fails
 * decoding, while picture and customParticipantId may be absent.
 */
@Serializable
data class ParticipantInfo(
    val id: String,
    val name: String,
    val picture: String? = null,
    val customParticipantId: String? = null,
    val presetInfo: PresetInfo,
)

/**
 * A missing gridInfo or permissions object falls back to the defaults declared below.
 */
@Serializable
data class PresetInfo(
    val name: String,
    val gridInfo: PresetGridInfo = PresetGridInfo(),
    val permissions: SelfPermissions = SelfPermissions(),
)

/**
 * Six tiles per page when the server sends no value.
 */
@Serializable
data class PresetGridInfo(val maxParticipantsPerPage: Int = 6)

@Serializable
data class HostPermissions(
    val canMuteAudio: Boolean = false,
    val canMuteVideo: Boolean = false,
    val canKickParticipant: Boolean = false,
    val canAcceptRequests: Boolean = false,
    val canAcceptStageRequests: Boolean = false,
)

/**
 * Sending chat is allowed by default; pinning is not.
 */
@Serializable
data class ChatPermissions(
    val canSend: Boolean = true,
    val canSendText: Boolean = true,
    val canSendFiles: Boolean = true,
    val canPinMessage: Boolean = false,
)

@Serializable
data class PrivateChatPermissions(val canSendText: Boolean = false, val canSendFiles: Boolean = false)

/**
 * Absent fields allow publishing audio but not video, and forbid screen share.
 */
@Serializable
data class MediaPermissions(
    val canPublishAudio: Boolean = true,
    val canPublishVideo: Boolean = false,
    val screenshare: MediaPermission = MediaPermission.NOT_ALLOWED,
)

@Serializable
data class MiscellaneousPermissions(
    val stageAccess: MediaPermission = MediaPermission.NOT_ALLOWED,
    val transcriptionEnabled: Boolean = false,
)

/**
 * Absent userConfig becomes UserConfig() with a limit of 1, but the limit itself is nullable and
 * may arrive as null.
 */
@Serializable
data class UserConfig(val maxScreenShareCount: Int? = 1)

/**
 * By default a participant can vote and view results but not create polls.
 */
@Serializable
data class PollsPermissions(val canCreate: Boolean = false, val canVote: Boolean = true, val canViewResults: Boolean = true)

@Serializable
data class ConnectedMeetingsPermissions(
    val canAlterConnectedMeetings: Boolean = false,
    val canSwitchConnectedMeetings: Boolean = false,
    val canSwitchToParentMeeting: Boolean = false,
)

/**
 * Every group has a default, so an empty permissions object decodes to these values.
 */
@Serializable
data class SelfPermissions(
    val host: HostPermissions = HostPermissions(),
    val chat: ChatPermissions = ChatPermissions(),
    val media: MediaPermissions = MediaPermissions(),
    val miscellaneous: MiscellaneousPermissions = MiscellaneousPermissions(),
    val userConfig: UserConfig? = UserConfig(),
    val polls: PollsPermissions = PollsPermissions(),
    val privateChat: PrivateChatPermissions = PrivateChatPermissions(),
    val connectedMeetings: ConnectedMeetingsPermissions = ConnectedMeetingsPermissions(),
    val canRecordMeeting: Boolean = false,
) {
    fun canRecord(): Boolean = canRecordMeeting

    // Both the preset flag and being on stage are needed: canPublishAudio true with any status
    // other than ON_STAGE gives false.
    fun canPublishAudio(stageStatus: StageStatus): Boolean =
        media.canPublishAudio && stageStatus == StageStatus.ON_STAGE

    // Same rule as audio, but the preset default for video is false, so video also needs an
    // explicit grant.
    fun canPublishVideo(stageStatus: StageStatus): Boolean =
        media.canPublishVideo && stageStatus == StageStatus.ON_STAGE
}
