/*
 * Builds the rows that make up a settings page: a toggle, two slider layouts, an action row, a
 * path picker, an expandable header and preset chips, plus a divider, a subheader and a page
 * header wrapper. The rows that show a title share SettingsRowText, which draws the title and an
 * optional hint line under it. Several rows accept different parameter names for the same input
 * (label or title, four hint names, three change callbacks) and pick one by a fixed priority. The
 * rows keep no settings values of their own: they draw what the caller passes in and report
 * changes through callbacks.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfMuted

// Строки страницы настроек: переключатель, ползунок, действие, путь, раскрывающийся заголовок.

@Composable
private fun SettingsRowText(title: String, hint: String?, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.bodyMedium, color = HfColors.text)
        // The hint line is skipped for null, "" and whitespace-only hints, so such a row shows
        // only the title.
        if (!hint.isNullOrBlank()) {
            Text(hint, style = MaterialTheme.typography.bodySmall, color = hfMuted())
        }
    }
}

/** Переключатель в строку: название, пояснение ([hint] / [description] / [detail] / [desc]) и тумблер справа. */
@Composable
fun SettingsCompactToggleRow(
    title: String = "",
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    hint: String? = null,
    description: String? = null,
    detail: String? = null,
    desc: String? = null,
    enabled: Boolean = true,
    label: String = "",
    onChange: ((Boolean) -> Unit)? = null,
    onChanged: ((Boolean) -> Unit)? = null,
) {
    // onChange wins over onChanged, which wins over onCheckedChange. onCheckedChange defaults to a
    // no-op, so a row given none of the three callbacks ignores taps, because checked is owned by
    // the caller.
    val change = onChange ?: onChanged ?: onCheckedChange
    // The whole row is clickable and reports !checked, so a tap on the text acts like a tap on the
    // switch. A disabled row loses both the hand cursor and the click.
    Row(
        modifier
            .fillMaxWidth()
            .hfHandCursor(enabled)
            .clickable(enabled = enabled) { change(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // label replaces title only when it is non-empty. The hint chain takes the first non-null
        // of hint, description, detail and desc, so an empty hint stops the chain and
        // SettingsRowText then hides it.
        SettingsRowText(label.ifEmpty { title }, hint ?: description ?: detail ?: desc, Modifier.weight(1f))
        // The switch gets the same resolved callback as the row click, so both paths report the
        // same way.
        HfSwitch(checked = checked, onCheckedChange = change, enabled = enabled)
    }
}

/** Ползунок с названием и подписью значения ([valueLabel]) над ним. */
@Composable
fun SettingsCompactSliderRow(
    title: String = "",
    valueLabel: String = "",
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = "",
) {
    // This slider row stacks the title and value label on one line above a full-width slider.
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label.ifEmpty { title }, style = MaterialTheme.typography.bodyMedium, color = HfColors.text, modifier = Modifier.weight(1f))
            // valueLabel is text the caller has already formatted. The row never derives it from
            // value, so the two can disagree if the caller does not update both.
            Text(valueLabel, style = MaterialTheme.typography.labelLarge, color = HfColors.mint)
        }
        // The value is clamped only for drawing. For example, 1.4 with range 0f..1f is drawn at
        // 1.0, while the caller's state keeps 1.4 until the slider reports a change.
        HfSlider(
            value = value.coerceIn(valueRange.start, valueRange.endInclusive),
            onValueChange = onValueChange,
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Плотный ползунок: название и значение ([value] — уже подписанное) в одной строке с ползунком.
 * Текущее положение — [sliderValue] или [currentValue]; шагов — [steps] или [stepMinor].
 */
@Composable
fun SettingsDenseSliderRow(
    label: String,
    value: String,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    modifier: Modifier = Modifier,
    sliderValue: Float = range.start,
    currentValue: Float = sliderValue,
    onSliderChange: ((Float) -> Unit)? = null,
    onValueChange: ((Float) -> Unit)? = null,
    stepMinor: Int = 0,
    steps: Int = stepMinor,
    onValueChangeFinished: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    // sliderValue defaults to range.start and currentValue defaults to sliderValue, so either name
    // can set the position and currentValue wins when both are passed. steps falls back to
    // stepMinor in the same way.
    Row(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The label, slider and value share the row in 0.38 / 0.5 / 0.12 weights. A long label is
        // cut to one line with an ellipsis.
        Text(label, style = MaterialTheme.typography.bodySmall, color = HfColors.text, modifier = Modifier.weight(0.38f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // onSliderChange is preferred over onValueChange. When both are null, drag events are
        // dropped and the position still comes only from currentValue, clamped into range.
        HfSlider(
            value = currentValue.coerceIn(range.start, range.endInclusive),
            onValueChange = { v -> (onSliderChange ?: onValueChange)?.invoke(v) },
            enabled = enabled,
            valueRange = range,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            modifier = Modifier.weight(0.5f),
        )
        // value is pre-formatted text and is limited to one line in the narrow 0.12 slot.
        Text(value, style = MaterialTheme.typography.labelMedium, color = HfColors.mint, modifier = Modifier.weight(0.12f), maxLines = 1)
    }
}

/** Тонкая линия между группами строк настроек. */
@Composable
fun SettingsGroupDivider(modifier: Modifier = Modifier) {
    // This draws a 1 dp line in the border colour across the full width, with 4 dp of space above
    // and below.
    androidx.compose.foundation.layout.Box(
        modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(hfBorder()),
    )
}

/** Строка-действие: название слева, стрелка справа, вся строка нажимается. */
@Composable
fun SettingsActionRow(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, hint: String? = null, enabled: Boolean = true) {
    // The enabled flag controls both the hand cursor and the click. The hint is drawn under the
    // title as in the other rows.
    Row(
        modifier.fillMaxWidth().hfHandCursor(enabled).clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowText(title, hint, Modifier.weight(1f))
        // The trailing icon has no content description and is decorative only.
        Icon(HfIcons.openInNew, null, tint = hfMuted(), modifier = Modifier.size(16.dp))
    }
}

/** Заголовок раскрывающейся группы: название и стрелка, повёрнутая по [expanded]. */
@Composable
fun SettingsExpandableHeader(title: String, expanded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The arrow animates between 0° and 180° as expanded changes. This header has no enabled flag,
    // so it is always clickable.
    val angle by animateFloatAsState(if (expanded) 180f else 0f, label = "settingsExpand")
    Row(
        modifier.fillMaxWidth().hfHandCursor().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.bodyMedium, color = HfColors.text, modifier = Modifier.weight(1f))
        Icon(HfIcons.expandMore, null, tint = hfMuted(), modifier = Modifier.size(20.dp).rotate(angle))
    }
}

/** Заголовок страницы настроек. */
@Composable
fun SettingsPageHeader(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    // Forwards directly to HfPageHeader and adds nothing of its own.
    HfPageHeader(title = title, subtitle = subtitle, modifier = modifier)
}

/**
 * Путь к папке: название, текущее значение (или [defaultHint], когда оно пустое), кнопка выбора
 * папки системным диалогом ([onPickDialog]) и кнопка выбора через окно выбора файлов ([onPickText]).
 */
@Composable
fun SettingsPathRow(
    title: String,
    value: String,
    defaultHint: String,
    onPickText: () -> Unit,
    onPickDialog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank value shows defaultHint in the hint slot. For example, "" is displayed as
        // defaultHint, but the value passed in is not changed.
        SettingsRowText(title, value.ifBlank { defaultHint }, Modifier.weight(1f))
        // The folder button calls onPickDialog and the open-in-new button calls onPickText. Both
        // buttons use title as their label.
        IconGhostButton(icon = HfIcons.folderOpen, label = title, onClick = onPickDialog)
        IconGhostButton(icon = HfIcons.openInNew, label = title, onClick = onPickText)
    }
}

/** Подзаголовок группы внутри раздела настроек. */
@Composable
fun SettingsSubheader(text: String, modifier: Modifier = Modifier) {
    // Adds 6 dp of space above the eyebrow text and 2 dp below it.
    HfEyebrow(text, modifier.padding(top = 6.dp, bottom = 2.dp))
}

/** Выбор пресета запуска: по чипу на пресет, выбранный подсвечен. */
@Composable
fun SettingsPresetChips(
    selected: dev.dorravo.launcher.system.LaunchPreset,
    onSelect: (dev.dorravo.launcher.system.LaunchPreset) -> Unit,
    modifier: Modifier = Modifier,
    presets: List<dev.dorravo.launcher.system.LaunchPreset> = dev.dorravo.launcher.system.LaunchPreset.entries,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // By default there is one chip for each LaunchPreset entry, in declaration order. The
        // label is the enum name lowercased with its first letter capitalised, so a constant named
        // ABC_DEF would read "Abc_def".
        for (preset in presets) {
            HfFilterChip(
                label = preset.name.lowercase().replaceFirstChar { it.uppercase() },
                selected = preset == selected,
                onClick = { onSelect(preset) },
            )
        }
    }
}
