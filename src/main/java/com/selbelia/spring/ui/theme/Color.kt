/*
 * The brand palette. Screens import it under two spellings: these UpperCamel names and the
 * lowerCamel names in LowerCamelColors.kt, which are the same values.
 */
package com.selbelia.spring.ui.theme

import androidx.compose.ui.graphics.Color

val SpringYellow = Color(0xFFE5A429)
val SpringYellowDeep = Color(0xFFC4861A)
val SpringCharcoal = Color(0xFF4A4E57)
val SpringDarkCard = Color(0xFF24262C)
val SpringDarkRoom = Color(0xFF131418)
val SpringLiveRed = Color(0xFFE53945)
val SpringSlate = Color(0xFF6B7280)
val SpringSkyBlue = Color(0xFF6EC1F0)
val SpringCobalt = Color(0xFF366294)
val SpringWinterIce = Color(0xFFE6F1FA)
