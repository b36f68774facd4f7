/*
 * Renders one row of the dependency tree dialog's lazy list from a node picked by index, showing
 * its icon, name, a status line, an optional version line, an incoming link count and an optional
 * find button. The class holds what every row shares: the node list, the tree, a map from node id
 * to the kinds of links pointing at it, and one selection state. Clicking a row goes through
 * DependencyTreeSelectAction with that shared selection state. The find button gets a
 * DependencyTreeJumpAction built from the close and jump callbacks.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.instance.DependencyNode
import dev.dorravo.launcher.instance.DependencyTree
import dev.dorravo.launcher.instance.ModDependencyKind
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors

/** Composable rendered for a single LazyColumn item inside the tree dialog. */
internal class DependencyTreeItemContent(
    private val items: List<DependencyNode>,
    private val tree: DependencyTree,
    private val incomingKinds: Map<String, List<ModDependencyKind>>,
    private val selected: MutableState<String?>,
    private val strings: AppStrings,
    private val onCloseRequest: () -> Unit,
    private val onJumpToEntry: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val node = items[index]
        // Counts every link in the tree whose target is this node, scanning all links on each
        // recomposition; three such links give linkCount 3.
        val linkCount = tree.links().count { it.targetId == node.id }
        // A node with no entry in the map gets an empty list, so allOptional stays false.
        val incoming = incomingKinds[node.id].orEmpty()
        // Only a missing required node is flagged when every incoming link to it is optional
        val allOptional = node.required && incoming.isNotEmpty() && incoming.all { it == ModDependencyKind.OPTIONAL }
        // Keyed on selected and node, so the click handler is rebuilt only when one of them
        // changes.
        val onSelect = remember(selected, node) {
            DependencyTreeSelectAction(node, selected)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(if (selected.value == node.id) HfColors.cardHover else HfColors.card)
                .clickable(onClick = onSelect)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RemoteIcon(node.icon, HfIcons.inventory2, node.name, Modifier.size(28.dp))
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(text = node.name, color = HfColors.text, fontWeight = FontWeight.SemiBold)
                // Branch order matters: the optional-only case wins over plain required, then
                // installed, and anything else reads as disabled.
                Text(
                    text = when {
                        allOptional -> "${strings.dependencyOptional} · ${strings.dependencyTreeMissing}"
                        node.required -> strings.dependencyTreeMissing
                        node.installed -> strings.dependencyTreeInstalled
                        else -> strings.dependencyTreeDisabled
                    },
                    color = when {
                        allOptional -> HfColors.auroraViolet
                        // Gold marks both a missing required node and an uninstalled one; only an
                        // installed, non-required node is muted.
                        node.required || !node.installed -> HfColors.gold
                        else -> HfColors.muted
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                // The version line appears only when a version exists, worded as a required
                // version for required nodes.
                node.version?.let { version ->
                    Text(
                        text = if (node.required) {
                            strings.dependencyTreeRequiredVersion(version)
                        } else {
                            strings.dependencyTreeVersion(version)
                        },
                        color = HfColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The link count label is left out when no link targets this node.
            if (linkCount > 0) Text(strings.dependencyTreeLinks(linkCount), color = HfColors.muted)
            // The find button appears only for nodes with a jump target, and its action is rebuilt
            // only when either callback or the target changes.
            node.jumpTarget?.let { target ->
                val onJump = remember(onCloseRequest, onJumpToEntry, target) {
                    DependencyTreeJumpAction(onCloseRequest, onJumpToEntry, target)
                }
                GhostButton(strings.dependencyTreeFind, onJump)
            }
        }
    }
}
