/*
 * Resolves where a Cast's audio lives, records it on the active player state, then starts
 * playback, streaming cached remote audio for http(s) URLs and playing anything else directly. The
 * active item can change while audio is resolved or playback starts, so each step first checks
 * that this Cast is still the active player. One starter serves one playback, and its
 * playCountRequestStarted flag lets the start callback send the play count report once. Errors
 * clear the player and show a message, while cancellation is rethrown.
 */
package com.selbelia.spring.viewmodel

import androidx.lifecycle.viewModelScope
import com.selbelia.spring.model.CastItem
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class CastPlaybackStarter(
    private val cast: CastItem,
    private val model: SpringViewModel,
) {
    private var playCountRequestStarted = false

    suspend operator fun invoke() {
        try {
            // A non-blank backend asset id always wins. Otherwise the local recording must exist
            // as a regular file, or the IOException reaches the catch below.
            val syncedAudioPath = if (!cast.audioAssetId.isNullOrBlank()) {
                model.backendRepository.audioPlayback(cast.audioAssetId).playbackUrl
            } else {
                cast.audioFilePath?.takeIf { File(it).isFile }
                    ?: throw IOException("This Cast has no available audio recording.")
            }
            // The user may have switched to another item while the audio was being resolved.
            if (model._uiState.value.activePlayer?.itemId != cast.id) return
            model._uiState.update { state ->
                state.copy(
                    activePlayer = state.activePlayer
                        ?.takeIf { it.itemId == cast.id }
                        ?.copy(audioFilePath = syncedAudioPath),
                )
            }
            val remoteReportItemId = cast.id
            if (syncedAudioPath.startsWith("http://") || syncedAudioPath.startsWith("https://")) {
                model.audioEngine.startCachedCastPlayback(
                    playbackUrl = syncedAudioPath,
                    audioAssetId = cast.audioAssetId.orEmpty(),
                    onStarted = {
                        if (model._uiState.value.activePlayer?.itemId == remoteReportItemId) {
                            model.startPlayerTicker()
                            // The flag is set before launching, so a repeated onStarted cannot
                            // start a second play count request.
                            if (!playCountRequestStarted) {
                                val reportAssetId = cast.audioAssetId
                                // A report needs both an asset id and a signed-in session token.
                                // Without either, nothing is sent and the flag stays false.
                                if (!reportAssetId.isNullOrBlank() &&
                                    model.backendRepository.session.accessToken.isNullOrBlank() == false
                                ) {
                                    playCountRequestStarted = true
                                    model.viewModelScope.launch {
                                        // One key per Cast until the count is confirmed, so retries are not counted twice.
                                        val key = model.pendingCastPlayIdempotencyKeys.getOrPut(cast.id) { UUID.randomUUID().toString() }
                                        runCatching { model.recordCastPlayWithRetry(cast.id, key) }.onSuccess { counted ->
                                            model.pendingCastPlayIdempotencyKeys.remove(cast.id)
                                            model._uiState.update { state ->
                                                state.copy(casts = state.casts.map { if (it.id == counted.castId) it.copy(playCount = counted.playCount) else it })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    },
                    onCompletion = model::onAudioTrackFinished,
                    onError = {
                        // A Cast the user has left neither stops the newer player nor shows an error.
                        if (model._uiState.value.activePlayer?.itemId != remoteReportItemId) return@startCachedCastPlayback
                        model.playerTickerJob?.cancel()
                        model._uiState.update { state ->
                            if (state.activePlayer?.itemId == remoteReportItemId) {
                                // A failure clears the player only while it still shows this Cast,
                                // leaving a newer selection untouched.
                                state.copy(activePlayer = null)
                            } else {
                                state
                            }
                        }
                        model.showMessage("Could not play this Cast. Refresh and try again.")
                    },
                )
            } else {
                model.audioEngine.startPlayback(syncedAudioPath, model::onAudioTrackFinished)
                // Local playback starts the ticker at once instead of waiting for a start
                // callback.
                model.startPlayerTicker()
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a playback error.
            throw error
        } catch (error: Exception) {
            // Errors surface only if this Cast is still active. A user who moved on sees no
            // message.
            if (model._uiState.value.activePlayer?.itemId == cast.id) {
                model._uiState.update { it.copy(activePlayer = null) }
                model.showMessage(error.message ?: "Could not play this Cast.")
            }
        }
    }
}
