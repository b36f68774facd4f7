package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkinStore
import dev.dorravo.launcher.ui.state.PlayerSkinState
import dev.dorravo.launcher.ui.state.SkinOrigin
import kotlinx.coroutines.CoroutineScope

// ── Сохранить текущий скин в локальное хранилище, если его там ещё нет ────────
//
// Если SHA-256 уже есть в сторе — ничего не делаем.
// Если нет — тихо добавляем; ошибки добавления игнорируются.
internal class CabinetSkinsTabCabinetSkinsTabClosure2x1x1(
    private val controller: SkinsController,
    private val bytes: ByteArray,
    private val current: PlayerSkinState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val hash = LocalSkinStore.hashOf(bytes)
        val exists = controller.store.skins.any { it.sha256 == hash }
        if (!exists) {
            runCatching {
                val name = when (current.origin) {
                    SkinOrigin.Mojang -> "Скин лицензии"
                    else              -> "Текущий скин"
                }
                val variant = if (current.slim) "slim" else "classic"
                LocalSkinStore.add(
                    store = controller.store,
                    bytes = bytes,
                    displayName = name,
                    variant = variant,
                    source = "account",
                )
            }
        }
    }
}
