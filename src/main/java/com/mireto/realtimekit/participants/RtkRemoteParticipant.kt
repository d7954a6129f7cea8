/*
 * Represents another meeting participant from the local side. Its audio and video flags are
 * written internally, and each write notifies participantController listeners with the new value.
 * Host actions check the local user's selfHostPermissions synchronously, returning a HostError
 * when denied, and otherwise launch the matching hostController call on serialScope.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.host.HostError
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.HostPermissions
import kotlinx.coroutines.launch

class RtkRemoteParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    presetName: String,
    selfHostPermissions: HostPermissions,
    participantController: ParticipantController,
    hostController: IHostController,
) : RtkMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    customParticipantId,
    flags,
    presetName,
    selfHostPermissions,
    participantController,
    hostController,
) {
    internal var _audioEnabled: Boolean = false
        set(value) {
            // Assigned before emitting, so listeners receive the new value; every write emits,
            // even if the value is unchanged.
            field = value
            participantController.emitEvent { it.onAudioUpdate(this@RtkRemoteParticipant, _audioEnabled) }
        }

    override val audioEnabled: Boolean
        get() = _audioEnabled

    internal var _videoEnabled: Boolean = false
        set(value) {
            field = value
            participantController.emitEvent { it.onVideoUpdate(this@RtkRemoteParticipant, _videoEnabled) }
        }

    override val videoEnabled: Boolean
        get() = _videoEnabled

    /**
     * False when nothing is pinned, since a null id never equals this id.
     */
    override fun isPinned(): Boolean = participantController.pinnedParticipant?.id == id

    fun disableAudio(): HostError? {
        return if (selfHostPermissions.canMuteAudio) {
            serialScope.launch { hostController.muteAudio(id) }
            // Null only means the request was launched; the mute runs later and its outcome is not
            // reported here.
            null
        } else {
            HostError.MuteAudioPermissionDenied()
        }
    }

    fun disableVideo(): HostError? {
        return if (selfHostPermissions.canMuteVideo) {
            serialScope.launch { hostController.muteVideo(id) }
            null
        } else {
            HostError.MuteVideoPermissionDenied()
        }
    }

    fun kick(): HostError? {
        return if (selfHostPermissions.canKickParticipant) {
            // Kicking uses the same pattern: launched on serialScope, with denial the only
            // synchronous error.
            serialScope.launch { hostController.kickPeer(id) }
            null
        } else {
            HostError.KickPermissionDenied()
        }
    }
}
