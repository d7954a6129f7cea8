/*
 * Click action that opens a cast by passing its id to onOpenCast.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.CastItem

internal class OpenCastAction(private val onOpenCast: (String) -> Unit, private val cast: CastItem) : () -> Unit {
    override fun invoke() { onOpenCast(cast.id) }
}
