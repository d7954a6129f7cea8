/*
 * Suspends while the view model posts text to a talk, then returns its Boolean result.
 */
package com.selbelia.spring

import com.selbelia.spring.viewmodel.SpringViewModel

internal class PostTalkComment(private val viewModel: SpringViewModel) : suspend (String, String) -> Boolean {
    override suspend fun invoke(talkId: String, text: String) = viewModel.postTalkComment(talkId, text)
}
