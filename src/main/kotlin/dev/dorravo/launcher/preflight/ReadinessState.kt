package dev.dorravo.launcher.preflight

/**
 * Готовность к запуску: Java, Minecraft, Fabric и сборка по умолчанию ([Preflight.evaluate]),
 * плюс флаг фонового прогрева.
 */
data class ReadinessState(
    val javaReady: Boolean = false,
    val mcReady: Boolean = false,
    val fabricReady: Boolean = false,
    val launcherReady: Boolean = false,
    val prewarmActive: Boolean = false,
) {
    /** Всё установлено — можно запускать без подготовки. */
    val isReady: Boolean get() = javaReady && mcReady && fabricReady && launcherReady

    val isNotReady: Boolean get() = !isReady

    /** Идёт фоновый прогрев: запуск подождёт его. */
    val isBlocked: Boolean get() = prewarmActive

    fun isActive(): Boolean = prewarmActive

    companion object {
        fun withPrewarmActive(state: ReadinessState, prewarmActive: Boolean): ReadinessState =
            state.copy(prewarmActive = prewarmActive)
    }
}
