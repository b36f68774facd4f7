/*
 * Tracks whether a frameless window is in its normal or maximized state and resizes it by setting
 * its bounds to the work area of the monitor under a given point, rather than through the frame's
 * native maximized state. A drag runs as beginDrag, then dragMove on each mouse move, then
 * endDrag. beginDrag returns an anchor, which is the offset from the cursor to the window's
 * top-left corner, and dragMove may return a new one that the caller must pass on. The singleton's
 * fields hold the shared state: savedNormalBounds is the size to restore to, and preSnapBounds is
 * the size the window had before a snap preview. Changes are reported through onMaximizedChanged.
 */
package dev.dorravo.launcher.window

import dev.dorravo.launcher.config.UiConfig
import java.awt.Frame
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import javax.swing.Timer
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Управление фреймлесс-окном: обычное / развёрнутое (на всю рабочую область).
 * Поддерживаем сворачивание, разворот через кнопку и перетаскивание к верхнему краю.
 */
object WindowAnimations {
    /**
     * Title-bar height before scaling; titleBarHeightPx converts it to pixels, and restoring code
     * uses it to place the cursor inside the title bar.
     */
    private const val TITLE_BAR_DP = 52f

    /** Высота зоны у верхнего края рабочей области, в которой перетаскивание разворачивает окно. */
    private const val SNAP_TOP_THRESHOLD_PX = 16

    /** Интервал кадра анимации. */
    private const val FRAME_INTERVAL_MS = 16

    /**
     * Bounds to go back to when leaving the maximized state; when null, callers fall back to the
     * current bounds or to a default 980x660 rectangle under the cursor.
     */
    private var savedNormalBounds: Rectangle? = null
    /**
     * This object's own flag, not read from Frame.extendedState; applyMaximizeInstant resets the
     * native state to NORMAL.
     */
    private var maximized: Boolean = false
    private var animating: Boolean = false
    /**
     * Set on the first drag move into the top zone; cleared when the cursor leaves the zone and by
     * beginDrag and endDrag.
     */
    private var snapPreviewActive: Boolean = false

    /**
     * Положение окна до того, как его развернули через перетаскивание наверх.
     * Если пользователь отвёл курсор от верхнего края — размер берём отсюда.
     */
    private var preSnapBounds: Rectangle? = null

    /**
     * May fire more than once for one action: toggleMaximize fires it inside applyMaximizeInstant
     * and again itself, and dragMove fires it on every move inside the snap zone.
     */
    var onMaximizedChanged: ((Boolean) -> Unit)? = null

    fun minimize(window: Window) {
        // Only a Frame can be iconified, so other windows are ignored.
        if (window !is Frame) return
        window.extendedState = Frame.ICONIFIED
    }

    fun toggleMaximize(window: Window): Boolean {
        // The direction comes from the tracked flag, so a call to syncFromWindow beforehand keeps
        // it in step with a native maximize.
        val goingMax = !maximized
        applyMaximizeInstant(window, goingMax)
        onMaximizedChanged?.invoke(maximized)
        return maximized
    }

    fun isMaximized(): Boolean = maximized

    fun isAnimating(): Boolean = animating

    /** Идёт ли предпросмотр разворота во время перетаскивания к верхнему краю. */
    fun isSnapPreviewActive(): Boolean = snapPreviewActive

    /** Запоминает текущие границы окна как обычные. */
    fun updateNormalBounds(window: Window) {
        savedNormalBounds = Rectangle(window.bounds)
    }

    fun syncFromWindow(window: Window) {
        if (window !is Frame) return
        // Counts as maximized only when both bits are set; MAXIMIZED_HORIZ alone gives false.
        val isMax = (window.extendedState and (Frame.MAXIMIZED_HORIZ or Frame.MAXIMIZED_VERT)) ==
            (Frame.MAXIMIZED_HORIZ or Frame.MAXIMIZED_VERT)
        maximized = isMax
        if (isMax) {
            // After a native maximize the old normal bounds are dropped, so a later drag-restore
            // uses defaultWindowBounds.
            savedNormalBounds = null
        }
    }

    /** Компенсация смещения курсора при нажатии мыши. */
    fun beginDrag(window: Window, mouseX: Int, mouseY: Int): Pair<Int, Int> {
        snapPreviewActive = false
        preSnapBounds = null
        // A maximized window first shrinks under the cursor, and the anchor comes from that new
        // position.
        if (maximized) {
            return restoreForDrag(window, mouseX, mouseY)
        }
        val loc = window.location
        return (loc.x - mouseX) to (loc.y - mouseY)
    }

