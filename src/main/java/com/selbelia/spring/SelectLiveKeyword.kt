/*
 * Passes each keyword string straight to the view model's live keyword selection.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class SelectLiveKeyword(private val viewModel: SpringViewModel) : (String) -> Unit {
    override fun invoke(keyword: String) = viewModel.selectLiveKeyword(keyword)
}
