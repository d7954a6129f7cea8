/*
 * Renders one live-recording row with the title and a status line on the left, an optional
 * download button, and a delete icon button. Clicks go through remembered action objects rather
 * than inline lambdas. The delete action only stores the recording in pendingLiveDelete, so
 * deletion itself is left to whatever observes that state. While deletingLiveRecordingRoomId is
 * non-null, the delete button stays disabled.
 */
package com.selbelia.spring.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRecordingItem
import com.selbelia.spring.ui.theme.SpringSlate

internal class LiveRecordingRowContent(
    private val recording: LiveRecordingItem,
    private val context: Context,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onDownloadLiveRecording: (LiveRecordingItem) -> Unit,
    private val deletingLiveRecordingRoomId: String?,
    private val pendingLiveDownload: MutableState<LiveRecordingItem?>,
    private val pendingLiveDelete: MutableState<LiveRecordingItem?>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(recording.title, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Any status other than the three known ones, such as "failed", falls through to
                // the error text.
                val statusText = when (recording.status) {
                    "available" -> "Ready to download · available for one hour"
                    "pending", "processing" -> "Preparing your download…"
                    else -> "This recording could not be prepared."
                }
                Text(statusText, color = SpringSlate, style = MaterialTheme.typography.bodySmall)
            }
            // The download button is shown only for "available" recordings; pending and processing
            // rows show just the status text.
            if (recording.status == "available") {
                // The action is rebuilt only when one of the four keys changes;
                // pendingLiveDownload is passed in but is not a key.
                val onClick = remember(recording, context, storagePermissionLauncher, onDownloadLiveRecording) { DownloadLiveRecordingAction(recording, context, storagePermissionLauncher, onDownloadLiveRecording, pendingLiveDownload) }
                // The button stays disabled when downloadUrl is null or blank, even though the
                // status is available.
                Button(onClick = onClick, enabled = !recording.downloadUrl.isNullOrBlank(), content = ComposableSingletonsProfileScreens.downloadButtonLabel)
            }
            // Example: status "failed" with no deletion running gives enabled; status
            // "processing", or any non-null room id, gives disabled.
            val enabled = deletingLiveRecordingRoomId == null && recording.status !in setOf("pending", "processing")
            // Keyed on recording alone; clicking only sets pendingLiveDelete to this recording.
            val onClick = remember(recording) { DeleteLiveRecordingAction(recording, pendingLiveDelete) }
            // The roomId in the test tag lets each row's delete button be found separately.
            IconButton(onClick = onClick, modifier = Modifier.testTag("delete_live_${recording.roomId}"), enabled = enabled) { LiveDeleteIcon(deletingLiveRecordingRoomId, recording)() }
        }
    }
}
