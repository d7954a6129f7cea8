/*
 * Wraps deleteAnnouncement as a one-argument function value, passing the announcement id straight
 * to the view model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

private class DeleteAnnouncementFunction(
    private val viewModel: SpringViewModel
) : (String) -> Unit {
    override fun invoke(announcementId: String) {
        viewModel.deleteAnnouncement(announcementId)
    }
}
