/*
 * Turns a cold stream of preferences snapshots into a PlaybackSettings flow by wrapping each
 * downstream collector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.PlaybackSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSettingsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<PlaybackSettings> {
    override suspend fun collect(collector: FlowCollector<PlaybackSettings>) {
        // Each call to collect starts a new collection of the upstream.
        upstream.collect(PlaybackSettingsCollector(collector))
    }
}
