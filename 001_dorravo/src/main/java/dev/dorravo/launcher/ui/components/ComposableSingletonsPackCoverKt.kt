/*
 * Holds one shared composable lambda for a BoxScope slot, kept as a single instance in this
 * object. When run it emits no UI and only records a trace event while tracing is active.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart

/**
 * Dedup'd trailing content for PackCover.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PackCoverKt` {
  internal val `lambda$669611216`: Function3<BoxScope, Composer, Int, Unit> =
      composableLambdaInstance(669611216, false) { scope: BoxScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                669611216,
                changed,
                -1,
                "dev.dorravo.launcher.ui.components.ComposableSingletons\$PackCoverKt.lambda\$669611216.<anonymous> (PackCover.kt:35)",
            )
          }
          if (isTraceInProgress()) {
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<BoxScope, Composer, Int, Unit>
}
