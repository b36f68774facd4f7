package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CabinetException
import kotlinx.coroutines.CoroutineScope

/** Выполняет действие: показывает его сообщение или ошибку, затем снимает флаг занятости. */
internal class SkinsControllerActClosure(
    private val action: suspend () -> String?,
    private val controller: SkinsController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            action()?.let(controller::showInfo)
        } catch (e: CabinetException) {
            controller.onUnauthorized()
            controller.showError(e.message.orEmpty())
        } catch (e: Exception) {
            controller.showError(e.message?.takeIf(String::isNotBlank) ?: "Что-то пошло не так.")
        } finally {
            controller.setBusy(false)
        }
    }
}
