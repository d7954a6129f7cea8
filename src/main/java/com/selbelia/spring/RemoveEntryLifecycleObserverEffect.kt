/*
 * Cleanup for a DisposableEffect that detaches the observer from the back stack entry's lifecycle,
 * so it stops receiving events once the effect ends.
 */
package com.selbelia.spring

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry

private class RemoveEntryLifecycleObserverEffect(
    private val entry: NavBackStackEntry,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        entry.lifecycle.removeObserver(observer)
    }
}
