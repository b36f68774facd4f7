/*
 * Shows a modal confirm/cancel dialog card that animates in on first composition and animates out
 * before reporting dismissal. The title, a height-capped scrollable body and a right-aligned
 * button row sit inside one card. The body's cap is derived from the dialog's total height cap
 * minus fixed chrome, via dialogBodyMaxHeight. A snapshot flow over the body scroll state feeds
 * two state holders, which decide whether a bottom fade is drawn and whether the scrollbar hint is
 * enabled. Dismissal goes through a closing flag so the exit animation plays before onDismiss is
 * called.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.hfCard
import kotlinx.coroutines.delay

/**
 * Used for both enter and exit; reduceMotion swaps it for 0, so the closing delay also becomes
 * zero.
 */
private const val DIALOG_ANIM_MS = 220
private val DIALOG_BODY_MAX_HEIGHT = 420.dp
private val DIALOG_TOTAL_MAX_HEIGHT = 580.dp

// Fixed chrome around the scrollable body: vertical card padding, title row,
// body-to-button gap, and the footer row. Used to derive the practical body
// max height from the total dialog max height so it stays a real subset of it.
private val DIALOG_CARD_PADDING_V = 32.dp
private val DIALOG_TITLE_HEIGHT = 24.dp
private val DIALOG_SECTION_SPACING = 14.dp
private val DIALOG_FOOTER_HEIGHT = 40.dp

/**
 * Worked example with the defaults: chrome is 32 + 24 + 14 + 14 + 40 = 124dp, and 580 - 124 =
 * 456dp, so min(420, 456) keeps the body cap at 420dp. With totalMaxHeight = 500dp, the result
 * drops to 376dp.
 */
private fun dialogBodyMaxHeight(bodyMaxHeight: Dp, totalMaxHeight: Dp): Dp {
    val chrome =
        DIALOG_CARD_PADDING_V +
            DIALOG_TITLE_HEIGHT +
            DIALOG_SECTION_SPACING +
            DIALOG_SECTION_SPACING +
            DIALOG_FOOTER_HEIGHT
    // Nothing clamps this at zero, so a totalMaxHeight below 124dp gives a negative value.
    return minOf(bodyMaxHeight, totalMaxHeight - chrome)
}

