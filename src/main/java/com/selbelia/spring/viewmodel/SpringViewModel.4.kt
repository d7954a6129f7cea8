/*
 * Runs the startup and intro-dismissal flow, keeping all screen state in one MutableStateFlow that
 * each method changes through update. The splash sequence waits a minimum animation time, then
 * reads the saved auth mode and reauth flag from preferences. An authenticated mode without a
 * valid access token is demoted before deciding whether to stay on the intro. Every exit path
 * slides the intro away the same way: set introSlideOffset to 0, wait 500 ms, then clear
 * isLoading.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SpringPreferences(application)
    private val backendRepository = SpringBackendRepository(application)
    /**
     * Never reset, so repeated calls launch the splash coroutine only once per ViewModel.
     */
    private var splashStarted = false

    private val _uiState = MutableStateFlow(SpringUiState())
    private val briefAnimationMinMs = 2000L

    private fun startSplashSequence() {
        if (splashStarted) return
        splashStarted = true
        viewModelScope.launch {
            // The child delay and the outer delay run concurrently, so join returns after about
            // 2000 ms in total, not 4000.
            val animationReady = launch { delay(briefAnimationMinMs) }
            delay(briefAnimationMinMs)
            animationReady.join()

            // first() reads the stored value once instead of observing later changes.
            val savedMode = prefs.authModeFlow.first()
            var resolvedMode = savedMode
            var requiresGoogleReauth = prefs.googleReauthRequiredFlow.first()
            // An authenticated mode without a valid token falls back to the intro and asks for Google sign-in again.
            if (resolvedMode == AuthMode.AUTHENTICATED && !backendRepository.session.hasValidAccessToken()) {
                resolvedMode = AuthMode.NONE
                requiresGoogleReauth = true
                prefs.setGoogleReauthRequired(true)
                prefs.setAuthMode(resolvedMode)
            }

            _uiState.update {
                it.copy(requiresGoogleReauthentication = requiresGoogleReauth)
            }

            // NONE stays on the intro: the boot transition is marked finished and isLoading stays
            // true.
            if (resolvedMode != AuthMode.AUTHENTICATED && resolvedMode != AuthMode.SKIPPED) {
                _uiState.update { it.copy(hasFinishedBootTransition = true) }
                return@launch
            }
            _uiState.update { it.copy(introSlideOffset = 0f) }
            delay(500L)
            _uiState.update { it.copy(isLoading = false, hasFinishedBootTransition = false) }
        }
    }

    fun dismissIntroAfterLogin(mode: AuthMode, nickname: String? = null) {
        viewModelScope.launch {
            // While reauth is required, only AUTHENTICATED may leave the intro; SKIPPED shows the
            // message and nothing is saved.
            if (_uiState.value.requiresGoogleReauthentication && mode != AuthMode.AUTHENTICATED) {
                showMessage("Sign in with Google to continue.")
                return@launch
            }
            // An authenticated request without a valid token is stored as SKIPPED.
            val resolvedMode = if (mode == AuthMode.AUTHENTICATED && !backendRepository.session.hasValidAccessToken()) {
                AuthMode.SKIPPED
            } else {
                mode
            }
            prefs.setAuthMode(resolvedMode)
            if (!nickname.isNullOrBlank()) {
                val updatedProfile = _uiState.value.myProfile.copy(nickname = nickname)
                // Replaces the user with the same id, so the users list matches myProfile.
                _uiState.update { s -> s.copy(myProfile = updatedProfile, users = s.users.map { if (it.id == updatedProfile.id) updatedProfile else it }) }
            }
            _uiState.update { s -> s.copy(introSlideOffset = 0f, hasFinishedBootTransition = false, authMode = resolvedMode) }
            delay(500L)
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun openEmailLogin() {
        // Leaves authMode and preferences unchanged.
        _uiState.update { it.copy(introSlideOffset = 0f, hasFinishedBootTransition = false) }
        viewModelScope.launch {
            delay(500L)
            _uiState.update { it.copy(isLoading = false) }
        }
    }

}
