package dev.dorravo.launcher.config

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.launch.LaunchSettings
import kotlinx.serialization.Serializable

/** Глобальный конфиг лаунчера (config.json), читается и пишется [LauncherConfigStore]. */
@Serializable
data class LauncherConfig(
    val websiteUrl: String = "https://launcher.horizon.example",
    val java: JavaConfig = JavaConfig(),
    val launch: LaunchSettings = LaunchSettings(),
    val ui: UiConfig = UiConfig(),
    val storage: StorageConfig = StorageConfig(),
    val download: DownloadConfig = DownloadConfig(),
    val gameServer: GameServerConfig = GameServerConfig(),
    val lastInstanceId: String? = null,
    val onboardingComplete: Boolean = false,
    /** Сохранённый вход в аккаунт. */
    val account: LauncherAccount? = null,
) {
    /** Число параллельных загрузок: заданное пользователем или по числу ядер. */
    fun effectiveParallelism(): Int =
        download.parallelism.takeIf { it > 0 }
            ?: (Runtime.getRuntime().availableProcessors() * 2).coerceIn(4, 16)
}
