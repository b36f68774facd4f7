/*
 * Supplies the download engine by asking the service on each invoke.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.download.FileDownloader

internal class EngineReference(private val service: LauncherService) : () -> FileDownloader {
    override fun invoke(): FileDownloader = service.engine()
}
