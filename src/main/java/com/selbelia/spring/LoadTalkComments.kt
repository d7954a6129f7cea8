/*
 * Requests a talk's comments through the view model, along with a cursor that may be null.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class LoadTalkComments(private val viewModel: SpringViewModel) : (String, String?) -> Unit {
    override fun invoke(talkId: String, cursor: String?) = viewModel.loadTalkComments(talkId, cursor)
}
