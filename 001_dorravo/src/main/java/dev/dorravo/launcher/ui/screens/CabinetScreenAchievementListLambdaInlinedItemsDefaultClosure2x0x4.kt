/*
 * Renders one row of the achievement list for the item at a given index, and serves as the content
 * function of a lazy list item. It works out each node's state from its unlocked and secret flags
 * and from whether every prerequisite id is in unlockedIds. That one state sets both the colour of
 * the status dot and the status word at the end of the row. The row is highlighted when its id
 * equals selectedId.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.theme.HfColors

class CabinetScreenAchievementListLambdaInlinedItemsDefaultClosure2x0x4(
    private val items: List<CabinetNode>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
    private val unlockedIds: Set<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The lazy list must pass an index below items.size; any other value makes this list
        // access throw.
        val node = items[index]
        // A locked, non-secret node is available once all its prerequisites are unlocked
        val canOpen = !node.unlocked
                && !node.secret
                && node.requiresIds.all { it in unlockedIds }
        // A null selectedId matches no node, so no row is highlighted.
        val isActive = selectedId == node.id
        // One shape both clips the background and draws the border, so their rounded corners line
        // up.
        val shape = RoundedCornerShape(12.dp)
        // remember is keyed on onSelect and node, so the click handler survives recomposition and
        // is rebuilt only when one of them changes.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isActive) HfColors.mint.copy(alpha = 0.12f)
                else HfColors.card
            )
            .border(
                1.dp,
                if (isActive) HfColors.mint.copy(alpha = 0.55f) else HfColors.border,
                shape
            )
            .clickable(
                onClick = remember(onSelect, node) { CabinetScreenAchievementListClosure3x1x2x1x1(onSelect, node) }
            )
            .padding(13.dp)
        // Unlocked is checked before availability. A locked non-secret node with an empty
        // requiresIds passes the all check vacuously and turns gold, while a locked node missing
        // any prerequisite stays muted.
        val statusColor =
            if (node.unlocked) HfColors.mint
            else if (canOpen) HfColors.gold
            else HfColors.muted
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(statusColor)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = nodeLabel(node),
                    color = HfColors.text,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // A secret node never shows its description, even after it is unlocked.
                if (!node.secret) {
                    Text(
                        text = node.description,
                        color = HfColors.muted,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
            // A secret node can never be available, so a locked secret node skips the second
            // branch and shows the hidden word. Any other locked node that still lacks
            // prerequisites shows the later word.
            Text(
                text = when {
                    node.unlocked -> "Есть"
                    canOpen -> "Доступно"
                    node.secret -> "Скрыто"
                    else -> "Позже"
                },
                color = statusColor
            )
        }
    }
}
