/*
 * Holds the screen's UI state in a state flow and changes the like status of live rooms in it.
 * Without an access token a like only flips locally. With a token the change is shown
 * optimistically, sent to the backend, then replaced by the server's liked flag and count, or
 * rolled back with a message if the request fails. A mutex makes signed-in like changes run one at
 * a time, so each one reads the state left by the previous one. refreshLiveLikeState copies the
 * server's current like state for one room into the same flow.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.LiveRoom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(SpringUiState())
    /**
     * Makes signed-in like and unlike coroutines run one after another, so a second tap waits
     * until the first request's result or rollback is in the state.
     */
    private val liveLikeMutationMutex = Mutex()

    /**
     * Toggles the room whose id matches; an id not in liveRooms leaves every room as it was.
     */
    fun likeLiveRoom(liveId: String) {
        val token = backendRepository.session.accessToken
        if (token.isNullOrBlank()) {
            // Without a session the like is only toggled locally.
            _uiState.update { state ->
                state.copy(
                    liveRooms = state.liveRooms.map { room ->
                        if (room.id == liveId) {
                            // The count moves with the new flag and is clamped at zero, so a liked
                            // room showing 0 becomes unliked at 0 rather than -1.
                            val liked = !room.isLiked
                            room.copy(
                                isLiked = liked,
                                likeCount = (room.likeCount + if (liked) 1 else -1).coerceAtLeast(0)
                            )
                        } else {
                            room
                        }
                    }
                )
            }
            return
        }

        viewModelScope.launch {
            liveLikeMutationMutex.withLock {
                // Read inside the lock so it reflects any earlier mutation; it is also the
                // snapshot used for rollback, and a room missing from the list ends the coroutine
                // without a request.
                val previous = _uiState.value.liveRooms.find { it.id == liveId } ?: return@launch
                val optimisticLiked = !previous.isLiked
                // Optimistic update before the server confirms.
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) {
                                room.copy(
                                    isLiked = optimisticLiked,
                                    likeCount = (room.likeCount + if (optimisticLiked) 1 else -1).coerceAtLeast(0)
                                )
                            } else {
                                room
                            }
                        }
                    )
                }
                try {
                    // The request follows the optimistic flag, so an unliked room with 5 likes
                    // first shows 6 and then sends a like request.
                    val response = if (optimisticLiked) {
                        backendRepository.likeLiveRoom(liveId)
                    } else {
                        backendRepository.unlikeLiveRoom(liveId)
                    }
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id == liveId) {
                                    // The server's values replace the optimistic guess, whatever
                                    // the local plus or minus one produced.
                                    room.copy(isLiked = response.liked, likeCount = response.likeCount)
                                } else {
                                    room
                                }
                            }
                        )
                    }
                } catch (error: CancellationException) {
                    // Rethrown before the general catch so cancellation propagates instead of
                    // being rolled back and shown as a sync error.
                    throw error
                } catch (error: Exception) {
                    // Roll back to the state before the optimistic update.
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id == liveId) {
                                    // Restores the snapshot taken before the optimistic change,
                                    // touching only this room.
                                    room.copy(isLiked = previous.isLiked, likeCount = previous.likeCount)
                                } else {
                                    room
                                }
                            }
                        )
                    }
                    // HTTP failures use the repository's server message if there is one, else a
                    // text with the status code; other failures use the exception's message.
                    val message = if (error is HttpException) {
                        backendRepository.serverErrorMessage(error)
                            ?: "Live like request failed (HTTP ${error.code()})."
                    } else {
                        error.message ?: "Live like server sync failed"
                    }
                    showMessage(message)
                }
            }
        }
    }

    /**
     * Fetches the server's like flag and count for one room and writes them into the state;
     * without a token it returns at once.
     */
    private fun refreshLiveLikeState(liveId: String) {
        val token = backendRepository.session.accessToken
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val response = backendRepository.liveRoomLikes(liveId)
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) {
                                room.copy(isLiked = response.liked, likeCount = response.likeCount)
                            } else {
                                room
                            }
                        }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed refresh leaves the room's state unchanged and only passes a message to
                // showMessage.
                showMessage(error.message ?: "Could not sync Live likes")
            }
        }
    }
}
