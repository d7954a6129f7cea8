/*
 * Renders one cast row of a lazy list and decides which actions it offers. Opening is always
 * wired, while the delete request depends on isMyProfile and the current castSubTab value.
 * deletingCastId marks the one row shown as being deleted.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbelia.spring.model.CastItem

class ProfileCastRowItem(
    private val items: List<CastItem>,
    private val onOpenCast: (CastItem) -> Unit,
    private val isMyProfile: Boolean,
    private val deletingCastId: String?,
    private val castSubTab: MutableIntState,
    private val pendingCastDelete: MutableState<CastItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cast = items[index]
        val onRowClick = remember(onOpenCast, cast) { { onOpenCast(cast) } }
        // Deleting is only offered on the first sub tab of one's own profile.
        val onRequestDelete = if (isMyProfile && castSubTab.intValue == 0) {
            // Remembered per cast so the lambda stays stable; it only stores the cast in
            // pendingCastDelete for whoever observes that state.
            remember(cast) { { pendingCastDelete.value = cast } }
        } else {
            null
        }
        ProfileCastRow(
            cast = cast,
            onClick = onRowClick,
            onRequestDelete = onRequestDelete,
            isDeleting = deletingCastId == cast.id,
        )
    }
}
