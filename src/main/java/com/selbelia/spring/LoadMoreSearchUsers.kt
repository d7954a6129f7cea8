/*
 * Asks the view model for more user search results for the given query.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class LoadMoreSearchUsers(private val viewModel: SpringViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.loadMoreSearchUsers(query)
}
