/*
 * Draws a full-screen splash with a logo, a brand title, a progress bar and a status line, and
 * fades them in one group after another. A single phase counter from 0 to 3 drives it. A launched
 * coroutine raises the counter with delays, and each animated value takes its target from the
 * current phase. This makes the logo, then the title, then the bar appear in turn. With
 * reduceMotion the phase starts at 3 and every tween lasts zero, so everything appears at once,
 * while progress and status are read from the caller on each recomposition.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.delay

/**
 * Полноэкранный сплэш: логотип, название бренда и загрузка.
 * Появление идёт в три фазы; при reduceMotion сразу показывается последняя.
 */
@Composable
fun SplashScreen(
    progress: Float,
    status: String,
    reduceMotion: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Starting at 3 under reduceMotion means the first frame already shows every element, rather
    // than an empty frame before the effect runs.
    var phase by remember { mutableIntStateOf(if (reduceMotion) 3 else 0) }

    // The effect is keyed on reduceMotion, so a change cancels the running sequence and starts
    // again. Switching it off sets phase back to 1, so the title and bar fade out and then replay.
    LaunchedEffect(reduceMotion) {
        if (reduceMotion) {
            phase = 3
            return@LaunchedEffect
        }
        // The logo starts at about 0 ms, the title at about 350 ms and the bar at about 650 ms.
        // The logo's 550 ms tween is still running when the title begins, so the two overlap.
        phase = 1
        delay(350)
        phase = 2
        delay(300)
        phase = 3
    }

    // A zero duration makes each tween jump straight to its target instead of animating.
    val dur = if (reduceMotion) 0 else 550
    val logoAlpha by animateFloatAsState(
        targetValue = if (phase >= 1) 1f else 0f,
        animationSpec = tween(durationMillis = dur, easing = FastOutSlowInEasing),
        label = "logoAlpha",
    )
    val logoScale by animateFloatAsState(
        targetValue = if (phase >= 1) 1f else 0.9f,
        animationSpec = tween(durationMillis = dur, easing = FastOutSlowInEasing),
        label = "logoScale",
    )
    // Together with the scale from 0.9, the logo rises 20 dp into place as it fades in.
    val logoOffset by animateDpAsState(
        targetValue = if (phase >= 1) 0.dp else 20.dp,
        animationSpec = tween(durationMillis = dur, easing = FastOutSlowInEasing),
        label = "logoOffsetY",
    )

    val osDur = if (reduceMotion) 0 else 400
    val titleAlpha by animateFloatAsState(
        targetValue = if (phase >= 2) 1f else 0f,
        animationSpec = tween(durationMillis = osDur, easing = FastOutSlowInEasing),
        label = "titleAlpha",
    )
    val titleOffset by animateDpAsState(
        targetValue = if (phase >= 2) 0.dp else 10.dp,
        animationSpec = tween(durationMillis = osDur, easing = FastOutSlowInEasing),
        label = "titleOffsetY",
    )
    val barAlpha by animateFloatAsState(
        targetValue = if (phase >= 3) 1f else 0f,
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else 300, easing = FastOutSlowInEasing),
        label = "barAlpha",
    )

    // Both children set their own alignment, so TopStart has no effect on them. The column is
    // centred and the label sits bottom-left, both inside the 32 dp side padding.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HfLogo(
                size = 144.dp,
                modifier = Modifier
                    .alpha(logoAlpha)
                    .scale(logoScale)
                    .offset(y = logoOffset),
            )

            Spacer(Modifier.height(20.dp))

            HfBrandTitle(
                showLogo = false,
                fontSize = 30.sp,
                modifier = Modifier
                    .alpha(titleAlpha)
                    .offset(y = titleOffset),
            )

            Spacer(Modifier.height(48.dp))

            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .alpha(barAlpha),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clamping keeps values outside 0 to 1 inside the bar, so 1.2 is drawn as 1 and
                // -0.1 as 0.
                HfLinearProgress(progress = progress.coerceIn(0f, 1f), barHeight = 6.dp)
                // A blank or whitespace-only status falls back to the default loading text. Long
                // statuses are cut at two lines with an ellipsis.
                Text(
                    text = status.ifBlank { "Загрузка…" },
                    style = MaterialTheme.typography.bodySmall,
                    color = HfColors.muted,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The label reuses titleAlpha, so it fades in with the title at phase 2 instead of having
        // its own animation.
        Text(
            text = "v3.7.0",
            style = MaterialTheme.typography.labelSmall,
            color = HfColors.muted.copy(alpha = 0.65f),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(bottom = 16.dp)
                .alpha(titleAlpha),
        )
    }
}
