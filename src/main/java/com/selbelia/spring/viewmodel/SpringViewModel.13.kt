/*
 * Loads a user's public profile, Voice Profile vote summary and Voice Profile playback URL from
 * the backend repository and merges each result into one shared MutableStateFlow of UI state. Each
 * entry point returns at once unless the session holds a non-blank access token. It then runs its
 * requests in viewModelScope, so they stop when the ViewModel is cleared. Every request has its
 * own try block, and writes go through update, so overlapping launches merge into the latest
 * state.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository()

    private val _uiState = MutableStateFlow(SpringUiState())

    fun loadPublicProfile(userId: String) {
        // With no usable token the call does nothing: no request is made and no message is shown.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val profile = mapPublicUser(backendRepository.publicProfile(userId))
                _uiState.update { state ->
                    val updatedUsers = state.users.map { if (it.id == userId) profile else it }
                    // Upsert by id: an existing entry is replaced in place, otherwise the profile
                    // is prepended; with users [a, b], loading c gives [c, a, b], while reloading
                    // a gives [a', b].
                    state.copy(users = if (updatedUsers.any { it.id == userId }) updatedUsers else listOf(profile) + updatedUsers)
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working, since the broad Exception catch
                // below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load profile.")
                // Without the profile there is nothing to attach votes or playback to.
                return@launch
            }
            // Votes and playback are fetched independently, so a failed vote request still lets
            // the playback URL load.
            try {
                applyVoiceCharacterVoteSummary(userId, backendRepository.voiceCharacterVotes(userId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load Voice Profile votes.")
            }
            try {
                val playbackUrl = backendRepository.voiceProfilePlaybackUrl(userId)
                // Only the users list is patched here; a user missing from the list at this point
                // is left unchanged.
                _uiState.update { state ->
                    state.copy(
                        users = state.users.map { profile ->
                            if (profile.id == userId) profile.copy(voicePlaybackUrl = playbackUrl) else profile
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load the Voice Profile.")
            }
        }
    }

    fun loadVoiceCharacterVotes(userId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                applyVoiceCharacterVoteSummary(userId, backendRepository.voiceCharacterVotes(userId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load Voice Profile votes.")
            }
        }
    }

    fun loadVoiceProfilePlayback(userId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val playbackUrl = backendRepository.voiceProfilePlaybackUrl(userId)
                _uiState.update { state ->
                    val updatedUsers = state.users.map { profile ->
                        if (profile.id == userId) {
                            profile.copy(voicePlaybackUrl = playbackUrl)
                        } else {
                            profile
                        }
                    }
                    // The signed-in profile gets the same URL, and the users entry with its id is
                    // then replaced by it, so both copies stay identical.
                    val updatedMyProfile = if (state.myProfile.id == userId) {
                        state.myProfile.copy(voicePlaybackUrl = playbackUrl)
                    } else {
                        state.myProfile
                    }
                    state.copy(
                        myProfile = updatedMyProfile,
                        users = updatedUsers.map { profile ->
                            if (profile.id == updatedMyProfile.id) updatedMyProfile else profile
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load the Voice Profile.")
            }
        }
    }
}
