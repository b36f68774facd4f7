/*
 * Holds fixed composable snippets for the cabinet screen: two search placeholder texts and a muted
 * notice that the user is in no clan and so has no wars.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.dorravo.launcher.ui.theme.HfColors

object CabinetScreenLambdas {
    internal val achievementSearchPlaceholder: @Composable () -> Unit = @Composable {
                Text("Найти достижение")
            }

    internal val categorySearchPlaceholder: @Composable () -> Unit = @Composable {
                Text("Поиск в категории")
            }

    /**
     * Its ColumnScope receiver means it fits only where Column content is expected.
     */
    internal val noClanWarsMessage: @Composable ColumnScope.() -> Unit = @Composable {
                Text("Вы не в клане — войн нет", color = HfColors.muted)
            }
}
