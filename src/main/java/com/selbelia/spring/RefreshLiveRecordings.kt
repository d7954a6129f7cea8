/*
 * Triggers the view model's live recordings refresh whenever the function is invoked.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class RefreshLiveRecordings(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshLiveRecordings()
}
