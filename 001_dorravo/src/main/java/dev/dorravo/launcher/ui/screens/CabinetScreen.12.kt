/*
 * Holds screen state for a cabinet view and fills a lazy list with achievement entries. Thin read
 * and write helpers wrap Compose state holders, and openCategory uses the setters to write
 * category, group, query, index and the detail flag in one call. AchievementListScope registers
 * one lazy item per node and hands the nodes, start value, category callback and active set to the
 * item content builder.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.theme.HfColors

private fun setCategory(state: MutableState<String>, value: String) { state.value = value }

private fun readGroup(state: MutableState<String?>): String? = state.value
private fun setGroup(state: MutableState<String?>, value: String?) { state.value = value }

private fun readQuery(state: MutableState<String>): String = state.value
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * Reads through intValue, so the index stays a plain Int instead of a boxed value.
 */
private fun readIndex(state: MutableIntState): Int = state.intValue
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun openCategory(
    category: MutableState<String>,
    group: MutableState<String?>,
    query: MutableState<String>,
    index: MutableIntState,
    detailOpen: MutableState<Boolean>,
    value: String,
    selectedGroup: String? = null,
) {
    setCategory(category, value)
    // With the default null, any earlier group is cleared, so a category opened without a group
    // never keeps the previous one.
    setGroup(group, selectedGroup)
    // Opening a specific group starts with an empty search.
    if (selectedGroup != null) setQuery(query, "")
    setIndex(index, 0)
    // Example: opening "x" while group is "g" and query is "abc" ends with category "x", group
    // null, query still "abc", index 0 and detail open.
    setOpen(detailOpen, true)
}

/**
 * Lazy list keys must be unique, so two nodes sharing an id cannot both be shown.
 */
private fun AchievementListKey(node: CabinetNode): Any = node.id

// Lazy list body: one entry per achievement node, keyed by the node id.
private fun AchievementListScope(
    nodes: List<CabinetNode>,
    start: String?,
    onCategory: (String) -> Unit,
    active: Set<String>,
    scope: LazyListScope,
) {
    // Wraps the key function as a lambda so it can be passed, together with nodes, to the key
    // closure.
    val key: (CabinetNode) -> Any = { node -> AchievementListKey(node) }
    val contentType = CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x1
    // The item count equals nodes.size, so an empty list adds no entries; start, onCategory and
    // active reach only the item content.
    scope.items(
        count = nodes.size,
        key = CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x2(key, nodes),
        contentType = CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x3(contentType, nodes),
        itemContent = composableLambdaInstance(
            802480018,
            true,
            CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x4(nodes, start, onCategory, active),
        ) as @Composable LazyItemScope.(Int) -> Unit,
    )
}
