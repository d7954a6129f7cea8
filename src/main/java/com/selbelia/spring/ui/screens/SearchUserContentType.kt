/*
 * Maps a list index to the content type of the profile at that position, for a lazy list.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.UserProfile

class SearchUserContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(this.items[index])
}
