/*
 * Returns a bound reference to showMessage, so each string goes straight to the view model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

private fun showMessageReference(viewModel: SpringViewModel): (String) -> Unit {
    return viewModel::showMessage
}
