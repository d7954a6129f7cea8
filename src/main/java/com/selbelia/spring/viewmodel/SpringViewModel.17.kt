/*
 * Holds the app's UI state in a single state flow and runs the actions behind it: restoring a
 * minimized Live room, hourly polling while the app is in the foreground, starting listener
 * playback, retrying queued Live leave requests, and signing out. All coroutine work runs in
 * viewModelScope. Live members are refreshed only when the restored room is the one recorded as
 * the socket's room. The polling and session expiry jobs are held in fields so that later calls
 * can cancel them.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.FcmDeviceTokenManager
import com.selbelia.spring.data.LiveListenerLeaveQueue
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.data.LiveRealtimeKitCredentials
import com.selbelia.spring.data.PendingLiveListenerLeave
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LiveRoom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Passed to refreshLiveMembers together with the room id when a minimized room is restored.
     */
    private var liveSocketGeneration: Long = 0L
    /**
     * Room the Live socket is bound to; restoring a minimized room refreshes members only when it
     * matches.
     */
    private var liveSocketRoomId: String? = null
    /**
     * At most one hourly polling loop; null or cancelled while the app is in the background.
     */
    private var monthlyDjChoicePollingJob: Job? = null
    /**
     * Cancelled and cleared at the very start of sign-out.
     */
    private var sessionExpiryJob: Job? = null
    private val prefs = SpringPreferences(application)
    private val backendRepository = SpringBackendRepository(application)
    private val _uiState = MutableStateFlow(SpringUiState())

    /**
     * Tries the leave call up to three times. After three failures it returns quietly and the
     * request stays in the queue. A failed first and second attempt wait 500 ms and 1000 ms; there
     * is no wait after the third.
     */
    private suspend fun retryLiveListenerLeave(request: PendingLiveListenerLeave, queue: LiveListenerLeaveQueue) {
        repeat(3) { attempt ->
            try {
                backendRepository.leaveLiveRoom(request.roomId, request.sessionId)
                // Kept separate so that a failure to clear the queue does not count as a failed
                // leave and trigger another leaveLiveRoom call.
                try {
                    queue.complete(request)
                } catch (e: Exception) {
                    Log.e("SpringViewModel", "Could not clear completed Live leave request", e)
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("SpringViewModel", "Pending Live leave retry ${attempt + 1} of 3 failed", e)
                // Exponential backoff between attempts: 500 ms, then 1000 ms.
                if (attempt < 2) {
                    delay((1 shl attempt) * 500L)
                }
            }
        }
    }

    fun restoreMinimizedLiveRoom(roomId: String) {
        // Read before the update, because the update clears minimizedLiveRoomId and the check
        // would then always fail.
        val shouldRefreshMembers = _uiState.value.minimizedLiveRoomId == roomId && liveSocketRoomId == roomId
        _uiState.update { state ->
            if (state.minimizedLiveRoomId == roomId) state.copy(minimizedLiveRoomId = null) else state
        }
        if (shouldRefreshMembers) {
            refreshLiveMembers(roomId, true, liveSocketGeneration)
        }
    }

    /**
     * Every foreground call refreshes right away, but the polling loop starts only if none is
     * active. Repeated calls therefore never stack loops.
     */
    fun setAppForeground(isForeground: Boolean) {
        if (isForeground) {
            refreshVisibleHomeDataIfStale()
            refreshMonthlyDjChoices()
            if (monthlyDjChoicePollingJob?.isActive == true) {
                return
            }
            // Refresh the monthly DJ choices every hour while the app stays in the foreground.
            monthlyDjChoicePollingJob = viewModelScope.launch {
                // Runs until cancelled. The first poll comes an hour after the immediate refresh
                // above.
                while (true) {
                    delay(3_600_000L)
                    refreshMonthlyDjChoices()
                }
            }
            return
        }
        monthlyDjChoicePollingJob?.cancel()
        monthlyDjChoicePollingJob = null
    }

    /**
     * Only IllegalStateException and SecurityException are caught and shown to the user; any other
     * exception propagates to the caller.
     */
    private fun startListenerPlayback(
        room: LiveRoom,
        sessionId: String,
        provider: LiveMediaProvider,
        mediaAuthToken: String,
    ) {
        // The DJ of the room does not play it back as a listener.
        if (room.djId == _uiState.value.myProfile.id) {
            return
        }
        try {
            if (provider == LiveMediaProvider.REALTIMEKIT) {
                LiveRealtimeKitCredentials.forListener(mediaAuthToken)
            } else if ("".isBlank()) {
                throw IllegalStateException("Echo listener response is missing its HLS endpoint")
            }
            LiveListenerPlaybackService.start(
                getApplication<Application>(),
                room.id,
                sessionId,
                room.title,
                room.djName,
                provider,
                if (provider != LiveMediaProvider.ECHO) null else "",
                mediaAuthToken,
                _uiState.value.playbackSettings.exoPlayerEnabled,
            )
        } catch (e: IllegalStateException) {
            Log.e("SpringViewModel", "Could not start listener audio service", e)
            // The generic text is used only when the exception has no message.
            showMessage(e.message ?: "Could not keep Live audio active in the background.")
        } catch (e: SecurityException) {
            Log.e("SpringViewModel", "Listener audio service permission denied", e)
            showMessage("Android did not allow background Live audio.")
        }
    }

    fun reopenLogin() {
        _uiState.update {
            it.copy(showLogin = true, splashProgress = 1f, isSplashComplete = true)
        }
    }

    /**
     * Steps run in a fixed order: stop the expiry job, disconnect Live, remove FCM tokens, revoke
     * the server session, then clear local state. Server calls happen while the local session
     * still exists. Failures are logged and do not stop the later steps.
     */
    fun signOut() {
        viewModelScope.launch {
            sessionExpiryJob?.cancel()
            sessionExpiryJob = null
            disconnectLiveRoom(true)

            // A set, so when the last registered token equals the current one, removeFcmToken is
            // called only once.
            val tokens = mutableSetOf<String>()
            backendRepository.session.lastRegisteredFcmToken?.let { tokens.add(it) }
            try {
                FcmDeviceTokenManager.currentToken(getApplication<Application>())?.let { tokens.add(it) }
            } catch (e: Exception) {
                // Cancellation is rethrown so that sign-out stops instead of being logged as a
                // token failure.
                if (e is CancellationException) throw e
                Log.e("SpringViewModel", "Could not retrieve FCM token during sign-out", e)
                showMessage("Could not remove this device's notification registration before sign-out")
            }

            for (token in tokens) {
                try {
                    backendRepository.removeFcmToken(token)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e("SpringViewModel", "FCM token removal failed during sign-out", e)
                    showMessage("Could not remove this device's notification registration before sign-out")
                }
            }

            // A revocation failure is only logged, with no user message, and sign-out continues.
            try {
                backendRepository.revokeSession()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("SpringViewModel", "Server session revocation failed during sign-out", e)
            }

            // Local credentials and preferences are cleared even if every server call failed, so
            // the user always ends on the login screen.
            backendRepository.session.clear()
            prefs.setAuthMode(AuthMode.NONE)
            prefs.setGoogleReauthRequired(false)
            _uiState.update {
                it.copy(
                    showLogin = true,
                    splashProgress = 1f,
                    isSplashComplete = true,
                    authMode = AuthMode.NONE,
                    hasBackendSession = false,
                    isAuthLoading = false,
                    isGoogleReauthRequired = false,
                    isRoyalListeningSavedToBackend = false,
                    authErrorMessage = null,
                )
            }
        }
    }
}
