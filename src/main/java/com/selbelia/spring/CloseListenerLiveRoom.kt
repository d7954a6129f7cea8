/*
 * Closes the listener live room named by the given room id through the view model.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class CloseListenerLiveRoom(private val viewModel: SpringViewModel) : (String) -> Unit {
    override fun invoke(roomId: String) = viewModel.closeListenerLiveRoom(roomId)
}
