/*
 * The local participant as the app sees it: its media state, permissions and stage status, with
 * callback-style audio, video and screen-share controls that run through SelfController.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.self.errors.AudioError
import com.mireto.realtimekit.self.errors.ScreenShareError
import com.mireto.realtimekit.self.errors.VideoError
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.launch

/**
 * The local participant passes its preset's host permissions up to the parent, keeps its media and
 * pin state in internal fields that other code in the module writes, and sends audio, video and
 * screen-share requests to SelfController.
 */
class RtkSelfParticipant internal constructor(
    peerId: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    presetName: String,
    participantInfo: ParticipantInfo,
    val selfController: SelfController,
    private val metaController: IMetaController,
    private val permissionController: PermissionController,
    participantController: ParticipantController,
    hostController: IHostController,
) : RtkMeetingParticipant(
    peerId,
    userId,
    name,
    picture,
    isHost,
    customParticipantId,
    flags,
    presetName,
    participantInfo.presetInfo.permissions.host,
    participantController,
    hostController,
) {
    /**
     * These fields are written from elsewhere in the module; the public audioEnabled, videoEnabled
     * and isPinned members below only read them.
     */
    internal var _audioEnabled: Boolean = false
    internal var _videoEnabled: Boolean = false
    internal var _isPinned: Boolean = false

    override val audioEnabled: Boolean
        get() = _audioEnabled
    override val videoEnabled: Boolean
        get() = _videoEnabled

    /**
     * The function and the property below read the same field, so they cannot disagree.
     */
    override fun isPinned(): Boolean = _isPinned

    /**
     * A property named isPinned gets a JVM getter called isPinned(), which would clash with the
     * function above. JvmName gives it a different JVM name so both can exist.
     */
    @get:JvmName("isPinnedValue")
    val isPinned: Boolean
        get() = _isPinned

    /**
     * Starts from the preset's permissions, and only updatePermissions replaces it, swapping in
     * the whole object at once.
     */
    var permissions: SelfPermissions = participantInfo.presetInfo.permissions
        private set

    /**
     * Only assigns the field; nothing here notifies listeners of the change.
     */
    internal fun updatePermissions(permissions: SelfPermissions) {
        this.permissions = permissions
    }

    /**
     * Both join flags are read live from SelfController, so they show its current state rather
     * than a copy.
     */
    val roomJoined: Boolean
        get() = selfController._roomJoined
    val socketJoined: Boolean
        get() = selfController._socketJoined

    /**
     * Launched on serialScope. onResult gets null when the controller returns Success, or the
     * AudioError carried by the Failure, and it runs inside that coroutine after the controller
     * call completes.
     */
    fun enableAudio(onResult: (AudioError?) -> Unit) {
        serialScope.launch { onResult(selfController.enableAudio().failure()) }
    }

    fun disableAudio(onResult: (AudioError?) -> Unit) {
        serialScope.launch { onResult(selfController.disableAudio().failure()) }
    }

    /**
     * Works the same way as the audio calls: null on success, otherwise the VideoError from the
     * controller's Failure.
     */
    fun enableVideo(onResult: (VideoError?) -> Unit) {
        serialScope.launch { onResult(selfController.enableVideo().failure()) }
    }

    fun disableVideo(onResult: (VideoError?) -> Unit) {
        serialScope.launch { onResult(selfController.disableVideo().failure()) }
    }

    /**
     * Unlike the other controls, this call is synchronous: the error, or null, comes straight back
     * from the controller on the caller's thread.
     */
    fun enableScreenShare(): ScreenShareError? = selfController.enableScreenshare()

    /**
     * onResult runs right after disableScreenshare returns, on the caller's thread, and receives
     * no error value.
     */
    fun disableScreenShare(onResult: () -> Unit) {
        selfController.disableScreenshare()
        onResult()
    }

    /**
     * Reduces a Result to its failure side: Success(Unit) gives null and Failure(e) gives e, which
     * is the shape the callbacks above expect.
     */
    private fun <E> Result<Unit, E>.failure(): E? = (this as? Result.Failure)?.value
}

/**
 * Every method has an empty default body, so an implementation overrides only the updates it
 * needs.
 */
interface RtkSelfEventListener {
    fun onUpdate(participant: RtkSelfParticipant) {}
    fun onAudioUpdate(isEnabled: Boolean) {}
    fun onVideoUpdate(isEnabled: Boolean) {}
    fun onScreenShareUpdate(isEnabled: Boolean) {}
    fun onPinned() {}
    fun onUnpinned() {}
    fun onRemovedFromMeeting() {}
    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}
    fun onPermissionsUpdated(permissions: SelfPermissions) {}
    fun onAudioDeviceChanged(audioDevice: AudioDevice) {}
    fun onVideoDeviceChanged(videoDevice: VideoDevice) {}
    fun onMeetingRoomJoinedWithoutCameraPermission() {}
    fun onMeetingRoomJoinedWithoutMicPermission() {}
}

/** Screen share goes live once capture has started: self gets the share flag and listeners hear of it. */
internal suspend fun enableScreenshareSession(selfController: SelfController) {
    // The flag stays raised for the whole of onScreenShareStarted and is lowered in finally, so it
    // also drops when that call throws or the coroutine is cancelled.
    selfController.screenshareInitInProgress = true
    try {
        selfController.onScreenShareStarted(null)
    } finally {
        selfController.screenshareInitInProgress = false
    }
}

/**
 * Stopping has no in-progress flag around it; it only forwards to the controller.
 */
internal suspend fun disableScreenshareSession(selfController: SelfController) {
    selfController.onScreenShareStopped()
}

/** Read as a function by SelfController; the participant controller keeps it as a property. */
internal fun ParticipantController.getScreenShareParticipants() = screenShareParticipants
