/*
 * Manages the listener side of a live room: which room socket and listener session are active, how
 * they are torn down, room minimizing, and reactions to playback stop requests. disconnectLiveRoom
 * is the central teardown. closeListenerLiveRoom and handleListenerPlaybackStopRequest either
 * route into it or only patch UI state, depending on whether the room owns the socket. The
 * liveSocketRoomId and liveListenerSessionId fields are the shared state that all these paths
 * compare against. Leaves the backend did not confirm go into a LiveListenerLeaveQueue and are
 * retried on the IO dispatcher.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ListenerPlaybackStopRequest
import com.selbelia.spring.data.LiveAudioPlaybackStatus
import com.selbelia.spring.data.LiveListenerLeaveQueue
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.data.LiveListenerPlaybackState
import com.selbelia.spring.data.LiveRouteExitPolicy
import com.selbelia.spring.data.PendingLiveListenerLeave
import com.selbelia.spring.data.SpringBackendRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application)
    private var liveSocketRoomId: String? = null
    /**
     * Incremented on every disconnect, so any value read before a disconnect no longer equals the
     * current one.
     */
    private var liveSocketGeneration = 0L
    private var liveListenerSessionId: String? = null
    private val _uiState = MutableStateFlow(SpringUiState())
    private var liveHeartbeatJob: Job? = null
    private var liveSocketReconnectJob: Job? = null

    fun disconnectLiveRoom(force: Boolean = false, leaveBackend: Boolean = true) {
        val roomId = liveSocketRoomId
        // A minimized room stays connected unless the disconnect is forced.
        if (roomId != null && _uiState.value.minimizedLiveRoomId == roomId) {
            if (!force) return
            _uiState.update { it.copy(minimizedLiveRoomId = null) }
        }
        val session = liveListenerSessionId
        // The backend leave needs both a room and a session id, plus a non-blank access token. It
        // is launched without waiting, so the local teardown below never blocks on the network.
        if (leaveBackend && roomId != null && session != null) {
            if (!backendRepository.session.accessToken.isNullOrBlank()) {
                viewModelScope.launch {
                    runCatching { backendRepository.leaveLiveRoom(roomId, session) }
                        .onFailure { showMessage(it.message ?: "Live listener leave failed") }
                }
            }
        }
        // Jobs are cancelled and the ids are cleared before the UI reset, so no heartbeat or
        // reconnect keeps running for a room that is no longer tracked.
        liveHeartbeatJob?.cancel()
        liveHeartbeatJob = null
        liveSocketReconnectJob?.cancel()
        liveSocketReconnectJob = null
        liveSocketGeneration++
        liveSocketRoomId = null
        liveListenerSessionId = null
        // Stops the playback service, then resets the audio URLs, playback status and listener
        // playback to their empty defaults.
        LiveListenerPlaybackService.stop(getApplication())
        _uiState.update {
            it.copy(
                liveAudioUrls = emptyList(),
                liveAudioPlaybackStatus = LiveAudioPlaybackStatus.IDLE,
                liveListenerPlayback = LiveListenerPlaybackState()
            )
        }
        backendRepository.liveSocket.close()
    }

    fun disconnectLiveRoomOnRouteExit(roomId: String) {
        // Uses the default non-forced disconnect, so a room that is still minimized survives even
        // if the policy allows disconnecting.
        if (LiveRouteExitPolicy.shouldDisconnect(roomId, _uiState.value.minimizedLiveRoomId)) disconnectLiveRoom()
    }

    fun minimizeLiveRoom(roomId: String) {
        // Unknown ids are ignored, so minimizedLiveRoomId only holds a room present in liveRooms
        // at the time of the call.
        if (_uiState.value.liveRooms.any { it.id == roomId }) _uiState.update { it.copy(minimizedLiveRoomId = roomId) }
    }

    fun closeListenerLiveRoom(roomId: String) {
        val playback = LiveListenerPlaybackService.playbackState.value
        // If the playback service holds this room with a session, the stop is left entirely to
        // requestUserStop and no local state changes here.
        if (playback.roomId == roomId && !playback.sessionId.isNullOrBlank()) {
            LiveListenerPlaybackService.requestUserStop(getApplication(), roomId, playback.sessionId)
            return
        }
        if (liveSocketRoomId == roomId) {
            disconnectLiveRoom(force = true)
        } else {
            _uiState.update {
                it.copy(
                    minimizedLiveRoomId = if (it.minimizedLiveRoomId == roomId) null else it.minimizedLiveRoomId,
                    liveAudioPlaybackStatus = if (it.liveListenerPlayback.roomId == roomId) LiveAudioPlaybackStatus.IDLE else it.liveAudioPlaybackStatus,
                    liveListenerPlayback = if (it.liveListenerPlayback.roomId == roomId) LiveListenerPlaybackState() else it.liveListenerPlayback
                )
            }
        }
    }

    private fun handleListenerPlaybackStopRequest(request: ListenerPlaybackStopRequest) {
        val ownsActiveSocket = liveSocketRoomId == request.roomId &&
            liveListenerSessionId == request.sessionId
        // The room is already held by a different listener session.
        val ownsPlaybackSession = (liveSocketRoomId == request.roomId &&
            liveListenerSessionId != request.sessionId) ||
            (LiveListenerPlaybackService.playbackState.value.roomId == request.roomId &&
                LiveListenerPlaybackService.playbackState.value.sessionId != request.sessionId)
        // The retry runs on IO independently of the teardown below, which proceeds at once.
        if (!request.leaveRequestSucceeded) {
            viewModelScope.launch(Dispatchers.IO) {
                retryPendingListenerLeaves(
                    PendingLiveListenerLeave(
                        roomId = request.roomId,
                        sessionId = request.sessionId
                    )
                )
            }
        }
        when {
            // leaveBackend is false because the request already carries the outcome of the backend
            // leave.
            ownsActiveSocket -> disconnectLiveRoom(
                force = true,
                leaveBackend = false
            )
            !ownsPlaybackSession -> {
                _uiState.update {
                    it.copy(
                        minimizedLiveRoomId =
                            if (it.minimizedLiveRoomId == request.roomId) {
                                null
                            } else {
                                it.minimizedLiveRoomId
                            }
                    )
                }
            }
        }
    }

    // If the new request cannot be persisted, only that request is retried directly.
    private suspend fun retryPendingListenerLeaves(
        addFirst: PendingLiveListenerLeave? = null
    ) {
        // A fresh queue instance is created on every call.
        val queue = LiveListenerLeaveQueue(getApplication())
        if (addFirst != null) {
            try {
                queue.enqueue(addFirst.roomId, addFirst.sessionId)
            } catch (error: Exception) {
                Log.e(
                    "SpringViewModel",
                    "Could not persist pending Live leave request",
                    error
                )
                retryLiveListenerLeave(addFirst, queue)
                return
            }
        }
        // If reading fails, nothing is retried this time, including addFirst even though it was
        // just enqueued.
        val requests = try {
            queue.pending()
        } catch (error: Exception) {
            Log.e("SpringViewModel", "Could not read pending Live leave requests", error)
            return
        }
        // Entries are retried one at a time in the order pending() returns them, and addFirst is
        // handled like any other entry.
        for (pending in requests) {
            retryLiveListenerLeave(pending, queue)
        }
    }

}
