/*
 * Hosts a Live audio room from setup to publishing. createLiveRoom holds a single creation slot on
 * a mutex, starts the preparing notification and shows a room card right away. It then asks the
 * backend to create the room, stores the returned media routing fields in the pending fields, and
 * swaps the local card for the server's card. startLiveAudioPublishing reads those pending fields
 * to start LiveBroadcastService, then waits on its state flow until publishing starts or fails. On
 * failure each path stops the service, calls finishLiveRoom and asks the backend to end the room,
 * where a 404 counts as already ended. createLiveRoom clears the pending fields at the start, so
 * it must succeed before publishing starts.
 */
package com.selbelia.spring.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.LiveBroadcastConfig
import com.selbelia.spring.data.LiveBroadcastService
import com.selbelia.spring.data.LiveBroadcastStatus
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LivePublishProtocol
import com.selbelia.spring.model.LiveRoom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every write to the state below goes through update, which replaces the whole SpringUiState
     * with a copy.
     */
    private val backendRepository = SpringBackendRepository(application)
    private val _uiState = MutableStateFlow(SpringUiState())

    // Temporary state variables to hold provider/routing info from the createLive API response.
    private var pendingLiveRtmpName: String? = null
    private var pendingLiveSrtUrl: String? = null
    /**
     * Of the pending fields only the provider is required: startLiveAudioPublishing throws when it
     * is null, and the others are passed on even when null.
     */
    private var pendingLiveMediaProvider: LiveMediaProvider? = null
    private var pendingLiveMediaMeetingId: String? = null
    private var pendingLiveMediaAuthToken: String? = null
    // Prevents double taps from creating two rooms.
    private val liveRoomCreationMutex = Mutex()

    /**
     * Returns right away; the backend work runs in viewModelScope. onCreated gets the server room
     * id only when creation succeeds and the broadcast service is still on this room.
     */
    fun createLiveRoom(
        title: String, greeting: String, keyword: String,
        isFanLive: Boolean, isLiveCallEnabled: Boolean,
        isAgeRestricted: Boolean,
        publishProtocol: LivePublishProtocol = LivePublishProtocol.SRT,
        customCoverUri: String? = null,
        invitedFanIds: List<String> = emptyList(),
        onCreated: (String) -> Unit
    ) {
        val currentUser = backendRepository.session.accessToken
        if (currentUser.isNullOrBlank()) { showMessage("Sign in to host a Live."); return }
        // The isLiveNow check comes first, so the lock is not taken when already live. tryLock
        // does not suspend: a second tap finds the lock held and gets a message instead of
        // waiting.
        if (_uiState.value.myProfile.isLiveNow || !liveRoomCreationMutex.tryLock()) {
            showMessage("A Live is already starting or active.")
            return
        }

        try {
            // If this throws, the coroutine's finally block has not been entered yet, so the lock
            // has to be released here.
            LiveBroadcastService.startPreparing(getApplication())
        } catch (e: Exception) {
            liveRoomCreationMutex.unlock()
            showMessage(e.message ?: "Could not start the Live microphone notification")
            return
        }
        var rollbackRequired = true
        _uiState.update { it.copy(isBroadcastPreparing = true) }

        val host = _uiState.value.myProfile
        // The local id comes from the clock. At 1234 ms it would be "live_1234", and it is used
        // until the server returns its own id.
        val id = "live_${System.currentTimeMillis()}"
        val room = LiveRoom(
            id = id,
            title = title.trim(),
            greeting = greeting.trim().ifBlank { "Welcome to ${host.nickname}'s room!" },
            djId = host.id,
            djName = host.nickname,
            djAvatar = host.avatarKey,
            djCustomAvatarUri = host.customAvatarUri,
            djIsDefaultAvatar = host.isDefaultLogoAvatar,
            coverArt = coverForRoom(title, greeting, keyword),
            customCoverUri = customCoverUri,
            backgroundKey = keyword,
            genres = listOf(keyword, if (isFanLive) "FanLive" else "Live"),
            listenerCount = 1,
            likeCount = 0,
            giftCount = 0,
            isFanLive = isFanLive,
            isDjChoiceLive = host.isDjChoice,
            isLiveCallEnabled = isLiveCallEnabled,
            isAgeRestricted = isAgeRestricted,
            isEnded = false,
            publishProtocol = publishProtocol,
            totalListenerCount = 0,
            startedAt = System.currentTimeMillis(),
            invitedFanIds = invitedFanIds,
            messages = listOf(LiveChatMessage(
                id = "sys_${System.currentTimeMillis()}",
                senderName = "System", text = "Broadcast started. Say hello to listeners!",
                isSystem = true
            ))
        )
        // Shows the room before the server answers. Rooms from other DJs are kept and any other
        // room of this host is dropped, so [A by host, B by other] becomes [new, B].
        _uiState.update {
            it.copy(
                liveRooms = listOf(room) + it.liveRooms.filter { r -> r.djId != host.id || r.id == id },
                myProfile = host.copy(isLiveNow = true, currentLiveRoomId = id)
            )
        }
        // backendRoomId starts as the idempotency key and becomes resp.id once a response arrives.
        // So an HTTP failure before any response ends the room by the key.
        val idempotencyKey = UUID.randomUUID().toString()
        val backendRoomId = Ref.ObjectRef<String?>().apply { element = idempotencyKey }
        val backendRoomCreated = Ref.BooleanRef()

        // Dismisses the preparing notification only if the service is still on the local id, then
        // clears the preparing flag in every case.
        fun dismissPreparingBroadcast() {
            if (rollbackRequired) {
                LiveBroadcastService.dismissPreparingIfMatches(id)
            }
            _uiState.update {
                it.copy(isBroadcastPreparing = false)
            }
        }

        // Clearing these means a provider or URL from an earlier room cannot be reused for this
        // one.
        pendingLiveRtmpName = null
        pendingLiveSrtUrl = null
        pendingLiveMediaProvider = null
        pendingLiveMediaMeetingId = null
        pendingLiveMediaAuthToken = null

        viewModelScope.launch {
            try {
                // An empty invite list is sent as null. The same idempotency key goes with the
                // request.
                val resp = backendRepository.createLive(CreateLiveRequest(id, room.title, room.greeting, room.backgroundKey, isFanLive, room.isLiveCallEnabled, room.isAgeRestricted, invitedFanIds.ifEmpty { null }, publishProtocol, customCoverUri, null, idempotencyKey))
                backendRoomId.element = resp.id
                backendRoomCreated.element = true
                // Stash the new response fields in temporary ViewModel variables
                pendingLiveRtmpName = resp.agora_channel_name
                pendingLiveSrtUrl = resp.srt_url
                pendingLiveMediaProvider = resp.media_provider
                pendingLiveMediaMeetingId = resp.media_meeting_id
                pendingLiveMediaAuthToken = resp.media_auth_token
                // The join token is stored under the server id, not the local id.
                _uiState.update { it.copy(liveJoinTokens = it.liveJoinTokens + (resp.id to resp.join_token)) }
                val confirmedRoom = roomCard(resp)
                // Swaps in the server's card. The filter drops the local-id card because its id
                // differs from resp.id, for example "live_1234" versus the server's id.
                _uiState.update { s ->
                    s.copy(
                        liveRooms = listOf(confirmedRoom) + s.liveRooms.filter { it.djId != host.id || it.id == resp.id },
                        myProfile = s.myProfile.copy(isLiveNow = true, currentLiveRoomId = resp.id)
                    )
                }
                if (rollbackRequired) {
                    // Keep the preparing notification only while the service is still on this room.
                    val broadcastStillMatches = LiveBroadcastService.broadcastState.value.let {
                        it.roomId == id &&
                            it.status in setOf(
                                LiveBroadcastStatus.PREPARING,
                                LiveBroadcastStatus.STARTING,
                                LiveBroadcastStatus.PUBLISHING
                            )
                    }
                    if (broadcastStillMatches) {
                        // Rekeys the service from the local id to the server id, so later state
                        // checks such as the wait in startLiveAudioPublishing match resp.id.
                        LiveBroadcastService.updateRoomId(id, resp.id)
                    } else {
                        // The rollback order is: stop audio, end the server room, finish by server
                        // id, dismiss the notification, then report.
                        stopLiveAudioPublishing(id)
                        val cleanupError = cleanupFailedLiveRoom(resp.id)
                        finishLiveRoom(resp.id)
                        dismissPreparingBroadcast()
                        if (cleanupError == null) {
                            showMessage("Microphone permission was not granted. The Live was closed.")
                        } else {
                            showMessage("Microphone permission was not granted, but cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                        }
                        // Skips onCreated. The finally block still releases the mutex.
                        return@launch
                    }
                }
                dismissPreparingBroadcast()
                onCreated(resp.id)
            } catch (e: CancellationException) {
                // On cancellation a room that exists on the server is ended by its server id;
                // otherwise only the local id is finished. Cancellation is rethrown so the
                // coroutine still ends as cancelled.
                if (rollbackRequired) {
                    stopLiveAudioPublishing(id)
                    if (backendRoomCreated.element) {
                        backendRoomId.element?.let { finishLiveRoom(it) }
                        val cleanupError = cleanupFailedLiveRoom(backendRoomId.element ?: return@launch)
                        finishLiveRoom(backendRoomId.element ?: return@launch)
                        if (cleanupError != null) {
                            showMessage("Live creation was cancelled, but cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                        }
                    } else {
                        finishLiveRoom(id)
                    }
                    dismissPreparingBroadcast()
                } else {
                    if (backendRoomCreated.element) backendRoomId.element?.let { removeLiveFromUi(it, host.id) }
                }
                throw e
            } catch (e: Exception) {
                // Only HTTP failures reach the server cleanup. It uses whichever id backendRoomId
                // holds: the idempotency key before a response, resp.id after one.
                val cleanupError = when (e) {
                    // Only a failed HTTP call needs the server room to be ended.
                    is HttpException -> cleanupFailedLiveRoom(backendRoomId.element ?: return@launch)
                    else -> null
                }
                // Stops the service by the local id while rollback applies, otherwise by the
                // server id.
                stopLiveAudioPublishing(if (rollbackRequired) id else backendRoomId.element)
                if (backendRoomCreated.element) backendRoomId.element?.let { finishLiveRoom(it) }
                if (rollbackRequired) dismissPreparingBroadcast()
                // The card is removed here only when no server room was created. Otherwise
                // finishLiveRoom above was called with the server id.
                if (!backendRoomCreated.element) removeLiveFromUi(id, host.id)
                showMessage(e.message ?: "Could not start the Live audio")
                if (cleanupError != null) showMessage("Server room cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
            } finally {
                // Runs on every path, including return@launch and cancellation, so each launched
                // attempt frees the creation slot.
                liveRoomCreationMutex.unlock()
            }
        }
    }

    /**
     * Needs createLiveRoom to have filled pendingLiveMediaProvider first. An rtmpName argument
     * takes precedence over the pending RTMP name.
     */
    fun startLiveAudioPublishing(
        roomId: String,
        protocol: LivePublishProtocol,
        rtmpName: String? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        viewModelScope.launch {
            try {
                // Ensure RECORD_AUDIO permission is granted
                if (ContextCompat.checkSelfPermission(
                        getApplication(),
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Microphone permission is required to start a Live")
                }

                // A missing provider throws IllegalStateException, which the catch below handles
                // like any other start failure.
                LiveBroadcastService.start(
                    getApplication(),
                    LiveBroadcastConfig(
                        roomId,
                        pendingLiveMediaProvider
                            ?: throw IllegalStateException("Live creation response is missing media_provider"),
                        protocol,
                        "",
                        rtmpName ?: pendingLiveRtmpName,
                        pendingLiveSrtUrl,
                        pendingLiveMediaMeetingId,
                        pendingLiveMediaAuthToken
                    )
                )
                // Wait until the service has either started publishing this room or failed.
                val terminal = LiveBroadcastService.broadcastState.first {
                    // first suspends until a state for this roomId is PUBLISHING or FAILED. States
                    // for other rooms are ignored. There is no timeout, so only cancellation ends
                    // the wait early.
                    it.roomId == roomId &&
                        (it.status == LiveBroadcastStatus.PUBLISHING || it.status == LiveBroadcastStatus.FAILED)
                }
                // A FAILED state becomes an exception, so one catch block handles every start
                // failure.
                if (terminal.status == LiveBroadcastStatus.FAILED) throw IllegalStateException(
                    terminal.error ?: "Could not start Live audio publishing"
                )
                showMessage("Live audio publishing started")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unlike the creation path, this cleanup asks the backend to discard the
                // recording.
                stopLiveAudioPublishing(roomId)
                finishLiveRoom(roomId)
                val cleanupError = cleanupFailedLiveRoom(roomId, discardRecording = true)
                showMessage(e.message ?: "Could not start Live audio publishing")
                if (cleanupError != null) showMessage("Server room cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                // Runs only after local and server cleanup have been tried.
                onFailure?.invoke()
            }
        }
    }

    /**
     * A null roomId is passed to LiveBroadcastService.stop unchanged.
     */
    private fun stopLiveAudioPublishing(roomId: String? = null) {
        LiveBroadcastService.stop(getApplication(), roomId)
    }

    fun toggleLiveAudioMute(liveId: String) {
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId }
        // An unknown liveId gives a null djId, which never equals the profile id, so it is refused
        // too.
        if (room?.djId != _uiState.value.myProfile.id) {
            showMessage("Only the Live host can mute the microphone.")
            return
        }
        // The new value is the opposite of the UI flag, not a value read from the service.
        val shouldMute = !_uiState.value.isLiveAudioMuted
        // If the service rejects the change, the UI flag is left as it was.
        if (!LiveBroadcastService.setMuted(liveId, shouldMute)) {
            showMessage("Microphone mute is available while you are broadcasting.")
            return
        }
        _uiState.update { it.copy(isLiveAudioMuted = shouldMute) }
        showMessage(if (shouldMute) "Microphone muted" else "Microphone unmuted")
    }

    /** Ends a Live room whose startup failed. Returns the error, or null on
     *  success; a 404 counts as success because the room is already gone. */
    private suspend fun cleanupFailedLiveRoom(
        roomId: String,
        discardRecording: Boolean = false,
    ): Exception? = try {
        // discardRecording is true only when called from startLiveAudioPublishing's failure path.
        backendRepository.endLiveRoom(roomId, discardRecording)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        // 404: the room no longer exists on the server.
        e.takeUnless { it.code() == 404 }
    } catch (e: Exception) {
        e
    }
}
