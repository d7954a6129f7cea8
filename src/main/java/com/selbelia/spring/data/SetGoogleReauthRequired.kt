/*
 * Stores the Google reauth flag in a preferences edit; googleReauthRequiredFlow reads an unset key
 * as false.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGoogleReauthRequired(required: Boolean) {
    this[SpringPreferences.Keys.GOOGLE_REAUTH_REQUIRED] = required
}
