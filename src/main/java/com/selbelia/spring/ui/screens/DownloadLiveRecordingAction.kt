/*
 * Bundles the recording, context, permission launcher, download callback and shared
 * pending-download state into a no-argument click action that forwards all of them to
 * downloadRecording.
 */
package com.selbelia.spring.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.selbelia.spring.model.LiveRecordingItem

internal class DownloadLiveRecordingAction(
    private val recording: LiveRecordingItem,
    private val context: Context,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onDownloadLiveRecording: (LiveRecordingItem) -> Unit,
    private val pendingLiveDownload: MutableState<LiveRecordingItem?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are reordered from the constructor, because downloadRecording takes the
        // recording last.
        downloadRecording(context, storagePermissionLauncher, onDownloadLiveRecording, pendingLiveDownload, recording)
    }
}
