package dev.dorravo.launcher

import dev.dorravo.launcher.download.DownloadEngine

internal class EngineReference(private val service: LauncherService) : () -> DownloadEngine? {
    override fun invoke(): DownloadEngine? = service.engine()
}
