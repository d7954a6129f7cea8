package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences

import com.selbelia.spring.model.AuthMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Missing or unknown stored values fall back to NONE.
internal fun Flow<Preferences>.authModeFlow(): Flow<AuthMode> = map { preferences ->
    when (preferences[SpringPreferences.Keys.AUTH_MODE]) {
        "AUTHENTICATED" -> AuthMode.AUTHENTICATED
        "SKIPPED" -> AuthMode.SKIPPED
        else -> AuthMode.NONE
    }
}
