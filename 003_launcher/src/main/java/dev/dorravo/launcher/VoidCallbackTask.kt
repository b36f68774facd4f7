/*
 * Holds a no-argument callback and runs it from a suspend method.
 */
package dev.dorravo.launcher

internal class VoidCallbackTask(
    private val callback: () -> Unit,
) {
    suspend fun run() {
        callback()
    }
}
