/*
 * Provides fixed placeholder content for the skin list panes. A centered spinner covers loading
 * states, and Empty messages cover lists with no entries. Each lambda is held once in this object,
 * so every use shares one instance.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.theme.HfColors

internal object `ComposableSingletons$SkinListPanesKt` {
  /**
   * This and two later lambdas draw the same spinner: a full-width box with 24 dp padding and a
   * centered mint indicator.
   */
  internal val `lambda$_2042112165`: @Composable () -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      // The indicator is fixed at 22 dp, so the box is 22 + 2 × 24 = 70 dp tall.
      CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HfColors.mint)
    }
  }

  internal val `lambda$_1445688554`: @Composable () -> Unit = {
    Empty("В каталоге пока нет скинов.")
  }

  internal val `lambda$1851895252`: @Composable () -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HfColors.mint)
    }
  }

  internal val `lambda$488185746`: @Composable () -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HfColors.mint)
    }
  }

  /**
   * Shown when the user's published list has no entries.
   */
  internal val `lambda$1440017585`: @Composable () -> Unit = {
    Empty("Вы ещё ничего не публиковали.")
  }

  internal val `lambda$1995197507`: @Composable () -> Unit = {
    Empty(
      "Здесь будут ваши скины: нарисованные в редакторе, загруженные с диска и все, что вы применяли."
    )
  }
}
