/*
 * Adapts saveAnnouncement into a function value taking an optional announcement id plus a request,
 * forwarding both to the view model unchanged.
 */
package com.selbelia.spring

import com.selbelia.spring.data.ApiHomeAnnouncementRequest
import com.selbelia.spring.viewmodel.SpringViewModel

private class SaveAnnouncementFunction(
    private val viewModel: SpringViewModel
) : (String?, ApiHomeAnnouncementRequest) -> Unit {
    override fun invoke(announcementId: String?, request: ApiHomeAnnouncementRequest) {
        viewModel.saveAnnouncement(announcementId, request)
    }
}
