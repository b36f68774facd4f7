package dev.dorravo.launcher.skins

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.profile.SkinValidator
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readBytes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

// Локальная библиотека скинов — свой index + PNG. задача: хранить и искать PNG-скины с валидацией-гейтом.
// данные: индекс LocalSkin (json) + сами PNG по id; дедуп по sha256; модель classic/slim.
// синхронно (synchronized), ошибки SkinException.
class SkinStorage private constructor( // приватный конструктор; инстанс через INSTANCE
    private val directory: Path, // корень библиотеки (из LauncherPaths.skinsDir)
) {
    private val lock = Any() // один замок на все операции — индекс и файлы не конкурируют
    private val json = Json { // json для индекса; используется и в saveIndex, и в decodeIndex
        configureJson(this)
    }

    // все скины по свежести, плюс отсев по физическому наличию PNG (вдруг руками удалили файл)
    fun listSkins(): List<LocalSkin> = synchronized(lock) { loadIndex().filter { skinPath(it.id).isRegularFile() }.sortedWith(UpdatedAtComparator()) }

    // читаем PNG по id; гейт по формату id — не даём вылезти за пределы папки ("..")
    fun readSkinBytes(id: String): ByteArray? = synchronized(lock) { if (id.matches(SKIN_ID_PATTERN)) { val path = skinPath(id); if (path.isRegularFile()) path.readBytes() else null } else null }

    // сохраняем/обновляем скин по sha — дедуп: тот же byte-контент даёт тот же id
    fun saveSkin(
        bytes: ByteArray, // PNG байты
        name: String, // чей там ник/имя
        model: String, // classic/slim
        source: String, // откуда (например import)
        rename: Boolean = false, // если true — обновляем имя у существующего скина с тем же sha
    ): LocalSkin = synchronized(lock) {
        SkinValidator.validate(bytes)?.let { throw SkinException(it) } // гейт валидации
        val sha = bytes.sha256Hex() // хэш байт — наш ключ дедупа
        val now = System.currentTimeMillis()
        // entries whose png is missing are dropped here and are gone from the index after
        // saveIndex below
        val list = loadIndex().filter { skinPath(it.id).isRegularFile() }.toMutableList() // через фильтр подчищаем осиротевшие
        val index = list.indexOfFirst { it.sha256 == sha }
        val skin = if (index >= 0) { // точно такой скин уже есть
            // the match is removed and re-added at the end; source and createdAt stay, the png is
            // not rewritten since the bytes are equal
            val existing = list.removeAt(index)
            // model is always overwritten, name only when rename is true
            existing.copy(name = if (rename) name.normalizeName() else existing.name, model = model.normalizeModel(), updatedAt = now)
        } else {
            val id = UUID.randomUUID().toString().replace("-", "") // id = 32 hex символа
            // the png is written before the index, so a new entry never points to a file that does
            // not exist yet
            SafeFileStore.writeBytes(skinPath(id), bytes, false)
            LocalSkin(id = id, name = name.normalizeName(), model = model.normalizeModel(), source = source, sha256 = sha, createdAt = now, updatedAt = now)
        }
        list.add(skin)
        saveIndex(list)
        skin
    }

    // обновляем скин по id: новый PNG (если пришёл), имя, модель. null = id не найден
    fun updateSkin(id: String, bytes: ByteArray? = null, name: String? = null, model: String? = null): LocalSkin? = synchronized(lock) {
        val list = loadIndex().toMutableList()
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return@synchronized null
        var current = list[index]
        if (bytes != null) { // новый контент — валидируем и пишем поверх того же id
            SkinValidator.validate(bytes)?.let { throw SkinException(it) }
            SafeFileStore.writeBytes(skinPath(id), bytes, false)
            current = current.copy(sha256 = bytes.sha256Hex())
        }
        if (name != null) current = current.copy(name = name.normalizeName())
        if (model != null) current = current.copy(model = model.normalizeModel())
        current = current.copy(updatedAt = System.currentTimeMillis())
        list[index] = current
        // если новый sha совпал с другим скином то выбрасываем тот, второй, чтобы не было дублей после апдейта
        val dedup = list.filterNot { it.id != current.id && it.sha256 == current.sha256 }
        // only the dropped duplicates lose their png; the index is saved after the files are
        // deleted
        list.filter { it !in dedup }.forEach { skinPath(it.id).deleteIfExists() }
        saveIndex(dedup)
        current
    }

    // импорт с диска: читаем — saveSkin сам провалидирует и засохранит
    fun importSkin(path: Path): LocalSkin {
        // reading happens outside the lock; only saveSkin below takes it
        val bytes = try {
            path.readBytes()
        } catch (e: Throwable) {
            throw SkinException("Не удалось прочитать файл.")
        }
        val image = SkinImage.decode(bytes)
        val model = if (image != null && image.isSlim()) "slim" else "classic" // угадывание модели по картинке
        return saveSkin(bytes = bytes, name = path.nameWithoutExtension, model = model, source = "import")
    }

    // удаляем и из индекса, и с диска; не был в либе — тихо вернём false
    fun deleteSkin(id: String): Boolean = synchronized(lock) { val list = loadIndex(); val filtered = list.filter { it.id != id }; if (filtered.size != list.size) { saveIndex(filtered); skinPath(id).deleteIfExists(); true } else false }

    private fun skinPath(id: String) = directory.resolve("$id.png")

    private fun indexFile() = directory.resolve("index.json")

    // индекс с диска; если не прочитался — пересобираем из PNG-файлов и сохраняем, если что-то нашлось
    private fun loadIndex(): List<LocalSkin> {
        // creates the folder so the first write of index or png does not fail
        directory.createDirectories()
        // any result other than Ok rebuilds the index from the png files in the folder
        return when (val result = SafeFileStore.readOrRecover(indexFile(), this::decodeIndex)) {
            is SafeFileStore.LoadResult.Ok -> result.value.skins
            else -> scanSkinFiles().also { if (it.isNotEmpty()) saveIndex(it) }
        }
    }

    // собираем записи из PNG в папке, нечитаемые пропускаем, дубли по sha отбрасываем
    private fun scanSkinFiles(): List<LocalSkin> {
        if (!directory.exists()) return emptyList()
        // only files named like our ids are taken; distinctBy keeps the first file for each sha
        return directory.listDirectoryEntries("*.png")
            .filter { it.nameWithoutExtension.matches(SKIN_ID_PATTERN) }
            .mapNotNull { path ->
                val bytes = runCatching(path::readBytes).getOrNull() ?: return@mapNotNull null
                val image = SkinImage.decode(bytes) ?: return@mapNotNull null
                // if the time cannot be read it falls back to 0, so such skins sort last
                val time = runCatching { path.getLastModifiedTime().toMillis() }.getOrDefault(0L)
                LocalSkin(id = path.nameWithoutExtension, name = "Скин", model = if (image.isSlim()) "slim" else "classic", source = "import", sha256 = bytes.sha256Hex(), createdAt = time, updatedAt = time)
            }.distinctBy { it.sha256 }
    }

    private fun saveIndex(skins: List<LocalSkin>) { SafeFileStore.writeTextWithBackup(indexFile(), json.encodeToString(LocalSkinIndex.serializer(), LocalSkinIndex(skins))) }

    private fun decodeIndex(bytes: ByteArray): LocalSkinIndex = json.decodeFromString(LocalSkinIndex.serializer(), bytes.decodeToString())

    class UpdatedAtComparator : java.util.Comparator<LocalSkin> {
        // arguments are swapped so newer goes first: updatedAt 200 comes before 100
        override fun compare(p0: LocalSkin?, p1: LocalSkin?) = compareValues(p1?.updatedAt, p0?.updatedAt)
    }

    companion object {
        private val SKIN_ID_PATTERN = Regex("^[0-9a-f]{32}$") // наш id формат: 32 hex символа
        /**
         * default lazy is synchronized, so only one instance is made even with concurrent first
         * access
         */
        private val LAZY_INSTANCE = lazy { createDefault() } // lazy — инстанс создаётся только при первом обращении
        val INSTANCE: SkinStorage get() = LAZY_INSTANCE.value
        /**
         * collapses whitespace, trims and cuts to 64 chars: "  my   skin " becomes "my skin",
         * blank becomes "Скин"
         */
        fun String.normalizeName() = replace(Regex("""\s+"""), " ").trim().take(64).ifEmpty { "Скин" }
        /**
         * anything other than exactly "slim" becomes "classic"
         */
        fun String.normalizeModel() = if (this == "slim") "slim" else "classic"
        /**
         * gives 64 lowercase hex chars, two per byte of the digest
         */
        fun ByteArray.sha256Hex() = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

        private fun configureJson(builder: JsonBuilder) {
            // конфигурация json для индекса
            builder.ignoreUnknownKeys = true
            // fields equal to their defaults are still written to the index
            builder.encodeDefaults = true
            builder.prettyPrint = true
        }

        private fun createDefault() = SkinStorage(LauncherPaths.skinsDir)
    }
}
