/*
 * Runs a single-screen audio recorder whose behaviour is driven by a four-state RecorderState
 * machine held in remembered Compose state. Taps on the large round button go through
 * handleRecordTap, which calls AudioEngine to start or stop recording or to start or pause
 * playback, then advances the state. The first record tap passes through a runtime microphone
 * permission check. While the state is EMPTY, an upload button lets the user pick an audio file,
 * which MediaProcessor converts on a coroutine before the screen jumps to FINISHED. A non-null
 * errorMessage replaces the status line, and isProcessing swaps the format label for a spinner.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.CastRepository
import com.selbelia.spring.data.MediaProcessor
import com.selbelia.spring.model.RecorderState
import com.selbelia.spring.ui.components.AnimatedEqualizer
import com.selbelia.spring.ui.components.formatDuration
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springYellow
import kotlinx.coroutines.launch

@Composable
fun AddCastScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit,
    audioEngine: AudioEngine,
    repository: CastRepository
) {
    // The context serves three purposes: permission checks, localized error text, and the input
    // MediaProcessor needs to read the picked URI.
    val context = LocalContext.current
    // This scope is bound to the composition, so coroutines launched from it are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions but not across configuration changes, so a
    // rotation resets the screen to EMPTY.
    var recorderState by remember { mutableStateOf(RecorderState.EMPTY) }
    var durationSeconds by remember { mutableIntStateOf(0) }
    // Holds the file path from AudioEngine or MediaProcessor, and is null whenever no take exists.
    var savedFile by remember { mutableStateOf<String?>(null) }
    var isProcessing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The header's limit label passes the literal 300 rather than this value, so changing one does
    // not change the other.
    val maxDurationSeconds = 300

    // Clearing the error first means a successful retry hides the old message. The state moves to
    // RECORDING only when the engine returns a non-null path; otherwise it stays EMPTY.
    fun startRecording() {
        errorMessage = null
        val path = audioEngine.startRecording()
        if (path != null) {
            savedFile = path
            durationSeconds = 0
            recorderState = RecorderState.RECORDING
        } else {
            errorMessage = context.localizedUiText("Could not start microphone recording")
        }
    }

    // Launchers must be registered during composition, but their callbacks run later. On grant,
    // recording starts at once, so the user does not have to tap again.
    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                startRecording()
            } else {
                errorMessage = context.localizedUiText(
                    "Microphone permission is required to record."
                )
            }
        }
    )

    // GetContent delivers a null URI when the picker is cancelled, and the let then skips all
    // work, leaving state untouched.
    val pickAudioLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            uri?.let {
                errorMessage = null
                // The timer label is set to the maximum before processing starts, so an uploaded
                // file shows formatDuration(300) whatever its length.
                durationSeconds = maxDurationSeconds

                // Running the processing in a coroutine keeps composition unblocked. isProcessing
                // is set inside the coroutine so the spinner stays up for as long as
                // processCastAudio runs.
                scope.launch {
                    isProcessing = true
                    
                    try {
                        val finalFilePath = MediaProcessor.processCastAudio(
                            context = context,
                            originalUri = it
                        )
                        
                        savedFile = finalFilePath
                        recorderState = RecorderState.FINISHED
                    } catch (e: Exception) {
                        // The exception's own message is preferred; the localized fallback appears
                        // only when that message is null. recorderState is not changed here, so
                        // the upload button stays available for another try.
                        errorMessage = e.message ?: context.localizedUiText("Failed to process selected audio.")
                    } finally {
                        // Resetting in finally clears the spinner on both the success and failure
                        // paths.
                        isProcessing = false
                    }
                }
            }
        }
    )

    // One button cycles the state. For example, tap 1 goes from EMPTY to RECORDING, tap 2 stops to
    // FINISHED, tap 3 plays to PLAYBACK, and tap 4 pauses back to FINISHED.
    fun handleRecordTap() {
        when (recorderState) {
            RecorderState.EMPTY -> {
                // The permission is checked on every tap from EMPTY. If it is already granted,
                // recording starts directly; otherwise the system dialog is shown and the flow
                // continues in recordPermissionLauncher's callback.
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startRecording()
                } else {
                    recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            RecorderState.RECORDING -> {
                // Whatever stopRecording returns replaces savedFile, including a null.
                val finishedPath = audioEngine.stopRecording()
                savedFile = finishedPath
                recorderState = RecorderState.FINISHED
            }

            RecorderState.FINISHED -> {
                // The state advances only if the engine reports that playback started. On failure
                // the state stays FINISHED and no error is shown.
                val played = audioEngine.startPlayback()
                if (played) {
                    recorderState = RecorderState.PLAYBACK
                }
            }

            RecorderState.PLAYBACK -> {
                audioEngine.pausePlayback()
                recorderState = RecorderState.FINISHED
            }
        }
    }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The equalizer animates only while audio is being captured or played.
                AnimatedEqualizer(
                    isActive = recorderState == RecorderState.RECORDING || recorderState == RecorderState.PLAYBACK
                )
                val timeLabel = formatDuration(durationSeconds)
                // The time label turns red only while recording, matching the record button's
                // background.
                Text(
                    text = timeLabel,
                    color = if (recorderState == RecorderState.RECORDING) springLiveRed else springYellow,
                    style = MaterialTheme.typography.headlineMedium
                )
                // This label is built from fixed literals, 300 and 30 seconds, and is not affected
                // by the current state.
                Text(
                    text = "/ ${formatDuration(300)} (min ${formatDuration(30)})",
                    color = Color.White.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the EMPTY state offers uploading. Every other state shows the discard
                // button in the same slot.
                if (recorderState == RecorderState.EMPTY) {
                    IconButton(
                        onClick = { pickAudioLauncher.launch("audio/*") },
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        uploadButtonContent()
                    }
                } else {
                    // Discards the current take and resets the recorder
                    IconButton(
                        onClick = {
                            audioEngine.stopRecording()
                            audioEngine.stopPlayback()
                            durationSeconds = 0
                            savedFile = null
                            recorderState = RecorderState.EMPTY
                        },
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        stopButtonContent()
                    }
                }

                // The 90 dp circle is clipped before clickable, so the touch ripple is drawn as a
                // circle. The test tag lets UI tests find and tap this control.
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .clip(CircleShape)
                        .background(
                            if (recorderState == RecorderState.RECORDING) springLiveRed else springYellow
                        )
                        .testTag("add_cast_record_button")
                        .clickable { handleRecordTap() },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon shows the action the next tap will perform. Because this when is
                    // exhaustive over RecorderState, adding a state needs a branch here, in
                    // handleRecordTap, and in the status text.
                    val actionIcon = when (recorderState) {
                        RecorderState.EMPTY -> Icons.Rounded.Mic
                        RecorderState.RECORDING -> Icons.Filled.Stop
                        RecorderState.FINISHED -> Icons.Filled.PlayArrow
                        RecorderState.PLAYBACK -> Icons.Filled.Pause
                    }
                    val iconDescription = localizedUiText("Record control")
                    Icon(
                        imageVector = actionIcon,
                        contentDescription = iconDescription,
                        modifier = Modifier.size(38.dp),
                        tint = if (recorderState == RecorderState.RECORDING) Color.White else springCharcoal
                    )
                }

                // The spinner occupies the same slot as the "M4A" label, so only one of the two is
                // ever visible.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = springYellow,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "M4A",
                        color = springYellow,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // An error always takes precedence; the run branch executes only when errorMessage is
            // null. The status strings below are not passed through localizedUiText, unlike the
            // error texts.
            errorMessage?.let { message ->
                Text(
                    text = message,
                    color = springLiveRed,
                    style = MaterialTheme.typography.bodySmall
                )
            } ?: run {
                val statusText = when (recorderState) {
                    RecorderState.EMPTY -> "Tap mic to record or upload audio"
                    RecorderState.RECORDING -> "Recording in progress..."
                    RecorderState.FINISHED -> "Ready to preview or publish"
                    RecorderState.PLAYBACK -> "Playing preview..."
                }
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
}

/**
 * Draws the 30 dp yellow cloud-upload icon shown inside the upload IconButton while the recorder
 * is EMPTY.
 */
@Composable
private fun uploadButtonContent() {
    Icon(
        imageVector = Icons.Filled.CloudUpload,
        contentDescription = localizedUiText("Upload"),
        modifier = Modifier.size(30.dp),
        tint = springYellow
    )
}

/**
 * Draws the 30 dp white stop icon used inside the discard IconButton in every state other than
 * EMPTY.
 */
@Composable
private fun stopButtonContent() {
    Icon(
        imageVector = Icons.Filled.Stop,
        contentDescription = localizedUiText("Stop"),
        modifier = Modifier.size(30.dp),
        tint = Color.White
    )
}
