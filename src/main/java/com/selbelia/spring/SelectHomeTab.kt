/*
 * Exposes the view model's home tab selection as a function value taking a HomeFeedTab.
 */
package com.selbelia.spring

import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.viewmodel.SpringViewModel

internal class SelectHomeTab(private val viewModel: SpringViewModel) : (HomeFeedTab) -> Unit {
    override fun invoke(tab: HomeFeedTab) = viewModel.selectHomeTab(tab)
}
