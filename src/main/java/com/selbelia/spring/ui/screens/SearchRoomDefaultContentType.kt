/*
 * Assigns every live room a null content type, so all rows share one type.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.LiveRoom

object SearchRoomDefaultContentType : (LiveRoom) -> Any? {
    override fun invoke(item: LiveRoom): Any? = null
}
