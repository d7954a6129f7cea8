/*
 * Packages the view model's player play/pause toggle as a no-argument function value.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class TogglePlayerPlayPause(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.togglePlayerPlayPause()
}
