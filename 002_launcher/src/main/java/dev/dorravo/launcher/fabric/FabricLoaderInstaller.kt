/*
 * Installs a Fabric loader version for a game version and returns what is needed to launch it.
 * install is the only entry point. It fetches or reuses the profile JSON under versions/<name>,
 * builds one download task per library listed in it, passes those tasks to the Downloader, and
 * then writes a ready marker file. The fast path and isProfileComplete use that marker, the
 * profile file and the library jars on disk to skip work on later calls.
 */
package dev.dorravo.launcher.fabric

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.http.HttpClientFactory
import dev.dorravo.launcher.logging.LauncherLog
import dev.dorravo.launcher.minecraft.GameInstance
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.c.c
import kotlinx.serialization.c.f
import kotlinx.serialization.c.q

/**
 * Holds one version pair per instance, so each game and loader combination needs its own
 * installer.
 */
class FabricLoaderInstaller private constructor(
    private val gameVersion: String,
    private val loaderVersion: String,
    private val libraryInstaller: Downloader,
    private val httpClient: HttpClient
) {
    private val json: c = q.a { configureJson(this) }

    /**
     * Public constructor; it builds its own HTTP client through HttpClientFactory.create() for the
     * profile and SHA-1 requests.
     */
    constructor(
        gameVersion: String,
        loaderVersion: String,
        libraryInstaller: Downloader
    ) : this(gameVersion, loaderVersion, libraryInstaller, HttpClientFactory.create())

    suspend fun install(instance: GameInstance): FabricLaunchSpec = withContext(Dispatchers.d()) {
        // For example, loader "0.15.0" and game "1.20.1" give "fabric-loader-0.15.0-1.20.1", which
        // names both the version directory and the profile file inside it.
        val versionName = "fabric-loader-$loaderVersion-$gameVersion"
        val versionsRootDir = LauncherPaths.root().resolve("versions")
        val versionDir = versionsRootDir.resolve(versionName)
        Files.createDirectories(versionDir)

        val readyFile = resolveReadyFile(gameVersion, loaderVersion)
        val profileFile = versionDir.resolve("$versionName.json")
        val profileUrl = "https://meta.fabricmc.net/v2/versions/loader/$gameVersion/$loaderVersion/profile/json"

        // Fast path - если ready-файл существует, профиль на месте и все библиотеки скачаны, возвращаем сразу
        if (Files.exists(readyFile) && Files.exists(profileFile) && isProfileComplete(versionName)) {
            // isProfileComplete has already read the same file; it is read again here only to get
            // mainClass.
            val profile = json.a(FabricProfileJson.serializer(), profileFile.readText())
            return@withContext FabricLaunchSpec(
                versionId = versionName,
                versionDir = versionDir,
                mainClass = profile.mainClass,
                profileFile = profileFile,
                instance = instance
            )
        }

        // Проверяем существующий профиль
        val profileJson = if (Files.exists(profileFile)) {
            // An unreadable file becomes null, which drops through to a fresh download below.
            runCatching { profileFile.readText() }.getOrNull()
        } else null

        // Валидируем существующий профиль
        val validProfile = profileJson?.takeIf { isProfileValid(it) }

        // A profile that passes isProfileValid is reused as-is, so no network request is made for
        // it.
        val profile = (if (validProfile != null) {
            validProfile
        } else {
            // Удаляем невалидный профиль и скачиваем заново
            Files.deleteIfExists(profileFile)
            LauncherLog.info("Downloading Fabric profile from $profileUrl")

            // Используем HttpStatement для загрузки
            val response = io.ktor.client.statement.HttpStatement(
                HttpRequestBuilder().apply {
                    url(profileUrl)
                    method = HttpMethod.Get
                },
                httpClient
            ).execute()
            val profileJsonText = response.body<String>()
            // The raw body is saved before it is checked, so a bad body reaches disk briefly; the
            // catch below removes it again.
            profileFile.writeText(profileJsonText)
            profileJsonText
        }).let {
            try {
                json.a(FabricProfileJson.serializer(), it)
            } catch (e: Throwable) {
                // Deleting both the profile and the ready marker means the next call starts over
                // with a download.
                Files.deleteIfExists(profileFile)
                Files.deleteIfExists(readyFile)
                LauncherLog.error("Failed to parse Fabric profile", e)
                throw IllegalStateException(
                    "Не удалось прочитать профиль Fabric. Попробуйте снова.",
                    e
                )
            }
        }

        // Собираем задачи на загрузку библиотек
        val libraryDownloadTasks = mutableListOf<DownloadTask>()
        // A coordinate such as "net.fabricmc:fabric-loader:0.15.0" maps to
        // "net/fabricmc/fabric-loader/0.15.0/fabric-loader-0.15.0.jar". Names with fewer than
        // three parts are skipped, and any fourth part is ignored.
        for (library in profile.libraries) {
            val name = library.name
            val parts = name.split(":")
            if (parts.size < 3) {
                continue
            }
            val group = parts[0]
            val artifact = parts[1]
            val versionValue = parts[2]
            val groupPath = group.replace('.', '/')
            val path = "$groupPath/$artifact/$versionValue/$artifact-$versionValue.jar"
            // The URL below joins baseUrl and path with no separator, so a base must end with '/',
            // as the default does.
            val baseUrl = library.url ?: "https://maven.fabricmc.net/"
            val target = LauncherPaths.root().resolve("libraries").resolve(path)

            // Получаем SHA1 если доступен
            val sha1 = fetchSha1(baseUrl, path)

            libraryDownloadTasks.add(
                DownloadTask(
                    id = name,
                    url = "$baseUrl$path",
                    destination = target,
                    expectedSha1 = sha1
                )
            )
        }

        LauncherLog.info("Downloading Fabric libraries (${libraryDownloadTasks.size})")
        libraryInstaller.downloadAll(libraryDownloadTasks)

        // Создаем ready-файл
        readyFile.parent?.let { Files.createDirectories(it) }
        // The marker is written only after downloadAll returns without throwing, so a failed
        // download leaves no marker behind.
        readyFile.writeText(versionName)

        FabricLaunchSpec(
            versionId = versionName,
            versionDir = versionDir,
            mainClass = profile.mainClass,
            profileFile = profileFile,
            instance = instance
        )
    }

    /**
     * Returns the trimmed body only when it is exactly 40 characters, the hex length of a SHA-1
     * digest. Any request failure or other length gives null, and the task then carries no
     * expected hash.
     */
    private suspend fun fetchSha1(baseUrl: String, libraryPath: String): String? {
        return runCatching {
            val sha1Url = baseUrl.trimEnd('/') + "/" + libraryPath + ".sha1"
            val response = io.ktor.client.statement.HttpStatement(
                HttpRequestBuilder().apply {
                    url(sha1Url)
                    method = HttpMethod.Get
                },
                httpClient
            ).execute()
            val content = response.bodyAsText().trim()
            if (content.length == 40) content else null
        }.getOrNull()
    }

    /**
     * Uses the same coordinate-to-path mapping as install, so the two must be changed together. It
     * checks only that each jar exists, not its hash. A profile that cannot be read counts as
     * incomplete.
     */
    private fun isProfileComplete(versionName: String): Boolean {
        val versionDir = LauncherPaths.root().resolve("versions").resolve(versionName)
        val profileFile = versionDir.resolve("$versionName.json")
        if (!Files.exists(profileFile)) return false

        val profile = runCatching {
            json.a(FabricProfileJson.serializer(), profileFile.readText())
        }.getOrNull() ?: return false

        // Проверяем что все библиотеки существуют
        for (library in profile.libraries) {
            val name = library.name
            val parts = name.split(":")
            if (parts.size < 3) continue
            val groupPath = parts[0].replace('.', '/')
            val path = "$groupPath/${parts[1]}/${parts[2]}/${parts[1]}-${parts[2]}.jar"
            val targetFile = LauncherPaths.root().resolve("libraries").resolve(path)
            if (!Files.exists(targetFile)) return false
        }
        return true
    }

    /**
     * The parameter shadows the field, so the field is reached through this.json. The profile is
     * valid when json.a does not throw.
     */
    private fun isProfileValid(json: String): Boolean {
        return runCatching {
            this.json.a(FabricProfileJson.serializer(), json)
        }.isSuccess
    }

    private fun configureJson(builder: f) {
        builder.b()
    }

    /**
     * The marker sits directly under the launcher root, for example "fabric-0.15.0-1.20.1.ready",
     * not in the version directory.
     */
    companion object {
        // Файл-маркер завершённой установки
        fun resolveReadyFile(gameVersion: String, loaderVersion: String): Path =
            LauncherPaths.root().resolve("fabric-$loaderVersion-$gameVersion.ready")
    }
}
