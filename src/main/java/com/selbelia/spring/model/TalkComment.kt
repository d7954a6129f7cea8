/*
 * Immutable value holding one comment's id, author, text and creation time.
 */
package com.selbelia.spring.model

data class TalkComment(
    val id: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val createdAt: String
)
