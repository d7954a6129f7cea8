/*
 * A no-argument function value that toggles the view model's live grid mode.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class ToggleLiveGridMode(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleLiveGridMode()
}
