/*
 * One reply's author, text and timeAgo label, compared by value.
 */
package com.selbelia.spring.model

data class CastReply(
    val id: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val timeAgo: String
)