    /**
     * Пока курсор у верхнего края — предпросмотр разворота.
     * Если курсор ушёл из зоны снэпа — окно возвращается к прежнему размеру под курсором.
     */
    fun dragMove(window: Window, mouseX: Int, mouseY: Int, anchor: Pair<Int, Int>): Pair<Int, Int> {
        // Moves made during an animation leave the window and the anchor as they are.
        if (animating) return anchor

        if (isTopSnapZone(mouseX, mouseY)) {
            val target = maxBoundsAt(mouseX, mouseY)
            // Only the first move into the zone records the size to return to, so later moves in
            // the zone do not overwrite it with maximized bounds.
            if (!snapPreviewActive) {
                preSnapBounds = Rectangle(window.bounds)
                snapPreviewActive = true
            }
            // The target is taken from the monitor under the cursor each time, so the preview
            // follows the cursor across screens.
            window.bounds = target
            maximized = true
            onMaximizedChanged?.invoke(true)
            return anchor
        }

        // When the cursor leaves the zone, the old size is centered on the cursor with the title
        // bar under it. Example: width 980, cursor (1200,40), titleH 52 give left 710, top -12 and
        // the new anchor (-490,-52).
        if (snapPreviewActive) {
            snapPreviewActive = false
            val restored = preSnapBounds
                ?: savedNormalBounds
                ?: defaultWindowBounds(window, mouseX, mouseY)
            val titleH = titleBarHeightPx(window)
            val left = mouseX - restored.width / 2
            val top = mouseY - titleH
            val bounds = Rectangle(left, top, restored.width, restored.height)
            window.bounds = bounds
            savedNormalBounds = bounds
            onMaximizedChanged?.invoke(false)
            return (left - mouseX) to (top - mouseY)
        }

        val x = anchor.first + mouseX
        val y = anchor.second + mouseY
        window.setLocation(x, y)
        // Normal bounds follow the window only while it is not maximized.
        if (!maximized) {
            savedNormalBounds = Rectangle(x, y, window.width, window.height)
        }
        return anchor
    }

    /**
     * @return `true`, если отпускание оставило окно развёрнутым (пользователь «донёс до потолка»).
     *         `false` — маленьким, и тогда сохранённые размеры обновлены под новое положение.
     */
    fun endDrag(window: Window, mouseX: Int, mouseY: Int): Boolean {
        val snap = isTopSnapZone(mouseX, mouseY)
        snapPreviewActive = false
        preSnapBounds = null

        if (snap) {
            val target = maxBoundsAt(mouseX, mouseY)
            // Keeps normal bounds that are already stored and only takes the current bounds when
            // none are known.
            if (!maximized && savedNormalBounds == null) {
                savedNormalBounds = window.bounds
            }
            window.bounds = target
            maximized = true
            onMaximizedChanged?.invoke(true)
            return true
        }

        if (maximized) {
            maximized = false
        }
        // A release outside the zone makes the current bounds the normal ones; the listener is
        // notified even if the state did not change.
        savedNormalBounds = Rectangle(window.bounds)
        onMaximizedChanged?.invoke(maximized)
        return false
    }

    suspend fun runMinimize(window: Window, ui: UiConfig) {
        minimize(window)
    }

    suspend fun runMaximizeToggle(window: Window, ui: UiConfig) {
        toggleMaximize(window)
    }

    /**
     * Going to maximized saves the current bounds, then fills the work area of the monitor under
     * the window's center. Restoring uses the saved bounds, or keeps the current ones when nothing
     * was saved.
     */
    private fun applyMaximizeInstant(window: Window, goingMax: Boolean) {
        if (window !is Frame) return
        if (goingMax) {
            savedNormalBounds = Rectangle(window.bounds)
            val target = maxBoundsFor(window)
            window.bounds = target
            maximized = true
        } else {
            val restore = savedNormalBounds ?: window.bounds
            window.bounds = restore
            maximized = false
        }
        // Clears any native iconified or maximized flag, so the frame's size comes only from the
        // bounds set here.
        window.extendedState = Frame.NORMAL
        onMaximizedChanged?.invoke(maximized)
    }

    private fun restoreForDrag(window: Window, mouseX: Int, mouseY: Int): Pair<Int, Int> {
        val restored = savedNormalBounds ?: defaultWindowBounds(window, mouseX, mouseY)
        // Keeps the cursor at the same relative spot across the width, clamped to between 8% and
        // 92%. Example: maximized width 1920 at x 0 and cursor 1440 give 0.75, and a width of 980
        // gives left 1440-735=705.
        val leftRatio = ((mouseX - window.x).toFloat() / window.width.coerceAtLeast(1)).coerceIn(0.08f, 0.92f)
        val titleH = titleBarHeightPx(window)
        val left = mouseX - (restored.width * leftRatio).roundToInt()
        val top = mouseY - titleH
        val bounds = Rectangle(left, top, restored.width, restored.height)
        window.bounds = bounds
        maximized = false
        savedNormalBounds = bounds
        onMaximizedChanged?.invoke(false)
        return (left - mouseX) to (top - mouseY)
    }

    /**
     * Fallback size when no normal bounds are known, centered horizontally on the cursor with the
     * title bar under it.
     */
    private fun defaultWindowBounds(window: Window, mouseX: Int, mouseY: Int): Rectangle {
        val titleH = titleBarHeightPx(window)
        val w = 980
        val h = 660
        val left = mouseX - w / 2
        val top = mouseY - titleH
        return Rectangle(left, top, w, h)
    }

