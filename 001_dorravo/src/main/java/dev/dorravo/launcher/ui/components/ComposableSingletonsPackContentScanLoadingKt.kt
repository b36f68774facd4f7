/*
 * Holds one shared composable lambda shaped like AnimatedContent's content, taking an
 * AnimatedContentScope and the current status string. It draws that string as medium-weight body
 * text in the theme's text colour, and the same instance is reused each time the content is
 * invoked.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Dedup'd trailing content for PackContentScanLoading.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PackContentScanLoadingKt` {
  internal val `lambda$-1193706224`: Function4<AnimatedContentScope, String, Composer, Int, Unit> =
      composableLambdaInstance(-1193706224, false) { scope: AnimatedContentScope, status: String, composer: Composer, changed: Int ->
        if (isTraceInProgress()) {
          traceEventStart(
              -1193706224,
              changed,
              -1,
              "dev.dorravo.launcher.ui.components.ComposableSingletons\$PackContentScanLoadingKt.lambda\$-1193706224.<anonymous> (PackContentScanLoading.kt:97)",
          )
        }
        Text(
            text = status,
            color = HfColors.text,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
      } as Function4<AnimatedContentScope, String, Composer, Int, Unit>
}
