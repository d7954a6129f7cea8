/*
 * Turns each Preferences snapshot into an AlarmSettings and passes it to the wrapped collector,
 * one emission per snapshot received.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.AlarmSettings
import kotlinx.coroutines.flow.FlowCollector

class AlarmSettingsCollector(private val collector: FlowCollector<AlarmSettings>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Arguments are positional, so their order must match the AlarmSettings constructor; unset
        // keys default to true, except PUSH_MARKETING and PUSH_DND, which default to false.
        collector.emit(
            AlarmSettings(
                value[SpringPreferences.Keys.PUSH_FOLLOW] ?: true,
                value[SpringPreferences.Keys.PUSH_LIKE] ?: true,
                value[SpringPreferences.Keys.PUSH_MARKETING] ?: false,
                value[SpringPreferences.Keys.PUSH_DND] ?: false,
                value[SpringPreferences.Keys.PUSH_CAST] ?: true,
                value[SpringPreferences.Keys.PUSH_TALK] ?: true,
                value[SpringPreferences.Keys.PUSH_FAN] ?: true,
                value[SpringPreferences.Keys.PUSH_LIVE] ?: true,
            )
        )
    }
}
