package dev.dorravo.launcher.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the install toast after four seconds if it still shows [message]. */
internal class InstallToastDismissal(
    private val message: String,
    private val installToast: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The equality check keeps a newer toast shown during the delay from being cleared. A repeat
     * of the same text is still cleared by the older timer.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        delay(4000L)
        if (installToast.value == message) {
            installToast.value = null
        }
    }
}
