/*
 * Reads the dismissed update version from each preferences snapshot and forwards it unchanged.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedUpdateVersionCollector(
    private val downstream: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while the key is unset.
        downstream.emit(value[SpringPreferences.Keys.DISMISSED_APP_UPDATE_VERSION])
    }
}
