/*
 * Immutable data class holding one playable item's metadata, cover art and playback position.
 */
package com.selbelia.spring.model

/**
 * Defaults start at second zero, playing, with no custom cover or audio file.
 */
data class ActivePlayerState(
    val itemId: String,
    val contentType: String,
    val title: String,
    val creatorName: String,
    val coverKey: CoverArtKey,
    val customCoverUri: String? = null,
    val durationSec: Int,
    val currentSec: Int = 0,
    val isPlaying: Boolean = true,
    val audioFilePath: String? = null
)
