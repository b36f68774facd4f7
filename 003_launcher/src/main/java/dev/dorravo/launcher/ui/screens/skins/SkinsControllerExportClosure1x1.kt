package dev.dorravo.launcher.ui.screens.skins

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

/** Сохранить байты скина на диск. */
internal class SkinsControllerExportClosure1x1(
    private val dest: String,
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Path {
    override suspend fun invoke(scope: CoroutineScope): Path = Files.write(Path.of(dest), bytes)
}
