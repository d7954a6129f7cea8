/*
 * Forwards a sleep timer length in minutes, or null, to setLiveSleepTimer unchanged.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class SetLiveSleepTimerFunction(
    private val viewModel: SpringViewModel
) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) {
        viewModel.setLiveSleepTimer(minutes)
    }
}