    private fun titleBarHeightPx(window: Window): Int {
        // The horizontal scale of the monitor's default transform, or 1.0 without a configuration;
        // a scale of 1.5 gives 78 px, and the result is never below 32.
        val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
        return (TITLE_BAR_DP * scale).roundToInt().coerceAtLeast(32)
    }

    /** Рабочая область (с учётом таскбара) в точке экрана — на мультимониторе корректно. */
    private fun maxBoundsAt(screenX: Int, screenY: Int): Rectangle {
        val gc = graphicsConfigAt(screenX, screenY)
        val b = gc.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        return Rectangle(
            b.x + insets.left,
            b.y + insets.top,
            b.width - insets.left - insets.right,
            b.height - insets.top - insets.bottom,
        )
    }

    /** Курсор у самого верхнего края рабочей области текущего монитора. */
    private fun isTopSnapZone(mouseX: Int, mouseY: Int): Boolean {
        // Both edges are inclusive, so the zone covers rows work.y through work.y+16 across the
        // whole work-area width.
        val work = maxBoundsAt(mouseX, mouseY)
        return mouseY <= work.y + SNAP_TOP_THRESHOLD_PX &&
            mouseY >= work.y &&
            mouseX <= work.x + work.width &&
            mouseX >= work.x
    }

    private fun taskbarTarget(window: Window): Rectangle {
        val cx = window.x + window.width / 2
        val graphicsConfig = graphicsConfigAt(cx, window.y + window.height / 2)
        val screen = graphicsConfig.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfig)
        val cy = when {
            insets.bottom >= insets.top && insets.bottom >= insets.left ->
                screen.y + screen.height - insets.bottom / 2
            insets.top > insets.bottom -> screen.y + insets.top / 2
            insets.left > insets.right -> screen.x + insets.left / 2
            else -> screen.x + screen.width - insets.right / 2
        }
        return Rectangle(cx, cy, 1, 1)
    }

    /** Рабочая область монитора, на котором находится центр окна. */
    fun maxBoundsFor(window: Window): Rectangle =
        maxBoundsAt(window.x + window.width / 2, window.y + window.height / 2)

    /**
     * Uses the first device whose bounds contain the point; a point off every screen maps to the
     * default device.
     */
    private fun graphicsConfigAt(x: Int, y: Int): GraphicsConfiguration {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        return env.screenDevices
            .map { it.defaultConfiguration }
            .firstOrNull { it.bounds.contains(x, y) }
            ?: env.defaultScreenDevice.defaultConfiguration
    }

    /**
     * 1-(1-t)^2, which starts fast and ends slow; t=0.5 gives 0.75, and 0 and 1 map to themselves.
     */
    private fun easeOutQuad(t: Float): Float {
        val u = 1f - t
        return 1f - u * u
    }

    /**
     * Rounds to the nearest whole pixel.
     */
    private fun lerp(a: Int, b: Int, t: Float): Int =
        (a + (b - a) * t).roundToInt()

    @Suppress("UNUSED_PARAMETER")
    private fun emitVisual(paddingDp: Float, cornerDp: Float, max: Boolean) {}

    private suspend fun animateTransition(
        window: Window,
        fromBounds: Rectangle,
        toBounds: Rectangle,
        fromPadding: Float,
        toPadding: Float,
        fromCorner: Float,
        toCorner: Float,
        durationMs: Int,
        maxState: Boolean,
        ui: UiConfig,
    ) {
        if (ui.reduceMotion || durationMs <= 0) {
            window.bounds = toBounds
            emitVisual(toPadding, toCorner, maxState)
            return
        }
        suspendCancellableCoroutine { co ->
            val started = System.nanoTime()
            val durationNanos = durationMs.coerceAtLeast(1) * 1_000_000L
            val timer = Timer(FRAME_INTERVAL_MS) {
                val elapsed = (System.nanoTime() - started).toDouble() / durationNanos
                val progress = elapsed.coerceIn(0.0, 1.0)
                val t = easeOutQuad(progress.toFloat())
                val bounds = lerpRect(fromBounds, toBounds, t)
                window.bounds = bounds
                emitVisual(
                    lerp(fromPadding, toPadding, t),
                    lerp(fromCorner, toCorner, t),
                    if (progress >= 1.0) maxState else maximized,
                )
                if (progress >= 1.0) {
                    (it.source as Timer).stop()
                    window.bounds = toBounds
                    co.resume(Unit)
                }
            }
            timer.isCoalesce = false
            timer.start()
            co.invokeOnCancellation { timer.stop() }
        }
    }

    /**
     * Float version without rounding, for padding and corner values.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Width and height stay at least 1 px so no step of the interpolation produces an empty
     * rectangle.
     */
    private fun lerpRect(from: Rectangle, to: Rectangle, t: Float): Rectangle =
        Rectangle(
            lerp(from.x, to.x, t),
            lerp(from.y, to.y, t),
            lerp(from.width, to.width, t).coerceAtLeast(1),
            lerp(from.height, to.height, t).coerceAtLeast(1),
        )

    const val SHADOW_MARGIN_DP = 28f
    const val WINDOW_CORNER_DP = 20f
}
