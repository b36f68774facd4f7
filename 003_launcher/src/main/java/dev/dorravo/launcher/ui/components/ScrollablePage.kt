/*
 * Two composables wrap page content in a vertical scroller inside a Box and overlay
 * HfAutoHideVerticalScrollbar at the centre of the end edge. Each one hands that scrollbar three
 * things built from one shared scroll state: an adapter, whether a scroll is in progress, and a
 * value that changes as the position moves.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared page scroll wrappers with an auto-hiding vertical scrollbar pinned to the page's end edge.

/** Default content padding for scroll pages. */
val HfScrollContentPadding = PaddingValues(top = 16.dp, bottom = 28.dp)

/** A vertically scrolling page with an optional content width cap. */
@Composable
fun ScrollablePage(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = HfScrollContentPadding,
    maxContentWidth: Dp? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    // The column's verticalScroll and the scrollbar adapter share this one state, so the bar
    // tracks the real offset.
    val scrollState = rememberScrollState()
    // Box stacks its children, so the scrollbar draws over the content instead of taking width
    // from it.
    Box(modifier = modifier.fillMaxSize()) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // away with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(contentPadding),
            horizontalAlignment = horizontalAlignment,
        ) {
            // With a cap, the inner column fills narrow pages but stops at the cap; for example, a
            // 600.dp cap on a 900.dp page with CenterHorizontally leaves 150.dp on each side.
            if (maxContentWidth != null) {
                Column(
                    modifier = Modifier
                        .widthIn(max = maxContentWidth)
                        .fillMaxWidth(),
                    horizontalAlignment = horizontalAlignment,
                ) { content() }
            } else {
                // Without a cap, content spans the full padded width.
                content()
            }
        }
        // scrollState.value is the pixel offset, so the key changes on every scroll step.
        HfAutoHideVerticalScrollbar(
            adapter = rememberScrollbarAdapter(scrollState),
            isScrollInProgress = scrollState.isScrollInProgress,
            scrollPositionKey = scrollState.value,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/** A LazyColumn page with an auto-hiding vertical scrollbar. */
@Composable
fun ScrollableLazyPage(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = HfScrollContentPadding,
    content: LazyListScope.() -> Unit,
) {
    // Combines the first visible item and its offset into one value that changes whenever this list scrolls.
    val scrollKey = state.firstVisibleItemIndex * 1_000_000 + state.firstVisibleItemScrollOffset
    Box(modifier = modifier.fillMaxSize()) {
        // LazyColumn applies contentPadding itself, so the padding scrolls with the items.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = contentPadding,
            content = content,
        )
        // For example, item 3 at offset 120 gives the key 3_000_120, and item 4 at offset 0 gives
        // 4_000_000.
        HfAutoHideVerticalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            isScrollInProgress = state.isScrollInProgress,
            scrollPositionKey = scrollKey,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}
