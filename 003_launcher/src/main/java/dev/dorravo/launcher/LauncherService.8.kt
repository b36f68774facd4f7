/*
 * Keeps the launcher's shared state in one object: a config snapshot and a status text held in
 * state flows, next to the downloader, auth session, state store, content cache, launch
 * preparation and game launch helpers.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.mrpack.ModpackInstaller
import dev.dorravo.launcher.mrpack.MrpackInstaller
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.session.AuthSessionManager
import dev.dorravo.launcher.session.ContentScanCache
import dev.dorravo.launcher.session.GameLauncher
import dev.dorravo.launcher.session.LaunchPreparer
import dev.dorravo.launcher.session.LauncherStateStore
import dev.dorravo.launcher.storage.LauncherPaths
import dev.dorravo.launcher.update.RemoteModpack
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The constructor is private, so only code inside this class or its companion can create
 * instances.
 */
class LauncherService private constructor(context: Context) {
    /**
     * The config is read once at construction, so later changes reach collectors only when this
     * flow's value is replaced.
     */
    private val _config = MutableStateFlow(ConfigManager(context).currentConfig)

    private val _statusMessage = MutableStateFlow("Готов")

    /**
     * Reading any of these lateinit helpers before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var engine: FileDownloader
    private lateinit var auth: AuthSessionManager
    val instanceManager = InstanceRegistry(this)
    private lateinit var catalog: LauncherStateStore
    private lateinit var content: ContentScanCache
    private lateinit var install: LaunchPreparer
    private lateinit var launch: GameLauncher

    companion object

}
