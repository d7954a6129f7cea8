/*
 * Ends the given live room with best set to true; exceptions reach the caller.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiMutationResponse

internal suspend fun SpringViewModel.endAuthenticatedLiveRoom(liveId: String): ApiMutationResponse {
    return backendRepository.endLiveRoom(liveId)
}
