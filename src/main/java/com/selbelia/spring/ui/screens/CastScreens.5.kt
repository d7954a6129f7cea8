/*
 * Connects the add-cast screen's Compose state holders to audio actions. Small private readers and
 * writers unwrap MutableState and MutableIntState values, and three handlers respond to a save
 * click, a picked audio file and a microphone permission result. A granted permission leads to
 * recording through the AudioEngine. A picked file first sets the import flag and then hands all
 * the screen state to an import coroutine in the caller's scope.
 */
package com.selbelia.spring.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.model.RecorderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers used by the add-cast screen.
private fun readText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readCaption(state: MutableState<String>): String = state.value
private fun readRecorderState(state: MutableState<RecorderState>): RecorderState = state.value
/**
 * Reads intValue, the primitive accessor of MutableIntState, so the count is read without boxing.
 */
private fun readCount(state: MutableIntState): Int = state.intValue
private fun readHint(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ─── Add Cast Screen ──────────────────────────────────────────────────────────

private fun beginRecording(
    engine: AudioEngine,
    recordingPath: MutableState<String>,
    recorderState: MutableState<RecorderState>,
    errorMessage: MutableState<String?>
) {
    // The value returned by startRecording("cast") goes to setPath together with recordingPath,
    // and this happens before the recorder state is switched to RECORDING.
    setPath(recordingPath, engine.startRecording("cast"))
    setRecorderState(recorderState, RecorderState.RECORDING)
    setMessage(errorMessage, null)
}

// Leaves right away when nothing was entered; otherwise asks for confirmation first.
private fun onSaveClicked(
    onBack: () -> Unit,
    profileName: MutableState<String>,
    selectedSamples: MutableIntState,
    affirmOverwrite: MutableState<Boolean>
) = if (readText(profileName).isBlank() && readCount(selectedSamples) <= 0) onBack() else writeFlag(affirmOverwrite, true)

/**
 * A null uri, as when no file was chosen, leaves every state untouched and launches nothing.
 */
private fun onAudioPicked(
    scope: CoroutineScope,
    isProcessingImport: MutableState<Boolean>,
    audioEngine: AudioEngine,
    onToggleSample: (String) -> Unit,
    context: Context,
    importProgressCaption: MutableState<String>,
    selectedSamples: MutableIntState,
    profileName: MutableState<String>,
    errorMessage: MutableState<String?>,
    uri: Uri?
) {
    if (uri != null) {
        // The flag is set synchronously, so it is already true when launch returns. The same
        // holder is also passed into audioFilePickerHandler.
        writeToggle(isProcessingImport, true)
        scope.launch {
            audioFilePickerHandler(
                audioEngine, onToggleSample, context, uri, importProgressCaption,
                selectedSamples, profileName, errorMessage, isProcessingImport
            )
        }
    }
}

private fun onPermissionResult(
    onToggleSample: (String) -> Unit,
    audioEngine: AudioEngine,
    recordingPath: MutableState<String>,
    recorderState: MutableState<RecorderState>,
    errorMessage: MutableState<String?>,
    granted: Boolean
) {
    // Only a granted permission reaches beginRecording. A denial passes a fixed explanatory string
    // to onToggleSample and leaves recorder state unchanged.
    if (granted) beginRecording(audioEngine, recordingPath, recorderState, errorMessage)
    else onToggleSample("Microphone permission is needed to record audio.")
}
