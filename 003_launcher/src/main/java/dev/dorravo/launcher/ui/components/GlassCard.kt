package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.theme.HfTone

/**
 * Tarjeta base con borde vidrio, construida sobre [HfCard].
 *
 * [tone] centraliza el acento: por defecto [HfTone.Accent] si la tarjeta envuelve la cabecera,
 * [HfTone.Neutral] si no.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    /** Si envuelve la cabecera (eyebrow/title/subtitle); define el tono por defecto. */
    hasHeader: Boolean = false,
    /** Tono del acento; por defecto Accent si hay cabecera, Neutral si no. */
    tone: HfTone = if (hasHeader) HfTone.Accent else HfTone.Neutral,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The tone default is computed from hasHeader only when no tone is passed. An explicit tone
    // always wins, even with a header. padding becomes HfCard's contentPadding.
    HfCard(
        modifier = modifier,
        onClick = onClick,
        tone = tone,
        contentPadding = padding,
        content = content,
    )
}
