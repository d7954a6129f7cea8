/*
 * Maps each Preferences snapshot to a PlaybackSettings and emits it to the wrapped collector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.PlaybackSettings
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSettingsCollector(private val collector: FlowCollector<PlaybackSettings>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Positional arguments follow the constructor's order; both values default to true when
        // their keys are unset.
        collector.emit(
            PlaybackSettings(
                value[SpringPreferences.Keys.PLAYBACK_HLS] ?: true,
                value[SpringPreferences.Keys.PLAYBACK_EXO] ?: true,
            )
        )
    }
}
