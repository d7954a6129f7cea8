/*
 * Handles sign-in for the app: email registration, email login and the loading flag for a Google
 * sign-in flow, all kept in one observable UI state. Register and login run the same steps on a
 * coroutine: call the backend, persist the authenticated mode and clear the stored Google re-auth
 * flag, schedule session expiry, merge the returned user into the cached profile, publish the new
 * state, sync backend data, then invoke the caller's callback. Both refuse to start while the
 * state demands Google re-authentication, although login can be let through for admin
 * re-authentication. Failures surface only as a message.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.BuildConfig
import com.selbelia.spring.data.ApiLoginRequest
import com.selbelia.spring.data.ApiRegisterRequest
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SpringPreferences(application)
    /**
     * The repository is built once per ViewModel from the base URL set in the build config, so
     * every request from this instance goes to that host.
     */
    private val backendRepository = SpringBackendRepository(BuildConfig.API_BASE_URL)

    /**
     * Single holder of screen state; every write goes through update, which reapplies its copy to
     * the latest value, so the login and register coroutines and the Google loading toggles do not
     * overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    fun registerBackend(
        identifier: String,
        password: String,
        nickname: String,
        onSuccess: (() -> Unit)?,
    ) {
        // Registration has no bypass: while Google re-authentication is pending it only shows a
        // message and never calls the backend.
        if (_uiState.value.requiresGoogleReauthentication) {
            showMessage("Sign in with Google to continue.")
            return
        }
        viewModelScope.launch {
            runCatching {
                backendRepository.register(
                    ApiRegisterRequest(
                        email = identifier,
                        password = password,
                        nickname = nickname,
                        acceptedTerms = true,
                    ),
                )
            }.onSuccess { session ->
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Merge the backend user into the locally held profile.
                val profile = _uiState.value.myProfile.copy(
                    id = session.user.id,
                    nickname = session.user.nickname,
                    uniqueId = session.user.uniqueId,
                    avatarUrl = session.user.avatarUrl,
                    usesDefaultAvatar = session.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = session.user.isDjChoice,
                    country = session.user.country,
                    followerCount = session.user.followerCount.toInt(),
                    followingCount = session.user.followingCount.toInt(),
                )
                // Only the listed fields are replaced and the rest of the state is kept. In the
                // profile above, usesDefaultAvatar is true for a null, empty or blank avatar URL,
                // such as "  ".
                _uiState.update {
                    it.copy(
                        authMode = AuthMode.AUTHENTICATED,
                        authSubmitting = false,
                        authError = null,
                        loginRequired = false,
                        myProfile = profile,
                        isAdminFeatureEnabled = session.user.isAdmin,
                        needsForcedUsernameSelection = !session.user.usernameSet,
                    )
                }
                // Data sync starts only after the state is marked authenticated, and the caller's
                // callback runs last, after both.
                syncBackendData()
                onSuccess?.invoke()
            }.onFailure { error ->
                showMessage(error.message ?: "Registration failed")
            }
        }
    }

    fun loginBackend(
        identifier: String,
        password: String,
        onSuccess: (() -> Unit)? = null,
        allowAdminReauthentication: Boolean = false,
    ) {
        // With allowAdminReauthentication, a password login goes ahead even while Google
        // re-authentication is required; without it, the call stops with a message.
        if (_uiState.value.requiresGoogleReauthentication && !allowAdminReauthentication) {
            showMessage("Sign in with Google to continue.")
            return
        }
        viewModelScope.launch {
            runCatching {
                backendRepository.login(ApiLoginRequest(email = identifier, password = password))
            }.onSuccess { session ->
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Merge the backend user into the locally held profile.
                val profile = _uiState.value.myProfile.copy(
                    id = session.user.id,
                    nickname = session.user.nickname,
                    uniqueId = session.user.uniqueId,
                    avatarUrl = session.user.avatarUrl,
                    usesDefaultAvatar = session.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = session.user.isDjChoice,
                    country = session.user.country,
                    followerCount = session.user.followerCount.toInt(),
                    followingCount = session.user.followingCount.toInt(),
                )
                // Unlike registration, login also clears requiresGoogleReauthentication, because
                // the admin path can reach this point while that flag is still set.
                _uiState.update {
                    it.copy(
                        authMode = AuthMode.AUTHENTICATED,
                        authSubmitting = false,
                        authError = null,
                        loginRequired = false,
                        myProfile = profile,
                        isAdminFeatureEnabled = session.user.isAdmin,
                        requiresGoogleReauthentication = false,
                        needsForcedUsernameSelection = !session.user.usernameSet,
                    )
                }
                syncBackendData()
                onSuccess?.invoke()
            }.onFailure { error ->
                showMessage(error.message ?: "Login failed")
            }
        }
    }

    fun beginGoogleSignIn() {
        // Repeated calls have no further effect: the flag is set only when it is not already
        // loading.
        if (!_uiState.value.isGoogleSignInLoading) {
            _uiState.update { it.copy(isGoogleSignInLoading = true) }
        }
    }

    fun cancelGoogleSignInLoading() {
        // Clears the loading flag unconditionally, whether or not beginGoogleSignIn ran first.
        _uiState.update { it.copy(isGoogleSignInLoading = false) }
    }
}
