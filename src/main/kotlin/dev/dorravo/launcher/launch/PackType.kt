package dev.dorravo.launcher.launch

/**
 * Звуковые паки сервера, которые лаунчер подтягивает перед запуском:
 * озвучка (короткие звуки) и музыка (длинные треки, проигрываются потоком).
 */
enum class PackType {
    VOICES,
    MUSIC;

    /** Префикс звуковых событий и папка звуков внутри пака. */
    fun eventPrefix(): String = when (this) {
        VOICES -> "voice"
        MUSIC -> "music"
    }

    /** Путь манифеста на сайте (рядом с /dorravo-resourcepack.json). */
    fun manifestPath(): String = when (this) {
        VOICES -> "/dorravo-voices.json"
        MUSIC -> "/dorravo-music.json"
    }

    /** Папка ресурс-пака в resourcepacks/. */
    fun resourcePackName(): String = when (this) {
        VOICES -> "DorraVoVoices"
        MUSIC -> "DorraVoMusic"
    }

    fun maxFileSize(): Long = when (this) {
        VOICES -> 20L * 1024 * 1024
        MUSIC -> 100L * 1024 * 1024
    }

    /** Музыка проигрывается потоком, озвучка загружается целиком. */
    fun streamEvents(): Boolean = this == MUSIC

    fun description(): String = when (this) {
        VOICES -> "Horizon Frontier voices"
        MUSIC -> "Horizon Frontier music"
    }
}
