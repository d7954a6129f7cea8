/*
 * Keeps the screen's state in a StateFlow and tears down an expired sign-in. If the profile still
 * reports a Live as running, the teardown first tries to end it, waiting at most five seconds. It
 * then disconnects the live room, clears the stored session and resets auth preferences so that
 * Google sign-in is required again. It also registers the device's FCM token with the backend and
 * passes any failure to showMessage.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.FcmDeviceTokenManager
import com.selbelia.spring.data.LiveSessionExpiryPolicy
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SpringPreferences(application)
    private val backendRepository = SpringBackendRepository(application)

    private val _uiState = MutableStateFlow(SpringUiState())
    private var sessionExpiryJob: Job? = null

    private fun expireAuthenticatedSession() {
        // Cancels the pending expiry job, if there is one, before the teardown begins.
        sessionExpiryJob?.cancel()
        val activeLiveId = _uiState.value.myProfile.activeLiveId
        if (LiveSessionExpiryPolicy.shouldEndRoom(
                _uiState.value.myProfile.isLiveNow,
                activeLiveId,
            )
        ) {
            val liveId = requireNotNull(activeLiveId)
            // Ending the Live suspends, so the cleanup runs in this coroutine after that call. The
            // early return stops the cleanup below from clearing the session before the end
            // request is sent.
            viewModelScope.launch {
                // runCatching also catches the timeout. After 5000 ms, or on any error, the
                // failure is logged and the teardown still continues.
                runCatching { withTimeout(5_000L) { endLiveBeforeExpiry(liveId) } }
                    .onFailure { throwable ->
                        Log.w("SpringViewModel", "Could not end Live before session expiry", throwable)
                    }
                disconnectLiveRoom(clearUi = true)
                clearExpiredAuthenticatedState()
            }
            return
        }
        disconnectLiveRoom(clearUi = true)
        clearExpiredAuthenticatedState()
    }

    private fun clearExpiredAuthenticatedState() {
        backendRepository.session.clear()
        viewModelScope.launch {
            // The preference writes run in a coroutine, while the session is cleared synchronously
            // just above.
            prefs.setGoogleReauthRequired(true)
            prefs.setAuthMode(AuthMode.NONE)
        }
        _uiState.update {
            it.copy(
                isInitialized = true,
                initializationProgress = 1f,
                isAuthResolved = true,
                authMode = AuthMode.NONE,
                snackbarMessage = "Your session expired. Sign in with Google again.",
                sessionReauthRequired = true,
                freeTrialAvailable = false,
                deleteInProgress = false,
                pendingLiveInvite = null,
            )
        }
    }

    fun syncFcmToken() {
        viewModelScope.launch {
            try {
                // When there is no token, the coroutine returns without registering anything.
                val token = FcmDeviceTokenManager.currentToken(getApplication<Application>()) ?: return@launch
                backendRepository.registerFcmToken(token)
            } catch (error: Exception) {
                // The cancellation is rethrown so that a cancelled coroutine is not reported as a
                // failed registration.
                if (error is CancellationException) throw error
                Log.e("SpringViewModel", "FCM token registration failed", error)
                showMessage(error.message ?: "Could not register this device for notifications")
            }
        }
    }
}
