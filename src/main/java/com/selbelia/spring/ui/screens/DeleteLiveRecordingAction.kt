/*
 * Turns a delete click into a no-argument action that hands the recording and the shared
 * pending-delete state to setPendingLiveDelete.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.MutableState

import com.selbelia.spring.model.LiveRecordingItem

internal class DeleteLiveRecordingAction(
    private val recording: LiveRecordingItem,
    private val pendingLiveDelete: MutableState<LiveRecordingItem?>,
) : () -> Unit {
    override fun invoke() {
        setPendingLiveDelete(pendingLiveDelete, recording)
    }
}
