/*
 * Light and dark pairs for four color roles, used by the fixed schemes in GalrefenTheme.
 */
package com.galrefen.browser.ui.theme

import androidx.compose.ui.graphics.Color

val primaryLight = Color(0xFF00506E)
val primaryDark = Color(0xFF87CFF9)

val primaryContainerLight = Color(0xFF23759B)
val primaryContainerDark = Color(0xFF005C7D)

val secondaryLight = Color(0xFF486271)
val secondaryDark = Color(0xFFB0CADC)

val tertiaryLight = Color(0xFF613A73)
val tertiaryDark = Color(0xFFE6B5F8)
