/*
 * Sends fan board posts, deletions and user block changes to the backend repository from
 * coroutines in viewModelScope, keeping UI data in one shared SpringUiState flow. After a
 * successful post or delete it calls refreshFanBoard for the same owner. Failures other than
 * cancellation become an error string in that state.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiFanBoardPostRequest
import com.selbelia.spring.data.SpringBackendRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(
    application: Application,
    private val backendRepository: SpringBackendRepository = SpringBackendRepository(application.applicationContext),
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(SpringUiState())

    fun postFanBoardMessage(ownerId: String, text: String, mentionLabel: String?, isPrivate: Boolean) {
        // Messages are trimmed and capped at 100 characters; blank ones are dropped.
        val cleanText = text.trim().take(100)
        // For example, "   " trims to empty and launches nothing, while a 150-character message is
        // sent as its first 100.
        if (cleanText.isEmpty()) return
        viewModelScope.launch {
            try {
                backendRepository.createFanBoardPost(
                    ownerId,
                    ApiFanBoardPostRequest(
                        cleanText,
                        mentionLabel,
                        isPrivate,
                    ),
                )
                refreshFanBoard(ownerId)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops with its scope and no error is
                // shown.
                if (error is CancellationException) throw error
                _uiState.update { it.copy(error = "Could not post FanBoard message") }
            }
        }
    }

    fun deleteFanBoardMessage(ownerId: String, messageId: String) {
        viewModelScope.launch {
            try {
                backendRepository.deleteFanBoardPost(ownerId, messageId)
                refreshFanBoard(ownerId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _uiState.update { it.copy(error = "Could not delete FanBoard message") }
            }
        }
    }

    fun toggleBlockUser(userId: String) {
        val profile = _uiState.value.users.firstOrNull { it.id == userId }
        // This is taken from the old flag before the local flip. An unknown userId gives false,
        // and the map below then changes nothing.
        val nextBlocked = profile != null && !profile.isBlocked
        // Flip the block flag locally first, then sync with the backend when signed in.
        _uiState.update { state ->
            state.copy(
                users = state.users.map { user ->
                    if (user.id == userId) user.copy(isBlocked = !user.isBlocked) else user
                },
            )
        }
        // Without a non-blank token the change stays local. A failed sync shows a message but does
        // not undo the local flip.
        val accessToken = backendRepository.session.accessToken
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching { backendRepository.setBlocked(userId, nextBlocked) }
                    .onFailure { showMessage(it.message ?: "Block sync failed") }
            }
        }
    }

}
