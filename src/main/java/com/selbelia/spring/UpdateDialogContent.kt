/*
 * Holds three composable lambdas that look up string resources through localizedResource, so each
 * text follows the app's chosen language whenever it is composed.
 */
package com.selbelia.spring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selbelia.spring.ui.components.localizedResource

/**
 * Shared content for the update prompt: the message text and the labels of
 * its download and later buttons.
 */
object UpdateDialogContent {
    val updateAvailableMessage: @Composable () -> Unit = {
        Text(
            localizedResource(R.string.update_available_message)
        )
    }
    /**
     * The RowScope receiver lets this lambda, and the one below, be passed straight into
     * row-scoped content slots.
     */
    val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(localizedResource(R.string.update_later))
    }
    val updateDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(localizedResource(R.string.update_download))
    }
}
