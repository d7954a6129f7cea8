/*
 * Ends the given live room on the backend; exceptions reach the caller.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiMutationResponse

internal suspend fun SpringViewModel.endAuthenticatedLiveRoom(liveId: String): ApiMutationResponse {
    return backendRepository.endLiveRoom(liveId)
}
