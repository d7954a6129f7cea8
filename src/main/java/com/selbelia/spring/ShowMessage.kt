/*
 * Forwards each message string to the view model's showMessage.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class ShowMessage(private val viewModel: SpringViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.showMessage(message)
}
