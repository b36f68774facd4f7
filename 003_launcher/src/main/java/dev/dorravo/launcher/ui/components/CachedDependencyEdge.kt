package dev.dorravo.launcher.ui.components

import androidx.compose.ui.graphics.Path
import dev.dorravo.launcher.instance.DependencyLink

/** Pre-built Path objects for one dependency edge, with the bounds they cover. */
private data class CachedDependencyEdge(
    val edge: DependencyLink,
    val curve: Path,
    val arrow: Path,
    val minX: Float, val minY: Float, val maxX: Float, val maxY: Float
)
