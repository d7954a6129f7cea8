/*
 * Passes an integer seek value straight to seekPlayer on the view model, unchanged.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class SeekPlayerFunction(
    private val viewModel: SpringViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.seekPlayer(value)
    }
}
