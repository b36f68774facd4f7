/*
 * Provides one shared lazy-list item: an empty spacer 8 dp tall.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PacksScreenLambdas {
    /**
     * Because this is a val inside an object, every use shares this single lambda instance.
     */
    internal val listSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
                Spacer(Modifier.height(8.dp))
            }
}
