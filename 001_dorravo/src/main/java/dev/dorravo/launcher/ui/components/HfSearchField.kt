/*
 * Renders a single-line search input in one of two looks, and each edit goes out through
 * onQueryChange while the caller keeps the query. Compact mode builds a BasicTextField at the
 * shared toolbar height, with either a glass surface or a tinted bordered box, and draws its own
 * placeholder. Otherwise it uses a full-width Material outlined field with fixed colours.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.liquidglass.HfGlassVariant
import dev.dorravo.launcher.ui.liquidglass.HfLiquidGlassStyle
import dev.dorravo.launcher.ui.liquidglass.hfGlassSurface
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.isLiquidGlassMode

/**
 * Public so other toolbar controls can match this height; the compact field fixes its height to
 * it, and the 12dp horizontal padding sits inside.
 */
val HfToolbarControlHeight = 40.dp

/**
 * Shared by clip, background and border in the plain compact look so all three follow the same
 * 10dp corners.
 */
private val toolbarShape = RoundedCornerShape(10.dp)

/**
 * fillWidth only matters when compact is true; there, false caps the width at 360dp instead of
 * filling.
 */
@Composable
fun HfSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    fillWidth: Boolean = false,
) {
    // Only the compact branch reacts to liquid-glass mode; the outlined branch always uses the
    // dark translucent container.
    if (compact) {
        // Remembered so focus tracking survives recomposition; handing the same source to
        // BasicTextField lets it report focus back here.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        // Focus takes priority, so a focused field gets the half-transparent Mint border in either
        // mode.
        val border = when {
            focused -> HfColors.Mint.copy(alpha = 0.5f)
            isLiquidGlassMode() -> hfBorder()
            else -> HfColors.Border
        }
        // Controlled field: the shown text is always query, so if the caller does not feed the new
        // value back, typed characters disappear on the next recomposition.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            interactionSource = interactionSource,
            textStyle = MaterialTheme.typography.bodySmall.copy(color = HfColors.Text),
            cursorBrush = SolidColor(HfColors.Mint),
            modifier = modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = 360.dp))
                .height(HfToolbarControlHeight)
                .then(
                    if (isLiquidGlassMode()) {
                        // Shape and look come from hfGlassSurface with the Field variant; no clip,
                        // background or border is added here.
                        Modifier.hfGlassSurface(
                            shape = if (isLiquidGlassMode()) HfLiquidGlassStyle.fieldShape else toolbarShape,
                            variant = HfGlassVariant.Field,
                        )
                    } else {
                        // Clip comes first so the 28% black fill and the 1dp focus-dependent
                        // border share the same rounded outline.
                        Modifier
                            .clip(toolbarShape)
                            .background(
                                if (isLiquidGlassMode()) Color.Transparent else Color.Black.copy(alpha = 0.28f),
                                toolbarShape,
                            )
                            .border(1.dp, border, toolbarShape)
                    }
                )
                .padding(horizontal = 12.dp),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // Shown only while query is empty, drawn in the same Box under the real field.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = HfColors.Muted,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Placed after the placeholder so the editable text and cursor draw on top of
                    // it.
                    innerTextField()
                }
            },
        )
    } else {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = modifier.fillMaxWidth(),
            placeholder = {
                Text(placeholder, color = HfColors.Muted, style = MaterialTheme.typography.bodyMedium)
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = HfColors.Text,
                unfocusedTextColor = HfColors.Text,
                focusedBorderColor = HfColors.Mint.copy(alpha = 0.5f),
                unfocusedBorderColor = HfColors.Border,
                cursorColor = HfColors.Mint,
                focusedContainerColor = Color.Black.copy(alpha = 0.28f),
                unfocusedContainerColor = Color.Black.copy(alpha = 0.28f),
            ),
            textStyle = MaterialTheme.typography.bodyMedium,
        )
    }
}
