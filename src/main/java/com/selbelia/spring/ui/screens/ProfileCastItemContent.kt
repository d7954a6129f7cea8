/*
 * Renders the row at a lazy-list index from items, wiring a click that opens that cast.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbelia.spring.model.CastItem

class ProfileCastItemContent(
    private val items: List<CastItem>,
    private val onOpenCast: (CastItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cast = items[index]
        // Keyed on handler and cast, so the same lambda survives recompositions until either
        // changes.
        val onClick = remember(onOpenCast, cast) { { onOpenCast(cast) } }
        ProfileCastRow(cast = cast, onClick = onClick)
    }
}
