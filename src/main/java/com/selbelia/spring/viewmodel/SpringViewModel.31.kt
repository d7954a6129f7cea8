/*
 * Keeps one SpringUiState flow and changes Casts and Talks through SpringBackendRepository. A Cast
 * is removed from state only after the backend delete succeeds. Talk create, edit and delete
 * change local state first and then call the backend in viewModelScope. A failed edit or delete
 * puts back the Talk captured before the change. Each change first checks that the item's owner id
 * equals myProfile.id, and CancellationException is rethrown so that cancelling the scope is never
 * shown to the user as a failure.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.model.TalkItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    private val backendRepository = SpringBackendRepository(application)
    private val _uiState = MutableStateFlow(SpringUiState())

    fun deleteCast(castId: String) {
        // Only one Cast deletion runs at a time: a call made while deletingCastId is set returns
        // without doing anything.
        if (_uiState.value.deletingCastId != null) return
        val cast = _uiState.value.casts.firstOrNull { it.id == castId }
        // An unknown castId gives the same message as a Cast owned by someone else, because both
        // fail this one check.
        if (cast == null || cast.djId != _uiState.value.myProfile.id) {
            showMessage("Only your own Casts can be deleted.")
            return
        }
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to delete this Cast.")
            return
        }

        // The flag is set before launching, so a second call made before the coroutine starts is
        // already blocked by the guard above.
        _uiState.update { it.copy(deletingCastId = castId) }
        viewModelScope.launch {
            try {
                backendRepository.deleteCast(castId)
                // When the active player shows the deleted Cast, closePlayer is called before the
                // Cast leaves the list.
                if (_uiState.value.activePlayer?.itemId == castId) {
                    closePlayer()
                }
                _uiState.update { state ->
                    state.copy(
                        casts = state.casts.filterNot { it.id == castId },
                        toastMessage = "Cast deleted."
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrowing lets cancellation end the coroutine without a message, and the
                // finally block still clears the flag.
                throw cancelled
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not delete this Cast.")
            } finally {
                // This runs after success, failure and cancellation, so the guard never stays
                // stuck on this castId.
                _uiState.update { it.copy(deletingCastId = null) }
            }
        }
    }

    fun createTalk(
        title: String,
        text: String,
        bgColor: TalkBgColor,
        textSizeSp: Int,
        textColorHex: Long,
        customImageUri: String?,
        isOneDayOnly: Boolean,
        isProfilePrivate: Boolean
    ): String {
        val myProfile = _uiState.value.myProfile
        
        // Text is trimmed and cut to 200 characters. A title is cut to 160, and a blank title
        // becomes null, so "   " is stored as no title.
        val finalText = text.trim().take(200)
        val finalTitle = title.trim().take(160).takeIf { it.isNotBlank() }
        
        // The millisecond-based id is sent to the backend as talkId and returned to the caller, so
        // the local and remote Talk share one id.
        val newTalk = TalkItem(
            id = "talk_" + System.currentTimeMillis(),
            authorId = myProfile.id,
            authorName = myProfile.nickname,
            authorAvatarKey = myProfile.avatarKey,
            text = finalText,
            title = finalTitle,
            bgColor = bgColor,
            customImageUri = customImageUri,
            textSize = textSizeSp,
            textColorHex = textColorHex,
            isOneDayOnly = isOneDayOnly,
            isProfilePrivate = isProfilePrivate,
            timeAgoLabel = "Just now"
        )
        
        // The new Talk is put at the head of the list and shows before any backend call, even when
        // the user is signed out.
        _uiState.update { state ->
            state.copy(
                talks = listOf(newTalk) + state.talks,
                toastMessage = "Talk posted!"
            )
        }
        
        // Sync the new Talk to the backend only when signed in
        if (!backendRepository.session.accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                try {
                    val imageUrl = if (!customImageUri.isNullOrBlank() &&
                        (customImageUri.startsWith("content://") || customImageUri.startsWith("file://"))
                    ) {
                        backendRepository.uploadTalkImage(myProfile.id, Uri.parse(customImageUri))
                    } else {
                        customImageUri
                    }
                    backendRepository.createTalk(
                        content = finalText,
                        title = finalTitle,
                        talkId = newTalk.id,
                        customImageUrl = imageUrl,
                        bgColor = bgColor,
                        isOneDayOnly = false,
                        isProfilePrivate = isProfilePrivate
                    )
                } catch (e: Exception) {
                    // The Talk stays in the local state when the sync fails
                    println("Talk backend sync failed: ${e.message}")
                }
            }
        }
        return newTalk.id
    }

    fun updateTalk(talkId: String, title: String, text: String, isProfilePrivate: Boolean) {
        // An unknown talkId is ignored silently, with no message.
        val talk = _uiState.value.talks.find { it.id == talkId } ?: return
        if (talk.authorId != _uiState.value.myProfile.id) {
            showMessage("Only the Talk owner can edit it")
            return
        }
        val finalTitle = title.trim().take(160).takeIf { it.isNotBlank() }
        val finalText = text.trim().take(200)
        // Blank text is checked after trimming, so text of only spaces is rejected and state is
        // left unchanged.
        if (finalText.isBlank()) {
            showMessage("Talk text cannot be blank")
            return
        }
        // The edit is applied locally before the backend call; the talk captured above is the
        // snapshot restored if the call fails.
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map {
                    if (it.id == talkId) {
                        it.copy(text = finalText, title = finalTitle, isProfilePrivate = isProfilePrivate)
                    } else {
                        it
                    }
                }
            )
        }
        viewModelScope.launch {
            try {
                backendRepository.updateTalk(talkId, finalTitle, finalText, isProfilePrivate)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Put the previous version of the Talk back
                _uiState.update { state ->
                    state.copy(talks = state.talks.map { if (it.id == talkId) talk else it })
                }
                showMessage(error.message ?: "Could not update this Talk.")
            }
        }
    }

    fun deleteTalk(talkId: String) {
        // An unknown talkId returns quietly; only an owner mismatch shows a message.
        val talk = _uiState.value.talks.find { it.id == talkId } ?: return
        if (talk.authorId != _uiState.value.myProfile.id) {
            showMessage("Only the Talk owner can delete it")
            return
        }
        _uiState.update { state ->
            state.copy(
                talks = state.talks.filter { it.id != talkId }
            )
        }
        // On failure the removed Talk is put back at the front of the list, not at its earlier
        // position, and any later local edits to other Talks are kept.
        viewModelScope.launch {
            try {
                backendRepository.deleteTalk(talkId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Put the removed Talk back
                _uiState.update { state -> state.copy(talks = listOf(talk) + state.talks) }
                showMessage(error.message ?: "Could not delete this Talk.")
            }
        }
    }

}
