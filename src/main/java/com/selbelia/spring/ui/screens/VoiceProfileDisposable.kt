/*
 * Compose effect cleanup: when the effect leaves composition or its keys change, it stops the
 * audio engine's recording, then its playback.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.selbelia.spring.data.AudioEngine

internal class VoiceProfileDisposable(private val audioEngine: AudioEngine) : DisposableEffectResult {
    override fun dispose() {
        audioEngine.stopRecording()
        audioEngine.stopPlayback()
    }
}
