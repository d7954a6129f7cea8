/*
 * Maps each preferences snapshot to the Google reauth flag, emitting false while the key is unset.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.googleReauthRequiredFlow(): Flow<Boolean> = map { preferences ->
    preferences[SpringPreferences.Keys.GOOGLE_REAUTH_REQUIRED] ?: false
}
