/*
 * Renders a single-line search input in one of two looks chosen by a flag: a compact toolbar field
 * built on a bare text field with its own background, border and placeholder, or a full-width
 * outlined Material field. Both paths pass the caller's value and change callback straight
 * through, so the caller owns the text state and must feed each change back in. Both share the
 * translucent dark fill, muted placeholder, mint cursor and half-opacity mint focus border.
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
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Public so other toolbar controls can match it; the toolbar field's height is fixed to this
 * value.
 */
val HfToolbarControlHeight = 40.dp
private val toolbarShape = RoundedCornerShape(10.dp)

/**
 * Stateless: typed text appears only once the caller passes it back as value after onValueChange.
 */
@Composable
fun HfSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    toolbarStyle: Boolean = false,
    fullWidth: Boolean = false
) {
    // A bare text field draws no focus border, so the toolbar path tracks focus itself to pick the
    // border colour.
    if (toolbarStyle) {
        // Remembered so the same source survives recomposition; a fresh one each time would lose
        // the focus state and reset the border.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        val borderColor = if (focused) HfColors.Mint.copy(alpha = 0.50f) else HfColors.Border

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodySmall.copy(color = HfColors.Text),
            cursorBrush = SolidColor(HfColors.Mint),
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder shows only while the text is empty and sits under the inner
                    // field in the same box, so the first typed character hides it.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = HfColors.Muted,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Must be called exactly once inside the decoration box, or the editable text
                    // is not drawn.
                    innerTextField()
                }
            },
            modifier = modifier
                .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = 360.dp))
                .height(HfToolbarControlHeight)
                .clip(toolbarShape)
                .background(Color.Black.copy(alpha = 0.28f), toolbarShape)
                .border(1.dp, borderColor, toolbarShape)
                .padding(horizontal = 12.dp)
        )
    } else {
        // fullWidth is ignored here; this path always fills its parent's width.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            placeholder = {
                Text(
                    placeholder,
                    color = HfColors.Muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = HfColors.Text,
                unfocusedTextColor = HfColors.Text,
                focusedContainerColor = Color.Black.copy(alpha = 0.28f),
                unfocusedContainerColor = Color.Black.copy(alpha = 0.28f),
                unfocusedBorderColor = HfColors.Border,
                focusedBorderColor = HfColors.Mint.copy(alpha = 0.50f),
                cursorColor = HfColors.Mint
            )
        )
    }
}
