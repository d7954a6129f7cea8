/*
 * Hands each CastItem it receives to the view model's playCast.
 */
package com.selbelia.spring

import com.selbelia.spring.model.CastItem
import com.selbelia.spring.viewmodel.SpringViewModel

internal class PlayCast(private val viewModel: SpringViewModel) : (CastItem) -> Unit {
    override fun invoke(cast: CastItem) = viewModel.playCast(cast)
}
