/*
 * Runs the local participant's side of a meeting: it builds the self participant from the join
 * info, gates audio, video and screen share changes on meeting type, preset permissions, stage
 * status and device permissions, and sends mute and unmute calls to the SFU helper held in
 * sfuUtils. It subscribes to the socket service for kick, kick-all and preset-update events, and
 * reacts to internal events such as room join, waitlist outcome and reconnect. The flags
 * _roomJoined and _socketJoined and the sfuUtils reference decide which path the controls take,
 * and the first two and sfuUtils are also set from outside this class. Every event sent through
 * its emitEvent is followed by an onUpdate carrying the self participant. Socket rejoin runs as a
 * latest-wins coroutine guarded by a generation counter, a shared job reference and a mutex.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.CameraType
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.ScreenCapture
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ChatPermissions
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.platform.IRtkMediaUtils
import com.mireto.realtimekit.platform.IRtkVideoUtils
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.errors.AudioError
import com.mireto.realtimekit.self.errors.ScreenShareError
import com.mireto.realtimekit.self.errors.VideoError
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.PresetSocketEvent
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.waitingroom.WaitListStatus
import com.shepeliev.webrtckmp.VideoTrack

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import socket.preset.UpdatePeersPresetResponse
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

/**
 * Acts both as the emitter for self listener callbacks and as an internal-events listener; the
 * self participant built in init keeps a reference back to this controller, so both exist together
 * from construction on.
 */
