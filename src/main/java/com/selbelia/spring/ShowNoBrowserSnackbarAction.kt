/*
 * Suspending action that shows the held no-browser message in the given snackbar host, returning
 * only after that snackbar is dismissed.
 */
package com.selbelia.spring

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

private class ShowNoBrowserSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val noBrowserMessage: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(noBrowserMessage)
    }
}
