package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Zooms in by 20% (capped at 2x) while keeping the viewport center fixed.
fun snapZoomIn(
    animated: Boolean,
    scope: CoroutineScope,
    zoomState: MutableFloatState,
    width: MutableFloatState,
    panX: MutableFloatState,
    height: MutableFloatState,
    panY: MutableFloatState,
    job: MutableState<Job?>,
) {
    val newZoom = (zoomState.floatValue * 1.2f).coerceAtMost(2f)
    val targetX = width.floatValue / 2f - (width.floatValue / 2f - panX.floatValue) * newZoom / zoomState.floatValue
    val targetY = height.floatValue / 2f - (height.floatValue / 2f - panY.floatValue) * newZoom / zoomState.floatValue
    moveTo(animated, scope, zoomState, job, panX, panY, targetX, targetY, newZoom)
}

// Centers on the selected node, falling back to the first node.
fun centerOnSelected(
    nodes: List<CabinetNode>,
    selectedId: String,
    originX: Float,
    originY: Float,
    zoomState: MutableFloatState,
    width: MutableFloatState,
    height: MutableFloatState,
    animated: Boolean,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
) {
    val node = nodes.firstOrNull { it.id == selectedId } ?: nodes.firstOrNull()
    centerOn(originX, originY, zoomState, width, height, animated, scope, job, panX, panY, node)
}

fun graphPosition(node: CabinetNode, x0: Float, xr: Float, y0: Float, yr: Float, size: Size) =
    Offset(
        ((node.x - x0 + 5f) / xr * size.width).toFloat(),
        ((node.y - y0 + 5f) / yr * size.height).toFloat(),
    )

// Minimap: every node as a dot, plus an outline of the currently visible area.
fun DrawScope.drawGraph(
    nodes: List<CabinetNode>,
    x0: Float,
    xr: Float,
    y0: Float,
    yr: Float,
    selectedId: String,
    panX: MutableFloatState,
    zoomState: MutableFloatState,
    width: Float,
    panY: MutableFloatState,
    height: Float,
) {
    nodes.forEach { node ->
        val point = graphPosition(node, x0, xr, y0, yr, size)
        drawCircle(
            color = when {
                node.id == selectedId -> HfColors.Gold
                node.unlocked -> HfColors.Mint
                else -> HfColors.Muted
            },
            radius = if (node.id == selectedId) {
                3.5.dp.toPx()
            } else {
                1.8.dp.toPx()
            },
            center = point,
        )
    }
    val visibleLeft = (-panX.floatValue / zoomState.floatValue / xr).toFloat() * size.width
    val visibleTop = (-panY.floatValue / zoomState.floatValue / yr).toFloat() * size.height
    drawRect(
        color = HfColors.Mint.copy(alpha = 0.7f),
        topLeft = Offset(visibleLeft, visibleTop),
        size = Size(
            width / zoomState.floatValue / xr * size.width,
            height / zoomState.floatValue / yr * size.height,
        ),
        style = Stroke(width = 1.dp.toPx()),
    )
}
