package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Cancels the running poll job, if any, when the effect leaves the composition.
 */
class AccountScreenAccountAuthFormsLambdaInlinedOnDisposeClosure41x0x1(
    private val pollJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        pollJob.value?.cancel()
    }
}
