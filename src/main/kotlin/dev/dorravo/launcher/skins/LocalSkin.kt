package dev.dorravo.launcher.skins

import kotlinx.serialization.Serializable

/** Скин локальной библиотеки: PNG лежит в `<skinsDir>/<id>.png`, запись — в index.json. */
@Serializable
data class LocalSkin(
    val id: String,
    val name: String,
    val model: String = "classic",
    val source: String = "import",
    val sha256: String,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

/** Содержимое index.json библиотеки скинов. */
@Serializable
data class LocalSkinIndex(
    val skins: List<LocalSkin> = emptyList(),
)

/** Отказ операции с библиотекой скинов; текст показывается игроку. */
class SkinException(message: String) : Exception(message)
