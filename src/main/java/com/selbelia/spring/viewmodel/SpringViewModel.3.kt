/*
 * Keeps screen state in step with stored preferences: the dismissal write runs through
 * SpringPreferences on viewModelScope, and each stored flow is collected into a matching property,
 * so all its coroutines stop when the view model is cleared.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringPreferences
import java.io.IOException
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One preferences instance serves both the dismissal write and every flow collected below.
     */
    private val prefs = SpringPreferences(application)

    fun dismissAppUpdate(versionCode: Long) {
        viewModelScope.launch {
            try {
                prefs.setDismissedAppUpdateVersion(versionCode)
            } catch (e: IOException) {
                Log.e("SpringViewModel", "Could not save app update dismissal", e)
                showMessage("Could not save the update reminder preference.")
            }
        }
    }

    private fun observePreferences() {
        // Each flow gets its own coroutine because collect suspends while the flow keeps emitting,
        // so collecting them in sequence inside one coroutine would never reach the later flows.
        viewModelScope.launch {
            prefs.dismissedAppUpdateVersionFlow.collect { versionCode -> dismissedAppUpdateVersion = versionCode }
        }
        viewModelScope.launch {
            prefs.authModeFlow.collect { mode -> authMode = mode }
        }
        viewModelScope.launch {
            prefs.googleReauthRequiredFlow.collect { required -> googleReauthRequired = required }
        }
        viewModelScope.launch {
            prefs.spBalanceFlow.collect { balance -> spBalance = balance }
        }
        viewModelScope.launch {
            prefs.exchangeableBalanceFlow.collect { balance -> exchangeableBalance = balance }
        }
        viewModelScope.launch {
            prefs.alarmSettingsFlow.collect { s -> alarmSettings = s }
        }
        viewModelScope.launch {
            prefs.playbackSettingsFlow.collect { s -> playbackSettings = s }
        }
        viewModelScope.launch {
            prefs.languageFlow.collect { l -> language = l }
        }
    }
}
