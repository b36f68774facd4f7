/*
 * Desktop AWT hand-cursor modifier: enabled elements show the system hand pointer on hover, and
 * disabled ones keep the default.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import java.awt.Cursor

fun Modifier.hfHandCursor(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    return pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)))
}
