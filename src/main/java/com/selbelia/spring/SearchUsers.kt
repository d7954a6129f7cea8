/*
 * Starts a user search in the view model for the given query string.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class SearchUsers(private val viewModel: SpringViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchUsers(query)
}
