package dev.dorravo.launcher.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.profile.CabinetNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun readZoom(state: MutableFloatState): Float = state.floatValue

private fun writeZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readPanX(state: MutableFloatState): Float = state.floatValue

private fun writePanX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readPanY(state: MutableFloatState): Float = state.floatValue

private fun writePanY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readWidth(state: MutableFloatState): Float = state.floatValue

private fun writeWidth(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readHeight(state: MutableFloatState): Float = state.floatValue

private fun writeHeight(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readJob(state: MutableState<Job?>): Job? = state.value

private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

// Cancels any running view animation, then either jumps to the target pan and zoom
// or animates there over 280 ms.
private fun moveTo(
    instant: Boolean,
    scope: CoroutineScope,
    zoom: MutableFloatState,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
    targetX: Float,
    targetY: Float,
    targetZoom: Float = readZoom(zoom)
) {
    readJob(job)?.cancel()
    if (instant) {
        writePanX(panX, targetX)
        writePanY(panY, targetY)
        writeZoom(zoom, targetZoom)
        return
    }
    val startX = readPanX(panX)
    val startY = readPanY(panY)
    val startZoom = readZoom(zoom)
    writeJob(job, scope.launch {
        animate(
            0f,
            1f,
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing)
        ) { value, _ ->
            writePanX(panX, startX + (targetX - startX) * value)
            writePanY(panY, startY + (targetY - startY) * value)
            writeZoom(zoom, startZoom + (targetZoom - startZoom) * value)
        }
    })
}

// Pans the view so the given node sits in the middle of the viewport, keeping the current zoom.
private fun centerOn(
    originX: Float,
    originY: Float,
    width: MutableFloatState,
    zoom: MutableFloatState,
    height: MutableFloatState,
    instant: Boolean,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
    node: CabinetNode?
) {
    node ?: return
    moveTo(
        instant,
        scope,
        zoom,
        job,
        panX,
        panY,
        targetX = readWidth(width) / 2f - (node.x - originX + 94f) * readZoom(zoom),
        targetY = readHeight(height) / 2f - (node.y - originY + 28f) * readZoom(zoom)
    )
}