@Composable
fun GlassDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    dismissLabel: String = appStrings().cancelOperation,
    destructive: Boolean = false,
    dismissible: Boolean = true,
    reduceMotion: Boolean = false,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 420.dp,
    bodyMaxHeight: Dp = DIALOG_BODY_MAX_HEIGHT,
    totalMaxHeight: Dp = DIALOG_TOTAL_MAX_HEIGHT,
    content: @Composable () -> Unit,
) {
    // Starts false so the first frame is invisible; flipping it in a LaunchedEffect lets
    // AnimatedVisibility play its enter transition rather than appear already shown.
    val entered = remember { mutableStateOf(false) }
    // Once true, visible becomes false (starting the exit animation) and the keyed effect below
    // schedules onDismiss.
    val closing = remember { mutableStateOf(false) }
    val animMs = if (reduceMotion) 0 else DIALOG_ANIM_MS

    val bodyScroll = rememberScrollState()
    // Both start in the "nothing to hint" state (not scrollable, already at the end), so no fade
    // is drawn before the collector first reports.
    val canScrollBody = remember { mutableStateOf(false) }
    val atBodyEnd = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { entered.value = true }
    // Emits (maxValue, value) pairs whenever either changes, and hands them to
    // DialogScrollStateCollector, which is given both state holders.
    LaunchedEffect(bodyScroll) {
        snapshotFlow { bodyScroll.maxValue to bodyScroll.value }
            .collect(DialogScrollStateCollector(canScrollBody, atBodyEnd))
    }
    // Keyed on the flag, so setting it to true restarts this effect. Waiting animMs lets the exit
    // transition finish before the caller removes the dialog.
    LaunchedEffect(closing.value) {
        if (closing.value) {
            delay(animMs.toLong())
            onDismiss()
        }
    }

    // With reduceMotion there is no exit animation to wait for, so the caller is told at once and
    // the closing flag is never set.
    fun requestDismiss() {
        if (reduceMotion) onDismiss() else closing.value = true
    }

    val visible = entered.value && !closing.value
    // Practical body max height: the stated cap, but never so large that the
    // fixed chrome around it pushes the dialog past totalMaxHeight. The body
    // clips-and-scrolls to this height; the card itself is capped separately.
    val effectiveBodyMaxHeight = dialogBodyMaxHeight(bodyMaxHeight, totalMaxHeight)

    // Back press and outside taps are ignored when dismissible is false. The dismiss button below
    // still calls requestDismiss either way.
    Dialog(onDismissRequest = { if (dismissible) requestDismiss() }) {
        AnimatedVisibility(
            visible = visible,
            enter =
                if (reduceMotion) {
                    // A zero-length fade keeps AnimatedVisibility's enter/exit contract while
                    // showing the content instantly.
                    fadeIn(tween(0))
                } else {
                    // The card grows from 92% to full size while fading in. On exit it shrinks
                    // only to 96%.
                    fadeIn(tween(animMs)) +
                        scaleIn(tween(animMs), initialScale = 0.92f)
                },
            exit =
                if (reduceMotion) {
                    fadeOut(tween(0))
                } else {
                    fadeOut(tween(animMs)) +
                        scaleOut(tween(animMs), targetScale = 0.96f)
                },
        ) {
            // The height cap here bounds the whole card, while the inner Box separately caps the
            // body at effectiveBodyMaxHeight.
            GlassCard(
                modifier = modifier
                    .widthIn(min = 320.dp, max = maxWidth)
                    .fillMaxWidth()
                    .heightIn(max = totalMaxHeight)
                    .shadow(32.dp, HfRadius.card, spotColor = Color.Black, ambientColor = Color.Black),
                padding = PaddingValues(20.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(title, color = HfColors.text, style = MaterialTheme.typography.titleLarge)
                    // Box lets the fade overlay and the scrollbar stack over the scrolling column
                    // inside the same capped height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = effectiveBodyMaxHeight),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                // Gutter reserved for the always-visible
                                // scrollbar rail.
                                .padding(end = 10.dp)
                                .verticalScroll(bodyScroll),
                        ) { content() }
                        // The fade appears only while more content lies below. It blends from the
                        // card colour at zero alpha into the opaque card colour at the bottom
                        // edge.
                        if (canScrollBody.value && !atBodyEnd.value) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(22.dp)
                                    .background(
                                        Brush.verticalGradient(
                                            0f to hfCard().copy(alpha = 0f),
                                            1f to hfCard(),
                                        ),
                                    ),
                            )
                        }
                        // Passing the scroll value as a key lets the scrollbar react to each
                        // position change. hintEnabled follows whether the body is scrollable at
                        // all.
                        HfAutoHideVerticalScrollbar(
                            adapter = rememberScrollbarAdapter(bodyScroll),
                            isScrollInProgress = bodyScroll.isScrollInProgress,
                            scrollPositionKey = bodyScroll.value,
                            modifier = Modifier.align(Alignment.CenterEnd),
                            style = HfCompactScrollbarStyle,
                            hintOnIdle = true,
                            hintEnabled = canScrollBody.value,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // Routes through requestDismiss so the button gets the same animated close
                        // as a back press.
                        GhostButton(dismissLabel, onClick = ::requestDismiss)
                        // onConfirm is called directly, without setting closing, so confirming
                        // plays no exit animation from here. destructive only switches the tone to
                        // Danger.
                        GlowButton(
                            label = confirmLabel,
                            onClick = onConfirm,
                            enabled = confirmEnabled,
                            tone = if (destructive) HfTone.Danger else HfTone.Accent,
                        )
                    }
                }
            }
        }
    }
}
