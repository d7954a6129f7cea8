/*
 * Writes both playback flags of a PlaybackSettings into a preferences edit, each under its own
 * key, replacing any earlier values.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

import com.selbelia.spring.model.PlaybackSettings

internal fun MutablePreferences.savePlaybackSettings(settings: PlaybackSettings) {
    this[SpringPreferences.Keys.PLAYBACK_HLS] = settings.hlsEnabled
    this[SpringPreferences.Keys.PLAYBACK_EXO] = settings.exoPlayerEnabled
}
