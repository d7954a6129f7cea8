/*
 * Two app languages, each exposing a two-letter locale tag.
 */
package com.selbelia.spring.model

enum class AppLanguage {
    ENGLISH,
    BAHASA,
    ;

    val localeTag: String
        get() = when (this) {
            ENGLISH -> "en"
            // The tag id is the ISO code for Indonesian.
            BAHASA -> "id"
        }
}
