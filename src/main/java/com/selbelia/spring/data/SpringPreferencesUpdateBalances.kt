/*
 * Returns an edit lambda that overwrites both balance keys with the given values in one mutation.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun springUpdateBalances(
    sp: Int,
    exchangeable: Int,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SpringPreferences.Keys.SP_BALANCE] = sp
    prefs[SpringPreferences.Keys.EXCHANGEABLE_SP] = exchangeable
}
