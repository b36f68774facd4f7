package dev.dorravo.launcher.launch

import kotlinx.serialization.Serializable

/** NORMAL — память и флаги JVM подбираются пресетом, ADVANCED — заданы пользователем. */
@Serializable
enum class LaunchMode { NORMAL, ADVANCED }

/** Что делает окно лаунчера при запуске игры. */
@Serializable
enum class LauncherWindowBehavior { KEEP_OPEN, CLOSE_ON_LAUNCH, CLOSE_ON_EXIT }
