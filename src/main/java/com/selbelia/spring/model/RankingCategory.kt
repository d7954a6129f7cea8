/*
 * Weekly ranking categories, each with a title for display.
 */
package com.selbelia.spring.model

enum class RankingCategory(val title: String) {
    WEEKLY_TOP_DJ("Top DJ"),
    WEEKLY_TOP_CAST("Top Cast"),
    WEEKLY_TOP_SPENDER("Top Spender"),
}
