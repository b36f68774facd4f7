/*
 * Shows a mod dependency graph in a dialog: the tree is built once per summary and focus, incoming
 * edge kinds are grouped per target, and each row is drawn by DependencyTreeItemContent from these
 * values. The selected node id lives in one MutableState shared with the rows, and two small
 * classes implement the row click actions as function objects.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.DependencyNode
import dev.dorravo.launcher.instance.DependencyTreeBuilder
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Окно дерева зависимостей модов сборки: весь граф или, при [focusFilePath], только то,
 * что достижимо из одного файла. «Найти» закрывает окно и ведёт к файлу в списке.
 */
@Composable
fun DependencyTreeDialog(
    summary: ContentSummary,
    focusFilePath: String?,
    strings: AppStrings,
    onClose: () -> Unit,
    onJumpToEntry: (String) -> Unit,
) {
    // The tree is rebuilt only when the summary or focus path changes.
    val tree = remember(summary, focusFilePath) { DependencyTreeBuilder.buildTree(summary, focusFilePath) }
    // The selection resets when the focus changes but survives a new summary.
    val selected = remember(focusFilePath) { mutableStateOf<String?>(null) }
    // Maps each edge's `to` value to the kinds of the edges pointing at it; nodes with no incoming
    // edges have no entry.
    val incomingKinds = remember(tree) { tree.edges.groupBy({ it.to }, { it.kind }) }
    val items = tree.nodes
    val itemContent = DependencyTreeItemContent(items, tree, incomingKinds, selected, strings, onClose, onJumpToEntry)

    GlassDialog(
        title = strings.dependencyTree,
        onDismiss = onClose,
        confirmLabel = strings.dialogDone,
        onConfirm = onClose,
        maxWidth = 560.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (focusFilePath != null) strings.dependencyTreeFocusedHint else strings.dependencyTreeOverviewHint,
                color = HfColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The counts come from the built tree, so with a focus they cover only the reachable
            // part.
            Text(strings.dependencyTreeCount(tree.nodes.size, tree.edges.size), color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            if (tree.edges.isEmpty()) {
                Text(strings.dependencyTreeNoLinks, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Node ids serve as keys, so rows keep their identity across updates; Compose
                // requires them to be unique within the list.
                items(items.size, key = { items[it].id }) { index ->
                    with(itemContent) { invoke(index) }
                }
            }
        }
    }
}

/** Выбор узла дерева; повторный щелчок снимает выбор. */
internal class DependencyTreeSelectAction(
    private val node: DependencyNode,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Example: clicking node A selects A, and a second click on A clears the selection;
        // clicking B while A is selected moves the selection to B.
        selected.value = if (selected.value == node.id) null else node.id
    }
}

/** «Найти»: закрыть окно и перейти к файлу [target] в списке содержимого. */
internal class DependencyTreeJumpAction(
    private val onCloseRequest: () -> Unit,
    private val onJumpToEntry: (String) -> Unit,
    private val target: String,
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed first, and only then is the target path passed on.
        onCloseRequest()
        onJumpToEntry(target)
    }
}
