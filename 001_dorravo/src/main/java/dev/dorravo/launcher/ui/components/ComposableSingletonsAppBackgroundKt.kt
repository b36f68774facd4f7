/*
 * Holds one shared composable lambda for a BoxScope slot. It is built once in this object so every
 * caller reuses the same instance, and when run it emits no UI and only records a trace event
 * while tracing is active.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart

/**
 * Dedup'd trailing content for AppBackground.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AppBackgroundKt` {
  internal val `lambda$-1493857995`: Function3<BoxScope, Composer, Int, Unit> =
      composableLambdaInstance(-1493857995, false) { scope: BoxScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -1493857995,
                changed,
                -1,
                "dev.dorravo.launcher.ui.components.ComposableSingletons\$AppBackgroundKt.lambda\$-1493857995.<anonymous> (AppBackground.kt:87)",
            )
          }
          if (isTraceInProgress()) {
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<BoxScope, Composer, Int, Unit>
}
