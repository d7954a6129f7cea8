/*
 * Four states a recorder can be in, from empty to playback.
 */
package com.selbelia.spring.model

enum class RecorderState {
    EMPTY,
    RECORDING,
    FINISHED,
    PLAYBACK,
}
