/*
 * Each no-argument call asks the view model to close the player.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class ClosePlayer(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePlayer()
}
