/*
 * Runs the Live sleep timer, ends a Live room, and loads or deletes saved Live recordings,
 * launching each action in viewModelScope and writing results into one shared state flow. Backend
 * calls go through the repository and run only when its session has a non-blank access token;
 * otherwise an action clears state, ends the room locally, or shows a message. Failures become
 * user messages, while coroutine cancellation is always rethrown.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val api = BringerApiFactory.create()
    private val backendRepository = SpringBackendRepository(context, api)

    /**
     * Holds the single sleep-timer coroutine; setLiveSleepTimer cancels it before starting
     * another, so at most one timer counts down.
     */
    private var liveSleepTimerJob: Job? = null

    /**
     * Every change goes through update with copy, so each coroutine applies its change to the
     * latest state instead of overwriting another's.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    // ---------------------------------------------------------------------
    // LIVE SLEEP / END LIVE / SAVED LIVE RECORDINGS
    // ---------------------------------------------------------------------

    fun setLiveSleepTimer(minutes: Int?) {
        liveSleepTimerJob?.cancel()
        liveSleepTimerJob = null

        // The status text is set even when no Live is active, so minutes = 15 gives "Sleep timer
        // set for 15 min" even if no timer job starts.
        _uiState.update {
            it.copy(
                liveSleepTimerMinutes = minutes,
                liveSleepTimerStatus = if (minutes == null) {
                    "Sleep timer turned off"
                } else {
                    "Sleep timer set for $minutes min"
                }
            )
        }

        if (minutes == null) return
        val activeLiveId = _uiState.value.myProfile.activeLiveId
        // A null minutes value or a missing active Live leaves the old timer cancelled and
        // launches nothing new.
        if (activeLiveId.isNullOrBlank()) return

        liveSleepTimerJob = viewModelScope.launch {
            awaitLiveSleepTimer(minutes, activeLiveId)
        }
    }

    fun endLiveRoom(liveId: String, onEnded: () -> Unit = {}) {
        viewModelScope.launch {
            // Read before finishLiveRoom runs, so it reflects the room's setting as it was when
            // ending began.
            val wasSavingRecording =
                _uiState.value.liveRooms.firstOrNull { it.id == liveId }?.saveLiveRecording == true
            // The backend is only asked to end the Live when signed in and the id is a UUID.
            val backendVerified = backendRepository.session.accessToken.isNullOrBlank().not() &&
                runCatching { UUID.fromString(liveId) }.isSuccess
            // A signed-out user or a non-UUID id such as "local-1" skips the backend, and the room
            // is ended locally only.
            if (backendVerified) {
                try {
                    backendRepository.endLiveRoom(liveId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IOException) {
                    // The Live stays open when the backend could not end it.
                    showMessage(error.message ?: "Could not end the Live and remove its custom gifts.")
                    return@launch
                } catch (error: HttpException) {
                    showMessage(
                        "Could not end the Live (HTTP ${error.code()}); its custom gifts were not removed."
                    )
                    return@launch
                }
            }
            // Local teardown runs only after the backend call succeeded or was skipped; exception
            // types other than the two caught above are not handled and escape the coroutine.
            stopLiveAudioPublishing()
            finishLiveRoom(liveId)
            // Only a backend-ended Live that was saving a recording can have produced a new one,
            // so the list is reloaded just in that case.
            if (backendVerified && wasSavingRecording) refreshLiveRecordings()
            onEnded()
        }
    }

    fun refreshLiveRecordings() {
        // When signed out, the list is emptied without any network call.
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    liveRecordings = emptyList(),
                    isLiveRecordingsLoading = false
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLiveRecordingsLoading = true) }
            try {
                val recordings = backendRepository.myLiveRecordings()
                _uiState.update {
                    it.copy(
                        isLiveRecordingsLoading = false,
                        liveRecordings = recordings.map { response -> response.toModel() }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update { it.copy(isLiveRecordingsLoading = false) }
                showMessage(error.message ?: "Could not load saved Live recordings.")
            }
        }
    }

    fun deleteLiveRecording(roomId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to delete saved Live recordings.")
            return
        }
        // Only one delete runs at a time, so taps while one is in flight are ignored.
        if (_uiState.value.deletingLiveRecordingRoomId != null) return

        viewModelScope.launch {
            _uiState.update { it.copy(deletingLiveRecordingRoomId = roomId) }
            try {
                backendRepository.deleteLiveRecording(roomId)
                // The item is removed locally only after the backend call returns; on failure the
                // list stays unchanged.
                _uiState.update { state ->
                    state.copy(
                        liveRecordings = state.liveRecordings.filterNot { it.roomId == roomId },
                        deletingLiveRecordingRoomId = null
                    )
                }
                showMessage("Saved Live recording deleted.")
            } catch (error: CancellationException) {
                // The in-flight marker is cleared even on cancellation, so later deletes are not
                // blocked.
                _uiState.update { it.copy(deletingLiveRecordingRoomId = null) }
                throw error
            } catch (error: Exception) {
                _uiState.update { it.copy(deletingLiveRecordingRoomId = null) }
                showMessage(error.message ?: "Could not delete the Live recording.")
            }
        }
    }
}
