/*
 * Home feed tabs with their display titles, in declaration order.
 */
package com.selbelia.spring.model

enum class HomeFeedTab(
    val title: String,
) {
    LIVE("Live"),
    CAST("Cast"),
    TALK("Talk"),
}
