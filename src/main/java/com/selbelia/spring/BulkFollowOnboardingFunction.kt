/*
 * Exposes bulkFollowOnboarding as a function over a list of category strings, which are handed to
 * the view model unchanged.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

private class BulkFollowOnboardingFunction(
    private val viewModel: SpringViewModel
) : (List<String>) -> Unit {
    override fun invoke(categories: List<String>) {
        viewModel.bulkFollowOnboarding(categories)
    }
}
