/*
 * Renders a zoomable, pannable achievement graph: node cards placed from graph coordinates, edges
 * on a canvas beneath them, a zoom and legend panel, a minimap, and a detail panel for the
 * selected node. Zoom, pan and focus live in shared MutableFloatState values. Each composition
 * reads them to place cards. The LaunchedEffect block, the pointer handlers and the zoom and reset
 * buttons write them, so any view change recomposes the cards. The edge canvas is emitted before
 * the cards and the overlays last, so edges sit underneath and overlays draw on top.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfTooltip
import dev.dorravo.launcher.ui.theme.HfColors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Must be given the scope of an enclosing BoxWithConstraints as boxScope. Its maxWidth and
 * maxHeight key the LaunchedEffect, bound the visibility test and choose the narrow layout.
 * originX and originY are the graph coordinates placed at the pan point, so a node at exactly
 * (originX, originY) lands at the pan offset.
 */
@Composable
private fun AchievementGraphContent(
    nodes: List<CabinetNode>,
    selectedId: String?,
    focusX: MutableFloatState,
    focusY: MutableFloatState,
    zoom: MutableFloatState,
    panning: MutableState<Boolean>,
    autoFit: Boolean,
    panX: MutableFloatState,
    panY: MutableFloatState,
    scope: CoroutineScope,
    originX: Float,
    originY: Float,
    edges: List<CabinetNode>,
    unlockedIds: Set<String>,
    highlights: List<CabinetNode>,
    requiredEdges: List<CabinetNode>,
    contentWidth: Float,
    contentHeight: Float,
    query: String,
    newIds: Set<String>,
    onSelect: (String?) -> Unit,
    achievements: CabinetAchievements,
    onOpenNode: (CabinetNode) -> Unit,
    boxScope: BoxWithConstraintsScope
) {
    val maxWidth = boxScope.maxWidth
    val maxHeight = boxScope.maxHeight
    // Keyed on the node list, the selection and the box size, so the block restarts whenever any
    // of these changes, and Compose cancels the previous run first.
    LaunchedEffect(
        nodes, selectedId, maxWidth, maxHeight,
        block = CabinetScreenAchievementGraphClosure1x2x1x1(
            maxWidth, maxHeight, nodes, focusX, focusY, selectedId, originX, originY, zoom, autoFit, scope,
            panning, panX, panY
        )
    )
    // Screen position of every node at the current zoom and pan
    val positions = nodes.associate { node: CabinetNode ->
        val id = node.id
        // For example, node.x 500, originX 100, zoom 1.5 and a pan value of 20 give x = 20 + 400 ×
        // 1.5 = 620.
        val x = graphPanX(panX) + (node.x - originX) * graphZoom(zoom)
        val y = graphPanY(panY) + (node.y - originY) * graphZoom(zoom)
        id to Offset(x, y)
    }
    // The gesture handler is keyed on nodes, so a new node list restarts it with freshly captured
    // state.
    Canvas(
        modifier = Modifier.fillMaxSize().pointerInput(
            nodes,
            CabinetScreenAchievementGraphClosure1x2x2x1(panning, panX, panY)
        )
    ) {
        // Edges use the same positions map as the cards, so their endpoints follow the cards at
        // every zoom and pan.
        drawAchievementEdges(
            edges, requiredEdges, zoom, panX, panY, positions, unlockedIds, highlights, selectedId, autoFit,
            scope, panning, this
        )
    }
    for (node in nodes) {
        val offset = positions[node.id]
        if (offset != null) {
            // The left and top limits let a card start up to 188 or 56 scaled units off-screen. At
            // zoom 2, a card at x = -300 is still composed, because -300 > -376.
            val x = offset.x
            val y = offset.y
            // Only cards that are at least partly inside the viewport are composed
            if (x > -188.0f * graphZoom(zoom) && x < maxWidth.value && y > -56.0f * graphZoom(zoom) && y < maxHeight.value) {
                val selected = node.id == selectedId
                val matchesQuery = query.isNotBlank() && matchesAchievement(node, query)
                // An empty requiresIds makes all() true, so a locked, non-secret node with no
                // requirements counts as available.
                val available = !node.unlocked && !node.secret && node.requiresIds.all { req -> req in unlockedIds }
                // Dimming applies only while some node is selected. Nodes in newIds and nodes
                // matching the query are exempt.
                val dimmed = selectedId != null && node.id !in newIds && !matchesQuery
                // The first matching branch wins. A selected or query-matching card is full mint
                // even if it is unlocked, and violet appears only on legendary nodes that are
                // neither unlocked nor available.
                val borderColor = when {
                    selected || matchesQuery -> HfColors.mint
                    node.unlocked -> HfColors.mint.copy(alpha = 0.6f)
                    available -> HfColors.gold.copy(alpha = 0.75f)
                    node.rarity == "legendary" && !node.secret -> HfColors.auroraViolet
                    else -> HfColors.border
                }
                // Secret nodes get a fixed tooltip text in place of their description. The layer
                // scales from the top-left corner, so the card's corner stays on the computed
                // point while its drawn size follows zoom.
                HfTooltip(
                    if (node.secret) "Скрытое достижение" else node.description,
                    Modifier
                        .offset(x.dp, y.dp)
                        .graphicsLayer(
                            scaleX = graphZoom(zoom),
                            scaleY = graphZoom(zoom),
                            transformOrigin = TransformOrigin(0.0f, 0.0f)
                        )
                ) {
                    achievementNodeTooltipContent(selected, dimmed, borderColor, onSelect, node, available)
                }
            }
        }
    }
    boxScope.run {
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(HfColors.bg.copy(0.94f))
                .border(1.dp, HfColors.border, RoundedCornerShape(12.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                GhostButton(
                    "−",
                    {
                        zoomOut(zoom, focusX, panX, focusY, panY, autoFit, scope, panning)
                    }
                )
                // The label is zoom as a rounded percentage. For example, 1.25 shows "125%".
                Text(
                    text = (graphZoom(zoom) * 100.0f).roundToInt().toString() + "%",
                    color = HfColors.muted
                )
                GhostButton(
                    "+",
                    {
                        zoomIn(zoom, focusX, panX, focusY, panY, autoFit, scope, panning)
                    }
                )
                // The label changes with whether a node is selected, and resetView receives
                // selectedId so it can tell the two cases apart.
                GhostButton(
                    if (selectedId == null) "К началу" else "К выбранному",
                    {
                        resetView(
                            nodes, selectedId, originX, originY, focusX, zoom, focusY, autoFit, scope, panning,
                            panX, panY
                        )
                    }
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The mint and gold markers match the border colours used for unlocked and
                // available cards.
                Text("● Получено", color = HfColors.mint, style = MaterialTheme.typography.labelSmall)
                Text("● Доступно", color = HfColors.gold, style = MaterialTheme.typography.labelSmall)
                Text("● Позже", color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            }
            Text("Пунктир — без требования", color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
        }
        // This is the graph extent from the origin to the far content edge, padded by 188 by 56
        // and never smaller than that. For example, contentWidth 1000 and originX 100 give 1088.
        val mapWidth = (contentWidth - originX + 188.0f).coerceAtLeast(188.0f)
        val mapHeight = (contentHeight - originY + 56.0f).coerceAtLeast(56.0f)
        // The minimap is hidden on narrow layouts while a node is selected
        if (selectedId == null || maxWidth >= 700.dp) {
            // The pointer handler is keyed on zoom and box size as well as nodes. The closure
            // captures mapWidth, mapHeight and the box size as plain values, so it needs those
            // restarts to see new ones.
            val modifierPadding2 = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp)
                .size(188.dp, 112.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(HfColors.bg.copy(0.94f))
                .border(1.dp, HfColors.border, RoundedCornerShape(10.dp))
                .pointerInput(
                    nodes, graphZoom(zoom), maxWidth, maxHeight,
                    block = CabinetScreenAchievementGraphClosure1x2x6x1(
                        mapWidth, mapHeight, maxWidth, maxHeight, zoom, autoFit, scope, panning, panX, panY
                    )
                )
            Canvas(
                modifier = modifierPadding2,
                onDraw = {
                    drawSelectedLinks(
                        nodes, mapWidth, mapHeight, maxWidth, maxHeight, originX, originY, selectedId, panX,
                        zoom, panY, this
                    )
                }
            )
        }
        // The node is looked up in achievements.nodes rather than the nodes parameter. An id that
        // is not found yields null, and then no detail panel is shown.
        val node = if (selectedId != null) achievements.nodes.firstOrNull { it.id == selectedId } else null
        if (node != null) {
            // This uses the same 700 dp breakpoint as the minimap. Narrow layouts dock the panel
            // at the bottom at full width, capped at 220 dp tall. Wider layouts put it at the top
            // end, at most 320 dp wide and the box height minus 24 dp tall, which matches the 12
            // dp padding on each side. The vertical scroll lets longer content scroll within these
            // caps.
            val narrow = maxWidth < 700.dp
            AchievementDetail(
                node,
                achievements,
                { onSelect(null) },
                onOpenNode,
                Modifier
                    .align(if (narrow) Alignment.BottomCenter else Alignment.TopEnd)
                    .padding(12.dp)
                    .then(
                        if (narrow) Modifier.fillMaxWidth().heightIn(max = 220.dp)
                        else Modifier.widthIn(max = 320.dp).heightIn(max = boxScope.maxHeight - 24.dp)
                    )
                    .verticalScroll(rememberScrollState())
            )
        }
    }
}
