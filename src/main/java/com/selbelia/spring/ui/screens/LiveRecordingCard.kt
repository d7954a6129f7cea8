/*
 * The saved Live recording card and its two click steps: a download that first asks for storage
 * permission where Android needs it (below Android 10, for the public Downloads folder), and a
 * delete that only marks the recording for the caller's confirmation dialog.
 */
package com.selbelia.spring.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.selbelia.spring.model.LiveRecordingItem

@Composable
internal fun liveRecordingCard(
    recording: LiveRecordingItem,
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onDownloadLiveRecording: (LiveRecordingItem) -> Unit,
    deletingLiveRecordingRoomId: String?,
    pendingLiveDownload: MutableState<LiveRecordingItem?>,
    pendingLiveDelete: MutableState<LiveRecordingItem?>,
) {
    LiveRecordingRowContent(
        recording, context, storagePermissionLauncher, onDownloadLiveRecording,
        deletingLiveRecordingRoomId, pendingLiveDownload, pendingLiveDelete,
    ).Content()
}

/**
 * Without the permission the recording waits in pendingLiveDownload; the launcher's result
 * callback (the caller's) downloads it once granted.
 */
internal fun downloadRecording(
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onDownloadLiveRecording: (LiveRecordingItem) -> Unit,
    pendingLiveDownload: MutableState<LiveRecordingItem?>,
    recording: LiveRecordingItem,
) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        pendingLiveDownload.value = recording
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        onDownloadLiveRecording(recording)
    }
}

internal fun setPendingLiveDelete(pendingLiveDelete: MutableState<LiveRecordingItem?>, recording: LiveRecordingItem) {
    pendingLiveDelete.value = recording
}
