/*
 * Keeps the live-room screen state in a single MutableStateFlow and runs backend work in
 * viewModelScope. Sending chat first appends an optimistic local message with a temporary id. It
 * then posts the text and either reconciles that entry with the server id or removes it on
 * failure. The cleanup helpers tear down server-side room and listener state. The listener-session
 * helper hands any error back to its caller, while the room helper reports it through showMessage.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.reconcileLiveChatMessage
import com.selbelia.spring.model.takeCodePoints
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(SpringUiState())

    /**
     * Waits 25 seconds, then asks cleanupFailedLiveRoom to discard the recording; a non-null
     * result means the cleanup could not be confirmed and is shown to the user. Because it runs in
     * viewModelScope, clearing the view model during the delay cancels it.
     */
    private fun scheduleFailedLiveRoomCleanup(roomId: String) {
        viewModelScope.launch {
            delay(25_000)
            val cleanupError = cleanupFailedLiveRoom(
                roomId = roomId,
                discardRecording = true
            )
            cleanupError?.let { error ->
                showMessage("Server room cleanup could not be confirmed: ${error.message ?: "unknown error"}")
            }
        }
    }

    /**
     * Returns null on success and the caught exception otherwise, so the caller chooses how to
     * report it. A timeout arrives here as a TimeoutCancellationException, which is an Exception
     * and is returned as well.
     */
    private suspend fun cleanupLiveListenerSession(roomId: String, sessionId: String): Exception? =
        try {
            // Runs even if the caller is cancelled, bounded by a 5 second timeout.
            withContext(NonCancellable) {
                withTimeout(5_000) {
                    backendRepository.cleanupLiveListenerSession(roomId, sessionId)
                }
            }
            null
        } catch (error: Exception) {
            error
        }

    fun sendLiveChat(liveId: String, text: String) {
        connectLiveRoom(liveId)
        // Text that is blank after trimming returns before anything is shown; longer text is cut
        // to 100 code points.
        val message = text.trim().takeCodePoints(100)
        if (message.isEmpty()) return
        // An unknown room id returns silently, although connectLiveRoom has already run.
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId } ?: return
        if (room.isFrozen || room.isKicked) {
            showMessage(if (room.isKicked) "You were removed from this room" else "Chat is frozen")
            return
        }

        val name = if (_uiState.value.isLoggedIn) _uiState.value.myProfile.nickname else "Guest Listener"
        // Role is null when the current profile is not among liveMembers.
        val currentRole = _uiState.value.liveMembers.firstOrNull {
            it.id == _uiState.value.myProfile.id
        }?.role
        // The random UUID makes the pending id unique, so the later reconcile or removal touches
        // only this message.
        val localTemporaryId = "chat_${UUID.randomUUID()}"
        val liveMessage = LiveChatMessage(
            id = localTemporaryId,
            name = name,
            text = message,
            avatarKey = _uiState.value.myProfile.avatarKey,
            customAvatarUri = _uiState.value.myProfile.customAvatarUri,
            isDefaultLogoAvatar = _uiState.value.myProfile.isDefaultLogoAvatar,
            senderId = _uiState.value.myProfile.id,
            role = currentRole
        )

        // Show the message locally right away; it is reconciled or removed once the server answers.
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.map { room ->
                    if (room.id == liveId) room.copy(messages = room.messages + liveMessage) else room
                }
            )
        }

        // Without an access token the message stays local only: it is never posted and never
        // removed.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                val response = backendRepository.postLiveMessage(
                    streamId = liveId,
                    message = message
                )
                // A blank id is treated like a missing one, and the pending message keeps its
                // temporary id.
                val canonicalId = response.id?.takeIf { it.isNotBlank() }
                if (canonicalId == null) {
                    showMessage(
                        "Live chat was sent, but the server did not confirm its message ID."
                    )
                } else {
                    // Only the matching room's list is passed to reconcileLiveChatMessage with the
                    // pending and server ids.
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id != liveId) room
                                else room.copy(
                                    messages = room.messages.reconcileLiveChatMessage(
                                        pendingId = liveMessage.id,
                                        canonicalId = canonicalId
                                    )
                                )
                            }
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id != liveId) room
                            else room.copy(messages = room.messages.filterNot { it.id == liveMessage.id })
                        }
                    )
                }
                // By this point the optimistic entry has been removed by its temporary id, so a
                // failed send leaves no trace in the room.
                showMessage(error.message ?: "Live chat server sync failed")
            }
        }
    }

}
