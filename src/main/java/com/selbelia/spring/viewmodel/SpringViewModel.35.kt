/*
 * Keeps one screen state for the user's own profile and per-owner fan boards, sends profile edits
 * and board fetches through the backend repository, and folds the server replies back into that
 * state. A profile save runs in viewModelScope and goes in order: session token check, avatar URI
 * check, updateMe, an optional photo upload, then a merge into both myProfile and the users list.
 * Voice profile changes only touch local state. Fan board refreshes replace one owner's entry in a
 * map. Failures are reported as messages, while coroutine cancellation is always rethrown.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiUpdateUserRequest
import com.selbelia.spring.data.ApiUserResponse
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.FanBoardMessage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application to be com.selbelia.spring.SpringApplication, or
     * building this view model throws ClassCastException.
     */
    private val backendRepository: SpringBackendRepository = (application as com.selbelia.spring.SpringApplication).backendRepository

    /**
     * Every method writes here through copy, so each change keeps the other SpringUiState fields
     * as they were.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    fun updateMyProfile(
        nickname: String,
        bioNotice: String,
        country: String,
        gender: String,
        birthday: String,
        customAvatarUri: String?,
        onComplete: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                // A missing or blank token stops the save before any network call, and the catch
                // below turns it into a message and onComplete(false).
                if (backendRepository.session.getAccessToken().isNullOrBlank()) {
                    throw IOException("Sign in to save profile changes.")
                }
                val state = _uiState.value
                val currentProfile = state.myProfile
                // The avatar needs work only when a non-blank URI differs from the current one, so
                // an unchanged URI or null skips both validation and upload.
                val remoteAvatarChanged = customAvatarUri != currentProfile.customAvatarUri && !customAvatarUri.isNullOrBlank()
                val scheme = customAvatarUri?.let { Uri.parse(it).scheme }?.lowercase()
                if (remoteAvatarChanged && scheme !in setOf("content", "http", "https")) {
                    throw IOException("The selected profile photo URI is invalid.")
                }
                val request = ApiUpdateUserRequest(
                    nickname = nickname.trim(),
                    bio = bioNotice.trim(),
                    country = country,
                    gender = gender,
                    birthday = birthday,
                    avatarUrl = customAvatarUri.takeIf { remoteAvatarChanged && scheme in setOf("http", "https") },
                )
                var updated: ApiUserResponse = backendRepository.updateMe(request)
                var avatarUploadError: Exception? = null
                // Local photos are uploaded separately; a failed upload keeps the saved details.
                if (remoteAvatarChanged && scheme == "content") {
                    try {
                        // The upload response replaces the updateMe response, so the merged
                        // profile carries the newly uploaded avatar.
                        updated = backendRepository.uploadProfileAvatar(Uri.parse(customAvatarUri))
                    } catch (uploadError: Exception) {
                        // Cancellation is rethrown so the coroutine stops instead of being
                        // reported as a failed upload.
                        if (uploadError is CancellationException) throw uploadError
                        avatarUploadError = uploadError
                    }
                }
                val saved = currentProfile.copy(
                    id = updated.id,
                    nickname = updated.nickname,
                    bio = updated.bio ?: bioNotice.trim(),
                    country = updated.country,
                    gender = updated.gender,
                    birthday = updated.birthday,
                    uniqueId = updated.uniqueId,
                    avatarUrl = updated.avatarUrl,
                    hasDefaultAvatar = updated.avatarUrl.isNullOrBlank(),
                )
                _uiState.update { current ->
                    current.copy(
                        myProfile = saved,
                        users = current.users.map { profile -> if (profile.id == saved.id) saved else profile },
                        statusMessage = avatarUploadError?.let {
                            "Profile details saved, but photo upload failed: ${it.message ?: "Please try saving again."}"
                        } ?: "Profile updated",
                    )
                }
                // The caller gets false when the photo failed, even though the details were
                // already saved.
                onComplete(avatarUploadError == null)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Any failure before the state update, including one from updateMe, leaves the
                // state untouched.
                showMessage(error.message ?: "Profile update failed")
                onComplete(false)
            }
        }
    }

    fun saveVoiceProfile(durationSec: Int, filePath: String?) {
        // Only local state changes here, and nothing is sent to the backend repository.
        _uiState.update { state ->
            val updatedProfile = state.myProfile.copy(
                voiceDurationSec = durationSec,
                voiceFilePath = filePath,
            )
            state.copy(
                myProfile = updatedProfile,
                users = state.users.map { if (it.id == updatedProfile.id) updatedProfile else it },
                statusMessage = "Voice profile saved!",
            )
        }
    }

    fun refreshFanBoard(ownerId: String) {
        viewModelScope.launch {
            try {
                val posts = backendRepository.fanBoardPosts(ownerId)
                val mapped = posts.map { post ->
                    FanBoardMessage(
                        id = post.id,
                        authorId = post.authorId,
                        authorName = post.authorName,
                        authorAvatar = CoverArtKey.ASMR_NIGHT,
                        text = post.text,
                        mentionLabel = post.mentionLabel,
                        isPrivate = post.isPrivate,
                        createdAt = post.createdAt,
                    )
                }
                // Adding the pair replaces any earlier list for ownerId and keeps the other
                // owners' boards unchanged.
                _uiState.update { it.copy(fanBoards = it.fanBoards + (ownerId to mapped)) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // On failure, the boards already loaded for this owner are kept as they were.
                _uiState.update { it.copy(statusMessage = "Could not load FanBoard") }
            }
        }
    }
}
