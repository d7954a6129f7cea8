/*
 * Exposes the view model's bottom destination selection as a one-argument function called with a
 * BottomNavDestination.
 */
package com.selbelia.spring

import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.viewmodel.SpringViewModel

internal class SelectBottomDestination(private val viewModel: SpringViewModel) : (BottomNavDestination) -> Unit {
    override fun invoke(destination: BottomNavDestination) = viewModel.selectBottomDestination(destination)
}
