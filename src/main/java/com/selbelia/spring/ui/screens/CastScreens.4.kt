/*
 * Builds the Compose screen for creating an audio cast, where the user picks a cover image, enters
 * a title and tags, records or picks audio through AudioEngine, and publishes. All screen state
 * lives in remembered state holders created in AddCastScreen. The holders are passed by reference
 * to onAudioPicked, onPermissionResult, onBackPressed, onPublishClick and CastCardContent, so
 * their writes recompose this screen. Three activity-result launchers feed the chosen cover, the
 * chosen audio file and the microphone permission answer back into that state. A LaunchedEffect
 * counts recording time up to a cap, and a DisposableEffect calls destroy on the engine when the
 * screen leaves composition.
 */
package com.selbelia.spring.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.RecorderState
import com.selbelia.spring.ui.components.CoverArtwork
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringCharcoal
import com.selbelia.spring.ui.theme.SpringDarkCard
import com.selbelia.spring.ui.theme.SpringDarkRoom
import com.selbelia.spring.ui.theme.SpringYellow
import kotlinx.coroutines.delay

/**
 * Publishing progress comes from the caller through isPublishing. The onPublish callback receives
 * a title, a tag list, a duration in seconds and two more strings, all assembled by
 * onPublishClick.
 */
@Composable
fun AddCastScreen(
    audioEngine: AudioEngine,
    isPublishing: Boolean,
    onBack: () -> Unit,
    onPublish: (String, List<String>, Int, String, String) -> Unit,
    onShowMessage: (String) -> Unit
) {
    // context and scope are not used here directly; they are handed to the audio picker handler
    // and the recorder card.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Tags are kept as one free-text string and start prefilled with two comma-separated values.
    val tags = remember { mutableStateOf("ASMR, Voice") }
    // coverUri stays null until an image is picked; both CoverArtwork calls receive it as
    // imageUrl.
    val coverUri = remember { mutableStateOf<String?>(null) }
    
    val recorderState = remember { mutableStateOf(RecorderState.EMPTY) }
    // Seconds of audio so far. The ticker below clamps it to 300 and never resets it itself.
    val recordedSeconds = remember { mutableIntStateOf(0) }
    // Set from stopRecording when the time cap is hit; the helpers can also write it.
    val audioFilePath = remember { mutableStateOf<String?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    // Cleared on every accepted title edit, so an error shows only until the user types again.
    val titleError = remember { mutableStateOf<String?>(null) }
    // While true, the publish button is disabled.
    val micDenied = remember { mutableStateOf(false) }

    // The picker returns null when the user cancels, so only a real pick replaces the current
    // cover.
    val coverPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) coverUri.value = uri.toString() }
    )

    // GetContent yields a content URI, or null on cancel; every case is handled by onAudioPicked.
    val audioPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        onResult = { uri -> 
            onAudioPicked(scope, micDenied, audioEngine, onShowMessage, context, audioFilePath, recordedSeconds, recorderState, titleError, uri) }
    )

    // The permission answer arrives as a boolean and goes to onPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted -> onPermissionResult(onShowMessage, audioEngine, audioFilePath, recorderState, titleError, granted) }
    )

    // Recording counter
    LaunchedEffect(recorderState.value) {
        // The effect restarts on every recorder state change, which cancels the previous ticker.
        // Only the RECORDING state starts a new loop.
        if (recorderState.value == RecorderState.RECORDING) {
            while (recorderState.value == RecorderState.RECORDING) {
                // Ticks are one delay apart, so the count tracks wall time only roughly.
                delay(1000)
                // Example: at 299 the next tick gives 300. At 300, minOf keeps it at 300 and the
                // cap branch fires.
                recordedSeconds.intValue = minOf(recordedSeconds.intValue + 1, 300) // Limit 5 min
                if (recordedSeconds.intValue >= 300) {
                    // The return value of stopRecording becomes the audio path. Setting FINISHED
                    // then ends the loop and, through the key change, this coroutine.
                    audioFilePath.value = audioEngine.stopRecording()
                    recorderState.value = RecorderState.FINISHED
                }
            }
        }
    }

    // The Unit key makes this run once per entry into composition. The engine is destroyed
    // whenever the screen leaves, however it leaves.
    DisposableEffect(Unit) {
        onDispose {
            audioEngine.destroy()
        }
    }

    // Layers, back to front: a full-screen cover image, a dark gradient scrim, then the form
    // column.
    Box(modifier = Modifier.fillMaxSize().background(SpringDarkRoom)) {
        CoverArtwork(
            key = CoverArtKey.ACOUSTIC_STAGE,
            imageUrl = coverUri.value,
            contentDescription = localizedUiText("Cast cover"),
            modifier = Modifier.fillMaxSize()
        )
        // The scrim alphas are 0.82 at the top, 0.68 in the middle and 0.96 at the bottom. They
        // dim the cover so the white text and controls stay readable.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        SpringDarkRoom.copy(alpha = 0.82f),
                        SpringDarkRoom.copy(alpha = 0.68f),
                        SpringDarkRoom.copy(alpha = 0.96f)
                    )
                )
            )
        )
        // safeDrawing insets keep the controls clear of the system bars and display cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back goes through onBackPressed, which receives showDialog, the flag that shows
                // the AlertDialog at the end of this function.
                IconButton(onClick = { onBackPressed(onBack, title, recordedSeconds, showDialog) }) { }
                Text(
                    text = localizedUiText("Record Cast"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White
                )
                // ImageOnly limits the system picker to images. The thumbnail below launches the
                // same request.
                TextButton(onClick = { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // A 104dp rounded preview of the cover; tapping it is a second way to pick one.
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            ) {
                CoverArtwork(
                    key = CoverArtKey.ACOUSTIC_STAGE,
                    imageUrl = coverUri.value,
                    contentDescription = localizedUiText("Cast preview"),
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(modifier = Modifier.height(14.dp))

            // An edit that would pass 20 characters is dropped whole. For example, pasting 25
            // characters leaves the old title unchanged rather than truncating it.
            OutlinedTextField(
                value = title.value,
                onValueChange = { if (it.length <= 20) { title.value = it; titleError.value = null } },
                modifier = Modifier.fillMaxWidth().testTag("add_cast_title_input"),
                placeholder = { },
                maxLines = 2,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = SpringYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.35f))
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Tags have no length limit and are kept to a single line.
            OutlinedTextField(
                value = tags.value,
                onValueChange = { tags.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = SpringYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.35f))
            )

            // weight(1f) takes all leftover height, which pushes the recorder card and publish
            // button to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // The recorder card has a fixed height. CastCardContent shares the same recorder,
            // path, error and permission holders, so its changes show up here.
            Surface(modifier = Modifier.fillMaxWidth().height(218.dp), shape = RoundedCornerShape(24.dp), color = SpringDarkCard.copy(alpha = 0.94f)) {
                CastCardContent(recorderState, recordedSeconds, audioPicker, audioEngine, context, permissionLauncher, audioFilePath, titleError, micDenied)
            }
            
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onPublishClick also gets isPublishing and all form state, including micDenied.
                Button(
                    onClick = { onPublishClick(isPublishing, onPublish, title, titleError, audioFilePath, recordedSeconds, micDenied, tags, coverUri) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("add_cast_publish_button"),
                    enabled = !isPublishing && !micDenied.value,
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SpringYellow, contentColor = SpringCharcoal)
                ) {
                    // The label follows isPublishing, the same flag that disables the button.
                    Text(if (isPublishing) "Publishing..." else "Publish Cast", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialog shows while showDialog is true. A tap outside or the dismiss button clears the
    // flag, and only the confirm button gets onBack.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { DialogConfirmButton(onBack, showDialog) },
            dismissButton = { DialogDismissButton(showDialog) },
            title = { },
            text = { }
        )
    }
}
