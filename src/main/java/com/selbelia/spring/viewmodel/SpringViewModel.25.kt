/*
 * Holds the app's screen state in a single state flow and runs Live-recording actions against the
 * backend repository. A recording download takes a URL from the repository and hands the file
 * transfer to Android's DownloadManager, which writes it to public Downloads. Ending a Live room
 * first tears down the socket connection if it is for that room. It then removes the room from
 * state, clears the profile's live flags and picks a status message based on whether a recording
 * was expected. Backend recording responses are mapped to UI items through a private extension.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiLiveRecordingResponse
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.LiveRecordingItem
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    val backendRepository = SpringBackendRepository(
        application,
        TokenStore(application)
    )

    /**
     * All screen state lives in this flow, and changes are made with update and copy so each
     * change replaces the whole state object.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    /**
     * Id of the room the live socket is connected to, or null; finishLiveRoom compares it with the
     * ending room to decide whether to disconnect.
     */
    private var liveSocketRoomId: String? = null

    fun downloadLiveRecording(recording: LiveRecordingItem) {
        // Any status other than "available" is refused here, before any network call.
        if (recording.status != "available") {
            showMessage("This Live recording is not ready to download.")
            return
        }
        viewModelScope.launch {
            try {
                // This call can throw IOException or HttpException, which the catches below turn
                // into messages.
                val downloadUrl = backendRepository.liveRecordingDownloadUrl(recording.roomId)
                val downloadManager = getApplication<Application>().getSystemService(
                    DownloadManager::class.java
                ) ?: run {
                    showMessage("Android's download service is unavailable.")
                    return@launch
                }
                val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                    // The header is added only when the repository returns one for this URL,
                    // because DownloadManager sends its own request.
                    backendRepository.authorizationHeaderForApiUrl(downloadUrl)
                        ?.let { addRequestHeader("Authorization", it) }
                    setTitle(recording.title)
                    setDescription("Temporary Live recording")
                    setMimeType("audio/mp4")
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(false)
                    // The file name comes from roomId, so every download of one room uses the same
                    // name.
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "SpringLive_${recording.roomId}.m4a"
                    )
                }
                downloadManager.enqueue(request)
                showMessage("Live recording download started. Find it in Downloads.")
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // being swallowed.
                throw error
            } catch (error: IOException) {
                showMessage(error.message ?: "Could not prepare the Live recording download.")
            } catch (error: HttpException) {
                showMessage(
                    "Could not prepare the Live recording download " +
                        "(HTTP ${error.code()})."
                )
            }
        }
    }

    private fun finishLiveRoom(liveId: String) {
        // The room and profile are read before any state change, so the checks below still see the
        // room after it is removed.
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId }
        val myProfile = _uiState.value.myProfile
        // Only the room this socket is connected to gets disconnected, and its minimized marker is
        // cleared first.
        if (liveSocketRoomId == liveId) {
            _uiState.update { state ->
                if (state.minimizedLiveRoomId == liveId) state.copy(
                    minimizedLiveRoomId = null
                ) else state
            }
            disconnectLiveRoom(notifyServer = true)
        }
        _uiState.update { current ->
            val recordingExpected = room != null && room.djId == myProfile.id && room.saveLiveRecording
            // Only an id that parses as a UUID counts as a started remote recording; any other id
            // with a recording expected gets the could-not-save message.
            val remoteRecordingStarted = runCatching { UUID.fromString(liveId) }.isSuccess
            current.copy(
            myProfile = myProfile.copy(
                isLive = false,
                liveRoomId = null
            ),
            liveRooms = current.liveRooms.filterNot { it.id == liveId },
            minimizedLiveRoomId = current.minimizedLiveRoomId.takeUnless { it == liveId },
            statusMessage = when {
                recordingExpected && remoteRecordingStarted ->
                    "Full Live recording is preparing in My Info > Storage. " +
                        "Download it within one hour."
                recordingExpected -> "Live ended, but a recording could not be saved without a server connection."
                else -> "Broadcast ended"
            }
        )
        }
    }

    private fun ApiLiveRecordingResponse.toModel() = LiveRecordingItem(
        roomId = roomId,
        title = title,
        status = status,
        createdAt = createdAt,
        expiresAt = expiresAt,
        downloadUrl = downloadUrl
    )
}
