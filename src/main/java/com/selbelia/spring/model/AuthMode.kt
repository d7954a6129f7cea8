/*
 * Three authentication states, where SKIPPED is kept separate from NONE.
 */
package com.selbelia.spring.model

enum class AuthMode {
    NONE,
    AUTHENTICATED,
    SKIPPED,
}
