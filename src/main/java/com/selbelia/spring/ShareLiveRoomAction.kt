/*
 * Builds and opens a share sheet for one live room. It suspends while the view model creates a
 * share link, composes a plain-text message from the DJ name, room title and link, and starts a
 * chooser from the held Activity.
 */
package com.selbelia.spring

import android.app.Activity
import android.content.Intent

import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.viewmodel.SpringViewModel

import kotlinx.coroutines.CoroutineScope

internal class ShareLiveRoomAction(
    private val viewModel: SpringViewModel,
    private val shareRoom: LiveRoom,
    private val shareActivity: Activity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The intent is built only after this suspending call returns, so the shared text always
        // contains the link.
        val link = viewModel.createLiveShareLink(shareRoom.id)
        val text = "${shareRoom.djName} is live on Spring: ${shareRoom.title}\n$link"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Join ${shareRoom.title} on Spring Live")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in a chooser asks the user to pick the target app each time.
        shareActivity.startActivity(Intent.createChooser(intent, "Share Live"))
    }
}
