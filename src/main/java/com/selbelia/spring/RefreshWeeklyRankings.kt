/*
 * A plain, non-suspending no-argument function that refreshes weekly rankings through the view
 * model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class RefreshWeeklyRankings(private val viewModel: SpringViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshWeeklyRankings()
}
