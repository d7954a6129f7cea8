/*
 * Holds the screen state of Talks as a MutableStateFlow of SpringUiState and keeps each Talk's
 * comment list in step with the backend through SpringBackendRepository. Each operation first maps
 * a Talk's local id to its backendId from the current state and calls the repository. It then
 * rewrites only the matching Talk with copy inside update, leaving the other Talks untouched.
 * Loading uses a per-Talk isLoadingComments flag and a next-page cursor, while posting and
 * deleting patch the list once the backend call succeeds. Failures end in showMessage, and
 * cancellation is always rethrown.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.TalkComment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState        = MutableStateFlow(SpringUiState())

    private val backendRepository = SpringBackendRepository()

    /**
     * A null cursor loads the first page, and a non-null cursor must equal the Talk's stored
     * commentsNextCursor. The call returns silently when the Talk is unknown, has no backendId, is
     * already loading or there is no access token.
     */
    fun loadTalkComments(talkId: String, cursor: String? = null) {
        val talk = _uiState.value.talks.firstOrNull { it.id == talkId } ?: return
        val backendId = talk.backendId ?: return
        // For example, if the stored cursor is p2 and the call passes p1, the call is dropped, so
        // a stale or repeated request cannot append an old page. A null cursor skips this check
        // but still waits for any load in progress.
        if (talk.isLoadingComments || cursor != null && talk.commentsNextCursor != cursor) return
        if (backendRepository.session.accessToken.isNullOrBlank()) return

        // Setting the flag before launching makes a second call stop at the check above, so only
        // one request per Talk runs at a time.
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map {
                    if (it.id == talkId) it.copy(isLoadingComments = true) else it
                },
            )
        }

        viewModelScope.launch {
            try {
                val result = backendRepository.talkComments(backendId, cursor = cursor)
                val incoming = result.items.map {
                    TalkComment(it.id, it.authorId, it.authorNickname, it.text, it.createdAt)
                }
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { item ->
                            if (item.id != talkId) return@map item
                            item.copy(
                                // A null cursor replaces the comments; a later page is appended without duplicates.
                                comments = if (cursor == null) incoming
                                    else (item.comments + incoming).distinctBy { comment -> comment.id },
                                commentsNextCursor = result.nextCursor,
                                isLoadingComments = false,
                            )
                        },
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation of viewModelScope ends the job without a failure
                // message.
                throw error
            } catch (error: Exception) {
                // Clears only the loading flag and keeps the existing comments and cursor, so the
                // same page can be requested again.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map {
                            if (it.id == talkId) it.copy(isLoadingComments = false) else it
                        },
                    )
                }
                showMessage(error.message ?: "Could not load Talk comments.")
            }
        }
    }

    /**
     * Suspends until the backend answers and returns true only when the comment was created. Blank
     * text or text over 500 characters returns false without a message.
     */
    suspend fun postTalkComment(talkId: String, text: String): Boolean {
        val trimmed = text.trim()
        if (text.isBlank() || text.length > 500) return false
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to comment on a Talk.")
            return false
        }
        // A Talk that is missing and a Talk without a backendId both lead to the same syncing
        // message.
        val backendId = _uiState.value.talks.firstOrNull { it.id == talkId }?.backendId
        if (backendId == null) {
            showMessage("This Talk is still syncing. Try again shortly.")
            return false
        }
        return try {
            val created = backendRepository.createTalkComment(backendId, trimmed)
            val comment = TalkComment(
                created.id, created.authorId, created.authorNickname, created.text, created.createdAt,
            )
            _uiState.update { state ->
                state.copy(
                    talks = state.talks.map {
                        // The new comment goes first, and any copy with the same id already
                        // fetched by a page load is dropped, so it appears once.
                        if (it.id == talkId) it.copy(comments = listOf(comment) + it.comments.filterNot { c -> c.id == comment.id })
                        else it
                    },
                    message = "Comment posted.",
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            showMessage(error.message ?: "Could not post this comment.")
            false
        }
    }

    fun deleteTalkComment(talkId: String, commentId: String) {
        val backendId = _uiState.value.talks.firstOrNull { it.id == talkId }?.backendId
        if (backendId == null) { showMessage("This Talk is still syncing. Try again shortly."); return }
        // The comment leaves the local list only after the backend delete succeeds. On failure the
        // list stays as it was.
        viewModelScope.launch {
            try {
                backendRepository.deleteTalkComment(backendId, commentId)
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map {
                            if (it.id == talkId) it.copy(comments = it.comments.filterNot { c -> c.id == commentId })
                            else it
                        },
                        message = "Comment deleted.",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not delete this comment.")
            }
        }
    }

}
