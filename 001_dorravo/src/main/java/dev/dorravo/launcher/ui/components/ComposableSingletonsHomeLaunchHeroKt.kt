/*
 * Holds one shared composable lambda for a BoxWithConstraintsScope slot that places a logo at the
 * box's centre-right when the measured width allows it. It first folds the scope's change state
 * into its dirty flags, then decides whether to run or skip. Each branch is wrapped in its own
 * replace group.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * Dedup'd trailing content for HomeLaunchHero.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$HomeLaunchHeroKt` {
  internal val `lambda$-475148951`: Function3<BoxWithConstraintsScope, Composer, Int, Unit> =
      composableLambdaInstance(-475148951, false) { boxScope: BoxWithConstraintsScope, composer: Composer, changed: Int ->
        var dirty = changed
        // The composer is asked only when the caller left the scope's state unset; 0b0100 marks
        // the scope as changed and 0b0010 as unchanged.
        if (changed and 0b0110 == 0) {
          dirty = dirty or if (composer.changed(boxScope)) 0b0100 else 0b0010
        }
        // For example, dirty = 18 masks to 18, so the body counts as unchanged and may skip, while
        // dirty = 20 masks to 16 and runs.
        if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -475148951,
                dirty,
                -1,
                "dev.dorravo.launcher.ui.components.ComposableSingletons\$HomeLaunchHeroKt.lambda\$-475148951.<anonymous> (HomeLaunchHero.kt:74)",
            )
          }
          // The logo is only shown on wide layouts.
          if (boxScope.maxWidth >= 980.dp) {
            // Giving each branch its own group key means that crossing the width threshold
            // replaces the logo's group instead of mixing state from the two branches. A width of
            // exactly 980.dp still shows the logo.
            composer.startReplaceGroup(1049871741)
            HfLogo(
                modifier = with(boxScope) { Modifier.align(Alignment.CenterEnd) }
                    .padding(end = 56.dp, bottom = 8.dp)
                    .alpha(0.92f),
                size = 150.dp,
            )
            composer.endReplaceGroup()
          } else {
            composer.startReplaceGroup(1050127801)
            composer.endReplaceGroup()
          }
          if (isTraceInProgress()) {
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<BoxWithConstraintsScope, Composer, Int, Unit>
}
