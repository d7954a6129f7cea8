/*
 * Drives a recording-and-publish form by reading and writing Compose state holders that the caller
 * owns and passes in. recordAudioClick moves the recorder through EMPTY, RECORDING, FINISHED and
 * PLAYBACK, calling AudioEngine at each step. validateAndSubmit checks the title, audio path,
 * duration and busy flag in turn, then passes the cleaned-up values to onSubmit. Both buttons
 * clear the shared busy flag before they act, and the setters at the end each write one holder.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.model.RecorderState
import com.selbelia.spring.model.SpringGift

// Steps the recorder: start (asking for the microphone permission if needed), stop,
// play back the take, or stop playback.
private fun recordAudioClick(
    context: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    engine: AudioEngine,
    state: MutableState<RecorderState>,
    path: MutableState<String>,
    error: MutableState<String>,
    duration: MutableIntState
) {
    when (state.value) {
        RecorderState.EMPTY -> {
            // Recording starts only once the permission is held; otherwise only the permission
            // request is launched and the state stays EMPTY.
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                beginRecording(engine, path, state, error)
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        RecorderState.RECORDING -> {
            val stoppedPath = engine.stopRecording()
            // If stopRecording returns null, the previous path is kept rather than being cleared.
            path.value = stoppedPath ?: path.value
            // A short take still ends in FINISHED so it can be played back, but it also sets an
            // error; for example, 12 seconds gives "Recording is 12s; minimum 30s required to
            // publish."
            if (duration.intValue < 30) {
                state.value = RecorderState.FINISHED
                error.value = "Recording is ${duration.intValue}s; minimum 30s required to publish."
            } else {
                state.value = RecorderState.FINISHED
            }
        }

        RecorderState.FINISHED -> {
            // The state is marked PLAYBACK before the engine starts, and the completion callback
            // sets it back to FINISHED when playback ends.
            state.value = RecorderState.PLAYBACK
            engine.startPlayback(path.value) {
                state.value = RecorderState.FINISHED
            }
        }

        RecorderState.PLAYBACK -> {
            engine.stopPlayback()
            state.value = RecorderState.FINISHED
        }
    }
}

/**
 * The checks run in order and stop at the first failure, so only one error message is written per
 * click.
 */
private fun validateAndSubmit(
    isPublishing: Boolean,
    onSubmit: (String, List<String>, Int, String, String) -> Unit,
    title: MutableState<String>,
    error: MutableState<String>,
    path: MutableState<String>,
    duration: MutableIntState,
    isProcessing: MutableState<Boolean>,
    tracks: MutableState<String>,
    description: MutableState<String>
) {
    val normalizedTitle = currentTitle(title).trim()
    if (normalizedTitle.length < 3) {
        error.value = "Title must be 3 to 20 characters."
        return
    }
    if (currentAudioPath(path).isNullOrBlank()) {
        error.value = "Record or import an audio file."
        return
    }
    if (currentDuration(duration) < 30) {
        error.value = "Audio must be at least 30 seconds."
        return
    }
    if (currentDuration(duration) > 300) {
        error.value = "Audio must not exceed 5 minutes."
        return
    }
    if (isBusy(isProcessing)) {
        error.value = "Wait for the audio import to finish."
        return
    }
    // This check comes after validation, so a click during publishing still shows errors but never
    // calls onSubmit again.
    if (isPublishing) return

    // Tracks are split on commas, trimmed, and emptied entries are dropped; for example, "a, ,b"
    // becomes ["a", "b"].
    onSubmit(
        normalizedTitle,
        currentTracks(tracks)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() },
        currentDuration(duration).coerceAtMost(300),
        currentDescription(description),
        currentAudioPath(path)
    )
}

@Composable
internal fun cancelButton(onCancel: () -> Unit, isProcessing: MutableState<Boolean>) {
    // The lambda is rebuilt only when onCancel changes. The busy flag is cleared before onCancel
    // runs.
    val handleCancel = remember(onCancel) {
        {
            setBusy(isProcessing, false)
            onCancel()
        }
    }
    TextButton(onClick = handleCancel) {
        Text(text = "Cancel")
    }
}

@Composable
internal fun dismissButton(isProcessing: MutableState<Boolean>) {
    // Because remember has no keys here, the lambda from the first composition is kept, along with
    // the isProcessing holder it captured then.
    val handleDismiss = remember {
        {
            setBusy(isProcessing, false)
        }
    }
    TextButton(onClick = handleDismiss) {
        Text(text = "Dismiss")
    }
}

/**
 * Each setter below replaces the value in one holder, and Compose recomposes whatever reads that
 * holder.
 */
private fun setDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedGift(state: MutableState<Pair<Int, SpringGift>?>, value: Pair<Int, SpringGift>?) {
    state.value = value
}

private fun setDetailCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTracks(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescription(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRecorderState(state: MutableState<RecorderState>, value: RecorderState) {
    state.value = value
}

internal fun setDuration(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setAudioPath(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}
