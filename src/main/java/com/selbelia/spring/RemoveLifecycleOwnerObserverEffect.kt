/*
 * Cleanup for a DisposableEffect that removes the observer from the owner's lifecycle, so no
 * lifecycle events reach it after the effect ends.
 */
package com.selbelia.spring

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class RemoveLifecycleOwnerObserverEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
