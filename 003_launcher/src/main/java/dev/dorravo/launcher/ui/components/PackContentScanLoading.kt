/*
 * Renders a loading card with a rotating status line, a pulsing dot, a sweeping progress segment
 * and, optionally, shimmering placeholder rows. PackContentScanLoading owns all timing: a
 * LaunchedEffect advances the visible step, and one infinite transition produces two values, wave
 * and sweep, that it hands to the private drawing helpers. The dot and every skeleton alpha read
 * wave, while the bar reads sweep. When reduceMotion is set, each animated value has equal start
 * and end points and step cycling stops, so the card is drawn static.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfFonts
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun PackContentScanLoading(
    steps: List<String>,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    reserveInteractiveHeight: Boolean = false,
) {
    // Blank entries are dropped, and an ellipsis is used if none remain, so the modulo and first()
    // calls below never see an empty list.
    val safeSteps = steps.filter { it.isNotBlank() }.ifEmpty { listOf("…") }
    var stepIndex by remember { mutableIntStateOf(0) }
    // Keys are compared by equality, so rebuilding an identical list on recomposition keeps the
    // loop running. A changed list or motion flag cancels the loop and restarts it from the first
    // step.
    LaunchedEffect(safeSteps, reduceMotion) {
        stepIndex = 0
        // With one step or reduced motion, the effect only resets the index and ends, so the first
        // step stays shown.
        if (!reduceMotion && safeSteps.size > 1) {
            while (true) {
                delay(1800)
                // With three steps the index runs 0, 1, 2, 0, changing every 1.8 s.
                stepIndex = (stepIndex + 1) % safeSteps.size
            }
        }
    }

    val transition = rememberInfiniteTransition("packScan")
    // Normally this ramps from 0 to 1 over 1600 ms and then jumps back to 0. Under reduced motion
    // it stays at 0.5.
    val wave by transition.animateFloat(
        initialValue = if (reduceMotion) 0.5f else 0f,
        targetValue = if (reduceMotion) 0.5f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wave",
    )
    // The range runs past both ends of 0..1 and the bar clamps it, so each 1400 ms cycle holds the
    // segment briefly at the left and right edges. Under reduced motion it rests at 0.35.
    val sweep by transition.animateFloat(
        initialValue = if (reduceMotion) 0.35f else -0.35f,
        targetValue = if (reduceMotion) 0.35f else 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )

    GlassCard(
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // When inactive, the dot ignores progress and draws fixed alphas.
                ScanPulseDot(active = !reduceMotion, progress = wave)
                AnimatedContent(
                    // The index may still point past a shortened list until the effect resets it.
                    targetState = safeSteps.getOrElse(stepIndex) { safeSteps.first() },
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(220)) togetherWith
                            fadeOut(animationSpec = tween(180))
                    },
                    label = "scanStep",
                ) { label ->
                    Text(
                        label,
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = 12.sp,
                        fontFamily = HfFonts.body,
                        color = HfColors.textSecondary,
                        maxLines = 2,
                    )
                }
            }

            IndeterminateScanBar(progress = sweep)

            // Setting reserveInteractiveHeight leaves only the status row and bar, which keeps the
            // card short.
            if (!reserveInteractiveHeight) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Chips use indices 0 to 2 and entry rows use 1 to 4, so the first row's
                    // shimmer matches the second chip's phase but with a smaller spread.
                    repeat(3) { i ->
                        SkeletonChip(alpha = skeletonAlpha(wave, i, spread = 0.12f))
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    repeat(4) { i ->
                        SkeletonEntryRow(alpha = skeletonAlpha(wave, i + 1, spread = 0.08f))
                    }
                }
            }
        }
    }
}

@Composable
private fun ScanPulseDot(active: Boolean, progress: Float) {
    // As progress goes from 0 to 1, the core brightens from 0.55 to 1.0 alpha.
    val alpha = if (active) 0.55f + 0.45f * progress else 0.7f
    Box(
        modifier = Modifier.size(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The halo fades from 0.45 to fully transparent over each wave cycle, and it is hidden
        // when inactive.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(HfColors.mint.copy(alpha = if (active) 0.45f * (1f - progress) else 0f)),
        )
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(HfColors.mint.copy(alpha = alpha)),
        )
    }
}

@Composable
private fun IndeterminateScanBar(progress: Float) {
    // BoxWithConstraints exposes the track width so the segment and its travel can be sized in dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(HfColors.cardHover),
    ) {
        // For a 300 dp track, the segment is 102 dp wide and travels 198 dp, so a progress of 0.5
        // places it at 99 dp.
        val segmentWidth = maxWidth * 0.34f
        // Keeps the offset multiplier from going negative if the measured width is ever smaller
        // than the segment.
        val travel = (maxWidth - segmentWidth).coerceAtLeast(0.dp)
        Box(
            modifier = Modifier
                .width(segmentWidth)
                .height(6.dp)
                .offset(x = travel * progress.coerceIn(0f, 1f))
                .clip(RoundedCornerShape(3.dp))
                .background(HfColors.mint.copy(alpha = 0.85f)),
        )
    }
}

@Composable
private fun SkeletonChip(alpha: Float) {
    Box(
        modifier = Modifier
            .width(92.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(HfColors.cardHover.copy(alpha = alpha)),
    )
}

@Composable
private fun SkeletonEntryRow(alpha: Float) {
    // Each part of the row scales the shared alpha down by its own factor, so the secondary shapes
    // stay fainter than the icon and title while shimmering in step with them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(HfColors.cardHover.copy(alpha = alpha)),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.52f)
                    .height(12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(HfColors.cardHover.copy(alpha = alpha)),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.78f)
                    .height(9.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(HfColors.cardHover.copy(alpha = alpha * 0.85f)),
            )
        }
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(HfColors.cardHover.copy(alpha = alpha * 0.9f)),
        )
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(HfColors.cardHover.copy(alpha = alpha * 0.75f)),
        )
    }
}

// Triangle wave over the shared phase, shifted per item so the shimmer travels down the list.
private fun skeletonAlpha(wave: Float, index: Int, spread: Float): Float {
    // With a non-negative wave this stays in [0, 1). For example, wave 0.9, index 2 and spread
    // 0.12 give 1.14, which wraps to 0.14.
    val phase = (wave + index * spread) % 1f
    // This peaks at 1 when phase is 0.5 and is 0 at both ends, so phase 0.14 gives 1 − |0.28 − 1|
    // = 0.28.
    val triangle = 1f - abs(phase * 2f - 1f)
    // Alpha spans 0.28 to 0.70, so the example above gives 0.28 + 0.42 × 0.28 ≈ 0.40. Under
    // reduced motion, wave is fixed, so each index keeps its own constant alpha.
    return 0.28f + 0.42f * triangle
}
