/*
 * Triggers the view model's live feed refresh each time it is invoked.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class RefreshLiveFeed(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshLiveFeed()
}
