package com.galrefen.browser.ui

/** Which panel is open; NONE when none is. */
internal enum class ActiveSheet { NONE, TABS, SHIELD, SETTINGS, MENU, LIBRARY, ADD_SHORTCUT, UPDATE }
