/*
 * Wraps a requestDismiss call as a no-argument function, forwarding the captured reduce-motion
 * flag, dismiss callback and closing state unchanged.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.runtime.MutableState

internal class GlassDialogGlassDialogClosure5x1x1x1x2x1x1(
    private val reduceMotion: Boolean,
    private val onDismiss: () -> Unit,
    private val closingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestDismiss(
            reduceMotion,
            onDismiss,
            closingState,
        )
    }
}
