/*
 * Renders a labelled dropdown field: an anchor row shows the current value or a placeholder, and
 * tapping it toggles a Material3 DropdownMenu that lists string options. The caller owns the value
 * and learns of a choice through onSelect. The component keeps only transient UI state: the open
 * flag, a search query and the measured anchor width. When searchable is set, a search field
 * filters the options by case-insensitive substring, and HfSelectOption draws each row,
 * highlighting the one equal to value.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfCard
import dev.dorravo.launcher.ui.theme.hfCardHover
import dev.dorravo.launcher.ui.theme.hfMuted

/** Dropdown selector. Optional [searchable]: filterable list. */
@Composable
fun HfSelect(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    enabled: Boolean = true,
    searchable: Boolean = false,
    searchHint: String = "",
) {
    // The menu is shown only while this is true and enabled is also true. Disabling the field
    // while it is open hides the menu without resetting this flag, so the menu reappears once the
    // field is re-enabled.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Holds the pixel width of the anchor row, reported after each layout. It is 0 until the first
    // layout pass has run.
    var anchorWidthPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val interaction = remember { MutableInteractionSource() }
    // This interaction source is shared with the anchor's clickable, so focus on the anchor row
    // drives the highlighted border.
    val focused by interaction.collectIsFocusedAsState()

    // A disabled field always gets the neutral border, even if expanded is still true.
    val borderColor =
        when {
            !enabled -> hfBorder()
            expanded || focused -> HfColors.mint.copy(alpha = 0.55f)
            else -> hfBorder()
        }

    // A value that is empty or whitespace-only counts as blank, so the placeholder is shown in
    // muted text instead.
    val displayText = value.ifBlank { placeholder }
    val displayMuted = value.isBlank()

    // Cached per options and query. The query is trimmed first, so " ab " matches "Tab" and "ABC".
    // A blank query, or a non-searchable field, yields the full list.
    val filtered =
        remember(options, query) {
            val q = query.trim()
            if (!searchable || q.isBlank()) {
                options
            } else {
                options.filter { it.contains(q, ignoreCase = true) }
            }
        }

    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(selectAnimMs),
        label = "hfSelectChevron",
    )

    // Converts the measured anchor width to dp with a 200dp floor. A 150dp anchor, or the 0
    // reported before first layout, gives a 200dp menu, while a 320dp anchor gives 320dp.
    val menuWidth =
        with(density) { anchorWidthPx.toDp() }.coerceAtLeast(200.dp)
    // Remembered at the component level rather than inside the menu, so the list keeps its scroll
    // position between openings.
    val listScroll = rememberScrollState()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = hfMuted(),
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            // onGloballyPositioned comes before padding, so the measured width includes the inner
            // padding. The clickable shows no ripple and ignores taps when the field is disabled.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { anchorWidthPx = it.size.width }
                        .clip(selectShape)
                        .background(if (enabled) hfCardHover() else hfCard(), selectShape)
                        .border(1.dp, borderColor, selectShape)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            enabled = enabled,
                        ) {
                            // Closing the menu by tapping the anchor again clears the query, so
                            // the next opening starts unfiltered.
                            expanded = !expanded
                            if (!expanded) {
                                query = ""
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = displayText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (displayMuted) hfMuted() else HfColors.text,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = HfIcons.expandMore,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(chevronRotation),
                    tint = if (enabled) hfMuted() else hfMuted().copy(alpha = 0.5f),
                )
            }

            // Dismissing the menu, for example by tapping outside it, closes it and clears the
            // query, just as the anchor toggle does.
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = {
                    expanded = false
                    query = ""
                },
                modifier = Modifier.width(menuWidth),
                shape = selectShape,
                containerColor = hfCard(),
                tonalElevation = 0.dp,
                shadowElevation = 10.dp,
                border = BorderStroke(1.dp, HfColors.border),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(6.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The search hint falls back to the field label when searchHint is blank.
                    if (searchable) {
                        HfSearchField(
                            query = query,
                            onQueryChange = { query = it },
                            placeholder = searchHint.ifBlank { label },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 6.dp),
                            true,
                            true,
                        )
                    }
                    // The option list grows up to 220dp tall and scrolls beyond that, while the
                    // search field above it stays in place.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp)
                            .verticalScroll(listScroll),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // This branch is reached when options is empty or no option contains the
                        // query. It shows the placeholder, or a dash if the placeholder is blank.
                        if (filtered.isEmpty()) {
                            Text(
                                text = placeholder.ifBlank { "—" },
                                style = MaterialTheme.typography.bodySmall,
                                color = hfMuted(),
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
                            )
                        } else {
                            // An option counts as selected by exact string equality with value, so
                            // duplicate entries are all highlighted. A click reports the option
                            // first, then closes the menu and clears the query.
                            filtered.forEach { option ->
                                HfSelectOption(
                                    label = option,
                                    selected = option == value,
                                    onClick = {
                                        onSelect(option)
                                        expanded = false
                                        query = ""
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one menu row. A selected row gets a faint mint background, mint text and a trailing check
 * icon, while other rows are transparent. The label takes the remaining width, which keeps the
 * icon at the right edge.
 */
@Composable
private fun HfSelectOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val rowBg =
        if (selected) HfColors.mint.copy(alpha = 0.14f) else Color.Transparent
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(rowBg)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) HfColors.mint else HfColors.text,
            modifier = Modifier.weight(1f),
        )
        if (selected) {
            Icon(
                imageVector = HfIcons.check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = HfColors.mint,
            )
        }
    }
}

/**
 * Used for the anchor's clip, background and border and for the menu container, so their corners
 * match.
 */
private val selectShape = RoundedCornerShape(10.dp)
/**
 * Duration in milliseconds of the chevron's 0° to 180° rotation on open and close.
 */
private const val selectAnimMs = 180
