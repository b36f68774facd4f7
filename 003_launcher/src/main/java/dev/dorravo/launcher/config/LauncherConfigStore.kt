/*
 * Persists the launcher's global config and per-instance launch settings as pretty-printed JSON,
 * reading through SafeFileStore so that a damaged file leads to a backup copy, built-in defaults
 * or first-run defaults sized to the machine's RAM. Both loadConfig and saveConfig hand the
 * storage section to LauncherPaths, so the paths it serves follow the config just loaded or saved.
 * Recovery events are recorded in a shared message that callers can read and then clear.
 * Per-instance settings fall back to the global launch settings whenever an instance file is
 * absent or cannot be decoded.
 */
package dev.dorravo.launcher.config

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.storage.SafeFileStore
import dev.dorravo.launcher.system.SystemProfileCache
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.util.EnumSet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Загрузка и сохранение конфигурации лаунчера.
 *
 * Структура:
 * - config.json — глобальный конфиг
 * - instances/{name}/launch.json — персональные настройки запуска
 *
 * Восстановление после порчи — через [SafeFileStore]; повреждённый файл
 * переименовывается, а не перезаписывается.
 */
object LauncherConfigStore {
    private val json = Json { configureJson(this) }

    /**
     * Marked volatile so that a message written during a load on one thread is seen by a reader on
     * another thread.
     */
    @Volatile
    private var recoveryMessage: String? = null

    /** Сообщение о последнем восстановлении конфига (null — всё было штатно). */
    fun getRecoveryMessage(): String? = recoveryMessage

    fun clearRecoveryMessage() {
        recoveryMessage = null
    }

    fun loadConfig(): LauncherConfig {
        LauncherPaths.ensureDirectories()
        val result =
            SafeFileStore.readOrRecover(LauncherPaths.configFile) { bytes ->
                json.decodeFromString(
                    LauncherConfig.serializer(),
                    bytes.decodeToString(),
                )
            }
        val config =
            when (result) {
                SafeFileStore.LoadResult.Missing -> {
                    // Первый запуск: дефолты подбираются под объём памяти машины
                    val totalRamGb = SystemProfileCache.resolveProfile().totalRamGb
                    // For example, 8 GB gives lowRam true, so animations are off and performance
                    // mode is on; 16 GB gives animations on and performance mode off.
                    val lowRam = totalRamGb <= 8
                    LauncherConfig(
                        launch =
                            if (totalRamGb <= 2) {
                                LaunchSettings()
                            } else {
                                LaunchSettings()
                            },
                        ui = UiConfig(animationsEnabled = !lowRam, performanceMode = lowRam),
                    )
                }
                is SafeFileStore.LoadResult.Ok -> {
                    // fromBackup means the main file failed but the backup decoded, so the
                    // backup's value is still used and the user is only warned.
                    if (result.fromBackup) {
                        recoveryMessage =
                            "Настройки лаунчера были повреждены и восстановлены из резервной копии"
                    }
                    result.value
                }
                // Neither the main file nor a backup gave a usable config, so the plain
                // LauncherConfig defaults are used instead of the RAM-based first-run defaults.
                SafeFileStore.LoadResult.Corrupt -> {
                    // .corrupt уже сохранён SafeFileStore; стартуем с дефолтов,
                    // не затирая повреждённый файл поверх
                    recoveryMessage =
                        "Настройки лаунчера повреждены — повреждённый файл сохранён рядом как config.json.corrupt-*"
                    LauncherConfig()
                }
            }
        // Applied on every branch, defaults included, before the config is returned, so
        // LauncherPaths matches the config the caller receives.
        LauncherPaths.setStorageConfig(config.storage)
        return config
    }

    fun saveConfig(config: LauncherConfig) {
        // Applied before ensureDirectories and the write, so LauncherPaths reflects the storage
        // settings being saved before any directory or file work starts.
        LauncherPaths.setStorageConfig(config.storage)
        LauncherPaths.ensureDirectories()
        val data = json.encodeToString(LauncherConfig.serializer(), config)
        SafeFileStore.writeTextWithBackup(LauncherPaths.configFile, data)
        // Закрываем от чтения другими пользователями машины.
        // Права POSIX (POSIX-системы)
        runCatching {
            // Each permission step is wrapped in runCatching, and an unsupported view returns
            // null, so a failure here never fails the save that has already completed.
            Files
                .getFileAttributeView(
                    LauncherPaths.configFile,
                    PosixFileAttributeView::class.java,
                )?.setPermissions(PosixFilePermissions.fromString("rw-------"))
        }
        // Windows ACL — только владелец
        runCatching {
            val path = LauncherPaths.configFile
            val aclView = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            if (aclView != null) {
                val owner = Files.getOwner(path)
                val ace =
                    AclEntry
                        .newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                        .build()
                // This replaces the whole ACL with one entry that grants the owner every
                // permission, so all other entries, including inherited ones, are dropped.
                aclView.acl = listOf(ace)
            }
        }
    }

    /** Путь к персональному файлу запуска для инстанса. */
    fun resolveLaunchFile(name: String): Path {
        val instDir = LauncherPaths.instancesDir.resolve(name)
        // The instance folder is created even when the caller only loads settings;
        // createDirectories does nothing if it already exists.
        Files.createDirectories(instDir)
        return instDir.resolve("launch.json")
    }

    fun loadLaunchSettings(
        name: String,
        config: LauncherConfig,
    ): LaunchSettings {
        val file = resolveLaunchFile(name)
        // readOrRecover is skipped when the file is absent, so no backup is consulted and the
        // global launch settings are returned.
        if (!Files.exists(file)) return config.launch
        val load = SafeFileStore.readOrRecover(file) { json.decodeFromString(LaunchSettings.serializer(), it.decodeToString()) }
        // Both Missing and Corrupt results fall back to the global launch settings, and no
        // recovery message is set for instance files.
        return (load as? SafeFileStore.LoadResult.Ok)?.value ?: config.launch
    }

    fun saveLaunchSettings(
        name: String,
        settings: LaunchSettings,
    ) {
        val file = resolveLaunchFile(name)
        val data = json.encodeToString(LaunchSettings.serializer(), settings)
        SafeFileStore.writeTextWithBackup(file, data)
    }

    private fun configureJson(b: JsonBuilder) {
        // ignoreUnknownKeys lets files with extra fields still load, and encodeDefaults writes
        // every field, including those left at their defaults.
        b.ignoreUnknownKeys = true
        b.encodeDefaults = true
        b.prettyPrint = true
    }
}
