/*
 * Wraps loadMoreConnections as a no-argument callback, so callers can trigger it without holding
 * the view model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class LoadMoreConnectionsFunction(
    private val viewModel: SpringViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreConnections()
    }
}
