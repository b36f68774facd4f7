/*
 * Small composables for page chrome: a Canvas-drawn logo tile, an uppercase eyebrow label, a
 * gradient progress bar, a page header and a full-width action row. The header stacks an optional
 * eyebrow brand line, the title and an optional subtitle in a weighted column, with an action slot
 * beside it. Colours come from HfColors, HfGradients and hfMuted, so a theme change reaches all of
 * them without local overrides.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfGradients
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.ui.theme.hfTextStyles

/** Знак Horizon Frontier: скруглённая плитка в градиенте mint → violet с линией горизонта и вершиной. */
@Composable
fun HfLogo(modifier: Modifier = Modifier, size: Dp = 48.dp) {
    // All geometry is expressed as a fraction of s, the shorter side, so the mark stays square and
    // proportional in a non-square box. For example, a 48 dp box gives corner radii of 0.24 × 48 ≈
    // 11.5 dp.
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        val r = s * 0.24f
        // The gradient runs diagonally from (0, 0) to (s, s), with auroraTeal between the two end
        // colours, so mint sits at the top-left corner and violet at the bottom-right.
        drawRoundRect(
            brush = Brush.linearGradient(listOf(HfColors.mint, HfColors.auroraTeal, HfColors.violet), Offset.Zero, Offset(s, s)),
            size = Size(s, s),
            cornerRadius = CornerRadius(r, r),
        )
        val ink = HfColors.onMint
        // Вершина над горизонтом.
        val peak = Path().apply {
            // The five points form a closed polygon whose base lies on y = 0.66 s. close() joins
            // the last point back to this first one.
            moveTo(s * 0.22f, s * 0.66f)
            lineTo(s * 0.44f, s * 0.32f)
            lineTo(s * 0.56f, s * 0.50f)
            lineTo(s * 0.64f, s * 0.40f)
            lineTo(s * 0.80f, s * 0.66f)
            close()
        }
        drawPath(peak, ink.copy(alpha = 0.9f))
        // The bar starts at y = 0.70 s, leaving a 0.04 s gap under the 0.66 s polygon base. It
        // spans x = 0.18 s to 0.82 s and is drawn at full ink opacity, unlike the 0.9-alpha
        // polygon.
        drawRect(ink, topLeft = Offset(s * 0.18f, s * 0.70f), size = Size(s * 0.64f, s * 0.05f))
    }
}

/** Надпись-«бровь» над блоком: мелкие прописные буквы с разрядкой. */
@Composable
fun HfEyebrow(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // Kotlin's uppercase() is locale-invariant, so the result does not change with the system
    // language. Color.Unspecified works as the "not given" marker that falls back to hfMuted().
    val style = hfTextStyles().eyebrow
    Text(
        text.uppercase(),
        modifier = modifier,
        style = style,
        color = if (color == Color.Unspecified) hfMuted() else color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Тонкая полоса прогресса с градиентной заливкой; [progress] 0..1. */
@Composable
fun HfLinearProgress(
    progress: Float,
    modifier: Modifier = Modifier,
    barHeight: Dp = 4.dp,
    height: Dp = barHeight,
) {
    // NaN is mapped to 0 first because coerceIn leaves NaN unchanged. For example, 1.4 becomes 1,
    // -0.2 becomes 0 and NaN becomes 0.
    val fraction = progress.takeIf { !it.isNaN() }?.coerceIn(0f, 1f) ?: 0f
    // height defaults to barHeight, so either name sets the track thickness. When both are given,
    // height wins.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(HfRadius.pill)
            .background(Color.White.copy(alpha = 0.08f)),
    ) {
        // At zero progress the fill box is not composed at all, and only the track is drawn.
        if (fraction > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(height)
                    .clip(HfRadius.pill)
                    .background(HfGradients.progress),
            )
        }
    }
}

/**
 * Заголовок страницы: название, подпись и (справа) действия страницы из [actions].
 * [brand] — короткая метка над названием; [maxWidth] — ширина колонки страницы.
 */
@Composable
fun HfPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    brand: String? = null,
    maxWidth: Dp = Dp.Unspecified,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // widthIn(max) comes before fillMaxWidth, so the row fills the available width up to maxWidth.
    // Dp.Unspecified skips the cap.
    Row(
        modifier = modifier
            .then(if (maxWidth != Dp.Unspecified) Modifier.widthIn(max = maxWidth) else Modifier)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all the width the actions do not take, so a long title
        // is ellipsized on its single line instead of pushing the actions off.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!brand.isNullOrBlank()) HfEyebrow(brand, color = HfColors.mint)
            Text(title, style = MaterialTheme.typography.headlineSmall, color = HfColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = hfMuted(), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The action row has no weight, so it takes its content's width first, and the text column
        // gets what remains.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Ряд кнопок действий под блоком: слева направо, с ровным шагом. */
@Composable
fun HfActionRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The content keeps its own widths, starting from the left with 8 dp between items; the row
    // only stretches to full width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
