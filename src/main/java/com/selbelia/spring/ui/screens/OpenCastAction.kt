/*
 * Wraps a cast-open callback as a no-argument click action that passes the cast's id.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.CastItem

internal class OpenCastAction(
    private val onOpenCast: (String) -> Unit,
    private val cast: CastItem,
) : () -> Unit {
    override fun invoke() {
        onOpenCast(cast.id)
    }
}
