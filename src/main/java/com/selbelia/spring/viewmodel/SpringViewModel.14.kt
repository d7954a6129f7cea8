/*
 * Holds the screen's UI state in one StateFlow and fills it from the backend repository.
 * loadConnections fetches the first page of followers or followed users (50 per page) and
 * remembers which user and which direction were asked for. loadMoreConnections reuses those two
 * fields, plus the cursor from the last response, to append the next page. Vote summaries are
 * written into every matching entry of the user list and into the own profile.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiVoiceCharacterVoteSummaryResponse
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.UserProfile
import com.selbelia.spring.model.VoiceCharacterVoteCount
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(SpringUiState())
    private val backendRepository = SpringBackendRepository(application)
    /**
     * Written only by loadConnections and read by loadMoreConnections. While connectionUserId is
     * null, paging does nothing.
     */
    private var connectionUserId: String? = null
    private var connectionFollowing: Boolean = false

    fun loadConnections(userId: String, following: Boolean) {
        // With no usable access token this returns before the target fields change, so a later
        // loadMoreConnections still pages the previous target.
        if (backendRepository.getSession().accessToken.isNullOrBlank()) return
        connectionUserId = userId
        connectionFollowing = following
        viewModelScope.launch {
            // The old list and cursor are cleared before the request runs. This keeps another
            // user's entries off screen, and a loadMoreConnections call made meanwhile finds a
            // null cursor and returns.
            _uiState.update {
                it.copy(
                    connectionUsers = emptyList(),
                    connectionNextCursor = null,
                    isLoadingConnections = true
                )
            }
            runCatching {
                val response = if (following) {
                    backendRepository.following(userId, count = 50)
                } else {
                    backendRepository.followers(userId, count = 50)
                }
                // Pairs the mapped users with the next cursor. An exception from the request or
                // from mapping goes to onFailure, which turns off the loading flag.
                response.items.map { mapPublicUser(it) } to response.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    it.copy(
                        connectionUsers = users,
                        connectionNextCursor = nextCursor,
                        isLoadingConnections = false
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isLoadingConnections = false) }
                showMessage(err.message ?: "Could not load connections")
            }
        }
    }

    fun loadMoreConnections() {
        val userId = connectionUserId ?: return
        // A null cursor means either no first page has loaded yet or the last page had no
        // successor, so no request is made.
        val cursor = _uiState.value.connectionNextCursor ?: return
        if (backendRepository.getSession().accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingConnections = true) }
            runCatching {
                val response = if (connectionFollowing) {
                    backendRepository.following(userId, cursor = cursor, count = 50)
                } else {
                    backendRepository.followers(userId, cursor = cursor, count = 50)
                }
                response.items.map { mapPublicUser(it) } to response.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    it.copy(
                        connectionUsers = it.connectionUsers + users,
                        connectionNextCursor = nextCursor,
                        isLoadingConnections = false
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isLoadingConnections = false) }
                showMessage(err.message ?: "Could not load more connections")
            }
        }
    }

    /**
     * If withVoiceCharacterVotes throws, the exception leaves update before anything is stored, so
     * the state stays as it was.
     */
    private fun applyVoiceCharacterVoteSummary(
        userId: String,
        summary: ApiVoiceCharacterVoteSummaryResponse
    ) = _uiState.update { state ->
        val users = state.users.map { profile ->
            if (profile.id == userId) profile.withVoiceCharacterVotes(userId, summary) else profile
        }
        val myProfile = if (state.myProfile.id == userId) {
            state.myProfile.withVoiceCharacterVotes(userId, summary)
        } else {
            state.myProfile
        }
        state.copy(
            myProfile = myProfile,
            // Keep the own profile's entry in the user list in sync with myProfile
            users = users.map { profile -> if (profile.id == myProfile.id) myProfile else profile }
        )
    }

    private fun UserProfile.withVoiceCharacterVotes(
        userId: String,
        summary: ApiVoiceCharacterVoteSummaryResponse
    ): UserProfile {
        // The summary's userId and this profile's id must both equal the requested userId.
        if (summary.userId != userId || id != userId) {
            throw IOException("The Voice Profile vote response did not match the requested creator.")
        }
        val counts = summary.characters.map { count ->
            VoiceCharacterVoteCount(
                character = count.character,
                votes = count.votes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            )
        }
        return copy(
            voiceCharacter = counts.firstOrNull()?.character,
            voiceCharacterVotes = summary.totalVotes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            voiceCharacterVoteCounts = counts,
            voiceCharacterMyVote = summary.myVote
        )
    }

    /**
     * The public entry point always starts with reset reconnect attempts.
     */
    fun connectLiveRoom(roomId: String) = connectLiveRoom(roomId, resetReconnectAttempts = true)
}
