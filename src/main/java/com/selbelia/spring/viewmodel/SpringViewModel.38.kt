/*
 * Keeps the screen state in one StateFlow, applies each user change to it at once, then saves or
 * syncs the change in background coroutines. Marking a notification read and changing alarm or
 * playback settings all update _uiState first. They then return early if the session has no
 * non-blank access token, so a signed-out user keeps only the local change (and, for settings, the
 * stored copy). Backend failures are reported through showMessage, and a failed read mark also
 * calls refreshNotifications.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiSettingsRequest
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AlarmSettings
import com.selbelia.spring.model.PlaybackSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ViewModel: holds the UI state and syncs notifications and settings with the backend.
class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SpringPreferences
    private val backendRepository: SpringBackendRepository
    private val _uiState: MutableStateFlow<SpringUiState>

    fun markNotificationRead(id: String) {
        _uiState.update { state ->
            // Only the first notification with this id decides whether the unread count drops.
            val isUnread = state.notifications.firstOrNull { it.id == id }?.isRead == false
            state.copy(
                backendUnreadNotificationCount = if (isUnread) {
                    (state.backendUnreadNotificationCount ?: state.notifications.count { !it.isRead }).minus(1).coerceAtLeast(0)
                } else {
                    state.backendUnreadNotificationCount
                },
                notifications = state.notifications.map { notification ->
                    if (notification.id == id) notification.copy(isRead = true) else notification
                },
            )
        }
        // The state change above has already happened, so without a usable token the read flag
        // stays local only and no request is made.
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        viewModelScope.launch {
            // runCatching keeps the request's exception inside the coroutine; on failure the
            // notification list is reloaded so the local read change can be replaced.
            runCatching { backendRepository.markNotificationRead(id) }
                .onFailure { showMessage(it.message ?: "Could not mark notification read"); refreshNotifications() }
        }
    }

    fun updateAlarmSettings(updated: AlarmSettings) {
        _uiState.update { it.copy(alarmSettings = updated) }
        // Saving to prefs happens before the token check, so settings are stored locally even when
        // signed out.
        viewModelScope.launch { prefs.saveAlarmSettings(updated) }
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        // Each alarm flag is sent under a key with the same name as its property, and the request
        // fills only its alarm part.
        val settingsJson: JsonObject = buildJsonObject {
            put("newFanAlert", updated.newFanAlert)
            put("likeAlert", updated.likeAlert)
            put("marketingAlert", updated.marketingAlert)
            put("doNotDisturb", updated.doNotDisturb)
            put("castReplyAlert", updated.castReplyAlert)
            put("talkReplyAlert", updated.talkReplyAlert)
            put("fanBoardAlert", updated.fanBoardAlert)
            put("livePushEnabled", updated.livePushEnabled)
        }
        viewModelScope.launch { runCatching { backendRepository.updateSettings(ApiSettingsRequest(alarm = settingsJson)) }.onFailure { showMessage(it.message ?: "Alarm settings sync failed") } }
    }

    fun updatePlaybackSettings(updated: PlaybackSettings) {
        _uiState.update { it.copy(playbackSettings = updated) }
        viewModelScope.launch { prefs.savePlaybackSettings(updated) }
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        // Only these two player flags are sent, in the request's playback part.
        val settingsJson: JsonObject = buildJsonObject {
            put("hlsEnabled", updated.hlsEnabled)
            put("exoPlayerEnabled", updated.exoPlayerEnabled)
        }
        viewModelScope.launch { runCatching { backendRepository.updateSettings(ApiSettingsRequest(playback = settingsJson)) }.onFailure { showMessage(it.message ?: "Playback settings sync failed") } }
    }

}
