/*
 * Creates an announcement when no id is given and updates it otherwise, then reloads both
 * announcement lists into UI state and reports the outcome through showMessage.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiHomeAnnouncementRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun SpringViewModel.performSaveAnnouncement(
    announcementId: String?,
    request: ApiHomeAnnouncementRequest,
) {
    try {
        if (announcementId == null) {
            backendRepository.createAnnouncement(request)
        } else {
            backendRepository.updateAnnouncement(announcementId, request)
        }
        // Both lists are fetched again after the write so that the UI shows what the backend
        // stored.
        val admin = backendRepository.adminAnnouncements()
        val public = backendRepository.publicAnnouncements()
        _uiState.update { state ->
            state.copy(adminAnnouncements = admin, homeAnnouncements = public)
        }
        showMessage("Announcement saved")
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed save.
        throw cancellation
    } catch (cause: Exception) {
        showMessage(cause.message ?: "Could not save announcement")
    }
}
