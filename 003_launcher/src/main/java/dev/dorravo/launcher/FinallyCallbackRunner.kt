package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

/** Runs the given callback inside a coroutine. */
internal class FinallyCallbackRunner(private val callback: () -> Unit) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is unused. Callback exceptions propagate to the caller.
   */
  override suspend operator fun invoke(scope: CoroutineScope) {
      callback()
  }
}
