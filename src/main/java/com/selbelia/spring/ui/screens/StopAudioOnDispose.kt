/*
 * Stops both recording and playback when the disposable effect returning this object is disposed.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.selbelia.spring.data.AudioEngine

internal class StopAudioOnDispose(private val audioEngine: AudioEngine) : DisposableEffectResult {
    override fun dispose() {
        audioEngine.stopRecording()
        audioEngine.stopPlayback()
    }
}
