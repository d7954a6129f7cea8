/*
 * Click action that marks a cast for deletion by storing it in pendingCastDelete, without deleting
 * anything itself.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.MutableState
import com.selbelia.spring.model.CastItem

internal class PendingCastDeleteAction(private val cast: CastItem, private val pendingCastDelete: MutableState<CastItem?>) : () -> Unit {
    override fun invoke() { pendingCastDelete.value = cast }
}
