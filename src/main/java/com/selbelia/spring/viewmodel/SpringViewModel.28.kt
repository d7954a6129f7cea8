/*
 * Keeps the cast screen state in a MutableStateFlow and changes it at once when the user acts.
 * Only when the repository session has a non-blank access token does it then sync the change with
 * the backend in viewModelScope coroutines. A failed save toggle keeps its local change, while a
 * failed reply is removed again; both failures go to showMessage.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.CastReply
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository()

    private val _uiState = MutableStateFlow(SpringUiState())

    fun toggleSaveCast(castId: String) {
        // nextSaved is worked out before the update runs. A cast that is not found counts as
        // saved, so wasSaved true makes nextSaved false.
        val wasSaved = _uiState.value.casts.firstOrNull { it.id == castId }?.isSaved ?: true
        val nextSaved = !wasSaved
        _uiState.update { state ->
            state.copy(
                casts = state.casts.map { cast ->
                    if (cast.id == castId) cast.copy(isSaved = !cast.isSaved) else cast
                }
            )
        }

        // Without a token the toggle stays local only.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                backendRepository.setCastSaved(castId, nextSaved)
            }.onFailure { error -> showMessage(error.message ?: "Cast save sync failed") }
        }
    }

    fun loadCastReplies(castId: String) {
        viewModelScope.launch {
            fetchCastReplies(castId)
        }
    }

    fun addCastReply(castId: String, text: String) {
        // Text that is only whitespace is dropped before any state changes.
        val clean = text.trim()
        if (clean.isEmpty()) return
        val me = _uiState.value.myProfile
        // The id built from the current milliseconds lets the failure path remove exactly this
        // reply. Prepending it makes it appear first.
        val optimistic = CastReply(
            id = "cr_${System.currentTimeMillis()}",
            authorId = me.id,
            authorName = me.nickname,
            text = clean,
            timestamp = "Just now"
        )
        _uiState.update { state ->
            state.copy(
                casts = state.casts.map { cast ->
                    if (cast.id == castId) cast.copy(replies = listOf(optimistic) + cast.replies) else cast
                }
            )
        }
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                backendRepository.replyCast(castId, clean)
            }.onSuccess {
                // On success, the replies are fetched again in a separate coroutine.
                loadCastReplies(castId)
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        casts = state.casts.map { cast ->
                            if (cast.id == castId) cast.copy(replies = cast.replies.filterNot { it.id == optimistic.id }) else cast
                        }
                    )
                }
                showMessage(error.message ?: "Cast reply sync failed")
            }
        }
    }

}
