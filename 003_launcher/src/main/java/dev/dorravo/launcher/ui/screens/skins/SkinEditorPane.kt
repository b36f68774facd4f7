/*
 * Builds the skin editor screen as a focusable column that handles hotkeys and holds a toolbar
 * row, a row with the canvas and a settings sidebar, and a status line. Every control reads and
 * writes the shared SkinEditorState. The viewport and the hovered-texel holder are created here
 * and passed to SkinEditorCanvas, which fills the holder that the status line reads. Focus is
 * requested on first composition and again on each canvas interaction, so key events keep reaching
 * the column's handler. While the pane is shown, a coroutine keyed to the state object calls
 * refresh3d on a fixed interval.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.theme.HfColors

import kotlinx.coroutines.delay

/**
 * Редактор скина: панель инструментов, холст с боковой панелью настроек
 * и строка-подсказка под ними. Масштаб и сдвиг холста хранит [EditorViewport].
 */
@Composable
fun SkinEditorPane(
    state: SkinEditorState,
    modifier: Modifier = Modifier
) {
    // It is remembered without keys, so passing a different state object keeps the current zoom
    // and pan.
    val viewport = remember { EditorViewport() }

    // Тексель под курсором: его заполняет холст, а показывает строка-подсказка.
    val hoverTexel = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Периодически обновляем 3D-модель.
    LaunchedEffect(state) {
        // The loop ends only when the effect is cancelled. That happens when the pane leaves
        // composition or a different state instance arrives, and the suspended delay is where the
        // cancellation is picked up.
        while (true) {
            // A 110 ms pause gives about 1000 / 110 ≈ 9 refresh calls per second, whether or not
            // anything changed.
            delay(110)
            state.refresh3d()
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Забираем фокус при появлении, чтобы хоткеи работали сразу;
    // requestFocus() может бросить исключение, поэтому runCatching.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition. Later focus recovery goes
        // through the canvas's onInteract.
        runCatching { focusRequester.requestFocus() }
    }

    Column(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Branch order matters. Ctrl+Shift+Z must be tested before plain Ctrl+Z, or it
                // would undo instead of redo.
                when {
                    event.isCtrlPressed && event.key == Key.Z && event.isShiftPressed -> state.redo()
                    event.isCtrlPressed && event.key == Key.Z -> state.undo()
                    event.isCtrlPressed && event.key == Key.Y -> state.redo()
                    // Прочие сочетания с Ctrl не обрабатываем.
                    event.isCtrlPressed -> return@onKeyEvent false
                    // The letter keys do not check Shift or Alt, so Shift+B also selects the
                    // pencil.
                    event.key == Key.B -> state.tool = EditorTool.Pencil
                    event.key == Key.E -> state.tool = EditorTool.Eraser
                    event.key == Key.G -> state.tool = EditorTool.Fill
                    event.key == Key.I -> state.tool = EditorTool.Picker
                    event.key == Key.M -> state.mirror = !state.mirror
                    else -> return@onKeyEvent false
                }
                // Reached only from a matched branch. Returning true consumes the key so it does
                // not propagate further.
                true
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Инструменты с подписанными хоткеями.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each enum entry gets one button, and the button matching the current tool is shown
            // as active.
            for (tool in EditorTool.entries) {
                GhostButton(
                    label = "${tool.label} (${tool.hotkey})",
                    onClick = { state.tool = tool },
                    active = state.tool == tool
                )
            }
            GhostButton(
                label = "Зеркально (M)",
                onClick = { state.mirror = !state.mirror },
                active = state.mirror
            )
            // The enabled flags come from the state, so the buttons grey out when the history has
            // nothing to undo or redo.
            GhostButton(label = "Отменить", onClick = { state.undo() }, enabled = state.canUndo)
            GhostButton(label = "Вернуть", onClick = { state.redo() }, enabled = state.canRedo)
        }

        // weight(1f) inside the outer Column gives this row all the height left after the toolbar
        // and status line.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Холст растягивается и забирает всё доступное место.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.32f))
                    .border(1.dp, HfColors.hairline, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The canvas receives the hover holder itself rather than its value, so the status
                // line recomposes whenever the canvas writes a new texel or null.
                SkinEditorCanvas(
                    state = state,
                    viewport = viewport,
                    hover = hoverTexel,
                    // Возвращаем фокус редактору, чтобы работали хоткеи.
                    onInteract = {
                        runCatching { focusRequester.requestFocus() }
                    }
                )
            }

            // Боковая панель настроек с вертикальной прокруткой.
            Column(
                modifier = Modifier
                    .width(236.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Picking a colour while the Eraser or Picker is active switches to the Pencil, so
                // the next stroke paints with that colour. The Fill and Pencil tools are left
                // unchanged.
                SkinColorPicker(
                    color = state.color,
                    list = state.recentColors,
                    onColor = { argb ->
                        state.color = argb
                        if (state.tool == EditorTool.Eraser || state.tool == EditorTool.Picker) {
                            state.tool = EditorTool.Pencil
                        }
                    }
                )

                SectionLabel("Модель")
                // Tab index 1 maps to slim = true. Any other index, including 0, sets Classic.
                HfTabs(
                    items = listOf(HfTabItem("Classic"), HfTabItem("Slim")),
                    selectedIndex = if (state.slim) 1 else 0,
                    onSelect = { state.slim = it == 1 }
                )

                SectionLabel("Рисовать на")
                // A null editLayer means both layers. Primary shows tab 1, and any other layer
                // shows tab 2.
                HfTabs(
                    items = listOf(
                        HfTabItem("Оба слоя"),
                        HfTabItem("Основной"),
                        HfTabItem("Второй")
                    ),
                    selectedIndex = when (state.editLayer) {
                        null -> 0
                        SkinLayer.Primary -> 1
                        else -> 2
                    },
                    onSelect = {
                        state.editLayer = when (it) {
                            // Index 0 or any unexpected index falls through to null, which means
                            // painting on both layers.
                            1 -> SkinLayer.Primary
                            2 -> SkinLayer.Secondary
                            else -> null
                        }
                    }
                )

                GhostButton(
                    label = if (state.grid) "Сетка: вкл." else "Сетка: выкл.",
                    onClick = { state.grid = !state.grid },
                    active = state.grid
                )
                // Only the viewport changes here. The skin data and the undo history are
                // untouched.
                GhostButton(
                    label = "Вписать в окно",
                    onClick = { viewport.fit() }
                )

                SectionLabel("Действия")
                GhostButton(
                    label = "Правую сторону → на левую",
                    onClick = { state.mirrorRightToLeft() }
                )
                GhostButton(
                    label = "Левую сторону → на правую",
                    onClick = { state.mirrorLeftToRight() }
                )
                // Only the secondary layer is cleared. The primary layer is kept.
                GhostButton(
                    label = "Очистить второй слой",
                    onClick = { state.clearLayer(SkinLayer.Secondary) }
                )
            }
        }

        // Описание текселя под курсором или подсказка по управлению.
        val hover = hoverTexel.value
        // When no texel is hovered (null), the control hints are shown instead. describeTexel also
        // receives the slim flag, so the same coordinates can be described differently for Classic
        // and Slim.
        Text(
            text = hover?.let { describeTexel(it.first, it.second, state.slim) }
                ?: "Колесо — масштаб, правая кнопка — перемещение, Alt+клик — пипетка, Ctrl+Z / Ctrl+Y — отмена и повтор.",
            color = HfColors.muted,
            fontSize = 12.sp
        )
    }
}

/**
 * A shared heading style for the sidebar sections, used for "Модель", "Рисовать на" and
 * "Действия".
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = HfColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
