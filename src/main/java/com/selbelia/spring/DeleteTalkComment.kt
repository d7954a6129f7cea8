/*
 * Asks the view model to delete one comment, identified by talk id and comment id.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class DeleteTalkComment(private val viewModel: SpringViewModel) : (String, String) -> Unit {
    override fun invoke(talkId: String, commentId: String) = viewModel.deleteTalkComment(talkId, commentId)
}