class SelfController internal constructor(
    private val permissionController: PermissionController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingUserPeerId: String,
    private val mediaUtils: IRtkMediaUtils,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val sockratesSocketService: SocketService,
    private val scope: CoroutineScope,
    private val videoUtils: IRtkVideoUtils,
    private val eventController: EventController
) : EventEmitter<RtkSelfEventListener>(), InternalEvents {

    // Internal state
    internal var _roomJoined = false
    /**
     * Volatile because rejoinRoom writes it from a coroutine launched on scope, while other
     * threads may read it.
     */
    @Volatile
    internal var _socketJoined = false
    internal var screenshareInitInProgress = false
    /** The peer pinned in the room when joinSocketRoomExt last joined it, from the join's reply. */
    internal var pinnedPeerIdAtJoin: String? = null
    /**
     * While this is null, each sfuUtils?. call yields null, and the audio and video methods treat
     * anything other than exactly true as a failed operation.
     */
    internal var sfuUtils: IRtkSfuUtils? = null

    // Meeting context
    private val meetingType = metaController.getMeetingType()

    // Screen share capture
    internal val capturer = ScreenCapture()

    // Self representation
    val selfParticipant: RtkSelfParticipant

    val self: RtkSelfParticipant get() = selfParticipant

    // Socket event listener
    private val socketServiceEventListener = object : SocketServiceEventListener {
        // The eventId is dropped; only the numeric event and the payload reach
        // handleSocketServiceEvent, which switches on the ids subscribed in init.
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            handleSocketServiceEvent(event, payload)
        }
    }

    /**
     * selfParticipant is assigned before any subscription, so socket handlers that read it never
     * run before it exists.
     */
    init {
        // Initialize self participant
        selfParticipant = RtkSelfParticipant(
            meetingUserPeerId,
            participantInfo.id,
            participantInfo.name,
            participantInfo.picture,
            false,
            participantInfo.customParticipantId,
            ParticipantFlags(false, false, false),
            participantInfo.presetInfo.name,
            participantInfo,
            this,
            metaController,
            permissionController,
            participantController,
            hostController
        )

        // Set initial stage status
        if (participantInfo.presetInfo.permissions.media.canPublishAudio ||
            participantInfo.presetInfo.permissions.media.canPublishVideo
        ) {
            // Only a preset that may publish audio or video starts on stage; otherwise the status
            // stays at the participant's own initial value until rejoinRoom re-derives it from the
            // server's stage type.
            selfParticipant._stageStatus = StageStatus.ON_STAGE
        }

        // Subscribe to socket events
        sockratesSocketService.subscribe(RoomSocketEvent.KICK.id, socketServiceEventListener)
        // All three subscriptions share one listener object; routing happens by event id in
        // handleSocketServiceEvent.
        sockratesSocketService.subscribe(RoomSocketEvent.KICK_ALL.id, socketServiceEventListener)
        sockratesSocketService.subscribe(PresetSocketEvent.UPDATE_USER_PRESET.id, socketServiceEventListener)
    }

    // ---------------------------------------------------------------------------
    // InternalEvents implementation
    // ---------------------------------------------------------------------------

    override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
        // The interface default runs first; the permission warnings below fire only for media
        // kinds the meeting type can produce, so a type without video production never triggers
        // the camera warning.
        super<InternalEvents>.onRoomJoined(peers, pinnedPeerId, stageStatus)
        // Check device permissions for this meeting type
        if (RtkUtils.getSupportsVideoProduction(meetingType) &&
            !permissionController.isPermissionGranted(PermissionType.CAMERA)
        ) {
            // Each emitEvent here is followed by an extra onUpdate from the override, so listeners
            // also get onUpdate after every warning, not only at the end.
            emitEvent { it.onMeetingRoomJoinedWithoutCameraPermission() }
        }
        if (RtkUtils.getSupportsAudioProduction(meetingType) &&
            !permissionController.isPermissionGranted(PermissionType.MICROPHONE)
        ) {
            emitEvent { it.onMeetingRoomJoinedWithoutMicPermission() }
        }

        // Emit onUpdate for self
        emitEvent { it.onUpdate(selfParticipant) }
    }
    /**
     * Only reports the status; media stays untouched, unlike the rejected path.
     */
    override fun onWaitlistEntryAccepted() {
        RtkLogger.info("RealtimeKitSelf::onWaitlistEntryAccepted::")
        emitEvent {
            it.onWaitListStatusUpdate(WaitListStatus.ACCEPTED)
        }
    }

    override fun onWaitlistEntryRejected() {
        RtkLogger.info("RealtimeKitSelf::onWaitlistEntryRejected::")
        // Platform media is disposed before listeners hear REJECTED.
        mediaUtils.dispose()
        emitEvent {
            it.onWaitListStatusUpdate(WaitListStatus.REJECTED)
        }
    }

    /**
     * Internal listeners are told to disconnect media before the socket is closed; kick-all is
     * reported as meeting ended through eventController, a single kick as onRemovedFromMeeting to
     * self listeners.
     */
    suspend fun onRemovedFromMeeting(isKickAll: Boolean){
        RtkLogger.info("self::removed from meeting::isKickAll ? $isKickAll")
        internalEventsEmitter.emitEvent { it.disconnectMedia() }
        sockratesSocketService.disconnect()
        if (isKickAll){
            eventController.triggerEvent(RtkEventType.OnMeetingEnded)
        } else {
            emitEvent { it.onRemovedFromMeeting() }
        }
    }

    // ---------------------------------------------------------------------------
    // Audio controls
    // ---------------------------------------------------------------------------

    /**
     * Disables audio (mutes microphone).
     */
    suspend fun disableAudio(): Result<Unit, AudioError> {
        RtkLogger.info("RealtimeKitSelf.disableAudio")

        // The preset check runs first, so a participant without publish rights gets
        // PresetPermissionDenied even when audio is already off.
        if (!canPublishAudio()) {
            RtkLogger.info("SelfController.disableAudio::permission denied")
            return Result.Failure(AudioError.PresetPermissionDenied)
        }

        // Already disabled counts as success, so repeated calls make no SFU request.
        if (!selfParticipant.audioEnabled) {
            return Result.Success(Unit)
        }

        // An exception becomes AudioOperationFailed with its message; a null result (sfuUtils
        // unset) or false becomes AudioOperationFailed without one.
        val success = try {
            sfuUtils?.muteSelfAudio()
        } catch (e: Exception) {
            return Result.Failure(AudioError.AudioOperationFailed(e.message))
        }
        if (success != true) {
            return Result.Failure(AudioError.AudioOperationFailed())
        }

        // The local state is only updated here while the room is not joined.
        if (!_roomJoined) {
            selfParticipant._audioEnabled = false
            // The flag is flipped before emitting, so listeners reading
            // selfParticipant.audioEnabled in onAudioUpdate or the appended onUpdate see false.
            emitEvent { it.onAudioUpdate(false) }
            participantController.onAudioUpdate(selfParticipant)
        }
        return Result.Success(Unit)
    }

    /**
     * Enables audio (unmutes microphone), requesting permission if needed.
     */
    suspend fun enableAudio(): Result<Unit, AudioError> {
        RtkLogger.info("RealtimeKitSelf.enableAudio")

        // Same order as disableAudio: preset rights, then the already-enabled shortcut, then
        // device permission, so no prompt appears when nothing would change.
        if (!canPublishAudio()) {
            RtkLogger.info("SelfController.enableAudio::permission denied")
            return Result.Failure(AudioError.PresetPermissionDenied)
        }

        if (selfParticipant.audioEnabled) {
            RtkLogger.info("SelfController.enableAudio::already enabled")
            return Result.Success(Unit)
        }

        // Permission check: ask only when the permission is still undetermined
        if (!permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
            // Three outcomes: granted skips this block, undetermined prompts for the microphone
            // only via askPermissions(true, false), and any other state fails at once without a
            // prompt.
            if (permissionController.isPermissionUndetermined(PermissionType.MICROPHONE)) {
                RtkLogger.info("SelfController.enableAudio::microphone permission undetermined, requesting")
                val granted = permissionController.askPermissions(true, false)
                if (!granted) {
                    RtkLogger.info("SelfController.enableAudio::microphone permission denied after request")
                    return Result.Failure(AudioError.DevicePermissionDenied)
                }
            } else {
                RtkLogger.info("SelfController.enableAudio::microphone permission previously denied")
                return Result.Failure(AudioError.DevicePermissionDenied)
            }
        }

        RtkLogger.debug("SelfController.enableAudio::room joined ? $_roomJoined")
        // Before the room is joined, enabling is local only: no SFU call is made and success is
        // returned after the events.
        if (!_roomJoined) {
            // Local-only state update (meeting not joined yet).
            selfParticipant._audioEnabled = true
            emitEvent { it.onAudioUpdate(true) }
            participantController.onAudioUpdate(selfParticipant)
            return Result.Success(Unit)
        } else {
            // After joining, the SFU unmute is the only effect; success requires unmuteSelfAudio
            // to return exactly true, and _audioEnabled and the audio events are left alone by
            // this method.
            val success = try {
                sfuUtils?.unmuteSelfAudio()
            } catch (e: Exception) {
                return Result.Failure(AudioError.AudioOperationFailed(e.message))
            }
            if (success != true) {
                return Result.Failure(AudioError.AudioOperationFailed())
            }
            return Result.Success(Unit)
        }
    }

    // ---------------------------------------------------------------------------
    // Screenshare controls
    // ---------------------------------------------------------------------------

    private fun isScreenShareAllowedByPreset(): Boolean {
        // In WEBINAR and LIVESTREAM, being on stage alone grants screen share and the preset's
        // screenshare value is not read; other meeting types use only the preset value and ignore
        // stage status.
        return when (meetingType) {
            RtkMeetingType.WEBINAR, RtkMeetingType.LIVESTREAM -> {
                selfParticipant.stageStatus == StageStatus.ON_STAGE
            }
            else -> {
                selfParticipant.permissions.media.screenshare == MediaPermission.ALLOWED
            }
        }
    }

    /**
     * Checks whether screen share is allowed by the preset and the active screen share limit.
     */
    fun canEnableScreenShare(): Boolean {
        // Example: with maxScreenShareCount 2 and one participant sharing, 1 < 2 gives true; with
        // two sharing it gives false, as does a preset with no user config. Unlike
        // enableScreenshare, this check does not look at whether the meeting type supports video
        // production.
        if (isScreenShareAllowedByPreset() &&
            participantController.getScreenShareParticipants().size <
            (selfParticipant.permissions.userConfig?.maxScreenShareCount ?: 0)
        ) {
            return true
        }
        RtkLogger.info("RealtimeKitSelf.enableScreenshare not allowed")
        return false
    }

    /**
     * Starts the screen share capture flow.
     */
    fun enableScreenshare(): ScreenShareError? {
        RtkLogger.info("RealtimeKitSelf.enableScreenshare")

        // Screen share needs a meeting type that supports video production
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::cannot share screen in a $meetingType")
            return ScreenShareError.UnsupportedForMeetingType(meetingType)
        }

        if (!isScreenShareAllowedByPreset()) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::preset permission denied")
            return ScreenShareError.PresetPermissionDenied
        }

        // A missing userConfig or count becomes 0, which makes the check below always reject: 0
        // sharers >= 0 returns MaxActiveScreenSharesReached(0).
        val maxShareCount = selfParticipant.permissions.userConfig?.maxScreenShareCount ?: 0
        if (participantController.getScreenShareParticipants().size >= maxShareCount) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::max ")
            return ScreenShareError.MaxActiveScreenSharesReached(maxShareCount)
        }

        // Before the room is joined, all checks still run and null is returned, but capture is not
        // started.
        if (_roomJoined) {
            // The session step runs in a coroutine launched from the capture-start callback, so
            // this method returns null before sharing is live, and later failures never reach its
            // return value.
            capturer.start { projection ->
                // A refused consent screen answers null: nothing is shared then.
                if (projection != null) scope.launch {
                    enableScreenshareSession(this@SelfController)
                }
            }
        }
        return null
    }

    /**
     * Stops the active screen share.
     */
    fun disableScreenshare() {
        RtkLogger.info("RealtimeKitSelf.disableScreenshare")
        // No permission, meeting-type or joined check: capture is always stopped, and the session
        // teardown runs in a coroutine launched from the stop callback.
        capturer.stop {
            scope.launch {
                disableScreenshareSession(this@SelfController)
            }
        }
    }

    /**
     * Checks whether audio can be published based on the meeting preset and stage status.
     */
    fun canPublishAudio(): Boolean {
        // GROUP_CALL and AUDIO_ROOM read the preset flag directly; other types pass the current
        // stage status, so the answer can change whenever stage status changes, for example after
        // rejoinRoom re-derives it.
        return when (meetingType) {
            RtkMeetingType.GROUP_CALL, RtkMeetingType.AUDIO_ROOM -> {
                selfParticipant.permissions.media.canPublishAudio
            }
            else -> {
                selfParticipant.permissions.canPublishAudio(selfParticipant.stageStatus)
            }
        }
    }

    /**
     * Checks whether video can be published based on the meeting preset and stage status.
     */
    fun canPublishVideo(): Boolean {
        // Mirrors canPublishAudio for video: direct preset flag for GROUP_CALL and AUDIO_ROOM,
        // stage-dependent check for every other type.
        return when (meetingType) {
            RtkMeetingType.GROUP_CALL, RtkMeetingType.AUDIO_ROOM -> {
                selfParticipant.permissions.media.canPublishVideo
            }
            else -> {
                selfParticipant.permissions.canPublishVideo(selfParticipant.stageStatus)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Video controls
    // ---------------------------------------------------------------------------
    /**
     * Disables video by muting the self video at the SFU.
     */
    suspend fun disableVideo(): Result<Unit, VideoError> {
        RtkLogger.info("RealtimeKitSelf.disableVideo")
        // Unlike disableAudio there is no preset check here, and the local state below is updated
        // whether or not the room is joined.
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf.disableVideo::cannot disable video in a $meetingType")
            return Result.Failure(VideoError.UnsupportedForMeetingType(meetingType))
        }
        // Already disabled is a success with no SFU call and no events.
        if (!selfParticipant.videoEnabled) {
            RtkLogger.info("RealtimeKitSelf::disableVideo::video is already disabled")
            return Result.Success(Unit)
        }
        // Same result handling as audio: exception gives a failure with its message, null or false
        // gives a failure without one.
        val success = try {
            sfuUtils?.muteSelfVideo()
        } catch (e: Exception) {
            return Result.Failure(VideoError.VideoOperationFailed(e.message))
        }
        if (success != true){
            return Result.Failure(VideoError.VideoOperationFailed())
        }

        // Update state and notify
        selfParticipant._videoEnabled = false
        // The flag and the stored video track are both cleared before the events, so listeners see
        // no track once video is off.
        selfParticipant._videoTrack = null
        emitEvent { it.onVideoUpdate(false) }
        participantController.onVideoUpdate(selfParticipant)

        return Result.Success(Unit)
    }

    /**
     * Returns the video view for self-preview, or null if this meeting doesn't support video.
     */
     fun getSelfPreview(): VideoView? {
        // The meeting-type check runs first, so videoUtils is never asked for a preview in a
        // meeting without video production.
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.warn("SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting")
            return null
        }
        return videoUtils.getSelfPreview()
    }

    /**
     * Enables video, requesting camera permission if needed.
     */
    suspend fun enableVideo():  Result<Unit, VideoError> {
        RtkLogger.info("RealtimeKitSelf.enableVideo")
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf::enableVideo::cannot enable video in a $meetingType")
            return Result.Failure(VideoError.UnsupportedForMeetingType(meetingType))
        }
        // Checks run in order meeting type, preset, already enabled, device permission; the first
        // one that fails decides the error.
        if (!canPublishVideo()) {
            RtkLogger.info("RealtimeKitSelf.enableVideo::not permitted")
            return Result.Failure(VideoError.PresetPermissionDenied())
        }
        if (selfParticipant.videoEnabled) {
            RtkLogger.info("RealtimeKitSelf.enableVideo::already enabled")
            return Result.Success(Unit)
        }
        // Permission check
        if (!permissionController.isPermissionGranted(PermissionType.CAMERA)) {
            if (permissionController.isPermissionUndetermined(PermissionType.CAMERA)) {
                RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission undetermined, requesting")
                // Prompts for the camera only; a refused prompt and an earlier non-undetermined
                // state both give DevicePermissionDenied.
                val granted = permissionController.askPermissions(false, true)
                if (!granted) {
                    RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission denied after request")
                    return Result.Failure(VideoError.DevicePermissionDenied())
                }
            } else {
                RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission previously denied")
                return Result.Failure(VideoError.DevicePermissionDenied())
            }
        }

        // The flag is set before the SFU call, so it already reads true while unmuteSelfVideo
        // runs; a failed call clears it again.
        selfParticipant._videoEnabled = true

        val success = try {
            sfuUtils?.unmuteSelfVideo()
        } catch (e: Exception) {
            selfParticipant._videoEnabled = false
            return Result.Failure(VideoError.VideoOperationFailed(e.message))
        }
        if (success != true) {
            selfParticipant._videoEnabled = false
            return Result.Failure(VideoError.VideoOperationFailed())
        }
        // Platform video is resumed only after the SFU reports exactly true, and the events follow
        // the resume.
        mediaUtils.resumeVideo()
        emitEvent { it.onVideoUpdate(true) }
        participantController.onVideoUpdate(selfParticipant)

        return Result.Success(Unit)
    }

    // ---------------------------------------------------------------------------
    // Device routing
    // ---------------------------------------------------------------------------

    /**
     * Sets the active audio output device.
     */
    fun setDevice(rtkAudioDevice : AudioDevice) {
        // No permission or meeting-type check for audio output, and the event carries the
        // requested device rather than one read back from mediaUtils.
        RtkLogger.info("RealtimeKitSelf.setDevice.audio.${rtkAudioDevice.type.displayName}")
        mediaUtils.setAudioDevice(rtkAudioDevice)
        emitEvent { it.onAudioDeviceChanged(rtkAudioDevice) }
    }

    /**
     * Returns the list of available audio output devices.
     */
    fun getAudioDevices(): List<AudioDevice> = mediaUtils.getAudioDevices()

    /**
     * Returns the currently selected audio output device.
     */
    fun getSelectedAudioDevice(): AudioDevice? = mediaUtils.getSelectedAudioDevice()

    /**
     * Returns the list of available video capture devices.
     */
    fun getVideoDevices(): List<VideoDevice> {
        // Returns an empty list rather than failing when the meeting type cannot produce video,
        // after an error-level log.
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.error("RealtimeKitSelf::getVideoDevices::video devices not available in a $meetingType meeting")
            return emptyList()
        }
        return mediaUtils.getVideoDevices()
    }

    /**
     * Sets the active video capture device (camera).
     */
    fun setDevice(rtkVideoDevice: VideoDevice) {
        // Returns without any event when video cannot be published under the current meeting type
        // and stage status.
        if (!canPublishVideo()) {
            RtkLogger.info("RealtimeKitSelf.setDevice::not permitted")
            return
        }
        RtkLogger.info("RealtimeKitSelf.setDevice.video.$rtkVideoDevice")
        mediaUtils.setVideoDevice(rtkVideoDevice)
        // The event carries the device read back from getSelectedVideoDevice, not the argument; if
        // that is null, a placeholder with UNKNOWN device and camera types is sent instead.
        emitEvent { it.onVideoDeviceChanged(getSelectedVideoDevice() ?: VideoDevice("", VideoDeviceType.UNKNOWN,
                CameraType.UNKNOWN)) }
    }

    /**
     * Returns the currently selected video capture device, or null if not supported.
     */
    fun getSelectedVideoDevice(): VideoDevice? {
        // Null here comes from the meeting-type check; otherwise the result is whatever mediaUtils
        // reports.
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.warn("RealtimeKitSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting")
            return null
        }
        return mediaUtils.getSelectedVideoDevice()
    }

    // ---------------------------------------------------------------------------
    // EventEmitter override: also notifies onUpdate on every event
    // ---------------------------------------------------------------------------

    override fun emitEvent(event: (RtkSelfEventListener) -> Unit) {
        // Each event reaches listeners first, then a second pass sends onUpdate; calling super
        // avoids recursing into this override. Example: emitEvent { it.onAudioUpdate(false) }
        // gives each listener onAudioUpdate(false) then onUpdate, and emitting onUpdate through
        // here sends it twice.
        super.emitEvent(event)
        super.emitEvent { it.onUpdate(selfParticipant) }
    }

    // ---------------------------------------------------------------------------
    // Socket event handling
    // ---------------------------------------------------------------------------

    private fun handleSocketServiceEvent(event: Int, payload: ByteArray?) {
        // Ids other than the three subscribed in init fall through the when and are ignored.
        when (event) {
            RoomSocketEvent.KICK.id -> {
                RtkLogger.info(
                    "SelfController::handleSocketServiceEvent::self kicked",
                    mapOf("id" to selfParticipant.id)
                )
                // A coroutine is needed because this callback is not suspending while
                // destroyTransports and onRemovedFromMeeting are. The finally block runs media
                // disposal and the removal notice even when destroyTransports throws or sfuUtils
                // is null.
                scope.launch {
                    try {
                        sfuUtils?.destroyTransports()
                    } finally {
                        mediaUtils.dispose()
                        onRemovedFromMeeting(false)
                    }
                }
            }
            RoomSocketEvent.KICK_ALL.id -> {
                RtkLogger.info(
                    "SelfController::handleSocketServiceEvent::KICK ALL,meeting ended"
                )
                // Same teardown as a single kick, but onRemovedFromMeeting(true) reports the
                // meeting as ended instead of removing only self.
                scope.launch {
                    try {
                        sfuUtils?.destroyTransports()
                    } finally {
                        mediaUtils.dispose()
                        onRemovedFromMeeting(true)
                    }

                }
            }
            PresetSocketEvent.UPDATE_USER_PRESET.id -> {
                RtkLogger.info("SelfController::handleSocketServiceEvent::preset updated")
                // A null payload is only logged and changes nothing.
                payload?.let {
                    val updatePeersPresetResponse = UpdatePeersPresetResponse.ADAPTER.decode(payload)
                    val updatePeersPresets = updatePeersPresetResponse.update_peers_presets
                    // Each entry is matched by comparing its user_ids with the self userId;
                    // entries that do not match are skipped.
                    updatePeersPresets.map {
                        if (it.user_ids == selfParticipant.userId) {
                            RtkLogger.info("SelfController::handleSocketServiceEvent::preset update for self")
                            if (it.patch == null) {
                                RtkLogger.info("SelfController::handleSocketServiceEvent::null patch update for self")
                            } else {
                                // Only the public chat permissions are applied from the patch
                                RtkLogger.info("SelfController::handleSocketServiceEvent::chat patch:: ${it.patch}")
                                // Example: a public patch with only can_send set to true yields
                                // ChatPermissions(true, false, false, current canPinMessage),
                                // because every missing field becomes false.
                                it.patch?.chat?.public_.let { publicChatUpdate ->
                                    if(publicChatUpdate == null){
                                        RtkLogger.info("SelfController::handleSocketServiceEvent::something is null for public chat patch")
                                    } else {
                                        val newChatPermissions = ChatPermissions(
                                            publicChatUpdate.can_send ?: false,
                                            publicChatUpdate.text ?: false,
                                            publicChatUpdate.files ?: false,
                                            selfParticipant.permissions.chat.canPinMessage
                                        )
                                        // copy keeps every non-chat permission as it was;
                                        // canPinMessage is carried over from the current chat
                                        // permissions rather than read from the patch.
                                        selfParticipant.updatePermissions(selfParticipant.permissions.copy(chat = newChatPermissions))
                                        // Emitted after the update, so listeners receive the new
                                        // permissions.
                                        emitEvent { it.onPermissionsUpdated(selfParticipant.permissions) }
                                    }
                                }
                            }
                        }
                    }
                } ?: run {
                    RtkLogger.info("SelfController::handleSocketServiceEvent::null payload for preset update")
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Screen share lifecycle callbacks
    // ---------------------------------------------------------------------------

    /**
     * Called when screen capture starts and a video track is ready.
     */
    fun onScreenShareStarted(screenShareTrack: VideoTrack?) {
        // The track is stored before the flag and the events, so listeners reacting to
        // onScreenShareUpdate(true) can read it; a null track is stored as given. Self listeners
        // hear first, then participant-level listeners via dispatchParticipantUpdate keyed by self
        // id.
        selfParticipant._screenShareTrack = screenShareTrack
        selfParticipant._screenShareEnabled = true

        emitEvent { it.onScreenShareUpdate(true) }
        participantController.dispatchParticipantUpdate(selfParticipant.id) {
            it.onScreenShareUpdate(selfParticipant, true)
        }
    }

    /**
     * Called when screen capture stops.
     */
    fun onScreenShareStopped() {
        // Mirror of onScreenShareStarted: track and flag are cleared before self listeners, then
        // participant-level listeners, are told.
        selfParticipant._screenShareTrack = null
        selfParticipant._screenShareEnabled = false

        emitEvent { it.onScreenShareUpdate(false) }
        participantController.dispatchParticipantUpdate(selfParticipant.id) {
            it.onScreenShareUpdate(selfParticipant, false)
        }
    }

    // ---------------------------------------------------------------------------
    // Pin/unpin
    // ---------------------------------------------------------------------------

    fun onPinned() {
        // State change and both dispatches run in a launched coroutine, so this method returns
        // before _isPinned changes; participant-level listeners hear before self listeners.
        scope.launch {
            selfParticipant._isPinned = true
            participantController.dispatchParticipantUpdate(selfParticipant.id) {
                it.onPinned(selfParticipant)
            }
            emitEvent { it.onPinned() }
        }
    }

    fun onUnpinned() {
        // Mirror of onPinned, clearing _isPinned in the same launched order.
        scope.launch {
            selfParticipant._isPinned = false
            participantController.dispatchParticipantUpdate(selfParticipant.id) {
                it.onUnpinned(selfParticipant)
            }
            emitEvent { it.onUnpinned() }
        }
    }

    // ---------------------------------------------------------------------------
    // Socket room rejoin (used in rejoinRoom flow)
    // ---------------------------------------------------------------------------

    // Atomic sequence number for rejoinRoom(): every call bumps the counter before
    // cancelling the current job.
    private val rejoinRoomGeneration = atomic(0L)
    // Latest launched rejoin job, tracked so cancelMediaReconnect() can cancel it.
    private val rejoinRoomJob: kotlinx.atomicfu.AtomicRef<Job?> = atomic(null)
    // Mutex that keeps rejoin attempts from running joinSocketRoomExt() concurrently.
    private val rejoinRoomMutex = Mutex()

    /**
     * Cancels any in-flight [rejoinRoom] coroutine.
     */
    override fun cancelMediaReconnect() {
        // Bump the generation so an in-flight rejoin drops its result, then
        // cancel its job.
        rejoinRoomGeneration.incrementAndGet()
        // getAndSet(null) takes the registered job out in one step, so a concurrent rejoinRoom or
        // a finishing job cannot also cancel or clear it; with no job registered only the counter
        // changes.
        rejoinRoomJob.getAndSet(null)?.cancel()
    }

    /**
     * Re-joins the socket room and, unless a newer rejoin or a cancel has
     * superseded this one, updates the stage status and emits [reconnectMedia].
     */
    override fun rejoinRoom() {
        // Latest-wins: each call bumps the counter, cancels the rejoin still in
        // flight and launches a fresh lazy coroutine.
        val generation = rejoinRoomGeneration.incrementAndGet()
        // Cancellation is cooperative, so the previous job may still be inside joinSocketRoomExt;
        // the mutex makes the new attempt wait until it leaves.
        rejoinRoomJob.getAndSet(null)?.cancel()
        // LAZY start means the body cannot run, finish and clear rejoinRoomJob before the
        // registration below has happened.
        val newJob = scope.launch(start = CoroutineStart.LAZY) {
            // The lock covers the whole attempt including the finally, so at most one attempt
            // talks to the socket at a time.
            rejoinRoomMutex.withLock {
                try {
                    val selfSocketPeer = joinSocketRoomExt()
                    // First generation check: a newer rejoinRoom or a cancelMediaReconnect during
                    // the socket round trip makes this attempt return without touching stage
                    // status; return@launch still passes through the finally and releases the
                    // lock.
                    if (rejoinRoomGeneration.value != generation) return@launch
                    // Re-derive stage status from the response.
                    selfParticipant._stageStatus = when (selfSocketPeer.stage_type) {
                        // Example: STAGE_TYPE_APPROVED_STAGE becomes ACCEPTED_TO_JOIN_STAGE; any
                        // value not listed, including an unrecognised one, becomes OFF_STAGE.
                        StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                        StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                        StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                        else -> StageStatus.OFF_STAGE
                    }
                    // Set only after a successful join and a still-current generation, together
                    // with the matching flag on metaController.
                    _socketJoined = true
                    // Keep MetaController's socket-joined flag in sync.
                    metaController.setSocketJoined(true)
                    // Second check, because the updates above happen after the first one; an
                    // attempt superseded in between keeps those updates but does not emit
                    // reconnectMedia.
                    if (rejoinRoomGeneration.value != generation) return@launch
                    internalEventsEmitter.emitEvent { it.reconnectMedia() }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Propagate cancellation per kotlinx.coroutines convention.
                    throw e
                } catch (e: Exception) {
                    // Only report the failure if this attempt hasn't been superseded.
                    if (rejoinRoomGeneration.value == generation) {
                        // Only the current generation logs and reports failure, so an older
                        // attempt failing after being superseded cannot cancel the newer
                        // reconnect.
                        RtkLogger.error("SelfController.rejoinRoom failed", e)
                        // Tell internal listeners the reconnect attempt failed.
                        internalEventsEmitter.emitEvent { it.cancelMediaReconnect() }
                    }
                } finally {
                    // Clear our registration from the shared tracker so a
                    // subsequent `cancelMediaReconnect()` does not touch a
                    // finished job.
                    rejoinRoomJob.compareAndSet(kotlinx.coroutines.currentCoroutineContext()[Job], null)
                }
            }
        }
        // Re-check the generation after launching: if a concurrent
        // cancelMediaReconnect() bumped the counter in the meantime, the new
        // job is cancelled instead of being registered and started.
        if (rejoinRoomGeneration.value == generation) {
            // Registered before start so cancelMediaReconnect can find it; the compare-and-set in
            // the job's finally clears the slot only while it still holds this job.
            rejoinRoomJob.value = newJob
            newJob.start()
        } else {
            // The lazy job never ran, so cancelling it needs no cleanup and the job slot is left
            // as the canceller set it.
            newJob.cancel()
        }
    }

    /**
     * Joins the socket room via [JoinRoomRequest] and then fetches all room peers
     * to populate the participant list.
     */
    suspend fun joinSocketRoomExt(): Peer {
        RtkLogger.info("SelfController.joinSocketRoomExt")

        // A failure reading the room uuid does not abort the join; the request is sent with an
        // empty room_uuid instead.
        val roomUuid = try {
            metaController.getRoomUuid()
        } catch (e: Exception) {
            ""
        }

        // The peer sent to the server is built from the self participant's current id, userId,
        // name, custom id and picture.
        val peer = Peer(
            peer_id = selfParticipant.id,
            user_id = selfParticipant.userId,
            display_name = selfParticipant.name,
            custom_participant_id = selfParticipant.customParticipantId,
            display_picture_url = selfParticipant.picture,
        )

        val request = JoinRoomRequest(
            peer = peer,
            room_uuid = roomUuid,
        )

        val joinRoomProto = JoinRoomRequest.ADAPTER.encode(request)

        // request suspends until the socket replies; a null reply is thrown as a failed join,
        // which rejoinRoom turns into an internal cancelMediaReconnect event.
        val responseBytes = sockratesSocketService.request(
            RoomSocketEvent.JOIN_ROOM.id,
            joinRoomProto,
        )

        if (responseBytes == null) {
            RtkLogger.error("SelfController.joinSocketRoomExt::socket response is null")
            throw Exception("Failed to join socket room")
        }

        // A reply without a peer is treated the same as no reply and thrown.
        val selfSocketPeer = PeerInfoResponse.ADAPTER.decode(responseBytes).also { pinnedPeerIdAtJoin = it.pinned_peer_id }.peer
        if (selfSocketPeer == null) {
            RtkLogger.error("SelfController.joinSocketRoomExt::selfSocketPeer is null")
            throw Exception("Failed to join socket room")
        }

        // Fetch all room peers so the participant list is fully populated.
        val roomUsers = getRoomPeersNonPaginated()
        // A failed peer fetch is not fatal: the join still returns the self peer, and only the
        // participant list refresh is skipped.
        if (roomUsers != null) {
            participantController.handleSocketPeers(roomUsers)
        }

        return selfSocketPeer
    }

    /**
     * Fetches all room peers in a single socket request.
     */
    private suspend fun getRoomPeersNonPaginated(): List<Peer>? {
        // Sends GET_ROOM_PEERS_INFO with no body and expects every peer in one reply.
        val responseBytes = sockratesSocketService.request(
            RoomSocketEvent.GET_ROOM_PEERS_INFO.id,
            null,
        )

        if (responseBytes == null) {
            RtkLogger.warn("SelfController.getRoomPeersNonPaginated::socket response is null")
            return null
        }

        // Both a null reply and a decode failure return null, which joinSocketRoomExt treats as a
        // skipped refresh rather than an error.
        return try {
            RoomPeersInfoResponse.ADAPTER.decode(responseBytes).peers
        } catch (e: Exception) {
            RtkLogger.warn("SelfController.getRoomPeersNonPaginated::decode RoomPeersInfoResponse failed")
            null
        }
    }
}
