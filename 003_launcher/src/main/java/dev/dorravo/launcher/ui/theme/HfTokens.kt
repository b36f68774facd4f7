/*
 * Two Compose draw modifiers layer translucent gradients around a composable's content: one paints
 * two corner radial glows beneath it, the other a short white fade over its top edge.
 */
package dev.dorravo.launcher.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Два радиальных свечения под контентом: из левого верхнего и правого нижнего углов. */
fun Modifier.hfAurora(
    primary: Color = HfColors.mint,
    secondary: Color = HfColors.violet,
    strength: Float = 1f
): Modifier = drawWithContent {
    // Radii scale with the larger side; for example, 400×800 bounds give r = 800 and glow radii of
    // 600 and 560.
    val r = size.maxDimension
    drawRect(
        Brush.radialGradient(
            listOf(primary.copy(alpha = 0.30f * strength), Color.Transparent),
            center = Offset(0f, 0f), radius = r * 0.75f
        )
    )
    // Strength multiplies both alphas, so 0 makes both glows fully transparent.
    drawRect(
        Brush.radialGradient(
            listOf(secondary.copy(alpha = 0.32f * strength), Color.Transparent),
            center = Offset(size.width, size.height), radius = r * 0.7f
        )
    )
    // Content is drawn last so both glows sit beneath it.
    drawContent()
}

/** Тонкий светлый блик по верхнему краю. */
fun Modifier.hfTopHighlight(alpha: Float = 0.05f): Modifier = drawWithContent {
    drawContent()
    // Drawn after the content so the fade overlays it, always 28dp tall whatever the component
    // height.
    drawRect(
        brush = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = alpha), Color.Transparent),
            startY = 0f, endY = 28.dp.toPx()
        )
    )
}
