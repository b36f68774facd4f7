/*
 * Three clickable Compose controls share one pattern. A remembered MutableInteractionSource feeds
 * both hoverable and clickable, and its collected hover state picks the fill, glow or tint. A
 * single usable flag gates hover, the hand cursor and clicks together. GlowButton draws a solid
 * tone fill under a coloured shadow whose alpha either pulses through an infinite transition or
 * steps between fixed values. GhostButton is a translucent bordered variant with a mint selected
 * state and a short trailing-lambda overload, and IconGhostButton is an icon-only frame that
 * carries its accessibility text through semantics. Indication is null in every clickable, so the
 * hover styling is the only feedback these modifiers draw.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.LocalHfMotion
import dev.dorravo.launcher.ui.theme.hfBorder

/**
 * Основная кнопка: сплошная заливка цвета тона ([tone] / [accent], по умолчанию mint) с мягким свечением.
 * [loading] / [busy] — крутилка вместо иконки и кнопка не нажимается; [pulse] — свечение дышит;
 * [large] — высокая кнопка для главных действий. Текст берётся из [label], если он задан, иначе из [text].
 */
@Composable
fun GlowButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    large: Boolean = false,
    tone: HfTone? = null,
    pulse: Boolean = false,
    accent: HfTone? = null,
    busy: Boolean = false,
    label: String = "",
) {
    // The tone is resolved in order: tone first, then accent, then HfTone.Accent. For example,
    // tone = null with accent = X gives X.
    val t = tone ?: accent ?: HfTone.Accent
    // The two spinner flags are merged here. Because active requires !working, a loading or busy
    // button cannot be clicked even when enabled is true.
    val working = loading || busy
    val active = enabled && !working
    // One remembered source is passed to both hoverable and clickable, so both modifiers report
    // into the same stream and the hover state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The glow pulses only when pulse is set, the button is active and LocalHfMotion.current is
    // true. Otherwise the glow is 0.7 on hover and 0.45 at rest. The transition is created inside
    // this branch, so changing the condition adds the animation to composition or removes it.
    val glow = if (pulse && active && LocalHfMotion.current) {
        // With a 1400 ms tween and RepeatMode.Reverse, the alpha moves 0.35 → 0.75 → 0.35, one
        // full breath every 2800 ms. Reading .value here makes each animation frame recompose the
        // button.
        val transition = rememberInfiniteTransition(label = "glowPulse")
        transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 0.75f,
            animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
            label = "glowPulseAlpha",
        ).value
    } else if (hovered && active) 0.7f else 0.45f
    // Modifier order matters. The shadow is drawn before clip so the glow is not cut by the
    // rounded shape, and padding comes last so the hover and click area covers the whole pill. A
    // null modifier starts from the plain Modifier. The fill is at 1.0 alpha when hovered, 0.92 at
    // rest and 0.35 when inactive.
    Row(
        modifier = (modifier ?: Modifier)
            .height(if (large) 48.dp else 40.dp)
            .defaultMinSize(minWidth = 96.dp)
            .shadow(if (active) 14.dp else 0.dp, HfRadius.medium, ambientColor = t.color.copy(alpha = glow), spotColor = t.color.copy(alpha = glow))
            .clip(HfRadius.medium)
            .background(if (active) t.color.copy(alpha = if (hovered) 1f else 0.92f) else t.color.copy(alpha = 0.35f))
            .hoverable(interaction, enabled = active)
            .hfHandCursor(active)
            .clickable(interactionSource = interaction, indication = null, enabled = active, onClick = onClick)
            .padding(horizontal = if (large) 22.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        // The spinner takes priority over the icon, and the text still shows beside it.
        if (working) {
            CircularProgressIndicator(Modifier.size(16.dp), color = t.onColor, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(icon, null, tint = t.onColor, modifier = Modifier.size(if (large) 20.dp else 18.dp))
        }
        // A non-empty label overrides text; for example, label = "" with text = "Play" shows
        // "Play". The text dims to 0.7 only when the button is disabled and not working, so a busy
        // button keeps full-contrast text.
        Text(
            label.ifEmpty { text },
            color = t.onColor.copy(alpha = if (active || working) 1f else 0.7f),
            style = if (large) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Короткая форма для вызова с обработчиком в хвостовой лямбде: `GhostButton("Ещё раз") { ... }`. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // Passing modifier = null by name selects the full overload below, and every other parameter
    // takes its default there.
    GhostButton(text = text, onClick = onClick, modifier = null)
}

/**
 * Второстепенная кнопка: прозрачная с тонкой рамкой. [active] / [selected] / [approve] — выбранное
 * состояние (mint-рамка и подсветка), [icon] / [leading] — иконка слева, [loading] — крутилка.
 */
@Composable
fun GhostButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    active: Boolean = false,
    icon: ImageVector? = null,
    selected: Boolean = false,
    approve: Boolean = false,
    leading: ImageVector? = null,
    label: String = "",
) {
    // Any of the three flags turns on the mint border, fill and foreground; they behave the same.
    val on = active || selected || approve
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Loading only blocks hover and click here. The 0.5 fade further down depends on enabled
    // alone, so a loading but enabled button stays at full opacity.
    val usable = enabled && !loading
    val fg = when {
        on -> HfColors.mint
        else -> HfColors.text
    }
    // Alpha is the last modifier, after background and border, so a disabled button fades its icon
    // and text while the frame is drawn outside that layer.
    Row(
        modifier = (modifier ?: Modifier)
            .height(36.dp)
            .clip(HfRadius.medium)
            .background(
                when {
                    // The selected fill takes precedence over hover, and hover brightens the fill
                    // only while the button is usable.
                    on -> HfColors.mint.copy(alpha = 0.12f)
                    hovered && usable -> Color.White.copy(alpha = 0.07f)
                    else -> Color.White.copy(alpha = 0.03f)
                },
            )
            .border(1.dp, if (on) HfColors.mint.copy(alpha = 0.45f) else hfBorder(), HfRadius.medium)
            .hoverable(interaction, enabled = usable)
            .hfHandCursor(usable)
            .clickable(interactionSource = interaction, indication = null, enabled = usable, onClick = onClick)
            .padding(horizontal = 14.dp)
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
    ) {
        // When both are set, icon wins over leading.
        val glyph = icon ?: leading
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = fg, strokeWidth = 2.dp)
        } else if (glyph != null) {
            Icon(glyph, null, tint = fg, modifier = Modifier.size(16.dp))
        }
        Text(
            label.ifEmpty { text },
            color = fg,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Квадратная кнопка-иконка с рамкой; [label] / [contentDescription] — подпись для доступности. */
@Composable
fun IconGhostButton(
    icon: ImageVector,
    label: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = label,
) {
    // contentDescription defaults to label, so passing only label is enough for accessibility. The
    // inner Icon gets a null description, so the text comes from the Box's semantics alone.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Unlike the other two buttons, this one has no fixed height; defaultMinSize keeps it at least
    // 36 × 36 dp but lets the caller's modifier make it larger. The 0.45 alpha comes after
    // background and border, the same way as in GhostButton.
    Box(
        modifier = modifier
            .defaultMinSize(36.dp, 36.dp)
            .clip(HfRadius.medium)
            .background(if (hovered && enabled) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.03f))
            .border(1.dp, hfBorder(), HfRadius.medium)
            .hoverable(interaction, enabled = enabled)
            .hfHandCursor(enabled)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = Alignment.Center,
    ) {
        // Hovering turns the glyph mint, and only while the button is enabled. A disabled button
        // keeps the plain text colour under the 0.45 fade.
        Icon(icon, null, tint = if (hovered && enabled) HfColors.mint else HfColors.text, modifier = Modifier.size(18.dp))
    }
}
