/*
 * Turns Google sign-in results and username submissions into backend calls and writes their
 * outcomes into a single UI state flow. A sign-in result other than Success only clears the Google
 * loading flag and shows a message. Success posts the ID token, records authenticated mode in
 * preferences, starts a session-expiry timer and merges the returned user into the profile.
 * Username saving blocks a second submit while isUsernameSaving is set. Login and 401 recovery
 * both restart the one expiry job, so at most one timer is pending.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.GoogleCredentialResult
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each coroutine reads value and then calls update, and copying myProfile keeps any fields the
     * backend response does not supply.
     */
    internal val _uiState = MutableStateFlow(SpringUiState())
    internal val prefs = SpringPreferences(application)
    /**
     * The same prefs instance is handed to the repository, and the trailing lambda lets the
     * repository call back into handleSessionExpired.
     */
    internal val backendRepository = SpringBackendRepository(application, prefs) {
        handleSessionExpired()
    }
    /**
     * Holds at most one pending expiry coroutine, because scheduleSessionExpiry cancels the
     * previous one before it launches a new one.
     */
    private var sessionExpiryJob: Job? = null

    fun loginWithGoogle(result: GoogleCredentialResult, onSuccess: (() -> Unit)?) {
        // Every branch except Success clears the loading flag, shows a message and returns before
        // any coroutine starts, so credential is always a Success here.
        val credential = when (result) {
            is GoogleCredentialResult.Cancelled -> {
                cancelGoogleSignInLoading()
                showMessage("Google sign-in cancelled.")
                return
            }
            is GoogleCredentialResult.GmailRequired -> {
                cancelGoogleSignInLoading()
                showMessage("Sorry, use a gmail.com account.")
                return
            }
            is GoogleCredentialResult.MissingConfiguration -> {
                cancelGoogleSignInLoading()
                showMessage("Set springProdGoogleServerClientId in Gradle and GOOGLE_CLIENT_ID on the API server.")
                return
            }
            is GoogleCredentialResult.Failed -> {
                cancelGoogleSignInLoading()
                showMessage(result.message)
                return
            }
            is GoogleCredentialResult.Success -> result
        }

        viewModelScope.launch {
            try {
                Log.i("SpringGoogleAuth", "Submitting Google credential to Spring API")
                val response = backendRepository.googleLogin(credential.idToken)
                Log.i("SpringGoogleAuth", "Spring API sign-in succeeded")
                // Preferences are written before the expiry job is scheduled, and
                // scheduleSessionExpiry reads the session only after googleLogin has returned.
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Follower and following counts are narrowed with toInt. useDefaultAvatar is true
                // when avatarUrl is null or blank, for example "" or "  ".
                val profile = _uiState.value.myProfile.copy(
                    id = response.user.id,
                    nickname = response.user.nickname,
                    uniqueId = response.user.uniqueId,
                    avatarUrl = response.user.avatarUrl,
                    useDefaultAvatar = response.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = response.user.isDjChoice,
                    country = response.user.country,
                    followerCount = response.user.followerCount.toInt(),
                    followingCount = response.user.followingCount.toInt()
                )
                // usernamePrompt is the inverse of usernameSet, so an account with no username
                // sees the prompt right after sign-in.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isGoogleSignInLoading = false,
                        authMode = AuthMode.AUTHENTICATED,
                        myProfile = profile,
                        isAdmin = response.user.isAdmin,
                        showSignInPrompt = false,
                        usernamePrompt = !response.user.usernameSet,
                        usernameError = null
                    )
                }
                // syncBackendData runs only after the state shows the authenticated user, and
                // onSuccess fires only after it returns without throwing.
                syncBackendData()
                onSuccess?.invoke()
            } catch (e: CancellationException) {
                // The loading flag is cleared before the cancellation is rethrown, so the
                // coroutine still ends as cancelled.
                cancelGoogleSignInLoading()
                throw e
            } catch (e: Exception) {
                cancelGoogleSignInLoading()
                // The log records only the HTTP code or the exception class name, for example
                // "HTTP 500", while the user sees the exception message.
                val reason = if (e is HttpException) "HTTP ${e.code()}" else e::class.simpleName ?: "unknown"
                Log.w("SpringGoogleAuth", "Spring API sign-in failed: $reason")
                showMessage(e.message ?: "Google sign-in failed")
            }
        }
    }

    fun setUsernameOnce(username: String) {
        // Returns early while a save is in flight, so repeated taps do nothing until the flag is
        // cleared.
        if (_uiState.value.isUsernameSaving) return
        _uiState.update { it.copy(isUsernameSaving = true, usernameError = null) }
        viewModelScope.launch {
            try {
                val me = backendRepository.setUsername(username)
                // Only identity, country and counts come from the response, and the avatar fields
                // keep their earlier values.
                val profile = _uiState.value.myProfile.copy(
                    id = me.id,
                    nickname = me.nickname,
                    uniqueId = me.uniqueId,
                    country = me.country,
                    followerCount = me.followerCount.toInt(),
                    followingCount = me.followingCount.toInt()
                )
                _uiState.update {
                    it.copy(
                        myProfile = profile,
                        usernamePrompt = !me.usernameSet,
                        isUsernameSaving = false,
                        usernameError = null
                    )
                }
            } catch (e: CancellationException) {
                _uiState.update { it.copy(isUsernameSaving = false) }
                throw e
            } catch (e: Exception) {
                // An expired session is handed to the refresh path; the save state is left untouched.
                if (e is HttpException && e.code() == 401) {
                    recoverFromUnauthorized()
                    return@launch
                }
                // A 409 maps to the taken message and a 400 to the format hint. Any other failure
                // shows the exception message or the fallback text.
                val error = when {
                    e is HttpException && e.code() == 409 -> "That username is already taken or has already been set."
                    e is HttpException && e.code() == 400 -> "Use 3-15 letters, numbers, periods, or underscores."
                    else -> e.message ?: "Could not set username"
                }
                _uiState.update {
                    it.copy(
                        isUsernameSaving = false,
                        usernameError = error
                    )
                }
            }
        }
    }

    internal fun scheduleSessionExpiry() {
        // Cancelling first means a reschedule replaces the old timer. If the session has no
        // expiry, the method returns after the cancel and leaves no timer.
        sessionExpiryJob?.cancel()
        val expiresAt = backendRepository.getSession().expiresAtEpochMs ?: return
        sessionExpiryJob = viewModelScope.launch {
            awaitSessionExpiry(expiresAt) { handleSessionExpired() }
        }
    }

    /** Tries to refresh the session after a 401; returns whether the session is usable again. */
    internal suspend fun recoverFromUnauthorized(): Boolean {
        // A null refresh token and a blank one are treated the same, and neither leads to a
        // refresh attempt.
        if (backendRepository.getSession().refreshToken.isNullOrBlank()) {
            expireAuthenticatedSession()
            return false
        }
        return try {
            backendRepository.refreshSession()
            // The timer is started again from the session as it reads after the refresh.
            scheduleSessionExpiry()
            true
        } catch (e: Exception) {
            // The catch for Exception also catches CancellationException, so cancellation is
            // rethrown before any logging or expiry handling.
            if (e is CancellationException) throw e
            Log.w("SpringViewModel", "Unauthorized response could not be refreshed", e)
            expireAuthenticatedSession()
            false
        }
    }

}
