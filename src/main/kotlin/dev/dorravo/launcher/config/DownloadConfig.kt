package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

/** Загрузки: 0 — параллельность по умолчанию, 0 Мбит/с — без ограничения. */
@Serializable
data class DownloadConfig(
    val parallelism: Int = 0,
    val bandwidthLimitMbps: Int = 0,
)
