/*
 * Checks a Cast's title, duration and audio file, then in a coroutine uploads the audio and any
 * local cover, creates the Cast on the backend and puts it at the head of the UI state's cast
 * list. Progress and messages all pass through one MutableStateFlow. The isPublishingCast flag is
 * set before the coroutine starts and cleared in finally, so only one publish runs at a time.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiCreateCastRequest
import com.selbelia.spring.data.SpringApiClient
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringSession
import com.selbelia.spring.data.SpringSessionStore
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CoverArtKey
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    // API foundation

    private val backendRepository = run {
        val session = SpringSessionStore(application)
        // The same session store is shared by the session wrapper and the repository, and
        // handleSessionExpired is handed in as the expiry callback.
        SpringBackendRepository(SpringApiClient(SpringSession(session, ::handleSessionExpired)), session)
    }

    private val _uiState = MutableStateFlow(SpringUiState())

    /** Uploads the recorded or imported audio file and creates a server-backed Cast. */
    fun publishCast(title: String, tags: List<String>, durationSec: Int, customCoverUri: String?, audioFilePath: String?, onPublished: (String) -> Unit) {
        // Ignores repeat calls while a publish is in flight, because the flag is cleared only in
        // the finally block below.
        if (_uiState.value.isPublishingCast) return
        if (backendRepository.session.accessToken.isNullOrBlank()) { showMessage("Sign in to publish this Cast."); return }
        val cleanTitle = title.trim()
        // The length is measured after trimming, so "  ab  " counts as 2 characters and is
        // rejected.
        if (cleanTitle.length !in 3..20) { showMessage("Title must be 3 to 20 characters."); return }
        if (durationSec !in 30..300) { showMessage("Audio must be between 30 seconds and 5 minutes."); return }
        // A path is kept only if it names a regular file with at least one byte, so a missing or
        // empty file becomes null.
        val safeAudioPath = audioFilePath?.takeIf { File(it).isFile && File(it).length() > 0L }
        if (safeAudioPath == null) { showMessage("Record or import an audio file before publishing this Cast."); return }
        // The flag is set before launch, so a second call that arrives before the coroutine runs
        // still sees it.
        _uiState.update { it.copy(isPublishingCast = true) }
        viewModelScope.launch {
            try {
                val profile = _uiState.value.myProfile
                val audioAsset = backendRepository.uploadAudioFile(safeAudioPath, "cast_audio")
                // Only local content/file URIs are uploaded; remote cover references are passed through as-is.
                val uploadedCoverImageKey = customCoverUri
                    ?.let(Uri::parse)
                    ?.takeIf { it.scheme == "content" || it.scheme == "file" }
                    ?.let { backendRepository.uploadCastCover(it) }
                // Covers already on the server keep their string form here. Content and file URIs
                // give null, so a cover fills only one of the two request fields.
                val coverAssetKey = customCoverUri
                    ?.takeIf { it.startsWith("http://") || it.startsWith("https://") || it.startsWith("/v1/") }
                val response = backendRepository.createCast(
                    ApiCreateCastRequest(
                        title = title.trim(),
                        audioAssetKey = audioAsset.assetId,
                        durationSec = durationSec,
                        coverAssetKey = uploadedCoverImageKey,
                        coverImageKey = coverAssetKey,
                        tags = tags,
                    ),
                )
                // Without an ID the Cast cannot be listed or reported to the caller, so the
                // missing ID is raised as an error and shown as a message.
                val castId = response.id ?: throw IOException("The server created the Cast without returning its ID.")
                // The local item keeps the original cover URI and audio path. If no tags were
                // given, it falls back to "Cast" and "Audio".
                val published = CastItem(
                    id = castId,
                    title = title.trim(),
                    ownerProfileId = profile.id,
                    ownerNickname = profile.nickname,
                    ownerAvatarKey = profile.avatarKey,
                    coverArtKey = CoverArtKey.ACOUSTIC_STAGE,
                    customCoverUri = customCoverUri,
                    tags = tags.ifEmpty { listOf("Cast", "Audio") },
                    durationSec = durationSec,
                    heatScore = 0L,
                    hearts = 0,
                    replies = 0,
                    postedLabel = "Just now",
                    localAudioPath = safeAudioPath,
                    audioAssetKey = audioAsset.assetId,
                )
                // Any entry with the same ID is removed before the new item is put first, so this
                // Cast never appears twice.
                _uiState.update { current ->
                    current.copy(
                        casts = listOf(published) + current.casts.filterNot { it.id == published.id },
                        toastMessage = "Cast published!",
                    )
                }
                onPublished(castId)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // shown as an error.
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not publish this Cast.")
            } finally {
                // Runs after success, failure and cancellation alike, so the publishing flag is
                // always released.
                _uiState.update { it.copy(isPublishingCast = false) }
            }
        }
    }

}
