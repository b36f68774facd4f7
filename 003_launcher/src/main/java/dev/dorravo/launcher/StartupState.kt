/*
 * Immutable snapshot of splash progress; isReady and isDone both just mirror complete.
 */
package dev.dorravo.launcher

data class StartupState(
    val complete: Boolean = false,
    val progress: Float = 0f,
    val message: String = ""
) {
    /** Сплэш завершён, лаунчер готов. */
    val isReady: Boolean get() = complete
    val isDone: Boolean get() = complete
}
