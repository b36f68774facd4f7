package dev.dorravo.launcher.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the launch toast after four seconds if it still shows [message]. */
internal class LaunchToastDismissal(
    private val message: String,
    private val launchToast: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The equality check keeps a newer toast shown during the delay from being cleared.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        delay(4000L)
        if (launchToast.value == message) {
            launchToast.value = null
        }
    }
}
