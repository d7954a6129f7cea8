/*
 * Key function that returns null for every item it receives.
 */
package com.selbelia.spring.ui.screens

object LiveRoomNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
