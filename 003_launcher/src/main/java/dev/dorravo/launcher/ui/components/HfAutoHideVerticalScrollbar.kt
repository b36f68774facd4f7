/*
 * Provides two scrollbar styles and a vertical scrollbar that appears on scrolling, a position
 * change or gutter hover, and hides after an idle delay. Three effects share the showThumb flag:
 * the first two set it and bump a counter. The third uses that counter as a key to restart a hide
 * timer. The opacity target is then animated, and the scrollbar is composed only while one of the
 * visibility conditions holds.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.delay

/**
 * 기본 스크롤바 스타일 (두께 8dp).
 */
val HfScrollbarStyle = ScrollbarStyle(
    minimalHeight = 36.dp,
    thickness = 8.dp,
    shape = RoundedCornerShape(4.dp),
    hoverDurationMillis = 250,
    unhoverColor = HfColors.muted.copy(alpha = 0.35f),
    hoverColor = HfColors.mint.copy(alpha = 0.75f),
)

/** 얇은 스크롤바 스타일 (두께 6dp) */
val HfCompactScrollbarStyle = ScrollbarStyle(
    minimalHeight = 24.dp,
    thickness = 6.dp,
    shape = RoundedCornerShape(3.dp),
    hoverDurationMillis = 250,
    unhoverColor = HfColors.muted.copy(alpha = 0.35f),
    hoverColor = HfColors.mint.copy(alpha = 0.75f),
)

/**
 * 세로 스크롤바 — 스크롤하거나 위치가 바뀌거나 거터에 마우스를 올리면 페이드인, [hideDelayMs] 유휴 후 페이드아웃.
 *
 * [gutterWidth] 너비의 거터 안에 배치됩니다.
 */
@Composable
fun HfAutoHideVerticalScrollbar(
    adapter: ScrollbarAdapter,
    isScrollInProgress: Boolean,
    scrollPositionKey: Int,
    modifier: Modifier = Modifier,
    style: ScrollbarStyle = HfScrollbarStyle,
    hideDelayMs: Long = 2_000L,
    gutterWidth: Dp = 14.dp,
    /** 유휴 시 약한 힌트 표시 ([hintEnabled]와 함께 켜야 적용) */
    hintOnIdle: Boolean = false,
    /** [hintOnIdle]과 함께 켜야 유휴 힌트가 표시됩니다 */
    hintEnabled: Boolean = false,
) {
    var showThumb by remember { mutableStateOf(false) }
    // Only used as an effect key: each increment cancels a pending hide delay and starts a fresh
    // one.
    var hideSchedule by remember { mutableIntStateOf(0) }
    var lastPositionKey by remember { mutableIntStateOf(scrollPositionKey) }
    // Stays false until the first effect run, so the initial key value is recorded without
    // counting as a move.
    var positionPrimed by remember { mutableStateOf(false) }

    val gutterInteraction = remember { MutableInteractionSource() }
    val gutterHovered by gutterInteraction.collectIsHoveredAsState()

    val showHintWhileIdle = hintOnIdle && hintEnabled

    LaunchedEffect(isScrollInProgress, scrollPositionKey) {
        // Example: the key starts at 0 and the first run only records it; a later key of 3 differs
        // from 0 and shows the thumb.
        val posChanged = positionPrimed && scrollPositionKey != lastPositionKey
        positionPrimed = true
        lastPositionKey = scrollPositionKey
        if (isScrollInProgress || posChanged) {
            showThumb = true
            hideSchedule++
        }
    }

    LaunchedEffect(gutterHovered) {
        if (gutterHovered) {
            showThumb = true
            hideSchedule++
        }
    }

    // If a scroll happens 1500 ms into a 2000 ms wait, the bumped counter restarts the full 2000
    // ms.
    LaunchedEffect(hideSchedule, gutterHovered, showHintWhileIdle) {
        // With the idle hint active no timer runs, so showThumb keeps its current value.
        if (showThumb && !gutterHovered && !showHintWhileIdle) {
            delay(hideDelayMs)
            // Hover is checked again after the wait, so a hovered gutter keeps the thumb shown.
            if (!gutterHovered) {
                showThumb = false
            }
        }
    }

    val visibleButTransparent = showThumb || gutterHovered || showHintWhileIdle
    // Active use gives full opacity; the idle hint alone gives 0.45.
    val targetAlpha = when {
        !visibleButTransparent -> 0f
        showThumb || gutterHovered -> 1f
        showHintWhileIdle -> 0.45f
        else -> 0f
    }
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(180),
        label = "hfScrollbarAlpha",
    )

    // Hover is tracked on the whole gutter, so pointing at it shows the thumb even while it is
    // hidden.
    Box(
        modifier = modifier
            .width(gutterWidth)
            .fillMaxHeight()
            .hoverable(gutterInteraction),
        contentAlignment = Alignment.TopStart,
    ) {
        if (visibleButTransparent) {
            VerticalScrollbar(
                adapter = adapter,
                modifier = Modifier
                    .fillMaxHeight()
                    .alpha(alpha),
                reverseLayout = false,
                style = style,
            )
        }
    }
}
