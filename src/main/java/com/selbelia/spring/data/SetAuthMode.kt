/*
 * Stores the auth mode by its enum constant name, which authModeFlow matches when reading it back.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

import com.selbelia.spring.model.AuthMode

internal fun MutablePreferences.setAuthMode(mode: AuthMode) {
    this[SpringPreferences.Keys.AUTH_MODE] = mode.name
}
