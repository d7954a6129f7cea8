/*
 * What a meeting session offers to the client: the feature objects and the session lifecycle.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.self.RtkSelfParticipant

/**
 * Session contract: feature objects are exposed as properties, and lifecycle calls suspend.
 */
internal interface IController {
    val chat: RtkChat
    val meta: RtkMeta
    val plugins: RtkPlugins
    val recording: RtkRecording
    val livestream: RtkLivestream
    val self: RtkSelfParticipant
    val polls: RtkPolls
    val ai: RtkAi

    /**
     * Init reports its outcome through the two callbacks. RealtimeKitClient starts the socket from
     * inside the completion callback.
     */
    suspend fun init(
        meetingClient: RealtimeKitClient,
        rtkMeetingInfo: RtkMeetingInfo,
        onInitCompleted: () -> Unit,
        onInitFailed: (MeetingError) -> Unit,
    )

    suspend fun joinRoom()

    /**
     * One joinRoom reports its outcome through callbacks, and the other overload takes none.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (MeetingError) -> Unit)

    /**
     * Takes no callbacks. RealtimeKitClient catches any exception thrown here and reports it as a
     * failure.
     */
    suspend fun leaveRoom()

    /**
     * Both callbacks are nullable, so a caller can release without listening for the result.
     */
    suspend fun release(onReleaseSuccess: (() -> Unit)?, onReleaseFailed: ((MeetingError) -> Unit)?)
}
