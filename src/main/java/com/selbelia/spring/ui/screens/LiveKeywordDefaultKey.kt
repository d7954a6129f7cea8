/*
 * Supplies no key for keyword chips: every keyword maps to null.
 */
package com.selbelia.spring.ui.screens

object LiveKeywordDefaultKey : Function1<String, Nothing?> {
    override fun invoke(`it`: String) = null
}
