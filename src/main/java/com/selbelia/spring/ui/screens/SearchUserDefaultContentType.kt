/*
 * Gives every profile the same null content type, so all rows share one type.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.UserProfile

object SearchUserDefaultContentType : (UserProfile) -> Any? {
    override fun invoke(item: UserProfile): Any? = null
}
