package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetEdge
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.theme.HfColors

private fun DrawScope.drawGraphBackground(
    edges: List<CabinetEdge>,
    nodeRoutes: List<Pair<CabinetNode, CabinetNode>>,
    graphScale: Float,
    graphX: Float,
    graphY: Float,
    positions: Map<String, Offset>,
    unlockedIds: Set<String>,
    highlightedEdges: List<CabinetEdge>,
    selectedId: String?,
) {
    // Background grid, shifted with the graph offset and wrapped into one tile.
    val tileSize = 80.dp.toPx() * graphScale
    val offsetX = ((graphX.dp.toPx() % tileSize) + tileSize) % tileSize
    val offsetY = ((graphY.dp.toPx() % tileSize) + tileSize) % tileSize
    var vertical = offsetX
    while (vertical < size.width) {
        drawLine(
            color = HfColors.muted.copy(alpha = 0.055f),
            start = Offset(vertical, 0f),
            end = Offset(vertical, size.height),
        )
        vertical += tileSize
    }
    var horizontal = offsetY
    while (horizontal < size.height) {
        drawLine(
            color = HfColors.muted.copy(alpha = 0.055f),
            start = Offset(0f, horizontal),
            end = Offset(size.width, horizontal),
        )
        horizontal += tileSize
    }
    val cardWidth = 188f * graphScale
    val cardHeight = 56f * graphScale

    for (edge in edges) {
        val fromPosition = positions[edge.from] ?: continue
        val toPosition = positions[edge.to] ?: continue
        val startX = (fromPosition.x + cardWidth).dp.toPx()
        val startY = (fromPosition.y + cardHeight * 0.5f).dp.toPx()
        val endX = toPosition.x.dp.toPx()
        val endY = (toPosition.y + cardHeight * 0.5f).dp.toPx()
        val arc = ((endX - startX) * 0.48f).coerceAtLeast(24.dp.toPx())
        val route = Path().apply {
            moveTo(startX, startY)
            cubicTo(
                startX + arc,
                startY,
                endX - arc,
                endY,
                endX,
                endY,
            )
        }
        val unlocked = edge.from in unlockedIds && edge.to in unlockedIds
        val highlighted = edge in highlightedEdges
        drawPath(
            path = route,
            color = (if (unlocked) HfColors.mint else HfColors.auroraViolet).copy(
                alpha = if (highlighted) 0.95f else if (selectedId == null) 0.65f else 0.42f,
            ),
            style = Stroke(width = if (highlighted) 2.5f.dp.toPx() else 1.4f.dp.toPx()),
        )
    }
    for ((node, next) in nodeRoutes) {
        val fromPosition = positions[node.id] ?: continue
        val toPosition = positions[next.id] ?: continue
        val startX = (fromPosition.x + cardWidth).dp.toPx()
        val startY = (fromPosition.y + cardHeight * 0.5f).dp.toPx()
        val endX = toPosition.x.dp.toPx()
        val endY = (toPosition.y + cardHeight * 0.5f).dp.toPx()
        val midX = (startX + endX) / 2
        val route = Path().apply {
            moveTo(startX, startY)
            cubicTo(
                midX,
                startY,
                midX,
                endY,
                endX,
                endY,
            )
        }
        drawPath(
            path = route,
            color = HfColors.muted.copy(alpha = 0.35f),
            style = Stroke(
                width = 1.3f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(5.dp.toPx(), 5.dp.toPx()),
                ),
            ),
        )
    }
}

@Composable
private fun AchievementNodeCard(
    node: CabinetNode,
    isAvailable: Boolean,
    isSelected: Boolean,
    isDimmed: Boolean,
    tint: Color,
    onNodeClick: (String) -> Unit,
) {
    val click = remember(onNodeClick, node) { { onNodeClick(node.id) } }
    Box(
        modifier =
            Modifier
                .size(188.dp, 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isSelected) HfColors.cardHover else HfColors.card.copy(alpha = if (isDimmed) 0.76f else 0.97f),
                ).border(
                    if (isSelected) 2.dp else 1.dp,
                    tint.copy(alpha = if (isDimmed) 0.55f else 1f),
                    RoundedCornerShape(12.dp),
                ).clickable(onClick = click)
                .padding(horizontal = 11.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                nodeLabel(node),
                color = if (isDimmed) HfColors.muted.copy(alpha = 0.6f) else HfColors.text,
                fontWeight =
                    if (node.unlocked || isSelected) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Medium
                    },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text =
                    when {
                        node.unlocked -> "✓ Получено"
                        node.secret -> "Скрыто"
                        isAvailable -> "● Доступно"
                        else -> "○ Позже"
                    },
                style = MaterialTheme.typography.labelSmall,
                color =
                    when {
                        isDimmed -> HfColors.muted.copy(alpha = 0.45f)
                        node.unlocked -> HfColors.mint
                        isAvailable -> HfColors.gold
                        else -> HfColors.muted
                    },
            )
        }
    }
}

// Zooms out around the viewport centre, keeping that point fixed on screen.
private fun zoomOutAchievementGraph(
    graphScale: Float,
    viewportWidth: Float,
    viewportHeight: Float,
    graphX: Float,
    graphY: Float,
    moveTo: (Float, Float, Float) -> Unit,
) {
    val nextScale = (graphScale / 1.2f).coerceAtLeast(0.72f)
    moveTo(
        (viewportWidth / 2f) - ((viewportWidth / 2f) - graphX) * nextScale / graphScale,
        (viewportHeight / 2f) - ((viewportHeight / 2f) - graphY) * nextScale / graphScale,
        nextScale,
    )
}
