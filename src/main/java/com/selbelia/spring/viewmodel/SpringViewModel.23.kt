/*
 * Keeps live-room screen state in one state flow and runs member and chat-moderation calls against
 * the backend repository in viewModelScope coroutines. Each action calls the repository first and
 * only on success rewrites the matching room or the member list with copy-based updates. A failed
 * call leaves state untouched and shows the error text through showMessage. Member refreshes can
 * carry a socket generation, so a response that arrives after the socket has moved on is dropped.
 * Cancellation is always rethrown so work stops with the scope.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.LiveRoom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    private val backendRepository: SpringBackendRepository = TODO()
    private val _uiState = MutableStateFlow(SpringUiState())

    /**
     * Read together with liveSocketRoomId in refreshLiveMembers to decide whether a refresh tied
     * to a socket is still current.
     */
    private var liveSocketGeneration = 0L
    private var liveSocketRoomId: String? = null

    fun refreshLiveMembers(
        liveId: String,
        preserveNewerSpCount: Boolean = false,
        expectedSocketGeneration: Long? = null
    ) {
        // Without a non-blank access token the refresh silently does nothing, with no message
        // shown.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val response = backendRepository.liveRoomMembers(liveId)
                // Drop the result if the live socket has moved on since this refresh was requested
                if (expectedSocketGeneration != null && (expectedSocketGeneration != liveSocketGeneration || liveSocketRoomId != liveId)) {
                    // For example, a refresh requested at generation 3 whose response arrives
                    // after the generation became 4, or after the room id changed, makes no state
                    // change.
                    return@launch
                }
                _uiState.update { state ->
                    state.copy(
                        liveMembers = response.items,
                        liveRooms = state.liveRooms.map { room: LiveRoom ->
                            if (room.id == liveId) {
                                // Negative server counts are clamped to 0. With
                                // preserveNewerSpCount, a server count of 5 against a local 8
                                // keeps 8. A null server count keeps the local value.
                                room.copy(
                                    isFrozen = response.chatFrozen,
                                    spCount = response.spoonCount?.coerceAtLeast(0)?.let { serverSpoons ->
                                        if (preserveNewerSpCount) maxOf(room.spCount, serverSpoons) else serverSpoons
                                    } ?: room.spCount
                                )
                            } else room
                        }
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it and show
                // an error.
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not load room members")
            }
        }
    }

    fun setLiveMemberRole(liveId: String, userId: String, role: String) {
        viewModelScope.launch {
            try {
                backendRepository.setLiveMemberRole(liveId, userId, role)
                // This launches a separate coroutine, so the message below appears before the new
                // member list arrives. No generation is passed, so that result is always applied.
                refreshLiveMembers(liveId)
                showMessage(if (role == "manager") "Manager added" else "Manager removed")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not update member role")
            }
        }
    }

    fun kickLiveMember(liveId: String, userId: String) {
        viewModelScope.launch {
            try {
                backendRepository.kickLiveMember(liveId, userId)
                // The kicked user is removed locally instead of refetching. The member count is
                // clamped so that a count of 0 stays 0.
                _uiState.update { state ->
                    state.copy(
                        liveMembers = state.liveMembers.filter { it.id != userId },
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) room.copy(memberCount = (room.memberCount - 1).coerceAtLeast(0)) else room
                        }
                    )
                }
                showMessage("Listener removed until this room ends")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not remove listener")
            }
        }
    }

    fun toggleFreezeChat(liveId: String) {
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId } ?: return
        val profile = _uiState.value.myProfile
        // Manager status comes from the last loaded liveMembers, so it is only as fresh as the
        // latest refresh.
        val canModerate = room.djId == profile.id || _uiState.value.liveMembers.any {
            it.id == profile.id && it.role == "manager"
        }
        if (!canModerate) {
            showMessage("Only the host or manager can freeze chat")
            return
        }
        // The target is taken from the state snapshot before launching, so two quick taps both
        // request the same value.
        val shouldFreeze = !room.isFrozen
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to change chat moderation")
            return
        }
        viewModelScope.launch {
            try {
                backendRepository.setLiveChatFrozen(liveId, shouldFreeze)
                _uiState.update { state ->
                    state.copy(liveRooms = state.liveRooms.map {
                        // The flag is written only after the server call succeeds.
                        if (it.id == liveId) it.copy(isFrozen = shouldFreeze) else it
                    })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not change chat moderation")
            }
        }
    }

}
