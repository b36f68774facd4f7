/*
 * Holds the fixed text blocks for the cabinet skins tab: a name label and a notice about an
 * unsaved editor skin, each kept as one shared lambda value.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.dorravo.launcher.ui.theme.HfColors

internal object `ComposableSingletons$CabinetSkinsTabKt` {
  internal val `lambda$_45064431`: @Composable () -> Unit = {
    Text(text = "Название")
  }

  /**
   * The secondary text color marks this notice as supporting text rather than a heading.
   */
  internal val `lambda$1478776924`: @Composable () -> Unit = {
    Text(
      text = "В редакторе есть несохранённый скин. Сохраните его в «Мои скины», если он ещё нужен.",
      color = HfColors.textSecondary,
    )
  }

  /**
   * This has the same content as the lambda at the top, but it is a separate value, so either one
   * can be changed without affecting the other.
   */
  internal val `lambda$1603587701`: @Composable () -> Unit = {
    Text(text = "Название")
  }
}
