/*
 * Adapts showMessage into a String-to-Unit function value that forwards each message to the view
 * model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

private class ShowMessageFunction(
    private val viewModel: SpringViewModel
) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showMessage(message)
    }
}
