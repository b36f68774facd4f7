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
    private val selectedId: String,
    private val onSelect: (String) -> Unit,
    private val unlockedIds: Set<String>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                val node = items[index]
                // Locked, visible and every prerequisite already unlocked
                val unlockable = !node.unlocked && !node.secret && node.requiresIds.all { it in unlockedIds }
                val selected = selectedId == node.id
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) HfColors.mint.copy(alpha = 0.12f) else HfColors.card)
                        .border(
                            1.dp,
                            if (selected) HfColors.mint.copy(alpha = 0.55f) else HfColors.border,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable(
                            onClick = remember(onSelect, node) {
                                CabinetScreenAchievementListClosure3x1x2x1x1(onSelect, node)
                            },
                        )
                        .padding(13.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    node.unlocked -> HfColors.mint
                                    unlockable -> HfColors.gold
                                    else -> HfColors.muted
                                },
                            ),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = nodeLabel(node),
                            color = HfColors.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (!node.secret) {
                            Text(
                                node.description,
                                color = HfColors.muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    Text(
                        when {
                            node.unlocked -> "Есть"
                            unlockable -> "Доступно"
                            node.secret -> "Скрыто"
                            else -> "Позже"
                        },
                        color = when {
                            node.unlocked -> HfColors.mint
                            unlockable -> HfColors.gold
                            else -> HfColors.muted
                        },
                    )
                }
    }
}
