/*
 * Draws one live recording as a full-width rounded card in a lazy list, on the theme's
 * surfaceVariant colour. The class holds only what liveRecordingCard needs and forwards all of it.
 * That covers the Android context, the storage-permission launcher, the download callback, the id
 * of the room being deleted, and the shared pending-download and pending-delete states.
 */
package com.selbelia.spring.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRecordingItem

class LiveRecordingItemContent(
    private val items: List<LiveRecordingItem>,
    private val context: Context,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onDownloadLiveRecording: (LiveRecordingItem) -> Unit,
    private val deletingLiveRecordingRoomId: String?,
    private val pendingLiveDownload: MutableState<LiveRecordingItem?>,
    private val pendingLiveDelete: MutableState<LiveRecordingItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) { liveRecordingCard(item, context, storagePermissionLauncher, onDownloadLiveRecording, deletingLiveRecordingRoomId, pendingLiveDownload, pendingLiveDelete) }
    }
}
