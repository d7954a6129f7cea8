/*
 * Turns an index into the content type of the profile stored there, for lazy-list reuse.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.UserProfile

class SearchProfileContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(this.items[index])
}
